package com.draranor.audio_video_manager._enum;

/**
 * Audio and video formats the processors tell apart by extension. GP3 stands for 3gp.
 */
public enum FileFormat {
    WAV,
    MP3,
    OGG,
    AC3,
    AAC,
    M4A,
    AMR,
    PCM,
    FLAC,
    GP3,
    AVI,
    FLV,
    WEBM,
    MP4,
    MPG,
    MOV,
    MTS,
    MKV,
    M4V,
    MPEG,
    WMV,
    VOB,
    UNKNOWN
}
