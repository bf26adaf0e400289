/*
 * Programs the controller for a time-lapse run by sending one command per call to next and setting
 * _currentState for the following call. The commands go out in a fixed chain: program mode, camera
 * on, camera timing, frame rate, acceleration and deceleration for slide, pan and tilt, travel for
 * each axis, then automatic microstep setup for each axis. Each setter must be called before the
 * chain reaches the step that reads its field. The microstep replies are checked as they arrive,
 * and the last step reports to the PlanTimelapseCallback either failure or success with the mode,
 * duration and frame rate.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class PlanTimelapse extends CommandSequence {

    public PlanTimelapse(NmxBleService service, PlanTimelapseCallback callback) {
        super(service, callback);
        // The narrower callback type is kept here because the last step calls the three-argument
        // onSuccess.
        _callback = callback;
    }

    /**
     * State values only need to be distinct and different from STATE_VERIFY_RESULT. The
     * transitions in next() set the run order, which is why this sequence begins at 1 and the
     * camera steps follow from 2.
     */
    private static final int STATE_ENABLE_CAMERA = 2;
    private static final int STATE_SET_FOCUS = 3;
    private static final int STATE_SET_TRIGGER = 4;
    private static final int STATE_SET_DELAY = 5;
    private static final int STATE_SET_INTERVAL = 6;
    private static final int STATE_SET_MAX_SHOTS = 7;
    private static final int STATE_SET_FPS = 8;
    private static final int STATE_SET_SLIDE_ACCELERATION = 9;
    private static final int STATE_SET_SLIDE_DECELERATION = 10;
    private static final int STATE_SET_PAN_ACCELERATION = 11;
    private static final int STATE_SET_PAN_DECELERATION = 12;
    private static final int STATE_SET_TILT_ACCELERATION = 13;
    private static final int STATE_SET_TILT_DECELERATION = 14;
    private static final int STATE_SET_SLIDE_TRAVEL_TIME = 15;
    private static final int STATE_SET_PAN_TRAVEL_TIME = 16;
    private static final int STATE_SET_TILT_TRAVEL_TIME = 17;
    private static final int STATE_AUTO_SET_MICROSTEPS_SLIDE = 18;
    private static final int STATE_AUTO_SET_MICROSTEPS_PAN = 19;
    private static final int STATE_AUTO_SET_MICROSTEPS_TILT = 20;
    private static final int STATE_SET_SMS_CONTINUOUS = 1;

    /**
     * Sent as the camera's maximum shot count. In SMS mode it is also the travel value for every
     * axis.
     */
    private int _frames;
    private int _focus;
    private int _fps;
    private int _delay;
    /**
     * Sent unchanged as the camera trigger time.
     */
    private long _trigger;
    /**
     * Sent unchanged as the camera interval.
     */
    private long _interval;
    /**
     * Travel value for every axis when not in SMS mode. It is also reported to the callback,
     * narrowed to int.
     */
    private long _duration;
    /**
     * A single value used for both acceleration and deceleration on all three axes.
     */
    private long _accelerationDeceleration;
    /**
     * Selects MODE_SMS or MODE_CONTINUOUS in the first step, and selects _frames or _duration as
     * the travel value later.
     */
    private boolean _isSms;
    private final PlanTimelapseCallback _callback;

    public void setFocus(int focus) {
        _focus = focus;
    }
    public void setTrigger(long trigger) {
        _trigger = trigger;
    }
    public void setDelay(int delay) {
        _delay = delay;
    }
    public void setInterval(long interval) {
        _interval = interval;
    }
    public void setDuration(long duration) {
        _duration = duration;
    }
    public void setAccelerationDeceleration(long accelerationDeceleration) {
        _accelerationDeceleration = accelerationDeceleration;
    }
    public void setFrames(int frames) {
        _frames = frames;
    }
    public void setIsSms(boolean isSms) { _isSms = isSms; }
    public void setFps(int fps) {
        _fps = fps;
    }

    /**
     * Each call sends at most one command and moves to the following state. The data argument is
     * read only by the two later microstep cases and the verify case, each time as the reply to
     * the microstep command sent one call earlier; all other cases ignore it.
     */
    @Override
    protected void next(byte[] data) {
        switch (_currentState) {
            case STATE_SET_SMS_CONTINUOUS:
                // SMS mode is chosen when _isSms is true, otherwise continuous. The same flag
                // later picks the travel value.
                _service.sendCommand(NmxCommands.MAIN.smsContinuousProgramMode(ADDRESS_DEVICE,
                        _isSms ? NmxCommands.MAIN.MODE_SMS : NmxCommands.MAIN.MODE_CONTINUOUS));
                _currentState = STATE_ENABLE_CAMERA;
                break;
            case STATE_ENABLE_CAMERA:
                _service.sendCommand(NmxCommands.CAMERA.enableCamera(ADDRESS_DEVICE, true));
                _currentState = STATE_SET_FOCUS;
                break;
            case STATE_SET_FOCUS:
                _service.sendCommand(NmxCommands.CAMERA.focusTime(ADDRESS_DEVICE, _focus));
                _currentState = STATE_SET_TRIGGER;
                break;
            case STATE_SET_TRIGGER:
                _service.sendCommand(NmxCommands.CAMERA.triggerTime(ADDRESS_DEVICE, _trigger));
                _currentState = STATE_SET_DELAY;
                break;
            case STATE_SET_DELAY:
                _service.sendCommand(NmxCommands.CAMERA.exposureDelay(ADDRESS_DEVICE, _delay));
                _currentState = STATE_SET_INTERVAL;
                break;
            case STATE_SET_INTERVAL:
                _service.sendCommand(NmxCommands.CAMERA.interval(ADDRESS_DEVICE, _interval));
                _currentState = STATE_SET_MAX_SHOTS;
                break;
            case STATE_SET_MAX_SHOTS:
                _service.sendCommand(NmxCommands.CAMERA.maxShots(ADDRESS_DEVICE, _frames));
                _currentState = STATE_SET_FPS;
                break;
            case STATE_SET_FPS:
                // The default is FPS_24, so any _fps other than 30 or 25 is sent as 24 fps. For
                // example, 60 sends FPS_24, while the success callback still receives 60 from
                // _fps.
                byte fpsCode = NmxCommands.MAIN.FPS_24;
                switch (_fps) {
                    case 30:
                        fpsCode = NmxCommands.MAIN.FPS_30;
                        break;
                    case 25:
                        fpsCode = NmxCommands.MAIN.FPS_25;
                        break;
                    case 24:
                        fpsCode = NmxCommands.MAIN.FPS_24;
                        break;
                }
                _service.sendCommand(NmxCommands.MAIN.setFps(ADDRESS_DEVICE, fpsCode));
                _currentState = STATE_SET_SLIDE_ACCELERATION;
                break;
            case STATE_SET_SLIDE_ACCELERATION:
                // All six acceleration and deceleration commands carry the same
                // _accelerationDeceleration value.
                _service.sendCommand(NmxCommands.MOTOR.programAccel(ADDRESS_DEVICE, ADDRESS_SLIDE, _accelerationDeceleration));
                _currentState = STATE_SET_SLIDE_DECELERATION;
                break;
            case STATE_SET_SLIDE_DECELERATION:
                _service.sendCommand(NmxCommands.MOTOR.programDecel(ADDRESS_DEVICE, ADDRESS_SLIDE, _accelerationDeceleration));
                _currentState = STATE_SET_PAN_ACCELERATION;
                break;
            case STATE_SET_PAN_ACCELERATION:
                _service.sendCommand(NmxCommands.MOTOR.programAccel(ADDRESS_DEVICE, ADDRESS_PAN, _accelerationDeceleration));
                _currentState = STATE_SET_PAN_DECELERATION;
                break;
            case STATE_SET_PAN_DECELERATION:
                _service.sendCommand(NmxCommands.MOTOR.programDecel(ADDRESS_DEVICE, ADDRESS_PAN, _accelerationDeceleration));
                _currentState = STATE_SET_TILT_ACCELERATION;
                break;
            case STATE_SET_TILT_ACCELERATION:
                _service.sendCommand(NmxCommands.MOTOR.programAccel(ADDRESS_DEVICE, ADDRESS_TILT, _accelerationDeceleration));
                _currentState = STATE_SET_TILT_DECELERATION;
                break;
            case STATE_SET_TILT_DECELERATION:
                _service.sendCommand(NmxCommands.MOTOR.programDecel(ADDRESS_DEVICE, ADDRESS_TILT, _accelerationDeceleration));
                _currentState = STATE_SET_SLIDE_TRAVEL_TIME;
                break;
            case STATE_SET_SLIDE_TRAVEL_TIME:
                // In SMS mode the axis travel is the shot count, otherwise it is _duration. For
                // example, SMS with 300 frames sends 300; continuous mode with a duration of 60000
                // sends 60000.
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_SLIDE, (_isSms ? _frames : _duration)));
                _currentState = STATE_SET_PAN_TRAVEL_TIME;
                break;
            case STATE_SET_PAN_TRAVEL_TIME:
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_PAN, (_isSms ? _frames : _duration)));
                _currentState = STATE_SET_TILT_TRAVEL_TIME;
                break;
            case STATE_SET_TILT_TRAVEL_TIME:
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_TILT, (_isSms ? _frames : _duration)));
                _currentState = STATE_AUTO_SET_MICROSTEPS_SLIDE;
                break;
            case STATE_AUTO_SET_MICROSTEPS_SLIDE:
                // No reply is checked before this first microstep command; its reply is checked by
                // the next case.
                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_AUTO_SET_MICROSTEPS_PAN;
                break;
            case STATE_AUTO_SET_MICROSTEPS_PAN:
                // An invalid slide microstep result stops the chain here: reset runs before
                // onFailure and the pan command is never sent. With a null callback the check is
                // skipped and the chain goes on.
                if(ResponseParser.extractByte(data) == NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT && _callback != null) {
                    reset();
                    _callback.onFailure();
                    break;
                }

                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_AUTO_SET_MICROSTEPS_TILT;
                break;
            case STATE_AUTO_SET_MICROSTEPS_TILT:
                // The pan reply gets the same check. If it passes, the tilt command is the last
                // one sent.
                if(ResponseParser.extractByte(data) == NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT && _callback != null) {
                    reset();
                    _callback.onFailure();
                    break;
                }

                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_TILT));
                _currentState = STATE_VERIFY_RESULT;
                break;
            case STATE_VERIFY_RESULT:
                // all commands sent; report the result of the last one
                if(_callback != null) {
                        // Only the tilt microstep reply decides between onFailure and onSuccess.
                        if(ResponseParser.extractByte(data) == NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT) {
                            _callback.onFailure();
                        } else {
                            // _duration is narrowed to int, so only its low 32 bits reach the
                            // callback. It is passed in SMS mode too, although travel there used
                            // _frames.
                            _callback.onSuccess(_isSms, (int)_duration, _fps);
                        }
                }
                // Reset follows the report in every case, including when no callback is set.
                reset();
                break;
        }
    }
}
