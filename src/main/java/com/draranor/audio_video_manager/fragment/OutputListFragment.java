/*
 * Shows one folder's files in a ListView whose adapter reads the shared files list. loadFiles
 * rebuilds that list from disk, filters it by searchTerm and sorts it by orderBy and sortIn.
 * onCreateView must run first, because it sets folderName, the adapter and the default direction;
 * onResume then loads the list. The public search, order, direction and reload methods store new
 * criteria and load again. Durations come from a cache used by both the rows and the duration
 * sort. Delete and share act on list positions, so they must run against the list the user
 * selected from, before any reload.
 */
package com.draranor.audio_video_manager.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lists the files of one output folder (argument FOLDER_NAME) with name, size and duration. A tap
 * plays the file. A long press starts a selection whose Delete and Share go to the host's
 * ActionModeListener, which hands them to the fragment of the page showing. The search term,
 * order and direction set from the host's menu are kept for every later reload.
 */
public class OutputListFragment extends Fragment {
    /**
     * sortIn holds a menu title string; it is compared with R.string.action_dsc to decide the sort
     * direction.
     */
    private String folderName, searchTerm = "", sortIn;
    private OrderBy orderBy = OrderBy.LAST_MODIFIED;
    private ListView listView;
    private BaseAdapter fileAdapter;
    private ActionMode actionMode;
    private ActionModeListener actionModeListener;
    private final ArrayList<File> files = new ArrayList<>();
    // durations read once per file path and modification time
    private final HashMap<String, Long> durations = new HashMap<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ActionModeListener; otherwise this cast throws
        // ClassCastException when the fragment attaches.
        actionModeListener = (ActionModeListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_output_list, container, false);
        // The fragment must be created with an arguments bundle holding FOLDER_NAME, the folder
        // path that loadFiles lists.
        folderName = getArguments().getString("FOLDER_NAME");
        // newest first, until the menu says otherwise
        sortIn = getString(R.string.action_dsc);
        listView = view.findViewById(R.id.output_list);
        listView.setEmptyView(view.findViewById(R.id.empty_view));
        // The adapter reads the files field directly, so once notified it shows whatever loadFiles
        // last put there.
        fileAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return files.size();
            }

            @Override
            public Object getItem(int position) {
                return files.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are positions, so they change whenever the list is filtered or re-sorted.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and only their three text fields are overwritten.
                if (convertView == null)
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.output_list_item, parent, false);
                // The first time a file is displayed, its duration is read from the file itself;
                // later displays use the cache.
                File file = files.get(position);
                ((TextView) convertView.findViewById(R.id.output_name)).setText(file.getName());
                ((TextView) convertView.findViewById(R.id.output_size)).setText(Utilities.getFileSize(file.length()));
                ((TextView) convertView.findViewById(R.id.output_duration)).setText(Utilities.getDurationBreakdown(getDuration(file)));
                return convertView;
            }
        };
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The flag is true for every folder other than the two video folders.
                Utilities.playTheFile(getContext(), files.get(position).getAbsolutePath(), !isVideoFolder());
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Kept so that dismisActionMode can end the selection after a delete or share.
                actionMode = mode;
                mode.getMenuInflater().inflate(R.menu.output_action_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.action_delete) {
                    // The checked positions index the files list as it is displayed right now.
                    actionModeListener.deleteRows(listView.getCheckedItemPositions());
                } else if (item.getItemId() == R.id.action_share) {
                    actionModeListener.shareFiles(listView.getCheckedItemPositions());
                } else {
                    // Returning false leaves any other menu item unhandled.
                    return false;
                }
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Once the selection ends, by a button, back or finish, the stored mode is cleared
                // through the host.
                actionModeListener.setNullToActionMode();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the folder may have changed while another screen was showing
        loadFiles();
    }

    private boolean isVideoFolder() {
        return MetaData.VIDEO_CONVERTER_DIR.equals(folderName) || MetaData.VIDEO_CUTTER_DIR.equals(folderName);
    }

    private long getDuration(File file) {
        // Adding the modification time to the key makes an edited file miss the cache and be read
        // again. For example, /out/a.mp3:1234 becomes /out/a.mp3:5678 after a rewrite, while the
        // old key stays in the map.
        String key = file.getAbsolutePath() + ':' + file.lastModified();
        Long duration = durations.get(key);
        if (duration == null) {
            duration = 0L;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                // When the file has no duration, extractMetadata returns null and parseLong
                // throws, which lands in the catch and leaves 0.
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
            } catch (Exception e) {
                // unreadable files show 0
            }
            // Zero is cached as well, so an unreadable file is not read again until its
            // modification time changes.
            durations.put(key, duration);
        }
        return duration;
    }

    /**
     * Lists the folder's files whose names contain the search term (any case), ordered by
     * orderBy; sortIn equal to the menu's descending entry reverses the order.
     */
    private void loadFiles() {
        files.clear();
        // listFiles returns null for a missing folder or a path that is not a directory. The list
        // then stays empty and the empty view shows.
        File[] folderFiles = new File(folderName).listFiles();
        if (folderFiles != null) {
            for (File file : folderFiles) {
                // Only regular files are kept, matched without regard to case under Locale.US. The
                // default empty term matches every name.
                if (file.isFile() && file.getName().toLowerCase(Locale.US).contains(searchTerm.toLowerCase(Locale.US)))
                    files.add(file);
            }
        }
        // Any sortIn other than the descending title, including the ascending title, sorts
        // ascending.
        final boolean descending = getString(R.string.action_dsc).equals(sortIn);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                int result;
                switch (orderBy) {
                    case SIZE:
                        result = Long.valueOf(first.length()).compareTo(second.length());
                        break;
                    case DURATION:
                        // Sorting by duration reads metadata for every file not yet cached, so the
                        // first such sort touches each of those files.
                        result = Long.valueOf(getDuration(first)).compareTo(getDuration(second));
                        break;
                    case LAST_MODIFIED:
                        result = Long.valueOf(first.lastModified()).compareTo(second.lastModified());
                        break;
                    default:
                        // Any other OrderBy value sorts by name, ignoring case.
                        result = first.getName().compareToIgnoreCase(second.getName());
                }
                // Negating flips the order. For sizes 10 and 20 the result is -1 ascending and 1
                // descending, so the 20-byte file comes first when descending.
                return descending ? -result : result;
            }
        });
        // The sort is done in place before this call, so the adapter redraws with the final order.
        fileAdapter.notifyDataSetChanged();
    }

    public void performSearch(String searchTerm) {
        this.searchTerm = searchTerm;
        loadFiles();
    }

    public void orderBy(OrderBy orderBy) {
        this.orderBy = orderBy;
        loadFiles();
    }

    public void sortIn(String sortIn) {
        this.sortIn = sortIn;
        loadFiles();
    }

    /**
     * A null argument keeps the current term, order or direction.
     */
    public void reload(String searchTerm, OrderBy orderBy, String sortIn) {
        // Each non-null argument is stored before the single load, so changing all three costs one
        // folder scan.
        if (searchTerm != null) this.searchTerm = searchTerm;
        if (orderBy != null) this.orderBy = orderBy;
        if (sortIn != null) this.sortIn = sortIn;
        loadFiles();
    }

    /**
     * Deletes the checked files from the folder, then ends the selection and lists the folder
     * again.
     */
    public void deleteRows(SparseBooleanArray checkedItemPositions) {
        // The array can hold entries whose value is false, so each value is tested. keyAt gives
        // the list position, which must still match the files on screen.
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            if (checkedItemPositions.valueAt(i))
                FileHandler.deleteFile(files.get(checkedItemPositions.keyAt(i)).getAbsolutePath());
        }
        dismisActionMode();
        // Loading again after the deletions drops the removed files from the view.
        loadFiles();
    }

    /**
     * Sends the checked files to the app the user picks: one with ACTION_SEND, more with
     * ACTION_SEND_MULTIPLE, as content Uris the receiver may read.
     */
    public void shareFiles(SparseBooleanArray checkedItemPositions) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            // The authority is the package name plus .provider, which must match a FileProvider
            // declared for the app. getUriForFile throws IllegalArgumentException for a file
            // outside that provider's configured paths.
            if (checkedItemPositions.valueAt(i))
                uris.add(FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider",
                        files.get(checkedItemPositions.keyAt(i))));
        }
        Intent intent;
        // Any count other than one, zero included, takes the ACTION_SEND_MULTIPLE branch.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(isVideoFolder() ? "video/*" : "audio/*");
        // Without this grant the receiving app could not open the content Uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        // The selection ends as soon as the chooser starts, not after the user picks an app.
        dismisActionMode();
    }

    public void dismisActionMode() {
        // finish triggers onDestroyActionMode, which clears the field through the host. With no
        // selection open, this does nothing.
        if (actionMode != null) actionMode.finish();
    }

    /**
     * Called by the host after the selection ends, so a later dismisActionMode does not finish a
     * mode that has already ended.
     */
    public void setNullToActionMode() {
        actionMode = null;
    }

    /**
     * Implemented by the host: the selection's actions and its end are routed through it.
     */
    public interface ActionModeListener {
        void deleteRows(SparseBooleanArray checkedItemPositions);

        void shareFiles(SparseBooleanArray checkedItemPositions);

        void setNullToActionMode();
    }
}
