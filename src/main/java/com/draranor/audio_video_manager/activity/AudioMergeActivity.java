/*
 * Merges several audio files into one: the list comes in through the launching intent, is shown in
 * a drag-to-reorder list, and is written in the format picked in a spinner. onCreate sets up the
 * toolbar and views, the format spinner, the intent data and then the list, in that order. The
 * merge button asks the base class for a file name, startProcessing then runs mergeAudio, and the
 * save, fail and cancel callbacks all act on the shared inherited outputFile. Users who are not
 * subscribed get a banner or cross-promo ad after a delay, and a full-screen ad is also prepared
 * unless ads are disabled.
 */
package com.draranor.audio_video_manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.draranor.audio_video_manager.ItemTouchHelper.SimpleItemTouchHelperCallback;
import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.adapter.MRRecyclerAdapter;
import com.draranor.audio_video_manager.model.AudioFile;
import com.draranor.audio_video_manager.module.AlertDialogModule;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.util.ArrayList;
import java.util.List;

public class AudioMergeActivity extends AlertDialogModule implements MRRecyclerAdapter.OnStartDragListener {
    private ArrayList<AudioFile> selectedFiles;
    private LinearLayoutManager layoutManager;
    private ItemTouchHelper mItemTouchHelper;
    private ImageButton mMergeBtn;
    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private Spinner formatSelector;
    private String selectedOutputFormat;
    private Spinner qualityOrBitRateSelector;
    private Processor processor;
    private long totalDuration;
    private KPBannerController mKpBannerController;

    /**
     * Fills the field that setUpRecyclerView hands to the adapter and that the merge button
     * checks, so it must run before both.
     */
    private void getDataFromIntent() {
        Intent intent = getIntent();
        selectedFiles = intent.getParcelableArrayListExtra("SELECTED_FILES");
    }

