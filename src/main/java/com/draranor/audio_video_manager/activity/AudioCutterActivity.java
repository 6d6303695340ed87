/*
 * Hosts an audio editing screen with two modes. It can extract the selected range into a new saved
 * file, or remove the range by cutting out the audio before and after it and merging those parts
 * into a temporary file. Each button click sets currentProcess, and that value decides how the
 * shared callbacks react: onFileSaved, showProgressDialog, updateProgress and startProcessing all
 * switch on it. In a removal, cutPortionsFrom starts one job per part, and onTrimmingSuccess
 * counts the finished parts and then starts a FileMerger. The merged result becomes the file being
 * edited, and the old path goes on trimmedFiles for one undo step. Saving renames the current
 * temporary result to a chosen name, and ads are set up only for non-subscribed users.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPInterstitialController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.AudioCutterModule;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.Processor;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KPCrossUtils;
import com.cyvirex.promolab.MRCrossBannerController;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Implements MProcessor.MProcessListener so processors report progress, completion and failure
 * back here; clicks and the mode switch arrive through the two view listener interfaces.
 */
public class AudioCutterActivity extends AudioCutterModule implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, MProcessor.MProcessListener {
    private static final String TAG = "AUDIO_CUTTER_ACTIVITY";
    private ImageButton cutAudioBtn;
    private static ConstraintLayout rootLayout;
    /**
     * Paths of the part files made for the current removal; its size is the number of successes
     * onTrimmingSuccess waits for before merging.
     */
    private ArrayList<String> cuttedFileList;
    private FileFormatExtractor fileFormatExtractor;
    /**
     * Mirrors the mode switch: true removes the selection and keeps the rest, false extracts the
     * selection into a new file.
     */
    private boolean trimAudio;

    /**
     * Set by enableUndoBtn after a merge and cleared by disableUndoBtn; onUndoTrim restores a path
     * only while it is true.
     */
    private boolean canUndo;
    /**
     * Progress points from finished part jobs, 33 per part, used as the base of the mapped value
     * in updateProgress.
     */
    private int total;
    /**
     * Highest mapped progress reported in the current removal, so the bar never moves backwards;
     * resetFlags sets it back to zero.
     */
    private int maxProgress;
    private String outputFileLoc;
    private int successCounter;
    private Processor processor;
    /**
     * Suffix of the temporary merge output, raised after each merge so the next removal writes a
     * new file instead of overwriting the one it reads from.
     */
    private int fileNumber;
    ProcessorsFactory processorsFactory;
    private ImageButton trimAudioBtn;
    private ImageButton saveAudioBtn;
    private Switch cutAndTrimController;
    private ImageButton undoBtn;
    /**
     * Earlier versions of the file being edited. The bottom entry is the base set by clearStack,
     * and a size above one means at least one removal since then, which onSaveAudio requires.
     */
    private Stack<String> trimmedFiles;
    private String selectedAudioName;
    private String outputFileName = "output";

    /**
     * Enables the file-format error dialog in onProcessFailed; set by convertToSupportedFormat and
     * cleared by startTrimming.
     */
    private boolean makingSupportConversion;
    /**
     * Operation in progress; the callbacks below branch on it, so it must be set before any
     * processor starts.
     */
    private ProcessingState.State currentProcess;
    private KPInterstitialController mKPInterstitialController;
    private KPBannerController mKpBannerController;
    private Toolbar toolbar;

    /**
     * Resets the history to only the file now being edited, which ends undo after a save, cut or
     * conversion; does nothing before the stack exists.
     */
    private void clearStack() {
        if (trimmedFiles != null) {
            trimmedFiles.clear();
            trimmedFiles.add(selectedAudioPath);
        }
    }

