/*
 * Callbacks a list row gets when selected and when that selection clears.
 */
package com.draranor.audio_video_manager.ItemTouchHelper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();
    void onItemClear();
}
