/*
 * Robolectric tests for ad configuration. KPAdIDRetriever and the Utilities helpers return
 * built-in default ids, an AdMob-first priority and native ads off until values are stored under
 * their keys in the default SharedPreferences. The second test builds a KPBannerController with
 * both banner ids and a FAN-first policy, requests banners and checks which ad view lands in the
 * holder.
 */
package com.draranor.audio_video_manager.adController;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.draranor.audio_video_manager.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdIdsTest {

    /** Before any fetch the defaults answer; a stored id or priority under its remote-config key wins. */
    @Test
    public void storedIdsUnderTheirKeysOverrideTheDefaults() {
        Application app = RuntimeEnvironment.getApplication();
        KPAdIDRetriever ids = KPAdIDRetriever.getInstance();
        // The boolean picks the network: true for the AdMob id, false for the FAN id.
        assertEquals("YOUR_ADMOB_BANNER_UNIT_ID", Utilities.getBannerId(app, true));
        assertEquals("YOUR_FAN_BANNER_PLACEMENT_ID", Utilities.getBannerId(app, false));
        assertEquals("YOUR_FAN_NATIVE_BANNER_PLACEMENT_ID", Utilities.getNativeBannerId(app, false));
        assertEquals("YOUR_ADMOB_LARGE_BANNER_UNIT_ID", ids.getId(app, KPAdConstant.ADMOB_LARGE_BANNER_ID));
        assertEquals(ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST, Utilities.getAdPriority(app));
        // Native ads stay off until show_native_ad is stored as true.
        assertFalse(ids.canShowNativeAd(app));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // The keys carry the "aTrm_" prefix, except show_native_ad; commit writes synchronously,
        // so the reads below see the new values.
        editor.putString("aTrm_admob_banner_id", "admob-banner").putString("aTrm_fan_banner_id", "fan-banner")
                .putString("aTrm_fan_native_banner_id", "fan-native-banner").putString("aTrm_fan_native_id", "fan-native")
                .putBoolean("aTrm_ad_priority_google_first", false).putBoolean("show_native_ad", true).commit();
        assertEquals("admob-banner", Utilities.getBannerId(app, true));
        assertEquals("fan-banner", Utilities.getBannerId(app, false));
        assertEquals("fan-native-banner", Utilities.getNativeBannerId(app, false));
        assertEquals("fan-native", ids.getId(app, KPAdConstant.FAN_NATIVE_ID));
        assertEquals(ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST, Utilities.getAdPriority(app));
        assertTrue(ids.canShowNativeAd(app));
    }

    /** The FAN-first policy puts the Audience Network banner in the holder. */
    @Test
    public void fanFirstPolicyShowsTheAudienceNetworkBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout holder = new LinearLayout(activity);
        new KPBannerController.Builder(activity).setAdmobBannerId("a").setFanBannerId("f")
                .setAdPriorityPolicy(ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST)
                .setBannerHolder(holder).build().requestBannerAds();
        // Idles the main looper so any posted banner work runs before the holder is checked.
        ShadowLooper.idleMainLooper();
        // The holder must hold exactly one view, and it must be the Audience Network AdView rather
        // than an AdMob one.
        assertEquals(1, holder.getChildCount());
        assertTrue(holder.getChildAt(0) instanceof com.facebook.ads.AdView);
    }
}
