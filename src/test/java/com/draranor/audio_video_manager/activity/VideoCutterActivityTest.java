/*
 * Robolectric test that runs the cutter screen over a real 30 s clip the way a user would. It
 * waits until the probe fills the range label, moves the RangeSlider with RangeSliderTest's drag
 * helpers and reads the chosen range back from that label. It then runs a cut and a trim, checking
 * each output in MetaData.VIDEO_CUTTER_DIR for existence and duration. The helpers latest and
 * waitSaved assert that a dialog is showing and wait for the saved toast.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.lormelio.videorangeslider.RangeSlider;
import com.lormelio.videorangeslider.RangeSliderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterActivityTest {

    /** Issue 10 as a user goes: an empty range, cut 5-20 s (Turbo), then trim 5-20 s (Default). */
    @Test
    public void cutsAndTrimsA30SecondMp4() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 30 s, 320x240 clip with audio, placed under the external storage Movies folder.
        File clip = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 30, 320, 240, true);
        Intent intent = new Intent(app, VideoCutterActivity.class).putExtra("path", clip.getAbsolutePath())
                .putExtra("name", "clip.mp4").putExtra("duration", 30000);
        final VideoCutterActivity a = Robolectric.buildActivity(VideoCutterActivity.class, intent).setup().get();
        assertEquals("clip.mp4", a.getSupportActionBar().getTitle());
        final TextView range = a.findViewById(R.id.range_time_txt);
        // The range label stays empty until the background probe finishes, up to 20 s.
        TestMedia.waitFor("the probe", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return range.getText().length() > 0;
            }
        });
        // At first the range spans the whole clip, 0 to 30 s.
        assertEquals("00:00:00.000 - 00:00:30.000", range.getText().toString());

        RangeSlider slider = a.findViewById(R.id.range_slider);
        // Dragging the end thumb from 30 onto 0 leaves an empty range, which the convert button
        // must refuse with a toast.
        select(slider, 30, 0);
        a.findViewById(R.id.convert_btn).performClick();
        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
        // With both thumbs at 0, the first drag to 20 and the second drag to 5 split them into the
        // 5 to 20 s range asserted below.
        select(slider, 0, 20);
        select(slider, 0, 5);
        assertEquals("00:00:05.000 - 00:00:20.000", range.getText().toString());

        // the fast-mode note comes first, until "Don't show again"
        a.findViewById(R.id.convert_btn).performClick();
        // Before the options, the first cut shows the fast_mode_note dialog.
        assertEquals(a.getString(R.string.fast_mode_note), ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog options = latest();
        assertEquals("clip", ((EditText) options.findViewById(R.id.namePickerEditText)).getText().toString());
        ((Spinner) options.findViewById(R.id.speedControlSpinner)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.video_cutter_speed_increase_issue),
                ((TextView) options.findViewById(R.id.warningMsgTxtView)).getText().toString());
        ((AlertDialog) options).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File cut = new File(MetaData.VIDEO_CUTTER_DIR, "clip.mp4");
        waitSaved(cut);
        // A 5 to 20 s cut must last 15 s, within 0.5 s.
        assertEquals(15, TestMedia.duration(cut), 0.5);

        ((SwitchCompat) a.findViewById(R.id.video_trimmer_switch)).setChecked(true);
        assertEquals("Trim", ((TextView) a.findViewById(R.id.btnHint)).getText().toString());
        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        options = latest();
        // clip.mp4 now exists from the cut, so the proposal is clip_1.
        assertEquals("clip_1", ((EditText) options.findViewById(R.id.namePickerEditText)).getText().toString());
        ((AlertDialog) options).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File trimmed = new File(MetaData.VIDEO_CUTTER_DIR, "clip_1.mp4");
        waitSaved(trimmed);
        assertEquals(15, TestMedia.duration(trimmed), 0.5);
        // Only clip_1.mp4 may be written; no further-suffixed names such as clip_11 or clip_12 may
        // appear.
        assertFalse(new File(MetaData.VIDEO_CUTTER_DIR, "clip_11.mp4").exists());
        assertFalse(new File(MetaData.VIDEO_CUTTER_DIR, "clip_12.mp4").exists());
    }

    /**
     * Fails the test unless the most recent dialog is on screen.
     */
    private static Dialog latest() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Drags the thumb at one tick to another, as a finger would. */
    private static void select(RangeSlider slider, int from, int to) {
        // 31 positions cover seconds 0 through 30 of the clip, so tick n is second n.
        RangeSliderTest.drag(slider, RangeSliderTest.xOf(slider, from, 31), RangeSliderTest.xOf(slider, to, 31));
    }

    private static void waitSaved(final File output) {
        // The toasts are cleared so a "File Saved" from the earlier cut cannot end this wait.
        ShadowToast.reset();
        TestMedia.waitFor(output.getName(), 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return "File Saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A saved toast is not enough on its own; the named output file must also exist.
        assertTrue(output.exists());
    }
}
