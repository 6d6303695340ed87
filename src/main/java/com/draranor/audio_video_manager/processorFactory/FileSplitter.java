/*
 * Runs one ffmpeg segment command that stream-copies the first audio stream into numbered parts.
 * process creates the output folder first and runs only for a valid input.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import java.io.File;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Splits the audio of a file, stream-copied, into parts of splitDuration seconds, written to the
 * folder given as the output path as "splitted000" + input format, "splitted001" ... (the names
 * MProcessor.getSplittedFileList expects).
 */
public class FileSplitter extends SharedMethods implements Processor {

    public FileSplitter(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        // -reset_timestamps 1 starts each part at zero so it can be converted alone; e.g. a 300 s
        // file with a split duration of 120 gives splitted000, splitted001 and splitted002, the
        // last about 60 s long.
        String[] command = ("-y -hide_banner -i INPUT_FILE_PATH -map 0:a:0 -c copy -f segment -segment_time SPLIT_DURATION "
                + "-reset_timestamps 1 OUTPUT_FILE_PATH").split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(command, "SPLIT_DURATION", String.valueOf(info.getSplitDuration()));
        // The output path is used as a folder prefix, so it must end with a separator; %03d makes
        // three-digit numbers, and the input format follows the number directly.
        replaceSubsting(command, "OUTPUT_FILE_PATH", info.getOutputFilePath() + "splitted%03d" + info.getInputFormat());
        visualizeCommandInLog("FILE_SPLITTING_COMMAND__", command);
        return command;
    }

    @Override
    public void process(ProcessingInfo info) {
        String[] command = generateProcessingCommand(info);
        getWritePermission(context);
        // The whole output path is created because here it names a folder, not a file.
        new File(info.getOutputFilePath()).mkdirs();
        if (isValidFile(info.getInputFilePath())) {
            executeCommand(command);
        }
    }
}
