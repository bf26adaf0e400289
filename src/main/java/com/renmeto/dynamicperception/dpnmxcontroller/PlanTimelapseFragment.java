/*
 * Lets the user plan a timelapse by editing linked values: exposure, interval, total duration,
 * frame count, video length and frame rate. It keeps those values consistent and then sends the
 * plan to NmxBleService. Each picker dialog or control calls one on...Changed method, which stores
 * the value in a static field and cascades through the others. Exposure can raise the interval,
 * the interval and frame count set total duration, total duration or video length sets the frame
 * count, and frames and frame rate set video length, with the views updated along the way. The
 * static fields are shared by every instance, and the camera timings and interval are also kept in
 * default SharedPreferences, which the camera-settings broadcast reloads. onAttach must run before
 * the view callbacks, since they use _preferences and _service.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.CameraSettingDialog;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.NumberPickerDialog;

public class PlanTimelapseFragment extends MainFragment {
    /**
     * Smallest gap between the end of one exposure and the next shot. It floors both the buffer
     * and the interval.
     */
    public static final int MINIMUM_BUFFER_MS = 100;
    private static final int MIN_EXPOSURE = 300;
    /**
     * 40 000 ms, which matches the 40-second limit set on the exposure picker.
     */
    private static final int MAX_EXPOSURE = 40 * 1000;

    private static final int DEFAULT_EXPOSURE = 1500;
    private static final int DEFAULT_FRAMES = 300;
    private static final int DEFAULT_FPS = 24;
    private static final String KEY_EXPOSURE = "key_exposure";
    private static final String KEY_FRAMES = "key_frames";
    private static final String KEY_FPS = "key_fps";

    /**
     * Static, so the plan outlives the view and the fragment instance, and all instances share one
     * set of values.
     */
    private static int _triggerMs;
    private static int _delayMs;
    private static int _focusMs;
    private static int _intervalMs;
    private static int _bufferMs;
    private static int _durationMs;
    private static int _numFrames;
    private static int _videoMs;
    private static int _numFps;
    private static int _exposureMs;
    /**
     * True means SMS mode and false means continuous mode. It is sent as-is to planTimelapse.
     */
    private static boolean _smsChecked = true;
    private static int _fpsSelection;
    /**
     * The position in the fps spinner indexes this array, so entry i of R.array.fpses goes with
     * FPSES[i].
     */
    private static final int[] FPSES = { 24, 30, 25 };

    private NmxBleService _service;
    private SharedPreferences _preferences;

    private RadioButton _sms;
    private RadioButton _continuous;
    private TextView _exposure;
    private TextView _buffer;
    private TextView _interval;
    private Button _advancedCameraSettings;
    private Button _cameraTest;
    private TextView _totalDuration;
    private TextView _frames;
    private TextView _videoLength;
    private Spinner _fps;

    private NumberPickerDialog _dialogExposure;
    private NumberPickerDialog _dialogInterval;
    private NumberPickerDialog _dialogTotalDuration;
    private NumberPickerDialog _dialogFrames;
    private NumberPickerDialog _dialogVideoLength;

    /**
     * Set when setInitialExposure arrives before onAttach has loaded _preferences. onAttach then
     * replays the call.
     */
    private boolean _shouldSetInitialExposure;

    /**
     * カメラ設定の変更
     */
    private final BroadcastReceiver _cameraSettingUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "com.renmeto.bluetooth.dynamicperception.ACTION_CAMERA_SETTING_UPDATED":
                    // Reloads the four timings from the preferences, then recomputes the exposure
                    // as their sum, so the interval, buffer, duration and video length all follow.
                    _focusMs = _preferences.getInt(CameraSettingDialog.KEY_FOCUS, CameraSettingDialog.DEFAULT_FOCUS);
                    _triggerMs = _preferences.getInt(CameraSettingDialog.KEY_TRIGGER, CameraSettingDialog.DEFAULT_TRIGGER);
                    _delayMs = _preferences.getInt(CameraSettingDialog.KEY_DELAY, CameraSettingDialog.DEFAULT_DELAY);
                    _intervalMs = _preferences.getInt(CameraSettingDialog.KEY_INTERVAL, CameraSettingDialog.DEFAULT_INTERVAL);
                    onExposureChanged(getExposureMs());
                    break;
            }
        }
    };

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The service is fetched once at attach time and used later for camera test mode and
        // planTimelapse.
        _service = getMainActivity().getService();

        _preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        _triggerMs = _preferences.getInt(CameraSettingDialog.KEY_TRIGGER, CameraSettingDialog.DEFAULT_TRIGGER);
        _delayMs = _preferences.getInt(CameraSettingDialog.KEY_DELAY, 900);
        _focusMs = _preferences.getInt(CameraSettingDialog.KEY_FOCUS, 100);
        _intervalMs = _preferences.getInt(CameraSettingDialog.KEY_INTERVAL, CameraSettingDialog.DEFAULT_INTERVAL);
        // No rate is loaded yet in a new process: the spinner starts from the saved one, so its
        // selection callback keeps it.
        if (0 == _numFps) {
            for (int i = 0; i < FPSES.length; i++) {
                // If the saved rate is not in FPSES, _fpsSelection keeps its old value, which is 0
                // (24 fps) in a new process.
                if (FPSES[i] == _preferences.getInt(KEY_FPS, DEFAULT_FPS)) {
                    _fpsSelection = i;
                }
            }
        }

        // A deferred setInitialExposure runs here, after the rate loop, so that loop still sees
        // _numFps as 0.
        if (_shouldSetInitialExposure) {
            _shouldSetInitialExposure = false;
            setInitialExposure();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so camera-setting
        // updates only arrive while the fragment is started. The two calls must stay paired,
        // because unregistering an unregistered receiver throws.
        getActivity().registerReceiver(_cameraSettingUpdateReceiver, makeIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(_cameraSettingUpdateReceiver);
    }

    /**
     * このFragmentが反応するIntentFilterを作成。
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_CAMERA_SETTING_UPDATED");
        return intentFilter;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_plan_timelapse, container, false);

        _sms = (RadioButton) view.findViewById(R.id.timelapse_sms);
        _continuous = (RadioButton) view.findViewById(R.id.timelapse_continuous);
        _exposure = (TextView) view.findViewById(R.id.timelapse_exposure);
        _buffer = (TextView) view.findViewById(R.id.timelapse_buffer);
        _interval = (TextView) view.findViewById(R.id.timelapse_interval);
        _advancedCameraSettings = (Button) view.findViewById(R.id.timelapse_advanced_camera_settings);
        _cameraTest = (Button) view.findViewById(R.id.timelapse_camera_test);
        _totalDuration = (TextView) view.findViewById(R.id.timelapse_total_duration);
        _frames = (TextView) view.findViewById(R.id.timelapse_frames);
        _videoLength = (TextView) view.findViewById(R.id.timelapse_video_length);
        _fps = (Spinner) view.findViewById(R.id.timelapse_fps);

        return view;
    }

    private boolean _firstLoad;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Makes the first total-duration recompute also run onTotalDurationChanged, so the frame
        // count and video length are filled in once.
        _firstLoad = true;

        // The saved mode is applied before the listener is attached, so restoring it does not call
        // the listener.
        if (_smsChecked) {
            _sms.setChecked(true);
        } else {
            _continuous.setChecked(true);
        }

        // Only the SMS button has a listener, and _smsChecked follows its checked state.
        _sms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                    final CompoundButton buttonView,
                    final boolean isChecked) {
                _smsChecked = isChecked;
            }
        });

        _advancedCameraSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CameraSettingDialog.getInstance(getMainActivity()).show();
            }
        });

        _cameraTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // 表示、キャンセル不可とする
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(R.string.timelapse_stop_camera_test,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(
                                                       final DialogInterface dialog,
                                                       final int which) {
                                                   _service.disableCameraTestMode();
                                               }
                                           }).setCancelable(false).show();

                // Test mode starts with the current timings right after the dialog appears. The
                // dialog's single button is the only way to turn test mode off.
                _service.enableCameraTestMode(_focusMs,
                                              _triggerMs,
                                              _delayMs,
                                              _intervalMs);
            }
        });

        final ArrayAdapter<CharSequence> fpsAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.fpses,
                android.R.layout.simple_spinner_item);
        fpsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _fps.setAdapter(fpsAdapter);

        _fps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {
                // The position is stored for the next view, and the rate is looked up by index in
                // FPSES.
                _fpsSelection = position;
                onFpsChanged(FPSES[position]);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
                // Do nothing.
            }
        });
        // Restores the position chosen in onAttach or by an earlier selection, so the saved rate
        // is used instead of the first entry.
        _fps.setSelection(_fpsSelection);

        _dialogExposure = new NumberPickerDialog(getActivity(), new NumberPickerDialog.NumberPickerListener() {
            @Override
            public void onReceiveResult(int milliseconds) {
                // The picked value is clamped to 300..40 000 ms, with a toast when it is changed.
                // For example, 50 s becomes 40 000 ms.
                if (milliseconds > MAX_EXPOSURE) {
                    milliseconds = MAX_EXPOSURE;
                    Toast.makeText(getActivity(),
                                   R.string.warning_exposure_too_large,
                                   Toast.LENGTH_SHORT).show();
                } else if (milliseconds < MIN_EXPOSURE) {
                    milliseconds = MIN_EXPOSURE;
                    Toast.makeText(getActivity(),
                                   R.string.warning_exposure_too_small,
                                   Toast.LENGTH_SHORT).show();
                }
                // Splits the exposure into fixed focus and trigger times plus a delay. For
                // example, 1500 gives focus 600, trigger 100 and delay 800. Below 800 ms, trigger
                // and delay are 100 each, so 300 gives focus 100.
                if (milliseconds >= 800) {
                    _focusMs = 600;
                    _triggerMs = 100;
                    _delayMs = milliseconds - _focusMs - _triggerMs;
                } else {
                    _triggerMs = 100;
                    _delayMs = 100;
                    _focusMs = milliseconds - _triggerMs - _delayMs;
                }
                // Saved so that a later onAttach or camera-settings broadcast reads the same
                // timings.
                _preferences.edit()
                            .putInt(CameraSettingDialog.KEY_FOCUS, _focusMs)
                            .putInt(CameraSettingDialog.KEY_TRIGGER, _triggerMs)
                            .putInt(CameraSettingDialog.KEY_DELAY, _delayMs)
                            .apply();

                // The clamped value always equals focus + trigger + delay, so getExposureMs would
                // give the same number.
                onExposureChanged(milliseconds);
            }
        }).displaySeconds().limitSeconds(40);
        _exposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _dialogExposure.show(_exposureMs);
            }
        });

        _dialogInterval = new NumberPickerDialog(getActivity(), new NumberPickerDialog.NumberPickerListener() {
            @Override
            public void onReceiveResult(final int milliseconds) {
                // The entered interval may still be raised by onIntervalChanged to fit the
                // exposure.
                onIntervalChanged(milliseconds);
            }
        }).displaySeconds();
        _interval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _dialogInterval.show(_intervalMs);
            }
        });

        _dialogTotalDuration = new NumberPickerDialog(getActivity(), new NumberPickerDialog.NumberPickerListener() {
            @Override
            public void onReceiveResult(final int milliseconds) {
                // Hours are shown, but the value passed on is in milliseconds, like the other
                // pickers.
                onTotalDurationChanged(milliseconds);
            }
        }).displayHours();
        _totalDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _dialogTotalDuration.show(_durationMs);
            }
        });

        _dialogFrames = new NumberPickerDialog(getActivity(), new NumberPickerDialog.NumberPickerListener() {
            @Override
            public void onReceiveResult(final int frames) {
                // The frame count is passed on unchanged; onFramesChanged rejects 0.
                onFramesChanged(frames);
            }
        }).displayFrames();
        _frames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _dialogFrames.show(_numFrames);
            }
        });

        _dialogVideoLength = new NumberPickerDialog(getActivity(), new NumberPickerDialog.NumberPickerListener() {
            @Override
            public void onReceiveResult(final int milliseconds) {
                // The video length is passed in milliseconds; onVideoLengthChanged rejects 0.
                onVideoLengthChanged(milliseconds);
            }
        }).displayMinutes();
        _videoLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                _dialogVideoLength.show(_videoMs);
            }
        });

        // Runs only after every picker dialog exists, including _dialogExposure, which
        // setInitialExposure needs.
        MainActivity.setInitialExposure();
    }

    /**
     * 設定値などを保存してタイムラプス開始
     */
    void onNextClicked() {
        // Exposure, frames and rate are saved for setInitialExposure to restore. The timings and
        // interval were already saved as they changed.
        _preferences.edit()
                    .putInt(KEY_EXPOSURE, _exposureMs)
                    .putInt(KEY_FRAMES, _numFrames)
                    .putInt(KEY_FPS, _numFps)
                    .apply();

        // Sends the values as currently held. _durationMs is the last value shown, which after a
        // duration entry can exceed interval times frames, because the frame count is rounded
        // down.
        _service.planTimelapse(_focusMs,
                               _triggerMs,
                               _delayMs,
                               _intervalMs,
                               _durationMs,
                               _numFrames,
                               _smsChecked,
                               _numFps);
    }

    void setInitialExposure() {
        if (_preferences == null) {
            // onAttachよりも前に呼ばれたときは、onAttachまで遅延
            _shouldSetInitialExposure = true;
        } else {
            // Restores the frame count and rate saved by onNextClicked. The saved exposure is
            // handed to the picker only once onViewCreated has built it.
            _numFrames = _preferences.getInt(KEY_FRAMES, DEFAULT_FRAMES);
            _numFps = _preferences.getInt(KEY_FPS, DEFAULT_FPS);
            if (_dialogExposure != null) {
                _dialogExposure.setMilliseconds(_preferences.getInt(KEY_EXPOSURE, DEFAULT_EXPOSURE));
            }
        }
    }

    private int getExposureMs() {
        // For example, 600 + 100 + 800 gives 1500 ms.
        return _focusMs + _triggerMs + _delayMs;
    }

    private int getBufferMs() {
        // Floored at MINIMUM_BUFFER_MS. Example: interval 4000 and exposure 1500 give 2500. Interval
        // 1000 gives 100.
        final int buffer = _intervalMs - _exposureMs;
        return MINIMUM_BUFFER_MS > buffer ? MINIMUM_BUFFER_MS : buffer;
    }

    private int getIntervalMs() {
        // Example: exposure 1500 and interval 1000 give 1600. An interval of 4000 stays 4000.
        final int minimumInterval = _exposureMs + MINIMUM_BUFFER_MS;
        return minimumInterval > _intervalMs ? minimumInterval : _intervalMs;
    }

    private int getTotalDurationMs() {
        // Example: 4000 ms × 300 frames gives 1 200 000 ms, which is 20 minutes.
        return _intervalMs * _numFrames;
    }

    private int getNumFramesFromDuration() {
        // A zero interval yields 0 frames. Otherwise the count is rounded down, so 10 000 ms at
        // 3000 ms gives 3.
        return _intervalMs == 0 ? 0 : (_durationMs / _intervalMs);
    }

    private int getNumFramesFromVideo() {
        // Rounded down: 10 000 ms at 24 fps gives 240 frames, and 1000 ms at 30 fps gives 30.
        return (_videoMs * _numFps / 1000);
    }

    private int getVideoMs() {
        // Rounded down: 300 frames at 30 fps give 10 000 ms, and 100 frames at 24 fps give 4166
        // ms.
        return _numFrames * 1000 / _numFps;
    }

    private void onExposureChanged(final int newExposureMs) {
        _exposureMs = newExposureMs;
        _exposure.setText(NumberPickerDialog.formatSeconds(_exposureMs));
        // The interval is re-run through onIntervalChanged, so a longer exposure raises it to at
        // least exposure + 100 ms.
        onIntervalChanged(getIntervalMs());
    }

    private void onIntervalChanged(final int newIntervalMs) {
        _intervalMs = newIntervalMs;
        // The buffer is computed before the interval is raised, and it is already floored. With
        // exposure 1500 and interval 1000, the buffer shows 100 and the interval becomes 1600.
        _bufferMs = getBufferMs();
        int realInterval = getIntervalMs();
        if (realInterval != _intervalMs) {
            _intervalMs = realInterval;
            Toast.makeText(getActivity(), R.string.warning_interval_invalid, Toast.LENGTH_SHORT).show();
        }

        _buffer.setText(NumberPickerDialog.formatSeconds(_bufferMs));
        _interval.setText(NumberPickerDialog.formatSeconds(_intervalMs));
        // Saved so that the next onAttach or camera-settings broadcast starts from the same
        // interval.
        _preferences.edit().putInt(CameraSettingDialog.KEY_INTERVAL, _intervalMs).apply();

        // The frame count is kept and the total duration is recomputed from it.
        onFramesChangedRecalculateTotalDuration();
    }

    private void onTotalDurationChanged(final int newDurationMs) {
        // Zero is rejected with a toast. The old duration is kept and the views are still
        // refreshed from it.
        if (newDurationMs == 0) {
            Toast.makeText(getActivity(), R.string.warning_total_duration_invalid, Toast.LENGTH_SHORT).show();
        } else {
            _durationMs = newDurationMs;
        }

        _totalDuration.setText(NumberPickerDialog.formatHours(_durationMs));
        // The frame count follows the new duration. For example, 3 600 000 ms at a 4000 ms
        // interval gives 900 frames.
        _numFrames = getNumFramesFromDuration();
        _frames.setText(Integer.toString(_numFrames));

        onFramesChangedRecalculateVideoLength();
    }

    private void onFramesChanged(final int newNumFrames) {
        // Zero is rejected the same way. The old count is kept and the other values are recomputed
        // from it.
        if (newNumFrames == 0) {
            Toast.makeText(getActivity(), R.string.warning_frames_invalid, Toast.LENGTH_SHORT).show();
        } else {
            _numFrames = newNumFrames;
        }

        _frames.setText(Integer.toString(_numFrames));

        // Duration is recomputed before video length. Both derive only from the frame count,
        // interval and rate.
        onFramesChangedRecalculateTotalDuration();
        onFramesChangedRecalculateVideoLength();
    }

    private void onFramesChangedRecalculateVideoLength() {
        _videoMs = getVideoMs();
        _videoLength.setText(NumberPickerDialog.formatMinutes(_videoMs));

        // This page passes PlanMoveFragment.PAGE_VIDEO, while PlanVideoFragment's picker passes
        // PAGE_TIMELAPSE.
        MainActivity.setVideoLength(_videoMs, PlanMoveFragment.PAGE_VIDEO);
    }

    private void onFramesChangedRecalculateTotalDuration() {
        _durationMs = getTotalDurationMs();
        _totalDuration.setText(NumberPickerDialog.formatHours(_durationMs));

        // 初回ロード時
        if (_firstLoad) {
            // Runs once per view. The frame count recomputed from interval × frames is unchanged
            // for a nonzero interval, and the video length gets filled in. onTotalDurationChanged
            // does not call back here, so there is no loop.
            onTotalDurationChanged(_durationMs);
            _firstLoad = false;
        }
    }

    /**
     * Package-visible, unlike the other handlers, so it can be called from outside this class.
     */
    void onVideoLengthChanged(final int newVideoMs) {
        if (newVideoMs == 0) {
            Toast.makeText(getActivity(), R.string.warning_video_length_invalid, Toast.LENGTH_SHORT).show();
        } else {
            _videoMs = newVideoMs;
        }

        _videoLength.setText(NumberPickerDialog.formatMinutes(_videoMs));
        MainActivity.setVideoLength(_videoMs, PlanMoveFragment.PAGE_VIDEO);

        // The frame count is rounded down from the length. For example, 10 000 ms at 24 fps gives
        // 240, and that count then sets the total duration.
        _numFrames = getNumFramesFromVideo();
        _frames.setText(Integer.toString(_numFrames));

        onFramesChangedRecalculateTotalDuration();
    }

    private void onFpsChanged(final int newNumFps) {
        // The frame count is kept, so only the video length changes. For example, 300 frames go
        // from 12 500 ms at 24 fps to 10 000 ms at 30 fps.
        _numFps = newNumFps;
        onFramesChangedRecalculateVideoLength();
    }

    @Override
    public int getTitleId() {
        return R.string.timelapse;
    }
}
