/*
 * Shows a non-cancelable options dialog where the user picks a conversion speed, an audio bitrate
 * and an output file name, then hands the three choices to the host through Listener.
 * onCreateDialog reads the arguments bundle first, because both spinner setup methods depend on
 * the processor type and current bitrate it supplies. Each spinner's selection listener then keeps
 * selectedConversionSpeed and selectedAudioBitrate current. The OK button validates the name on
 * each press, and only when the name passes every check does it call onOptionSelected and dismiss.
 * The listener is taken from the context in onAttach, so the host has to implement Listener to get
 * the result.
 */
package com.draranor.audio_video_manager.customDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draranor.audio_video_manager.R;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory.ProcessorType;
import com.draranor.audio_video_manager.utilities.FileHandler;

import java.io.File;
import java.util.ArrayList;

public class VideoControllerDialog extends DialogFragment {


    /**
     * Null when the attached context does not implement Listener; the OK handler then dismisses
     * without any callback.
     */
    private Listener listener;
    private ProcessorType processorType;
    private EditText fileNameEditTxt;
    private TextView warningMsgTxtView;
    private Context context;
    /**
     * Holds the chosen spinner label as shown, for example "128", not a number.
     */
    private String selectedAudioBitrate;
    /**
     * Holds the value getSpeedRealValue gives for the current speed position, such as "medium" or
     * "turbo".
     */
    private String selectedConversionSpeed;
    private String selectedFormat;
    private int currentBitRate;
    /**
     * Index of currentBitRate inside the descending bitrate list, used as both the initial and the
     * fallback spinner selection.
     */
    private int selectedBitPos;
    private boolean canShowSpeedOption;
    private Spinner mSpeedControllSpin;
    private Spinner mBitrateControllSpin;

    /**
     * Builds eight labels from "4X" down to "-3X", with position 4 labelled "Default" instead of
     * "0X"; the positions line up one to one with the array in getSpeedRealValue.
     */
    private ArrayList<String> getSpeed() {
        ArrayList<String> speeds = new ArrayList<>();
        for (int i = 4; i >= -3; i--) {
            String label = (i == 0) ? "Default" : String.valueOf(i) + "X";
            speeds.add(label);
        }
        return speeds;
    }

    /**
     * Maps a spinner position to the speed value passed to the listener. For VIDEO_CUTTER only
     * position 0 gives "turbo"; any other gives "default". Otherwise it must be 0..7; for example,
     * 4 gives "medium".
     */
    private String getSpeedRealValue(int position) {
        if (processorType == ProcessorType.VIDEO_CUTTER) {
            switch (position) {
                case 0:
                    return "turbo";
                case 1:
                    return "default";
                default:
                    return "default";
            }
        }
        // Indexed by the same position as the getSpeed labels: "4X" at 0 gives "ultrafast", "1X"
        // at 3 gives "faster", and "-3X" at 7 gives "veryslow".
        String[] speedRealValue = {"ultrafast", "veryfast", "fast", "faster", "medium", "slow", "slower", "veryslow"};
        return speedRealValue[position];
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            // A context that does not implement Listener throws ClassCastException here; it is
            // only printed, which leaves listener null.
            listener = (Listener) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be in place before onCreateDialog builds the dialog.
        setStyle(STYLE_NORMAL, R.style.MyDialogTheme);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.video_contoller_layout, null, false);
        mSpeedControllSpin = view.findViewById(R.id.speedControlSpinner);
        mBitrateControllSpin = view.findViewById(R.id.bitrateControlSpinner);
        warningMsgTxtView = view.findViewById(R.id.warningMsgTxtView);
        fileNameEditTxt = view.findViewById(R.id.namePickerEditText);
        // Without arguments the fields keep their defaults: bitrate 0, speed option hidden, and
        // processorType null, which takes the non-cutter speed list.
        Bundle bundle = getArguments();
        if (null != bundle) {
            String fileName = bundle.getString("AUTO_GENERATED_FILE_NAME");
            currentBitRate = bundle.getInt("CURRENT_AUDIO_BIT_RATE");
            canShowSpeedOption = bundle.getBoolean("CAN_SHOW_SPEED_OPTION");
            selectedFormat = bundle.getString("SELECTED_FORMAT");
            processorType = (ProcessorType) bundle.getSerializable("PROCESSOR_TYPE");
            fileNameEditTxt.setText(fileName);
        }

