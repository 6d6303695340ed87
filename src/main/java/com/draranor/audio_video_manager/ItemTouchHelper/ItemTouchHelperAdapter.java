/*
 * Contract for reporting that a list item was dismissed or moved.
 */
package com.draranor.audio_video_manager.ItemTouchHelper;

public interface ItemTouchHelperAdapter {
    void onItemDismiss(int position);
    boolean onItemMove(int fromPosition, int toPosition);
}
