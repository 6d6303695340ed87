/*
 * Checks the codec options that VideoConversionHelper.getCodecs builds when converting an MP4. It
 * does this for a fixed ffmpeg-style stream listing while the output container, rotation, asked
 * bitrate and asked height vary. A stream is expected to be copied when nothing changes and the
 * target takes its codec, and to be re-encoded otherwise.
 */
package com.draranor.audio_video_manager.utilities;

import com.draranor.audio_video_manager._enum.FileFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoConversionHelperTest {
    /**
     * The probe describes h264 video at 640x480 and aac audio at 44100 Hz, 128 kb/s.
     */
    private static final String PROBE = "Stream #0:0: Video: h264 (High), yuv420p, 640x480, 25 fps\n"
            + "Stream #0:1: Audio: aac (LC), 44100 Hz, mono, fltp, 128 kb/s\n";

    private static String codecs(FileFormat out, String probe, int rotation, String bitrate, String height) {
        // The fixed "128" and "480" are compared with the asked bitrate and height: equal values
        // leave streams copied, and different ones force re-encoding.
        return VideoConversionHelper.getCodecs(FileFormat.MP4, out, probe, rotation, "fast", "128", bitrate, "480", height);
    }

    /** A stream is copied only when the container takes its codec and nothing about it changes. */
    @Test
    public void copiesOnlyUnchangedStreamsTheContainerTakes() {
        assertEquals(" -vcodec copy -acodec copy ", codecs(FileFormat.MKV, PROBE, 0, "128", "480"));
        // FLV still copies both streams but adds -ar 44100.
        assertEquals(" -vcodec copy -acodec copy -ar 44100 ", codecs(FileFormat.FLV, PROBE, 0, "128", "480"));
        // A rotation of 90 re-encodes only the video, with the "fast" preset, while the audio is
        // still copied.
        assertEquals(" -vcodec h264 -preset fast -acodec copy ", codecs(FileFormat.MOV, PROBE, 90, "128", "480"));
        // Height 240 adds scale=-2:240, and bitrate 96 re-encodes the audio as aac at 96k.
        assertEquals(" -vcodec h264 -preset fast -vf scale=-2:240 -acodec aac -b:a 96k ",
                codecs(FileFormat.MP4, PROBE, 0, "96", "240"));
        // With mpeg4 video and opus audio in the probe, M4V re-encodes both streams, with no -b:a
        // because the bitrate is unchanged.
        assertEquals(" -vcodec h264 -preset fast -acodec aac ", codecs(FileFormat.M4V, PROBE.replace("h264", "mpeg4")
                .replace("aac (LC)", "opus"), 0, "128", "480"));
        // With a null input format and null options, the result is a single space.
        assertEquals(" ", VideoConversionHelper.getCodecs(null, FileFormat.MKV, PROBE, 0, null, null, null, null, null));
        // a kept resolution (none asked for) is not scaled
        assertEquals(" -vcodec h264 -preset fast -acodec copy ", codecs(FileFormat.MOV, PROBE, 90, "128", null));
    }
}
