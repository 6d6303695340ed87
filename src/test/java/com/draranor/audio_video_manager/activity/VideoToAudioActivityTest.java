/*
 * Robolectric tests for pulling the audio out of a video clip. @Before deletes
 * MetaData.APP_DIRECTORY, so each test starts without the app's folders. open launches the
 * activity and waits until its fileFormatExtractor has an info message, then each test picks a
 * format or a bitrate, confirms the name dialog and waits in waitSaved. That helper returns the
 * path held in the activity's outputFile field. Outputs are checked against an ffmpeg stream copy,
 * by bitrate derived from size and duration, and by the name-dialog rules; a mute clip must be
 * refused before anything is written.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoToAudioActivityTest {

    /** A fresh install: the app's folder is not there yet (the sandbox keeps MetaData's paths across tests). */
    @Before
    public void freshInstall() {
        // Deletes the folder recursively, since it stays on disk between tests.
        delete(new File(MetaData.APP_DIRECTORY));
    }

    /** Issue 8: simple mode, aac from an aac clip: the stream is copied into VideoToAudio/. */
    @Test
    public void copiesTheAacStreamOfAClip() {
        File clip = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4"), 10, 320, 240, true);
        VideoToAudioActivity a = open(clip);
        Spinner formats = a.findViewById(R.id.format_selector);
        // The first format is labelled m4a with "(Fastest)" on a second line; the second is mp3.
        assertEquals("m4a\n(Fastest)", formats.getAdapter().getItem(0));
        assertEquals("mp3", formats.getAdapter().getItem(1));
        // Index 2 gives the clip.aac output asserted below.
        formats.setSelection(2);
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("clip", ((EditText) name.findViewById(R.id.namePickerEditText)).getText().toString());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File out = waitSaved(a);
        assertEquals(new File(MetaData.VIDEO_TO_AUDIO_DIR, "clip.aac"), out);
        assertEquals(10, TestMedia.duration(out), 1);
        // ffmpeg copies the source audio stream without re-encoding; equal byte lengths show the
        // app copied the stream too instead of encoding it.
        File copy = TestMedia.ffmpeg(new File(clip.getParentFile(), "ref.aac"), "-i", clip.getPath(), "-vn", "-acodec", "copy");
        assertEquals(copy.length(), out.length());
    }

    /**
     * Issue 15: on a fresh app folder (temp/ not made yet), advanced CBR 96 to m4a is re-encoded
     * though the stream is aac; a second run then meets the name dialog's checks.
     */
    @Test
    public void encodesAtTheChosenBitrateAfterTheNameChecks() {
        File clip = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/talk.mp4"), 10, 320, 240, true);
        VideoToAudioActivity a = open(clip);
        ((SwitchCompat) a.findViewById(R.id.compress_switch)).setChecked(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.encoding_controller).getVisibility());
        Spinner bitrates = a.findViewById(R.id.quality_or_bitrate);
        // "96" is picked before the format changes to index 0, which the assertion below shows is
        // m4a; the looper is idled so the format listener runs, and the check then shows the pick
        // survives it.
        bitrates.setSelection(7);
        ((Spinner) a.findViewById(R.id.format_selector)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("96", bitrates.getSelectedItem());
        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File existing = new File(MetaData.VIDEO_TO_AUDIO_DIR, "talk.m4a");
        assertEquals(existing, waitSaved(a));
        assertEquals(10, TestMedia.duration(existing), 0.3);
        // Mean bitrate in kb/s is bytes times 8, divided by seconds, divided by 1000; for example
        // 120000 bytes over 10 s gives 96. It must lie within 8 of the chosen 96.
        assertEquals(96, existing.length() * 8 / TestMedia.duration(existing) / 1000, 8);

        // Clears the earlier saved toast, so the second waitSaved waits for the new run.
        ShadowToast.reset();
        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.namePickerEditText);
        // talk.m4a exists from the first run, so the proposal takes the "_1" suffix.
        assertEquals("talk_1", name.getText().toString());
        // Pairs of typed name and expected field error: empty, containing '?', and a collision
        // with talk.m4a.
        String[][] refused = {{"", a.getString(R.string.file_name_empty)}, {"a?b", a.getString(R.string.invalid_file_name)},
                {"talk", a.getString(R.string.file_name_exist_msg)}};
        for (String[] r : refused) {
            name.setText(r[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(r[1], String.valueOf(name.getError()));
            assertTrue(dialog.isShowing());
        }
        View overwrite = dialog.findViewById(R.id.overwriteCheckbox);
        assertEquals(View.VISIBLE, overwrite.getVisibility());
        overwrite.performClick();
        // With overwrite ticked, "talk" is accepted, the dialog closes and the same file is
        // rewritten.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(existing, waitSaved(a));
        assertEquals(10, TestMedia.duration(existing), 0.3);
    }

    /** A clip without audio is refused and nothing is written. */
    @Test
    public void refusesAClipWithoutAudio() {
        // The last flag set to false gives a clip without an audio track.
        File clip = TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/mute.mp4"), 10, 320, 240, false);
        VideoToAudioActivity a = open(clip);
        // The no-audio refusal comes at once as a toast, without any dialog.
        a.findViewById(R.id.convert_btn).performClick();
        assertEquals(a.getString(R.string.no_audio_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Because @Before removed the app folder, its absence shows that no output folder was even
        // created.
        assertFalse(new File(MetaData.VIDEO_TO_AUDIO_DIR).exists());
    }

    private static VideoToAudioActivity open(File clip) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, VideoToAudioActivity.class).putExtra("path", clip.getPath())
                .putExtra("name", clip.getName()).putExtra("duration", 10000);
        final VideoToAudioActivity a = Robolectric.buildActivity(VideoToAudioActivity.class, intent).setup().get();
        assertEquals(clip.getName(), a.getSupportActionBar().getTitle());
        TestMedia.waitFor("the probe", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // The extractor's info message stays null until the background probe has finished.
                return a.fileFormatExtractor.getInfoMsg() != null;
            }
        });
        return a;
    }

    private static File waitSaved(final VideoToAudioActivity a) {
        TestMedia.waitFor("File Saved", 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return "File Saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The activity's outputFile field holds the path of the most recent output.
        return new File(a.outputFile);
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children are deleted first because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        file.delete();
    }
}
