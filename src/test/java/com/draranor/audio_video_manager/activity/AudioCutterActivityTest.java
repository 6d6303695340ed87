/*
 * Drives AudioCutterActivity under Robolectric on real files made by ffmpeg. It covers cutting a
 * selection to a new file, trimming with undo, the save and undo rules, trim progress, converting
 * formats the waveform cannot read, failures and cancels, and the slider fallback. Selections are
 * made by sending touch events to the waveform view, with seconds turned into pixels through
 * mMaxPos. After each action a wait pumps the main looper until the expected path, toast or dialog
 * state appears, and outputs are measured with ffprobe. Private fields are read and set by
 * reflection to steer updateProgress and inspect the trim parts.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.utilities.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCutterActivityTest {
    private Application app;
    private File music;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every input goes under Music on the shadow external storage.
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // MetaData.APP_DIRECTORY is fixed by the sandbox's first test, so earlier tests' outputs
        // (OutputsActivityTest's cut.mp3) would make the name dialog refuse our names
        File[] old = new File(MetaData.AUDIO_CUTTER_DIR).listFiles();
        // listFiles returns null while the folder does not exist yet, and the loop condition
        // allows for that.
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
    }

    /** Issue 5 as a user goes: cut 5-12 s, trim 5-12 s, undo, trim again, save, leave. */
    @Test
    public void cutsTrimsUndoesAndSavesA20SecondMp3() {
        File tone = TestMedia.tone(new File(music, "tone.mp3"), 20);
        ActivityController<AudioCutterActivity> controller = open(tone);
        final AudioCutterActivity a = controller.get();
        assertEquals("mp3, 64 kbps, 20 seconds", ((TextView) a.findViewById(R.id.file_info_txt)).getText().toString());

        ((Switch) a.findViewById(R.id.audio_trimmer_switch)).setChecked(false);
        // With the trimmer switch off, the cut button saves the selected range as its own file.
        select(a, 5, 12);
        a.findViewById(R.id.cut_audio_btn).performClick();
        EditText name = nameDialog().findViewById(R.id.namePickerEditText);
        assertEquals("tone", name.getText().toString());
        // An empty name is refused: after OK the name dialog is still showing.
        name.setText("");
        ok();
        assertTrue(nameDialog().isShowing());
        name.setText("cut");
        ok();
        final File cut = new File(MetaData.AUDIO_CUTTER_DIR, "cut.mp3");
        waitSaved(cut);
        // 12 - 5 = 7 s kept.
        assertEquals(7, TestMedia.duration(cut), 0.3);

        ((Switch) a.findViewById(R.id.audio_trimmer_switch)).setChecked(true);
        select(a, 5, 12);
        trim(a);
        // Trim removes 5-12 s from the working copy, so 20 - 7 = 13 s remain, read through
        // mMaxPos.
        assertEquals(13, seconds(a), 0.3);
        a.findViewById(R.id.undo_btn).performClick();
        waitLoaded(a);
        // Undo after a single trim returns to the picked file and its full 20 s.
        assertEquals(tone.getAbsolutePath(), a.selectedAudioPath);
        assertEquals(20, seconds(a), 0.3);

        select(a, 5, 12);
        trim(a);
        // Save is allowed now that a trim has happened; it writes the trimmed working file under
        // the chosen name.
        a.findViewById(R.id.save_btn).performClick();
        ((EditText) nameDialog().findViewById(R.id.namePickerEditText)).setText("trimmed");
        ok();
        File trimmed = new File(MetaData.AUDIO_CUTTER_DIR, "trimmed.mp3");
        waitSaved(trimmed);
        assertEquals(13, TestMedia.duration(trimmed), 0.3);

        controller.pause().stop().destroy();
        // After destroy, TEMP_DIR holds no trim parts or working copies.
        assertEquals(0, new File(MetaData.TEMP_DIR).listFiles().length);
    }

    /** Part 1 runs from 0.01 to the start, part 2 from the end to the full length; a part at an edge is skipped. */
    @Test
    public void trimCutsOnlyThePartsOutsideTheSelection() throws Exception {
        AudioCutterActivity a = open(TestMedia.tone(new File(music, "edges.mp3"), 20)).get();
        // A selection starting at 0 leaves nothing before it, so only part 2 (5-20 s) is made and
        // the audio becomes 15 s.
        select(a, 0, 5);
        trim(a);
        assertEquals(Arrays.asList(MetaData.TEMP_DIR + "part_2.mp3"), field(a, "cuttedFileList"));
        assertEquals(15, seconds(a), 0.3);

        // 99 s lies past the 15 s file, so drag clamps to the right edge. Only part 1 (0-10 s)
        // remains, and both mMaxPos and ffprobe on the new working file read 10 s.
        select(a, 10, 99);
        trim(a);
        assertEquals(Arrays.asList(MetaData.TEMP_DIR + "part_1.mp3"), field(a, "cuttedFileList"));
        assertEquals(10, seconds(a), 0.3);
        assertEquals(10, TestMedia.duration(new File(a.selectedAudioPath)), 0.3);
    }

    /** Save needs a trim; undo steps back once per trim and never leaves the picked file. */
    @Test
    public void refusalsAndUndoSteps() {
        File tone = TestMedia.tone(new File(music, "rules.mp3"), 20);
        AudioCutterActivity a = open(tone).get();
        // Save before any trim is refused with a toast.
        a.findViewById(R.id.save_btn).performClick();
        assertEquals("Please trim audio first and then save", ShadowToast.getTextOfLatestToast());
        // Trim without a dragged selection is refused.
        a.findViewById(R.id.trim_audio_btn).performClick();
        assertEquals("Please make a selection to trim", ShadowToast.getTextOfLatestToast());
        // Undo with nothing to undo stays on the picked file.
        a.findViewById(R.id.undo_btn).performClick();
        assertEquals(tone.getAbsolutePath(), a.selectedAudioPath);

        ((Switch) a.findViewById(R.id.audio_trimmer_switch)).setChecked(false);
        // A start of 15 after an end of 12 makes cut show the check-start-and-end message.
        select(a, 15, 12);
        a.findViewById(R.id.cut_audio_btn).performClick();
        assertEquals(app.getString(R.string.check_start_and_end_time), ShadowToast.getTextOfLatestToast());

        ((Switch) a.findViewById(R.id.audio_trimmer_switch)).setChecked(true);
        select(a, 5, 12);
        trim(a);
        String trimmedPath = a.selectedAudioPath;
        // The first undo deletes the trimmed working file, checked once the looper has run 200 ms.
        a.findViewById(R.id.undo_btn).performClick();
        waitLoaded(a);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(new File(trimmedPath).exists());
        // A second undo stays on the original and never deletes it; with no trim left, save is
        // refused again.
        a.findViewById(R.id.undo_btn).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(tone.getAbsolutePath(), a.selectedAudioPath);
        assertTrue(tone.exists());
        a.findViewById(R.id.save_btn).performClick();
        assertEquals("Please trim audio first and then save", ShadowToast.getTextOfLatestToast());
    }

    /** Trim stages map onto 33-point slices above the finished parts and never go back; cut passes through. */
    @Test
    public void updateProgressMapsTrimStages() throws Exception {
        AudioCutterActivity a = open(TestMedia.tone(new File(music, "progress.mp3"), 20)).get();
        // currentProcess and total are set directly, so updateProgress can be fed chosen values
        // without running ffmpeg.
        setField(a, "currentProcess", ProcessingState.State.TRIMMING_FILE);
        a.showMProgressDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView progress = dialog.findViewById(R.id.processingProgressTxt);
        // total 33 is the finished share: 33 + 50 * 33 / 100 = 49.5, shown as 49 with the fraction
        // dropped.
        setField(a, "total", 33);
        a.updateProgress(50);
        assertEquals("49%", progress.getText().toString());
        // 10% would give 36, which is lower than the value shown, so the display stays at 49.
        a.updateProgress(10);
        assertEquals("49%", progress.getText().toString());
        setField(a, "total", 66);
        setField(a, "currentProcess", ProcessingState.State.MERGING_FILES);
        // Merging with total 66: 66 + 100 * 33 / 100 = 99.
        a.updateProgress(100);
        assertEquals("99%", progress.getText().toString());
        setField(a, "currentProcess", ProcessingState.State.CUTTING_FILE);
        // Cutting shows the raw percentage, so 10 stays 10.
        a.updateProgress(10);
        assertEquals("10%", progress.getText().toString());
    }

    /** An ogg is converted to mp3 first, then cut like any mp3. */
    @Test
    public void convertsAFormatTheWaveformCannotRead() {
        // open() waits only for mp3 names, so waitLoaded here covers the conversion and the
        // waveform load.
        final AudioCutterActivity a = open(TestMedia.tone(new File(music, "other.ogg"), 20)).get();
        waitLoaded(a);
        // A conversion dialog was shown, and by now it is closed.
        assertFalse(ShadowDialog.getShownDialogs().isEmpty());
        // The working file is the converted copy in TEMP_DIR, and the output format follows it as
        // .mp3.
        assertEquals(MetaData.TEMP_DIR + "supported_audio.mp3", a.selectedAudioPath);
        assertEquals(".mp3", a.getOutputFormat());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((Switch) a.findViewById(R.id.audio_trimmer_switch)).setChecked(false);
        select(a, 5, 12);
        a.findViewById(R.id.cut_audio_btn).performClick();
        ok();
        // The cut takes the original file's base name with the mp3 extension.
        File cut = new File(MetaData.AUDIO_CUTTER_DIR, "other.mp3");
        waitSaved(cut);
        assertEquals(7, TestMedia.duration(cut), 0.3);
    }

    /** A file that can't be converted, or a cancelled conversion: the partial output is deleted, the error or cancel told. */
    @Test
    public void failedConversionShowsTheError() throws Exception {
        File bad = new File(music, "bad.ogg");
        bad.getParentFile().mkdirs();
        // Text in a .ogg file gives ffmpeg input it cannot decode.
        java.nio.file.Files.write(bad.toPath(), "not audio".getBytes("UTF-8"));
        final AudioCutterActivity a = open(bad).get();
        // The test waits for at least three dialogs. Of those still showing with a message,
        // exactly the format-issue and process-failed messages are expected, in that order.
        TestMedia.waitFor("error dialog", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return ShadowDialog.getShownDialogs().size() >= 3;
            }
        });
        // No partial converted file is left after the failure.
        assertFalse(new File(MetaData.TEMP_DIR, "supported_audio.mp3").exists());
        ArrayList<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && message != null)
                messages.add(message.getText().toString());
        }
        assertEquals(Arrays.asList(app.getString(R.string.file_format_issue), app.getString(R.string.process_failed)), messages);
        // Cut is refused while no audio is loaded.
        a.findViewById(R.id.cut_audio_btn).performClick();
        assertEquals(app.getString(R.string.wait_till_the_file_loaded), ShadowToast.getTextOfLatestToast());

        final File partial = new File(MetaData.TEMP_DIR, "supported_audio.mp3");
        // Ten minutes of flac audio in an ogg container makes a conversion long enough to cancel
        // partway through.
        File ogg = TestMedia.ffmpeg(new File(music, "long.ogg"), "-f", "lavfi", "-i", "sine=duration=600", "-c:a", "flac");
        AudioCutterActivity b = open(ogg).get();
        // Waits until output has started and the progress dialog is the latest dialog.
        TestMedia.waitFor("partial output", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return partial.exists() && ShadowDialog.getLatestDialog().findViewById(R.id.processingProgressTxt) != null;
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After cancel the toast shows the canceled message, the partial output is gone and the
        // working path is still the original ogg.
        final String canceled = app.getString(R.string.process_canceled);
        TestMedia.waitFor("cancel", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return canceled.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(partial.exists());
        assertEquals(ogg.getAbsolutePath(), b.selectedAudioPath);
    }

    /** A wav the waveform can't read (24-bit) is edited on the millisecond sliders. */
    @Test
    public void unreadableWaveformFallsBackToSliders() {
        // 24-bit PCM samples.
        File wav = TestMedia.ffmpeg(new File(music, "deep.wav"), "-f", "lavfi", "-i", "sine=duration=20", "-c:a", "pcm_s24le");
        final AudioCutterActivity a = open(wav).get();
        // sliderMode with a positive mMaxPos means the length has been read for the sliders.
        TestMedia.waitFor("slider range", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return a.sliderMode && a.mMaxPos > 0;
            }
        });
        // On the sliders mMaxPos counts milliseconds: 20000 within 100.
        assertEquals(20000, a.mMaxPos, 100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.start_seek_bar).getVisibility());
        assertTrue(((TextView) a.findViewById(R.id.file_info_txt)).getText().toString().endsWith("20 seconds"));
    }

    /**
     * Only mp3 files are waited on here; other formats start a conversion whose dialogs each test
     * checks itself.
     */
    private ActivityController<AudioCutterActivity> open(File file) {
        Intent intent = new Intent(app, AudioCutterActivity.class)
                .putExtra("path", file.getAbsolutePath()).putExtra("name", file.getName());
        ActivityController<AudioCutterActivity> controller = Robolectric.buildActivity(AudioCutterActivity.class, intent).setup();
        if (file.getName().endsWith(".mp3"))
            waitLoaded(controller.get());
        return controller;
    }

    /**
     * Loaded means the waveform view is initialized and no dialog is on top; a null latest dialog
     * counts as no dialog.
     */
    private static void waitLoaded(final AudioCutterActivity a) {
        TestMedia.waitFor("waveform", 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return a.mWaveformView.isInitialized()
                        && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            }
        });
    }

    /**
     * Both the toast and the file are required, because the File Saved toast can remain from an
     * earlier save in the same test.
     */
    private static void waitSaved(final File file) {
        TestMedia.waitFor(file.getName(), 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return "File Saved".equals(ShadowToast.getTextOfLatestToast()) && file.exists();
            }
        });
    }

    /**
     * A trim is finished when selectedAudioPath changes to the new working file. The processing
     * dialog must show at once, and the new waveform must load before this returns.
     */
    private static void trim(AudioCutterActivity a) {
        String before = a.selectedAudioPath;
        a.findViewById(R.id.trim_audio_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        final String old = before;
        final AudioCutterActivity activity = a;
        TestMedia.waitFor("trim", 30000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return !old.equals(activity.selectedAudioPath);
            }
        });
        waitLoaded(a);
    }

    private static double seconds(AudioCutterActivity a) {
        // Parses formatTime's text for mMaxPos as seconds, so the length is read as the screen
        // shows it.
        return Double.parseDouble(a.formatTime(a.mMaxPos));
    }

    /** Drags the start marker, then the end marker, to the given seconds on the waveform. */
    private static void select(AudioCutterActivity a, double start, double end) {
        // a.mEndPos is read after the first drag, so it is the end marker's position at that
        // moment.
        drag(a, a.mStartPos, start);
        drag(a, a.mEndPos, end);
    }

    /**
     * Pixels are linear in position: a marker at pos sits at pos * width / mMaxPos, and a target
     * second at seconds / length * width, capped at the right edge. For example, width 1000,
     * length 20 s and target 5 s give x = 250. Down, move and up share one timestamp and y = 10.
     */
    private static void drag(AudioCutterActivity a, int fromPos, double toSeconds) {
        View view = a.mWaveformView;
        float width = view.getWidth();
        // Width stays zero until layout has run, which would put every drag at x = 0.
        assertTrue(width > 0);
        float from = fromPos * width / a.mMaxPos;
        float to = (float) (Math.min(1, toSeconds / seconds(a)) * width);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, to, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, to, 10, 0));
    }

    private static AlertDialog nameDialog() {
        // Idling first lets the click's dialog appear; the assert rejects any other latest dialog.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.namePickerEditText));
        return (AlertDialog) dialog;
    }

    private static void ok() {
        nameDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Object field(Object target, String name) throws Exception {
        // The field must be declared on AudioCutterActivity itself, or getDeclaredField throws
        // NoSuchFieldException.
        Field f = AudioCutterActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = AudioCutterActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
