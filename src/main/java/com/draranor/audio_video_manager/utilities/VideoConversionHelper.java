/*
 * Turns a source file's probe text and the requested output settings into the codec part of an
 * FFmpeg-style command line. getCodecs pulls the first video and audio stream descriptions from
 * the probe text and checks them against per-format tables to see whether the output container
 * accepts those codecs as they are. It keeps stream copying only when no rotation, resolution or
 * bitrate change is requested. It then passes the copy, scaling and bitrate decisions to getCodec,
 * which assembles a space-padded option string for the output format; all methods are static and
 * keep no state.
 */
package com.draranor.audio_video_manager.utilities;

import android.util.Log;

import com.draranor.audio_video_manager._enum.FileFormat;

public class VideoConversionHelper {

    /**
     * Matches by substring on the lowercased stream text, so "mp3" also matches "mp3float". The
     * entry "any" matches even empty text, and a null list yields false. Example: " H264 (High),
     * yuv420p" becomes " h264 (high), yuv420p" and matches the MP4 list.
     */
    private static boolean checkExistance(String[] codecNames, String streamInfo) {
        streamInfo = streamInfo.toLowerCase();
        boolean doesExist = false;
        if (codecNames != null) {
            for (String codecName : codecNames) {
                if (codecName.equals("any") || streamInfo.contains(codecName)) {
                    doesExist = true;
                    break;
                }
            }
        }
        return doesExist;
    }

    /**
     * Lists the audio codecs each container can take by stream copy; WMV, MTS and any other
     * unlisted format fall through to null, which rules out copying. outputFormat must not be
     * null, since a switch on a null enum throws NullPointerException.
     */
    private static String[] getAudioCodecsRequiredFor(FileFormat outputFormat) {
        switch (outputFormat) {
            case AVI:
            case FLV:
                return new String[]{
                        "aac", "mp3"
                };
            case MKV:
                return new String[]{
                        "any"
                };
            case MOV:
                return new String[]{
                        "aac",
                        "mp3",
                        "mp2",
                        "ac3"
                };
            case M4V:
                return new String[]{
                        "aac", "ac3"
                };
            case MPG:
            case MPEG:
                return new String[]{
                        "mp1", "mp2", "mp3"
                };
            case WEBM:
                return new String[]{
                        "vorbis", "opus"
                };
            case VOB:
                return new String[]{
                        "ac3", "mp2"
                };
            case MP4:
                return new String[]{
                        "aac", "mp3"
                };
            case GP3:
                return new String[]{
                        "aac",
                        "amr_nb",
                        "amr_wb"
                };
        }
        return null;
    }

