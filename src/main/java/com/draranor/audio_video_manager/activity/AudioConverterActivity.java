/*
 * Converts the current input audio file to a chosen format, either as a simple conversion or with
 * a CBR bitrate or VBR quality setting. onCreate sets up the toolbar, player, views and format
 * list before it attaches the radio-group and button listeners, so every field those listeners
 * touch already exists. The compress switch checks buttons in a hidden mode group, and
 * onCheckedChanged turns each check into an encodingType and rebuilds the second spinner. The
 * spinner listeners store the format, bitrate or quality, and startConversion packs them into a
 * ProcessingInfo for a processor from ProcessorsFactory. MProcessListener callbacks then drive
 * progress, status, output cleanup and the saved-file steps, while ads load only for users who are
 * not subscribed.
 */
package com.draranor.audio_video_manager.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.FullScreenAd;
import com.draranor.audio_video_manager.adController.KPBannerController;
import com.draranor.audio_video_manager.adController.KPInterstitialController;
import com.draranor.audio_video_manager.adController.KPUtils;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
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

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

public class AudioConverterActivity extends MusicPlayerModule implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, MProcessor.MProcessListener {
    private Toolbar toolbar;
    /**
     * SIMPLE until a radio check selects CBR or VBR, and passed unchanged into ProcessingInfo.
     */
    private EncodingType encodingType;
    private RadioGroup conversionTypeRadioGroup;
    private RadioGroup encodingTypeRadioGroup;
    private Spinner formatSelector;
    private Spinner qualityOrBitRateSelector;
    private ImageButton convertBtn;
    /**
     * Index into the descending bitrate list, used both as the initial selection and when the
     * spinner reports nothing selected.
     */
    private int selectedBitPos;
    /**
     * Each of these three stays null until its spinner reports a selection, and the bitrate and
     * quality are cleared when simple mode is chosen.
     */
    private String selectedOutputFormat;
    private String selectedBitrate;
    private String selectedQuality;
    private String selectedFileName;
    private SwitchCompat mSwitch;
    private ConstraintLayout encodingControllerView;
    private FileFormatExtractor fileFormatExtractor;
    private ProcessorsFactory processorsFactory;
    private Processor processor;
    private KPBannerController mKpBannerController;
    private KPInterstitialController mKPInterstitialController;

