/*
 * Robolectric tests that drive MRFilePickerActivity as a user would, against a MediaStore that
 * setUp seeds with real media files moved to the paths the store assigned. add seeds a row and its
 * file, dataOf reads a row's path back, openPicker grants storage access and starts the picker,
 * and rows keeps idling the main looper and laying out the list until the expected rows show. The
 * tests also check MRListAdapter against a scan that is replaced partway, MRListFragment's
 * selection SQL against the store, and FileOperationHandler.getPath on several kinds of Uri.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draranor.audio_video_manager.FileOperationHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.TestMedia;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.AudioMergeActivity;
import com.draranor.audio_video_manager.activity.VideoToAudioActivity;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.audio_video_manager.utilities.Utilities;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: mp3/wav in two folders and two mp4 clips in the MediaStore, picked as a user would. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    private Application app;
    private ContentResolver resolver;
    private String alpha, beta, gamma, one;
    /**
     * Maps each seeded path to its row Uri, so tests can hand the picker or getPath a content Uri.
     */
    private final Map<String, Uri> uris = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // a device creates the providers of the manifest at start; Robolectric only when first asked
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The sort asserts rely on beta, a 1 s wav, being shorter than alpha, a 3 s mp3, yet
        // larger on disk.
        alpha = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Rock/", "alpha.mp3", 3);
        beta = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Rock/", "beta.wav", 1);
        gamma = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Jazz/", "gamma.mp3", 2);
        one = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Clips/", "one.mp4", 1);
        // two.mp4 is there only so the Clips folder holds two videos.
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Clips/", "two.mp4", 2);
    }

    /** A MediaStore row, and an ffmpeg-made file at the path the store gave it. */
    private String add(Uri collection, String relativePath, String name, int seconds) {
        File made = new File(app.getCacheDir(), name);
        // The kind of media follows the name; a zero length makes a one-second sine stream in mp3
        // format for a name that is not audio.
        if (name.endsWith(".mp4")) TestMedia.video(made, seconds, 160, 120, true);
        else if (seconds > 0) TestMedia.tone(made, seconds);
        else TestMedia.ffmpeg(made, "-f", "lavfi", "-i", "sine=duration=1", "-f", "mp3");
        ContentValues values = new ContentValues();
        // DATA is not given: the store builds the path from RELATIVE_PATH and DISPLAY_NAME, and
        // dataOf reads it back.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, made.length());
        // Stored in milliseconds, so a 3-second file is listed with 3000.
        values.put(MediaStore.MediaColumns.DURATION, seconds * 1000);
        Uri uri = resolver.insert(collection, values);
        String path = dataOf(uri);
        uris.put(path, uri);
        // The store only names the path, so its folders are created before the made file is moved
        // there.
        new File(path).getParentFile().mkdirs();
        // Fails the test if the move does not happen, for example across file systems.
        assertTrue(made.renameTo(new File(path)));
        TestMedia.register(new File(path), seconds * 1000L);
        return path;
    }

    private String dataOf(Uri uri) {
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        // Assumes the row exists; the result of moveToFirst is not checked.
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    private MRFilePickerActivity openPicker(ProcessorType type) {
        // Granted before the activity is built so it does not stop to ask;
        // deniedPermissionClosesThePicker leaves this out.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(app, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", type);
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(MRFilePickerActivity.class, intent).setup().get();
    }

    /** Waits until the visible list shows the given number of rows, or these names, and returns them. */
    private static List<View> rows(final Activity activity, final Object expected) {
        final List<View> rows = new ArrayList<>();
        TestMedia.waitFor("rows " + expected, 10000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // Each check lets 600 ms of main-looper work run, so that lists posted back to the
                // main thread are delivered.
                ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
                View fragmentView = ((MRFilePickerActivity) activity).getCurrentFragment().getView();
                RecyclerView list = fragmentView.findViewById(R.id.folder_list_recycler_view);
                // A RecyclerView only has children once laid out, so the list is measured and laid
                // out at a fixed 1080×1920 before the count.
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                rows.clear();
                for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
                // expected is either an Integer, compared with the row count, or a string such as
                // "[beta, alpha]", compared with the listed names in order.
                return expected.equals(rows.size()) || expected.equals(names(rows).toString());
            }
        });
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> names(List<View> rows) {
        List<String> names = new ArrayList<>();
        // Cuts each name at its first hyphen; a name without one is kept whole.
        for (View row : rows) names.add(text(row, R.id.audioNameTextView).replaceAll("-.*", ""));
        return names;
    }

    @Test
    public void pickAudioFileThroughThePicker() throws Exception {
        MRFilePickerActivity picker = openPicker(ProcessorType.AUDIO_CONVERTER);
        List<View> folders = rows(picker, 2);
        // Folders are listed by name, Jazz before Rock.
        assertEquals("Jazz", text(folders.get(0), R.id.audioNameTextView));
        assertEquals("Rock", text(folders.get(1), R.id.audioNameTextView));
        // On a folder row, the audioDuration view holds the folder path.
        assertEquals(new File(alpha).getParent(), text(folders.get(1), R.id.audioDuration));

        // search from the folder list looks everywhere
        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        // "GAM" in capitals still finds gamma, so matching ignores case.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("GAM", true);
        rows(picker, "[gamma]");
        search.collapseActionView();
        // Collapsing the search and going back returns to the folder list.
        picker.onBackPressed();

        folders = rows(picker, 2);
        folders.get(1).performClick();
        List<View> files = rows(picker, 2);
        // File order is not fixed before a sort is chosen, so the alpha row is found by its name.
        View alphaRow = files.get(text(files.get(0), R.id.audioNameTextView).startsWith("alpha") ? 0 : 1);
        // 3000 ms shows as "0:03", and the createdAt view holds the formatted size.
        assertEquals("0:03", text(alphaRow, R.id.audioDuration));
        assertEquals(Utilities.getFileSize(new File(alpha).length()), text(alphaRow, R.id.createdAt));

        // sort and order from the menu
        shadowOf(picker).clickMenuItem(R.id.order_by_duration);
        // Ascending by duration: beta (1 s) comes before alpha (3 s).
        shadowOf(picker).clickMenuItem(R.id.action_asc);
        rows(picker, "[beta, alpha]");
        shadowOf(picker).clickMenuItem(R.id.order_by_size);
        // Changing the key keeps the ascending order, and by size alpha comes first.
        rows(picker, "[alpha, beta]");
        shadowOf(picker).clickMenuItem(R.id.action_dsc);
        // Changing the order keeps the size key.
        rows(picker, "[beta, alpha]");
        // search inside the folder narrows it
        picker.performSearch("alp");
        rows(picker, "[alpha]");

        rows(picker, 1).get(0).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(AudioConverterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(alpha, next.getStringExtra("path"));
        assertTrue(next.getStringExtra("name").startsWith("alpha"));
        // The duration comes from the store row as a long, in milliseconds.
        assertEquals(3000L, next.getLongExtra("duration", 0));
        assertEquals(ProcessorType.AUDIO_CONVERTER, next.getSerializableExtra("requested_for"));
        // file_uri resolves back to the same path through the store.
        assertEquals(alpha, dataOf(Uri.parse(next.getStringExtra("file_uri"))));
    }

    @Test
    public void mergerSelectsFilesAndHandsThemOnParcelled() {
        MRFilePickerActivity picker = openPicker(ProcessorType.AUDIO_MERGER);
        rows(picker, 2).get(1).performClick();
        List<View> files = rows(picker, 2);
        // A single ticked file is not enough to merge, so the action only shows the error toast.
        files.get(0).findViewById(R.id.selectCheck).performClick();
        picker.findViewById(R.id.selectionActionBtn).performClick();
        assertEquals(app.getString(R.string.selection_less_then_two_error), ShadowToast.getTextOfLatestToast());

        CheckBox selectAll = picker.findViewById(R.id.select_all_check);
        selectAll.performClick();
        TextView send = picker.findViewById(R.id.selectionActionBtn);
        assertEquals("2 selected", send.getText().toString());
        // Selections are counted per exact folder path with a trailing slash, so the parent Music
        // folder counts none of Rock's.
        assertEquals(2, picker.getSelectionCount(new File(alpha).getParent() + "/"));
        assertEquals(0, picker.getSelectionCount(new File(gamma).getParent() + "/"));
        assertEquals(0, picker.getSelectionCount(new File(alpha).getParentFile().getParent() + "/"));

        // a row tap plays the file in merge mode
        rows(picker, 2).get(0).performClick();
        Intent play = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());

        send.performClick();
        Intent merge = shadowOf(picker).getNextStartedActivity();
        assertEquals(AudioMergeActivity.class.getName(), merge.getComponent().getClassName());
        // extras cross processes as a parcel
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(merge.getExtras());
        parcel.setDataPosition(0);
        Bundle received = parcel.readBundle(AudioFile.class.getClassLoader());
        ArrayList<AudioFile> sent = received.getParcelableArrayList("SELECTED_FILES");
        assertEquals(2, sent.size());
        List<String> paths = new ArrayList<>();
        for (AudioFile file : sent) paths.add(file.getFilePath());
        // Only the presence of both paths is checked, not their order.
        assertTrue(paths.contains(alpha) && paths.contains(beta));

        // after a search that finds nothing, select-all works on the empty result
        picker.performSearch("zzz");
        final View empty = picker.getCurrentFragment().getView().findViewById(R.id.empty_view);
        TestMedia.waitFor("no rows", 10000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
                return empty.getVisibility() == View.VISIBLE;
            }
        });
        // With no rows shown, pressing select-all again leaves the two earlier selections as they
        // were.
        selectAll.performClick();
        assertEquals("2 selected", send.getText().toString());
    }

    /** A folder scan replaced by a newer one before it ends leaves the newer folders listed. */
    @Test
    public void aReplacedFolderScanKeepsTheNewerList() {
        final CountDownLatch slowScan = new CountDownLatch(1);
        // The old scan yields one folder and the newer one yields two (A and B), so the item count
        // tells which list won.
        MatrixCursor oldRows = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
        oldRows.addRow(new Object[]{"/sdcard/Old/x.mp3"});
        final Cursor old = new CursorWrapper(oldRows) {
            @Override
            public boolean moveToNext() {
                // a long scan that goes on through the interrupt, as I/O does
                boolean interrupted = false;
                // The loop waits again after each interrupt until countDown, then sets the flag
                // again so the caller can still see it.
                while (slowScan.getCount() > 0) {
                    try {
                        slowScan.await();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) Thread.currentThread().interrupt();
                return super.moveToNext();
            }
        };
        MatrixCursor newer = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
        newer.addRow(new Object[]{"/sdcard/A/x.mp3"});
        newer.addRow(new Object[]{"/sdcard/B/y.mp3"});
        final MRListAdapter adapter = new MRListAdapter(app, null, true, true, false);
        // The old scan starts first and blocks in moveToNext; the newer one replaces it while it
        // is stuck.
        adapter.setFiles(old);
        adapter.setFiles(newer);
        TestMedia.waitFor("the newer list", 10000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                return adapter.getItemCount() == 2;
            }
        });
        // The old scan is released only after the newer list shows.
        slowScan.countDown();
        TestMedia.waitFor("the old scan's end", 10000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // The closed cursor shows that the old scan ran to its end.
                return old.isClosed();
            }
        });
        // Delivers anything the old scan posted; the list must still be the newer one.
        ShadowLooper.idleMainLooper();
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void deniedPermissionClosesThePicker() {
        Intent intent = new Intent(app, MRFilePickerActivity.class).putExtra("REQUESTED_FOR", ProcessorType.AUDIO_CUTTER);
        MRFilePickerActivity picker = Robolectric.buildActivity(MRFilePickerActivity.class, intent).setup().get();
        // No permission was granted, so creating the picker asks for storage access.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(picker.isFinishing());
    }

    @Test
    public void videoToolListsVideosAndTakesTheDefaultPickersFile() {
        MRFilePickerActivity picker = openPicker(ProcessorType.VIDEO_TO_AUDIO);
        // This tool lists only video folders, and Clips holds both clips.
        assertEquals("Clips", text(rows(picker, 1).get(0), R.id.audioNameTextView));
        rows(picker, 1).get(0).performClick();
        rows(picker, 2);

        shadowOf(picker).clickMenuItem(R.id.action_default_file_picker);
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        // The system picker is asked for with request code 222 and a video wildcard type.
        assertEquals(222, asked.requestCode);
        assertEquals("video/*", asked.intent.getType());
        // Drains the same launch from the plain started list so the next read returns only what
        // the picked result starts.
        shadowOf(picker).getNextStartedActivity();
        Uri picked = uris.get(one);
        // The shadow retriever is told the clip lasts 1000 ms, which the picker passes on as an
        // int duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(picker, picked),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        pickWith(picker, asked.intent, picked);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoToAudioActivity.class.getName(), next.getComponent().getClassName());
        // The content Uri is resolved to the store path of one.mp4.
        assertEquals(dataOf(picked), next.getStringExtra("path"));
        assertEquals(1000, next.getIntExtra("duration", 0));

        // A file Uri to a text file is refused with the unsupported-file toast.
        pickWith(picker, asked.intent, Uri.fromFile(new File(app.getCacheDir(), "notes.txt")));
        assertEquals(app.getString(R.string.unsupported_file_msg), ShadowToast.getTextOfLatestToast());
        // A video Uri with no row in the store ends in the picker's error toast.
        pickWith(picker, asked.intent, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 99));
        assertEquals(app.getString(R.string.default_file_picker_error_msg), ShadowToast.getTextOfLatestToast());

        MRFilePickerActivity audioPicker = openPicker(ProcessorType.AUDIO_CUTTER);
        shadowOf(audioPicker).clickMenuItem(R.id.action_default_file_picker);
        asked = shadowOf(audioPicker).getNextStartedActivityForResult();
        // Audio tools use request code 111 and an audio wildcard type.
        assertEquals(111, asked.requestCode);
        assertEquals("audio/*", asked.intent.getType());
    }

    private static void pickWith(final MRFilePickerActivity picker, Intent asked, Uri picked) {
        // Toasts are counted before the result so that an earlier toast is not taken for this one.
        final int toasts = ShadowToast.shownToastCount();
        shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        TestMedia.waitFor("the picked file", 10000, new TestMedia.Condition() {
            @Override
            public boolean holds() {
                // The wait ends on either a started activity or a new toast, since handling may
                // finish after receiveResult returns.
                return shadowOf(picker).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    /** The rules the lists rest on, against paths the MediaStore really gave. */
    @Test
    public void foldersAndSelectionQueriesFollowTheRows() {
        // delta sits in a subfolder of Rock, and loud sits in a folder with a quote in its name
        // and has an upper-case extension.
        String delta = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Rock/Live/", "delta.mp3", 1);
        String loud = add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Rock'n Roll/", "LOUD.MP3", 1);
        // An mp3 stream under a .txt name, stored in the general Files table.
        add(MediaStore.Files.getContentUri("external"), "Documents/Notes/", "note.mp3.txt", 0);
        MRFilePickerActivity picker = openPicker(ProcessorType.AUDIO_CUTTER);
        // Live is listed under its own name next to its parent Rock, and note.mp3.txt adds no
        // Notes folder.
        rows(picker, "[Jazz, Live, Rock, Rock'n Roll]");

        MRListFragment folderList = (MRListFragment) picker.getCurrentFragment();
        // The folder list's query selects every audio file, including the upper-case LOUD.MP3, and
        // leaves out note.mp3.txt.
        assertEquals(paths(alpha, beta, gamma, delta, loud), found(folderList.getSelectionQuery()));
        rows(picker, 4).get(2).performClick();
        rows(picker, 2);
        MRListFragment rock = (MRListFragment) picker.getCurrentFragment();
        // The Rock query leaves out delta in Live below it, and also loud in Rock'n Roll, which
        // shares the Rock prefix.
        assertEquals(paths(alpha, beta), found(rock.getSelectionQuery()));
        picker.performSearch("ET");
        // "ET" matches beta by file name regardless of case, and does not match alpha.
        assertEquals(paths(beta), found(rock.getSelectionQuery()));
        // a term's regex characters are taken as they are typed
        picker.performSearch("a+");
        // Read as a regex, "a+" would match both alpha and beta; read as typed, it matches
        // neither.
        assertEquals(paths(), found(rock.getSelectionQuery()));
        picker.onBackPressed();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        rows(picker, 4).get(3).performClick();
        // The quote in the folder path does not break the query, and the folder's one file is
        // listed.
        rows(picker, "[LOUD]");
        picker.onBackPressed();
        picker.performSearch("live");
        // A term found only in a folder name selects nothing: delta's folder is Live, but no file
        // name contains "live".
        assertEquals(paths(), found(((MRListFragment) picker.getCurrentFragment()).getSelectionQuery()));
    }

    private static List<String> paths(String... paths) {
        List<String> list = new ArrayList<>(Arrays.asList(paths));
        // Sorted so the lists compare regardless of query order.
        Collections.sort(list);
        return list;
    }

    private List<String> found(String selection) {
        List<String> list = new ArrayList<>();
        // The selection runs with no arguments, so it must carry its values as literals.
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA}, selection, null, null);
        while (cursor.moveToNext()) list.add(cursor.getString(0));
        cursor.close();
        Collections.sort(list);
        return list;
    }

    @Test
    public void getPathResolvesPickedUris() {
        // A MediaStore Uri and a file Uri for the same file both give its path.
        assertEquals(alpha, FileOperationHandler.getPath(app, uris.get(alpha)));
        assertEquals(alpha, FileOperationHandler.getPath(app, Uri.fromFile(new File(alpha))));
        String media = documentsProvider("com.android.providers.media.documents");
        String storage = documentsProvider("com.android.externalstorage.documents");
        // A media document id of the form "audio:<row id>" is looked up in the audio collection.
        assertEquals(gamma, FileOperationHandler.getPath(app,
                DocumentsContract.buildDocumentUri(media, "audio:" + uris.get(gamma).getLastPathSegment())));
        // An external-storage document "primary:<path>" maps to the external storage root plus
        // that path, whether or not the file exists.
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/x.mp3", FileOperationHandler.getPath(app,
                DocumentsContract.buildDocumentUri(storage, "primary:Music/x.mp3")));
        // A media document whose row does not exist gives null.
        assertNull(FileOperationHandler.getPath(app, DocumentsContract.buildDocumentUri(media, "audio:42")));
    }

    /** Registers a documents provider, as a device has, so that its Uris count as document Uris. */
    private String documentsProvider(String authority) {
        ComponentName name = new ComponentName(authority, "Provider");
        // The shadow PackageManager gets a provider with this authority, and the filter marks it
        // as a documents provider.
        shadowOf(app.getPackageManager()).addProviderIfNotPresent(name).authority = authority;
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(name, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return authority;
    }
}
