/*
 * Static accessors over the app's default SharedPreferences, with one getter and usually one
 * setter per setting. Every write uses commit(), which writes to storage synchronously on the
 * calling thread, and its success flag is dropped. Getters return a fixed default when a key is
 * absent, so nothing needs initializing first. Some keys come from MetaData and others are string
 * literals here, so a getter and setter pair must spell the same literal.
 */
package com.draranor.audio_video_manager.utilities;

import android.content.Context;
import android.preference.PreferenceManager;

import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

public class SharedPref {
    /**
     * Only ever sets the flag to true; nothing here clears it again.
     */
    public static void updateRateUsStatus(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(MetaData.RATE_US_KEY, true)
                .commit();

    }

    public static boolean getRateUsStatus(Context context) {

        boolean status = false;
        status = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(MetaData.RATE_US_KEY, false);

        return status;
    }

    public static void updateRecentProcessorType(Context context, ProcessorsFactory.ProcessorType type) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("RECENT_PROCESSOR",
                        type.name())
                .commit();

    }

    public static ProcessorsFactory.ProcessorType getRecentProcessorType(Context context) {

        // AUDIO_CUTTER is the fallback when nothing has been stored yet.
        String processorName = ProcessorsFactory.ProcessorType.AUDIO_CUTTER.name();
        processorName = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("RECENT_PROCESSOR",
                        processorName);

        // Values are written with name(), so they round-trip, but valueOf throws
        // IllegalArgumentException if the stored text no longer names a constant.
        return ProcessorsFactory.ProcessorType.valueOf(processorName);
    }

    /**
     * Only reads and returns the stored count, default 0; the caller must copy it into
     * MetaData.MAIN_PAGE_ENTRY_COUNTER itself.
     */
    public static int updateMPageEntryCounterFromSharedPref(Context context) {
        int value = 0;
        value = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt("MAIN_PAGE_ENTRY_COUNT", value);

        return value;
    }

    public static void updateMPageEntryCounterToSharedPref(Context context) {
        // Saves whatever the shared static holds at this moment, so it must be incremented before
        // this call.
        int value = MetaData.MAIN_PAGE_ENTRY_COUNTER;

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt("MAIN_PAGE_ENTRY_COUNT", value)
                .commit();
    }

    public static int getRateUsCounter(Context context) {

        int counter = MetaData.DEFAULT_COUNTER_VALUE;
        counter = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(MetaData.RATE_US_COUNTER_KEY, counter);//if rate us counter doesn't have any key-value, counter = 0;

        return counter;
    }

    public static void updateRateUsCounter(Context context, int value) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(MetaData.RATE_US_COUNTER_KEY, value)
                .commit();

    }

    public static void updateMergeDialogShowStatus(Context context, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("MERGE_GUIDE_DIALOG", newValue)
                .commit();
    }

    public static boolean getMergeDialogShowStatus(Context context) {
        // Defaults to true, so the guide counts as to be shown until false is stored; the fast
        // mode flag below works the same way.
        boolean oldValue = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("MERGE_GUIDE_DIALOG", true);
        return oldValue;
    }

    public static void updateVideoFastModeDialogShowStatus(Context context, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("FAST_MODE_DIALOG", newValue)
                .commit();
    }

    public static boolean getVideoFastModeDialogShowStatus(Context context) {
        boolean status = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("FAST_MODE_DIALOG", true);
        return status;
    }

    public static void updateMergeCompleteFlag(Context context, boolean newValue) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("MERGE_COMPLETE", newValue)
                .commit();
    }

    public static boolean getMergeCompleteFlag(Context context) {
        boolean status = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("MERGE_COMPLETE", false);
        return status;
    }

    public static void updateCurrentProcessingState(Context context, ProcessingState.State newValue) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("CURRENT_PROCESSING", newValue.toString())
                .commit();
    }

    /**
     * Returns the raw string stored via toString(), so compare it against State.toString() rather
     * than name(); IDEAL's string comes back when nothing is set.
     */
    public static String getCurrentProcessingState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("CURRENT_PROCESSING",
                        ProcessingState.State.IDEAL.toString());
    }

    /**
     * Stored under MetaData.COUNTER_KEY and independent of MetaData.CURRENT_COUNTER, which nothing
     * here reads or writes.
     */
    public static int getCounter(Context context) {
        int counter = 0;
        counter = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(MetaData.COUNTER_KEY, counter);
        return counter;
    }

    public static void updateCounter(Context context, int value) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(MetaData.COUNTER_KEY, value)
                .commit();
    }

}
