/*
 * Cuts a time range out of a video, or removes a range by writing the parts before and after it,
 * using either ffmpeg stream copy or a re-encode. process parses the millisecond start, end and
 * cut duration, converts them with Utils.getTimeFormatStringFromMiliseconds, and writes them back
 * into ProcessingInfo before generateProcessingCommand reads them. The fast-mode flag chooses
 * stream copy, and short ranges are switched to re-encoding with the turbo preset. The info object
 * is mutated along the way, so its times, preset and output path end up holding the last command's
 * values.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.VideoConversionHelper;

import java.util.Locale;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

public class VideoCutter extends SharedMethods implements Processor {

    public VideoCutter(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);

    }
    /**
     * Stream-copies both tracks with -ss after -i; -t takes a length, so END_TIME must already
     * hold the cut duration, as process sets it.
     */
    private String[] getFastProcessingCommand(ProcessingInfo info) {
        String[] command = null;

        command = "-y -hide_banner -i INPUT_FILE_PATH -ss START_TIME -t END_TIME -c:v copy -c:a copy OUTPUT_FILE_PATH".split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        replaceSubsting(command, "START_TIME", info.getStartTime());
        replaceSubsting(command, "END_TIME", info.getEndTime());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", command);
        return command;
    }

    private long getMinFastCutDuration(){
        return MetaData.MIN_DURATION_FOR_FAST_CUT;
    }
    /**
     * Re-encodes with codec options from VideoConversionHelper, passing a rotation of 90 and no
     * scales. A turbo or ultrafast preset moves -ss before -i. Any non-null preset is then
     * overwritten with ultrafast in info, so a second call on the same info keeps the input-side
     * seek.
     */
    private String[] getReEncodingCommand(ProcessingInfo info) {
        String[] commandBits = null;
        String codecs = "";
        String inputFilePath = info.getInputFilePath();
        String outputFilePath = info.getOutputFilePath();
        String inputFileExt = inputFilePath.substring(inputFilePath.lastIndexOf('.')+1,inputFilePath.length());
        String outputFileExt = outputFilePath.substring(outputFilePath.lastIndexOf('.')+1,outputFilePath.length());
        String inputFileMetaInfo = info.getFileInfoMsg();
        FileFormat inputFileFormat = getVideoFormat(inputFileExt);
        FileFormat outputFileFormat = getVideoFormat(outputFileExt);
        int rotation = 90;
        boolean isStartFast = false;
        if(info.getConversionPreset()!=null){
            if ((info.getConversionPreset().equalsIgnoreCase("turbo")) || (info.getConversionPreset().equalsIgnoreCase("ultrafast"))){
                isStartFast = true;
            }
            info.setConversionPreset("ultrafast");
        }


        String srcAudioBitrate = info.getOriginalAudioBitrate();
        // Trimmed so that the single spaces in the format string surround the codec options.
        codecs = VideoConversionHelper.getCodecs(inputFileFormat,outputFileFormat,inputFileMetaInfo, rotation, info.getConversionPreset(), srcAudioBitrate, info.getBitrate(),null,null).trim();
        // seek before the input (fast) or after it (accurate)
        String seekBeforeInput = isStartFast ? " -ss START_TIME " : " ";
        String seekAfterInput = !isStartFast ? " -ss START_TIME " : " ";
        // With the input-side seek this yields "-y -hide_banner -ss START_TIME -i INPUT_FILE_PATH
        // -t END_TIME <codecs> OUTPUT_FILE_PATH"; otherwise -ss follows the input.
        String command = String.format(Locale.US,"-y -hide_banner%s-i INPUT_FILE_PATH%s-t END_TIME %s OUTPUT_FILE_PATH", seekBeforeInput, seekAfterInput,codecs );
        commandBits = command.split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        replaceSubsting(commandBits, "START_TIME", info.getStartTime());
        replaceSubsting(commandBits, "END_TIME", info.getEndTime());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", commandBits);
        return commandBits;
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    /**
     * Copies the whole file with both streams unchanged; process uses it for any state other than
     * cutting or trimming.
     */
    public String[] generateCopyCommand(ProcessingInfo info) {
        String[] command = null;

        command = "-y -hide_banner -i INPUT_FILE_PATH -c:v copy -c:a copy OUTPUT_FILE_PATH".split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(command, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CUTTER_COMMAND__", command);
        return command;
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String[] commandBits = new String[0];
        if(info.isFastMode()){
            commandBits = getFastProcessingCommand(info);
        }else{
            commandBits = getReEncodingCommand(info);
        }
        return  commandBits;
    }

    @Override
    public void process(ProcessingInfo info) {
        String[] command = null;
        getWritePermission(context);
        if ( isValidFile(info.getInputFilePath()) ) {
            String startTime, endTime, durationOfCutting;
            long startInMs = Long.parseLong(info.getStartTime());
            long endInMs = Long.parseLong(info.getEndTime());
            long cutDurationInMs = Long.parseLong(info.getCutDuration());
            startTime = Utils.getTimeFormatStringFromMiliseconds(startInMs);
            endTime = Utils.getTimeFormatStringFromMiliseconds(endInMs);
            durationOfCutting = Utils.getTimeFormatStringFromMiliseconds(cutDurationInMs);
            if(info.getProcessingState() == ProcessingState.State.CUTTING_FILE){
                // A cut no longer than MetaData.MIN_DURATION_FOR_FAST_CUT is re-encoded instead of
                // copied, with the turbo preset that getReEncodingCommand turns into an input-side
                // seek.
                if(cutDurationInMs<=getMinFastCutDuration()){
                    info.setFastMode(false);
                    info.setConversionPreset("turbo");
                }
                info.setStartTime(startTime);
                // END_TIME feeds -t, so it receives the cut length rather than the end position.
                info.setEndTime(durationOfCutting);
                command = generateProcessingCommand(info);
            }else if (info.getProcessingState() == ProcessingState.State.TRIMMING_FILE){
                // Trimming writes two parts, so if either the start or cutDuration minus end is
                // within the minimum fast-cut duration, both parts are re-encoded.
                if(startInMs<=getMinFastCutDuration() || (cutDurationInMs-endInMs) <=getMinFastCutDuration()){
                    info.setFastMode(false);
                    info.setConversionPreset("turbo");
                }
                // Splits the output path at its last dot so /x/out.mp4 yields /x/out1.mp4 and
                // /x/out2.mp4; a path with no dot makes substring throw.
                String outputFilePathWithoutExtension = info.getOutputFilePath().substring(0,info.getOutputFilePath().lastIndexOf('.'));
                String outputFileExtension = info.getOutputFilePath().substring(info.getOutputFilePath().lastIndexOf('.'),info.getOutputFilePath().length());
                info.setStartTime(Utils.getTimeFormatStringFromMiliseconds(0L));
                info.setEndTime(startTime);
                info.setOutputFilePath(outputFilePathWithoutExtension+1+outputFileExtension);
                // First part runs from 0 for a length equal to the start position, and it is
                // started before info is rewritten for the second part.
                String[] commands1 = generateProcessingCommand(info);
                executeCommand(commands1);
                info.setStartTime(endTime);
                // Second part seeks to the end position with a length of the whole duration, so it
                // runs to the end of the file.
                info.setEndTime(Utils.getTimeFormatStringFromMiliseconds(info.getDuration()));
                info.setOutputFilePath(outputFilePathWithoutExtension+2+outputFileExtension);
                command = generateProcessingCommand(info);
            }else{
                command = generateCopyCommand(info);
            }
            executeCommand(command);
        }
    }
}
