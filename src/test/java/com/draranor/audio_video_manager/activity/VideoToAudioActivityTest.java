package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager.utilities.MetaData;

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

    /** Issue 8: simple mode, aac from an aac clip: the stream is copied into VideoToAudio/. */
    @Test
    public void copiesTheAacStreamOfAClip() {
        File clip = TestMedia.video(new File(MetaData.APP_DIRECTORY, "in/clip.mp4"), 10, 320, 240, true);
        VideoToAudioActivity a = open(clip);
        Spinner formats = a.findViewById(R.id.format_selector);
        assertEquals("m4a\n(Fastest)", formats.getAdapter().getItem(0));
        assertEquals("mp3", formats.getAdapter().getItem(1));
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
        File copy = TestMedia.ffmpeg(new File(MetaData.TEMP_DIR, "ref.aac"), "-i", clip.getPath(), "-vn", "-acodec", "copy");
        assertEquals(copy.length(), out.length());
    }

    /** Advanced CBR 96 to m4a: re-encoded though the stream is aac; the name dialog's checks first. */
    @Test
    public void encodesAtTheChosenBitrateAfterTheNameChecks() throws Exception {
        File clip = TestMedia.video(new File(MetaData.APP_DIRECTORY, "in/talk.mp4"), 10, 320, 240, true);
        VideoToAudioActivity a = open(clip);
        ((SwitchCompat) a.findViewById(R.id.compress_switch)).setChecked(true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.encoding_controller).getVisibility());
        Spinner bitrates = a.findViewById(R.id.quality_or_bitrate);
        bitrates.setSelection(7);
        ((Spinner) a.findViewById(R.id.format_selector)).setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("96", bitrates.getSelectedItem());
        File existing = new File(MetaData.VIDEO_TO_AUDIO_DIR, "talk.m4a");
        assertTrue(existing.createNewFile());

        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.namePickerEditText);
        assertEquals("talk_1", name.getText().toString());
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
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(existing, waitSaved(a));
        assertEquals(10, TestMedia.duration(existing), 0.3);
        assertEquals(96, existing.length() * 8 / TestMedia.duration(existing) / 1000, 8);
    }

    /** A clip without audio is refused and nothing is written. */
    @Test
    public void refusesAClipWithoutAudio() {
        File clip = TestMedia.video(new File(MetaData.APP_DIRECTORY, "in/mute.mp4"), 10, 320, 240, false);
        VideoToAudioActivity a = open(clip);
        a.findViewById(R.id.convert_btn).performClick();
        assertEquals(a.getString(R.string.no_audio_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        for (String name : new File(MetaData.VIDEO_TO_AUDIO_DIR).list()) {
            assertFalse(name, name.startsWith("mute"));
        }
    }

    private static VideoToAudioActivity open(File clip) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.makeAllDirs();
        Intent intent = new Intent(app, VideoToAudioActivity.class).putExtra("path", clip.getPath())
                .putExtra("name", clip.getName()).putExtra("duration", 10000);
        final VideoToAudioActivity a = Robolectric.buildActivity(VideoToAudioActivity.class, intent).setup().get();
        assertEquals(clip.getName(), a.getSupportActionBar().getTitle());
        TestMedia.waitFor("the probe", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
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
        return new File(a.outputFile);
    }
}
