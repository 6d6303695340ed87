/*
 * Lazily creates one CommandProcessor per process, holding the FFmpeg instance that all processors
 * share; getInstance is synchronized so concurrent first calls still create only one.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import nl.bravobit.ffmpeg.FFmpeg;

/**
 * Hands the processors the one FFmpeg runner.
 */
public class CommandProcessor {
    private static CommandProcessor commandProcessor;
    private FFmpeg ffmpeg;

    private CommandProcessor(Context context) {
        // The application context keeps the singleton from holding on to the activity that first
        // asked for it.
        ffmpeg = FFmpeg.getInstance(context.getApplicationContext());
    }

    public static synchronized CommandProcessor getInstance(Context context) {
        if (commandProcessor == null) {
            commandProcessor = new CommandProcessor(context);
        }
        return commandProcessor;
    }

    public FFmpeg getFFmpeg() {
        return ffmpeg;
    }
}
