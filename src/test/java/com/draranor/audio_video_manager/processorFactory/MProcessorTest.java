/*
 * Drives AudioConverterActivity through a subclass, Recorder, which records each processing state
 * and checks every progress value against that state's band. The tests open the screen on
 * ffmpeg-made tones and wait for its probe. They pick spinner entries by text prefix, start
 * processing and wait for a toast or a dialog, then check the output file's duration and bitrate
 * and that the temp directory is empty. Steps and progress live on the Recorder instance and are
 * read after the run. A final test calls AudioConverter.generateProcessingCommand directly to
 * check the exact ffmpeg arguments.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.Spinner;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.multithreading.Constants;
import com.draranor.audio_video_manager.utilities.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.draranor.audio_video_manager._enum.ProcessingState.State.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MProcessor's steps, run from the audio converter screen on ffmpeg-made media. */
@RunWith(RobolectricTestRunner.class)
public class MProcessorTest {
    /**
     * The Music folder under Robolectric's external storage, where the source tones are written.
     */
    private File music;

    /** The converter screen, noting the step at each progress report. */
    public static class Recorder extends AudioConverterActivity {
        /**
         * Holds one entry per run of identical states, so a split job records three entries
         * however many reports each step sends.
         */
        final List<ProcessingState.State> steps = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();

        @Override
        public void updateMWorkProgress(int value) {
            // The state is read from the static ProcessingState.currentState at the moment of the
            // report, not passed in.
            ProcessingState.State step = ProcessingState.currentState;
            if (steps.isEmpty() || steps.get(steps.size() - 1) != step) steps.add(step);
            // Each state owns a slice of 0–100: splitting 0–5, converting 5–95, merging 95–100,
            // and any other state, such as direct conversion, 5–100. A report of 50 while merging
            // fails the test.
            int[] band = step == SPLITTING_FILE ? new int[]{0, 5} : step == CONVERTING_FILES ? new int[]{5, 95}
                    : step == MERGING_FILES ? new int[]{95, 100} : new int[]{5, 100};
            assertTrue(step + " " + value, value >= band[0] && value <= band[1]);
            // Progress must never go down within a run; an equal value is allowed.
            if (!progress.isEmpty()) assertTrue(value >= progress.get(progress.size() - 1));
            progress.add(value);
            // The screen's own handling still runs, so its progress dialog is updated as in normal
            // use.
            super.updateMWorkProgress(value);
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted so the screen can read the source and write the
        // output.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
    }

    /** Over splitingThreshold: split into maxNumberOfThreads parts, converted at once (CBR 64), merged. */
    @Test
    public void longFileIsSplitConvertedAndMerged() {
        // A 150 s tone, with its duration also passed as 150000 ms in the intent.
        Recorder a = open(TestMedia.tone(new File(music, "long.mp3"), 150), 150000);
        choose(a, R.id.format_selector, "mp3");
        ((SwitchCompat) a.findViewById(R.id.compress_switch)).setChecked(true);
        // a 64 kb/s source: index 3 of the rates, 12 - 3 / 2 = 11 in the descending list
        assertEquals("48", ((Spinner) a.findViewById(R.id.quality_or_bitrate)).getSelectedItem());
        choose(a, R.id.quality_or_bitrate, "64");
        a.startProcessing("long");
        waitToast("File Saved");

        assertEquals(Arrays.asList(SPLITTING_FILE, CONVERTING_FILES, MERGING_FILES), a.steps);
        // After a split, the static thread count has been set to its maximum.
        assertEquals(Constants.maxNumberOfThreads, Constants.numberOfThreads);
        assertEquals(100, (int) a.progress.get(a.progress.size() - 1));
        File out = new File(MetaData.AUDIO_CONVERTER_DIR, "long.mp3");
        double seconds = TestMedia.duration(out);
        assertEquals(150, seconds, 1);
        // Average bitrate is file size in bits over seconds: about 1,200,000 bytes over 150 s
        // gives 64000 b/s, with ±3000 allowed.
        assertEquals(64000, out.length() * 8 / seconds, 3000);
        // The split parts and converted pieces must all be removed from the temp directory.
        assertEquals(0, new File(MetaData.TEMP_DIR).list().length);
    }

    /** Ogg inputs and flac outputs are converted directly whatever their length; VBR passes its quality. */
    @Test
    public void oggInputsAndFlacOutputsGoDirect() {
        // The same 150 s length that was split as mp3 in the test above.
        Recorder a = open(TestMedia.tone(new File(music, "long.ogg"), 150), 150000);
        choose(a, R.id.format_selector, "ogg");
        ((SwitchCompat) a.findViewById(R.id.compress_switch)).setChecked(true);
        // Choosing VBR turns the bitrate spinner into a quality spinner, which the hint text
        // shows.
        a.findViewById(R.id.radio_vbr).performClick();
        assertEquals("Quality", ((TextView) a.findViewById(R.id.qualityOrbitrateHint)).getText().toString());
        choose(a, R.id.quality_or_bitrate, "5");
        a.startProcessing("vbr");
        waitToast("File Saved");
        // A single DIRECT_CONVERSION step, with no splitting, even at 150 s.
        assertEquals(Arrays.asList(DIRECT_CONVERSION), a.steps);
        assertEquals(150, TestMedia.duration(new File(MetaData.AUDIO_CONVERTER_DIR, "vbr.ogg")), 1);

        // An mp3 source bound for flac also goes direct.
        a = open(TestMedia.tone(new File(music, "long.mp3"), 150), 150000);
        choose(a, R.id.format_selector, "flac");
        a.startProcessing("lossless");
        waitToast("File Saved");
        assertEquals(Arrays.asList(DIRECT_CONVERSION), a.steps);
        assertEquals(100, (int) a.progress.get(a.progress.size() - 1));
        assertEquals(150, TestMedia.duration(new File(MetaData.AUDIO_CONVERTER_DIR, "lossless.flac")), 1);
    }

