/*
 * Base for tool activities that run an ffmpeg job and save its output. A subclass asks for a name
 * with pickFileName, which checks it and calls startProcessing; the subclass then runs its
 * processor with executeBinaryResponseHandler, whose callbacks move processingStatus, drive the
 * progress dialog and call the hooks onFileSaved and onProcessFailed. The dialog's views sit in
 * fields only while it is shown, so updateProgress and setAdOnDialog do nothing once
 * dismissProgressDialog clears them. isProcessing keeps a repeated onStart from opening a second
 * dialog; handleProcessFailure clears it, and after a success it stays set until
 * setProcessing(false) is called.
 */
package com.draranor.audio_video_manager.module;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager._enum.User;
import com.draranor.audio_video_manager.adController.ABNativeAdController;
import com.draranor.audio_video_manager.adController.KPAdConstant;
import com.draranor.audio_video_manager.adController.KPAdIDRetriever;
import com.draranor.audio_video_manager.processorFactory.ProcessingStatus;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;
import com.cyvirex.promolab.KpAdActivityMonitor;

import java.io.File;
import java.lang.reflect.Field;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Base of the tool screens: the file-name dialog, the processing dialog with its progress, cancel
 * and native ad slot, the default ffmpeg response handler, failure handling, the rate-us dialog
 * and the ads state.
 */
public abstract class AlertDialogModule extends AppCompatActivity {

    /**
     * Path the current job writes to; convertToSupportedFormat sets it to the temp mp3 before
     * starting the converter.
     */
    public String outputFile;
    /**
     * Divisor for onProgress, in the same unit as Utilities.getDuration's result; null or a value
     * of zero or less turns progress reporting off.
     */
    public Long duration;
    /**
     * Starts IDEAL; onStart sets PROCESSING, the job ends as SUCCESSFUL or FAILED, and onFailure
     * reads IDEAL as a cancel.
     */
    public ProcessingStatus processingStatus = ProcessingStatus.IDEAL;

    /**
     * Created lazily by getHandler on the first thread that calls it; onDestroy drops all its
     * pending callbacks.
     */
    private Handler handler;
    private boolean isProcessing;
    /**
     * Views of the processing dialog, non-null only between showProgressDialog and
     * dismissProgressDialog.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressTxt;
    private LinearLayout processingAdHolder;

    /**
     * The order kept here: onStart shows the processing dialog once per job (setProcessing(false)
     * starts a job), onProgress turns ffmpeg's "time=" into percent of duration (ms), success
     * saves then dismisses, failure removes the output then reports.
     */
    public ExecuteBinaryResponseHandler executeBinaryResponseHandler = new ExecuteBinaryResponseHandler() {
        @Override
        public void onStart() {
            // Set even on a repeated start, so a later failure is not mistaken for a cancel.
            processingStatus = ProcessingStatus.PROCESSING;
            if (!isProcessing) {
                setProcessing(true);
                showProgressDialog();
            }
        }

        @Override
        public void onProgress(String message) {
            // Only lines carrying ffmpeg's time= field move the bar, and only when a positive
            // duration is known to divide by.
            if (message == null || !message.contains("time=") || duration == null || duration <= 0)
                return;
            try {
                // Takes the last time= on the line, running to the next space or to the end of the
                // message; "size=512kB time=00:00:30.00 bitrate=..." yields "00:00:30.00".
                int start = message.lastIndexOf("time=") + 5;
                int end = message.indexOf(' ', start);
                long done = Utilities.getDuration(end < 0 ? message.substring(start) : message.substring(start, end));
                // Capped at 100 because the reported time can pass the computed duration; done
                // 30000 of duration 120000 gives 25.
                updateProgress((int) Math.min(100, done * 100 / duration));
            } catch (Exception e) {
                // A malformed time only loses this update; the job keeps running.
                e.printStackTrace();
            }
        }

        @Override
        public void onSuccess(String message) {
            processingStatus = ProcessingStatus.SUCCESSFUL;
            // The subclass handles the saved output before the dialog closes.
            onFileSaved();
            dismissProgressDialog(true);
        }

        @Override
        public void onFailure(String message) {
            // cancelConversion sets IDEAL before the killed process reports.
            boolean isCanceled = processingStatus == ProcessingStatus.IDEAL;
            // isCanceled must be read before this line, which overwrites the IDEAL that marks a
            // cancel.
            processingStatus = ProcessingStatus.FAILED;
            // Subclass cleanup runs before the dialog is dismissed and the user is told.
            onProcessFailed();
            handleProcessFailure(isCanceled, message);
        }
    };

    /**
     * Receives the trimmed name that passed the checks in pickFileName.
     */
    public abstract void startProcessing(String newFileName);

    public abstract void setDuration();

    /**
     * Invoked from the Cancel button of the processing dialog.
     */
    public abstract void cancelConversion();

    public abstract void onFileSaved();

    public abstract void onProcessFailed();

    /**
     * Lazy, so subclasses and onDestroy share one Handler.
     */
    public Handler getHandler() {
        if (handler == null)
            handler = new Handler();
        return handler;
    }

