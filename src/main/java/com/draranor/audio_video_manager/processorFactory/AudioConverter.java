package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Converts an audio file into the format of the output extension: simply, at a constant bitrate
 * (CBR) or at a variable-bitrate quality (VBR). VideoToAudio's commands do this for any input; their
 * -vn leaves out cover art.
 */
public class AudioConverter extends VideoToAudio {

    public AudioConverter(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }
}