    private void initAdLoader() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Load banner ads
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                // A regular banner is requested only when a network is present, ads are not
                // disabled and no cross promo can be shown; in every other case the cross-promo
                // banner fills the holder.
                if (KPUtils.isNetworkPresent(AudioMergeActivity.this) && !isAdDisabled() && !KPCrossUtils.canShowCrossPromo(AudioMergeActivity.this))
                    showKPBannerAd();
                else showKPCrossPromoAd();
                // Load full screen ad
                if (!isAdDisabled())
                    FullScreenAd.getInstance(AudioMergeActivity.this);
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
    }

    //init the views
    private void initView() {
        // Assigns mRecyclerView, which setUpRecyclerView and mergeAudio both read, so this must
        // run first.
        mRecyclerView = findViewById(R.id.recyclerView);
        mMergeBtn = findViewById(R.id.merge_btn);
        toolbar = findViewById(R.id.toolBar);
        if (!isSubscribedUser()) {
            initAdLoader();
        }

        mMergeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMergeBtnClicked();
            }
        });

        formatSelector = findViewById(R.id.format_selector);
        int popHeight = Utilities.dpToPx(200);
        // A negative offset of the popup's own height makes the list open above the spinner. For
        // example, 200 dp at density 2 gives popHeight 400 px and popOffset -400.
        int popOffset = -1 * popHeight;
        super.customizeSpinnerPopup(formatSelector, formatSelector, popHeight, popOffset);
        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        super.customizeSpinnerPopup(qualityOrBitRateSelector, null, popHeight, popOffset);

    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    private void mergeAudio(String outFileName) {

        super.setProcessing(false);
        // The path is built from the merger type, the chosen name and a dot-prefixed extension,
        // e.g. "merged_audio" with format "mp3" ends in ".mp3".
        this.outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_MERGER,
                outFileName, '.' + selectedOutputFormat);
        this.processor = new FileMerger(this, executeBinaryResponseHandler);
        ArrayList<String> audioFiles = new ArrayList<>();
        // Reads the adapter's list rather than the intent field (the local name hides the field),
        // so paths are taken in whatever order the adapter returns them.
        MRRecyclerAdapter adapter = (MRRecyclerAdapter) mRecyclerView.getAdapter();
        ArrayList<AudioFile> selectedFiles = adapter.getSelectedFiles();
        // Reset before summing so a second merge in the same activity does not add to the previous
        // total; e.g. clips of 30000 and 45000 ms give 75000.
        totalDuration = 0;
        for (AudioFile selectedFile : selectedFiles) {
            audioFiles.add(selectedFile.getFilePath());
            totalDuration += selectedFile.getDurationInMillis();
        }
        // Copies the summed length into the inherited duration before processing starts.
        setDuration();
        ((FileMerger) processor).process(audioFiles, this.outputFile,
                ProcessorsFactory.ProcessorType.AUDIO_MERGER);

    }

    private void onMergeBtnClicked() {
        // A null list or a single file shows the error toast instead, because a merge needs at
        // least two inputs.
        if (selectedFiles != null && selectedFiles.size() > 1) {
            // Suggests "merged_audio" as the default name with the current extension; the chosen
            // name comes back through startProcessing.
            super.pickFileName("merged_audio", "." + selectedOutputFormat,
                    ProcessorsFactory.ProcessorType.AUDIO_MERGER);
        } else {
            showToast(getString(R.string.selection_less_then_two_error));
        }

    }

    private void setUpRecyclerView() {
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter registers this activity as its drag listener, so onStartDrag receives drag
        // starts from the list rows.
        MRRecyclerAdapter adapter = new MRRecyclerAdapter(this);
        adapter.setFiles(selectedFiles);
        adapter.registerListener(this);
        mRecyclerView.setAdapter(adapter);
        // The callback wraps the adapter so drag gestures handled by ItemTouchHelper reach it;
        // mItemTouchHelper exists only after this runs, and onStartDrag relies on it.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        if (Utilities.canShowGuideDialog(this)) {
            Utilities.showGuideDialog(this);
        }
    }

    private void setupFormatSelector() {
        final List<String> formats = new ArrayList<>();
        formats.add("mp3");
        formats.add("wav");
        formats.add("aac");
        formats.add("ogg");
        formats.add("ac3");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(adapter);

        // selectedOutputFormat stays null until the spinner reports a selection; if it reports
        // nothing selected, index 0 ("mp3") is used.
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                AudioMergeActivity.this.selectedOutputFormat = formats.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                AudioMergeActivity.this.selectedOutputFormat = formats.get(0);
            }
        });
    }

    private void showKPBannerAd() {
        // Any failure while building or requesting the banner is printed and swallowed, leaving
        // mKpBannerController null, which onResume checks for.
        try {
            KPBannerController.Builder builder = new KPBannerController
                    .Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder));
            mKpBannerController = builder.build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showKPCrossPromoAd() {
        MRCrossBannerController crossBannerController = new MRCrossBannerController(this);
        crossBannerController.loadMRBannerController(findViewById(R.id.ad_holder));
    }

    @Override
    public void cancelConversion() {
        // processor is assigned only in mergeAudio, so this relies on a merge having started; the
        // partial output is then deleted and the status reset to IDEAL.
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_merge);
        // A missing toolbar or action bar throws NullPointerException here, which is printed and
        // ignored.
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setToolbarTitle(getResources().getString(R.string.selected_files_txt));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioMergeActivity.this.onBackPressed();
            }
        });
        // The steps must keep this order: the views come first, getDataFromIntent fills
        // selectedFiles, and only then can setUpRecyclerView pass the list to the adapter.
        initView();
        setupFormatSelector();
        getDataFromIntent();

        setUpRecyclerView();
    }

    @Override
    public void onFileSaved() {
        super.addMediaEntry(outputFile);
        // Increments the shared counter once for each saved file before the rate-us check runs.
        MetaData.CURRENT_COUNTER++;
        showToast("File Saved");
        checkAndShowRateUsDialog();
        // Stores in shared preferences that a merge has completed.
        SharedPref.updateMergeCompleteFlag(this, true);
    }

    @Override
    public void onProcessFailed() {
        // Removes the incomplete output file so a failed merge leaves nothing behind.
        FileHandler.deleteFile(outputFile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null)
            mKpBannerController.onBannerResume();
        // Runs on every resume, so a banner shown while ads were enabled is removed after they are
        // disabled.
        removeBannerOnAdDisable();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void removeBannerOnAdDisable() {
        try {
            // Only applies to users who are not subscribed and have ads disabled: the banner is
            // destroyed, the holder is cleared and the cross-promo banner replaces it; any
            // exception is ignored.
            if (!isSubscribedUser() && isAdDisabled()) {
                if (mKpBannerController != null)
                    mKpBannerController.onBannerDestroy();
                LinearLayout bannerHolder = (findViewById(R.id.ad_holder));
                bannerHolder.removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    @Override
    public void setDuration() {
        // Copies the total computed in mergeAudio into the inherited duration field.
        this.duration = totalDuration;
    }

    /**
     * If there is no action bar, the failure is printed and the title stays unchanged.
     */
    public void setToolbarTitle(String title) {
        try {
            getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void startProcessing(String newFileName) {
        // A null name, such as from a dismissed name prompt, starts no merge.
        if (newFileName != null)
            mergeAudio(newFileName);
    }
}