    /**
     * Passing false lets the next onStart show a fresh processing dialog.
     */
    public void setProcessing(boolean processing) {
        isProcessing = processing;
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sets the height of the spinner's popup and its vertical offset. When widthView is given,
     * the popup takes its width once it is laid out.
     */
    public void customizeSpinnerPopup(final Spinner spinner, final View widthView, int height, int offset) {
        // A null spinner is ignored; the offset is set before the reflective step so it applies
        // even if that step fails.
        if (spinner == null) return;
        spinner.setDropDownVerticalOffset(offset);
        try {
            // Searches the class and each superclass for a field named mPopup, stopping at the
            // first one holding either popup type; a field with any other value lets the search
            // continue upward.
            for (Class<?> c = spinner.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField("mPopup");
                    field.setAccessible(true);
                    Object popup = field.get(spinner);
                    if (popup instanceof android.widget.ListPopupWindow) {
                        ((android.widget.ListPopupWindow) popup).setHeight(height);
                        break;
                    } else if (popup instanceof android.support.v7.widget.ListPopupWindow) {
                        ((android.support.v7.widget.ListPopupWindow) popup).setHeight(height);
                        break;
                    }
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        } catch (Exception e) {
            // A reflection failure leaves the popup height as it was but still runs the width
            // step.
            e.printStackTrace();
        }
        if (widthView != null) {
            // Posted so the width is read after layout; a view still at zero width leaves the
            // dropdown width unchanged.
            widthView.post(new Runnable() {
                @Override
                public void run() {
                    if (widthView.getWidth() > 0)
                        spinner.setDropDownWidth(widthView.getWidth());
                }
            });
        }
    }

    /**
     * The name of a file that does not exist yet in the tool's folder: the given name (without its
     * extension), else name_1, name_2, ...
     */
    public String getNextAvailableFileName(String name, String ext, ProcessorsFactory.ProcessorType processorType) {
        // A null name falls back to the tool's default name from FileHandler.
        if (name == null) name = FileHandler.getFileName(processorType);
        // Only a dot after the first character counts as an extension, so ".mp3" is kept whole
        // while "song.mp3" becomes "song".
        if (name.lastIndexOf('.') > 0)
            name = name.substring(0, name.lastIndexOf('.'));
        return getFreeName(name, ext, processorType);
    }

    /**
     * Probes name, then name_1, name_2 and so on until no such file exists; with song.mp3 and
     * song_1.mp3 present, "song" gives "song_2". Suffixes go on the base name and never stack.
     */
    private String getFreeName(String name, String ext, ProcessorsFactory.ProcessorType processorType) {
        String fileName = name;
        int i = 1;
        while (new File(FileHandler.getSavedFilePath(processorType, fileName, ext)).exists()) {
            fileName = name + "_" + i;
            i++;
        }
        return fileName;
    }

    /**
     * Asks for the output name; an empty name, reserved characters, and an existing file (until
     * overwrite is ticked) are refused. OK hands the name to startProcessing.
     */
    public void pickFileName(String name, final String ext, final ProcessorsFactory.ProcessorType processorType) {
        View view = LayoutInflater.from(this).inflate(R.layout.file_name_dialog_layout, null, false);
        final EditText nameEditText = view.findViewById(R.id.namePickerEditText);
        final CheckBox overwriteCheckbox = view.findViewById(R.id.overwriteCheckbox);
        ((TextView) view.findViewById(R.id.extensionTxt)).setText(ext);
        // Prefills a free name; unlike getNextAvailableFileName this does not strip an extension
        // from the given name.
        nameEditText.setText(getFreeName(name == null ? FileHandler.getFileName(processorType) : name, ext, processorType));
        // OK is built without a listener and rebound in onShow, because a stock positive button
        // would dismiss the dialog even when the name is refused.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.save_as)
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Dialog buttons exist only once the dialog is shown, hence the onShow hook.
                Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimmed, so a name of only spaces counts as empty.
                        String fileName = nameEditText.getText().toString().trim();
                        if (fileName.length() == 0) {
                            nameEditText.setError(getString(R.string.file_name_empty));
                            return;
                        } else if (fileName.contains("/") || fileName.contains("\\")
                                || fileName.contains("?") || fileName.contains("*")
                                || fileName.contains("\"") || fileName.contains(":")) {
                            nameEditText.setError(getString(R.string.invalid_file_name));
                            return;
                        } else if (new File(FileHandler.getSavedFilePath(processorType, fileName, ext)).exists()
                                && !overwriteCheckbox.isChecked()) {
                            // The overwrite box appears only after a clash, so the first OK on an
                            // existing name is always refused and a second OK with the box ticked
                            // passes.
                            nameEditText.setError(getString(R.string.file_name_exist_msg));
                            overwriteCheckbox.setVisibility(View.VISIBLE);
                            return;
                        }
                        dialog.dismiss();
                        startProcessing(fileName);
                    }
                });
            }
        });
        dialog.show();
    }

    public void showProgressDialog() {
        // Skipped while the activity is finishing, and when a dialog is already up, so repeated
        // calls keep a single dialog.
        if (isFinishing()) return;
        if (progressDialog != null && progressDialog.isShowing()) return;
        View view = LayoutInflater.from(this).inflate(R.layout.processing_dialog_layout, null, false);
        progressBar = view.findViewById(R.id.processingProgressBar);
        progressTxt = view.findViewById(R.id.processingProgressTxt);
        processingAdHolder = view.findViewById(R.id.processingAdHolder);
        progressBar.setMax(100);
        // Starts the freshly inflated bar and text at 0%.
        updateProgress(0);
        // Not cancelable, so back or an outside touch cannot close it; only Cancel, which calls
        // cancelConversion, or the job's end does.
        progressDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.processing)
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelConversion();
                    }
                })
                .create();
        progressDialog.show();
        // The native ad is requested after the dialog shows; setAdOnDialog later puts it into
        // processingAdHolder.
        if (!isAdDisabled()) {
            ABNativeAdController.getInstance(this).loadProcessingNativeAd(this,
                    KPAdIDRetriever.getInstance().getId(this, KPAdConstant.FAN_NATIVE_ID),
                    KPAdIDRetriever.getInstance().getId(this, KPAdConstant.ADMOB_LARGE_BANNER_ID));
        }
    }

    public void updateProgress(int progress) {
        // The null checks make progress that arrives before the dialog exists or after it closes a
        // no-op.
        if (progressBar != null) progressBar.setProgress(progress);
        if (progressTxt != null) progressTxt.setText(progress + "%");
    }

    /**
     * Fills the dialog's ad slot with the native ad, or hides it.
     */
    public void setAdOnDialog(boolean show) {
        // Acts only on a dialog that is showing; after dismissProgressDialog the holder is null
        // and the call returns.
        if (processingAdHolder == null || progressDialog == null || !progressDialog.isShowing()) return;
        if (show && !isAdDisabled() && KPAdIDRetriever.getInstance().canShowNativeAd(this)) {
            processingAdHolder.setVisibility(View.VISIBLE);
            ABNativeAdController.getInstance(this).setProcessingNativeAd(this, processingAdHolder);
        } else {
            processingAdHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses if shown and always clears the view fields, so updateProgress and setAdOnDialog
     * stop touching the old views.
     */
    public void dismissProgressDialog(boolean forceDismiss) {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            // A failing dismiss is only logged, so the fields below are still cleared.
            e.printStackTrace();
        }
        progressDialog = null;
        progressBar = null;
        progressTxt = null;
        processingAdHolder = null;
    }

    /**
     * The caller has deleted the partial output already. A cancel is only told; a failure shows
     * the error dialog.
     */
    public void handleProcessFailure(boolean isCanceled, String message) {
        // Runs even while finishing so the dialog and flag are reset; only the message to the user
        // is skipped then.
        dismissProgressDialog(false);
        setProcessing(false);
        if (isFinishing()) return;
        if (isCanceled) {
            showToast(getString(R.string.process_canceled));
        } else {
            showErrorDialog(getString(R.string.process_failed));
        }
    }

    public void showErrorDialog(String message) {
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * reducedSize is the format argument of the compression_result string.
     */
    public void publishCompressionResult(String reducedSize) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.compression_done)
                .setMessage(getString(R.string.compression_result, reducedSize))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void addMediaEntry(String path) {
        if (path == null) return;
        // Asks the media scanner to index the new file so it shows up in media apps; a null path
        // is ignored.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Every RATE_US_DIALOG_FREQ saved files the dialog asks for a rating, until the user rates.
     */
    public void checkAndShowRateUsDialog() {
        // Once the user chose Rate now, the stored status stops all further counting and dialogs.
        if (isFinishing() || SharedPref.getRateUsStatus(this)) return;
        // Counts this save; with a frequency of 5, calls one to four store 1 to 4 and the fifth
        // resets to 0 and shows the dialog.
        int counter = SharedPref.getRateUsCounter(this) + 1;
        if (counter < MetaData.RATE_US_DIALOG_FREQ) {
            SharedPref.updateRateUsCounter(this, counter);
            return;
        }
        SharedPref.updateRateUsCounter(this, 0);
        new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_msg)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Marked as rated before leaving, whether or not a store opens.
                        SharedPref.updateRateUsStatus(AlertDialogModule.this);
                        try {
                            // Tries the Play Store app's market: link first and falls back to the
                            // web page when no app handles it.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }

    public boolean isAdDisabled() {
        // Subscribed users, and users the monitor flags for suspicious activity, get no ads.
        return User.type == User.Type.SUBSCRIBED
                || KpAdActivityMonitor.getInstance().isAdDisabledForSuspiciousAct(this);
    }

    @Override
    protected void onDestroy() {
        // Closes the dialog so it does not outlive the activity, and drops pending posts such as
        // the player's timed stop and the waveform result.
        dismissProgressDialog(false);
        getHandler().removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
