/*
 * Shows the progress of a motion-control program reported by a Bluetooth LE service and offers the
 * buttons that drive it. A broadcast receiver, registered between onStart and onStop, handles each
 * device response. Some responses change the state: they set _currentState and choose which button
 * group is visible. The others update the mode, percent, remaining time, frames shot or video
 * length. When the link drops, the screen enters the offline state and a one-second Handler tick
 * estimates progress from the last reported values, sending its results through the service's
 * broadcasts so the same receiver draws them; any later state report cancels those ticks.
 * setInitialVideo or setInitialTimelapse only affect the first drawing if they run before
 * onViewCreated, because updateUi reads what they stored.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.NumberPickerDialog;

public class StatusFragment extends MainFragment {
    /**
     * Screen states kept in _currentState; its default 0 makes STATE_ORIGIN the state before any
     * report, and the start button acts only in STATE_ORIGIN and STATE_AT_START.
     */
    public static final int STATE_ORIGIN = 0;
    public static final int STATE_AT_START = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_OFFLINE = 4;
    /**
     * Tick period of the offline simulation in milliseconds; run() and setTotalRunTime hard-code
     * one second per tick, so a different value here would also need those figures changed.
     */
    public static final long STATUS_UPDATE_INTERVAL = 1000;
    private NmxBleService _service;

    private TextView _mode;
    private SeekBar _percentDone;
    private TextView _timeRemaining;
    private TableRow _framesShotRow;
    private TextView _framesShot;
    private TableRow _videoLengthRow;
    private TextView _videoLength;

    private View _disclaimer;
    private View _stopped;
    private Button _edit;
    private Button _start;
    private View _running;
    private Button _pause;
    private View _paused;
    private Button _resume;
    private Button _stop;

    private boolean _isVideo;
    private int _currentState;
    /**
     * Wall-clock time of the last onPause, read by onResume to count the whole seconds of offline
     * ticks that were missed, then reset to 0.
     */
    private long _pauseTime;

    /**
     * Values stored by setInitialVideo or setInitialTimelapse for updateUi; _totalDurationMs is
     * later replaced by device reports and is also the run-time limit of the offline simulation.
     */
    private byte _initialMode;
    private int _totalDurationMs;
    private int _fps;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * offline ticks run there; state changes, onStop and the final tick empty it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler _offlineUpdateHandler = new Handler();

    /**
     * Runs for each broadcast matching makeIntentFilter, whether it comes from the device link or
     * from the offline simulation through the same service.
     */
    private final BroadcastReceiver _statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.renmeto.bluetooth.dynamicperception.SUCCESS_SEND_TO_START":
                    setProgramAtStart();
                    break;
                case "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED":
                    setProgramOffline();
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_RUNNING":
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_STARTED":
                    setProgramStarted();
                    break;
                case "com.renmeto.bluetooth.dynamicperception.SUCCESS_STOP_PROGRAM":
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_COMPLETE":
                    setProgramStopped();
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_PAUSED":
                case "com.renmeto.bluetooth.dynamicperception.SUCCESS_PAUSE_PROGRAM":
                    setProgramPaused();
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_MODE":
                    updateMode(intent.getByteExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", (byte) 0));
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PERCENT_COMPLETE":
                    final byte percentDone =
                            intent.getByteExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", (byte) 0);
                    // Outside the offline state each reported value also seeds the simulator. In
                    // the offline state the reports are the simulator's own truncated output, so
                    // feeding them back would undo its fractions: at 0.03 percent per tick the
                    // broadcast byte is 0, and resetting to 0 would keep percent from ever rising.
                    if (_currentState != STATE_OFFLINE) {
                        _offlineUpdater.setPercent(percentDone);
                    }
                    updatePercentDone(percentDone);
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_FPS":
                    // A missing extra gives 1; updateFps leaves _fps unchanged for any code it
                    // does not match.
                    updateFps(intent.getByteExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", (byte) 1));
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_RUN_TIME":
                    final int runTimeInMilliseconds =
                            intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                    if (_currentState != STATE_OFFLINE) {
                        _offlineUpdater.setRunTime(runTimeInMilliseconds);
                    }
                    updateRunTime(runTimeInMilliseconds);
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_TOTAL_PROGRAM_RUN_TIME":
                    final int totalProgramRunTime =
                            intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                    if (_currentState != STATE_OFFLINE) {
                        _offlineUpdater.setTotalRunTime(totalProgramRunTime);
                    }
                    updateTotalDuration(totalProgramRunTime);
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_MAX_SHOTS":
                    if (_currentState != STATE_OFFLINE) {
                        // Max shots feed only the simulator; no view shows them.
                        _offlineUpdater.setMaxShots(intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0));
                    }
                    break;
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_CURRENT_SHOTS":
                    final int currentShots = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                    if (_currentState != STATE_OFFLINE) {
                        _offlineUpdater.setCurrentShots(currentShots);
                    }
                    updateCurrentShots(currentShots);
            }
        }
    };

    private final OfflineUpdaterRunnable _offlineUpdater = new OfflineUpdaterRunnable();
    /**
     * Estimates progress one second at a time from the last device values: percent, run time and
     * shots each advance by a fixed per-second step, kept as doubles so fractional steps add up
     * even though the broadcasts truncate them.
     */
    private final class OfflineUpdaterRunnable implements Runnable {
        private double _previousPercent;
        private int _previousRunTime;
        private double _previousShots;
        private double _percentDelta;
        private double _shotsDelta;
        private int _maxShots;

        private void setPercent(final byte newPercent) {
            _previousPercent = newPercent;
        }

        private void setTotalRunTime(final int totalRunTime) {
            // Per-second steps come from the total run time. For a 3,600,000 ms program with 360
            // max shots, _percentDelta = 100000 / 3600000 ≈ 0.028 and _shotsDelta = 360000 /
            // 3600000 = 0.1. _shotsDelta uses _maxShots as last set, so a later max-shots report
            // changes nothing until the next total arrives. Both divisions are in double, so a
            // zero total yields infinity or NaN instead of throwing, and the percent check then
            // ends the simulation on its first tick.
            _percentDelta = 100.0 * 1000 / totalRunTime;
            _shotsDelta = (double) (1000L * _maxShots) / totalRunTime;
        }

        private void setRunTime(final int runtime) {
            _previousRunTime = runtime;
        }

        private void setMaxShots(final int maxShots) {
            _maxShots = maxShots;
        }

        private void setCurrentShots(final int currentShots) {
            _previousShots = currentShots;
        }

        private void setPausedIntervals(final int pausedIntervals) {
            // Catches up several missed one-second ticks at once; for example, 7 intervals at 0.1
            // shots per tick add 0.7 shots and 7000 ms. The limits are checked only on the next
            // run().
            _previousPercent += pausedIntervals * _percentDelta;
            _previousRunTime += pausedIntervals * 1000L;
            _previousShots += pausedIntervals * _shotsDelta;
        }

        /**
         * Each tick advances one step and broadcasts the rounded-down values for the receiver to
         * draw. The tick posts itself again, so a single post from setProgramOffline or onResume
         * keeps it going until a limit is reached or the handler is emptied.
         */
        @Override
        public void run() {
            final double newPercent = _previousPercent + _percentDelta;
            final int newRunTime = _previousRunTime + 1000;
            final double newShots = _previousShots + _shotsDelta;
            // Any one limit ends the simulation: it pins percent, run time and shots to their
            // final values, reports stopped and returns without rescheduling. Zero max shots (none
            // reported, or a video) sets no shot limit.
            if (100 <= newPercent || (_totalDurationMs <= newRunTime) ||
                (0 < _maxShots && _maxShots <= newShots)) {
                _service.broadcastUpdate(
                        "com.renmeto.bluetooth.dynamicperception.RESPONSE_PERCENT_COMPLETE", (byte) 100);
                _service.broadcastUpdate("com.renmeto.bluetooth.dynamicperception.RESPONSE_RUN_TIME",
                        _totalDurationMs);
                _service.broadcastUpdate("com.renmeto.bluetooth.dynamicperception.RESPONSE_CURRENT_SHOTS",
                        _maxShots);
                _service.broadcastUpdate("com.renmeto.bluetooth.dynamicperception.SUCCESS_STOP_PROGRAM");
                // Drops any other tick still queued, so nothing runs after the stop has been
                // broadcast.
                _offlineUpdateHandler.removeCallbacksAndMessages(null);
                return;
            } else {
                _previousPercent = newPercent;
                _previousRunTime = newRunTime;
                _previousShots = newShots;
                // This branch runs only below 100 percent, so the byte cast stays in range. The
                // doubles keep their fractions for the next tick: at 0.25 shots per tick the count
                // shows 0 for three ticks and 1 on the fourth.
                _service.broadcastUpdate(
                        "com.renmeto.bluetooth.dynamicperception.RESPONSE_PERCENT_COMPLETE",
                        (byte) newPercent);
                _service.broadcastUpdate("com.renmeto.bluetooth.dynamicperception.RESPONSE_RUN_TIME",
                        newRunTime);
                _service.broadcastUpdate("com.renmeto.bluetooth.dynamicperception.RESPONSE_CURRENT_SHOTS",
                        (int) newShots);
            }
            _offlineUpdateHandler.postDelayed(this, STATUS_UPDATE_INTERVAL);
        }
    }

    @Override
    public int getTitleId() {
        return R.string.status;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Fetched once on attach; every button handler and the simulator call this instance.
        _service = getMainActivity().getService();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while started, so broadcasts sent while stopped are missed; onResume
        // redraws from _currentState.
        getActivity().registerReceiver(_statusReceiver,
                makeIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().unregisterReceiver(_statusReceiver);

        // Ticks stop with the fragment; onResume works out how many were missed.
        _offlineUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the button group for the stored state, which may have come from setProgramState.
        // STATE_AT_START has no case here.
        switch (_currentState) {
            case STATE_ORIGIN:
                setProgramStopped();
                break;
            case STATE_RUNNING:
                setProgramStarted();
                break;
            case STATE_PAUSED:
                setProgramPaused();
                break;
            case STATE_OFFLINE:
                // Whole seconds since onPause, truncated: a 7.5 s absence gives 7 missed ticks.
                // They are applied at once, and ticking resumes one interval later. Emptying the
                // handler first leaves a single tick chain.
                final int pausedTime = (int)
                    ((System.currentTimeMillis() - _pauseTime) / 1000);
                _offlineUpdater.setPausedIntervals(pausedTime);
                _offlineUpdateHandler.removeCallbacksAndMessages(null);
                _offlineUpdateHandler.postDelayed(_offlineUpdater,
                        STATUS_UPDATE_INTERVAL);
                break;
        }

        // Zero marks that no pause is pending.
        _pauseTime = 0;
    }

    /**
     * Must list every action the receiver switches on; an action not added here never reaches it.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_RUNNING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_PAUSED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_STARTED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_SEND_TO_START");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_PAUSE_PROGRAM");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_STOP_PROGRAM");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_COMPLETE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_MODE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PERCENT_COMPLETE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_FPS");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_RUN_TIME");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_TOTAL_PROGRAM_RUN_TIME");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_MAX_SHOTS");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_CURRENT_SHOTS");
        return intentFilter;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Read by onResume only in the offline state.
        _pauseTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The frame, video-length and button views are looked up through their row or group views,
        // so each id must lie inside that parent in the layout.
        final View v = inflater.inflate(R.layout.fragment_status, container,
                false);

        _mode = (TextView) v.findViewById(R.id.status_mode);
        _percentDone = (SeekBar) v.findViewById(R.id.status_percentage);
        _timeRemaining = (TextView) v.findViewById(R.id.status_time_remaining);
        _framesShotRow = (TableRow) v.findViewById(R.id.status_row_frames_shot);
        _framesShot =
            (TextView) _framesShotRow.findViewById(R.id.status_frames_shot);
        _videoLengthRow =
            (TableRow) v.findViewById(R.id.status_row_video_length);
        _videoLength =
            (TextView) _videoLengthRow.findViewById(R.id.status_video_length);

        _disclaimer = v.findViewById(R.id.status_disclaimer);
        _stopped = v.findViewById(R.id.status_stopped);
        _edit = (Button) _stopped.findViewById(R.id.status_edit);
        _start = (Button) _stopped.findViewById(R.id.status_start);
        _running = v.findViewById(R.id.status_running);
        _pause = (Button) _running.findViewById(R.id.status_pause);
        _paused = v.findViewById(R.id.status_paused);
        _resume = (Button) _paused.findViewById(R.id.status_resume);
        _stop = (Button) _paused.findViewById(R.id.status_stop);
        return v;
    }

    @Override
    public void onViewCreated(final View v, final Bundle savedInstanceState) {
        // Disable user interaction for the seekbar.
        _percentDone.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes every touch, so the bar only displays progress.
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });

        _edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                getMainActivity().goToMotorRamping();
            }
        });
        _start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // One button with two steps. From the origin it resets the service's states and
                // sends the rig to the start point. Once SUCCESS_SEND_TO_START has set
                // STATE_AT_START, the next press starts the program. Presses in other states are
                // ignored.
                switch (_currentState) {
                    case STATE_ORIGIN:
                        _service.resetStates();
                        _service.goToStart();
                        break;
                    case STATE_AT_START:
                        _service.startProgram();
                        break;
                }
            }
        });
        _pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Status polling stops while the prompt is shown. Only the No branch restarts it
                // here; Yes sends the pause and waits for its broadcast. The dialog is not
                // cancelable, so it closes only through one of its two buttons.
                getMainActivity().stopStatusUpdates();
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        _service.pauseProgram();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int which) {
                                        getMainActivity().startStatusUpdates();
                                    }
                                })
                        .setMessage(R.string.status_prompt_pause_program)
                        .setCancelable(false)
                        .show();
            }
        });
        _resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Resume reuses the start command; the device's started or running reply switches
                // the buttons back.
                _service.startProgram();
            }
        });
        _stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The stop reply, or a program-complete report, moves the screen to the origin
                // state through setProgramStopped.
                _service.stopProgram();
            }
        });

        // Init UI
        updateUi();
    }

    /**
     * Draws starting values before any device report: 0 percent, the stored mode, the full stored
     * duration as time remaining and, for time-lapse, 0 frames.
     */
    private void updateUi() {
        // updateFps runs before updateCurrentShots so _fps is 24 rather than unset when the video
        // length is computed; a rate set by setInitialTimelapse is kept.
        updatePercentDone((byte) 0);
        updateMode(_initialMode);
        updateRunTime(0);
        if (!_isVideo) {
            if (0 == _fps) {
                updateFps(NmxCommands.MAIN.FPS_24);
            }
            updateCurrentShots(0);
        }
    }

    /**
     * Records the state for the next onResume; while the screen is shown, its receiver
     * applies the device's states to the views.
     */
    public void setProgramState(final int state) {
        _currentState = state;
    }

    /**
     * Changes only the start button's label and the disclaimer; the stopped group stays visible,
     * and the next press of the same button starts the program.
     */
    private void setProgramAtStart() {
        _currentState = STATE_AT_START;
        _start.setText(R.string.status_run_program);
        _disclaimer.setVisibility(View.GONE);
        _offlineUpdateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Like the other non-offline state methods, this shows one button group, hides the disclaimer
     * and clears queued offline ticks, so a live device report ends any simulation.
     */
    private void setProgramStarted() {
        _currentState = STATE_RUNNING;
        _stopped.setVisibility(View.GONE);
        _paused.setVisibility(View.GONE);
        _running.setVisibility(View.VISIBLE);
        _disclaimer.setVisibility(View.GONE);
        _offlineUpdateHandler.removeCallbacksAndMessages(null);
    }

    private void setProgramStopped() {
        _currentState = STATE_ORIGIN;
        _start.setText(R.string.status_go_to_start);
        _paused.setVisibility(View.GONE);
        _stopped.setVisibility(View.VISIBLE);
        _running.setVisibility(View.GONE);
        _disclaimer.setVisibility(View.GONE);
        _offlineUpdateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Uses the views from onCreateView, like the other state methods.
     */
    public void setProgramPaused() {
        _currentState = STATE_PAUSED;
        _running.setVisibility(View.GONE);
        _paused.setVisibility(View.VISIBLE);
        _stopped.setVisibility(View.GONE);
        _disclaimer.setVisibility(View.GONE);
        _offlineUpdateHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Hides every button group so no command can be sent while offline, shows the disclaimer and
     * queues the first simulated tick one interval later.
     */
    private void setProgramOffline() {
        _currentState = STATE_OFFLINE;
        _offlineUpdateHandler.postDelayed(_offlineUpdater,
                STATUS_UPDATE_INTERVAL);
        _disclaimer.setVisibility(View.VISIBLE);
        _running.setVisibility(View.GONE);
        _paused.setVisibility(View.GONE);
        _stopped.setVisibility(View.GONE);
    }

    private void updatePercentDone(final byte percentDone) {
        _percentDone.setProgress(percentDone);
    }

    /**
     * A mode code that matches no case leaves _isVideo as it was and resourceId at 0. Video mode
     * hides both the frames row and the video-length row, since shots are counted only in
     * time-lapse.
     */
    private void updateMode(final byte mode) {
        int resourceId = 0;
        switch (mode) {
            case NmxCommands.MAIN.MODE_SMS:
                _isVideo = false;
                resourceId = R.string.mode_sms;
                break;
            case NmxCommands.MAIN.MODE_CONTINUOUS:
                _isVideo = false;
                resourceId = R.string.mode_continuous;
                break;
            case NmxCommands.MAIN.MODE_CONTINUOUS_VIDEO:
                _isVideo = true;
                resourceId = R.string.mode_video;
                break;
        }
        if (_isVideo) {
            _framesShotRow.setVisibility(View.GONE);
            _videoLengthRow.setVisibility(View.GONE);
        } else {
            _framesShotRow.setVisibility(View.VISIBLE);
            _videoLengthRow.setVisibility(View.VISIBLE);
        }
        _mode.setText(resourceId);
    }

    /**
     * Stores the values updateUi reads; _fps is left as it is, since video mode never computes a
     * length.
     */
    public void setInitialVideo(final int totalDuration) {
        _initialMode = NmxCommands.MAIN.MODE_CONTINUOUS_VIDEO;
        _totalDurationMs = totalDuration;
    }

    /**
     * fps is stored as a frame count such as 24, not a device code; updateUi then skips its 24 fps
     * default because _fps is no longer 0.
     */
    public void setInitialTimelapse(final boolean isSms, final int totalDuration,
                             final int fps) {
        _initialMode = isSms ?
                NmxCommands.MAIN.MODE_SMS :
                NmxCommands.MAIN.MODE_CONTINUOUS;
        _totalDurationMs = totalDuration;
        _fps = fps;
    }

    /**
     * Translates the device's rate code into frames per second; other codes leave _fps unchanged.
     */
    private void updateFps(final byte fps) {
        switch (fps) {
            case NmxCommands.MAIN.FPS_30:
                _fps = 30;
                break;
            case NmxCommands.MAIN.FPS_24:
                _fps = 24;
                break;
            case NmxCommands.MAIN.FPS_25:
                _fps = 25;
                break;
        }
    }

    private void updateRunTime(final int runTimeInMilliseconds) {
        // A value of -1 is shown as 0 rather than subtracted. Otherwise remaining = total − run
        // time: a 3,600,000 ms program at 600,000 ms shows 3,000,000 ms through formatHours.
        if (-1 == runTimeInMilliseconds) {
            _timeRemaining.setText("0");
        } else {
            final int timeRemaining =
                    _totalDurationMs - runTimeInMilliseconds;
            _timeRemaining.setText(NumberPickerDialog.formatHours(
                    timeRemaining));
        }
    }

    private void updateTotalDuration(final int totalDurationInMilliseconds) {
        // Only stored; the remaining time is redrawn on the next run-time report.
        _totalDurationMs = totalDurationInMilliseconds;
    }

    private void updateCurrentShots(final int currentShots) {
        // Skipped for video. Length is frames divided by fps, in milliseconds, using integer
        // division: 240 frames at 24 fps give 1000 * 240 / 24 = 10,000 ms, and 250 frames give
        // 10,416 ms. _fps must be nonzero here, which updateUi ensures for the first drawing.
        if (!_isVideo) {
            _framesShot.setText(Integer.toString(currentShots));
            updateVideoLength(1000 * currentShots / _fps);
        }
    }

    private void updateVideoLength(final int videoLengthInMilliseconds) {
        _videoLength.setText(
                NumberPickerDialog.formatMinutes(
                        videoLengthInMilliseconds));
    }
}
