/*
 * Checks, under Robolectric, the argument array that VideoToAudio.generateProcessingCommand builds
 * from a ProcessingInfo. Each case passes the same input path with a different output path,
 * bitrate, quality and EncodingType. The arguments are joined with "|" and compared to an expected
 * string, so a missing or extra argument shows as a changed separator.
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
public class VideoToAudioTest {

    /** Simple, CBR and VBR commands per output format; a path with spaces stays one argument. */
    @Test
    public void buildsTheCommandForEachEncodingTypeAndFormat() {
        assertEquals("-y|-hide_banner|-i|/in/my clip.mp4|-vn|-acodec|libmp3lame|/out/a b.mp3",
                command("/out/a b.mp3", null, null, EncodingType.SIMPLE));
        // A .wav output gets no codec option at all, only -vn and the path.
        assertEquals("-y|-hide_banner|-i|/in/my clip.mp4|-vn|/out/a.wav", command("/out/a.wav", null, null, EncodingType.SIMPLE));
        assertEquals("-y|-hide_banner|-i|/in/my clip.mp4|-vn|-c:a|aac|/out/a.m4a", command("/out/a.m4a", null, null, EncodingType.SIMPLE));
        // The bitrate is given as "96" and comes out as the single argument "96k" after -b:a.
        assertEquals("-y|-hide_banner|-i|/in/my clip.mp4|-vn|-acodec|libmp3lame|-b:a|96k|/out/a.mp3",
                command("/out/a.mp3", "96", null, EncodingType.CBR));
        // For VBR, the quality string is passed through unchanged after -q:a, and the .ogg output
        // selects libvorbis.
        assertEquals("-y|-hide_banner|-i|/in/my clip.mp4|-vn|-acodec|libvorbis|-q:a|5|/out/a.ogg",
                command("/out/a.ogg", null, "5", EncodingType.VBR));
    }

    private static String command(String out, String bitrate, String quality, EncodingType type) {
        // The second constructor argument is null here, because building the command needs only
        // the context.
        VideoToAudio processor = new VideoToAudio(RuntimeEnvironment.getApplication(), null);
        // Joining with "|" keeps "/in/my clip.mp4" visible as one element: if the path were split
        // at its space, an extra "|" would appear.
        return TextUtils.join("|", processor.generateProcessingCommand(
                new ProcessingInfo("/in/my clip.mp4", out, bitrate, quality, type)));
    }
}
