/*
 * Robolectric tests that drive AudioMergeActivity the way a user would. Each test opens it with
 * generated tone files, checks the rows, picks an output format, accepts the offered name and
 * waits for the background merge to end. setUp empties the merger output folder and makes tones of
 * 5, 3 and 4 seconds, so the expected length of a merge is the sum of the rows still in the list.
 * The merge helper is shared by the first two tests and returns the path built from the offered
 * name. The third test calls FileMerger directly to check the command it builds and that the
 * command runs to success.
 */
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
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.squareup.picasso.PicassoProvider;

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
    /**
     * The three tones in picker order; tests pass it to open the activity, and the command test
     * also takes its 3-second WAV from it.
     */
    private ArrayList<AudioFile> chosen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as a phone starts the providers of the manifest
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // Earlier merge outputs are removed, so files from a previous test or run are not in the
        // folder when a new merge is saved there.
        File[] old = new File(MetaData.AUDIO_MERGER_DIR).listFiles();
        // The null check covers a folder that does not exist yet, where listFiles returns null.
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        chosen = new ArrayList<>();
        // Lengths are in seconds, and file() turns them into milliseconds, so the rows later read
        // 0:05, 0:03 and 0:04.
        chosen.add(file("one.mp3", 5));
        chosen.add(file("two.wav", 3));
        chosen.add(file("three.mp3", 4));
    }

    private AudioFile file(String name, int seconds) {
        // Writes a real tone of the given length into the cache directory. It then wraps the tone
        // with its path, display name, byte size as text, file Uri and length in ms; for example,
        // 5 seconds gives 5000.
        File made = TestMedia.tone(new File(app.getCacheDir(), name), seconds);
        return new AudioFile(made.getPath(), name, String.valueOf(made.length()), Uri.fromFile(made), seconds * 1000);
    }

    /** Opened as the picker's selection button opens it. */
    private AudioMergeActivity open(ArrayList<AudioFile> files) {
        Intent intent = new Intent(app, AudioMergeActivity.class)
                .putParcelableArrayListExtra("SELECTED_FILES", files);
        // setup() runs create, start and resume, and idling then runs whatever the activity posted
        // to the main looper in those steps before the caller looks at it.
        AudioMergeActivity activity = Robolectric.buildActivity(AudioMergeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static RecyclerView list(AudioMergeActivity activity) {
        // RecyclerView binds view holders only during layout, so the list is measured and laid out
        // at a fixed 1080x1920; otherwise findViewHolderForAdapterPosition would return null.
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The rows in the order of the list. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // The display name is joined with the secondary text, which the tests expect to hold
            // the length as m:ss.
            rows.add(text(row, R.id.display_name_txt_view) + " " + text(row, R.id.secondary_info_txt_view));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Format, Merge, the offered name, then the result. */
    private File merge(final AudioMergeActivity activity, int format, String ext) {
        ((Spinner) activity.findViewById(R.id.format_selector)).setSelection(format);
        // Idling lets the spinner's selection callback, which Android posts, run before Merge is
        // pressed.
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.merge_btn).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The pre-filled text is read rather than typed, so the returned path is built from the
        // name the activity itself offers.
        String name = ((EditText) nameDialog.findViewById(R.id.namePickerEditText)).getText().toString();
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The merge finishes outside the test's flow, so the test polls the activity's status for
        // up to 60000 ms until it reaches either end state.
        TestMedia.waitFor("the merge", 60000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return activity.processingStatus == ProcessingStatus.SUCCESSFUL
                        || activity.processingStatus == ProcessingStatus.FAILED;
            }
        });
        // the progress dialog came after the name dialog and is closed
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The progress dialog is taken as the one shown just after the name dialog; it must hold
        // the progress bar and be dismissed by now.
        Dialog progress = shown.get(shown.indexOf(nameDialog) + 1);
        assertTrue(progress.findViewById(R.id.processingProgressBar) != null && !progress.isShowing());
        assertEquals("File Saved", ShadowToast.getTextOfLatestToast());
        // The caller passes the extension that matches the format index it chose, for example 3
        // with .ogg.
        return new File(MetaData.AUDIO_MERGER_DIR, name + ext);
    }

    @Test
    public void mergesTheChosenFilesOfDifferentFormatsIntoOneOgg() {
        AudioMergeActivity activity = open(chosen);
        // the merge guide, turned off
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        // On the first open the guide dialog is the latest one. Ticking the checkbox in its custom
        // view and pressing OK should keep it from showing again, which the end of this test
        // checks.
        assertEquals(app.getString(R.string.merge_guide_message), ((TextView) guide.findViewById(android.R.id.message)).getText().toString());
        ((CheckBox) ((ViewGroup) guide.findViewById(R.id.custom)).getChildAt(0)).setChecked(true);
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("one.mp3 0:05", "two.wav 0:03", "three.mp3 0:04"), rows(list(activity)));

        // Index 3 is the Ogg entry, and 5 + 3 + 4 = 12 seconds are expected within 0.3 seconds.
        File merged = merge(activity, 3, ".ogg");
        assertEquals(new File(MetaData.AUDIO_MERGER_DIR, "merged_audio.ogg"), merged);
        assertEquals(12.0, TestMedia.duration(merged), 0.3);
        assertTrue(SharedPref.getMergeCompleteFlag(app));

        // The activity is reopened with the guide turned off; it must show no new dialog, so the
        // latest dialog is still the same object.
        Dialog before = ShadowDialog.getLatestDialog();
        open(chosen);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void dragReordersSwipeRemovesAndTheMergeFollowsTheList() {
        AudioMergeActivity activity = open(chosen);
        RecyclerView list = list(activity);
        MRRecyclerAdapter adapter = (MRRecyclerAdapter) list.getAdapter();
        // A fresh callback over the activity's adapter is driven through its methods directly
        // instead of through touch gestures.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Rows may be dragged up and down and swiped toward either side.
        assertEquals(makeMovementFlags(UP | DOWN, START | END), callback.getMovementFlags(list, first));
        assertTrue(callback.isLongPressDragEnabled() && callback.isItemViewSwipeEnabled());

        // one.mp3 dragged down one row, then three.mp3 swiped away
        assertTrue(callback.onMove(list, first, list.findViewHolderForAdapterPosition(1)));
        // list(activity) lays the list out again, so the holder fetched matches the positions
        // after the move.
        callback.onSwiped(list(activity).findViewHolderForAdapterPosition(2), END);
        assertEquals(Arrays.asList("two.wav 0:03", "one.mp3 0:05"), rows(list(activity)));

        // Index 0 gives MP3, and the two remaining rows give 3 + 5 = 8 seconds.
        File merged = merge(activity, 0, ".mp3");
        assertEquals(8.0, TestMedia.duration(merged), 0.3);

        // One row is left after this swipe, so Merge shows the error toast instead of the name
        // dialog.
        callback.onSwiped(list(activity).findViewHolderForAdapterPosition(0), START);
        activity.findViewById(R.id.merge_btn).performClick();
        assertEquals(app.getString(R.string.selection_less_then_two_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mergeCommandDecodesInputsOfDifferentRatesAndChannels() {
        // A 2-second stereo AAC tone at 22050 Hz differs in sample rate and channel count from the
        // WAV tone, so the two inputs cannot simply be joined as they are.
        File stereo = TestMedia.ffmpeg(new File(app.getCacheDir(), "stereo.m4a"), "-f", "lavfi", "-i",
                "sine=frequency=300:duration=2:sample_rate=22050", "-ac", "2", "-c:a", "aac");
        ArrayList<String> inputs = new ArrayList<>(Arrays.asList(chosen.get(1).getFilePath(), stereo.getPath()));
        String out = new File(app.getCacheDir(), "joined.mp3").getPath();
        final List<String> result = new ArrayList<>();
        // The handler records the outcome, so the wait below ends on either success or failure.
        FileMerger merger = new FileMerger(open(chosen), new ExecuteBinaryResponseHandler() {
            @Override
            public void onSuccess(String message) {
                result.add("success");
            }

            @Override
            public void onFailure(String message) {
                result.add("failure " + message);
            }
        });
        // The command must re-encode rather than stream-copy. It must also join both first audio
        // streams through a concat filter with two inputs, no video and one audio output.
        List<String> command = Arrays.asList(merger.generateProcessingCommand(inputs, out, ProcessorType.AUDIO_MERGER));
        assertFalse(command.contains("copy"));
        assertTrue(command.contains("[0:a:0][1:a:0]concat=n=2:v=0:a=1[out]"));

        // The 3-second WAV plus the 2-second AAC give the 5 seconds checked at the end.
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
}
