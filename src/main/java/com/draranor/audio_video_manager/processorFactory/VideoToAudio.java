/*
 * Extracts the audio of a video into an audio file, dropping the video stream with -vn.
 * generateProcessingCommand picks constant-bitrate, quality-based or plain extraction from the
 * encoding type. Each path takes the output extension after the last dot, gets a template from
 * getCommand, splits it and fills the placeholders. process runs the result only when the input
 * path exists.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

public class VideoToAudio extends SharedMethods implements Processor {

    public VideoToAudio(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }


    /**
     * BIT_RATE gets the bitrate with a k suffix. E.g. for song.mp3 at "192", the arguments end in
     * -vn -acodec libmp3lame -b:a 192k <output>.
     */
    private String[] generateCBREncodingCommand(ProcessingInfo info) {
        String command = null;
        String[] commandBits = null;
        String outputPath = info.getOutputFilePath();
        String outputFileType = outputPath.substring(outputPath.lastIndexOf('.') + 1, outputPath.length());
        command = getCommand(outputFileType, false, true);
        commandBits = command.split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        replaceSubsting(commandBits, "BIT_RATE", info.getBitrate() + "k");
        visualizeCommandInLog("CBR_ENCODING_COMMAND__", commandBits);
        return commandBits;
    }

    /**
     * QUALITY is passed to -q:a unchanged, so info.getQuality() must already be a value the chosen
     * encoder accepts.
     */
    private String[] generateVBREncodingCommand(ProcessingInfo info) {
        String command = null;
        String[] commandBits = null;
        String outputPath = info.getOutputFilePath();
        String outputFileType = outputPath.substring(outputPath.lastIndexOf('.') + 1, outputPath.length());
        command = getCommand(outputFileType, true, false);
        commandBits = command.split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        replaceSubsting(commandBits, "QUALITY", info.getQuality());
        visualizeCommandInLog("VBR_ENCODING_COMMAND__", commandBits);
        return commandBits;
    }

    /**
     * Adds neither a bitrate nor a quality option.
     */
    private String[] generateVideoToAudioConversionCommand(ProcessingInfo info) {
        String command = null;
        String[] commandBits = null;
        String outputPath = info.getOutputFilePath();
        String outputFileType = outputPath.substring(outputPath.lastIndexOf('.') + 1, outputPath.length());
        command = getCommand(outputFileType, false, false);
        commandBits = command.split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CONVERSION_COMMAND__", commandBits);
        return commandBits;
    }

    /**
     * Every format shares the same prefix and differs only in the codec fragment. Unlisted formats
     * such as PCM, AMR or UNKNOWN get "-ar 48000 -ab 16 "; an output path with no dot passes the
     * whole path as the extension and also lands there. isForCBR is checked first, so if both
     * flags were true, only the bitrate option would be added.
     */
    private String getCommand(String outputFileType, boolean isForVBR, boolean isForCBR) {
        String command = null;
        String type = null;
        FileFormat audioFormat = getAudioFormat(outputFileType);
        switch (audioFormat) {
            case WAV:
                command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
                type = "";
                break;
            case MP3:
                command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
                type = "-acodec libmp3lame ";
                break;
            case OGG:
                command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
                type = "-acodec libvorbis ";
                break;
            case AAC:
            case M4A:
                command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
                type = "-c:a aac ";
                break;
            case AC3:
                command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
                type = "-acodec ac3 ";
                break;
            case FLAC:
                command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
                type = "-acodec flac ";
                break;
            default:
                command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
                type = "-ar 48000 -ab 16 ";


        }
        command += type;
        if (isForCBR) {
            command += "-b:a BIT_RATE ";
        } else if (isForVBR) {
            command += "-q:a QUALITY ";
        }
        command += "OUTPUT_FILE_PATH";
        return command;
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String[] commandBits = new String[0];
        switch (info.getEncodingType()) {
            case CBR:
                commandBits = generateCBREncodingCommand(info);
                break;
            case VBR:
                commandBits = generateVBREncodingCommand(info);
                break;
            case SIMPLE:
                commandBits = generateVideoToAudioConversionCommand(info);
                break;


        }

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
