/*
 * Builds and runs one ffmpeg command that keeps the range from ProcessingInfo's start time to its
 * end time and drops any video. The template is split on spaces into arguments before its
 * placeholders are replaced, and process asks for write access and runs the command only when the
 * input passes isValidFile.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Keeps the audio from the start time to the end time (seconds, e.g. "12.34") in the output file.
 */
public class AudioCutter extends SharedMethods implements Processor {

    public AudioCutter(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    /**
     * The stream is copied when the output keeps the input's extension, and encoded for the
     * output's extension otherwise.
     */
    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String inputPath = info.getInputFilePath();
        String outputPath = info.getOutputFilePath();
        // A path without a dot gives the whole path here, which never matches the output format
        // and so forces encoding.
        String inputExt = inputPath.substring(inputPath.lastIndexOf('.') + 1);
        // -ss and -to follow -i, so they apply to the output, and -to is an end time rather than a
        // length, e.g. 12.34 to 20 keeps 7.66 s.
        String command = "-y -hide_banner -i INPUT_FILE_PATH -ss START_TIME -to END_TIME -vn "
                + (inputExt.equalsIgnoreCase(info.getOutputFormat()) ? "-acodec copy " : "") + "OUTPUT_FILE_PATH";
        // Splitting before substitution keeps a path or time containing spaces inside one
        // argument.
        String[] commandBits = command.split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", inputPath);
        replaceSubsting(commandBits, "START_TIME", info.getStartTime());
        replaceSubsting(commandBits, "END_TIME", info.getEndTime());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", outputPath);
        visualizeCommandInLog("AUDIO_CUTTER_COMMAND__", commandBits);
        return commandBits;
    }

    @Override
    public void process(ProcessingInfo info) {
        String[] command = generateProcessingCommand(info);
        getWritePermission(context);
        if (isValidFile(info.getInputFilePath())) {
            executeCommand(command);
        }
    }
}