    /**
     * Writes the audio outside the selection into up to two part files. Example in slider mode
     * with a 60000 maximum, start "10" and end "40": part_1 covers 0.01 to 10 and part_2 covers 40
     * to 60.
     */
    private void cutPortionsFrom(String in, String startTime, String endTime) {
        boolean canProcess = false;
        // "0.01" is what startAudioTrimming substitutes for a zero start, so a match means nothing
        // precedes the selection and no leading part is made.
        if (!startTime.equals("0.01")) {
            cuttedFileList.add(MetaData.TEMP_DIR + "part_1" + getOutputFormat());
            processor.process(new ProcessingInfo(in, MetaData.TEMP_DIR + "part_1" + getOutputFormat(),
                    "0.01", startTime));
            canProcess = true;
        }
        // The total is formatted like endTime so the string comparison below works; a slider
        // maximum of 60000 gives "60".
        String totalDuration;
        if (!sliderMode)
            totalDuration = formatTime(mMaxPos);
        else
            totalDuration = String.valueOf(mMaxPos / 1000);
        if (!endTime.equals(totalDuration)) {
            // The part names are fixed, so each removal reuses and overwrites the same part files.
            cuttedFileList.add(MetaData.TEMP_DIR + "part_2" + getOutputFormat());
            processor.process(new ProcessingInfo(in, MetaData.TEMP_DIR + "part_2" + getOutputFormat(),
                    endTime, totalDuration));
            canProcess = true;
        }
        // Calls the superclass dialog directly because this class's showProgressDialog suppresses
        // it during TRIMMING_FILE; no dialog appears when no part is needed.
        if (canProcess)
            super.showProgressDialog();
    }

