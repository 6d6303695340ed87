/*
 * Shows a reorderable list of audio files in a RecyclerView, one row per entry with file name,
 * duration, size and a fixed icon. The list is held by reference from setFiles and changed in
 * place by drag moves and dismissals, so getSelectedFiles returns the list in its current order.
 * Pressing a row's handle asks the registered OnStartDragListener to start dragging that row, so
 * registerListener must be called before rows are touched.
 */
package com.draranor.audio_video_manager.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draranor.audio_video_manager.ItemTouchHelper.ItemTouchHelperAdapter;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.model.AudioFile;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;

public class MRRecyclerAdapter extends RecyclerView.Adapter<MRRecyclerAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    private Context context;
    /**
     * Null until setFiles is called; the adapter stores the caller's list itself and edits that
     * same list.
     */
    private ArrayList<AudioFile> selectedFiles;
    private OnStartDragListener dragListener;


    public MRRecyclerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Before setFiles the list is null, and the caught exception makes the adapter report zero
        // rows.
        try {
            return selectedFiles.size();
        } catch (Exception e) {
            return 0;
        }
    }

    public ArrayList<AudioFile> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        viewHolder.bindModel(selectedFiles.get(position));

        // Set on every bind because holders are reused for other positions, replacing the previous
        // listener; it captures this holder so the drag starts on the row actually touched.
        viewHolder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) dragListener.onStartDrag(viewHolder);
                // Returning false leaves the touch unconsumed, so other handling of the same event
                // still runs.
                return false;
            }
        });
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rearrangeable_list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes from the list before notifying so the removal notice matches the new contents.
        selectedFiles.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Exchanges the two entries, for example moving from 2 to 3 swaps those rows, and returns
        // true to accept the move.
        Collections.swap(selectedFiles, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    public void registerListener(OnStartDragListener onStartDragListener) {
        this.dragListener = onStartDragListener;
    }

    public void setFiles(ArrayList<AudioFile> selectedFiles) {
        this.selectedFiles = selectedFiles;
        // Redraws every row because the new list may differ in any position.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView;
        private TextView secondaryTextView;
        private TextView sizeTextView;
        private ImageView thumbnail;
        public ImageView handleView;


        private ViewHolder(@NonNull View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.display_name_txt_view);
            secondaryTextView = itemView.findViewById(R.id.secondary_info_txt_view);
            sizeTextView = itemView.findViewById(R.id.file_size_txt_view);
            thumbnail = itemView.findViewById(R.id.file_icon_img_view);
            handleView = itemView.findViewById(R.id.handle);

        }

        private void bindModel(AudioFile audioFile) {
            try {
                String filePath = audioFile.getFilePath();
                // Shows only the part after the last slash: for "/music/a.mp3" the index is 6 and
                // the title becomes "a.mp3"; a path with no slash gives -1 and keeps the whole
                // string.
                int filenameLocation = filePath.lastIndexOf('/');
                filePath = filePath.substring(filenameLocation + 1);
                setTitle(filePath);
            } catch (Exception e) {
                // Reached when the path cannot be read, for example when it is null, so the stored
                // title is shown instead.
                setTitle(audioFile.getTitle());
            }
            setDurationTextView(audioFile.getDuration());
            setSizeTextView(audioFile.getSize());
            setThumbnail();
        }

        private void setDurationTextView(String duration) {
            secondaryTextView.setText(duration);
        }

        private void setSizeTextView(String size) {
            sizeTextView.setText(size);
        }

        private void setThumbnail() {
            // Every row loads the same bundled icon rather than a per-file image.
            Picasso.get().load(R.drawable.avm_music_icon).into(thumbnail);
        }

        private void setTitle(String displayName) {
            titleTextView.setText(displayName);
        }
    }

    /**
     * Receives the holder whose handle was pressed so the caller can begin dragging that row.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }
}
