/*
 * Builds a fixed ffmpeg argument list that drops video and copies the audio stream unchanged, then
 * runs it after creating the output folder. Because nothing is re-encoded, the output extension
 * has to name a container that accepts the source's audio codec.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import java.io.File;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Copies the audio stream of a video, unchanged, into the output file.
 */
public class AudioExtractorFromVideo extends SharedMethods implements Processor {

    public AudioExtractorFromVideo(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        // The template is split before the paths are inserted, so paths with spaces stay single
        // arguments.
        String[] command = "-y -hide_banner -i INPUT_FILE_PATH -vn -acodec copy OUTPUT_FILE_PATH".split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        visualizeCommandInLog("AUDIO_EXTRACTION_COMMAND__", command);
        return command;
    }

    @Override
    public void process(ProcessingInfo info) {
        String[] command = generateProcessingCommand(info);
        getWritePermission(context);
        // The parent folder is created before ffmpeg runs, because ffmpeg writes only into an
        // existing folder.
        new File(info.getOutputFilePath()).getParentFile().mkdirs();
        // An input that fails isValidFile is never handed to ffmpeg.
        if (isValidFile(info.getInputFilePath())) {
            executeCommand(command);
        }
    }
}
