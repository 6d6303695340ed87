/*
 * Lets the user pick an audio or video file and hands it to the editing screen chosen by
 * requestedFor, or collects several audio files for the merge screen. Once permission is granted,
 * a folder-list MRListFragment is added to the container. A folder click or a global search stacks
 * another MRListFragment on top with add, and back-stack pops return to earlier lists. A single
 * selection is checked against supportedFileFormats and launched through getNextIntent. In merger
 * mode, selections build up in selectedAudioFiles and selectedItems until the merge button sends
 * them on. Files returned by a system picker are resolved on a worker thread, and the UI results
 * are posted back through handler.
 */
package com.draranor.audio_video_manager.FolderListWithSearch;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.draranor.audio_video_manager.FileOperationHandler;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.OrderBy;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.activity.AudioConverterActivity;
import com.draranor.audio_video_manager.activity.AudioCutterActivity;
import com.draranor.audio_video_manager.activity.AudioMergeActivity;
import com.draranor.audio_video_manager.activity.VideoConverterActivity;
import com.draranor.audio_video_manager.activity.VideoCutterActivity;
import com.draranor.audio_video_manager.activity.VideoToAudioActivity;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.model.VideoFile;
import com.draranor.audio_video_manager.module.SearchManagerModule;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossViewController;
import com.cyvirex.promolab.MRCrossBannerController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the host callback for MRListFragment and as the click listener for the multi-selection
 * controls. Sort, order, search and reload requests are forwarded to whichever list fragment is on
 * top of the container.
 */
public class MRFilePickerActivity extends SearchManagerModule implements View.OnClickListener, MRListFragment.FragmentOnItemClickListener{
    /**
     * Decides audio versus video lists, single versus multi selection, and the next activity. It
     * is read by isAudioList, needMultiSelection and getNextIntent.
     */
    private ProcessorsFactory.ProcessorType requestedFor;
    private ArrayList<AudioFile> selectedAudioFiles;
    /**
     * Static, so it is shared by every instance of the activity and outlives any single instance.
     * Only permissionGrunted sets it, to true.
     */
    public static boolean isPermissionGrunted = false;
    private Toolbar toolbar;

    private ConstraintLayout multiSelectionController;
    private Button previewBtn, sendSelectedFilesBtn;
    private CheckBox selectAllCheckBox;

    /**
     * False after a restore, because the fragment manager brings back the fragments that already
     * existed. permissionGrunted then skips adding a second folder list.
     */
    private boolean canAddFrg = true;
    private Fragment currentFragment;
    /**
     * Space-separated extension list that is searched with String.contains, so a match is a
     * substring match and not a whole-token match.
     */
    private String supportedFileFormats = "flac ogg aac mp3 mp2 wma amr wav m4a opus mp4 mkv 3gp mov flv avi mpg m4v mpeg vob wmv webm";
    /**
     * Maps a file path to its last selection state. Unselecting stores false instead of removing
     * the key, so isMediaSelected and getSelectionCount both have to look at the value.
     */
    private Map<String,Boolean> selectedItems;
    private Handler handler;
    private KPBannerController mKpBannerController;
    /**
     * Set for 500 ms by handleDoubleClick. While it is true, folder and media clicks are ignored.
     */
    private boolean clickOnProgress;


    @Override
    public void permissionGrunted() {
        isPermissionGrunted = true;
        if(canAddFrg)
            addFolderListFragment();
    }

