/*
 * Builds one ffmpeg filter graph that reads the first audio stream twice, keeps the part before
 * the start time and the part after the end time, restarts each part's timestamps at zero and
 * concatenates them. Only the [out] label is mapped, so video is dropped. process runs the command
 * only for a valid input.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Removes the audio from the start time to the end time (seconds) and joins what is left before
 * and after it into the output file, in one ffmpeg run.
 */
public class AudioTrimmer extends SharedMethods implements Processor {

    public AudioTrimmer(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String[] commandBits = "-y -hide_banner -i INPUT_FILE_PATH -filter_complex FILTER -map [out] OUTPUT_FILE_PATH".split(" ");
        // Example: start 10 and end 25 on a 60 s file keep 0 to 10 s and 25 to 60 s, giving 45 s
        // of audio.
        String filter = "[0:a:0]atrim=end=START_TIME,asetpts=PTS-STARTPTS[a0];"
                + "[0:a:0]atrim=start=END_TIME,asetpts=PTS-STARTPTS[a1];[a0][a1]concat=n=2:v=0:a=1[out]";
        // The times sit inside the filter text rather than in their own arguments, so they are
        // replaced with String.replace.
        filter = filter.replace("START_TIME", info.getStartTime()).replace("END_TIME", info.getEndTime());
        // The finished filter contains no spaces and goes in as a single argument.
        replaceSubsting(commandBits, "FILTER", filter);
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        visualizeCommandInLog("AUDIO_TRIMMER_COMMAND__", commandBits);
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
