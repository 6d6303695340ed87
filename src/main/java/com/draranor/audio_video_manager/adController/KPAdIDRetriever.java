/*
 * Pulls ad unit ids, a few feature flags and upload limits from Firebase Remote Config, copies
 * them into the default SharedPreferences, and serves them back from there through the public
 * getters. initFirebaseConfig is the entry point: on a background thread it checks that a Firebase
 * app exists, configures the remote config instance, then calls fetchAdUpdateInfo to fetch and
 * activate. Only when activation reports new values does parseIds run, again on its own thread,
 * writing each value under its remote key. The getters read preferences only, so they return
 * values stored by an earlier run or the KPAdConstant defaults.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.draranor.audio_video_manager.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class KPAdIDRetriever {
    /**
     * Single shared instance, created by getInstance because the constructor is private.
     */
    private static KPAdIDRetriever kpAdIDRetriever;

    private final String TAG = "AD_ID_RETRIEVER";

    /**
     * Assigned on the background thread in initFirebaseConfig and left null when no Firebase app
     * is registered, in which case nothing is fetched and the getters keep returning stored values
     * or defaults.
     */
    private FirebaseRemoteConfig mRemoteConfig;

    /**
     * Reached from initFirebaseConfig once mRemoteConfig is set; if it is still null it hands
     * control back to initFirebaseConfig instead of fetching.
     */
    private void fetchAdUpdateInfo(final Activity activity) {

        if (mRemoteConfig == null) {
            initFirebaseConfig(activity);
            return;
        }
        // fetchAndActivate reports true only when newly fetched values were activated, so a fetch
        // that activates nothing new leaves the stored preferences as they were. The listener is
        // tied to the activity, so it is dropped if the activity stops before the fetch completes.
        mRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> task) {
                        // Any exception from reading the result or starting the parse is
                        // swallowed, so a failed fetch keeps the previously stored values.
                        try {
                            if (task.isSuccessful()) {
                                boolean updated = task.getResult();
                                if (updated) {
                                    parseIds(activity);
                                }

                            }

                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                });
    }

    private boolean getBool(String key) {
        return mRemoteConfig.getBoolean(key);
    }

    private long getFetchInterval() {
        // Twelve hours in seconds, 43200, used as the minimum interval between real fetches.
        return TimeUnit.HOURS.toSeconds(12L);
    }

    private String getIdFromPref(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * Created lazily on the first call and returned unchanged on later calls.
     */
    public static KPAdIDRetriever getInstance() {
        if (kpAdIDRetriever == null) {
            kpAdIDRetriever = new KPAdIDRetriever();
        }
        return kpAdIDRetriever;
    }


    private String getString(String key) {

        return mRemoteConfig.getString(key);
    }

    private KPAdIDRetriever() {

    }

    /**
     * Every network stores its app, banner, interstitial and rewarded-video ids. FAN also
     * stores its native and native-banner ids, and ADMOB its large-banner id.
     */
    private void parseAdIds(Context context, int adNetwork) {
        // Each key is built from the network and the id type, and the same key is used both to
        // read the remote value and to store it in preferences.
        String key_app_id = KPAdConstant.getKey(adNetwork, KPAdConstant.app_id_key);
        String key_banner_id = KPAdConstant.getKey(adNetwork, KPAdConstant.banner_id_key);
        String key_interstitial_id = KPAdConstant.getKey(adNetwork, KPAdConstant.interstitial_id_key);
        String key_native_ad_id = KPAdConstant.getKey(adNetwork, KPAdConstant.native_id_key);
        String key_large_banner_id = KPAdConstant.getKey(adNetwork, KPAdConstant.large_banner_id_key);
        String key_native_banner_id = KPAdConstant.getKey(adNetwork, KPAdConstant.native_banner_id_key);
        String key_rewarded_video_ad_id = KPAdConstant.getKey(adNetwork, KPAdConstant.rewarded_id_key);

        // Values come from the active config, which falls back to the XML defaults set in
        // initFirebaseConfig for keys the server has not sent.
        String app_id = getString(key_app_id);
        String banner_id = getString(key_banner_id);
        String interstitial_id = getString(key_interstitial_id);
        String rewarded_video_ad_id = getString(key_rewarded_video_ad_id);

        writeStringInPref(context, key_app_id, app_id);
        writeStringInPref(context, key_banner_id, banner_id);
        writeStringInPref(context, key_interstitial_id, interstitial_id);
        writeStringInPref(context, key_rewarded_video_ad_id, rewarded_video_ad_id);

        if(adNetwork == KPAdConstant.FAN){

            String native_ad_id = getString(key_native_ad_id);

            String native_banner_id = getString(key_native_banner_id);

            writeStringInPref(context, key_native_ad_id, native_ad_id);

            writeStringInPref(context, key_native_banner_id, native_banner_id);
        }

        if (adNetwork == KPAdConstant.ADMOB) {

            String large_banner_id = getString(key_large_banner_id);

            writeStringInPref(context, key_large_banner_id, large_banner_id);

        }

    }


    private void parseAdPriority(Context context) {
        boolean adPriority = getBool(KPAdConstant.adPriorityKey);
        writeBoolInPref(context, KPAdConstant.adPriorityKey, adPriority);
    }

    private void parseIds(final Context context) {


        // Runs on a new thread because every write below uses commit, which writes to disk
        // synchronously and would otherwise block the caller, here the fetch listener on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                parseAdIds(context, KPAdConstant.ADMOB);

                parseAdIds(context, KPAdConstant.FAN);

                parseAdPriority(context);

                parseUploadFlag(context);

                parseMaxUploadLimit(context);

                parseMaxFileUploadCount(context);

                parseShowNativeAdOrNot(context);

            }
        }).start();
    }

    /**
     * The remote value must be a decimal int string. Anything else is skipped and nothing is
     * stored.
     */
    private void parseMaxFileUploadCount(Context context) {
        String value = getString(KPAdConstant.maxFileUploadCount);
        try {
            // For example "25" stores 25, while "25.0" or "25 files" throws and leaves the
            // previous value in place.
            int maxLimit = Integer.parseInt(value);
            writeIntInPref(context, KPAdConstant.maxFileUploadCount, maxLimit);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The remote value must be a decimal long string. Anything else is skipped and nothing is
     * stored.
     */
    private void parseMaxUploadLimit(Context context) {
        String value = getString(KPAdConstant.maxUploadLimitKey);
        try {
            // For example "104857600" is stored as 104857600L; a number past the long range such
            // as "9223372036854775808" also throws and is skipped.
            long maxLimit = Long.parseLong(value);
            writeLongInPref(context, KPAdConstant.maxUploadLimitKey, maxLimit);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    private void parseShowNativeAdOrNot(Context context) {
        boolean shouldShow = getBool(KPAdConstant.show_native_ad_key);
        writeBoolInPref(context, KPAdConstant.show_native_ad_key, shouldShow);
    }

    private void parseUploadFlag(Context context) {

        boolean uploadFlag = getBool(KPAdConstant.uploadFlagKey);

        writeBoolInPref(context, KPAdConstant.uploadFlagKey, uploadFlag);

    }

    private void writeBoolInPref(Context context, String key, boolean value) {
        // Each write opens a fresh editor on the default preferences and commits it synchronously,
        // so the value is on disk when the call returns.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value).commit();
    }

    private void writeIntInPref(Context context, String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value).commit();
    }

    private void writeLongInPref(Context context, String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value).commit();
    }

    private void writeStringInPref(Context context, String key, String value) {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value).commit();
    }

    public boolean canShowNativeAd(Context context) {
        // Reads what parseShowNativeAdOrNot stored; before any value was written it returns
        // KPAdConstant.DEFAULT_CAN_SHOW_NATIVE_AD.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KPAdConstant.show_native_ad_key, KPAdConstant.DEFAULT_CAN_SHOW_NATIVE_AD);
    }

    public boolean canUploadErroredFile(Context context) {
        // Reads the flag stored by parseUploadFlag, or KPAdConstant.DEFAULT_UPLOAD_FLAG if none
        // was written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KPAdConstant.uploadFlagKey, KPAdConstant.DEFAULT_UPLOAD_FLAG);
    }

    public boolean getAdPriority(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KPAdConstant.adPriorityKey, KPAdConstant.DEFAULT_AD_PRIORITY);
    }

    public String getId(Context context, int adScreenType) {
        // Here the key and default id come from the screen type alone through the single-argument
        // KPAdConstant methods, and the default id is returned when nothing is stored under that
        // key.
        String idKey = KPAdConstant.getKey(adScreenType);
        String defaultId = KPAdConstant.getDefaultValue(adScreenType);

        return getIdFromPref(context, idKey, defaultId);
    }

    public int getMaxUploadFileCount(Context context) {
        // Returns the count stored by parseMaxFileUploadCount, or
        // KPAdConstant.DEFAULT_MAX_FILE_UPLOAD_COUNT when no valid number was ever parsed.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KPAdConstant.maxFileUploadCount, KPAdConstant.DEFAULT_MAX_FILE_UPLOAD_COUNT);
    }

    public long getMaxUploadLimit(Context context) {

        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KPAdConstant.maxUploadLimitKey, KPAdConstant.DEFAULT_UPLOAD_LIMIT);
    }

    public void initFirebaseConfig(final Activity activity) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // With no Firebase app registered the thread stops here, leaving mRemoteConfig
                // null and no fetch started.
                List<FirebaseApp> apps = FirebaseApp.getApps(activity);
                if (apps.isEmpty()) {
                    return;
                }

                mRemoteConfig = FirebaseRemoteConfig.getInstance();

                FirebaseRemoteConfigSettings settings =
                        new FirebaseRemoteConfigSettings.Builder()
                                .setDeveloperModeEnabled(false)
                                .setMinimumFetchIntervalInSeconds(getFetchInterval())
                                .build();

                mRemoteConfig.setConfigSettings(settings);

                // These XML defaults are what getString and getBoolean return for keys the server
                // has not provided.
                mRemoteConfig.setDefaults(R.xml.remote_config_default);
                // Called only after mRemoteConfig is assigned, so fetchAdUpdateInfo goes on to
                // fetch instead of calling back here.
                fetchAdUpdateInfo(activity);
            }
        }).start();


    }

}