    @Override
    public void permissionNotGrunted() {
        FragmentManager fragmentManager =getSupportFragmentManager();
        // popBackStack only queues a pop, so the count read in the loop condition does not change
        // while the loop runs. The inclusive bound queues one pop more than there are entries.
        for (int i = 0; i <= fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        onBackPressed();
    }

    @Override
    public void performSearch(String keyword) {
        try {
            updateCurrentFragment();
            if (currentFragment != null)
                ((MRListFragment)currentFragment).performSearch(keyword);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getSelectionCount(String path) {
        int count = 0;
        if (selectedItems != null) {
            for(Map.Entry<String, Boolean> entry: selectedItems.entrySet()) {
                String key = entry.getKey();

                // The key only has to contain the path somewhere, not start with it. The slash
                // test runs on whatever follows the first path.length() characters.
                if ((entry.getValue() == true) && key.contains(path) && (!entry.getKey().substring(path.length()).contains("/"))) {
                    count++;
                }
            }

        }
        return count;
    }

    @Override
    public void hideSortAndOrderMenu() {
        super.hideSortAndOrderOptionMenu();
    }

    @Override
    public void hideAllSelectionCheck() {
        selectAllCheckBox.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateSelectAllCheck(boolean select) {
        selectAllCheckBox.setChecked(select);
    }

    @Override
    public void showSortAndOrderMenu() {
        super.resetOptionMenu();
    }

    @Override
    public void showAllSelectionCheck() {
        selectAllCheckBox.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isMediaSelected(String mediaPath) {
        // Returns the stored flag, so a file that was selected and then unselected reports false
        // even though its key is still present.
        if (selectedItems != null && selectedItems.containsKey(mediaPath))
            return selectedItems.get(mediaPath);
        else return false;
    }

    @Override
    public void showGlobalSearchList(String searchTerm) {
        setToolbarTitle((isAudioList())?getResources().getString(R.string.select_audio):
                getResources().getString(R.string.select_video));
        // Fragment id 3 marks the global search list. It goes on the back stack under
        // "all_audio_list", so back returns to the list below it.
        addFragmentToContainer(getFragment("", searchTerm, 3, false,
                needMultiSelection()),
                "all_audio_list", true);
    }

    @Override
    public void sortIn(String sortBy) {
        try {
            updateCurrentFragment();
            if (currentFragment != null)
                ((MRListFragment)currentFragment).sortIn(sortBy);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void updateOrder(OrderBy orderBy) {
        try {
            updateCurrentFragment();
            if (currentFragment != null)
                ((MRListFragment)currentFragment).orderBy(orderBy);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void reload(String searchTerm, OrderBy orderBy, String sortIn) {
        try {
            updateCurrentFragment();
            if (currentFragment != null)
                ((MRListFragment)currentFragment).reload(searchTerm, orderBy, sortIn);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected boolean isAudioList() {
        // The four audio processor types give audio lists. Every other type, including the video
        // ones, gives video lists. This throws if requestedFor is null.
        switch (requestedFor){
            case AUDIO_CUTTER:
            case AUDIO_TRIMMER:
            case AUDIO_CONVERTER:
            case AUDIO_MERGER:
                return true;
            default:
                return false;
        }
    }

    private void updateCurrentFragment() {
        currentFragment = getCurrentFragment();
    }

    // Picks the editor activity by the position of the processor type
    private Intent getNextIntent(){
        // Ordinals that are not listed, such as 1, fall to the default branch. That branch returns
        // an Intent with no target component.
        switch (requestedFor.ordinal()){
            case 0:
                return new Intent(this, AudioCutterActivity.class);
            case 2:
                return new Intent(this, AudioConverterActivity.class);
            case 3:
                return new Intent(this, VideoCutterActivity.class);
            case 4:
                return new Intent(this, VideoConverterActivity.class);
            case 5:
                return new Intent(this, VideoToAudioActivity.class);
            default:
                return new Intent();
        }
    }

    private void addFolderListFragment(){
        // Fragment id 1 marks the folder list. It is added without a back-stack entry, so it stays
        // at the bottom and is never popped by back navigation.
        Fragment fragment = getFragment("","",1, true, false);
        addFragmentToContainer(fragment,"folder_list", false);
    }

    private void addFragmentToContainer(Fragment fragment, String tag, boolean addToBackStack){
        // Uses add rather than replace, so earlier lists stay in the container underneath.
        // getCurrentFragment finds the fragment added most recently.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, tag);
        if (addToBackStack){
            transaction.addToBackStack(tag);
        }
        try {
            // commit throws IllegalStateException once the activity's state has been saved. The
            // fallback still applies the change but accepts that it may be lost on restore.
            transaction.commit();
        }
        catch (IllegalStateException ex){
            transaction.commitAllowingStateLoss();
        }
    }

    private Fragment getFragment(String folder, String keyword, int type, boolean isFolder, boolean isMultiSelect){
        // MRListFragment reads these argument keys. The audio/video flag is taken from
        // requestedFor at creation time, not passed in by the caller.
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_FOLDER", isFolder);
        bundle.putBoolean("IS_AUDIO_LIST", isAudioList());
        bundle.putString("FOLDER_NAME", folder);
        bundle.putString("SEARCH_TERM", keyword);
        bundle.putInt("FRAGMENT_ID", type);
        bundle.putBoolean("IS_MULTI_SELECTION", isMultiSelect);
        Fragment fragment= new MRListFragment();
        fragment.setArguments(bundle);
        return fragment;

    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the audio or video selector request codes with RESULT_OK are handled.
        // Other results only reach the superclass.
        if ((requestCode == MetaData.AUDIO_SELECTOR_ID || requestCode == VIDEO_SELECTOR_ID) && resultCode == RESULT_OK){
            showProgressBar();
            // The Handler has to be created here, on the main thread, before the worker starts. It
            // binds to the creating thread's looper, and resolvePickedFile uses it to get back
            // onto the UI thread.
            initHandler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    resolvePickedFile(data.getData());
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread started in onActivityResult. Every toast, progress-bar change or
     * selection callback is posted through handler, and each failure path hides the progress bar
     * before returning.
     */
    protected void resolvePickedFile(Uri dataUri) {
        String filePath = null;
        try {
            filePath = FileOperationHandler.getPath(this,dataUri);
        } catch (Exception ignored) {}
        // A null path covers both a failed lookup and an exception from getPath. Both show the
        // generic picker error.
        if (filePath == null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this,getString(R.string.default_file_picker_error_msg), Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        // When the path has no dot, lastIndexOf gives -1, so the whole path becomes the
        // "extension". For example, "/sdcard/noext" is then not found in the list and is reported
        // as unsupported.
        String ext = getSelectedFileFormat(filePath);
        if (ext == null || !supportedFileFormats.contains(ext.toLowerCase())){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this,getString(R.string.unsupported_file_msg),Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        final File file = new File(filePath);
        // The metadata is read from the content Uri rather than the resolved path, so it works
        // even when the path is not directly readable.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(this,dataUri);
        }
        catch (Exception ex){
            // The retriever is released here on failure, and once at the end on the success paths,
            // so each path releases it exactly once. Since API 29 release() declares IOException.
            try { mediaMetadataRetriever.release(); } catch (IOException ignored) {}
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    Toast.makeText(MRFilePickerActivity.this,getString(R.string.selection_error_msg),Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        if (isAudioList()) {
            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes 0 ms, so the file is still accepted. The size is the
            // string form of File.length, which is 0 for a path that does not exist.
            if (duration == null) duration = String.valueOf(0);
            final AudioFile finalAudioFile = new AudioFile(file.getAbsolutePath(), file.getName(),String.valueOf(file.length()), dataUri, Integer.parseInt(duration));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // In merger mode, a file from the system picker is appended straight to
                    // selectedAudioFiles without an entry in selectedItems. The list shows it in
                    // the count, but it is not marked as selected.
                    if (needMultiSelection()){
                        if (selectedAudioFiles == null) selectedAudioFiles = new ArrayList<>();
                        selectedAudioFiles.add(finalAudioFile);
                        updateSelectionController();
                    }
                    else {
                        onAudioSelected(finalAudioFile);
                    }
                    hideProgressBar();
                }
            });
        }
        else {
            String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration == null) duration = String.valueOf(0);
            final VideoFile finalVideoFile = new VideoFile(file.getAbsolutePath(), file.getName(),String.valueOf(file.length()), dataUri, Integer.parseInt(duration));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Video picks always take the single-selection path. The 500 ms click guard in
                    // onVideoSelected also applies here.
                    onVideoSelected(finalVideoFile);
                    hideProgressBar();
                }
            });
        }
        try { mediaMetadataRetriever.release(); } catch (IOException ignored) {}
    }

    private void updateSelectionController() {
        // Expects selectedAudioFiles to be non-null. The button shows the count, and the
        // controller bar is hidden again when the count drops to zero.
        sendSelectedFilesBtn.setText(getResources().getString(R.string.selected_file_count,selectedAudioFiles.size()));
        if (selectedAudioFiles.size() > 0) {
            multiSelectionController.setVisibility(View.VISIBLE);
        }
        else {
            multiSelectionController.setVisibility(View.GONE);
        }
    }

    private boolean needMultiSelection(){
        // Only AUDIO_MERGER uses multi selection. Every other type launches an editor on a single
        // tap.
        switch (requestedFor){
            case AUDIO_MERGER:
                return true;

            default:
                return false;
        }
    }

    private void initHandler(){
        if (handler == null){
            handler = new Handler();
        }
    }
    private void handleDoubleClick(){
        clickOnProgress = true;
        // The Handler is created on the calling thread, the UI thread for clicks, so the reset
        // runs there 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickOnProgress = false;
            }
        }, 500);
    }

    @Override
    public void onFolderClicked(String name) {
        if (clickOnProgress) return;
        handleDoubleClick();
        setToolbarTitle((isAudioList())?getResources().getString(R.string.select_audio):
                getResources().getString(R.string.select_video));
        // Adds a trailing slash when it is missing. For example, "/sdcard/Music" becomes
        // "/sdcard/Music/", which is the prefix form that getSelectionCount measures against.
        if (name.lastIndexOf('/') != name.length() - 1) {
            name = name + "/";
        }
        // Fragment id 2 marks the file list of one folder, added to the back stack under
        // "audio_list".
        addFragmentToContainer(getFragment(name,"",2,false, needMultiSelection()),"audio_list", true);
    }

    @Override
    public void onAudioSelected(AudioFile audioFile) {
        if (clickOnProgress) return;
        handleDoubleClick();
        Intent intent = getNextIntent();
        // "~" only marks that a file was given. The extension is recomputed from the path whenever
        // audioFile is non-null.
        String ext = "~";
        if (audioFile != null) {
            String path = audioFile.getFilePath();
            try{
                ext = path.substring(path.lastIndexOf('.')+1,path.length());
            }
            catch (Exception ex){
                ext = null;
                ex.printStackTrace();
            }
        }
        if (audioFile == null || ext == null) {
            // The error path clears the click guard at once so the user can try again. The
            // unsupported-format path keeps the 500 ms guard.
            clickOnProgress = false;
            Toast.makeText(this,"Error selecting file\nPlease try another one.",Toast.LENGTH_SHORT).show();
        }
        else if (!supportedFileFormats.contains(ext.toLowerCase())){
            Toast.makeText(this,getString(R.string.unsupported_file_msg),Toast.LENGTH_SHORT).show();
        }
        else {
            intent.putExtra("path", audioFile.getFilePath());
            intent.putExtra("name", audioFile.getTitle());
            intent.putExtra("duration", audioFile.getDurationInMillis());
            // The enum is passed as a Serializable extra under "requested_for", the key the
            // editors and the merge screen receive.
            intent.putExtra("requested_for", requestedFor);
            intent.putExtra("file_uri", audioFile.getFileUri().toString());
            startActivity(intent);
        }
    }

    @Override
    public void onVideoSelected(VideoFile videoFile) {
        if (clickOnProgress) return;
        handleDoubleClick();
        Intent intent = getNextIntent();
        String ext = "~";
        if (videoFile != null)
            ext = getSelectedFileFormat(videoFile.getFilePath());
        if (videoFile == null || ext == null) {
            clickOnProgress = false;
            Toast.makeText(this,"Error selecting file\nPlease try another one.",Toast.LENGTH_SHORT).show();
        }
        else if (!supportedFileFormats.contains(ext.toLowerCase())){
            Toast.makeText(this,getString(R.string.unsupported_file_msg),Toast.LENGTH_SHORT).show();
        }
        else {
            intent.putExtra("path", videoFile.getFilePath());
            intent.putExtra("name", videoFile.getTitle());
            intent.putExtra("duration", videoFile.getDurationInMillis());
            intent.putExtra("requested_for", requestedFor);
            intent.putExtra("file_uri", videoFile.getFileUri().toString());
            startActivity(intent);
        }
    }

    private String getSelectedFileFormat(String filePath) {
        if (filePath == null) return null;
        String ext = null;
        try{
            // lastIndexOf returning -1 makes the start index 0 rather than throwing, so for a
            // non-null path the catch does not trigger in practice.
            ext = filePath.substring(filePath.lastIndexOf('.')+1);
        }
        catch (Exception ex){
            ext = null;
        }
        return ext;
    }

    private String getSelectedFileFormat(File mFile){
        return (mFile == null)?null:getSelectedFileFormat(mFile.getAbsolutePath());
    }
    private boolean isSubscribedUser(){
        return (User.type == User.Type.SUBSCRIBED);
    }

    private void initAdLoader() {
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }

    public void setToolbarTitle(String title){
        try {
            getSupportActionBar().setTitle(title);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {

        // One entry left means this pop returns to the folder list at the bottom. The title, sort
        // menu and select-all checkbox are reset to their folder-list state first.
        if(getSupportFragmentManager().getBackStackEntryCount()==1){
            if (!isFinishing()){
                setToolbarTitle(getResources().getString(R.string.select_folder));
                super.hideSortAndOrderOptionMenu();
                updateSelectAllCheck(false);
                hideAllSelectionCheck();
            }
        }
        // With no entries, super.onBackPressed finishes the activity. The shared counter in
        // MetaData is bumped just before that.
        if( getSupportFragmentManager().getBackStackEntryCount()==0 ){
            MetaData.MAIN_PAGE_ENTRY_COUNTER++;
        }

        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always saves false, so after recreation the fragments restored by the fragment manager
        // are not duplicated by permissionGrunted.
        outState.putBoolean("can_add_frag", false);
        outState.putSerializable("requested_for",requestedFor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        requestedFor = (ProcessorsFactory.ProcessorType) savedInstanceState.getSerializable("requested_for");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getResources().getString(R.string.select_folder));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }


        // This runs outside the try block, so it depends on R.id.toolbar being present in the
        // layout.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (savedInstanceState != null){
            canAddFrg = savedInstanceState.getBoolean("can_add_frag");
            requestedFor = (ProcessorsFactory.ProcessorType) savedInstanceState.getSerializable("requested_for");
        }
        else if (getIntent().getExtras() != null){
            // requestedFor must be set by now. isAudioList(), needMultiSelection and getNextIntent switch on
            // it and throw NullPointerException if it is null.
            requestedFor = (ProcessorsFactory.ProcessorType) getIntent().getExtras().get("REQUESTED_FOR");
        }
        // requestedFor is resolved above before permission handling starts, because the folder
        // list built after the grant reads it through isAudioList.
        checkPermission();
        // Non-subscribed users get the cross-promo banner loaded into R.id.ad_holder.
        if (!isSubscribedUser()) {
            initAdLoader();
        }

        initView();
    }

    private void initView() {
        previewBtn = findViewById(R.id.previewBtn);
        sendSelectedFilesBtn = findViewById(R.id.selectionActionBtn);
        multiSelectionController = findViewById(R.id.multiSelectionController);
        selectAllCheckBox = findViewById(R.id.select_all_check);

        // All three controls share this activity's onClick, which switches on the view id.
        selectAllCheckBox.setOnClickListener(this);
        previewBtn.setOnClickListener(this);
        sendSelectedFilesBtn.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void checkAndClearSelectedFiles(){
        // Reads a persisted flag from SharedPref. The selection is only cleared in merger mode
        // with a non-empty list, and only then is the flag reset, so with nothing selected it
        // stays set.
        boolean flag = SharedPref.getMergeCompleteFlag(MRFilePickerActivity.this);
        if (needMultiSelection() && flag) {
            if (selectedAudioFiles != null && selectedAudioFiles.size() > 0){
                if (selectedAudioFiles != null) selectedAudioFiles.clear();
                if (selectedItems != null) selectedItems.clear();
                updateSelectionController();
                SharedPref.updateMergeCompleteFlag(MRFilePickerActivity.this, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkAndClearSelectedFiles();
        // mKpBannerController is only created by showKPBannerAd, so each lifecycle hook checks it
        // for null before forwarding.
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerDestroy();
        }
    }

    @Override
    public void onMediaSelectionChanged(AudioFile audioFile, boolean selected) {
        if (selectedItems == null)
            selectedItems = new HashMap<>();
        if (selectedAudioFiles == null) {
            selectedAudioFiles = new ArrayList<>();
        }
        // Adds the file only when it was not already stored as true, so repeated select events for
        // one path do not add duplicates to the list.
        if (selected && (!selectedItems.containsKey(audioFile.getFilePath())||(!selectedItems.get(audioFile.getFilePath())))) {
            selectedAudioFiles.add(audioFile);
        }
        else if (!selected) {
            removeFile(audioFile);
        }
        // The flag is always written, including false on unselect, which is the state that
        // isMediaSelected and getSelectionCount read.
        selectedItems.put(audioFile.getFilePath(), selected);
        updateSelectionController();
    }

    @Override
    public void onMediaSelectionChanged(VideoFile videoFile, boolean selected) {
        // Video selections are only recorded when the map already exists. It is created only by an
        // audio selection change.
        if (selectedItems != null) {
            selectedItems.put(videoFile.getFilePath(), selected);
        }
    }

    /**
     * Removal is by object first, through contains, which uses AudioFile's equals. When that finds
     * nothing, it falls back to matching the file path, so a different instance for the same file
     * is still removed.
     */
    private synchronized void removeFile(AudioFile audioFile) {
        if (selectedAudioFiles.contains(audioFile)) {
            selectedAudioFiles.remove(audioFile);

        }
        else {
            // The return right after remove is what stops the for-each loop from advancing over a
            // list it has just changed, which would throw ConcurrentModificationException.
            for (AudioFile aFile: selectedAudioFiles) {
                if (aFile.getFilePath().equals(audioFile.getFilePath())) {
                    selectedAudioFiles.remove(aFile);
                    return;
                }
            }
        }
    }

    private void showKPBannerAd() {
        try {
            mKpBannerController = new KPBannerController.Builder(MRFilePickerActivity.this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setAdPriorityPolicy(ABNativeAdController.AD_PRIORITY_POLICY_FAN_FIRST)
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        findViewById(R.id.ad_holder).setBackgroundColor(Color.WHITE);
        new KPCrossViewController(this).loadOfflineCrossList(findViewById(R.id.ad_holder));
    }

    @Override
    public void onClick(View v) {
        String msg;
        switch (v.getId()) {
            case R.id.previewBtn :
                // Preview only shows a toast once a selection list exists. It does not open
                // anything.
                if (selectedAudioFiles == null) return;
                msg = "Previewing file list";
                break;
            case R.id.select_all_check:
                // The checkbox state has already flipped when the click arrives, so checked means
                // select all in the top fragment. The cast assumes that fragment is an
                // MRListFragment.
                if (selectAllCheckBox.isChecked()) {
                    ((MRListFragment)getCurrentFragment()).selectAllAudioFile();
                }
                else  {
                    ((MRListFragment)getCurrentFragment()).unSelectAllAudioFile();
                }
                return;
            case R.id.selectionActionBtn:
                // Merging needs at least two files, so zero or one file produces the error toast
                // shown after the switch.
                if (selectedAudioFiles == null || selectedAudioFiles.size() <= 1) {
                    //Show error
                    msg = getResources().getString(R.string.selection_less_then_two_error);
                    break;
                }
                else {
                    //initiate merge activity
                    Intent intent = new Intent(this, AudioMergeActivity.class);

                    // AudioFile is Parcelable, so the list goes through the Parcelable overload.
                    intent.putParcelableArrayListExtra("SELECTED_FILES", selectedAudioFiles);

                    intent.putExtra("requested_for", requestedFor);

                    startActivity(intent);
                    return;
                }
            default:
                return;
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    }

    private void hideProgressBar() {
        // Exceptions are swallowed, so a missing top fragment, or one of another type, leaves the
        // progress bar unchanged without failing the caller.
        try {
            ((MRListFragment)getCurrentFragment()).hideProgressBar();
        }
        catch (Exception ex) {}
    }

    private void showProgressBar() {
        try {
            ((MRListFragment)getCurrentFragment()).showProgressBar();
        }
        catch (Exception ex) {}

    }
}
