/*
 * Lists audio or video files from the external MediaStore Files table in a RecyclerView, loaded
 * through the activity's LoaderManager with a CursorLoader. onCreateView reads the folder,
 * fragment id and list flags from the arguments or the saved state, then builds the adapter around
 * a click listener that forwards row events to the host activity. onActivityCreated and onResume
 * call loadAudios, which starts the loader. onCreateLoader builds a REGEXP selection and a sort
 * clause from the current fields, and onLoadFinished hands the cursor to the adapter. The public
 * methods change the search term, order or direction and then restart the loader, while
 * selectionCount follows the host's selection to drive the select-all check.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.Locale;

/**
 * Lists media rows from the external MediaStore Files table, filtered by regular expressions on
 * the file path. fragmentId 1 is the folder list, 2 is a single-folder list and 3 is the
 * search-everywhere list; the host adjusts its menu and search handling to match.
 */
public class MRListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private LinearLayoutManager layoutManager;
    private MRListAdapter fileAdapter;
    /**
     * order holds a MediaStore column name and sortIn a direction string from resources;
     * onCreateLoader joins them as "order sortIn" for the sort clause, so both must be set before
     * a loader is created.
     */
    private String folderName, sortIn, order;
    private View view;
    /**
     * Substituted twice into the path regex by getSelectionQuery; it is set from the arguments,
     * performSearch or reload.
     */
    private String mSearchTerm = "";
    /**
     * Also used as the loader id in the activity's LoaderManager, so the loader is keyed by
     * fragment kind, not by fragment instance.
     */
    private int fragmentId;
    private RecyclerView mRecyclerView;
    private MediaItemClickListener click_listener;
    boolean isAudioList = false, isFolder = false, isMultiSelection = false;
    private FragmentOnItemClickListener fragmentOnItemClickListener;
    /**
     * Number of selected rows, kept in step with the host and compared with the adapter's item
     * count to decide the select-all check.
     */
    private int selectionCount;
    private ProgressBar loadingIndicator;


    /**
     * Resets the sort to last-modified with the descending string before calling initLoader.
     * initLoader creates a loader only when none exists under this id; otherwise it reuses the
     * existing loader, and onCreateLoader, which reads these fields, is not called again.
     */
    private void LoadFiles() {

        try{
            orderByLastModified();
            sortIn = getResources().getString(R.string.action_dsc);

            getActivity().getLoaderManager().initLoader(fragmentId, null, this);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Joins the extensions into one regex alternation group, e.g. {"mp3","wav"} gives "(mp3|wav)";
     * an empty array gives "()".
     */
    private String generateSupportFileQuery(String[] supportedList){
        int len = supportedList.length;
        StringBuilder query = new StringBuilder();
        query.append("(");

        for(int i=0;i<supportedList.length;i++){
            query.append(supportedList[i]);
            if( i!= len-1) query.append("|");
        }
        query.append(")");
        return query.toString();
    }
    /**
     * The adapter is built once and cached, so the flags passed on the first call stay in effect.
     * click_listener must already be set, which setAdapter ensures.
     */
    private MRListAdapter getAdapter(boolean isFolderList, boolean isMultiSelection) {
        if (fileAdapter == null)
            fileAdapter = new MRListAdapter(getContext(), click_listener, isFolderList, isAudioList, isMultiSelection);
        return fileAdapter;
    }

    private String getAudioQuery() {
        String[] supportedAudios = getResources().getStringArray(R.array.supportedAudios);
        return generateSupportFileQuery(supportedAudios);
    }

    private String getVideoQuery() {
        String[] supportedVideos = getResources().getStringArray(R.array.supportedVideos);
        return generateSupportFileQuery(supportedVideos);
    }

    /**
     * Queries only when the list is empty and the permission flag is set, so a list that is
     * already filled is not loaded again on resume; without the flag the fragment backs out.
     * Exceptions, such as a missing adapter, are printed and swallowed.
     */
    private void loadAudios() {

        try {
            if (mRecyclerView.getAdapter().getItemCount() == 0 && MRFilePickerActivity.isPermissionGrunted) {
                LoadFiles();
            } else if (!MRFilePickerActivity.isPermissionGrunted) {
                getActivity().onBackPressed();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void orderByDuration() {
        order = MediaStore.Audio.Media.DURATION;
    }

    private void orderByLastModified() {
        order = MediaStore.MediaColumns.DATE_MODIFIED;
    }

    private void orderBySize() {
        order = MediaStore.MediaColumns.SIZE;
    }

    private void orderByTitle() {
        order = MediaStore.MediaColumns.TITLE;
    }

    /**
     * Discards the current loader and calls onCreateLoader again, so the current order, sortIn and
     * mSearchTerm are read anew.
     */
    private void restartLoader() {
        try{
            getActivity().getLoaderManager().restartLoader(fragmentId, null, this);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads back the keys that onSaveInstanceState writes; if reading fails, the fragment
     * navigates back.
     */
    private void restoreData(Bundle savedData) {
        try {
            folderName = savedData.getString("FOLDER_NAME");
            fragmentId = savedData.getInt("FRAGMENT_ID");
            isAudioList = savedData.getBoolean("IS_AUDIO_LIST");
            isFolder = savedData.getBoolean("IS_FOLDER");
            isMultiSelection = savedData.getBoolean("IS_MULTI_SELECTION");
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().onBackPressed();
        }
    }

    private void setAdapter() {

        setClickListener();
        mRecyclerView.setAdapter(getAdapter(isFolder, isMultiSelection));
    }

    /**
     * Must run before getAdapter, because the adapter receives this listener instance when it is
     * constructed.
     */
    private void setClickListener() {
        click_listener = new MediaItemClickListener() {
            @Override
            public boolean isSelected(String filePath) {
                if(!(fragmentOnItemClickListener == null)){
                    return fragmentOnItemClickListener.isMediaSelected(filePath);
                }
                return false;
            }

            @Override
            public void onListPopulated() {
                if(!(loadingIndicator == null)){
                    hideProgressBar();
                }
            }

            @Override
            public void onMediaSelectionChanged(AudioFile audioFile, boolean isSelected) {

                if(!(fragmentOnItemClickListener == null)){
                    fragmentOnItemClickListener.onMediaSelectionChanged(audioFile, isSelected);
                    // Keeps the count in step with each toggle, e.g. with 5 rows, selecting the
                    // fifth gives 5 == 5 and the check is set; deselecting one gives 4 and the
                    // check is cleared.
                    selectionCount += isSelected ? 1 : -1;
                    boolean allSelectionStat = selectionCount == fileAdapter.getItemCount() ;
                    fragmentOnItemClickListener.updateSelectAllCheck(allSelectionStat);
                }
            }

            @Override
            public void onMediaSelectionChanged(VideoFile videoFile, boolean isSelected) {

            }

            @Override
            public void onPlayMediaFile(Uri fileUri, boolean isAudio) {
                // The Uri variant passes "audio" or "video" as a type string, while the path
                // variant passes the boolean through unchanged.
                Utilities.playTheFile(getContext(), fileUri, isAudio ? "audio" : "video");
            }

            @Override
            public void onPlayMediaFile(String media_file_path, boolean isAudio) {
                Utilities.playTheFile(getContext(), media_file_path, isAudio);
            }

            @Override
            public void onSelectedAudio(AudioFile audioFile) {
                fragmentOnItemClickListener.onAudioSelected(audioFile);
            }

            @Override
            public void onSelectedFolder(String folderPath) {
                fragmentOnItemClickListener.onFolderClicked(folderPath);

            }

            @Override
            public void onSelectedVideo(VideoFile videoFile) {
                fragmentOnItemClickListener.onVideoSelected(videoFile);

            }
        };

    }

    /**
     * Any value other than SIZE, DURATION or LAST_MODIFIED falls back to ordering by title.
     */
    private void setOrder(OrderBy ORDER_BY) {
        switch (ORDER_BY) {
            case SIZE:
                orderBySize();
                break;
            case DURATION:
                orderByDuration();
                break;
            case LAST_MODIFIED:
                orderByLastModified();
                break;
            default:
                orderByTitle();
        }
    }


    private void setRecyclerView() {
        mRecyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is attached only after the layout manager and animator are in place.
        setAdapter();
    }

    /**
     * Builds the SQL selection for the Files table from two case-insensitive REGEXP conditions on
     * the DATA path, joined with "and": one on the file name and search term, and one on the
     * extension.
     */
    public String getSelectionQuery() {
        String escapedFolderName = Utilities.escapeSpecialChar(folderName);
        // regex characters are escaped and quotes doubled, so the term matches itself inside the
        // SQL string literal
        String searchTerm = mSearchTerm == null ? null : Utilities.escapeSpecialChar(mSearchTerm);
        // For any fragment id other than 2, this matches a path whose last segment, the part after
        // the final '/', contains the term.
        String query = MediaStore.MediaColumns.DATA + String.format(Locale.US, " REGEXP '(?i)(.*\\/)[^\\/]*(%s|%s)[^\\/]*$' and ", searchTerm, searchTerm);

        /*
            for folder search:
            only files directly inside the folder whose name contains the search term
         */
        if (fragmentId == 2) {
            // Requires the escaped folderName as a prefix, followed by a remainder with no '/', so
            // files in subfolders are left out.
            query = MediaStore.MediaColumns.DATA + String.format(Locale.US, " REGEXP '%s[^\\/]*(?i)(%s|%s)[^\\/]*$' and ", escapedFolderName, searchTerm, searchTerm);
        }

        // Extension condition, e.g. an audio list with {"mp3","wav"} gives REGEXP
        // '(?i).+\.(mp3|wav)'.
        query += MediaStore.MediaColumns.DATA + String.format(Locale.US, " REGEXP '(?i).+\\.%s'", isAudioList ? getAudioQuery() : getVideoQuery());
        return query;
    }

    public void hideProgressBar() {
        // Guards calls made before onCreateView has inflated the layout.
        if(view == null){
            return;
        }
        view.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadAudios();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentOnItemClickListener; otherwise the cast throws
        // a ClassCastException.
        fragmentOnItemClickListener = (FragmentOnItemClickListener) context;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Each new query hides the empty view and shows the spinner. The query uses a null
        // projection (all columns), the built selection and the "order sortIn" sort; the id
        // argument does not affect it.
        view.findViewById(R.id.empty_view).setVisibility(View.GONE);
        view.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
        String selectionQuery = getSelectionQuery();
        return new CursorLoader(getContext(), MediaStore.Files.getContentUri("external"), null, selectionQuery, null, order + " " + sortIn);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list, container, false);
        mRecyclerView = view.findViewById(R.id.folder_list_recycler_view);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        loadingIndicator.setVisibility(View.VISIBLE);

        if (savedInstanceState != null) {
            restoreData(savedInstanceState);
        } else {
            try {
                folderName = getArguments().getString("FOLDER_NAME");
                fragmentId = getArguments().getInt("FRAGMENT_ID");

                // A null folder name is turned into an empty string so that escaping and
                // formatting receive a string.
                if (folderName == null) folderName = "";
                isAudioList = getArguments().getBoolean("IS_AUDIO_LIST");
                isFolder = getArguments().getBoolean("IS_FOLDER");
                isMultiSelection = getArguments().getBoolean("IS_MULTI_SELECTION");
                mSearchTerm = getArguments().getString("SEARCH_TERM", "");
                // The count is taken from the host only on first creation in multi-select mode,
                // and only if onAttach has already set the listener.
                if(isMultiSelection && fragmentOnItemClickListener!=null){
                    selectionCount = fragmentOnItemClickListener.getSelectionCount(folderName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                getActivity().onBackPressed();
            }
        }
        // Runs on both paths, after the fields are set, so the adapter is built with the restored
        // or argument flags.
        setRecyclerView();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            // The loader lives in the activity's LoaderManager, not the fragment's, so it has to
            // be destroyed here explicitly.
            getActivity().getLoaderManager().destroyLoader(fragmentId);
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null, closed or empty cursor hides the list and shows the empty view.
        if(cursor == null || cursor.isClosed() || cursor.getCount() == 0){
            if(!(loadingIndicator == null)){
                loadingIndicator.setVisibility(View.GONE);
            }
            mRecyclerView.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
            // The loader closes the previous cursor, so the adapter takes the empty one.
            fileAdapter.setFiles(cursor);
        } else{
            mRecyclerView.setVisibility(View.VISIBLE);
            fileAdapter.setFiles(cursor);
            // Sets the host's select-all check when every loaded row is already counted as
            // selected; it is never cleared here.
            if(isMultiSelection && (cursor.getCount() == selectionCount)){
                fragmentOnItemClickListener.updateSelectAllCheck(true);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor because the loader is about to close it.
        fileAdapter.setFiles(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, but loadAudios queries only while the list is empty.
        loadAudios();
        if(fragmentOnItemClickListener != null){
            // adjust the host's menu and select-all check to the visible fragment
            if (fragmentId == 1) {
                fragmentOnItemClickListener.hideSortAndOrderMenu();
                fragmentOnItemClickListener.hideAllSelectionCheck();
            } else if (fragmentId == 2) {
                fragmentOnItemClickListener.showSortAndOrderMenu();
                fragmentOnItemClickListener.showAllSelectionCheck();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These five keys are the only state that restoreData reads back.
        outState.putString("FOLDER_NAME", folderName);
        outState.putInt("FRAGMENT_ID", fragmentId);
        outState.putBoolean("IS_AUDIO_LIST", isAudioList);
        outState.putBoolean("IS_FOLDER", isFolder);
        outState.putBoolean("IS_MULTI_SELECTION", isMultiSelection);
    }

    public void orderBy(OrderBy ORDER_BY) {
        setOrder(ORDER_BY);
        restartLoader();
    }

    public void performSearch(String search_term) {
        mSearchTerm = search_term;
        // The folder list hands the search to the host, which shows a separate global list, while
        // other fragments query again in place.
        if (fragmentId == 1) {  // for search everywhere
            fragmentOnItemClickListener.showGlobalSearchList(search_term);
        } else {    // for folder search
            restartLoader();
        }
    }

    /**
     * A null argument keeps the current value, and all the changes share a single loader restart.
     */
    public void reload(String search_term, OrderBy ORDER_BY, String sort_in) {
        if (search_term != null) mSearchTerm = search_term;
        if (ORDER_BY != null) setOrder(ORDER_BY);
        if (sort_in != null) sortIn = sort_in;
        restartLoader();
    }


    /**
     * Rewinds the cursor to -1 so that the loop visits row 0 first. The count is set to the row
     * count so that later single toggles compare correctly, and notifyDataSetChanged rebinds the
     * rows so they query isSelected again.
     */
    public void selectAllAudioFile() {
        if (isMultiSelection) {
            Cursor tempCursor = fileAdapter.getFileListCursor();
            tempCursor.moveToPosition(-1);
            selectionCount = tempCursor.getCount();
            while(tempCursor.moveToNext()){
                fragmentOnItemClickListener.onMediaSelectionChanged(new AudioFile(tempCursor), true);
            }
            fileAdapter.notifyDataSetChanged();
        }
    }

    public void showProgressBar() {
        if(view == null){
            return;
        }
        view.findViewById(R.id.loading_indicator).setVisibility(View.VISIBLE);
    }

    public void sortIn(String sort_in) {
        this.sortIn = sort_in;
        restartLoader();
    }

    /**
     * Mirrors selectAllAudioFile: the count is zeroed and each row is reported to the host as
     * deselected.
     */
    public void unSelectAllAudioFile() {
        if (isMultiSelection) {
            Cursor tempCursor = fileAdapter.getFileListCursor();
            tempCursor.moveToPosition(-1);
            selectionCount = 0;
            while(tempCursor.moveToNext()){
                fragmentOnItemClickListener.onMediaSelectionChanged(new AudioFile(tempCursor), false);
            }
            fileAdapter.notifyDataSetChanged();
        }
    }

    /*
        Custom interface for communicating between the fragments and host activity.
     */
    public interface FragmentOnItemClickListener {
        /**
         * Implemented by the host activity; onAttach casts the context to this interface.
         */
        boolean isMediaSelected(String media_filepath);
        void onMediaSelectionChanged(AudioFile audioFile, boolean isSelected);
        void onMediaSelectionChanged(VideoFile videoFile, boolean isSelected);
        void onAudioSelected(AudioFile audioFile);
        void showGlobalSearchList(String query);
        void onVideoSelected(VideoFile videoFile);
        void onFolderClicked(String folderPath);
        void hideSortAndOrderMenu();
        void showSortAndOrderMenu();
        int getSelectionCount(String folderPath);
        void updateSelectAllCheck(boolean selectedAllStat);
        void hideAllSelectionCheck();
        void showAllSelectionCheck();
    }
}
