/*
 * Runs FileFormatExtractor on files that TestMedia generates with ffmpeg, and checks the format,
 * audio bitrate, duration, resolution and audio presence it parses from the probe output. probe
 * builds an extractor with a handler, starts processing and polls until onFailure has been called.
 * That callback is the signal that the probe has finished, and the test asserts inside it that the
 * info message is already stored.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.os.Environment;

import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.model.ProcessingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FileFormatExtractor on the probe output of the machine's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class FileFormatExtractorTest {
    /**
     * Every sample lands under "probe" in Robolectric's external storage directory.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "probe");

    @Test
    public void readsAudioFiles() {
        // parsed before the caller's handler runs
        FileFormatExtractor mp3 = probe(TestMedia.ffmpeg(new File(dir, "a.mp3"), "-f", "lavfi", "-i",
                "sine=duration=20", "-b:a", "96k"), 0);
        assertEquals("mp3", mp3.getFileFormat());
        // The 96 comes from the -b:a 96k given to ffmpeg, read back in kb/s.
        assertEquals(96, mp3.getAudioBitRate());
        // Durations are in milliseconds: the 20 s sine should read as 20000, with 60 ms of
        // tolerance.
        assertEquals(20000, mp3.getFileDuration(), 60);
        assertTrue(mp3.hasAudio());

        // flac streams show no rate: the file's is taken
        FileFormatExtractor flac = probe(TestMedia.tone(new File(dir, "a.flac"), 5), 0);
        assertEquals("flac", flac.getFileFormat());
        assertTrue(flac.getAudioBitRate() > 0);
        assertEquals(5000, flac.getFileDuration(), 60);

        assertEquals("ogg", probe(TestMedia.tone(new File(dir, "a.ogg"), 3), 0).getFileFormat());
        // An .m4a file reports its audio codec, aac, rather than a container name.
        assertEquals("aac", probe(TestMedia.tone(new File(dir, "a.m4a"), 3), 0).getFileFormat());
        assertEquals("wav", probe(TestMedia.tone(new File(dir, "a.wav"), 3), 0).getFileFormat());
    }

    @Test
    public void readsVideosAndNonMedia() throws Exception {
        FileFormatExtractor video = probe(TestMedia.video(new File(dir, "v.mp4"), 2, 320, 240, true), 0);
        assertArrayEquals(new String[]{"320", "240"}, video.getVideoResolution());
        assertTrue(video.hasAudio());
        // For a video, the reported format is the audio stream's codec, not the mp4 container.
        assertEquals("aac", video.getFileFormat());
        assertTrue(video.getInfoMsg().contains("Video: h264"));

        FileFormatExtractor silent = probe(TestMedia.video(new File(dir, "s.mp4"), 2, 640, 360, false), 0);
        assertArrayEquals(new String[]{"640", "360"}, silent.getVideoResolution());
        assertFalse(silent.hasAudio());

        // A text file with an .mp3 name probes as having no audio.
        File text = new File(dir, "notes.mp3");
        java.nio.file.Files.write(text.toPath(), "not audio".getBytes("UTF-8"));
        FileFormatExtractor notes = probe(text, 1234);
        assertFalse(notes.hasAudio());
        // The 1234 ms passed in through ProcessingInfo is kept as the duration when the probe
        // gives none, and the bitrate stays 0.
        assertEquals(1234, notes.getFileDuration());
        assertEquals(0, notes.getAudioBitRate());
    }

    private static FileFormatExtractor probe(File file, long duration) {
        // One-element arrays let the anonymous handler write the message and read the extractor,
        // which is assigned only after the handler is created.
        final String[] seen = new String[1];
        final FileFormatExtractor[] extractor = new FileFormatExtractor[1];
        extractor[0] = new FileFormatExtractor(RuntimeEnvironment.getApplication(),
                new nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String message) {
                        seen[0] = message;
                        assertEquals(message, extractor[0].getInfoMsg());
                    }
                });
        // The duration argument is the fallback value checked in readsVideosAndNonMedia.
        extractor[0].process(new ProcessingInfo(file.getAbsolutePath(), duration));
        // Polls for up to 30000 ms until the handler has recorded a message.
        TestMedia.waitFor("probe", 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return seen[0] != null;
            }
        });
        return extractor[0];
    }
}