    /**
     * Runs FileFormatExtractor on the input path and duration; the audio bitrate it reports later
     * sets the default in setupBitrateSelector.
     */
    private void getFileInformation(){
        fileFormatExtractor = new FileFormatExtractor(this,
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String errorMessage) {
                        super.onFailure(errorMessage);
                    }
                });

        // inputFilePath and getFileDuration come from the base class; this runs inside initView,
        // after initMediaPlayer in onCreate.
        fileFormatExtractor.process(new ProcessingInfo(inputFilePath, getFileDuration()));

    }


    private void hideAndResetEncoderController(){
        selectedBitrate = null;
        selectedQuality = null;
        hideEncodingController();
        // Re-checks the CBR button; if that changes the group's checked button, RadioGroup also
        // reports it to onCheckedChanged.
        resetEncodingController();


    }

    private void hideEncodingController(){
        encodingControllerView.setVisibility(View.GONE);
    }

    /**
     * Posts two delayed tasks on the base handler: a banner after BANNER_AD_CALL_DELAY and an
     * interstitial after INTERSTITIAL_CALL_DELAY. onCreate calls this only for users who are not
     * subscribed.
     */
    private void initAdLoader() {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                // The own banner needs a network, ads enabled and no cross promo available; if any
                // of these fails, the cross-promo banner fills ad_holder instead.
                if (KPUtils.isNetworkPresent(AudioConverterActivity.this) && !isAdDisabled() &&
                        !KPCrossUtils.canShowCrossPromo(AudioConverterActivity.this))
                    showKPBannerAd();
                else {
                    showKPCrossPromoAd();
                }
            }
        }, MetaData.BANNER_AD_CALL_DELAY);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getInstance is called only for what it does on creation, and the returned
                // instance is not kept.
                if (!isAdDisabled())
                    FullScreenAd.getInstance(AudioConverterActivity.this);
            }
        }, MetaData.INTERSTITIAL_CALL_DELAY);
    }

    private void initView() {

        formatSelector = findViewById(R.id.format_selector);
        // dPx is 200 dp in pixels, passed with its negative to the base class's popup
        // customisation for both spinners.
        int dPx = Utilities.dpToPx(200);
        super.customizeSpinnerPopup(formatSelector, formatSelector, dPx, -1*dPx);

        qualityOrBitRateSelector = findViewById(R.id.quality_or_bitrate);
        super.customizeSpinnerPopup(qualityOrBitRateSelector, null, dPx, -1*dPx);
        conversionTypeRadioGroup = findViewById(R.id.mode_selector);
        encodingTypeRadioGroup = findViewById(R.id.encoding_type);
        convertBtn = findViewById(R.id.convert_btn);
        encodingControllerView = findViewById(R.id.encoding_controller);
        mSwitch = findViewById(R.id.compress_switch);
        mSwitch.setVisibility(View.VISIBLE);
        // The switch only checks buttons in the mode group, so every mode change still reaches
        // onCheckedChanged.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    conversionTypeRadioGroup.check(R.id.advance_conversion);
                } else {
                    conversionTypeRadioGroup.check(R.id.simple_conversion);
                }
            }
        });
        // The mode group stays active but hidden, with the switch as its only visible control.
        findViewById(R.id.mode_selector).setVisibility(View.GONE);
        findViewById(R.id.switchHint).setVisibility(View.VISIBLE);

        // The "name" extra becomes the toolbar title and the base of the default output name.
        selectedFileName = getIntent().getStringExtra("name");
        // Created here; startConversion builds a new one only if this is null.
        processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
        encodingType = EncodingType.SIMPLE;

        getFileInformation();
        getSupportActionBar().setTitle(selectedFileName);


    }

    private boolean isSubscribedUser() {
        return User.type == User.Type.SUBSCRIBED;
    }

    /**
     * Pauses playback, refreshes duration, then offers a name without the old extension. For
     * "song.mp3" with aac chosen, it passes "song" and ".aac". A name with no dot makes
     * lastIndexOf return -1, substring(0, -1) throws, and the catch passes the whole name, so
     * "song" gives "song" and ".aac".
     */
    private void onConvertAudio() {
        super.pausePlayer();
        duration = getFileDuration();
        try {
            String selectedName = selectedFileName.substring(0,selectedFileName.lastIndexOf('.'));
            pickFileName(selectedName, "."+selectedOutputFormat, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        } catch (Exception e){
            pickFileName(selectedFileName, "."+selectedOutputFormat, ProcessorsFactory.ProcessorType.AUDIO_CONVERTER);
        }
    }

    private void resetEncodingController(){
        encodingTypeRadioGroup.check(R.id.radio_cbr);
    }

    /**
     * Picks a default bitrate from the source. The loop keeps the index of the largest entry not
     * above the source bitrate, then the position is mapped into the descending list. For a source
     * of 128, the loop stops at 160 with index 7, and 12 - 7/2 = 9, which is "64" in the list 320,
     * 256, … 64. A source below 32, or no extractor, leaves index 0 and gives position 12, "32". A
     * source of 320 or more gives 12 - 6 = 6, "112".
     */
    private void setupBitrateSelector() {
        ArrayList<String> bitrates = new ArrayList<>();
        final int[] bitRatesArr = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        selectedBitPos = 0;
        if (fileFormatExtractor != null)
            for (int i = 0; i < bitRatesArr.length; ++i) {
                if (bitRatesArr[i] > fileFormatExtractor.getAudioBitRate())
                    break;
                selectedBitPos = i;
            }

        // default position in the descending list, based on half the source bitrate's index
        selectedBitPos = bitRatesArr.length - 1 - selectedBitPos / 2;
        // Reversed so the list shows the highest bitrate first.
        for (int i = bitRatesArr.length - 1; i >= 0; --i)
            bitrates.add(String.valueOf(bitRatesArr[i]));
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.single_textview_saveoption, bitrates);
        qualityOrBitRateSelector.setAdapter(arrayAdapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the label itself, for example "192", as the bitrate string.
                selectedBitrate = bitrates.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Restores the computed default instead of leaving no bitrate selected.
                qualityOrBitRateSelector.setSelection(selectedBitPos);
            }
        });
        qualityOrBitRateSelector.setSelection(selectedBitPos);
    }

    private void setupFormatSelector() {

        final ArrayList<String> formats = new ArrayList<>();
        // The chosen string becomes the output extension, so "flac" gives ".flac" in
        // onConvertAudio and startConversion.
        formats.add("mp3");
        formats.add("aac");
        formats.add("ac3");
        formats.add("wav");
        formats.add("ogg");
        formats.add("m4a");
        formats.add("flac");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(arrayAdapter);
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedOutputFormat = formats.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected, falls back to the first entry, "mp3".
                selectedOutputFormat = formats.get(0);
            }
        });

    }

    /**
     * Builds ten quality labels from 0 to 9, with HIGH at 0, MEDIUM at 5 and LOW at 9. The
     * listener stores the position, not the label, so "5\nMEDIUM" yields "5".
     */
    private void setupQualitySelector() {


        ArrayList<String> qualities = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            String label = String.valueOf(i);
            if (i == 0)
                label += "\nHIGH";
            else if (i == 5)
                label += "\nMEDIUM";
            else if (i == 9)
                label += "\nLOW";
            qualities.add(label);
        }


        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.single_textview_saveoption, qualities);
        qualityOrBitRateSelector.setAdapter(arrayAdapter);
        qualityOrBitRateSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedQuality = String.valueOf(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedQuality = String.valueOf(0);
            }
        });
    }

    /**
     * Title starts blank until initView sets the file name; the navigation arrow goes through
     * onBackPressed.
     */
    private void setupToolBar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showAndSetEncodingController(){
        encodingType = EncodingType.CBR;
        setupQualitySelector();
        showEncodingController();
    }

    private void showEncodingController() {
        encodingControllerView.setVisibility(View.VISIBLE);
    }

    /**
     * Banner IDs and priority come from Utilities, and the banner fills ad_holder. If building
     * throws, the exception is printed and mKpBannerController stays null, which is why the
     * lifecycle methods null-check it.
     */
    private void showKPBannerAd() {
        try {
            mKpBannerController = new KPBannerController.Builder(AudioConverterActivity.this)
                    .setAdmobBannerId(Utilities.getBannerId(AudioConverterActivity.this, true))
                    .setFanBannerId(Utilities.getBannerId(AudioConverterActivity.this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(AudioConverterActivity.this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the cross-promo banner into the same ad_holder; the controller is not kept.
     */
    private void showKPCrossPromoAd(){
        MRCrossBannerController mrBannerController = new MRCrossBannerController(AudioConverterActivity.this);
        mrBannerController.loadMRBannerController(findViewById(R.id.ad_holder));
    }

    /**
     * Needs inputFilePath and otherwise only shows a toast. It resolves the output path, gets a
     * multi-threaded processor and passes a ProcessingInfo in which the bitrate or quality may be
     * null.
     */
    private void startConversion(String fileName) {


        if (inputFilePath != null) {
            File inputFile = new File(inputFilePath);
            // outputFile is the base-class field that cancelConversion and onProcessFailed later
            // delete.
            outputFile = FileHandler.getSavedFilePath(ProcessorsFactory.ProcessorType.AUDIO_CONVERTER, fileName, "." + selectedOutputFormat);
            try {
                if (processorsFactory == null)
                    processorsFactory = new ProcessorsFactory(AudioConverterActivity.this, executeBinaryResponseHandler);
                processor = processorsFactory.getProcessor(ProcessorsFactory.ProcessorType.MULTI_THREADED_PROCESSOR);
                ProcessingInfo processingInfo = new ProcessingInfo(
                                inputFile.getAbsolutePath(),
                                outputFile,
                                selectedBitrate,
                                selectedQuality,
                                encodingType,
                                ProcessorsFactory.ProcessorType.AUDIO_CONVERTER,
                                getIntent().getLongExtra("duration",0)
                        );
                processor.process(processingInfo);

            } catch (Exception | NoClassDefFoundError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                // No dialog while finishing, since the activity's window may already be going
                // away.
                if(!AudioConverterActivity.this.isFinishing()) {
                    Log.d("_CUSTOM_DIALOG_", "ac showErrorDialog " + e.getMessage());
                    showErrorDialog("Failed to process file\nPlease try again later ...");
                }
            }
        } else {
            showToast("Please select a file");
        }
    }

    private void updateQualityOrBitrateTextHint(String hint){
        ((TextView)findViewById(R.id.qualityOrbitrateHint)).setText(hint);
    }

    /**
     * processor is assigned only in startConversion, so this must follow a started conversion. It
     * cancels, deletes the partial output and resets the status to IDEAL.
     */
    @Override
    public void cancelConversion() {
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    public void dismissMProgressDialog() {
        super.dismissProgressDialog(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * One handler serves both radio groups, told apart by the checked button id. The CBR and VBR
     * branches also swap the hint text between bitrate and quality.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.simple_conversion:
                encodingType = EncodingType.SIMPLE;
                hideAndResetEncoderController();
                break;
            case R.id.advance_conversion:
                showEncodingController();
                // falls through to set up CBR encoding
            case R.id.radio_cbr:
                encodingType = EncodingType.CBR;
                setupBitrateSelector();
                updateQualityOrBitrateTextHint(getResources().getString(R.string.bitrate));
                break;
            case R.id.radio_vbr:
                encodingType = EncodingType.VBR;
                setupQualitySelector();
                updateQualityOrBitrateTextHint(getResources().getString(R.string.quality));
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.convert_btn:
                onConvertAudio();
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the views must exist before setupFormatSelector uses formatSelector and
        // before the listeners are attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_converter);
        setupToolBar();
        initMediaPlayer();
        initView();
        setupFormatSelector();
        conversionTypeRadioGroup.setOnCheckedChangeListener(this);
        encodingTypeRadioGroup.setOnCheckedChangeListener(this);
        convertBtn.setOnClickListener(this);
        // A null User.type counts as not subscribed, so ads load.
        if(!isSubscribedUser())
            initAdLoader();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerDestroy();
        }
        // Persists the counter that onFileSaved raises once per saved file.
        SharedPref.updateCounter(this, MetaData.CURRENT_COUNTER);
    }

    /**
     * Registers the output as a media entry, counts the save, shows a toast, then may ask for a
     * rating.
     */
    @Override
    public void onFileSaved() {
        super.addMediaEntry(outputFile);
        MetaData.CURRENT_COUNTER++;
        showToast("File Saved");
        checkAndShowRateUsDialog();
    }

    @Override
    public void onMProcessFailed(boolean isCancelled, String error) {

        // The partial output is deleted before the base class handles the failure.
        onProcessFailed();
        super.handleProcessFailure(isCancelled, error);
    }

    @Override
    public void onMProcessFinished() {

        // Dismisses the progress dialog with true, then runs the saved-file steps.
        super.dismissProgressDialog(true);
        onFileSaved();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerPause();
        }
    }

    @Override
    public void onProcessFailed() {
        FileHandler.deleteFile(outputFile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        // Runs on every resume, so ads disabled since the last visit replace the banner with cross
        // promo.
        removeBannerOnAdDisable();
    }

    /**
     * Acts only for users who are not subscribed and have ads disabled. It destroys any banner,
     * empties ad_holder and loads cross promo, and any exception is ignored.
     */
    public void removeBannerOnAdDisable() {

        try {
            if (!isSubscribedUser() && isAdDisabled()) {

                if (mKpBannerController != null)
                    mKpBannerController.onBannerDestroy();
                LinearLayout adHolder = findViewById(R.id.ad_holder);
                adHolder.removeAllViews();
                showKPCrossPromoAd();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void setDuration() {

    }

    @Override
    public void showAdOnDialog() {
        super.setAdOnDialog(true);
    }

    @Override
    public void showMProgressDialog() {
        super.showProgressDialog();
    }

    @Override
    public void showToast(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        // Centres multi-line messages; a text toast may have no view or no message view, hence the
        // null checks.
        if( v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    @Override
    public void startProcessing(String fileName) {
        startConversion(fileName);
    }

    @Override
    public void updateMProcessingState(ProcessingStatus processingStatus) {
        // Stores the status in the base-class field, which cancelConversion resets to IDEAL.
        this.processingStatus = processingStatus;
    }

    @Override
    public void updateMWorkProgress(int progress) {
        // Forwards the processor's progress value to the base class's progress display.
        super.updateProgress(progress);
    }
}
