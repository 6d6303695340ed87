/*
 * Checks the ffmpeg commands VideoCutter builds for cutting a range and for trimming a range out.
 * It uses RecordingCutter, which stores each joined command instead of running it, so process()
 * can be checked without ffmpeg. The helpers fast and reEncoded build the expected strings: stream
 * copy with -ss after the input, or h264 ultrafast with -ss before it. The assertions show that a
 * copy is used only when fast mode is on and every piece is longer than 10 s.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {
    /**
     * A 320x240 h264 source with 128 kb/s aac audio.
     */
    private static final String PROBE = "Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'in.mp4':\n"
            + "  Stream #0:0(und): Video: h264 (High) (avc1 / 0x31637661), yuv420p, 320x240, 25 fps\n"
            + "  Stream #0:1(und): Audio: aac (LC) (mp4a / 0x6134706D), 44100 Hz, mono, fltp, 128 kb/s\n";
    private String in;
    private String out;
    private RecordingCutter cutter;

    /** Keeps the commands instead of running them. */
    private static class RecordingCutter extends VideoCutter {
        /**
         * Commands in the order executeCommand received them; a cut adds one and a trim adds two.
         */
        final List<String> commands = new ArrayList<>();

        RecordingCutter(Context context) {
            super(context, null);
        }

        @Override
        public void executeCommand(String[] command) {
            // Overriding executeCommand keeps process() from starting ffmpeg.
            commands.add(String.join(" ", command));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Write permission is granted before the cutter is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        in = new File(dir, "in.mp4").getAbsolutePath();
        // An empty file is created at the input path so the path exists on disk.
        new File(in).createNewFile();
        out = new File(dir, "out.mp4").getAbsolutePath();
        // The cutter's context is an Activity set up by Robolectric.
        cutter = new RecordingCutter(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private ProcessingInfo info(long start, long cutDuration, long end, ProcessingState.State state,
                                boolean fast, String bitrate, String preset) {
        // Start, cut length and end are passed as millisecond strings, with 30000 ms as the clip's
        // length.
        return new ProcessingInfo(in, out, String.valueOf(start), String.valueOf(cutDuration), String.valueOf(end),
                30000, state, PROBE, fast, "128", bitrate, preset);
    }

    private String fast(String start, String length, String output) {
        // Output seeking with both streams copied; -t takes the length as a timestamp.
        return "-y -hide_banner -i " + in + " -ss " + start + " -t " + length + " -c:v copy -c:a copy " + output;
    }

    /** Input seeking (turbo) puts -ss before -i; the encode always runs ultrafast. */
    private String reEncoded(String start, String length, String codecs, String output) {
        return "-y -hide_banner -ss " + start + " -i " + in + " -t " + length + " " + codecs + " " + output;
    }

    @Test
    public void fastModeCopiesAndReEncodingSeeksByPreset() {
        ProcessingInfo info = new ProcessingInfo(in, out, "00:00:05.000", "15000", "00:00:15.000", 30000,
                ProcessingState.State.CUTTING_FILE, PROBE, true, "128", "128", "turbo");
        // Fast mode with a 15 s cut copies the streams, even though the preset is turbo.
        assertEquals(fast("00:00:05.000", "00:00:15.000", out), String.join(" ", cutter.generateProcessingCommand(info)));

        info.setFastMode(false);
        // With fast mode off, turbo seeks on the input; the audio is copied because the bitrate
        // matches the source's 128.
        assertEquals(reEncoded("00:00:05.000", "00:00:15.000", "-vcodec h264 -preset ultrafast -acodec copy", out),
                String.join(" ", cutter.generateProcessingCommand(info)));

        // Default seeks after the input (exact); a changed bitrate re-encodes the audio
        info.setConversionPreset("default");
        info.setBitrate("96");
        assertEquals("-y -hide_banner -i " + in + " -ss 00:00:05.000 -t 00:00:15.000 -vcodec h264 -preset ultrafast"
                + " -acodec aac -b:a 96k " + out, String.join(" ", cutter.generateProcessingCommand(info)));
    }

    @Test
    public void cuttingKeepsTheRangeAndReEncodesTenSecondsOrLess() {
        // 15 s is over 10 s, so fast mode copies.
        cutter.process(info(5000, 15000, 20000, ProcessingState.State.CUTTING_FILE, true, "128", "turbo"));
        // Exactly 10 s re-encodes even with fast mode on.
        cutter.process(info(5000, 10000, 15000, ProcessingState.State.CUTTING_FILE, true, "128", "turbo"));
        // Fast mode off re-encodes; through process the default preset still yields the
        // -ss-before-input form, unlike the direct generateProcessingCommand call in the test
        // above.
        cutter.process(info(5000, 7000, 12000, ProcessingState.State.CUTTING_FILE, false, "128", "default"));
        String codecs = "-vcodec h264 -preset ultrafast -acodec copy";
        assertEquals(fast("00:00:05.000", "00:00:15.000", out), cutter.commands.get(0));
        assertEquals(reEncoded("00:00:05.000", "00:00:10.000", codecs, out), cutter.commands.get(1));
        assertEquals(reEncoded("00:00:05.000", "00:00:07.000", codecs, out), cutter.commands.get(2));
        assertEquals(3, cutter.commands.size());
    }

    @Test
    public void trimmingWritesThePiecesBeforeAndAfterTheRange() {
        // Trim outputs are named by putting 1 and 2 before the output's extension.
        String piece1 = out.replace("out.mp4", "out1.mp4");
        String piece2 = out.replace("out.mp4", "out2.mp4");
        // both pieces over 10 s: copied
        cutter.process(info(12000, 30000, 18000, ProcessingState.State.TRIMMING_FILE, true, "128", "turbo"));
        assertEquals(fast("00:00:00.000", "00:00:12.000", piece1), cutter.commands.get(0));
        // the second piece is given the clip's length, so it runs to the end
        assertEquals(fast("00:00:18.000", "00:00:30.000", piece2), cutter.commands.get(1));

        // a piece of 10 s or less re-encodes both
        cutter.process(info(5000, 30000, 20000, ProcessingState.State.TRIMMING_FILE, true, "128", "turbo"));
        // Start 12000 and end 20000 give a 12 s first piece and a second piece of 30 − 20 = 10 s;
        // the 10 s piece makes both re-encode.
        cutter.process(info(12000, 30000, 20000, ProcessingState.State.TRIMMING_FILE, true, "128", "turbo"));
        String codecs = "-vcodec h264 -preset ultrafast -acodec copy";
        assertEquals(reEncoded("00:00:00.000", "00:00:05.000", codecs, piece1), cutter.commands.get(2));
        assertEquals(reEncoded("00:00:20.000", "00:00:30.000", codecs, piece2), cutter.commands.get(3));
        assertEquals(reEncoded("00:00:00.000", "00:00:12.000", codecs, piece1), cutter.commands.get(4));
        assertEquals(reEncoded("00:00:20.000", "00:00:30.000", codecs, piece2), cutter.commands.get(5));
        // Three trims at two commands each give six.
        assertEquals(6, cutter.commands.size());
    }
}
