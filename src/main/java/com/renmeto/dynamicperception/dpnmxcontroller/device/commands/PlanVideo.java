/*
 * Programs the controller for a continuous video move through a chain of single commands. The
 * camera is switched off, the program mode is set to continuous video and the pingpong flag is
 * sent. Then acceleration, deceleration and travel are set for slide, pan and tilt, and automatic
 * microsteps are set for each axis. Each call to next sends one command and sets the state for the
 * following call. The microstep replies are checked as they arrive, and the last one decides
 * whether the PlanVideoCallback gets onFailure or onSuccess with the duration.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class PlanVideo extends CommandSequence {

    public PlanVideo(NmxBleService service, PlanVideoCallback callback) {
        super(service, callback);
        // Stored with its own type because success reports the duration through
        // PlanVideoCallback's onSuccess.
        _callback = callback;
    }

    /**
     * Only distinct values matter, and none may be STATE_VERIFY_RESULT. State 3 runs after 2
     * because the transitions in next() set the order, not the numbers.
     */
    private static final int STATE_DISABLE_CAMERA = 1;
    private static final int STATE_SET_ONESHOT_PINGPONG = 3;
    private static final int STATE_SET_CONTINUOUS_VIDEO_MODE = 2;
    private static final int STATE_SET_SLIDE_ACCELERATION = 4;
    private static final int STATE_SET_SLIDE_DECELERATION = 5;
    private static final int STATE_SET_PAN_ACCELERATION = 6;
    private static final int STATE_SET_PAN_DECELERATION = 7;
    private static final int STATE_SET_TILT_ACCELERATION = 8;
    private static final int STATE_SET_TILT_DECELERATION = 9;
    private static final int STATE_SET_SLIDE_TRAVEL_TIME = 10;
    private static final int STATE_SET_PAN_TRAVEL_TIME =11;
    private static final int STATE_SET_TILT_TRAVEL_TIME = 12;
    private static final int STATE_AUTO_SET_MICROSTEPS_SLIDE = 13;
    private static final int STATE_AUTO_SET_MICROSTEPS_PAN = 14;
    private static final int STATE_AUTO_SET_MICROSTEPS_TILT = 15;

    /**
     * Travel value sent for all three axes. It is also reported to the callback, narrowed to int.
     */
    private long _duration;
    /**
     * Shared by the acceleration and deceleration commands of every axis.
     */
    private long _accelerationDeceleration;
    /**
     * Passed directly to the pingpong command, which is sent right after the mode is set.
     */
    private boolean _isPingpong;
    private final PlanVideoCallback _callback;

    public void setDuration(long duration) {
        _duration = duration;
    }
    public void setAccelerationDeceleration(long accelerationDeceleration) {
        _accelerationDeceleration = accelerationDeceleration;
    }
    public void setIsPingpong(boolean isPingpong) { _isPingpong = isPingpong; }

    /**
     * Data is read only in the two later microstep cases and the verify case, each time as the
     * reply to the microstep command sent one call earlier. The other cases ignore it.
     */
    @Override
    protected void next(byte[] data) {
        switch (_currentState) {
            case STATE_DISABLE_CAMERA:
                //disable the camera
                _service.sendCommand(NmxCommands.CAMERA.enableCamera(ADDRESS_DEVICE, false));
                _currentState = STATE_SET_CONTINUOUS_VIDEO_MODE;
                break;
            case STATE_SET_CONTINUOUS_VIDEO_MODE:
                //set SMS Continuous mode to Video Mode
                _service.sendCommand(NmxCommands.MAIN.smsContinuousProgramMode(ADDRESS_DEVICE, NmxCommands.MAIN.MODE_CONTINUOUS_VIDEO));
                _currentState = STATE_SET_ONESHOT_PINGPONG;
                break;
            case STATE_SET_ONESHOT_PINGPONG:
                _service.sendCommand(NmxCommands.MAIN.pingpong(ADDRESS_DEVICE, _isPingpong));
                _currentState = STATE_SET_SLIDE_ACCELERATION;
                break;
            case STATE_SET_SLIDE_ACCELERATION:
                // The same _accelerationDeceleration value goes to acceleration and deceleration
                // on slide, pan and tilt.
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
                // There is no SMS branch here: every axis receives _duration as its travel value.
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_SLIDE, _duration));
                _currentState = STATE_SET_PAN_TRAVEL_TIME;
                break;
            case STATE_SET_PAN_TRAVEL_TIME:
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_PAN, _duration));
                _currentState = STATE_SET_TILT_TRAVEL_TIME;
                break;
            case STATE_SET_TILT_TRAVEL_TIME:
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_TILT, _duration));
                _currentState = STATE_AUTO_SET_MICROSTEPS_SLIDE;
                break;
            case STATE_AUTO_SET_MICROSTEPS_SLIDE:
                // The first microstep command goes out unchecked; its reply is read in the next
                // case.
                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_AUTO_SET_MICROSTEPS_PAN;
                break;
            case STATE_AUTO_SET_MICROSTEPS_PAN:
                // An invalid slide microstep result ends the chain: state is reset before
                // onFailure, and no pan command follows. With no callback the check is skipped and
                // the chain carries on.
                if(ResponseParser.extractByte(data) == NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT && _callback != null) {
                    reset();
                    _callback.onFailure();
                    break;
                }

                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_AUTO_SET_MICROSTEPS_TILT;
                break;
            case STATE_AUTO_SET_MICROSTEPS_TILT:
                // The pan reply gets the same check before the final tilt command is sent.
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
                    if(ResponseParser.extractByte(data) == NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT) {
                        _callback.onFailure();
                    } else {
                        // _duration is narrowed to int, so only its low 32 bits are passed.
                        _callback.onSuccess((int)_duration);
                    }
                }
                // Reset runs after reporting, whether or not a callback is set.
                reset();
                break;
        }
    }
}
