package com.draranor.audio_video_manager.processorFactory;

/**
 * SIMPLE, CBR and VBR are the audio modes; CONVERT and COMPRESS the video ones.
 */
public enum EncodingType {
    SIMPLE,
    CBR,
    VBR,
    CONVERT,
    COMPRESS
}
