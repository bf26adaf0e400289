/*
 * Lets the user edit four camera timings in milliseconds (focus, trigger, delay and interval) and
 * shows the buffer left over. getInstance loads the values from default shared preferences into
 * static fields and their text views. Tapping a text opens its number picker at the current value;
 * the picker callback stores the new value, updates the text and calls recalculate, which may
 * raise the interval and always refreshes the buffer. OK writes the four values back and
 * broadcasts ACTION_CAMERA_SETTING_UPDATED; Cancel writes nothing. getInstance must run before
 * show.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeto.dynamicperception.dpnmxcontroller.MainActivity;
import com.renmeto.dynamicperception.dpnmxcontroller.R;

/**
 * Single shared instance whose state is all static: the dialog is built on the first getInstance
 * call for each activity, and every call reloads the values from preferences.
 */
public class CameraSettingDialog {
	/**
	 * Defaults are used when a key is absent from preferences; together they leave a buffer of
	 * 4000 - 600 - 100 - 800 = 2500 ms.
	 */
	public static final int DEFAULT_FOCUS = 600; // ms
	public static final int DEFAULT_TRIGGER = 100; // ms
	public static final int DEFAULT_DELAY = 800; // ms
	public static final int DEFAULT_INTERVAL = 4000; // ms	

	// keys for preferences
	public static final String KEY_FOCUS = "key_focus";
	public static final String KEY_TRIGGER = "key_trigger";
	public static final String KEY_DELAY = "key_delay";
	public static final String KEY_INTERVAL = "key_interval";

	/* helper private variables */
	private static final int MAX_DELAY = 60000; // 1 minute

	/**
	 * One picker per editable field, rebuilt whenever the dialog is rebuilt for a new activity.
	 */
	private static NumberPickerDialog _dialogFocus;
	private static NumberPickerDialog _dialogTrigger;
	private static NumberPickerDialog _dialogDelay;
	private static NumberPickerDialog _dialogInterval;

	/**
	 * The four editable texts open pickers when tapped; _buffer is display only and has no click
	 * listener.
	 */
	private static TextView _focus;
	private static TextView _trigger;
	private static TextView _delay;
	private static TextView _buffer;
	private static TextView _interval;

	// current settings
	private static int _focusMs;
	private static int _triggerMs;
	private static int _delayMs;
	private static int _intervalMs;

	private static int _bufferMs;

	/**
	 * Its owner activity is what getInstance compares to decide whether to rebuild.
	 */
	private static AlertDialog _dialog;
	private static CameraSettingDialog INSTANCE;

	public static final String ACTION_CAMERA_SETTING_UPDATED = "com.renmeto.bluetooth.dynamicperception.ACTION_CAMERA_SETTING_UPDATED";

