/*
 * Shows the connected device's name, address, voltage and firmware, the app version and two
 * joystick settings, and passes the user's changes back to MainActivity. The sensitivity is sent
 * when a drag ends and the dominant-axis lock as soon as it is toggled. A rename happens only when
 * OK is pressed. The log button shares the communication log file through a FileProvider URI.
 * There is no cancel button.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeto.dynamicperception.dpnmxcontroller.MainActivity;
import com.renmeto.dynamicperception.dpnmxcontroller.R;
import com.renmeto.dynamicperception.dpnmxcontroller.device.CommunicationLog;

import java.io.File;

/**
 * Single shared instance with static views. The dialog is built once for each MainActivity, and
 * the fields are refreshed from it on every getInstance call.
 */
public class InfoDialog {
    private static AlertDialog _dialog;
    private static EditText _name;
    private static TextView _version;
    private static TextView _id;
    private static TextView _voltage;
    private static TextView _firmware;
    private static TextView _titleSensitivity;
    private static SeekBar _sensitivity;
    private static CheckBox _lockDominantAxis;
    private static Button _emailLog;
    private static InfoDialog INSTANCE;
    /**
     * Lower bound, in percent, applied to the sensitivity seek bar when a drag ends.
     */
    private static final int SENSITIVITY_THRESHOLD = 10; // %

    private static class SensitivityListener implements SeekBar.OnSeekBarChangeListener {
        private final MainActivity _mainActivity;
        private final String _formatTitle;
        /**
         * Last progress reported, which onStopTrackingTouch sends to the activity.
         */
        private int _sensitivity;

        private SensitivityListener(MainActivity mainActivity) {
            _mainActivity = mainActivity;
            _formatTitle = _mainActivity.getString(R.string.format_joystick_sensitivity);
        }

        /**
         * Also runs for the programmatic setProgress in getInstance, so the title matches the
         * value the dialog opens with; it does not notify the activity.
         */
        public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
            _sensitivity = progress;
            _titleSensitivity.setText(String.format(_formatTitle, _sensitivity));
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Sends only the final value of a drag, not each step. The minimum applies when a touch
         * ends: setProgress fires onProgressChanged, which sets _sensitivity to 10.
         */
        public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
            if (_sensitivity < SENSITIVITY_THRESHOLD) {
                seekBar.setProgress(SENSITIVITY_THRESHOLD);
                Toast.makeText(_mainActivity, "Minimum sensitivity is " + SENSITIVITY_THRESHOLD
                        + '%', Toast.LENGTH_SHORT).show();
            }
            _mainActivity.setSensitivity(_sensitivity);
        }
    }

    public static InfoDialog getInstance(final MainActivity mainActivity) {
        View view;

        if (INSTANCE == null)
            INSTANCE = new InfoDialog();

        // The views and listeners are created once for each MainActivity passed in.
        if (_dialog == null || _dialog.getOwnerActivity() != mainActivity) {
            view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_info, null, false);
            _dialog = new AlertDialog.Builder(mainActivity)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(@NonNull DialogInterface dialog, int which) {
                                // The edit text is passed as typed, keyed by the device address
                                // currently held by the activity.
                                mainActivity.renameDevice(mainActivity._deviceAddress, _name.getText().toString());
                            }
                    })
                    .create();
            _dialog.setOwnerActivity(mainActivity);
            _name = (EditText)view.findViewById(R.id.info_device_name);
            _id = (TextView)view.findViewById(R.id.info_device_id);
            _voltage = (TextView)view.findViewById(R.id.info_device_voltage);
            _firmware = (TextView)view.findViewById(R.id.info_device_firmware);
            _version = (TextView)view.findViewById(R.id.info_version);
            _sensitivity = (SeekBar)view.findViewById(R.id.info_sensitivity);
            // The listener reads the static _titleSensitivity only when it fires, and the first
            // progress change comes after the next line assigns it.
            _sensitivity.setOnSeekBarChangeListener(new SensitivityListener(mainActivity));
            _titleSensitivity = (TextView)view.findViewById(R.id.info_title_sensitivity);
            _lockDominantAxis = (CheckBox)view.findViewById(R.id.info_lock_dominant_axis);
            // setChecked in getInstance fires this only when the state changes, so the activity
            // may be handed back its own value.
            _lockDominantAxis.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mainActivity.setLockDominantAxis(isChecked);
                }
            });

            _emailLog = (Button)view.findViewById(R.id.info_send_log);
            _emailLog.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The file lives in the app's internal files directory. The authority string
                    // must match a FileProvider declared for the app, and getUriForFile throws
                    // IllegalArgumentException for a file outside its configured paths.
                    File logFile = new File(mainActivity.getFilesDir(), CommunicationLog.LOG_FILENAME);
                    Uri uri = FileProvider.getUriForFile(mainActivity, "com.renmeto.bluetooth.dynamicperception", logFile);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    mainActivity.startActivity(Intent.createChooser(intent, "Send log file with..."));
                }
            });
        }

        _name.setText(mainActivity.getFriendlyName());
        _id.setText(mainActivity._deviceAddress);
        // The voltage is held in hundredths, e.g. 1234 is shown as 12.34.
        _voltage.setText(Float.toString((float)(mainActivity.getVoltage() / 100.0)));
        _firmware.setText(mainActivity.getFirmwareVersion());
        _sensitivity.setProgress(mainActivity.getSensitivity());
        _lockDominantAxis.setChecked(mainActivity.getLockDominantAxis());

        // If the package lookup fails, the exception is ignored and the version text keeps
        // whatever it showed before.
        try {
            _version.setText(mainActivity.getString(R.string.format_info_version,
                    mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException ex) {}

        return INSTANCE;
    }

    /**
     * Does nothing only if getInstance has never been called.
     */
    public void show() {
        if (_dialog != null)
            _dialog.show();
    }
}
