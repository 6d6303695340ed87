/*
 * Holds app-wide constants and a few mutable static fields read across the program: output
 * directories, preference keys, message and request codes, and timing and limit values. The
 * directory paths are built once at class load from the external storage root, each ending in a
 * slash so FileHandler.getSavedFilePath can append a file name directly. Non-final fields such as
 * MAIN_PAGE_ENTRY_COUNTER act as process-wide shared state with no synchronization, and they reset
 * when the process restarts unless reloaded through SharedPref.
 */
package com.draranor.audio_video_manager.utilities;

import android.os.Environment;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MetaData {

    public static final String MERGED_FILE_NAME = "merged_audio";
    /**
     * 10 * 1000 evaluates to 10000.
     */
    public static final long MIN_DURATION_FOR_FAST_CUT = 10 * 1000;
    public static final int RATE_US_DIALOG_FREQ = 3;
    public static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 777;
    public static final int DEFAULT_BITRATE = 128;
    public static final int REQUEST_PERMISSION_SETTING = 888;

    public static final int DEFAULT_COUNTER_VALUE = 0;
    public static final String REWARD_KEY = "rewarded_ad_free";
    public static final String RATE_US_KEY = "rate_us_status";
    public static final String COUNTER_KEY = "counter";
    public static final String RATE_US_COUNTER_KEY = "rate_us_counter";
    public static final String TOTAL_UPLOAD_COUNT = "total_uploaded_file";
    public static final String UPLOAD_LIMIT_KEY = "upload_limit";
    public static final String SELECT_AUDIO_FROM_DEFAULT_BROWSER = "select_audio_from_default_browser";
    public static final String CHANNEL_ID = "MY_CHANNEL";
    private static final int MAX_AD_FREE_REWARD_HOUR = 168;
    private static final int MAX_AD_FREE_REWARD_MIN_DEBUG = 5;/*for testing */

    /**
     * Computed once when the class loads; every directory below is built from it.
     */
    public static final String APP_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + "AudioVideoManager";

    public static final String VIDEO_CONVERTER_DIR = APP_DIRECTORY + File.separator + "VideoConverter/";
    public static final String AUDIO_CONVERTER_DIR = APP_DIRECTORY + File.separator + "AudioConverter/";
    public static final String AUDIO_CUTTER_DIR = APP_DIRECTORY + File.separator + "AudioCutter/";
    public static final String VIDEO_CUTTER_DIR = APP_DIRECTORY + File.separator + "VideoCutter/";
    public static final String DENOISE_AUDIO_DIR = APP_DIRECTORY + File.separator + "DenoisedAudio/";
    public static final String AUDIO_TRIMMER_DIR = APP_DIRECTORY + File.separator + "AudioTrimmer/";
    public static final String VIDEO_TO_AUDIO_DIR = APP_DIRECTORY + File.separator + "VideoToAudio/";
    public static final String AUDIO_MERGER_DIR = APP_DIRECTORY + File.separator + "MergedAudio/";
    public static final String TEMP_DIR = APP_DIRECTORY + File.separator + "temp/";
    /**
     * Unlike the directories above, this path sits outside APP_DIRECTORY.
     */
    public static final String AUDIO_CUTTER_OUT_FILE_LOC = Environment.getExternalStorageDirectory() + File.separator + "rnnoise/temp/trimmed_output.mp3";

    public static int CURRENT_COUNTER = 0;
    /**
     * 5 * 3000 * 1000 is int arithmetic giving 15,000,000, small enough not to overflow before it
     * widens to long.
     */
    public static long MAX_UPLOAD_LIMIT = 5 * 3000 * 1000;
    /**
     * 168 hours is 604,800,000 ms; the debug value below is 5 minutes, 300,000 ms.
     */
    public static final long REWARD_AD_FREE_IN_MILLS = TimeUnit.HOURS.toMillis(MAX_AD_FREE_REWARD_HOUR);
    public static final long REWARD_AD_FREE_IN_MILLS_DEBUG = TimeUnit.MINUTES.toMillis(MAX_AD_FREE_REWARD_MIN_DEBUG);

    /**
     * The message codes FileHandler.handleAudioFileInput sends.
     */
    public static final int FILE_PATH_NULL = 1;
    /**
     * These codes must stay distinct, because the receiving Handler tells the three outcomes apart
     * by message.what alone.
     */
    public static final int SELECTED_FILE_EXIST = 2;
    public static final int SELECTED_FILE_DONT_EXIST = 3;

    /**
     * Boxed Byte codes 0 to 6, separate from ProcessorsFactory.ProcessorType; autoboxing goes
     * through Byte.valueOf, which caches every byte value, so equal codes are the same instance.
     */
    public static final Byte AUDIO_CUTTER = 1;
    public static final Byte AUDIO_CONVERTER = 2;
    public static final Byte AUDIO_TRIMMER = 3;
    public static final Byte VIDEO_CUTTER = 4;
    public static final Byte VIDEO_CONVERTER = 5;
    public static final Byte VIDEO_TO_AUDIO = 6;
    public static final Byte DEFAULT = 0;

    public static String monthly_skuId = "com.draranor.audio_trimmer_ad_remover";
    public static String six_months_skuId = "com.draranor.audio_trimmer_ad_remover_for_six_months";
    public static String yearly_skuId = "com.draranor.audio_trimmer_ad_remover_for_one_year";
    public static String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static int AUDIO_SELECTOR_ID = 111;
    public static String SUBSCRIPTION_KEY = "subscription_status";
    public static int NOTIFICATIOIN_ID = 1010;

    public static long INTERSTITIAL_CALL_DELAY = 500;
    public static long BANNER_AD_CALL_DELAY = 250;

    public static boolean purchaseStatusUpdated = false;

    /**
     * SharedPref.updateMPageEntryCounterToSharedPref persists this value, while reading it back
     * returns the stored count without assigning it here.
     */
    public static int MAIN_PAGE_ENTRY_COUNTER = 0;

}
