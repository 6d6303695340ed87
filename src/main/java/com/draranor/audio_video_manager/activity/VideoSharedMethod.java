/*
 * Base screen for converting a video. It sets up the toolbar, media player, output-format spinner
 * and convert button, and loads banner or cross-promo ads for users who are not subscribed. It
 * then saves or discards the output file when processing succeeds, fails or is cancelled. Pressing
 * convert pauses playback, fixes `duration` and hands off to the subclass's `onConvertVideo`.
 * `setUpView` must run after the layout is set, because every view is looked up by id. The spinner
 * stores the chosen extension, cut at its first newline, in `selectedOutputFormat`, and subclasses
 * read it from there.
 */
package com.draranor.audio_video_manager.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.draranor.audio_video_manager.customDialog.VideoControllerDialog;
import com.draranor.audio_video_manager.module.MusicPlayerModule;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.FileFormatExtractor;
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

public abstract class VideoSharedMethod extends MusicPlayerModule implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {


    public ImageButton convertBtn;
    /**
     * The spinner offers these in this order, so index 0 of each array is also the fallback when
     * nothing is selected.
     */
    private String[] videoFormats = {"mp4", "3gp", "mov", "flv", "mkv", "avi", "mpg", "mts", "m4v", "mpeg", "vob"};
    private String[] audioFormats = {"m4a", "mp3", "aac", "ac3", "wav", "ogg", "flac"};
    /**
     * Bare extension with no leading dot, for example "m4a". It is null until the spinner reports
     * a selection.
     */
    public String selectedOutputFormat;
    public EncodingType encodingType;
    public ProcessorsFactory processorsFactory;

    public Processor processor;

