/*
 * Feeds a RecyclerView either with media rows read straight from a MediaStore cursor or with the
 * distinct parent folders of those rows. setFiles stores the cursor. In folder mode it interrupts
 * any running worker and starts a new thread that runs updateList, which gathers parent directory
 * paths, sorts them, closes the cursor and posts the refresh back through a Handler. In file mode
 * it refreshes at once, and binding moves the shared cursor to each row. ViewHolder turns a row
 * into an AudioFile or VideoFile and routes row taps, checkbox clicks and popup menu choices to
 * the MediaItemClickListener.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

/**
 * The two mode flags pick both the data source (folderList or myFiles) and the row layout, and
 * they are fixed for the adapter's lifetime.
 */
public class MRListAdapter extends RecyclerView.Adapter<MRListAdapter.ViewHolder> {

    private Context context;
    private MediaItemClickListener listener;
    /**
     * In folder mode the worker closes this cursor after scanning, so getFileListCursor can return
     * a closed cursor once a scan ends.
     */
    private Cursor myFiles;
    /**
     * Sorted distinct folder paths. It stays null until the first scan publishes, and getItemCount
     * reports null as zero rows.
     */
    private Object[] folderList;
    /**
     * Holds the most recently started scan thread, which setFiles interrupts before starting
     * another.
     */
    private Thread folderListMaker;
    boolean isFolderList;
    boolean isAudioList;
    boolean isMultiSelectEnabled;
    private String internalStoragePath;
    private Handler mHandler;

    // constructor
    public MRListAdapter(Context context, MediaItemClickListener listener,
                         boolean isFolderList, boolean isAudioList, boolean isMultiSelectEnabled) {
        this.context = context;
        this.listener = listener;
        this.isFolderList = isFolderList;
        this.isAudioList = isAudioList;
        this.isMultiSelectEnabled = isMultiSelectEnabled;
        // bindModel(String) checks each folder path against this path to choose the internal or SD
        // card icon.
        this.internalStoragePath = Environment.getExternalStorageDirectory().getPath();
        // The no-argument Handler binds to the constructing thread's Looper, so the adapter must
        // be built on the UI thread for the posted refreshes to run there.
        mHandler = new Handler();
    }

