/*
 * Builds a fresh Processor for a given ProcessorType, passing the same Context and ffmpeg response
 * handler to each, so every processor reports progress and results through that handler.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

public class ProcessorsFactory {
    private Context context;
    private ExecuteBinaryResponseHandler executeBinaryResponseHandler;

    public ProcessorsFactory(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        this.context = context;
        this.executeBinaryResponseHandler = executeBinaryResponseHandler;
    }

    /**
     * Every call creates a new instance. TEMP and AUDIO_MERGER fall to the default and return
     * null, so callers must check the result.
     */
    public Processor getProcessor(ProcessorType processorType) {
        switch (processorType) {
            case AUDIO_CUTTER:
                return new AudioCutter(context, executeBinaryResponseHandler);
            case AUDIO_TRIMMER:
                return new AudioTrimmer(context, executeBinaryResponseHandler);
            case AUDIO_CONVERTER:
                return new AudioConverter(context, executeBinaryResponseHandler);

            case VIDEO_CUTTER:
                return new VideoCutter(context, executeBinaryResponseHandler);
            case VIDEO_CONVERTER:
                return new VideoConverter(context, executeBinaryResponseHandler);
            case VIDEO_TO_AUDIO:
                return new VideoToAudio(context, executeBinaryResponseHandler);
            case MULTI_THREADED_PROCESSOR:
                return new MProcessor(context, executeBinaryResponseHandler);
            case FILE_MERGER:
                return new FileMerger(context, executeBinaryResponseHandler);
            default:
                return null;
        }
    }

    /**
     * Kinds of processor that a job can request; only some of them have a case in getProcessor.
     */
    public enum ProcessorType {
        AUDIO_CUTTER,
        AUDIO_TRIMMER,
        AUDIO_CONVERTER,
        VIDEO_CUTTER,
        VIDEO_CONVERTER,
        VIDEO_TO_AUDIO,
        MULTI_THREADED_PROCESSOR,
        FILE_MERGER,
        TEMP,
        AUDIO_MERGER
    }

}
