/*
 * Runs one full audio conversion through AudioConverterActivity under Robolectric. A real
 * 20-second mp3 made by ffmpeg goes in, the output format is picked on the spinner and the offered
 * name is confirmed in the dialog. The resulting file's length is then checked with ffprobe.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterActivityTest {

    /** Issue 6 as a user goes: a 20 s mp3 to wav, simple mode, the offered name. */
    @Test
    public void convertsA20SecondMp3ToWav() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // tone also registers a 20000 ms duration with the media shadows; the intent's duration
        // extra carries the same value.
        File tone = TestMedia.tone(new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), 20);
        Intent intent = new Intent(app, AudioConverterActivity.class).putExtra("path", tone.getAbsolutePath())
                .putExtra("name", "song.mp3").putExtra("duration", 20000L);
        AudioConverterActivity a = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup().get();
        assertEquals("song.mp3", a.getSupportActionBar().getTitle());

        ((Spinner) a.findViewById(R.id.format_selector)).setSelection(3);
        // Spinner position 3 gives a .wav output, as the file checked at the end shows; idling
        // delivers the selection to its listener.
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog offers the input name without its extension.
        assertEquals("song", ((EditText) nameDialog.findViewById(R.id.namePickerEditText)).getText().toString());
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Right after OK, the latest dialog is the progress dialog.
        AlertDialog progressDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(progressDialog.isShowing());

        // Allows up to 60 s of real time, pumping the main looper so ffmpeg's callbacks reach the
        // activity.
        TestMedia.waitFor("File Saved", 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return "File Saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The progress dialog is dismissed once the file is saved.
        assertFalse(progressDialog.isShowing());
        // An ffprobe length within 0.3 s of 20 shows that the whole input was converted.
        assertEquals(20, TestMedia.duration(new File(MetaData.AUDIO_CONVERTER_DIR, "song.wav")), 0.3);
    }
}