    /**
     * Called from the worker thread, so the refresh and the listener callback are posted rather
     * than run directly. The listener hears only after the adapter has been notified.
     */
    private void notifyDataSetChange(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (listener != null)
                    listener.onListPopulated();
            }
        });

    }

    /**
     * Produces the lower-cased last path segment used as the sort key. For example,
     * "/storage/Music/Rock/" becomes "/storage/music/rock/", then "/storage/music/rock", then
     * "rock". An empty string makes charAt throw, which is caught, and the result is "".
     */
    private String getFolderName(Object folderPath){
        String folderName = ((String) folderPath).toLowerCase();
        try {
            if(folderName.charAt(folderName.length()-1) == '/')
                folderName = folderName.substring(0, folderName.lastIndexOf('/'));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // When no '/' is present, lastIndexOf returns -1, so the +1 gives 0 and the whole string
        // is kept.
        folderName = folderName.substring(folderName.lastIndexOf('/')+1, folderName.length());
        return folderName;
    }

    private void updateList(Cursor fileCursor) {
        // Used only as a set of folder paths; the Boolean values are never read.
        Map<String, Boolean> folderMap = new HashMap<String, Boolean>();
        // Checking isClosed on every pass ends the scan if the cursor is closed while rows are
        // still being read, and the interrupt flag ends it once a newer setFiles call has
        // replaced this worker.
        while (fileCursor != null && !fileCursor.isClosed() && !Thread.currentThread().isInterrupted() && fileCursor.moveToNext()) {
            String path;
            // Any exception while reading a row's path skips that row instead of ending the scan.
            try {
                path = fileCursor.getString(isAudioList ? fileCursor.getColumnIndex(MediaStore.Audio.Media.DATA) : fileCursor.getColumnIndex(MediaStore.Video.Media.DATA));
            } catch (Exception e) {
                continue;
            }
            try {
                // Cuts the file name, so "/sdcard/Music/a.mp3" gives "/sdcard/Music". A path with
                // no '/' makes substring(0, -1) throw, and the full path is then kept as its own
                // folder.
                path = path.substring(0, path.lastIndexOf('/'));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!folderMap.containsKey(path)) {
                // first time occurrence of this folder
                folderMap.put(path, true);
            }
        }

        // The keys come out in HashMap order, which is why the explicit sort follows.
        Object[] finalList = folderMap.keySet().toArray();
        // sort folders by their (lower-cased) name
        try {
            // Exchange sort over every pair, with getFolderName recomputed on each comparison. For
            // example, "/a/Rock" and "/b/jazz" compare "rock" against "jazz", so "/b/jazz" moves
            // first. An exception leaves the array only partly sorted, but it is still published.
            for (int i = 0; i < finalList.length; i++) {
                for (int j = i + 1; j < finalList.length; j++) {
                    if (getFolderName(finalList[i]).compareTo(getFolderName(finalList[j])) > 0) {
                        Object temp = finalList[i];
                        finalList[i] = finalList[j];
                        finalList[j] = temp;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cursor is closed even when this worker was replaced, but myFiles may by then point
        // to the newer cursor.
        if (fileCursor != null)
            fileCursor.close();
        // A replaced worker keeps its stale folders to itself.
        if (Thread.currentThread().isInterrupted()) return;
        // Written on the worker thread and read by the UI thread in getItemCount and
        // onBindViewHolder.
        folderList = finalList;
        notifyDataSetChange();
    }

    public Cursor getFileListCursor(){
        return myFiles;
    }

    @Override
    public int getItemCount() {
        try {
            if (isFolderList) {
                return (folderList == null) ? 0 : folderList.length;
            } else {
                // Any exception, such as one from a cursor that cannot report its count, falls
                // through to zero rows.
                return myFiles != null ? myFiles.getCount() : 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Folder rows, audio rows and video rows each use their own layout.
        int resource = isFolderList ? R.layout.folder_list_single_item :
                isAudioList ? R.layout.file_selector_single_item : R.layout.video_file_selector_single_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(resource,
                parent, false);
        return new ViewHolder(view, listener, isFolderList, isAudioList, isMultiSelectEnabled);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        if (isFolderList) {
            if (folderList != null) {
                try {
                    // Exceptions from binding a folder path are swallowed, so the recycled holder
                    // keeps whatever it showed before.
                    holder.bindModel((String) folderList[position]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (myFiles != null && !myFiles.isClosed()) {
                // One cursor serves every row, so it must be repositioned before each bind. A
                // closed cursor leaves the holder unbound.
                myFiles.moveToPosition(position);
                holder.bindModel(context, myFiles);
            }
        }
    }



    public void setFiles(Cursor files) {
        if(isFolderList){
            // interrupt only sets a flag. The old worker stops at its next loop check or skips
            // publishing, as long as it has not already published.
            if(folderListMaker != null && folderListMaker.isAlive()){
                try {
                    folderListMaker.interrupt();
                } catch (Exception e) {
                }
            }
        }
        // Set before the worker starts, so getFileListCursor returns the new cursor at once, even
        // while the scan runs.
        myFiles = files;
        if(isFolderList){
            folderListMaker = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateList(files);
                }
            });
            folderListMaker.start();
        }else{
            // File mode notifies on the caller's thread, so setFiles must be called from the UI
            // thread.
            notifyDataSetChanged();
            if(listener != null)
                listener.onListPopulated();

        }
    }

    /**
     * Inner, not static, so it can read the adapter's context and internalStoragePath. It keeps
     * its own copies of the mode flags.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleTextView;
        private TextView durationTextView;
        private TextView sizeTextView;
        private ImageView thumbnail;
        private CheckBox selectMediaCheckBox;
        private ImageButton moreBtn;

        /**
         * Mirrors the checkbox and is reloaded from the listener on every audio bind in
         * multi-select mode.
         */
        private boolean isChecked;
        private AudioFile selectedAudio;
        private VideoFile selectedVideo;
        /**
         * For folder rows this is the raw path as passed in, trailing slash included, and it is
         * what onSelectedFolder receives. For file rows it is the DATA path or the model's title.
         */
        private String title;

        private MediaItemClickListener listener;
        private boolean isFolderList;
        private boolean isAudioList;
        private boolean isMultiSelectEnabled;

        private int selectedPosition;

        private ViewHolder(View view, MediaItemClickListener listener, boolean isFolderList,
                           boolean isAudioList, boolean isMultiSelectEnabled) {
            super(view);
            // These lookups can return null when a layout lacks the view, so the checkbox and more
            // button are wired only when both exist and multi-select is on.
            selectMediaCheckBox = view.findViewById(R.id.selectCheck);
            moreBtn = view.findViewById(R.id.more_btn);
            titleTextView = view.findViewById(R.id.audioNameTextView);
            durationTextView = view.findViewById(R.id.audioDuration);
            sizeTextView = view.findViewById(R.id.createdAt);
            thumbnail = view.findViewById(R.id.imageView);
            this.listener = listener;
            this.isFolderList = isFolderList;
            this.isAudioList = isAudioList;
            this.isMultiSelectEnabled = isMultiSelectEnabled;
            view.setOnClickListener(this);

            if(isMultiSelectEnabled && selectMediaCheckBox != null && moreBtn != null) {
                selectMediaCheckBox.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                selectMediaCheckBox.setOnClickListener(this);
                moreBtn.setOnClickListener(this);
            }
        }

        private void bindModel(Context context, Cursor data)
        {
            if (isAudioList)
                bindAudioModel(context, data);
            else
                bindVideoModel(context, data);
        }

        /**
         * For "/storage/emulated/0/DCIM/", title keeps the slash, the title text shows "DCIM" and
         * the second text view shows "/storage/emulated/0/DCIM". onBindViewHolder catches anything
         * thrown here.
         */
        private void bindModel(String filePath) {
            String folder;
            title = filePath;

            if(filePath.charAt(filePath.length()-1) == '/')
                filePath = filePath.substring(0, filePath.lastIndexOf('/'));

            folder = filePath.substring(filePath.lastIndexOf('/')+1, filePath.length());
            titleTextView.setText(folder); // set folder name
            durationTextView.setText(filePath);
            // This is a substring test, not a prefix test: any path containing the storage path
            // gets the plain folder icon.
            if(!filePath.contains(internalStoragePath)) {
                thumbnail.setImageResource(R.drawable.avm_sd_card_dir);
            }else {
                thumbnail.setImageResource(R.drawable.folder_icon);
            }
        }

        private void bindAudioModel(Context context, Cursor data){
            // The model is built from the cursor's current row, which onBindViewHolder has just
            // set. The display title is the file name part of the DATA path, or the model's title
            // if that read fails.
            selectedAudio = new AudioFile(data);
            try {
                title = data.getString(data.getColumnIndex(MediaStore.Audio.Media.DATA));
                setTitle(title.substring(title.lastIndexOf('/')+1, title.length()));
            } catch (Exception e) {
                title = selectedAudio.getTitle();
                setTitle(title);
            }
            if(isMultiSelectEnabled) {
                // Selection is looked up by file path, so checks survive view recycling.
                isChecked = listener.isSelected(selectedAudio.getFilePath());
                selectMediaCheckBox.setChecked(isChecked);
            }
            setDurationTextView(selectedAudio.getDuration());
            setSizeTextView(selectedAudio.getSize());
        }

        private void bindVideoModel(Context context, Cursor data){
            selectedVideo = new VideoFile(data);
            try {
                title = data.getString(data.getColumnIndex(MediaStore.Video.Media.DATA));
                setTitle(title.substring(title.lastIndexOf('/')+1, title.length()));
            } catch (Exception e) {
                title = selectedVideo.getTitle();
                setTitle(title);
            }
            setDurationTextView(selectedVideo.getDuration());
            setSizeTextView(selectedVideo.getSize());
            // Picasso resizes the video URI's image to fit the thumbnail and centre-crops it,
            // showing the placeholder until it loads.
            Picasso.get().load(selectedVideo.getFileUri())
                    .fit().centerCrop().placeholder(R.drawable.avm_placeholder_video)
                    .into(thumbnail);
        }

        private void setTitle(String title) {
            titleTextView.setText(title);
        }

        private void setDurationTextView(String duration) {
            durationTextView.setText(duration);
        }

        private void setSizeTextView(String size) {
            sizeTextView.setText(size);
        }

        private void playTheFile(){
            if(listener != null) {
                // Chooses which model's URI to play from the list type.
                Uri selectedFile = isAudioList ?
                        selectedAudio.getFileUri() : selectedVideo.getFileUri();
                listener.onPlayMediaFile(selectedFile, isAudioList);
            }
        }

        private void showPopupMenu(View v) {
            // The theme wrapper applies the popup style on top of the adapter's context.
            Context wrapper = new ContextThemeWrapper(context, R.style.fileSelectorPopupMenuStyle);
            PopupMenu popup = new PopupMenu(wrapper, v);
            //inflating menu from xml resource
            popup.inflate(R.menu.file_picker_list_item_menu);
            //adding click listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_play) {
                        playTheFile();
                    }
                    // Returning false reports the click as unhandled to the PopupMenu, even after
                    // play has run.
                    return false;
                }
            });
            //displaying the popup
            popup.show();
        }

        @Override
        public void onClick(View view) {
            // The checkbox and more button get this listener only in multi-select mode, so
            // otherwise every click reaches the row branches.
            if(view.getId() == R.id.selectCheck){
                toggleSelection();
            }else if(view.getId() == R.id.more_btn){
                showPopupMenu(view);
            }
            else if (isFolderList)
                listener.onSelectedFolder(title);
            else {
                // In multi-select mode a row tap plays the file, and selection happens only
                // through the checkbox.
                if (isMultiSelectEnabled)
                    playTheFile();
                else {
                    if (isAudioList)
                        listener.onSelectedAudio(selectedAudio);
                    else
                        listener.onSelectedVideo(selectedVideo);
                }
            }
        }

        private void toggleSelection() {
            // Flips the local state and the checkbox together, then reports the new state to the
            // listener with the audio model.
            isChecked = !isChecked;
            selectMediaCheckBox.setChecked(isChecked);
            listener.onMediaSelectionChanged(selectedAudio, isChecked);
        }
    }
}
