/*
 * Callbacks that the list adapter raises for row events; MRListFragment implements them to ask the
 * host about selection state, hide its loading indicator, forward row selections and play files.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.net.Uri;

import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.VideoFile;

public interface MediaItemClickListener {
    boolean isSelected(String filePath);

    void onListPopulated();

    void onMediaSelectionChanged(AudioFile audioFile, boolean isSelected);

    void onMediaSelectionChanged(VideoFile videoFile, boolean isSelected);

    void onPlayMediaFile(Uri fileUri, boolean isAudio);

    void onPlayMediaFile(String media_file_path, boolean isAudio);

    void onSelectedAudio(AudioFile audio);

    void onSelectedFolder(String folderPath);

    void onSelectedVideo(VideoFile videoFile);
}