	public static CameraSettingDialog getInstance(final MainActivity mainActivity) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);

        if (INSTANCE == null)
                INSTANCE = new CameraSettingDialog();

		// The dialog, pickers and listeners are built once for each MainActivity, so a recreated
		// activity gets its own.
		if (_dialog == null || _dialog.getOwnerActivity() != mainActivity) {
			final View view = mainActivity.getLayoutInflater().inflate(R.layout.dialog_camera_setting, null, false);

			_dialog = new AlertDialog.Builder(mainActivity)
                .setView(view)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Only the four inputs are stored; the buffer is always derived from
                            // them. apply() writes asynchronously, and the broadcast follows so
                            // receivers know to reread the keys.
                            preferences.edit()
                                    .putInt(KEY_FOCUS, _focusMs)
                                    .putInt(KEY_TRIGGER, _triggerMs)
                                    .putInt(KEY_DELAY, _delayMs)
                                    .putInt(KEY_INTERVAL, _intervalMs)
                                    .apply();
                            mainActivity.sendBroadcast(new Intent(ACTION_CAMERA_SETTING_UPDATED));
                        }
                    }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create();
			_dialog.setOwnerActivity(mainActivity);

			_focus = (TextView)view.findViewById(R.id.camera_setting_focus);
			_trigger = (TextView)view.findViewById(R.id.camera_setting_trigger);
			_delay = (TextView)view.findViewById(R.id.camera_setting_delay);
			_buffer = (TextView)view.findViewById(R.id.camera_setting_buffer);
			_interval = (TextView)view.findViewById(R.id.camera_setting_interval);

			_dialogFocus = new NumberPickerDialog(mainActivity, new NumberPickerDialog.NumberPickerListener() {
				public void onReceiveResult(int milliseconds) {
					_focusMs = milliseconds;
					_focus.setText(NumberPickerDialog.formatSeconds(_focusMs));
					recalculate(mainActivity);
				}
			}).displaySeconds().limitSeconds(9);

			_dialogTrigger = new NumberPickerDialog(mainActivity, new NumberPickerDialog.NumberPickerListener() {
				public void onReceiveResult(int milliseconds) {
					_triggerMs = milliseconds;
					_trigger.setText(NumberPickerDialog.formatSeconds(_triggerMs));
					recalculate(mainActivity);
				}
			}).displaySeconds();

			_dialogDelay = new NumberPickerDialog(mainActivity, new NumberPickerDialog.NumberPickerListener() {
				public void onReceiveResult(int milliseconds) {
					// Values above MAX_DELAY are clamped with a warning, e.g. 75000 becomes 60000.
					if (milliseconds > MAX_DELAY) { // too long of a delay
						_delayMs = MAX_DELAY;
						Toast.makeText(mainActivity, R.string.warning_delay_invalid, Toast.LENGTH_SHORT).show();
					} else {
						_delayMs = milliseconds;
					}
					_delay.setText(NumberPickerDialog.formatSeconds(_delayMs));
					recalculate(mainActivity);
				}
			}).displaySeconds().limitSeconds(60);

			_dialogInterval = new NumberPickerDialog(mainActivity, new NumberPickerDialog.NumberPickerListener() {
				public void onReceiveResult(int milliseconds) {
					_intervalMs = milliseconds;
					_interval.setText(NumberPickerDialog.formatSeconds(_intervalMs));
					recalculate(mainActivity);
				}
			}).displaySeconds();

			// Each picker is opened with the field's current value.
			_focus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					_dialogFocus.show(_focusMs);
				}
			});

			_trigger.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					_dialogTrigger.show(_triggerMs);
				}
			});

			_delay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					_dialogDelay.show(_delayMs);
				}
			});

			_interval.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					_dialogInterval.show(_intervalMs);
				}
			});
		}

		// Reloading here discards edits from a cancelled session, because the static fields keep
		// them until this point.
		_focusMs = preferences.getInt(KEY_FOCUS, DEFAULT_FOCUS);
		_triggerMs = preferences.getInt(KEY_TRIGGER, DEFAULT_TRIGGER);
		_delayMs = preferences.getInt(KEY_DELAY, DEFAULT_DELAY);
		_intervalMs = preferences.getInt(KEY_INTERVAL, DEFAULT_INTERVAL);

		_focus.setText(NumberPickerDialog.formatSeconds(_focusMs));
		_trigger.setText(NumberPickerDialog.formatSeconds(_triggerMs));
		_delay.setText(NumberPickerDialog.formatSeconds(_delayMs));
		// The minimum-interval rule runs only from picker callbacks, so stored values are shown as
		// they are; a stored interval of 1000 with the other defaults shows -500.
		_buffer.setText(NumberPickerDialog.formatSeconds(calculateBuffer()));
		_interval.setText(NumberPickerDialog.formatSeconds(_intervalMs));

		return INSTANCE;
	}

	/**
	 * _dialog is set by every getInstance call, so this does nothing only before the first one.
	 */
	public void show() {
		if (_dialog != null)
			_dialog.show();
	}

	/**
	 * Stores the result in _bufferMs as well as returning it; it is negative when the other three
	 * exceed the interval.
	 */
	private static int calculateBuffer() {
		_bufferMs = _intervalMs - _focusMs - _triggerMs - _delayMs;
        return _bufferMs;
	}

	/**
	 * Keeps at least 100 ms of buffer: with focus 600, trigger 100 and delay 800 the minimum is
	 * 1600, so an interval of 1000 is raised to 1600 and the buffer shows 100.
	 */
	private static void recalculate(final Context context) {
		// recalculate total interval if necessary
		int minimumBuffer = 100;
		int minimumInterval = _focusMs + _triggerMs + _delayMs + minimumBuffer;
		if (minimumInterval > _intervalMs) { // insufficient interval time
			_intervalMs = minimumInterval;
			_interval.setText(NumberPickerDialog.formatSeconds(_intervalMs));
			Toast.makeText(context, R.string.warning_interval_invalid, Toast.LENGTH_SHORT).show();
		}

		_buffer.setText(NumberPickerDialog.formatSeconds(calculateBuffer()));
	}
}
