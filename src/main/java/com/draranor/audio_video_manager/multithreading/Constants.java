package com.draranor.audio_video_manager.multithreading;

import com.draranor.audio_video_manager.utilities.MetaData;

/**
 * Settings of MProcessor's split-convert-merge run.
 */
public class Constants {
    /**
     * Files longer than this many seconds are split and their parts converted at once.
     */
    public static int splitingThreshold = 120;
    public static int maxNumberOfThreads = 4;
    public static int minNumberOfThreads = 1;
    /**
     * Parts of the current run, set by MProcessor before it splits.
     */
    public static int numberOfThreads = minNumberOfThreads;
    /**
     * The list file FileMerger hands to ffmpeg's concat demuxer.
     */
    public static String tempFilePath = MetaData.TEMP_DIR + "merge_list.txt";
}
