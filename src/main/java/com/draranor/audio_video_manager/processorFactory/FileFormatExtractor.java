package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Probes a file with "-i file" and no output. ffmpeg then exits with an error, so the stream
 * information arrives in onFailure; it is parsed here before the caller's handler hears of it.
 */
public class FileFormatExtractor extends SharedMethods implements Processor {
    private ExecuteBinaryResponseHandler callerHandler;
    private String infoMsg;
    private String fileFormat;
    private int audioBitRate;
    private long fileDuration;
    private long givenDuration;
    private String[] videoResolution = {"0", "0"};
    private boolean hasAudio;

    public FileFormatExtractor(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, null);
        callerHandler = responseHandler;
        updateResponseListener(new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                callerHandler.onStart();
            }

            @Override
            public void onProgress(String message) {
                callerHandler.onProgress(message);
            }

            @Override
            public void onSuccess(String message) {
                parseInfo(message);
                callerHandler.onSuccess(message);
            }

            @Override
            public void onFailure(String message) {
                parseInfo(message);
                callerHandler.onFailure(message);
            }

            @Override
            public void onFinish() {
                callerHandler.onFinish();
            }
        });
    }

    /**
     * The first group of the regex's first match in the text, or null.
     */
    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * An extension for the first audio stream's codec ("vorbis" is "ogg", pcm is "wav"); for
     * other codecs the container's first name.
     */
    private String toFileFormat(String codec, String container) {
        if (codec == null) return container;
        if (codec.startsWith("pcm_")) return "wav";
        if (codec.equals("vorbis")) return "ogg";
        if (codec.startsWith("amr")) return "amr";
        if (codec.equals("mp3") || codec.equals("aac") || codec.equals("ac3") || codec.equals("flac")
                || codec.equals("opus")) return codec;
        return container;
    }

    private void parseInfo(String message) {
        infoMsg = message;
        String audioLine = find(message, "Stream #[^\\n]*?Audio: ([^\\n]*)");
        String videoLine = find(message, "Stream #[^\\n]*?Video: ([^\\n]*)");
        hasAudio = audioLine != null;
        String codec = audioLine == null ? null : find(audioLine, "^([\\w-]+)");
        fileFormat = toFileFormat(codec, find(message, "Input #0, ([^,]+)"));
        // The audio stream's own rate, else the whole file's (flac streams show none).
        String bitRate = audioLine == null ? null : find(audioLine, "(\\d+) kb/s");
        if (bitRate == null) bitRate = find(message, "Duration: .*?bitrate: (\\d+) kb/s");
        audioBitRate = bitRate == null ? 0 : Integer.parseInt(bitRate);
        String duration = find(message, "Duration: (\\d+:\\d+:[\\d.]+)");
        fileDuration = duration == null ? givenDuration : Utilities.getDuration(duration);
        if (videoLine != null) {
            Matcher size = Pattern.compile("\\b(\\d{2,5})x(\\d{2,5})\\b").matcher(videoLine);
            if (size.find()) {
                videoResolution = new String[]{size.group(1), size.group(2)};
            }
        }
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String[] command = "-hide_banner -i INPUT_FILE_PATH".split(" ");
        replaceSubsting(command, "INPUT_FILE_PATH", info.getInputFilePath());
        visualizeCommandInLog("FILE_FORMAT_EXTRACTION_COMMAND__", command);
        return command;
    }

    /**
     * The bitrate in kb/s, 0 when unknown.
     */
    public int getAudioBitRate() {
        return audioBitRate;
    }

    /**
     * In ms; the duration handed to process when ffmpeg shows none.
     */
    public long getFileDuration() {
        return fileDuration;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getInfoMsg() {
        return infoMsg;
    }

    /**
     * {width, height} of the first video stream, {"0", "0"} when it has none.
     */
    public String[] getVideoResolution() {
        return videoResolution;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    @Override
    public void process(ProcessingInfo info) {
        givenDuration = info.getDuration();
        fileDuration = givenDuration;
        executeCommand(generateProcessingCommand(info));
    }
}
