/*
 * Coarse job status values that MProcessor reports to its listener.
 */
package com.draranor.audio_video_manager.processorFactory;

public enum ProcessingStatus {
    IDEAL,
    PROCESSING,
    FINISHED,
    FAILED,
    SUCCESSFUL,
    ERROR
}
