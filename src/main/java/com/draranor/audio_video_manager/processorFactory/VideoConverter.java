/*
 * Builds and runs ffmpeg commands that either re-encode a video into another container or compress
 * it by scaling and re-encoding with libx264. process asks generateProcessingCommand for the
 * arguments, which picks convertVideo or compressVideo from the encoding type in ProcessingInfo.
 * Both start from a placeholder template, split it on spaces and fill in paths and values with
 * replaceSubsting. Conversion takes its codec options from VideoConversionHelper, fed with
 * extensions, metadata text, bitrates, scales and the rotation read from the input. Compression
 * adds an audio codec only for AMR source audio.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.VideoConversionHelper;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

public class VideoConverter extends SharedMethods implements Processor {


    public VideoConverter(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);

    }

    /**
     * Chooses an audio codec only when the source audio is AMR, using the container from the
     * output extension after the last dot. E.g. AMR into .mp4 gives "-acodec aac " and into .webm
     * gives "-acodec vorbis "; other audio, WMV, or an unlisted container gives "".
     */
    private String getAudioCodec(ProcessingInfo info) {
        String outputFilePath = info.getOutputFilePath();
        String outExt = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        FileFormat outputFormat = getVideoFormat(outExt);
        String inputFileInfo = info.getFileInfoMsg();
        String audioInfo = "";
        try {
            // Takes the text after "Audio:" up to the next newline; a null message, or no newline
            // after it, throws here and leaves audioInfo empty, so no codec is added.
            audioInfo = inputFileInfo.substring(inputFileInfo.indexOf("Audio:")+6,inputFileInfo.indexOf('\n',inputFileInfo.indexOf("Audio:")));
        }
        catch (Exception e){

        }
        audioInfo = audioInfo.toLowerCase();

        String audioCodec = "";
        if(outputFormat != null){
            if(audioInfo.contains("amr")){
                switch (outputFormat) {
                    case MPG:
                    case MPEG:
                        audioCodec = "-acodec mp3 ";
                        break;
                    case AVI:
                    case M4V:
                    case FLV:
                    case MP4:
                    case MKV:
                    case MOV:
                    case GP3:
                        audioCodec = "-acodec aac ";
                        break;
                    case WEBM:
                        audioCodec = "-acodec vorbis ";
                        break;
                    case VOB:
                    case MTS:
                        audioCodec = "-acodec ac3 ";
                        break;
                }
            }
        }

        return audioCodec;
    }

    private String getCodec(FileFormat inputFormat, FileFormat outputFormat) {
        String s = " ";
        boolean isConversionSupported = true;

        if (inputFormat == null || inputFormat == outputFormat) {
            isConversionSupported = false;
        } else {
            if(inputFormat == FileFormat.VOB){
                if(outputFormat == FileFormat.WEBM){
                    s = " -af aformat=channel_layouts=\"7.1|5.1|stereo\" ";
                    isConversionSupported = false;
                }
            }
        }

        if (isConversionSupported) {
            switch (outputFormat) {
                case GP3:
                    s = " -vcodec h263 -acodec aac -ar 8000 -b:a 12.20k -ac 1 -s 176x144 ";
                    break;
                case MPEG:
                case MPG:

                    s = " -f dvd ";
                    break;
                case MTS:
                    s = " -vcodec libx264 -r 30000/1001 -b:v 21M -acodec ac3 ";
                    break;
                case FLV:
                    s = " -f flv -ar 44100 ";
                    break;
                case WMV:
                    s = " -vcodec wmv2 ";
                    break;
            }
        }

        return s;
    }
    /**
     * Gathers formats, metadata text, rotation, preset, bitrates and scales from info and lets
     * VideoConversionHelper build the codec options.
     */
    private String getCodec(ProcessingInfo info) {
        String inputFilePath = info.getInputFilePath();
        String outputFilePath = info.getOutputFilePath();
        String inputFileExt = inputFilePath.substring(inputFilePath.lastIndexOf('.') + 1, inputFilePath.length());
        String outputFileExt = outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        String inputFileMetaInfo = info.getFileInfoMsg();
        FileFormat inputFileFormat = getVideoFormat(inputFileExt);
        FileFormat outputFileFormat = getVideoFormat(outputFileExt);
        int rotation = getVideoRotation(info.getInputFilePath());
        String outputFileBitRate = info.getBitrate();
        String outputFilePreset = info.getConversionPreset();
        String srcAudioBitrate = info.getOriginalAudioBitrate();
        String srcVideoScale = info.getOriginalScale();
        String outputVideoScale = info.getVideoScale();

        return VideoConversionHelper.getCodecs(inputFileFormat,outputFileFormat,inputFileMetaInfo,rotation, outputFilePreset, srcAudioBitrate, outputFileBitRate,srcVideoScale,outputVideoScale);
    }

    /**
     * Reads the rotation tag with MediaMetadataRetriever; any failure, such as an unreadable
     * source or a missing tag (parseInt throws on null), leaves 0. release has its own try, so a
     * failure there is printed rather than thrown.
     */
    private int getVideoRotation(String inputFilePath) {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        int rotation = 0;
        try {
            media.setDataSource(context, Uri.parse(inputFilePath));
            String rotationValue = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = Integer.parseInt(rotationValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            media.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    public String[] convertVideo(ProcessingInfo info) {
        String[] commandBits = null;
        // The codec string is joined with no separator, so it must begin and end with a space for
        // INPUT_FILE_PATH and OUTPUT_FILE_PATH to split into their own tokens.
        String command = "-y -hide_banner -i INPUT_FILE_PATH" + getCodec(info) + "OUTPUT_FILE_PATH";
        commandBits = command.split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        visualizeCommandInLog("VIDEO_CONVERSION_COMMAND", commandBits);
        return commandBits;
    }

    /**
     * Scales to the height from info.getVideoScale() with width -2, which lets ffmpeg keep the
     * aspect ratio with an even width, and sets an audio bitrate only when the target differs from
     * the source.
     */
    public String[] compressVideo(ProcessingInfo info) {
        String[] commandBits = null;
        boolean isBitrateChanged = false;
        String outputFilePath = info.getOutputFilePath();
        String outputFileExt =  outputFilePath.substring(outputFilePath.lastIndexOf('.') + 1, outputFilePath.length());
        String srcAudioBitrate = info.getOriginalAudioBitrate();
        String desTargetBitrate = info.getBitrate();
        // Compared as strings ignoring case, e.g. source "128" and target "96" marks a change and
        // adds -b:a 96k; if either is null, no -b:a is added.
        if(desTargetBitrate != null && srcAudioBitrate != null){
            if(!srcAudioBitrate.equalsIgnoreCase(desTargetBitrate)){
                isBitrateChanged = true;
            }
        }

        String command = "";
        FileFormat outputFileFormat = getVideoFormat(outputFileExt);


        // The 3GP template reads scale=HEIGHT:WIDTH, so the scale value comes first after
        // substitution, e.g. scale=720:-2, and -ac 2 is added together with any new bitrate.
        if (outputFileFormat == FileFormat.GP3) {
            command = "-y -hide_banner -i INPUT_FILE_PATH -f 3gp -vcodec libx264 -acodec aac " + (isBitrateChanged ? "-b:a "+desTargetBitrate+"k -ac 2 " : "") +"-vf scale=HEIGHT:WIDTH OUTPUT_FILE_PATH";
        } else {
            // Other containers get scale=-2:<scale>, e.g. scale=-2:720.
            command = "-y -hide_banner -i INPUT_FILE_PATH -vcodec libx264 -vf scale=WIDTH:HEIGHT ";
            command += getAudioCodec(info);
            command += (isBitrateChanged ? "-b:a "+info.getBitrate()+"k " : "") + "OUTPUT_FILE_PATH";
        }

        commandBits = command.split(" ");
        replaceSubsting(commandBits, "INPUT_FILE_PATH", info.getInputFilePath());
        // replaceSubsting stops at its first match, so WIDTH and HEIGHT are each filled once, both
        // inside the single scale token.
        replaceSubsting(commandBits, "WIDTH", "-2");
        replaceSubsting(commandBits, "HEIGHT", info.getVideoScale());
        replaceSubsting(commandBits, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        visualizeCommandInLog("VIDEO_COMPRESSIOIN_COMMAND", commandBits);
        return commandBits;
    }
    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String[] commandBits = new String[0];
        switch (info.getEncodingType()){
            case COMPRESS:
                commandBits = compressVideo(info);
                break;
            case CONVERT:
                commandBits = convertVideo(info);
                break;

        }

        return  commandBits;
    }

    @Override
    public void process(ProcessingInfo info) {
        String[] command = generateProcessingCommand(info);
        getWritePermission(context);
        if ( isValidFile(info.getInputFilePath()) ) {
            executeCommand(command);
        }
    }
}
