package com.draranor.audio_video_manager.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;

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
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

import static android.support.v7.widget.helper.ItemTouchHelper.Callback.makeMovementFlags;
import static android.support.v7.widget.helper.ItemTouchHelper.DOWN;
import static android.support.v7.widget.helper.ItemTouchHelper.END;
import static android.support.v7.widget.helper.ItemTouchHelper.START;
import static android.support.v7.widget.helper.ItemTouchHelper.UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Issue 7: three files of different formats chosen in the picker's merge mode, merged.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioMergeActivityTest {
    private Application app;
    private ArrayList<AudioFile> chosen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        chosen = new ArrayList<>();
        chosen.add(file("one.mp3", 5));
        chosen.add(file("two.wav", 3));
        chosen.add(file("three.mp3", 4));
    }

    private AudioFile file(String name, int seconds) {
        File made = TestMedia.tone(new File(app.getCacheDir(), name), seconds);
        return new AudioFile(made.getPath(), name, String.valueOf(made.length()), Uri.fromFile(made), seconds * 1000);
    }

    /** Opened as the picker's selection button opens it. */
    private AudioMergeActivity open(ArrayList<AudioFile> files) {
        Intent intent = new Intent(app, AudioMergeActivity.class)
                .putParcelableArrayListExtra("SELECTED_FILES", files)
                .putExtra("requested_for", ProcessorType.AUDIO_MERGER);
        AudioMergeActivity activity = Robolectric.buildActivity(AudioMergeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView list(AudioMergeActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.display_name_txt_view) + " " + text(row, R.id.secondary_info_txt_view));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Chooses the format, presses Merge, accepts the offered name and waits for the result. */
    private File merge(AudioMergeActivity activity, int format, String ext, String expectedToast) {
        ((Spinner) activity.findViewById(R.id.format_selector)).setSelection(format);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.merge_btn).performClick();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String name = ((EditText) nameDialog.findViewById(R.id.namePickerEditText)).getText().toString();
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != nameDialog && progress.isShowing());
        TestMedia.waitFor("the merge", 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return !progress.isShowing();
            }
        });
        if (expectedToast != null) assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
        return new File(MetaData.AUDIO_MERGER_DIR, name + ext);
    }

    @Test
    public void mergesTheChosenFilesOfDifferentFormatsIntoOneOgg() {
        AudioMergeActivity activity = open(chosen);
        // the merge guide, turned off
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.merge_guide_message), ((TextView) guide.findViewById(android.R.id.message)).getText().toString());
        findCheckBox(guide.getWindow().getDecorView()).setChecked(true);
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("one.mp3 0:05", "two.wav 0:03", "three.mp3 0:04"), rows(list(activity)));

        File merged = merge(activity, 3, ".ogg", "File Saved");
        assertEquals(new File(MetaData.AUDIO_MERGER_DIR, "merged_audio.ogg"), merged);
        assertEquals(12.0, TestMedia.duration(merged), 0.3);
        assertTrue(SharedPref.getMergeCompleteFlag(app));

        Dialog before = ShadowDialog.getLatestDialog();
        open(chosen);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void dragReordersAndSwipeRemovesAndTheMergeFollowsTheList() {
        AudioMergeActivity activity = open(chosen);
        RecyclerView list = list(activity);
        MRRecyclerAdapter adapter = (MRRecyclerAdapter) list.getAdapter();
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertEquals(makeMovementFlags(UP | DOWN, START | END), callback.getMovementFlags(list, first));
        assertTrue(callback.isLongPressDragEnabled() && callback.isItemViewSwipeEnabled());

        // one.mp3 dragged down one row, then three.mp3 swiped away
        assertTrue(callback.onMove(list, first, list.findViewHolderForAdapterPosition(1)));
        callback.onSwiped(list(activity).findViewHolderForAdapterPosition(2), END);
        assertEquals(Arrays.asList("two.wav 0:03", "one.mp3 0:05"), rows(list(activity)));
        assertEquals(Arrays.asList(chosen.get(1), chosen.get(0)), adapter.getSelectedFiles());

        File merged = merge(activity, 0, ".mp3", "File Saved");
        assertEquals(8.0, TestMedia.duration(merged), 0.3);
    }

    @Test
    public void mergeCommandDecodesInputsOfDifferentRatesAndChannels() {
        File stereo = TestMedia.ffmpeg(new File(app.getCacheDir(), "stereo.m4a"), "-f", "lavfi", "-i",
                "sine=frequency=300:duration=2:sample_rate=22050", "-ac", "2", "-c:a", "aac");
        ArrayList<String> inputs = new ArrayList<>(Arrays.asList(chosen.get(1).getFilePath(), stereo.getPath()));
        String out = new File(app.getCacheDir(), "joined.mp3").getPath();
        final List<String> result = new ArrayList<>();
        FileMerger merger = new FileMerger(app, new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                result.add("success");
            }

            @Override
            public void onFailure(String message) {
                result.add("failure " + message);
            }
        });
        List<String> command = Arrays.asList(merger.generateProcessingCommand(inputs, out, ProcessorType.AUDIO_MERGER));
        assertFalse(command.contains("copy"));
        assertTrue(command.contains("[0:a:0][1:a:0]concat=n=2:v=0:a=1[out]"));
        assertEquals(out, command.get(command.size() - 1));

        merger.process(inputs, out, ProcessorType.AUDIO_MERGER);
        TestMedia.waitFor("the merge", 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return !result.isEmpty();
            }
        });
        assertEquals("success", result.get(0));
        assertEquals(5.0, TestMedia.duration(new File(out)), 0.3);
    }

    @Test
    public void fewerThanTwoFilesAreRefusedAndAFailedMergeLeavesNoFile() throws Exception {
        AudioMergeActivity single = open(new ArrayList<>(chosen.subList(0, 1)));
        single.findViewById(R.id.merge_btn).performClick();
        assertEquals(app.getString(R.string.selection_less_then_two_error), ShadowToast.getTextOfLatestToast());

        File broken = new File(app.getCacheDir(), "broken.mp3");
        FileWriter writer = new FileWriter(broken);
        writer.write("not audio");
        writer.close();
        ArrayList<AudioFile> files = new ArrayList<>(chosen.subList(0, 1));
        files.add(new AudioFile(broken.getPath(), "broken", "9", Uri.fromFile(broken), 1000));
        AudioMergeActivity activity = open(files);
        File merged = merge(activity, 1, ".wav", null);
        assertFalse(merged.exists());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.process_failed), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
    }
}
