/*
 * Joystick screen that drives the slide, pan and tilt motors through NmxBleService: a JoystickView
 * moves pan and tilt, a SeekBar that snaps back to its midpoint moves the slide, and buttons set
 * start and stop points, flip them, fire the camera or open per-motor settings. Invert,
 * sensitivity and dominant-axis-lock values are read from default SharedPreferences in onAttach
 * and refreshed by a BroadcastReceiver that is registered only between onStart and onStop. The
 * same receiver stores power-save replies and confirms start, stop and flip results. Joystick and
 * slide input lock each other out through static flags, which shouldSendWatchdog also reads.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.JoystickMovedListener;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.JoystickView;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.MotorSettingDialog;

public class JoystickFragment extends MainFragment {
    /**
     * Keys are built from the motor address with the motor settings' patterns, so this one becomes
     * "key_invert_1".
     */
    private static final String KEY_INVERT_SLIDE = String.format(MotorSettingDialog.KEY_INVERT, 1);
    private static final String KEY_INVERT_PAN = String.format(MotorSettingDialog.KEY_INVERT, 2);
    private static final String KEY_INVERT_TILT = String.format(MotorSettingDialog.KEY_INVERT, 3);
    private static final String KEY_POWER_SAVE_SLIDE = String.format(MotorSettingDialog.KEY_POWER_SAVE, 1);
    private static final String KEY_POWER_SAVE_PAN = String.format(MotorSettingDialog.KEY_POWER_SAVE, 2);
    private static final String KEY_POWER_SAVE_TILT = String.format(MotorSettingDialog.KEY_POWER_SAVE, 3);

    /**
     * Action names use the same 1/2/3 address numbering as the preference keys, so each one tells
     * the receiver which single invert flag to reread.
     */
    private static final String ACTION_UPDATE_INVERT_SLIDE = String.format(
            "com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_INVERT_%1$d", 1);
    private static final String ACTION_UPDATE_INVERT_PAN = String.format(
            "com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_INVERT_%1$d", 2);
    private static final String ACTION_UPDATE_INVERT_TILT = String.format(
            "com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_INVERT_%1$d", 3);

    /**
     * A slide progress equal to this value means stop; the distance from it in either direction
     * sets the slide speed.
     */
    private static final int SEEKBAR_MIDPOINT = 50;
    /**
     * A joystick axis whose magnitude is 5 or less is treated as centred and stopped, so small
     * drift near the centre sends no movement.
     */
    private static final int DEADZONE_THRESHOLD = 5;

    private NmxBleService _service;

    private Button _setStart;
    private Button _setStop;

    private View _lockDominantAxisIcon;

    /**
     * Cached copies of preferences so that move handlers, which fire on every touch event, never
     * read SharedPreferences themselves.
     */
    private boolean _invertSlide;
    private boolean _invertPan;
    private boolean _invertTilt;

    /**
     * A percentage: joystick values are scaled by sensitivity/100 and slide offsets by
     * sensitivity/50.
     */
    private int _sensitivity;

    private boolean _lockDominantAxis;

    /**
     * Static, so every instance shares it and shouldSendWatchdog can read it without a fragment;
     * true while a finger is on the slide SeekBar.
     */
    private static boolean _slideEngaged;
    /**
     * True from the first accepted joystick move until release or return to centre; while set,
     * slide changes are ignored.
     */
    private static boolean _joystickEngaged;
    /**
     * Set when the finger lifts off the joystick and cleared only when it reports a return to
     * centre, so moves in between are dropped.
     */
    private static boolean _joystickReleased;

    private SharedPreferences _preferences;

    private final BroadcastReceiver _updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_INVERT_SLIDE.equals(action)) {
                _invertSlide = _preferences.getBoolean(KEY_INVERT_SLIDE, false);
            } else if (ACTION_UPDATE_INVERT_PAN.equals(action)) {
                _invertPan = _preferences.getBoolean(KEY_INVERT_PAN, false);
            } else if (ACTION_UPDATE_INVERT_TILT.equals(action)) {
                _invertTilt = _preferences.getBoolean(KEY_INVERT_TILT, false);
            } else if (NmxBleService.RESPONSE_POWER_SAVE_SLIDE.equals(action)) {
                // If the reply carries no extra, power save is recorded as on.
                _preferences.edit().putBoolean(KEY_POWER_SAVE_SLIDE, intent.getBooleanExtra(
                        "com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", true)).apply();
            } else if (NmxBleService.RESPONSE_POWER_SAVE_PAN.equals(action)) {
                _preferences.edit().putBoolean(KEY_POWER_SAVE_PAN, intent.getBooleanExtra(
                        "com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", true)).apply();
            } else if (NmxBleService.RESPONSE_POWER_SAVE_TILT.equals(action)) {
                _preferences.edit().putBoolean(KEY_POWER_SAVE_TILT, intent.getBooleanExtra(
                        "com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", true)).apply();
            } else if ("com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_START".equals(action)) {
                Toast.makeText(getActivity(), "Successfully set start", Toast.LENGTH_SHORT).show();
                // Recolours the button to show a start point is now stored on the device.
                _setStart.setTextColor(getResources().getColor(R.color.button_selected));
            } else if ("com.renmeto.bluetooth.dynamicperception.SUCCESS_FLIP".equals(action)) {
                Toast.makeText(getActivity(), "Successfully flipped start/stop", Toast.LENGTH_SHORT)
                        .show();
            } else if ("com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_STOP".equals(action)) {
                Toast.makeText(getActivity(), "Successfully set stop", Toast.LENGTH_SHORT).show();
                _setStop.setTextColor(getResources().getColor(R.color.button_selected));
            } else if ("com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_SENSITIVITY".equals(action)) {
                _sensitivity = _preferences.getInt(MainActivity.KEY_SENSITIVITY, MainActivity.DEFAULT_SENSITIVITY);
            } else if ("com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_LOCK_DOMINANT_AXIS".equals(action)) {
                _lockDominantAxis = _preferences.getBoolean(MainActivity.KEY_LOCK_DOMINANT_AXIS,
                        false);
                // Keeps the lock icon in step with the preference while the screen is visible.
                _lockDominantAxisIcon.setVisibility(_lockDominantAxis ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    public int getTitleId() {
        return R.string.joystick;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The service is held until onDetach; the joystick handlers test it for null.
        _service = getMainActivity().getService();

        _preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        _invertSlide = _preferences.getBoolean(KEY_INVERT_SLIDE, false);
        _invertPan = _preferences.getBoolean(KEY_INVERT_PAN, false);
        _invertTilt = _preferences.getBoolean(KEY_INVERT_TILT, false);

        _sensitivity = _preferences.getInt(MainActivity.KEY_SENSITIVITY, MainActivity.DEFAULT_SENSITIVITY);
        _lockDominantAxis = _preferences.getBoolean(MainActivity.KEY_LOCK_DOMINANT_AXIS, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Joystick mode is turned off before the reference is dropped, since this is the last
        // point the fragment can reach the service.
        _service.disableJoystickMode();
        _service = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with onStop, so preference updates and device replies only reach this fragment
        // while it is started.
        getActivity().registerReceiver(_updateReceiver, makeIntentFilter());
    }

    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_UPDATE_INVERT_SLIDE);
        intentFilter.addAction(ACTION_UPDATE_INVERT_PAN);
        intentFilter.addAction(ACTION_UPDATE_INVERT_TILT);
        intentFilter.addAction(NmxBleService.RESPONSE_POWER_SAVE_SLIDE);
        intentFilter.addAction(NmxBleService.RESPONSE_POWER_SAVE_PAN);
        intentFilter.addAction(NmxBleService.RESPONSE_POWER_SAVE_TILT);
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_START");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_FLIP");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_STOP");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_SENSITIVITY");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_LOCK_DOMINANT_AXIS");
        return intentFilter;
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(_updateReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_joystick, container, false);

        view.findViewById(R.id.joystick_slide)
                .setOnClickListener(new MotorSettingListener(1));
        view.findViewById(R.id.joystick_pan)
                .setOnClickListener(new MotorSettingListener(2));
        view.findViewById(R.id.joystick_tilt)
                .setOnClickListener(new MotorSettingListener(3));

        _lockDominantAxisIcon = view.findViewById(R.id.joystick_lock_dominant_axis_icon);
        _lockDominantAxisIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(),
                        "Dominant axis is locked. Change settings in info dialog.",
                        Toast.LENGTH_SHORT).show();
            }
        });
        // Reflects the value read in onAttach; later changes arrive through the receiver.
        _lockDominantAxisIcon.setVisibility(_lockDominantAxis ? View.VISIBLE : View.GONE);

        ((JoystickView) view.findViewById(R.id.joystick)).setOnJoystickMovedListener(
                _joystickListener);

        ((SeekBar) view.findViewById(R.id.slide_progress)).setOnSeekBarChangeListener(
                _slideListener);

        _setStart = (Button) view.findViewById(R.id.set_start);
        _setStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _service.setStart();
            }
        });

        view.findViewById(R.id.flip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _service.flip();
            }
        });

        _setStop = (Button) view.findViewById(R.id.set_stop);
        _setStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _service.setStop();
            }
        });

        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().goToPlanMove();
            }
        });

        view.findViewById(R.id.joystick_fire_camera).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        _service.fireCamera();
                    }
                }
        );


        return view;
    }

    private final JoystickMovedListener _joystickListener = new JoystickMovedListener() {
        @Override
        public void onMoved(int pan, int tilt) {
            // Slide input has priority: while the SeekBar is held, joystick moves send nothing.
            if (_slideEngaged) {
                return;
            }
            // After a release away from centre, input stays ignored until onReturnedToCenter
            // clears the flag.
            if (_service == null || _joystickReleased) {
                return;
            }

            _joystickEngaged = true;

            // A disabled motor's magnitude is forced to 0, so it falls into the dead zone and is
            // stopped, and it never wins the dominant-axis comparison.
            final int absPan = getMainActivity().getDisabled(2) ? 0
                    : Math.abs(pan);
            final int absTilt = getMainActivity().getDisabled(3) ? 0
                    : Math.abs(tilt);

            if (absPan > DEADZONE_THRESHOLD) {
                // With the lock on, only the larger axis moves; here pan stops if tilt is strictly
                // larger, e.g. pan 30 and tilt 60 stops pan.
                if (_lockDominantAxis && absPan < absTilt) {
                    _service.stopPan();
                } else {
                    // Integer scaling truncates toward zero: pan 80 at sensitivity 50 gives 40,
                    // while pan 7 at sensitivity 10 gives 70/100 = 0.
                    pan = pan * _sensitivity / 100;
                    if (_invertPan) {
                        pan *= -1;
                    }
                    _service.movePan(pan);
                }
            } else {
                _service.stopPan();
            }

            if (absTilt > DEADZONE_THRESHOLD) {
                // The tie goes to pan: with pan and tilt both 40, pan moves and tilt is stopped,
                // so exactly one axis runs.
                if (_lockDominantAxis && absTilt <= absPan) {
                    _service.stopTilt();
                } else {
                    tilt = tilt * _sensitivity / 100;
                    if (_invertTilt) {
                        tilt *= -1;
                    }
                    _service.moveTilt(tilt);
                }
            } else {
                _service.stopTilt();
            }
        }

        @Override
        public void onReleased() {
            _joystickEngaged = false;
            // Blocks further onMoved calls until the stick is reported back at centre.
            _joystickReleased = true;

            if (_service == null) {
                return;
            }

            _service.stopPan();
            _service.stopTilt();
        }

        @Override
        public void onReturnedToCenter() {
            _joystickEngaged = false;
            // Return to centre re-enables joystick input after a release.
            _joystickReleased = false;

            if (_service == null) {
                return;
            }

            _service.stopPan();
            _service.stopTilt();
        }
    };

    private final SeekBar.OnSeekBarChangeListener _slideListener = new SeekBar
            .OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The slide is ignored while the joystick is driving pan or tilt, or when motor 1 is
            // disabled.
            if (_joystickEngaged || getMainActivity().getDisabled(1)) {
                return;
            }

            // Worked example at sensitivity 100: progress 75 gives (75 - 50) * 100 / 50 = 50
            // forward, progress 40 gives (50 - 40) * 100 / 50 = 20 in the other direction.
            if (SEEKBAR_MIDPOINT < progress) {
                // Direction is passed as 1 or 0, and the invert flag swaps the two values.
                final int move = _invertSlide ? 0 : 1;
                progress = (progress - SEEKBAR_MIDPOINT) * _sensitivity / 50;
                _service.moveSlide(move, progress);
            } else if (SEEKBAR_MIDPOINT > progress) {
                final int move = _invertSlide ? 1 : 0;
                progress = (SEEKBAR_MIDPOINT - progress) * _sensitivity / 50;
                _service.moveSlide(move, progress);
            } else {
                _service.stopSlide();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            _slideEngaged = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Resetting to the midpoint fires onProgressChanged, which reaches stopSlide, so
            // letting go halts the slide before joystick input is allowed again.
            seekBar.setProgress(SEEKBAR_MIDPOINT);
            _slideEngaged = false;
        }
    };

    private class MotorSettingListener implements View.OnClickListener {
        /**
         * Motor address passed to MotorSettingDialog: 1, 2 or 3, matching the keys above.
         */
        private final int _address;

        private MotorSettingListener(int address) {
            _address = address;
        }

        @Override
        public void onClick(View v) {
            MotorSettingDialog.getInstance(getMainActivity(), _address).show();
        }
    }

    /**
     * True while either control is held, whichever fragment instance set the flags.
     */
    public static boolean shouldSendWatchdog() {
        return _joystickEngaged || _slideEngaged;
    }
}
