/*
 * Static helpers used across the app. Some read or write flags in the default SharedPreferences or
 * through SharedPref: the guide dialog flag, the reward end time and the subscription flag. Others
 * ask the KPAdIDRetriever singleton for ad ids and the ad order, and the rest format durations and
 * sizes, convert dp, escape folder paths for REGEXP queries and launch a player. showGuideDialog
 * writes the flag that canShowGuideDialog reads. The path overload of playTheFile turns a path
 * into a content Uri and passes it to the Uri overload, which starts the viewer.
 */
package com.draranor.audio_video_manager.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.Toast;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utilities {

    public static boolean canShowGuideDialog(Context context) {
        // Returns the flag that showGuideDialog sets to false once the user ticks its box and
        // presses OK.
        return SharedPref.getMergeDialogShowStatus(context);
    }

    public static void deleteFiles(ArrayList<String> filePaths) {
        // Paths go to FileHandler.deleteFile one by one in list order; an empty list does nothing
        // and a null list throws.
        for (String filePath : filePaths) {
            FileHandler.deleteFile(filePath);
        }
    }

    public static int dpToPx(int dp) {
        // Uses the system density, not a context's, and the cast truncates: 5 dp at density 2.625
        // is 13.125, which gives 13 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Escapes the regular-expression characters of a folder path and doubles its quotes, so it
     * matches itself inside a quoted REGEXP term.
     */
    public static String escapeSpecialChar(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Every listed metacharacter gets a backslash before it, the backslash itself
            // included, so "Rock.Live" becomes "Rock\.Live" and no longer matches "RockXLive".
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                escaped.append('\\').append(c);
            } else if (c == '\'') {
                // A quote is doubled rather than backslashed so the quoted SQL literal stays
                // closed: "Rock'n Roll" becomes "Rock''n Roll".
                escaped.append("''");
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * AD_PRIORITY_POLICY_ADMOB_FIRST or AD_PRIORITY_POLICY_FAN_FIRST, from the stored remote
     * config value.
     */
    public static int getAdPriority(Context context) {
        return KPAdIDRetriever.getInstance().getAdPriority(context) ? ABNativeAdController.AD_PRIORITY_POLICY_ADMOB_FIRST
                : ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST;
    }

    public static String getBannerId(Context context, boolean isAdmob) {
        // isAdmob only chooses which key the retriever is asked for.
        return KPAdIDRetriever.getInstance().getId(context,
                isAdmob ? KPAdConstant.ADMOB_BANNER_ID : KPAdConstant.FAN_BANNER_ID);
    }

    /**
     * An ffmpeg time such as "00:01:02.50" in milliseconds (62500).
     */
    public static long getDuration(String time) {
        // Each part shifts the running total one base-60 place: "00:01:02.50" goes 0, then 1, then
        // 1·60+2.5 = 62.5 s. Fewer parts are read as seconds or minutes:seconds, so "62.5" also
        // gives 62500. An empty or non-numeric part throws NumberFormatException.
        String[] parts = time.trim().split(":");
        double seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        // Rounds to the nearest millisecond instead of truncating fractional seconds.
        return Math.round(seconds * 1000);
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on. Example: 83000 gives "1:23".
     */
    public static String getDurationBreakdown(long millis) {
        // Hours are not wrapped at 24, so 90000000 ms (25 h) gives "25:00:00", while minutes and
        // seconds wrap at 60, as in 3723000 giving "1:02:03".
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        // Under an hour the minutes are not padded, so 5000 gives "0:05".
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Example: 1572864 gives "1.50 MB".
     */
    public static String getFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        // Stops at GB even for larger sizes, so 5497558138880 bytes gives "5120.00 GB"; Math.abs
        // lets negative sizes scale the same way.
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes get no decimals, so 500 gives "500 B" while 1536 gives "1.50 KB".
        return String.format(Locale.US, unit == 0 ? "%.0f %s" : "%.2f %s", value, units[unit]);
    }

    public static String getNativeBannerId(Context context, boolean isAdmob) {
        // Same lookup as getBannerId, except that the non-admob branch asks for
        // FAN_NATIVE_BANNER_ID.
        return KPAdIDRetriever.getInstance().getId(context,
                isAdmob ? KPAdConstant.ADMOB_BANNER_ID : KPAdConstant.FAN_NATIVE_BANNER_ID);
    }

    /**
     * A rewarded ad-free time stored under REWARD_KEY (its end in ms) that has not run out.
     */
    public static boolean hasReward(Context context) {
        // A missing key reads as 0, which is never after the current time, so false is returned
        // when no reward is stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(MetaData.REWARD_KEY, 0L) > System.currentTimeMillis();
    }

    /**
     * Opens the file in a player app; type is "audio" or "video".
     */
    public static void playTheFile(Context context, Uri fileUri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, type + "/*");
        // The read grant lets the player open a content Uri from this app's FileProvider; NEW_TASK
        // lets a non-activity context start the activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_player_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plays the file through its MediaStore Uri, or the app's FileProvider Uri when it is not
     * listed there.
     */
    public static void playTheFile(Context context, String filePath, boolean isAudio) {
        Uri uri = null;
        // Looks the path up by exact DATA match in the whole external Files table and asks only
        // for its row id.
        Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{filePath}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Appends the row id to the audio or video collection, as chosen by isAudio.
                uri = Uri.withAppendedPath(isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
            }
            cursor.close();
        }
        if (uri == null)
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(filePath));
        playTheFile(context, uri, isAudio ? "audio" : "video");
    }

    /**
     * The merge guide, with a tick that turns it off.
     */
    public static void showGuideDialog(final Context context) {
        // The tick box is the dialog's only custom view, and its state is read only when OK is
        // pressed.
        final CheckBox dontShowAgain = new CheckBox(context);
        dontShowAgain.setText(R.string.dont_show_again);
        new AlertDialog.Builder(context)
                .setTitle(R.string.merge_guide_title)
                .setMessage(R.string.merge_guide_message)
                .setView(dontShowAgain)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the dialog any other way, or pressing OK without the tick,
                        // leaves the guide on.
                        if (dontShowAgain.isChecked()) {
                            SharedPref.updateMergeDialogShowStatus(context, false);
                        }
                    }
                })
                .show();
    }

    public static void updateSubscriptionStatus(Context context, boolean isSubscribed) {
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(MetaData.SUBSCRIPTION_KEY, isSubscribed)
                .commit();
    }
}