    private static String getCodec(boolean canCopyVideoStream,
                                   boolean canCopyAudioStream,
                                   FileFormat originalFormat, FileFormat outputFormat,
                                   String encodePreset, boolean canUpdateBitrate,
                                   String outputBitrate, boolean canUpdateResolution,
                                   String outputResolution) {
        // With no known source format, no codec options are emitted, only a single space, so
        // joining with neighbouring arguments still works.
        if (originalFormat == null) {
            return " ";
        }

        // Every case starts and ends with a space so the fragment can be joined to other
        // arguments. Example for MP4 with video copy, audio re-encode and outputBitrate "192": "
        // -vcodec copy -acodec aac -b:a 192k ".
        switch (outputFormat) {
            case FLV:
                return " -vcodec " +
                        (canCopyVideoStream ? "copy" : "flv1") +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "aac") +
                        " -ar 44100 ";
            case VOB:
                return " -vcodec " +
                        (canCopyVideoStream ? "copy" : "mpeg2video") +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "ac3") +
                        " ";
            case MP4:
            case MKV:
                return " -vcodec " +
                        (canCopyVideoStream ? "copy" : getVideoEncodingOption(encodePreset, canUpdateResolution, outputResolution)) +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "aac") +
                        (canUpdateBitrate ? " -b:a " + outputBitrate + "k" : "") +
                        " ";
            case MOV:
                return " -vcodec " +
                        (canCopyVideoStream ? "copy" : getVideoEncodingOption(encodePreset, canUpdateResolution, outputResolution)) +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "aac") +
                        (canUpdateBitrate ? " -b:a " + outputBitrate + "k" : "") +
                        " ";
            case M4V:
            case AVI:
                return " -vcodec " +
                        (canCopyVideoStream ? "copy" : getVideoEncodingOption(encodePreset, canUpdateResolution, outputResolution)) +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "aac") +
                        (canUpdateBitrate ? " -b:a " + outputBitrate + "k" : "") +
                        " ";
            case MPG:
            case MPEG:
                return " -vcodec " +
                        (canCopyVideoStream ? "copy" : "mpeg2video") +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "mp3") +
                        " ";
            case GP3:
                // 3GP always re-encodes video with libx264 whatever canCopyVideoStream says, and
                // forces the 3gp output format; a bitrate change also sets two audio channels.
                return " -f 3gp -vcodec " +
                        "libx264" +
                        (encodePreset != null ? " -preset " + encodePreset : "") +
                        (canUpdateResolution ? " -vf scale=-2:" + outputResolution : "") +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "aac") +
                        (canUpdateBitrate ? " -b:a " + outputBitrate + "k -ac 2" : "") +
                        " ";
            case WEBM:
                return " -vcodec " +
                        (canCopyVideoStream ? "copy" : "vp8") +
                        " -acodec " +
                        (canCopyAudioStream ? "copy" : "vorbis") +
                        " ";
            case WMV:
                // WMV ignores both copy flags and emits only the video encoder, with no audio
                // codec option.
                return " -vcodec " +
                        "wmv2" +
                        " ";
            case MTS:
                // MTS ignores every decision flag and emits fixed options: libx264 video at
                // 30000/1001 frames per second (about 29.97) and 21 Mbit/s, with AC-3 audio.
                return " -vcodec " +
                        "libx264" +
                        " -r 30000/1001 -b:v 21M -acodec " +
                        "ac3" +
                        " ";
        }
        return " ";
    }

    public static String getCodecs(FileFormat originalFormat,
                                   FileFormat outputFormat,
                                   String fileProbeInfo,
                                   int rotationMetaData,
                                   String commonEncodePreset,
                                   String originalBitrate,
                                   String outputBitrate,
                                   String originalResolution,
                                   String outputResolution) {
        // ======= calculate video codec component start =========
        String videoStreamInfo = "";
        // Takes the text after "Video:" (6 characters) up to the next newline. A null probe
        // string, or no newline after the marker, makes substring throw and leaves the empty
        // string, so only an "any" list then allows copying.
        try {
            videoStreamInfo = fileProbeInfo.substring(
                    fileProbeInfo.indexOf("Video:") + 6,
                    fileProbeInfo.indexOf("\n", fileProbeInfo.indexOf("Video:")));
        } catch (Exception e) {
        }

        boolean canCopyVideoStream = checkExistance(
                getVideoCodecsRequiredFor(outputFormat),
                videoStreamInfo
        );
        // Any nonzero rotation value rules out copying the video stream, which sends getCodec to
        // its encoder option instead.
        if (rotationMetaData != 0) {
            canCopyVideoStream = false;
        }
        // When both resolutions are known, copy survives only if it was already allowed and the
        // two match ignoring case; if either is null, the codec check alone decides.
        if (originalResolution!=null && outputResolution!=null){
            if(canCopyVideoStream && originalResolution.equalsIgnoreCase(outputResolution)){
                canCopyVideoStream = true;
            }
            else
                canCopyVideoStream = false;
        }
        // ======= calculate video codec component end =========

        String audioStreamInfo = "";
        try {
            // Same extraction as for video, using the first "Audio:" line.
            audioStreamInfo = fileProbeInfo.substring(
                    fileProbeInfo.indexOf("Audio:") + 6,
                    fileProbeInfo.indexOf("\n", fileProbeInfo.indexOf("Audio:")));
        } catch (Exception e) {
        }
        boolean canCopyAudioStream = checkExistance(getAudioCodecsRequiredFor(outputFormat),
                audioStreamInfo);
        // With both bitrates known, copy needs an exact, case-sensitive match, since a copied
        // stream keeps its bitrate. Example: "128" to "192" turns copy off here and turns
        // canUpdateBitrate on below, giving " -acodec aac -b:a 192k".
        if(originalBitrate!= null && outputBitrate!=null) {
            if(canCopyAudioStream && originalBitrate.contentEquals(outputBitrate)){
                canCopyAudioStream = true;
            }
            else
                canCopyAudioStream = false;
        }
        Log.d("COMMON_METHOD","canCopyAudioStream: "+canCopyAudioStream
                +" originalBitrate: "+originalBitrate+" outputBitrate: "+outputBitrate);

        boolean canUpdateResolution = false;
        // Scaling is requested whenever both resolutions are known and differ.
        if (originalResolution != null && outputResolution != null){


            if(!originalResolution.equalsIgnoreCase(outputResolution))
            {

                canUpdateResolution = true;
            }
            else
                canUpdateResolution = false;

        }
        boolean canUpdateBitrate = false;
        // Only a difference ignoring case counts; with either bitrate null, no -b:a option is
        // added.
        if(originalBitrate != null && outputBitrate != null) {
            if (!originalBitrate.equalsIgnoreCase(outputBitrate)) {
                canUpdateBitrate = true;
            }
        }
        Log.d("COMMON_METHOD",
                "canUpdateResolution: "+canUpdateResolution+
                        " originalResolution: "+originalResolution+
                        " outputResolution: "+outputResolution);

        return getCodec(canCopyVideoStream,
                canCopyAudioStream,
                originalFormat,
                outputFormat,
                commonEncodePreset,
                canUpdateBitrate,
                outputBitrate,
                canUpdateResolution,
                outputResolution);
    }

    /**
     * Lists the video codecs each container accepts for stream copy; AVI and MKV accept any.
     * Unlisted formats such as WMV and MTS return null, so video is never copied into them, and
     * the GP3 entry doesn't change the output because getCodec always re-encodes for GP3.
     */
    private static String[] getVideoCodecsRequiredFor(FileFormat outputFormat) {
        switch (outputFormat) {
            case AVI:
                return new String[]{
                        "any"
                };
            case MKV:
                return new String[]{
                        "any"
                };
            case MOV:
                return new String[]{
                        "mpeg1video",
                        "mpeg2video",
                        "mpeg4",
                        "h264",
                        "flv1",
                        "vp8"
                };
            case M4V:
                return new String[]{
                        "h264"
                };
            case MPG:
            case MPEG:
                return new String[]{
                        "mpeg1video", "mpeg2video"
                };
            case WEBM:
                return new String[]{
                        "vp8",
                        "vp9",
                        "av1"
                };
            case VOB:
                return new String[]{
                        "mpeg1video", "mpeg2video"
                };
            case MP4:
                return new String[]{
                        "mpeg1video",
                        "mpeg4",
                        "h264",
                        "mpeg2video"
                };
            case GP3:
                return new String[]{
                        "h263"
                };
            case FLV:
                return new String[]{
                        "flv1",
                        "vp6",
                        "vp6f",
                        "h264"
                };
        }
        return null;
    }

    private static String getVideoEncodingOption(
            String commonEncodePreset,
            boolean canUpdateResolution,
            String outputResolution) {
        // Yields the value that follows -vcodec when re-encoding, for example "h264 -preset fast
        // -vf scale=-2:720". A scale width of -2 keeps the aspect ratio with an even width, and
        // outputResolution is used as the height.
        return "h264" +
                (commonEncodePreset != null ? " -preset " + commonEncodePreset : "") +
                (canUpdateResolution ? " -vf scale=-2:" + outputResolution : "");
    }
}