        // Both setups run after the bundle is read because they use currentBitRate and
        // processorType.
        setupBitrateSelector();
        setupSpeedSelector(processorType == ProcessorType.VIDEO_CUTTER ? getVideoCutterSpeed() : getSpeed());
        // The speed spinner is still populated and given its default position even when it and its
        // hint are hidden.
        if (!canShowSpeedOption) {
            mSpeedControllSpin.setVisibility(View.GONE);
            view.findViewById(R.id.conversionSpeedHint).setVisibility(View.GONE);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setView(view);
        // The null listener leaves this button unhandled here; the real handler is attached in
        // onShow, so a failed check can keep the dialog open.
        builder.setPositiveButton(getString(R.string.ok), null);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog alertDialog = builder.create();
        // Back press and outside touches do not close the dialog; only the buttons do. The
        // fragment applies its own flag to the dialog when attached, so both are set.
        alertDialog.setCancelable(false);
        setCancelable(false);
        try {
            // Opens the soft keyboard together with the dialog for the file name field; getWindow
            // can return null, hence the catch.
            alertDialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // The buttons exist only once the dialog is shown, so the handler is attached
                // here, replacing the button's automatic dismiss.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CheckBox overwriteCheckbox = ((AlertDialog) dialog).findViewById(R.id.overwriteCheckbox);
                        String filename = fileNameEditTxt.getText().toString();
                        String filePath = FileHandler.getSavedFilePath(processorType, filename, selectedFormat);
                        // Checks run in order: an empty name, then any of / \ ? * " :, then an
                        // existing file at the computed path. Each failure sets an error on the
                        // field and returns with the dialog still open.
                        if (null == filename || filename.length() == 0) {
                            fileNameEditTxt.setError(getResources().getString(R.string.file_name_empty));
                            return;
                        } else if (filename.contains("/") || filename.contains("\\")
                                || filename.contains("?") || filename.contains("*")
                                || filename.contains("\"") || filename.contains(":")) {
                            fileNameEditTxt.setError(getResources().getString(R.string.invalid_file_name));
                            return;
                        } else if (null != filePath && new File(filePath).exists()
                                && null != overwriteCheckbox && !overwriteCheckbox.isChecked()) {
                            // An existing file blocks only while the overwrite box is found and
                            // unticked. This makes the box visible, so ticking it and pressing OK
                            // again lets the same name through.
                            fileNameEditTxt.setError(getResources().getString(R.string.file_name_exist_msg));
                            if (null != overwriteCheckbox) {
                                overwriteCheckbox.setVisibility(View.VISIBLE);
                            }
                            return;
                        }
                        if (null != listener) {
                            listener.onOptionSelected(selectedConversionSpeed, selectedAudioBitrate, fileNameEditTxt.getText().toString());
                        }
                        // Dismissal comes after the callback and only once every check has passed.
                        dialog.dismiss();
                    }
                });
            }
        });
        return alertDialog;
    }

    private ArrayList<String> getVideoCutterSpeed() {
        ArrayList<String> speed = new ArrayList<>();
        speed.add("Turbo");
        speed.add("Default");
        return speed;
    }

    /**
     * Builds the bitrate labels in descending order from 320 to 32, slotting currentBitRate into
     * its sorted place when it is not a standard value. For 100 the list becomes 320 … 112, 100,
     * 96 … 32. For 400 it starts with 400. For a value below 32, such as 0, no standard value is
     * smaller, so it is appended last.
     */
    public void setupBitrateSelector() {
        final ArrayList<String> bitrates = new ArrayList<>();
        int[] bitrate_array = {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        boolean matchFound = false;
        for (int i = bitrate_array.length - 1; i >= 0; i--) {
            if (bitrate_array[i] == currentBitRate) {
                matchFound = true;
            } else if (bitrate_array[i] < currentBitRate && !matchFound) {
                matchFound = true;
                bitrates.add(String.valueOf(currentBitRate));
            }
            bitrates.add(String.valueOf(bitrate_array[i]));
        }
        if (matchFound == false) {
            bitrates.add(String.valueOf(currentBitRate));
        }
        // Counts entries from the end of the list that are at most currentBitRate, stopping at the
        // first larger one; size minus that count is the index of currentBitRate. For 100 the list
        // has 14 entries and seven of them are at most 100, so the position is 7, right after 112.
        selectedBitPos = 0;
        for (int j = bitrates.size() - 1; j >= 0; j--) {
            if (Integer.parseInt(bitrates.get(j)) <= currentBitRate) {
                selectedBitPos++;
            } else break;
        }
        selectedBitPos = bitrates.size() - selectedBitPos;
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.single_textview_saveoption, bitrates);
        mBitrateControllSpin.setAdapter(adapter);
        mBitrateControllSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedAudioBitrate = bitrates.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the position of the current bitrate.
                mBitrateControllSpin.setSelection(selectedBitPos);
                selectedAudioBitrate = bitrates.get(selectedBitPos);
            }

        });
        // Set after the listener so the spinner reports this starting selection through it,
        // filling selectedAudioBitrate.
        mBitrateControllSpin.setSelection(selectedBitPos);
    }

    /**
     * Fills the speed spinner from the given labels; on each selection it stores the mapped speed
     * and shows or hides a warning.
     */
    public void setupSpeedSelector(ArrayList<String> speedList) {
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.single_textview_saveoption, speedList);
        mSpeedControllSpin.setAdapter(adapter);
        mSpeedControllSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedConversionSpeed = getSpeedRealValue(position);
                // For the cutter, position 0 (Turbo) shows the cutter warning and position 1 hides
                // it. For any other type, positions 0 to 3 (4X to 1X) warn about speeding up, 4
                // (Default) hides the warning, and 5 to 7 warn about slowing down.
                if (position == 0 &&
                        processorType == ProcessorType.VIDEO_CUTTER) {
                    warningMsgTxtView.setVisibility(View.VISIBLE);
                    warningMsgTxtView.setText(getString(R.string.video_cutter_speed_increase_issue));
                } else if (position < 4 && processorType != ProcessorType.VIDEO_CUTTER) {
                    warningMsgTxtView.setVisibility(View.VISIBLE);
                    warningMsgTxtView.setText(getString(R.string.speed_increase_warning));
                } else if (position <= 4) {
                    warningMsgTxtView.setVisibility(View.GONE);
                } else {
                    warningMsgTxtView.setVisibility(View.VISIBLE);
                    warningMsgTxtView.setText(getString(R.string.speed_decreasing_warning));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedConversionSpeed = getSpeedRealValue(processorType == ProcessorType.VIDEO_CUTTER ? 1 : 4);
            }
        });
        // Position 1 for the cutter and 4 otherwise is the "Default" label in each list.
        mSpeedControllSpin.setSelection(processorType == ProcessorType.VIDEO_CUTTER ? 1 : 4);
    }


    /**
     * Receives the mapped speed value, the bitrate label and the text of the name field, once
     * validation passes.
     */
    public interface Listener {
        void onOptionSelected(String speed, String bitrate, String fName);
    }

}