    /**
     * The icon change and the canUndo reset run 100 ms later on the calling thread's looper, so
     * canUndo stays true until then.
     */
    private void disableUndoBtn() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                undoBtn.setImageResource(R.drawable.custom_at_undo_disabled_drawable);
                canUndo = false;
            }
        }, 100);
    }

    private void enableUndoBtn() {
        undoBtn.setImageResource(R.drawable.custom_at_undo_drawable);
        canUndo = true;
    }

    /**
     * The details are read only in the handler's onFailure callback, which calls updateInfo; the
     * extractor is kept in a field so updateInfo can query it.
     */
    private void getFileInformation(String filePath) {
        fileFormatExtractor = new FileFormatExtractor(this,
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);
                        updateInfo();
                    }
                });
        fileFormatExtractor.process(new ProcessingInfo(filePath, 0L));
    }

    /**
     * Schedules the banner and the interstitial separately, each after its own delay from
     * MetaData.
     */
    private void initAdLoader() {
        getHandler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                // A KP banner is requested only with a network, ads enabled and no cross promotion
                // due; otherwise the cross-promo banner fills the holder.
                if (KPUtils.isNetworkPresent(AudioCutterActivity.this) && !isAdDisabled() &&
                        !KPCrossUtils.canShowCrossPromo(AudioCutterActivity.this))
                    showKPBannerAd();
                else
                    showKPCrossPromoAd();
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
        // Obtains the shared FullScreenAd instance ahead of showFullScreenAd, unless ads are
        // disabled.
        getHandler().postDelayed(new Runnable() {
            public void run() {
                if (!isAdDisabled())
                    FullScreenAd.getInstance(AudioCutterActivity.this);
            }
        }, MetaData.INTERSTITIAL_CALL_DELAY);
    }
    /**
     * Creates the processor factory and a fresh history seeded with the current path; both start
     * methods call it again if the factory is still null.
     */
    private void initializeView() {
        cutAudioBtn = findViewById(R.id.cut_audio_btn);
        trimAudioBtn = findViewById(R.id.trim_audio_btn);
        saveAudioBtn = findViewById(R.id.save_btn);
        undoBtn = findViewById(R.id.undo_btn);
        cutAndTrimController = findViewById(R.id.audio_trimmer_switch);
        processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
        trimmedFiles = new Stack<String>();
        clearStack();
    }
    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }
    /**
     * Runs once per finished part. With two parts, the first success sets total to 33; the second
     * sets it to 66 and starts the merge. With one part, the merge starts after the first success.
     */
    private void onTrimmingSuccess() {
        successCounter++;
        total += 33;
        if (successCounter == cuttedFileList.size()) {
            currentProcess = ProcessingState.State.MERGING_FILES;
            // Changing state first sends the merge's completion to the MERGING_FILES branch of
            // onFileSaved instead of back here.
            processor = new FileMerger(this, executeBinaryResponseHandler);
            processor.process(new ProcessingInfo(cuttedFileList, outputFile));
            return;
        }
    }
    /**
     * Returns to the previous version: the current file is deleted, and outputFile points at the
     * restored path so a later save renames that file.
     */
    private void onUndoTrim() {
        pausePlayer();
        // Rebuilds the history if it was never created, seeded with the current path.
        if (trimmedFiles == null) {
            trimmedFiles = new Stack<>();
            trimmedFiles.add(selectedAudioPath);
        }
        if (canUndo && !trimmedFiles.empty()) {
            String currentPath = selectedAudioPath;
            selectedAudioPath = trimmedFiles.peek();
            outputFile = selectedAudioPath;
            trimmedFiles.pop();
            FileHandler.deleteFile(currentPath);
            resetWaveForm();
        }
        // Undo is disabled whether or not a path was restored, so only one step back is possible
        // until the next merge enables it again.
        disableUndoBtn();
    }
    private void resetFlags() {
        total = 0;
        maxProgress = 0;
        successCounter = 0;
    }
    /**
     * Makes the latest output the file being edited, keeps the old path for undo, then reloads the
     * waveform and the format details.
     */
    private void resetGui() {
        trimmedFiles.push(selectedAudioPath);
        selectedAudioPath = outputFile;
        resetWaveForm();
        extractFileFormat(selectedAudioPath);
    }
    private void resetWaveForm() {
        loadWaveViewFromFile();
    }
    /**
     * Moves the current result to the user's chosen name in the cutter's save location, with no
     * re-encoding.
     */
    private void saveAudio(String newFileName) {
        outputFileLoc = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
                newFileName, getOutputFormat());
        try {
            File file = new File(outputFile);
            // renameTo moves rather than copies, and returns false instead of throwing when the
            // move fails.
            boolean isRename = file.renameTo(new File(outputFileLoc));
            if (isRename) {
                outputFile = outputFileLoc;
                // currentProcess is SAVING_FILE here, so onFileSaved adopts the new path, retitles
                // the toolbar and registers the media entry.
                onFileSaved();
            } else
                showToast("Error saving file !");
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            if (!isFinishing())
                showErrorDialog("Failed to process file\n" +
                        "Please try again later ..." + e.getMessage());
        }
    }

    private void showFullScreenAd() {
        FullScreenAd.getInstance(this).showFullScreenAd(this);
    }
    /**
     * Builds the banner controller with AdMob and Facebook ids and a priority policy; any
     * exception during setup only leaves the holder without a KP banner.
     */
    private void showKPBannerAd() {
        try {
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder)).build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showKPCrossPromoAd()
    {
        new MRCrossBannerController(this).loadMRBannerController(findViewById(R.id.ad_holder));
    }
    /**
     * Starts a removal of the selected range. The merged result goes to a temporary path such as
     * output_2 plus the output format, and the part jobs begin in cutPortionsFrom.
     */
    private void startAudioTrimming(String newFileName) {
        if (selectedAudioPath != null) {
            File file = new File(selectedAudioPath);
            String totalStart;
            String totalEnd;
            if (!sliderMode) {
                totalStart = formatTime(mStartPos);
                totalEnd = formatTime(mEndPos);
            } else {
                // Integer division truncates, e.g. 12750 becomes "12".
                totalStart = String.valueOf(mStartPos / 1000);
                totalEnd = String.valueOf(mEndPos / 1000);
            }
            // A zero start becomes "0.01" so cutPortionsFrom recognises it and skips the leading
            // part.
            if (totalStart.equals("0.00") || totalStart.equalsIgnoreCase("0"))
                totalStart = "0.01";
            try {
                if (processorsFactory == null) {
                    initializeView();
                }
                processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.TEMP,
                        outputFileName + "_" + fileNumber, getOutputFormat());
                // Clears the counters from any earlier removal before new part jobs report.
                resetFlags();
                cuttedFileList = new ArrayList<>();
                cutPortionsFrom(file.getAbsolutePath(), totalStart, totalEnd);
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                if (!isFinishing())
                    showErrorDialog("Failed to process file\n" +
                            "Please try again later ..." + e.getMessage());
            }
        } else
            showToast("Please select a file");
    }
    /**
     * Extracts the selected range straight to a named file. Completion goes through the
     * CUTTING_FILE branch of onFileSaved, which leaves the file being edited unchanged.
     */
    private void startTrimming(String newFileName) {
        // Cleared so a failure here does not show the file-format error used for support
        // conversion.
        makingSupportConversion = false;
        if (selectedAudioPath != null) {
            File file = new File(selectedAudioPath);
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_CUTTER,
                    newFileName, getOutputFormat());
            String totalStart;
            String totalEnd;
            if (!sliderMode) {
                totalStart = formatTime(mStartPos);
                totalEnd = formatTime(mEndPos);
            } else {
                totalStart = String.valueOf(mStartPos / 1000);
                totalEnd = String.valueOf(mEndPos / 1000);
            }
            if (processorsFactory == null)
                initializeView();
            processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            try {
                processor.process(new ProcessingInfo(file.getAbsolutePath(), outputFile, totalStart, totalEnd));
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                if (!isFinishing())
                    showErrorDialog("Failed to process file\n" +
                            "Please try again later ...");
            }
        } else
            showToast("Please select a file");
    }
    /**
     * Slider-mode version of resetGui: it keeps the old path, adopts outputFile and refreshes
     * details through getFileInformation instead of reloading the waveform.
     */
    private void updateFileInfo() {
        trimmedFiles.push(selectedAudioPath);
        updateFilePath();
        getFileInformation(selectedAudioPath);
    }
    private void updateFilePath() {
        selectedAudioPath = outputFile;
    }
    /**
     * Example: a duration of 42500 shows as 42 in the text because of integer division, while
     * setFileDuration receives the full 42500.
     */
    private void updateInfo() {
        if (fileFormatExtractor == null) {
            return;
        }
        String fileFormat = fileFormatExtractor.getFileFormat();
        int fileBitRate = fileFormatExtractor.getAudioBitRate();
        long fileDuration = fileFormatExtractor.getFileDuration() / 1000;
        String fileInfo = fileFormat + ", " + fileBitRate + " kbps"
                + ", " + fileDuration + " " + getResources().getString(R.string.time_seconds);
        setFileDuration(fileFormatExtractor.getFileDuration());
        setFileInfo(fileInfo);
    }

    /**
     * Stops the running processor and deletes its output file; part files are left for
     * deleteTemporaryFile in onDestroy.
     */
    @Override
    public void cancelConversion() {
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    /**
     * Marks the state so onFileSaved makes the converted file the new base. getFileInformation
     * reads selectedAudioPath as it is when the conversion starts.
     */
    @Override
    public Processor convertToSupportedFormat() {
        currentProcess = ProcessingState.State.MAKING_SUPPORT_CONVERSION;
        makingSupportConversion = !sliderMode;
        processor = super.convertToSupportedFormat();
        getFileInformation(selectedAudioPath);
        return processor;
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    /**
     * Forced dismissals are ignored while any state other than IDEAL is active, so multi-step work
     * keeps its dialog, and a null state counts as IDEAL; onMProcessFinished calls the superclass
     * method to get past this check.
     */
    @Override
    public void dismissProgressDialog(boolean forceDismiss) {
        if (currentProcess == null)
            currentProcess = ProcessingState.State.IDEAL;
        if (forceDismiss && currentProcess != ProcessingState.State.IDEAL)
            return;
        super.dismissProgressDialog(forceDismiss);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the controls for the chosen mode and records the mode for onCutAudio.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        trimAudio = isChecked;
        if (isChecked) {
            findViewById(R.id.audioCutterController).setVisibility(View.GONE);
            findViewById(R.id.audioTrimmerController).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.audioCutterController).setVisibility(View.VISIBLE);
            findViewById(R.id.audioTrimmerController).setVisibility(View.GONE);
        }
    }

    /**
     * Both edit buttons run onCutAudio, which branches on trimAudio; the state set here tells
     * later callbacks whether the result is a named cut or a removal step.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cut_audio_btn:
                currentProcess = ProcessingState.State.CUTTING_FILE;
                onCutAudio();
                break;
            case R.id.trim_audio_btn:
                currentProcess = ProcessingState.State.TRIMMING_FILE;
                onCutAudio();
                break;
            case R.id.save_btn:
                currentProcess = ProcessingState.State.SAVING_FILE;
                onSaveAudio();
                break;
            case R.id.undo_btn:
                onUndoTrim();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cutter);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The intent's "path" and "name" extras identify the source file.
        selectedAudioPath = getIntent().getStringExtra("path");
        selectedAudioName = getIntent().getStringExtra("name");
        duration = 0L;
        extractFileFormat(selectedAudioPath);
        initAudioEditor();
        try {
            // Titles the bar with the part after the last slash, e.g. "/music/song.mp3" gives
            // "song.mp3"; if this throws, the "name" extra is used instead.
            getSupportActionBar().setTitle(selectedAudioPath.substring(selectedAudioPath.lastIndexOf('/') + 1
                    , selectedAudioPath.length()));
        } catch (Exception e) {
            getSupportActionBar().setTitle(selectedAudioName);
        }
        super.setView(findViewById(R.id.root));
        initializeView();
        cutAudioBtn.setOnClickListener(this);
        trimAudioBtn.setOnClickListener(this);
        saveAudioBtn.setOnClickListener(this);
        undoBtn.setOnClickListener(this);
        cutAndTrimController.setOnCheckedChangeListener(this);
        // Setting the switch after its listener is attached fires onCheckedChanged when the state
        // changes, opening the screen in removal mode.
        cutAndTrimController.setChecked(true);
        if (!isSubscribedUser()) {
            initAdLoader();
        }
    }

    /**
     * Checks that the editor is ready and the selection is valid, sets duration to the length of
     * the result, then asks for a file name for a cut or starts a removal right away.
     */
    public void onCutAudio() {
        super.pausePlayer();
        super.setProcessing(false);
        String errorMessage;
        // Positions are usable once slider mode is on or the waveform has loaded.
        if (sliderMode || (mWaveformView != null && mWaveformView.isInitialized())) {
            // In removal mode the selection must have positive length and must not span the whole
            // file, since removing everything would leave no part to merge.
            if (!trimAudio || (mEndPos - mStartPos > 0
                    && (mStartPos != 0 || mEndPos != mMaxPos))) {
                if (!trimAudio && mEndPos - mStartPos <= 0) {
                    errorMessage = getResources().getString(R.string.check_start_and_end_time);
                    showToast(errorMessage);
                } else {
                    if (!trimAudio) {
                        if (!sliderMode) {
                            String totalDuration = formatTime(mEndPos - mStartPos);
                            // "12.75" gives 12750.
                            duration = (long) (Double.parseDouble(totalDuration) * 1000L);
                        } else
                            duration = Long.valueOf(String.valueOf(mEndPos - mStartPos));
                        setDuration();
                        try {
                            // The suggested name is the source name without its extension; with no
                            // dot, lastIndexOf returns -1 and substring throws, so the full name
                            // is offered.
                            pickFileName(selectedAudioName.substring(0, selectedAudioName.lastIndexOf('.')),
                                    getOutputFormat(), ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                        } catch (Exception e) {
                            pickFileName(selectedAudioName, getOutputFormat(),
                                    ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
                        }

                    } else {
                        errorMessage = "number format exception";
                        try {
                            if (!sliderMode) {
                                // The kept length is the audio before the selection plus the tail
                                // after it; in slider mode, start 10000, end 40000 and maximum
                                // 60000 give 10000 + 20000 = 30000.
                                int tailLength = mMaxPos - mEndPos;
                                String totalDuration = formatTime(mStartPos + tailLength);
                                duration = (long) (Double.parseDouble(totalDuration) * 1000L);
                            } else
                                duration = Long.valueOf(String.valueOf(mStartPos + (mMaxPos - mEndPos)));
                        } catch (NumberFormatException e) {
                            showToast(errorMessage);
                            return;
                        }
                        setDuration();
                        startAudioTrimming(null);
                    }
                }
            } else {
                errorMessage = "Please make a selection to trim";
                showToast(errorMessage);
            }
        } else {
            errorMessage = getResources().getString(R.string.wait_till_the_file_loaded);
            showToast(errorMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mKpBannerController != null) {
            mKpBannerController.onBannerDestroy();
        }
        // Stores the running count of saved files, which onFileSaved raises on each save or cut.
        SharedPref.updateCounter(this, MetaData.CURRENT_COUNTER);
        // Removes leftover temporary files, including part files and unsaved merge results.
        FileHandler.deleteTemporaryFile();
    }

    /**
     * Completion handler for every operation, chosen by currentProcess; branches that break end by
     * setting the state back to IDEAL.
     */
    @Override
    public void onFileSaved() {
        switch (currentProcess) {
            case MERGING_FILES:
                // Advances the suffix so the next removal's output path differs from the file now
                // being edited.
                fileNumber++;
                enableUndoBtn();
                if (!sliderMode) {
                    resetGui();
                } else {
                    updateFileInfo();
                }

                break;
            // No break here: after adopting the saved path and title, it continues into the
            // CUTTING_FILE steps.
            case SAVING_FILE:
                updateFilePath();
                getSupportActionBar().setTitle(outputFile.substring(outputFile.lastIndexOf('/') + 1));
            case CUTTING_FILE:
                super.addMediaEntry(outputFile);
                showToast("File Saved");
                MetaData.CURRENT_COUNTER++;
                clearStack();
                checkAndShowRateUsDialog();
                disableUndoBtn();
                break;
            // resetGui switches to the converted file, and clearStack then makes it the only base
            // entry, so the original is not an undo target.
            case MAKING_SUPPORT_CONVERSION:
                resetGui();
                clearStack();
                break;
            // Returns without resetting to IDEAL because the removal continues with the next part
            // or the merge.
            case TRIMMING_FILE:
                onTrimmingSuccess();
                return;
            default:
                return;
        }
        currentProcess = ProcessingState.State.IDEAL;
    }

    /**
     * Deletes the partial output and shows any conversion error before the superclass handles the
     * failure.
     */
    @Override
    public void onMProcessFailed(boolean isCanceled, String errorReason) {
        onProcessFailed();
        super.handleProcessFailure(isCanceled, errorReason);
    }

    @Override
    public void onMProcessFinished() {
        // Forces the dialog closed through the superclass, bypassing the state check in this
        // class's dismissProgressDialog.
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mKpBannerController != null){
            mKpBannerController.onBannerPause();
        }
    }

    @Override
    public void onProcessFailed() {
        // Deletes whatever outputFile points at, which may be a partial cut or merge result.
        FileHandler.deleteFile(outputFile);
        if (makingSupportConversion && !isFinishing())
            showErrorDialog(getResources().getString(R.string.file_format_issue));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mKpBannerController != null){
            mKpBannerController.onBannerResume();
        }
        // Runs on every resume, so a change that disables ads takes effect when the user returns
        // to the screen.
        removeBannerOnAdDisable();
    }

    public void onSaveAudio() {
        // Saving needs at least one removal since the last clear and a current file that still
        // exists on disk.
        if (trimmedFiles.size() <= 1 || selectedAudioPath == null || !new File(selectedAudioPath).exists())
            showToast("Please trim audio first and then save");
        else {
            try {
                pickFileName(selectedAudioName.substring(0, selectedAudioName.lastIndexOf('.')),
                        getOutputFormat(), ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            } catch (Exception e) {
                pickFileName(selectedAudioName, getOutputFormat(),
                        ProcessorsFactory.ProcessorType.AUDIO_CUTTER);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * For non-subscribed users with ads now disabled, it tears down the KP banner and shows cross
     * promotion in its place; any exception is ignored.
     */
    public void removeBannerOnAdDisable() {
        try {
            if (!isSubscribedUser() && isAdDisabled()) {
                if(mKpBannerController != null){
                    mKpBannerController.onBannerDestroy();
                }
                ((LinearLayout) findViewById(R.id.ad_holder)).removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Left empty, so the setDuration calls in onCutAudio have no effect in this class.
     */
    @Override
    public void setDuration() {
    }

    @Override
    public void showAdOnDialog() {

    }

    /**
     * Goes straight to the superclass dialog, bypassing the state filter in showProgressDialog.
     */
    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    /**
     * Suppresses dialog requests during trimming, merging or saving; cutPortionsFrom and
     * showMProgressDialog use the superclass method to show it anyway.
     */
    @Override
    public void showProgressDialog() {
        switch (currentProcess) {
            case TRIMMING_FILE:
            case MERGING_FILES:
            case SAVING_FILE:
                return;
            default:
                super.showProgressDialog();
                return;
        }

    }

    @Override
    public void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        // getView can return null, and then the text is shown without centering.
        TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if (v != null)
            v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * Runs the step chosen by the button click with the name the user picked; only CUTTING_FILE
     * and SAVING_FILE do anything.
     */
    @Override
    public void startProcessing(String newFileName) {
        switch (currentProcess) {
            case CUTTING_FILE:
                startTrimming(newFileName);
                break;
            case SAVING_FILE:
                saveAudio(newFileName);
                break;
        }
    }

    @Override
    public void updateMProcessingState(ProcessingStatus processingStatus) {
        this.processingStatus = processingStatus;
    }

    /**
     * Passes the value through unchanged, without the stage mapping in updateProgress.
     */
    @Override
    public void updateMWorkProgress(int progress) {
        super.updateProgress(progress);
    }

    @Override
    public void updateProgress(int progress) {
        switch (currentProcess) {
            case MERGING_FILES:
            case TRIMMING_FILE:
                // Each part or merge job fills a third of the bar on top of earlier jobs: with
                // total 33, a report of 50 gives 33 + 16.5, cast to 49.
                progress = (int) (total + (progress / 100.0F) * 33);
                maxProgress = Math.max(maxProgress, progress);
                progress = maxProgress;
                break;
            case CUTTING_FILE:
            case SAVING_FILE:
                break;
        }
        super.updateProgress(progress);
    }
}