    private VideoControllerDialog customControllerDialog;
    private Toolbar toolbar;
    private Spinner formatSelector;
    public String selectedFileName;
    /**
     * Codec of the input as set by a subclass. The matching audio entry gets a "(Fastest)" mark,
     * and null marks nothing.
     */
    private String defaultFormat;
    public FileFormatExtractor fileFormatExtractor;
    private KPBannerController mKpBannerController;
    private KPInterstitialController mKPInterstitialController;


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.convert_btn) {
            onConvertButtonPressed();
        }
    }

    /**
     * `duration` comes from `mediaInfo` when it is present. Otherwise it comes from the intent's
     * int extra "duration", widened to long through a string, so a missing extra gives 0.
     */
    private void onConvertButtonPressed() {
        super.pausePlayer();
        if (mediaInfo != null)
            duration = mediaInfo.getDuration();
        else
            duration = Long.parseLong(getIntent().getIntExtra("duration", 0) + "");
        // Called last so that `duration` is already set when the subclass builds its processing
        // request.
        onConvertVideo();
    }


    public abstract void onConvertVideo();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The toolbar is set first because `initView` sets the title on the support action bar, which
     * is null before `setSupportActionBar`.
     */
    public void setUpView() {
        setupToolBar();
        super.initMediaPlayer();
        initView();

        // Subscribed users get no ad loading at all.
        if (!isSubscribedUser()) {
            initAdLoader();
        }
        if (convertBtn != null)
            convertBtn.setOnClickListener(this);
    }

    @Override
    public void startProcessing(String newFileName) {
    }

    @Override
    public void setDuration() {

    }


    private void initView() {
        formatSelector = findViewById(R.id.format_selector);
        // The popup is 200dp, converted to pixels, and its offset is that height negated, for
        // example -200dp.
        int popHeight = Utilities.dpToPx(200);
        int popOffset = popHeight * -1;
        super.customizeSpinnerPopup(formatSelector, formatSelector, popHeight, popOffset);
        convertBtn = findViewById(R.id.convert_btn);
        // The processor factory is created here, so a factory exists before any conversion starts.
        getProcessingFactory();
        // The file name from the intent extra "name" becomes the toolbar title, replacing the
        // empty title set in `setupToolBar`.
        selectedFileName = getIntent().getStringExtra("name");
        getSupportActionBar().setTitle(selectedFileName);
    }

    /**
     * Created lazily, so repeated calls reuse one factory bound to `executeBinaryResponseHandler`.
     */
    public void getProcessingFactory() {
        if (processorsFactory == null)
            processorsFactory = new ProcessorsFactory(this, executeBinaryResponseHandler);
    }

    /**
     * Each call replaces the spinner's adapter and listener. The listener reads from the `formats`
     * list passed to the latest call.
     */
    public void setupFormatSelector(ArrayList<String> formats) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.single_textview_saveoption, formats);
        formatSelector.setAdapter(adapter);
        formatSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Strips any label after the newline, for example "m4a\n(Fastest)" becomes "m4a".
                selectedOutputFormat = getSelectedFormat(formats.get(i));
            }

            private String getSelectedFormat(String text) {
                return text.split("\n")[0];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Falls back to the first entry of the current list.
                selectedOutputFormat = getSelectedFormat(formats.get(0));
            }
        });

    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

    }

    /**
     * Returns every entry of `videoFormats` in declared order.
     */
    public ArrayList<String> getVideoToVideoFormats() {
        ArrayList<String> formats = new ArrayList<>();
        getInputFormat();
        for (String videoFormat : videoFormats) {
            formats.add(videoFormat);
        }
        return formats;
    }

    /**
     * Returns the text after the last dot, for example "/x/clip.mp4" gives "mp4". With no dot,
     * `lastIndexOf` is -1, so the whole path is returned.
     */
    private String getInputFormat() {
        int dotIndex = inputFilePath.lastIndexOf('.');
        return inputFilePath.substring(dotIndex + 1, inputFilePath.length());
    }


    /**
     * With `defaultFormat` "aac", both "m4a" and "aac" get "\n(Fastest)". With "mp3", only "mp3"
     * does, and with null none does.
     */
    public ArrayList<String> getVideoToAudioFormats() {
        ArrayList<String> formats = new ArrayList<>();
        String outputFormat;
        for (String audioFormat : audioFormats) {
            outputFormat = audioFormat;
            if (defaultFormat != null && (audioFormat.equalsIgnoreCase(defaultFormat) ||
                    (defaultFormat.equalsIgnoreCase("aac") && audioFormat.equalsIgnoreCase("m4a")))) {
                outputFormat += "\n(Fastest)";
            }
            formats.add(outputFormat);
        }
        return formats;
    }

    public void setupToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        // The toolbar's up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VideoSharedMethod.this.onBackPressed();
            }
        });
    }

    public void updateHint(String updateText) {
        TextView hintTxt = findViewById(R.id.compressOrConvert);
        hintTxt.setText(updateText);
    }

    public void updateBtnHint(String updateText) {
        TextView hintTxt = findViewById(R.id.btnHint);
        hintTxt.setText(updateText);
    }

    /**
     * Only affects lists built by later calls to `getVideoToAudioFormats`.
     */
    public void setDefaultFormat(String mFormat) {
        defaultFormat = mFormat;
    }

    @Override
    public void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);

        //display message in centre
        TextView v = toast.getView() != null ? (TextView) toast.getView().findViewById(android.R.id.message) : null;
        // The toast's view or its message view may be missing, so centring is skipped in that case.
        if (v != null)
            v.setGravity(Gravity.CENTER);
        toast.show();
    }

    public void publishResult() {
    }

    @Override
    public void onProcessFailed() {
        // Removes the partial output file of a failed run.
        FileHandler.deleteFile(outputFile);
    }

    public void onMProcessFailed(boolean isError, String msg) {
        // The output file is deleted before the inherited failure handling runs.
        onProcessFailed();
        super.handleProcessFailure(isError, msg);
    }

    @Override
    public void cancelConversion() {
        // `processor` is only assigned when a conversion starts, so this needs a prior
        // `startProcessing`.
        processor.cancelConversion();
        FileHandler.deleteFile(outputFile);
        // Resetting the status to IDEAL after deleting the file marks that no run is in progress.
        processingStatus = ProcessingStatus.IDEAL;
    }

    @Override
    public void onFileSaved() {
        // Registers the new file as a media entry before the user is told it was saved.
        super.addMediaEntry(outputFile);
        // The counter lives in memory and is only written to `SharedPref` in `onDestroy`.
        MetaData.CURRENT_COUNTER++;
        showToast("File Saved");
        // `publishResult` is empty here; subclasses can override it to act on a saved file.
        publishResult();
        checkAndShowRateUsDialog();
    }

    public void showFullScreenAd() {
        if (!isAdDisabled()) {
            FullScreenAd.getInstance(this).showFullScreenAd(this);
        }
    }

    private void initAdLoader() {
        // Two delayed tasks on the shared handler: the banner after `BANNER_AD_CALL_DELAY` and the
        // interstitial setup after `INTERSTITIAL_CALL_DELAY`.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.ad_holder).setVisibility(View.VISIBLE);
                // The KP banner is shown only when a network is present, ads are not disabled and
                // cross-promo is not allowed. In every other case the cross-promo banner fills the
                // holder.
                if (KPUtils.isNetworkPresent(VideoSharedMethod.this) &&
                        !isAdDisabled() && !KPCrossUtils.canShowCrossPromo(VideoSharedMethod.this)) {
                    showKPBannerAd();
                } else {
                    showKPCrossPromoAd();
                }

            }
        }, MetaData.BANNER_AD_CALL_DELAY);

        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdDisabled()) {
                    // Only obtains the full-screen ad instance here, without showing it.
                    FullScreenAd.getInstance(VideoSharedMethod.this);
                }
            }
        }, MetaData.INTERSTITIAL_CALL_DELAY);
    }


    /**
     * The dialog reads its arguments under these keys. SELECTED_FORMAT receives extension as
     * passed.
     */
    public void showVideoController(String name, String extension, ProcessorsFactory.ProcessorType processorType, int currentBitRate, boolean canShowSpeedOption) {
        // The dialog is given the next free file name for this name, extension and processor type,
        // not the raw name.
        String fileName = getNextAvailableFileName(name, extension, processorType);
        FragmentManager fm = getSupportFragmentManager();
        customControllerDialog = new VideoControllerDialog();
        Bundle bundle = new Bundle();
        bundle.putString("AUTO_GENERATED_FILE_NAME", fileName);
        bundle.putInt("CURRENT_AUDIO_BIT_RATE", currentBitRate);
        bundle.putBoolean("CAN_SHOW_SPEED_OPTION", canShowSpeedOption);
        bundle.putSerializable("PROCESSOR_TYPE", processorType);
        bundle.putString("SELECTED_FORMAT", extension);
        customControllerDialog.setArguments(bundle);
        customControllerDialog.show(fm, "controllerDialog");
    }


    public void removeBannerOnAdDisable() {
        try {
            // Exits for subscribed users or while ads are still enabled. Only when ads became
            // disabled is the banner torn down and replaced by cross-promo.
            if (isSubscribedUser() || !isAdDisabled()) {
                return;
            }
            if (mKpBannerController != null) {
                mKpBannerController.onBannerDestroy();
            }
            LinearLayout adHolder = findViewById(R.id.ad_holder);
            // The holder is emptied first so the cross-promo banner does not sit beside a leftover
            // banner view.
            adHolder.removeAllViews();
            showKPCrossPromoAd();

        } catch (Exception e) {

        }
    }


    private void showKPBannerAd() {
        try {
            // Banner ids are fetched separately for each ad network, and the holder receives
            // whatever banner the priority policy picks. Any exception during setup is printed and
            // no banner is shown.
            mKpBannerController = new KPBannerController.Builder(this)
                    .setAdmobBannerId(Utilities.getBannerId(this, true))
                    .setFanBannerId(Utilities.getBannerId(this, false))
                    .setFanNativeBannerId(Utilities.getNativeBannerId(this, false))
                    .setAdPriorityPolicy(Utilities.getAdPriority(this))
                    .setBannerHolder(findViewById(R.id.ad_holder))
                    .build();
            mKpBannerController.requestBannerAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Cross Promo
    private void showKPCrossPromoAd() {
        MRCrossBannerController mrCrossBannerController = new MRCrossBannerController(this);
        mrCrossBannerController.loadMRBannerController(findViewById(R.id.ad_holder));
    }

    public boolean isSubscribedUser() {
        // Reads the static `User.type`, so it reflects the current value at each call.
        return User.type == User.Type.SUBSCRIBED;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerResume();
        }
        // Checked on every resume so that a banner loaded earlier is swapped for cross-promo once
        // ads are disabled.
        removeBannerOnAdDisable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerDestroy();
        }
        // Persists the saved-file count accumulated by `onFileSaved`.
        SharedPref.updateCounter(this, MetaData.CURRENT_COUNTER);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mKpBannerController != null) {
            mKpBannerController.onBannerPause();
        }
    }
}
