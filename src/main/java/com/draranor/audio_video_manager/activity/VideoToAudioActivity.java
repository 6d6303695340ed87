/*
 * Screen that extracts a video's audio into an audio file. On creation it builds the shared view
 * and probes the input with `FileFormatExtractor`. This class reads the probe's results only in
 * the handler's `onFailure` callback, where it records whether audio exists and marks the input's
 * codec as the fastest format. A compress switch toggles between SIMPLE encoding and advanced
 * encoding. Advanced encoding uses either a CBR bitrate list or a VBR quality list. On conversion,
 * the chosen format, encoding type, bitrate or quality, and `duration` go in a `ProcessingInfo` to
 * the multi-threaded processor. Progress, status and completion come back through the
 * `MProcessor.MProcessListener` callbacks.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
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

public class VideoToAudioActivity extends VideoSharedMethod implements MProcessor.MProcessListener {
    private SwitchCompat mSwitch;
    private ConstraintLayout encodingControllerView;
    private RadioGroup conversionTypeRadioGroup, encodingTypeRadioGroup;
    /**
     * Default position in the descending bitrate list, computed in `setupBitrateSelector`.
     */
    private int selectedBitPos;
    /**
     * Bitrate text such as "128". It is null in simple mode and until a bitrate is picked.
     */
    private String selectedBitrate;
    /**
     * Quality digit "0" to "9". It is null in simple mode and until a quality is picked.
     */
    private String selectedQuality;
    private Spinner qualityOrBitRateSelector;
    /**
     * Stays false until the probe reports, and conversion is refused while it is false.
     */
    private boolean containAudio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_to_audio);
        // Must precede `initView`, because `setupFormatSelector` uses the format spinner found by
        // the base class's `initView`.
        super.setUpView();
        initView();
        // Listeners are attached after `initView` because the radio groups are looked up there.
        conversionTypeRadioGroup.setOnCheckedChangeListener(this);
        encodingTypeRadioGroup.setOnCheckedChangeListener(this);


    }


    private void initView() {
        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        int popHeight = Utilities.dpToPx(200);
        int popOffset = popHeight * -1;
        super.customizeSpinnerPopup(qualityOrBitRateSelector, null, popHeight, popOffset);
        conversionTypeRadioGroup = findViewById(R.id.mode_selector);
        encodingTypeRadioGroup = findViewById(R.id.encoding_type);
        encodingControllerView = findViewById(R.id.encoding_controller);
        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggling the switch checks a radio button, which drives `onCheckedChanged`
                // below.
                if (b) {
                    conversionTypeRadioGroup.check(R.id.advance_conversion);
                } else {
                    conversionTypeRadioGroup.check(R.id.simple_conversion);
                }
                // In advanced mode no format is marked fastest. In simple mode the probed codec is
                // marked, or nothing is marked if no probe exists yet.
                updateFormatSelector(b ?
                        null : fileFormatExtractor != null ? fileFormatExtractor.getFileFormat() : null);

            }
        });
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);

        // Starts in simple mode, matching the switch's initial off state.
        encodingType = EncodingType.SIMPLE;

        // The mode radio group stays hidden; the switch is its only control.
        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        // The first list has no fastest mark because `defaultFormat` is still null.
        setupFormatSelector(getVideoToAudioFormats());
        getFileInformation();
    }

    private void getFileInformation() {
        fileFormatExtractor = new FileFormatExtractor(this, new ExecuteBinaryResponseHandler() {

            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                // `containAudio` is set before the list is rebuilt with the probed codec.
                checkIfItContainsAudio();
                updateFormatSelector(fileFormatExtractor.getFileFormat());
            }
        });
        // The probe runs asynchronously on the input path with the file's duration.
        fileFormatExtractor.process(new ProcessingInfo(inputFilePath, getFileDuration()));
    }

    private void checkIfItContainsAudio() {
        containAudio = fileFormatExtractor.hasAudio();

    }


    private void updateFormatSelector(String defaultFormat) {
        super.setDefaultFormat(defaultFormat);
        super.setupFormatSelector(getVideoToAudioFormats());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        String updateText;
        switch (checkedId) {
            case R.id.simple_conversion:
                // Resetting checks `radio_cbr`, which can re-enter this method and set CBR.
                // Setting SIMPLE afterwards keeps simple mode.
                hideAndResetEncoderController();
                encodingType = EncodingType.SIMPLE;
                return;
            case R.id.advance_conversion:
                // Falls into the CBR case, so switching to advanced mode always starts with the
                // bitrate list.
                showEncodingController();
                // falls through to set up the CBR bitrate selector
            case R.id.radio_cbr:
                encodingType = EncodingType.CBR;
                setupBitrateSelector();
                updateText = "Bitrate";
                break;
            case R.id.radio_vbr:
                encodingType = EncodingType.VBR;
                setupQualitySelector();
                updateText = "Quality";
                break;

            default:
                // Unknown ids change nothing, including the hint text.
                return;
        }
        updateQualityOrBitrateTextHint(updateText);
    }

    /**
     * Clears both values so a simple conversion sends null bitrate and quality.
     */
    private void hideAndResetEncoderController() {
        selectedBitrate = null;
        selectedQuality = null;
        hideEncodingController();
        resetEncodingController();
    }

    private void resetEncodingController() {
        encodingTypeRadioGroup.check(R.id.radio_cbr);
    }

    private void hideEncodingController() {
        encodingControllerView.setVisibility(View.GONE);
    }

    private void setupQualitySelector() {
        final ArrayList<String> qualityOptionList = new ArrayList<>();
        String option;
        // Labels are "0" to "9", with HIGH, MEDIUM and LOW added to 0, 5 and 9. The stored value
        // is the position, so "5\nMEDIUM" gives "5".
        for (int i = 0; i < 10; i++) {
            option = String.valueOf(i);
            switch (i) {
                case 0:
                    option += "\nHIGH";
                    break;
                case 5:
                    option += "\nMEDIUM";
                    break;
                case 9:
                    option += "\nLOW";
                    break;
                default:
                    break;
            }
            qualityOptionList.add(option);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.single_textview_saveoption, qualityOptionList);
        qualityOrBitRateSelector.setAdapter(adapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedQuality = String.valueOf(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected, quality 0, the one labelled HIGH, is used.
                selectedQuality = String.valueOf(0);
            }
        });
    }

    private void showEncodingController() {
        encodingControllerView.setVisibility(View.VISIBLE);
    }

    private void updateQualityOrBitrateTextHint(String updateText) {
        TextView hintTxt = findViewById(R.id.qualityOrbitrateHint);
        hintTxt.setText(updateText);
    }

    private void setupBitrateSelector() {
        final ArrayList<String> bitrateList = new ArrayList<>();
        int bitrate;
        int[] bitRates = new int[]{32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        selectedBitPos = 0;
        // Finds the highest ascending index whose bitrate is at most the input's audio bitrate. It
        // stays 0 when there is no probe or the input is below 32.
        if (fileFormatExtractor != null) {
            for (int i = 0; i < bitRates.length; i++) {
                if (bitRates[i] <= fileFormatExtractor.getAudioBitRate()) {
                    selectedBitPos = i;
                } else {
                    break;
                }
            }
        }

        // Halves that index and maps it into the descending list, where position k holds
        // `bitRates[12 - k]`. For an input of 128: index 7, 7/2 = 3, position 12 - 3 = 9, which
        // shows 64. An input of 320 gives position 6, which shows 112.
        selectedBitPos = bitRates.length - 1 - (selectedBitPos / 2);

        for (int index = bitRates.length - 1; index >= 0; index--) {
            bitrate = bitRates[index];
            bitrateList.add(String.valueOf(bitrate));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.single_textview_saveoption, bitrateList);
        qualityOrBitRateSelector.setAdapter(adapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedBitrate = bitrateList.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Restores the computed default instead of leaving the bitrate unset.
                qualityOrBitRateSelector.setSelection(selectedBitPos);
            }
        });
        // Applies the default now, which reports `selectedBitrate` through `onItemSelected`.
        qualityOrBitRateSelector.setSelection(selectedBitPos);
    }


    @Override
    public void updateMProcessingState(ProcessingStatus processingState) {
        // Mirrors the processor's state into the shared `processingStatus` that `cancelConversion`
        // also resets.
        processingStatus = processingState;
    }

    @Override
    public void updateMWorkProgress(int progress) {
        super.updateProgress(progress);
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void onMProcessFinished() {
        // The dialog is dismissed with `true` before the file is registered and the user is told.
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    public void onConvertVideo() {
        // Without an audio stream only an error toast is shown.
        if (containAudio) {
            try {
                // "clip.mp4" with "mp3" selected gives "clip" and ".mp3". A name without a dot
                // makes `substring` throw, so the full name is kept.
                String baseName = selectedFileName.substring(0, selectedFileName.lastIndexOf('.'));
                pickFileName(baseName, "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            } catch (Exception e) {
                pickFileName(selectedFileName, "." + selectedOutputFormat, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO);
            }
        } else {
            showToast(getResources().getString(R.string.no_audio_error));
        }
    }

    @Override
    public void showAdOnDialog() {
        super.setAdOnDialog(true);
    }

    @Override
    public void startProcessing(String newFileName) {
        startConversion(newFileName);
    }

    private void startConversion(String newFileName) {
        if (inputFilePath != null) {
            isSubscribedUser();
            File file = new File(inputFilePath);
            // The output path is built from the processor type, the chosen name and the selected
            // extension.
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO, newFileName, "." + selectedOutputFormat);
            getProcessingFactory();
            // Stored in the field so `cancelConversion` can stop this run.
            processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
            try {
                // `duration` was set by the convert button handler, and bitrate and quality are
                // null unless advanced mode chose them.
                processor.process(new ProcessingInfo(file.getAbsolutePath(), outputFile, selectedBitrate, selectedQuality,
                        encodingType, ProcessorsFactory.ProcessorType.VIDEO_TO_AUDIO, duration));
            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                if (!isFinishing())
                    showErrorDialog("Failed to process file\nPlease try again later ...");
            }

        } else {
            // Reached when `inputFilePath` is null; no processor is created.
            showToast("Please select a file");
        }
    }


}
