/*
 * Checks the ffmpeg arguments that VideoConverter builds for convert and compress jobs from a
 * fixed probe text: a 640x480 h264 video with 128 kb/s aac audio. command builds a ProcessingInfo
 * around the given output, bitrate, height and type, then joins the arguments with "|" so every
 * boundary between arguments shows.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.text.TextUtils;

import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {
    /**
     * These source values decide the codec choices: h264 video, aac audio at 128 kb/s, 480 lines
     * high.
     */
    private static final String PROBE = "Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'in.mp4':\n"
            + "  Stream #0:0(und): Video: h264 (High) (avc1 / 0x31637661), yuv420p, 640x480, 25 fps\n"
            + "  Stream #0:1(und): Audio: aac (LC) (mp4a / 0x6134706D), 44100 Hz, mono, fltp, 128 kb/s\n";

    /** Convert: the helper's codec part between input and output (its choices: VideoConversionHelperTest). */
    @Test
    public void convertCopiesOrEncodes() {
        // Same bitrate and height into mkv: both streams are copied.
        assertEquals("-y|-hide_banner|-i|/in/a b.mp4|-vcodec|copy|-acodec|copy|/out/a b.mkv",
                command("/out/a b.mkv", "128", "480", EncodingType.CONVERT, PROBE));
        // 3gp gets -f 3gp and libx264, and aac at the chosen 64k in two channels.
        assertEquals("-y|-hide_banner|-i|/in/a b.mp4|-f|3gp|-vcodec|libx264|-preset|fast|-acodec|aac|-b:a|64k|-ac|2|/out/a.3gp",
                command("/out/a.3gp", "64", "480", EncodingType.CONVERT, PROBE));
    }

    /** Compress: scaled to the chosen height, the audio bitrate set only when it changes. */
    @Test
    public void compressScalesAndSetsTheBitrate() {
        // At the source's 128 kb/s no -b:a is written; only the scale to 240 lines is.
        assertEquals("-y|-hide_banner|-i|/in/a b.mp4|-vcodec|libx264|-vf|scale=-2:240|/out/a.mp4",
                command("/out/a.mp4", "128", "240", EncodingType.COMPRESS, PROBE));
        assertEquals("-y|-hide_banner|-i|/in/a b.mp4|-vcodec|libx264|-vf|scale=-2:360|-b:a|96k|/out/a.mkv",
                command("/out/a.mkv", "96", "360", EncodingType.COMPRESS, PROBE));
        // A source with amr_nb audio has its audio re-encoded to aac for mp4, still without a
        // bitrate.
        assertEquals("-y|-hide_banner|-i|/in/a b.mp4|-vcodec|libx264|-vf|scale=-2:240|-acodec|aac|/out/a.mp4",
                command("/out/a.mp4", "128", "240", EncodingType.COMPRESS, PROBE.replace("aac (LC)", "amr_nb")));
        // For 3gp, -vf comes after the audio options and scales with 240 as the first value,
        // scale=240:-2, rather than scale=-2:240.
        assertEquals("-y|-hide_banner|-i|/in/a b.mp4|-f|3gp|-vcodec|libx264|-acodec|aac|-b:a|64k|-ac|2|-vf|scale=240:-2|/out/a.3gp",
                command("/out/a.3gp", "64", "240", EncodingType.COMPRESS, PROBE));
    }

    private static String command(String out, String bitrate, String height, EncodingType type, String probe) {
        VideoConverter converter = new VideoConverter(RuntimeEnvironment.getApplication(), null);
        // The source path with a space stays one argument; "128" and "480" sit in the positions
        // for the source's values, compared against the chosen bitrate and height.
        return TextUtils.join("|", converter.generateProcessingCommand(new ProcessingInfo("/in/a b.mp4", out, "128",
                bitrate, null, "480", height, type, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, 10000, probe, "fast")));
    }
}
