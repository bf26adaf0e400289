/*
 * Shows a per-motor settings dialog for channels 1 to 3 and keeps one reusable instance per
 * channel in a static array. getInstance builds the AlertDialog and its listeners when none exists
 * yet or the owner activity changed, then reloads every widget from default SharedPreferences.
 * Pressing OK reads the widgets, stores them under channel-numbered keys, pushes microsteps, power
 * save and backlash to the activity's service, and broadcasts a channel-specific invert action.
 * The disable checkbox acts at once through the activity, apart from the OK and Cancel flow.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.renmeto.dynamicperception.dpnmxcontroller.MainActivity;
import com.renmeto.dynamicperception.dpnmxcontroller.R;

public class MotorSettingDialog {
    /**
     * One slot per channel at index channel minus 1, so a channel outside 1 to 3 throws
     * ArrayIndexOutOfBoundsException in getInstance.
     */
    private static final MotorSettingDialog[] DIALOGS = new MotorSettingDialog[3];

    /**
     * Each pattern takes the channel number, e.g. channel 2 gives "key_backlash_2" or an action
     * ending in "_INVERT_2".
     */
    public static final String ACTION_UPDATE_INVERT = "com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_INVERT_%1$d";
    public static final String KEY_MICROSTEPS = "key_microsteps_%1$d";
    public static final String KEY_INVERT = "key_invert_%1$d";
    public static final String KEY_POWER_SAVE = "key_power_save_%1$d";
    public static final String KEY_BACKLASH = "key_backlash_%1$d";

    private AlertDialog _dialog;
    private RadioButton _microsteps_4;
    private RadioButton _microsteps_8;
    private RadioButton _microsteps_16;
    private Switch _invert;
    private Switch _powerSave;
    private TextView _backlash;
    private CheckBox _disable;

    /**
     * @param mainActivity
     * @param motorChannel 1-origin
     */
    public static MotorSettingDialog getInstance(final MainActivity mainActivity, final int motorChannel) {
        // The listeners built below capture the activity of the call that built them; a new
        // activity gets a new view and listeners.
        int index = motorChannel - 1;
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        final String keyMicrosteps = String.format(KEY_MICROSTEPS, motorChannel);
        final String keyInvert = String.format(KEY_INVERT, motorChannel);
        final String keyPowerSave = String.format(KEY_POWER_SAVE, motorChannel);
        final String keyBacklash = String.format(KEY_BACKLASH, motorChannel);

        if (DIALOGS[index] == null) {
            DIALOGS[index] = new MotorSettingDialog();
        }
        final MotorSettingDialog dialog = DIALOGS[index];
        // The view and listeners are built once for each activity. The widget values are reloaded
        // from preferences on every call, so edits left by Cancel are discarded the next time it
        // opens.
        if (dialog._dialog == null || dialog._dialog.getOwnerActivity() != mainActivity) {
            final View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_motor_setting, null, false);
            dialog._dialog = new AlertDialog.Builder(mainActivity)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // The microstep value falls back to 16 when neither the 4 nor the 8
                            // button is checked.
                            int microsteps = 16;
                            if (dialog._microsteps_4.isChecked()) {
                                microsteps = 4;
                            } else if (dialog._microsteps_8.isChecked()) {
                                microsteps = 8;
                            }
                            boolean invert = dialog._invert.isChecked();
                            boolean powerSave = dialog._powerSave.isChecked();
                            // The backlash field is only ever filled by Integer.toString, from
                            // preferences or the picker, so it holds a parseable number.
                            int backlash = Integer.valueOf(dialog._backlash.getText().toString());

                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so the invert value is already readable when the broadcast
                            // below goes out.
                            preferences.edit().putInt(keyMicrosteps, microsteps).putBoolean(keyInvert, invert).putBoolean(keyPowerSave, powerSave).putInt(keyBacklash, backlash).apply();
                            // Invert is not passed to the service here; it is signalled only by
                            // the broadcast that follows.
                            mainActivity.getService().setMotorSettings(motorChannel, microsteps, powerSave, backlash);
                            mainActivity.sendBroadcast(new Intent(String.format(ACTION_UPDATE_INVERT, motorChannel)));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // The owner activity recorded here is what the rebuild check above compares against.
            dialog._dialog.setOwnerActivity(mainActivity);
            dialog._microsteps_4 = (RadioButton) view.findViewById(R.id.motor_setting_microstep_4);
            dialog._microsteps_8 = (RadioButton) view.findViewById(R.id.motor_setting_microstep_8);
            dialog._microsteps_16 = (RadioButton) view.findViewById(R.id.motor_setting_microstep_16);
            dialog._invert = (Switch) view.findViewById(R.id.motor_setting_invert);
            dialog._powerSave = (Switch) view.findViewById(R.id.motor_setting_power_save);
            dialog._backlash = (TextView) view.findViewById(R.id.motor_setting_backlash);
            dialog._disable = (CheckBox) view.findViewById(R.id.motor_setting_disable);
            // The picker only changes the text field; its value is stored and sent only if OK is
            // pressed afterwards.
            final NumberPickerDialog dialogBacklash = new NumberPickerDialog(mainActivity, new NumberPickerDialog.NumberPickerListener() {
                @Override
                public void onReceiveResult(int value) {
                    dialog._backlash.setText(Integer.toString(value));
                }
            }).displayBacklash();
            dialog._backlash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens seeded with the value currently shown, e.g. "0" right after
                    // a fresh load with nothing stored.
                    dialogBacklash.show(Integer.valueOf(dialog._backlash.getText().toString()));
                }
            });
            // This takes effect as soon as the box is toggled, and Cancel does not undo it.
            dialog._disable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mainActivity.setDisabled(motorChannel, isChecked);
                }
            });

            // The title names the axis for the channel: 1 slide, 2 pan, 3 tilt.
            int titleId = 0;
            switch (motorChannel) {
                case 1:
                    titleId = R.string.preference_title_slide;
                    break;
                case 2:
                    titleId = R.string.preference_title_pan;
                    break;
                case 3:
                    titleId = R.string.preference_title_tilt;
                    break;
            }

            ((TextView) view.findViewById(R.id.motor_setting_title)).setText(titleId);
            ((TextView) view.findViewById(R.id.motor_setting_channel)).setText(Integer.toString(motorChannel));
        }

        // With nothing stored, 4 is checked. A stored value other than 4, 8 or 16 leaves the radio
        // buttons as they were.
        switch (preferences.getInt(keyMicrosteps, 4)) {
            case 4:
                dialog._microsteps_4.setChecked(true);
                break;
            case 8:
                dialog._microsteps_8.setChecked(true);
                break;
            case 16:
                dialog._microsteps_16.setChecked(true);
                break;
        }
        dialog._invert.setChecked(preferences.getBoolean(keyInvert, false));
        dialog._powerSave.setChecked(preferences.getBoolean(keyPowerSave, false));
        dialog._backlash.setText(Integer.toString(preferences.getInt(keyBacklash, 0)));
        // The change listener is already attached, so when this changes the box state it calls
        // setDisabled with the value just read from getDisabled.
        dialog._disable.setChecked(mainActivity.getDisabled(motorChannel));

        return dialog;
    }

    /**
     * Does nothing until getInstance has built the dialog; instances come only from getInstance,
     * which always builds it first.
     */
    public void show() {
        if (_dialog != null) {
            _dialog.show();
        }
    }
}
