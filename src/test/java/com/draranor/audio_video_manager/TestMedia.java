package com.draranor.audio_video_manager;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: makes real media with the machine's ffmpeg, tells Robolectric's MediaPlayer and
 * MediaMetadataRetriever shadows about it, and waits for ffmpeg's callbacks on the main looper.
 */
public final class TestMedia {
    private TestMedia() {
    }

    /** Runs ffmpeg with the given arguments and fails when it does. */
    public static File ffmpeg(File out, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-nostdin", "-loglevel", "error"));
        command.addAll(Arrays.asList(args));
        command.add(out.getAbsolutePath());
        out.getParentFile().mkdirs();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(readAll(process), "UTF-8");
            if (process.waitFor() != 0) {
                throw new AssertionError("ffmpeg failed: " + output);
            }
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** A sine tone of the given length; the format follows the file's extension. */
    public static File tone(File out, int seconds) {
        ffmpeg(out, "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
        return register(out, seconds * 1000L);
    }

    /** A test-pattern video, with a tone when withAudio. */
    public static File video(File out, int seconds, int width, int height, boolean withAudio) {
        if (withAudio) {
            ffmpeg(out, "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                    "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "128k", "-shortest");
        } else {
            ffmpeg(out, "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=25:duration=" + seconds,
                    "-c:v", "libx264", "-pix_fmt", "yuv420p");
        }
        return register(out, seconds * 1000L);
    }

    /** Lets MediaPlayer and MediaMetadataRetriever open the file, with the given duration. */
    public static File register(File file, long durationMs) {
        DataSource dataSource = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaPlayer.addMediaInfo(dataSource, new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        return file;
    }

    /** The length of a media file in seconds, as ffprobe reads it. */
    public static double duration(File file) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", file.getAbsolutePath()).redirectErrorStream(true).start();
            String output = new String(readAll(process), "UTF-8").trim();
            process.waitFor();
            return Double.parseDouble(output);
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper (where ffmpeg's callbacks arrive) until the condition holds, or fails
     * after the timeout.
     */
    public static void waitFor(String what, long timeoutMs, Condition condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public interface Condition {
        boolean holds();
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = process.getInputStream().read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
