/*
 * Robolectric tests that drive the video converter screen from start to saved file. Each test
 * builds a real clip with TestMedia and opens the activity through open, which first checks that
 * compression is refused before the probe and then waits for the resolution list. It then gets the
 * options dialog through options and blocks in waitSaved until the output exists. Outputs land in
 * MetaData.VIDEO_CONVERTER_DIR and are checked by duration and, through the external ffprobe
 * helper, by frame height. Because that folder is shared, a file already there changes the name
 * the dialog proposes.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager.utilities.MetaData;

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
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterActivityTest {

    /** Issue 9: mkv with the options dialog, then compress to 240P with the saving reported
     * (compress is refused until the probe has given the heights: see open). */
    @Test
    public void convertsToMkvAndCompressesTo240p() throws Exception {
        // A 10 s, 640x480 clip with an audio track; the last flag set to false yields a clip
        // without audio, as the audio extraction tests show.
        File clip = TestMedia.video(new File(MetaData.APP_DIRECTORY, "in/clip.mp4"), 10, 640, 480, true);
        VideoConverterActivity a = open(clip);
        Spinner resolutions = a.findViewById(R.id.resolution_selector);
        // The probed source is 480 lines high, so the list must hold exactly these four presets in
        // this order and nothing above the source height.
        String[] heights = {"480P", "360P", "320P", "240P"};
        assertEquals(heights.length, resolutions.getAdapter().getCount());
        for (int i = 0; i < heights.length; i++) {
            assertEquals(heights[i], resolutions.getAdapter().getItem(i));
        }
        ((Spinner) a.findViewById(R.id.format_selector)).setSelection(4);
        Dialog options = options(a);
        // No clip.mkv exists yet, so the proposed name is the bare source name with no suffix.
        assertEquals("clip", ((EditText) options.findViewById(R.id.namePickerEditText)).getText().toString());
        int bitrate = Integer.parseInt((String) ((Spinner) options.findViewById(R.id.bitrateControlSpinner)).getSelectedItem());
        // The preselected bitrate must lie from 121 to 135 inclusive; the spinner holds its
        // entries as strings, so the value is parsed.
        assertTrue(bitrate > 120 && bitrate < 136);
        ((AlertDialog) options).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns only after a new "File Saved" toast, so the file is complete before its duration
        // is read.
        waitSaved();
        File mkv = new File(MetaData.VIDEO_CONVERTER_DIR, "clip.mkv");
        // The mkv must keep the 10 s length of the source, within 0.3 s.
        assertEquals(10, TestMedia.duration(mkv), 0.3);

        ((SwitchCompat) a.findViewById(R.id.compress_switch)).setChecked(true);
        // Index 3 is "240P" in the list checked above; index 0 of the format list gives the
        // clip.mp4 output.
        resolutions.setSelection(3);
        ((Spinner) a.findViewById(R.id.format_selector)).setSelection(0);
        ((AlertDialog) options(a)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitSaved();
        File mp4 = new File(MetaData.VIDEO_CONVERTER_DIR, "clip.mp4");
        // ffprobe reads the height of the first video stream, so the picture itself must have been
        // scaled to 240 lines.
        assertEquals("240", probe(mp4, "stream=height"));
        String report = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Accepts reports such as "The file is 1.25 MB smaller" or "The file is 900 B smaller";
        // the report text is passed as the failure message.
        assertTrue(report, report.matches("The file is [\\d.]+ [KM]?B smaller"));
    }

    /** The dialog's name checks, then a failing conversion: partial output deleted, error shown. */
    @Test
    public void refusesBadNamesAndCleansUpAFailedConversion() throws Exception {
        // A short 2 s, 320x240 clip keeps the failing run quick.
        File clip = TestMedia.video(new File(MetaData.APP_DIRECTORY, "in/bad.mp4"), 2, 320, 240, true);
        VideoConverterActivity a = open(clip);
        File partial = new File(MetaData.VIDEO_CONVERTER_DIR, "bad.mkv");
        // An empty bad.mkv is made first, so the dialog must propose another name and the test can
        // later check that the failed run removed it; createNewFile returns false if the file
        // already exists.
        assertTrue(partial.createNewFile());
        // The clip is overwritten with text after open has probed it, so the screen still holds
        // valid metadata while the conversion itself must fail.
        FileOutputStream garbage = new FileOutputStream(clip);
        garbage.write("not a video".getBytes());
        garbage.close();
        ((Spinner) a.findViewById(R.id.format_selector)).setSelection(4);
        AlertDialog dialog = (AlertDialog) options(a);
        EditText name = dialog.findViewById(R.id.namePickerEditText);
        // bad.mkv already exists, so the proposal takes the "_1" suffix.
        assertEquals("bad_1", name.getText().toString());
        // Each pair is a typed name and the error the field must show: empty, containing '/' or
        // ':', and a name that collides with bad.mkv.
        String[][] refused = {{"", a.getString(R.string.file_name_empty)}, {"a/b", a.getString(R.string.invalid_file_name)},
                {"a:b", a.getString(R.string.invalid_file_name)}, {"bad", a.getString(R.string.file_name_exist_msg)}};
        for (String[] r : refused) {
            name.setText(r[0]);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // String.valueOf turns a missing error into "null", so the comparison fails instead of
            // throwing.
            assertEquals(r[1], String.valueOf(name.getError()));
            // A refused name must leave the dialog open for another try.
            assertTrue(dialog.isShowing());
        }
        // The checkbox appears once the typed name matches an existing file.
        View overwrite = dialog.findViewById(R.id.overwriteCheckbox);
        assertEquals(View.VISIBLE, overwrite.getVisibility());
        // Ticking it lets the colliding name "bad" through, so the conversion targets the existing
        // bad.mkv.
        overwrite.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        final String failed = a.getString(R.string.process_failed);
        // Polls for up to 20 s until the latest dialog shows the process_failed text.
        TestMedia.waitFor("the error dialog", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // The latest dialog may have no message view, hence the null check.
                TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                return message != null && failed.equals(message.getText().toString());
            }
        });
        // The failed run must delete the output file it targeted.
        assertFalse(partial.exists());
    }

    /**
     * Needs the clip to exist, since its duration goes into the intent. Only create() runs first,
     * so the compress switch can be tried while the probe has not finished; the rest of the
     * lifecycle follows, and the method returns once the resolution spinner has an adapter.
     */
    private static VideoConverterActivity open(File clip) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Makes the app's output folders, which the conversions and the pre-created bad.mkv need.
        Utils.makeAllDirs();
        Intent intent = new Intent(app, VideoConverterActivity.class).putExtra("path", clip.getPath())
                .putExtra("name", clip.getName()).putExtra("duration", (int) (TestMedia.duration(clip) * 1000));
        ActivityController<VideoConverterActivity> controller = Robolectric.buildActivity(VideoConverterActivity.class, intent).create();
        SwitchCompat compress = controller.get().findViewById(R.id.compress_switch);
        compress.setChecked(true);
        // Before the probe gives the heights, the activity switches compression straight back off
        // and shows resolution_low_msg as a toast.
        assertFalse("turned back off before the probe", compress.isChecked());
        assertEquals(controller.get().getString(R.string.resolution_low_msg), ShadowToast.getTextOfLatestToast());
        final VideoConverterActivity a = controller.start().postCreate(null).resume().visible().get();
        assertEquals(clip.getName(), a.getSupportActionBar().getTitle());
        final Spinner resolutions = a.findViewById(R.id.resolution_selector);
        // The probe runs in the background, and the resolution adapter is set only once it is
        // done.
        TestMedia.waitFor("the probe", 20000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return resolutions.getAdapter() != null;
            }
        });
        return a;
    }

    /**
     * The looper is idled before the click so pending main-thread work runs first, and after it so
     * the DialogFragment transaction commits; the dialog is then found through the fragment tag
     * "controllerDialog".
     */
    private static Dialog options(VideoConverterActivity a) {
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.convert_btn).performClick();
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("controllerDialog")).getDialog();
    }

    private static void waitSaved() {
        // Needs one more toast than are shown now, so an earlier "File Saved" from a previous
        // conversion does not end the wait.
        final int count = ShadowToast.shownToastCount() + 1;
        TestMedia.waitFor("File Saved", 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // Both a new toast and the saved text are required; the wait allows 60 s for a
                // real encode.
                return ShadowToast.shownToastCount() >= count && "File Saved".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Runs ffprobe from the system PATH on the first video stream; the "default=nw=1:nk=1" format
     * prints only the bare value, such as "240".
     */
    private static String probe(File file, String entry) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
                "-of", "default=nw=1:nk=1", file.getPath()).start();
        // The "\\A" delimiter makes the whole output one token; next() throws if ffprobe printed
        // nothing. The output is read before waitFor, so the process is not left blocked on a full
        // pipe.
        String out = new java.util.Scanner(p.getInputStream()).useDelimiter("\\A").next().trim();
        p.waitFor();
        return out;
    }
}
