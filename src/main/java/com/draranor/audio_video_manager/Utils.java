/*
 * Helpers shared by the tools: formatting a time for ffmpeg, requesting storage write access, and
 * creating the output folders named in MetaData.
 */
package com.draranor.audio_video_manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.draranor.audio_video_manager.utilities.MetaData;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {

    /**
     * The "HH:mm:ss.SSS" form ffmpeg takes for -ss and -t. Example: 83500 gives "00:01:23.500".
     */
    public static String getTimeFormatStringFromMiliseconds(long miliseconds) {
        long hours = TimeUnit.MILLISECONDS.toHours(miliseconds);
        // The modulo keeps only the part below the next unit; hours are not wrapped, so 90000000
        // ms gives "25:00:00.000".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(miliseconds) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(miliseconds) % 60;
        // Locale.US keeps ASCII digits whatever the device locale is.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, miliseconds % 1000);
    }

    /**
     * Asks for storage write access when it is not granted yet.
     */
    public static void getWritePermission(Activity activity, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in the activity's onRequestPermissionsResult under this request
            // code.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MetaData.EXTERNAL_STORAGE_PERMISSION_CONSTANT);
        }
    }

    /**
     * Makes the app's output folders and its temp folder.
     */
    public static void makeAllDirs() {
        String[] dirs = {MetaData.AUDIO_CONVERTER_DIR, MetaData.AUDIO_CUTTER_DIR, MetaData.AUDIO_MERGER_DIR,
                MetaData.VIDEO_CONVERTER_DIR, MetaData.VIDEO_CUTTER_DIR, MetaData.VIDEO_TO_AUDIO_DIR,
                MetaData.TEMP_DIR};
        for (String dir : dirs) {
            // mkdirs also creates missing parent folders; its result is ignored, and folders that
            // already exist are left as they are.
            new File(dir).mkdirs();
        }
    }
}
