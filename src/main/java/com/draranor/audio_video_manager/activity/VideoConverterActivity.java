/*
 * Converts or compresses one chosen video into another container format through the
 * video-converter processor. At start a format extractor probes the input; its failure callback is
 * where the source height is read and the resolution spinner is filled. Tapping convert opens a
 * controller dialog whose onOptionSelected supplies speed and audio bitrate and starts the job,
 * while progress, state and completion come back through the MProcessListener callbacks. The mode
 * lives in encodingType, which the compress switch toggles, and publishResult reports saved space
 * only in compress mode.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
import com.draranor.audio_video_manager.processorFactory.MProcessor;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.io.File;
import java.util.ArrayList;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

public class VideoConverterActivity extends VideoSharedMethod implements VideoControllerDialog.Listener, MProcessor.MProcessListener {

    private ConstraintLayout resolutionController;
    private SwitchCompat mSwitch;
    private Spinner resolutionSelector;
    private VideoControllerDialog customControllerDialog;
    /**
     * Height digits without the trailing "P", such as "480"; null until the spinner reports a
     * selection.
     */
    private String selectedOutputResolution;
    private String audioBitrate;
    private int originalAudioBitrate;
    /**
     * Source height as text, passed to the processor next to the chosen height.
     */
    private String originalResolution;
    private String conversionSpeed;
    private FileFormatExtractor fileFormatExtractor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_converter);
        super.setUpView();
        initView();

    }


    @Override
    public void onMProcessFinished() {
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    public void updateMWorkProgress(int progress) {
        super.updateProgress(progress);
    }

    private void initView() {
        // Convert is the default; only the switch changes it to compress.
        encodingType = EncodingType.CONVERT;
        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Compress needs a target height. Unchecking here fires this listener again
                    // with false, which sets CONVERT.
                    if (selectedOutputResolution == null) {
                        mSwitch.setChecked(false);
                        showToast(getResources().getString(R.string.resolution_low_msg));
                    } else encodingType = EncodingType.COMPRESS;
                }
                else encodingType = EncodingType.CONVERT;
            }
        });

        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);

        updateHint("Convert To");

        updateBtnHint("Convert");

        setupFormatSelector(getVideoToVideoFormats());

        resolutionController = findViewById(R.id.resolution_controller);
        resolutionSelector = findViewById(R.id.resolution_selector);
        resolutionController.setVisibility(View.VISIBLE);
        // Starts probing the input; the resolution spinner is filled later from the extractor
        // callback.
        getFileInformation();
    }

    private void getFileInformation() {
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {

            // Only onFailure is overridden, and it is where the probed height is read.
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                showVideoHeightAndWidth();
            }
        });
        // Duration comes from the base class's getFileDuration.
        fileFormatExtractor.process(new ProcessingInfo(inputFilePath, getFileDuration()));
    }

    /**
     * The standard heights at or below sourceHeight are listed from largest
     * to smallest, with the source height first and only once. Example: 700 gives [700P, 640P,
     * 480P, 360P, 320P, 240P]. 720 gives [720P, 640P, 480P, ...]. 200 gives only [200P]. The list
     * is never empty.
     */
    public ArrayList<String> getAvailableResolutionOption(int sourceHeight) {
        final int[] RESOLUTION_HEIGHT = {240, 320, 360, 480, 640, 720, 960, 1080};
        // Becomes true once the source height is represented, either added ahead of the first
        // smaller standard or matched exactly by one.
        boolean originalKnown = false;
        ArrayList<String> availableResolutionList = new ArrayList<>();
        for (int i = RESOLUTION_HEIGHT.length - 1; i >= 0; i--) {
            if (RESOLUTION_HEIGHT[i] <= sourceHeight) {
                if (RESOLUTION_HEIGHT[i] != sourceHeight) {
                    if (!originalKnown) {
                        originalKnown = true;
                        availableResolutionList.add(String.valueOf(sourceHeight) + "P");
                    }
                } else {
                    // On an exact match the standard entry itself stands for the source, so 720
                    // adds 720P only once, at the add below.
                    originalKnown = true;
                }
                availableResolutionList.add(RESOLUTION_HEIGHT[i] + "P");
            }
        }

        // Reached only when the source is below 240, so the list has its single entry.
        if (!originalKnown) availableResolutionList.add(String.valueOf(sourceHeight) + "P");

        return availableResolutionList;
    }


    private void showVideoHeightAndWidth() {
        fileFormatExtractor.getFileDuration();
        // Index 1 holds the height that the options are built from; Integer.valueOf throws
        // NumberFormatException on non-numeric text.
        String[] resolutionArray = fileFormatExtractor.getVideoResolution();
        Integer.valueOf(resolutionArray[0]);
        int height = Integer.valueOf(resolutionArray[1]);

        ArrayList<String> availableResolutionList = getAvailableResolutionOption(height);

        setupResolutionSelector(availableResolutionList);
        originalResolution = String.valueOf(height);

    }


    public void setupResolutionSelector(ArrayList<String> resolutionList) {
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.single_textview_saveoption, resolutionList);

        resolutionSelector.setAdapter(adapter);
        resolutionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOutputResolution = resolutionList.get(position);
                // Cuts from the last 'P', so "480P" becomes "480".
                selectedOutputResolution = selectedOutputResolution.substring(0, selectedOutputResolution.lastIndexOf('P'));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, falls back to the last and smallest entry.
                selectedOutputResolution = resolutionList.get(resolutionList.size() - 1);
                selectedOutputResolution = selectedOutputResolution.substring(0, selectedOutputResolution.lastIndexOf('P'));
            }
        });
        // The popup gets 50 dp per entry, capped at 200 dp: 3 entries give 150 dp, 6 give 200 dp.
        // The value is passed along with its negation.
        int downSpin = Utilities.dpToPx(resolutionList.size() * 50);
        int downSpinLimit = Utilities.dpToPx(200);
        downSpin = Math.min(downSpin, downSpinLimit);

        super.customizeSpinnerPopup(resolutionSelector, null, downSpin, -1 * downSpin);

    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    @Override
    public void startProcessing(String fileName) {
        startConversion(fileName);
    }


    @Override
    public void updateMProcessingState(ProcessingStatus processingStatus) {
        this.processingStatus = processingStatus;
    }

    @Override
    public void onConvertVideo() {
        // Stream copy is offered only in convert mode and for formats outside this list, compared
        // ignoring case; compress mode always re-encodes.
        boolean canCopyCodec = encodingType == EncodingType.CONVERT
                && !selectedOutputFormat.equalsIgnoreCase("flv")
                && !selectedOutputFormat.equalsIgnoreCase("mpeg")
                && !selectedOutputFormat.equalsIgnoreCase("vob")
                && !selectedOutputFormat.equalsIgnoreCase("mts")
                && !selectedOutputFormat.equalsIgnoreCase("mpg")
                && !selectedOutputFormat.equalsIgnoreCase("wmv");
        // The extension gets its dot here because the format holds only the bare name.
        showVideoController(selectedFileName, "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER,
                fileFormatExtractor.getAudioBitRate(), canCopyCodec);
    }


    private void startConversion(String fileName) {
        // Processing is marked off before the new job is set up.
        super.setProcessing(false);
        if (inputFilePath != null) {
            isSubscribedUser();
            File inputFile = new File(inputFilePath);

            // The output path is built from the processor type, the chosen name and the dotted
            // extension.
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, fileName, "." + selectedOutputFormat);

            getProcessingFactory();
            processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.VIDEO_CONVERTER);
            // The bitrate is read again at start, so the value sent matches the extractor's state
            // at this moment.
            originalAudioBitrate = fileFormatExtractor.getAudioBitRate();
            try {
                // Native load failures, NoClassDefFoundError and UnsatisfiedLinkError, are caught
                // next to exceptions, and the error dialog is skipped if the screen is finishing.
                processor.process(new ProcessingInfo(inputFile.getAbsolutePath(), outputFile,
                        String.valueOf(originalAudioBitrate),
                        audioBitrate, null,
                        originalResolution, selectedOutputResolution, encodingType, ProcessorsFactory.ProcessorType.VIDEO_CONVERTER, duration,
                        fileFormatExtractor.getInfoMsg(), conversionSpeed));
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                if (!isFinishing()) {
                    showErrorDialog("Failed to process file\nPlease try again later ...");
                }
            }
        } else
            showToast("Please select a file");
    }


    /**
     * File.length() gives 0 for a missing file, so a missing output counts as 0 bytes.
     */
    private long getFileSize(String path) {
        File file = new File(path);
        return file.length();
    }

    @Override
    public void showAdOnDialog() {

    }

    @Override
    public void publishResult() {
        if (encodingType == EncodingType.COMPRESS) {
            long originalFileSize = getFileSize(inputFilePath);
            long outputFileSize = getFileSize(outputFile);
            // Example: 50 MB in and 30 MB out gives 20 MB, which is reported only when the output
            // is smaller than the input.
            long reducedFileSize = originalFileSize - outputFileSize;
            if (outputFileSize < originalFileSize)
                super.publishCompressionResult(Utilities.getFileSize(reducedFileSize));
        }

    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    /**
     * The dialog's values are stored before startConversion reads them; startProcessing starts
     * with whatever values were stored before, null if none.
     */
    @Override
    public void onOptionSelected(String convertingSpeed, String bitrate, String fileName) {
        audioBitrate = bitrate;
        conversionSpeed = convertingSpeed;
        startConversion(fileName);
    }
}
