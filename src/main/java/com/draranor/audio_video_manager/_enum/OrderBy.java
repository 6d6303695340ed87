package com.draranor.audio_video_manager._enum;

/**
 * Orders of the file lists.
 */
public enum OrderBy {
    SIZE,
    DURATION,
    LAST_MODIFIED,
    TITLE
}
