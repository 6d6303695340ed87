package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Converts an audio file into the format of the output extension: simply, at a constant bitrate
 * (CBR) or at a variable-bitrate quality (VBR).
 */
public class AudioConverter extends SharedMethods implements Processor {

    public AudioConverter(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }

    /**
     * "-y -hide_banner -i INPUT_FILE_PATH -vn <codec> [-b:a BIT_RATE | -q:a QUALITY]
     * OUTPUT_FILE_PATH"; -vn leaves out cover art.
     */
    private String getCommand(String outputFileType, EncodingType encodingType) {
        String command = "-y -hide_banner -i INPUT_FILE_PATH -vn ";
        FileFormat audioFormat = getAudioFormat(outputFileType);
        switch (audioFormat) {
            case WAV:
                break;
            case MP3:
                command += "-acodec libmp3lame ";
                break;
            case OGG:
                command += "-acodec libvorbis ";
                break;
            case AAC:
            case M4A:
                command += "-c:a aac ";
                break;
            case AC3:
                command += "-acodec ac3 ";
                break;
            case FLAC:
                command += "-acodec flac ";
                break;
            default:
                command += "-ar 48000 -ab 16 ";
        }
        if (encodingType == EncodingType.CBR) {
            command += "-b:a BIT_RATE ";
        } else if (encodingType == EncodingType.VBR) {
            command += "-q:a QUALITY ";
        }
        return command + "OUTPUT_FILE_PATH";
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String outputPath = info.getOutputFilePath();
        String outputFileType = outputPath.substring(outputPath.lastIndexOf('.') + 1);
        String[] commandBits = getCommand(outputFileType, info.getEncodingType()).split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", outputPath);
        // The bitrate is taken as kilobits: "64" becomes "64k".
        replaceSubsting(commandBits, "BIT_RATE", info.getBitrate() + "k");
        replaceSubsting(commandBits, "QUALITY", info.getQuality());
        visualizeCommandInLog("AUDIO_CONVERSION_COMMAND__", commandBits);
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