    /** Cancel stops ffmpeg, deletes the partial output, tells (no error dialog); the next run works. */
    @Test
    public void cancelThenConvertAgain() {
        // A 600 s source keeps ffmpeg busy long enough for the cancel to reach a running
        // conversion.
        final Recorder a = open(TestMedia.tone(new File(music, "ten.ogg"), 600), 600000);
        choose(a, R.id.format_selector, "mp3");
        a.startProcessing("stopped");
        // Waiting for the first progress report makes sure conversion has started before
        // cancelling.
        TestMedia.waitFor("progress", 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return !a.progress.isEmpty();
            }
        });
        AlertDialog progressDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's negative button is the cancel control.
        progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitToast("Process cancelled");
        assertFalse(progressDialog.isShowing());
        // The latest dialog is still the progress dialog, which shows that no error dialog
        // followed the cancel.
        assertSame(progressDialog, ShadowDialog.getLatestDialog());
        assertFalse(new File(MetaData.AUDIO_CONVERTER_DIR, "stopped.mp3").exists());

        // Progress is cleared so the non-decreasing check in Recorder restarts: a cancelled run
        // that stopped at 30 would otherwise fail the new run's first report.
        a.progress.clear();
        choose(a, R.id.format_selector, "wav");
        a.startProcessing("again");
        waitToast("File Saved");
        assertEquals(600, TestMedia.duration(new File(MetaData.AUDIO_CONVERTER_DIR, "again.wav")), 1);
    }

    /** A file that is not audio: the error dialog, no output left. */
    @Test
    public void nonAudioFileFails() throws Exception {
        File notes = new File(music, "notes.mp3");
        // Files.write does not create missing directories, so Music is made first.
        notes.getParentFile().mkdirs();
        Files.write(notes.toPath(), "not audio".getBytes("UTF-8"));
        // A duration of 0 is passed, since the file has none.
        Recorder a = open(notes, 0);
        choose(a, R.id.format_selector, "wav");
        a.startProcessing("notes");
        TestMedia.waitFor("error dialog", 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // Until the error appears, the latest dialog may still be the progress dialog, so
                // this polls for the message text.
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                return message != null && message.getText().toString().startsWith("Failed to process file");
            }
        });
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(MetaData.AUDIO_CONVERTER_DIR, "notes.wav").exists());
    }

    @Test
    public void buildsSimpleCbrAndVbrCommands() {
        // A null handler is enough, because only the command array is built and nothing is run.
        AudioConverter c = new AudioConverter(RuntimeEnvironment.getApplication(), null);
        // SIMPLE adds only -vn before the output; a path with a space stays one array element.
        assertArrayEquals(new String[]{"-y", "-hide_banner", "-i", "/a b.mp3", "-vn", "o.wav"},
                c.generateProcessingCommand(new ProcessingInfo("/a b.mp3", "o.wav", null, null, null, EncodingType.SIMPLE)));
        // CBR adds the codec for the output's extension and the bitrate in k; VBR passes the
        // quality with -q:a.
        assertArrayEquals(new String[]{"-y", "-hide_banner", "-i", "i", "-vn", "-acodec", "libmp3lame", "-b:a", "64k", "o.mp3"},
                c.generateProcessingCommand(new ProcessingInfo("i", "o.mp3", "64", null, null, EncodingType.CBR)));
        assertArrayEquals(new String[]{"-y", "-hide_banner", "-i", "i", "-vn", "-acodec", "libvorbis", "-q:a", "5", "o.ogg"},
                c.generateProcessingCommand(new ProcessingInfo("i", "o.ogg", null, "5", null, EncodingType.VBR)));
    }

    private Recorder open(File file, long duration) {
        // The screen reads its source from the path, name and duration extras; duration is in
        // milliseconds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Recorder.class)
                .putExtra("path", file.getAbsolutePath()).putExtra("name", file.getName()).putExtra("duration", duration);
        final Recorder a = Robolectric.buildActivity(Recorder.class, intent).setup().get();
        // Waits until the screen's private extractor has an info message, so the probed source,
        // whose bitrate sets the default rate, is in place before any choice is made.
        TestMedia.waitFor("probe", 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                try {
                    Field field = AudioConverterActivity.class.getDeclaredField("fileFormatExtractor");
                    field.setAccessible(true);
                    return ((FileFormatExtractor) field.get(a)).getInfoMsg() != null;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        });
        return a;
    }

    /**
     * Selects the first entry whose text starts with the prefix, and fails with the prefix as the
     * message if none does.
     */
    private static void choose(Recorder a, int spinnerId, String prefix) {
        Spinner spinner = a.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().startsWith(prefix)) {
                spinner.setSelection(i);
                // Idling the main looper runs the selection listeners, which update the other
                // widgets before the next step.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(prefix);
    }

    /**
     * Waits up to 60 s for the latest toast to equal the text.
     */
    private static void waitToast(final String text) {
        TestMedia.waitFor(text, 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Toasts are reset so a later wait for the same text, such as a second "File Saved",
        // cannot match this one.
        ShadowToast.reset();
    }
}
