/*
 * Robolectric tests for OutputsActivity, which lists the files saved by each tool in six tabs.
 * setUp points external storage at the app directory's parent and clears three output folders. It
 * then writes two converter tones and one cutter tone, giving Voice.wav the later modification
 * time, so newest-first order puts it above song.mp3. Helpers read a tab's rows through its
 * adapter and tap action bar entries after laying out the window. The tests check which tab opens
 * first, playing, sharing, deleting, the end of a selection on tab change, sorting, and a search
 * that carries over to other tabs.
 */
package com.draranor.audio_video_manager.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 11: two files saved by the audio converter, one by the audio cutter, seen in Outputs.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputsActivityTest {
    private Application app;
    private File song, voice;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The permission is granted before any activity opens, so the screen finds it already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // APP_DIRECTORY was fixed by the sandbox's first test; the storage stays there, as on a phone
        ShadowEnvironment.setExternalStorageDirectory(new File(MetaData.APP_DIRECTORY).getParentFile().toPath());
        // Only the three tool folders the tests check are emptied, so the later row lists hold
        // just the files made below.
        for (String dir : new String[]{MetaData.AUDIO_CONVERTER_DIR, MetaData.AUDIO_CUTTER_DIR, MetaData.AUDIO_MERGER_DIR}) {
            File[] old = new File(dir).listFiles();
            for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        }
        song = TestMedia.tone(new File(MetaData.AUDIO_CONVERTER_DIR, "song.mp3"), 3);
        voice = TestMedia.tone(new File(MetaData.AUDIO_CONVERTER_DIR, "Voice.wav"), 1);
        TestMedia.tone(new File(MetaData.AUDIO_CUTTER_DIR, "cut.mp3"), 2);
        // The times are milliseconds since the epoch; voice gets the larger value, so it counts as
        // newer.
        song.setLastModified(1000000000000L);
        voice.setLastModified(1100000000000L);
    }

    private OutputsActivity open(Intent intent) {
        OutputsActivity activity = Robolectric.buildActivity(OutputsActivity.class, intent).setup().get();
        // Moving the clock one second ahead runs work the activity posted with a delay, so the
        // lists are filled before they are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    private static ListView list(OutputsActivity activity, int tab) {
        // getLastFragment(tab) gives that tab's fragment, whose view holds the list.
        return activity.getLastFragment(tab).getView().findViewById(R.id.output_list);
    }

    /** Each row as "name size duration", in the order shown. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so every row is read
            // without laying out the ListView.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.output_name) + " " + text(row, R.id.output_size) + " " + text(row, R.id.output_duration));
        }
        return rows;
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The name is the first space-separated word, which holds because the test files have no
        // spaces in their names.
        for (String row : rows(list)) names.add(row.split(" ")[0]);
        return names;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps an entry of the selection's action bar. */
    private static void clickAction(OutputsActivity activity, int id) {
        // Action bar entries are found only after the window is laid out; performClick returns
        // true only when a listener handled the tap.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        assertTrue(decor.findViewById(id).performClick());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void outputsOpenAtTheRecentToolPlayDeleteAndShare() {
        SharedPref.updateRecentProcessorType(app, ProcessorType.AUDIO_CONVERTER);
        OutputsActivity activity = open(new Intent(app, OutputsActivity.class));
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // AUDIO_CONVERTER is the recent tool, so the pager opens on tab 1, the converter's tab.
        assertEquals(6, tabs.getTabCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getString(R.string.audio_converter), tabs.getTabAt(1).getText().toString());

        // newest first, with size and duration
        ListView converted = list(activity, 1);
        // Sizes use the app's formatter, and the lengths are 1 and 3 seconds.
        assertEquals(Arrays.asList("Voice.wav " + Utilities.getFileSize(voice.length()) + " 0:01",
                "song.mp3 " + Utilities.getFileSize(song.length()) + " 0:03"), rows(converted));
        assertEquals(Arrays.asList("cut.mp3"), names(list(activity, 0)));
        // The merger's tab, index 2, shows its empty view because setUp cleared that folder.
        View emptyMerged = activity.getLastFragment(2).getView().findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, emptyMerged.getVisibility());

        // a tap plays the file, which the MediaStore does not list, through the app's provider
        converted.performItemClick(null, 1, 1);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals("content", play.getData().getScheme());
        assertEquals(app.getPackageName() + ".provider", play.getData().getAuthority());
        assertTrue(play.getData().getPath().endsWith("song.mp3"));
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // long press, a second row, then Share sends both
        converted.setItemChecked(0, true);
        converted.setItemChecked(1, true);
        clickAction(activity, R.id.action_share);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals("content", streams.get(0).getScheme());
        // Sharing ends the selection.
        assertEquals(0, converted.getCheckedItemCount());

        // Delete removes the checked file from the folder and the list
        converted.setItemChecked(0, true);
        clickAction(activity, R.id.action_delete);
        assertFalse(voice.exists());
        assertEquals(Arrays.asList("song.mp3"), names(converted));
        assertEquals(0, converted.getCheckedItemCount());

        // another tab ends the selection
        converted.setItemChecked(0, true);
        tabs.getTabAt(0).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, converted.getCheckedItemCount());
    }

    @Test
    public void focusedTabWinsOverTheRecentToolAndOtherExtrasOpenTheFirst() {
        // The recent VIDEO_TO_AUDIO opens tab 3, and FOCUSED_TAB with VIDEO_CUTTER opens tab 5
        // despite it.
        SharedPref.updateRecentProcessorType(app, ProcessorType.VIDEO_TO_AUDIO);
        assertEquals(3, ((ViewPager) open(new Intent(app, OutputsActivity.class)).findViewById(R.id.viewpager)).getCurrentItem());
        Intent focused = new Intent(app, OutputsActivity.class).putExtra("FOCUSED_TAB", ProcessorType.VIDEO_CUTTER);
        assertEquals(5, ((ViewPager) open(focused).findViewById(R.id.viewpager)).getCurrentItem());
        // Any other extra, here a lower-case "requested_for", opens tab 0 even though a recent
        // tool is set.
        Intent other = new Intent(app, OutputsActivity.class).putExtra("requested_for", ProcessorType.AUDIO_MERGER);
        assertEquals(0, ((ViewPager) open(other).findViewById(R.id.viewpager)).getCurrentItem());
        // AUDIO_TRIMMER is not one of the tabs' tools, so the first tab opens.
        SharedPref.updateRecentProcessorType(app, ProcessorType.AUDIO_TRIMMER);
        assertEquals(0, ((ViewPager) open(new Intent(app, OutputsActivity.class)).findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void menuSearchesAndOrdersTheTabAndCarriesOverToAnotherTab() {
        SharedPref.updateRecentProcessorType(app, ProcessorType.AUDIO_CONVERTER);
        OutputsActivity activity = open(new Intent(app, OutputsActivity.class));
        ListView converted = list(activity, 1);
        // Title order starts descending and ignores case, so "Voice" comes before "song"; after
        // action_asc the later orders are ascending.
        shadowOf(activity).clickMenuItem(R.id.order_by_title);
        assertEquals(Arrays.asList("Voice.wav", "song.mp3"), names(converted));
        shadowOf(activity).clickMenuItem(R.id.action_asc);
        assertEquals(Arrays.asList("song.mp3", "Voice.wav"), names(converted));
        // In ascending length order, the 1-second Voice.wav comes first.
        shadowOf(activity).clickMenuItem(R.id.order_by_duration);
        assertEquals(Arrays.asList("Voice.wav", "song.mp3"), names(converted));
        shadowOf(activity).clickMenuItem(R.id.order_by_size);
        // Encoded sizes depend on the formats, so the expected order is computed from the real
        // file lengths.
        assertEquals(song.length() < voice.length() ? Arrays.asList("song.mp3", "Voice.wav")
                : Arrays.asList("Voice.wav", "song.mp3"), names(converted));
        shadowOf(activity).clickMenuItem(R.id.order_by_date);
        // In ascending date order, the older song.mp3 comes first.
        assertEquals(Arrays.asList("song.mp3", "Voice.wav"), names(converted));

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("VOI", true);
        assertEquals(Arrays.asList("Voice.wav"), names(converted));

        // the search follows to the cutter's tab, where nothing matches
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(0).select();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView cutter = list(activity, 0);
        assertEquals(0, cutter.getCount());
        assertEquals(View.VISIBLE, activity.getLastFragment(0).getView().findViewById(R.id.empty_view).getVisibility());
        // Collapsing the search clears the filter, and the cutter's file comes back.
        search.collapseActionView();
        assertEquals(Arrays.asList("cut.mp3"), names(cutter));
        // closed on one tab, the search is gone from the others too
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Back on the converter tab, the full list shows again in the ascending date order set
        // earlier.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("song.mp3", "Voice.wav"), names(converted));
    }
}
