package com.draranor.audio_video_manager._enum;

/**
 * Steps of a processing run. MProcessor's polling thread starts a step when a callback on the main
 * thread has moved nextState away from currentState, so both are shared between threads.
 */
public class ProcessingState {
    public static volatile State currentState = State.IDEAL;
    public static volatile State nextState = State.IDEAL;

    public enum State {
        IDEAL,
        EXTRACTING_INFO,
        EXTRACTING_AUDIO_FROM_VIDEO,
        COPYING_AUDIO_FROM_VIDEO,
        SPLITTING_FILE,
        CONVERTING_FILES,
        CUT_AND_CONVERT_VIDEO,
        DIRECT_CONVERSION,
        MERGING_FILES,
        FINISHING_PROCESS,
        CUTTING_FILE,
        TRIMMING_FILE,
        SAVING_FILE,
        MAKING_SUPPORT_CONVERSION
    }
}
