package com.draranor.audio_video_manager.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.FileMerger;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.lormelio.videorangeslider.RangeSlider;

import java.util.ArrayList;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Cuts a range out of a video (keeps it) or trims it (drops it: VideoCutter writes the piece
 * before and the piece after the range, which are then merged). The range is picked on a
 * RangeSlider with a tick per second; the output keeps the input's format.
 */
public class VideoCutterActivity extends VideoSharedMethod implements VideoControllerDialog.Listener {

    private RangeSlider rangeSlider;
    private TextView rangeTimeTxt;
    private SwitchCompat mSwitch;
    private boolean trimVideo;
    private long videoDuration;
    private String audioBitrate;
    private String conversionSpeed;
    private int successCounter;
    private ProcessingState.State currentProcess = ProcessingState.State.IDEAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_cutter);
        super.setUpView();
        initView();
    }

    private void initView() {
        // The pieces are stream-copied in fast mode, so the output keeps the input's container.
        selectedOutputFormat = inputFilePath.substring(inputFilePath.lastIndexOf('.') + 1);
        rangeTimeTxt = findViewById(R.id.range_time_txt);
        rangeSlider = findViewById(R.id.range_slider);
        rangeSlider.setRangeChangeListener(new RangeSlider.OnRangeChangeListener() {
            @Override
            public void onRangeChange(RangeSlider view, int leftPinIndex, int rightPinIndex) {
                showRangeTime();
            }
        });
        mSwitch = findViewById(R.id.video_trimmer_switch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                trimVideo = b;
                updateBtnHint(b ? getString(R.string.trim) : getString(R.string.cut));
            }
        });
        getFileInformation();
    }

    private void getFileInformation() {
        // The probe's output (duration, audio bitrate, streams) arrives in onFailure.
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                setupRangeSlider();
            }
        });
        fileFormatExtractor.process(new ProcessingInfo(inputFilePath, getFileDuration()));
    }

    /**
     * A tick per started second, plus one for the end: a 30 s clip gets ticks 0..30.
     */
    private void setupRangeSlider() {
        videoDuration = fileFormatExtractor.getFileDuration();
        rangeSlider.setTickCount((int) ((videoDuration + 999) / 1000) + 1);
        showRangeTime();
    }

    /**
     * Tick i is i seconds; the last tick is the end of the clip.
     */
    private long getTimeOfIndex(int index) {
        return Math.min(index * 1000L, videoDuration);
    }

    private void showRangeTime() {
        rangeTimeTxt.setText(Utils.getTimeFormatStringFromMiliseconds(getTimeOfIndex(rangeSlider.getLeftIndex()))
                + " - " + Utils.getTimeFormatStringFromMiliseconds(getTimeOfIndex(rangeSlider.getRightIndex())));
    }

    @Override
    public void onConvertVideo() {
        if (videoDuration <= 0) {
            showToast(getString(R.string.wait_till_the_file_loaded));
        } else if (rangeSlider.getRightIndex() <= rangeSlider.getLeftIndex()) {
            showToast(getString(R.string.check_start_and_end_time));
        } else if (trimVideo && (rangeSlider.getLeftIndex() == 0
                || getTimeOfIndex(rangeSlider.getRightIndex()) == videoDuration)) {
            // Trimming always writes a piece before and a piece after the range.
            showToast(getString(R.string.trim_edge_msg));
        } else if (SharedPref.getVideoFastModeDialogShowStatus(this)) {
            showFastModeDialog();
        } else {
            showCutOptions();
        }
    }

    /**
     * Tells what Turbo and Default do, before the options, until "Don't show again".
     */
    private void showFastModeDialog() {
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.fast_mode_title)
                .setMessage(R.string.fast_mode_note)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showCutOptions();
                    }
                })
                .setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SharedPref.updateVideoFastModeDialogShowStatus(VideoCutterActivity.this, false);
                        showCutOptions();
                    }
                })
                .show();
    }

    private void showCutOptions() {
        showVideoController(selectedFileName, "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_CUTTER,
                fileFormatExtractor.getAudioBitRate(), true);
    }

    @Override
    public void onOptionSelected(String convertingSpeed, String bitrate, String fileName) {
        audioBitrate = bitrate;
        conversionSpeed = convertingSpeed;
        startCutting(fileName);
    }

    /**
     * Cutting passes the range's length as the cut duration; trimming passes the clip's length,
     * from which VideoCutter measures the piece after the range.
     */
    private void startCutting(String fileName) {
        super.setProcessing(false);
        long startTime = getTimeOfIndex(rangeSlider.getLeftIndex());
        long endTime = getTimeOfIndex(rangeSlider.getRightIndex());
        currentProcess = trimVideo ? ProcessingState.State.TRIMMING_FILE : ProcessingState.State.CUTTING_FILE;
        successCounter = 0;
        // The length of the result, for the progress.
        duration = trimVideo ? videoDuration - (endTime - startTime) : endTime - startTime;
        outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.VIDEO_CUTTER, fileName, "." + selectedOutputFormat);
        getProcessingFactory();
        processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.VIDEO_CUTTER);
        try {
            processor.process(new ProcessingInfo(inputFilePath, outputFile, String.valueOf(startTime),
                    String.valueOf(trimVideo ? videoDuration : endTime - startTime), String.valueOf(endTime),
                    videoDuration, currentProcess, fileFormatExtractor.getInfoMsg(), "turbo".equals(conversionSpeed),
                    String.valueOf(fileFormatExtractor.getAudioBitRate()), audioBitrate, conversionSpeed));
        } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
            currentProcess = ProcessingState.State.IDEAL;
            if (!isFinishing()) {
                showErrorDialog("Failed to process file\nPlease try again later ...");
            }
        }
    }

    /**
     * The pieces VideoCutter writes beside the output: "name1.mp4" and "name2.mp4".
     */
    private ArrayList<String> getTrimmedPieces() {
        ArrayList<String> pieces = new ArrayList<>();
        String path = outputFile.substring(0, outputFile.lastIndexOf('.'));
        String extension = outputFile.substring(outputFile.lastIndexOf('.'));
        pieces.add(path + 1 + extension);
        pieces.add(path + 2 + extension);
        return pieces;
    }

    @Override
    public void onFileSaved() {
        switch (currentProcess) {
            case TRIMMING_FILE:
                // Both pieces run at once; the merge starts when the second one is written.
                successCounter++;
                if (successCounter == 2) {
                    currentProcess = ProcessingState.State.MERGING_FILES;
                    processor = new FileMerger(this, executeBinaryResponseHandler);
                    processor.process(new ProcessingInfo(getTrimmedPieces(), outputFile));
                }
                return;
            case MERGING_FILES:
                for (String piece : getTrimmedPieces()) {
                    FileHandler.deleteFile(piece);
                }
                // falls through to report the merged file
            case CUTTING_FILE:
                currentProcess = ProcessingState.State.IDEAL;
                super.onFileSaved();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismissProgressDialog(boolean forceDismiss) {
        // A success in the middle of a trim (a piece written) keeps the dialog up.
        if (forceDismiss && currentProcess != ProcessingState.State.IDEAL) {
            return;
        }
        super.dismissProgressDialog(forceDismiss);
    }

    @Override
    public void onProcessFailed() {
        super.onProcessFailed();
        if (currentProcess == ProcessingState.State.TRIMMING_FILE || currentProcess == ProcessingState.State.MERGING_FILES) {
            for (String piece : getTrimmedPieces()) {
                FileHandler.deleteFile(piece);
            }
        }
    }

    @Override
    public void handleProcessFailure(boolean isCanceled, String message) {
        // Both pieces of a trim report a cancel or a failure; the first report is the one told.
        if (currentProcess == ProcessingState.State.IDEAL) {
            return;
        }
        currentProcess = ProcessingState.State.IDEAL;
        super.handleProcessFailure(isCanceled, message);
    }
}
