/*
 * Prepares the device for joystick control. It sets the microstep value of the slide, pan and tilt
 * motors, asks each of the three for its sleep (power-save) status and reports it, then turns on
 * joystick mode and the joystick watchdog. Each command goes out on the reply to the previous one.
 * After a status reply is reported, next(null) sends the following query at once. The header of
 * the watchdog reply decides onSuccess or onFailure, and then the sequence resets.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class EnableJoystick extends CommandSequence {
    private static final int STATE_SET_MICROSTEP_SLIDE = 1;
    private static final int STATE_SET_MICROSTEP_PAN = 2;
    private static final int STATE_SET_MICROSTEP_TILT = 3;
    private static final int STATE_STATUS_POWER_SAVE_SLIDE = 4;
    private static final int STATE_PARSE_STATUS_POWER_SAVE_SLIDE = 5;
    private static final int STATE_STATUS_POWER_SAVE_PAN = 6;
    private static final int STATE_PARSE_STATUS_POWER_SAVE_PAN = 7;
    private static final int STATE_STATUS_POWER_SAVE_TILT = 8;
    private static final int STATE_PARSE_STATUS_POWER_SAVE_TILT = 9;
    private static final int STATE_ENABLE_JOYSTICK = 10;
    private static final int STATE_ENABLE_WATCHDOG = 11;

    /**
     * Typed copy of the base callback so the power-save results can be reported; every use here
     * checks it for null first.
     */
    private final EnableJoystickCallback _callback;

    /**
     * Sent in the first three steps; a value is 0 if its setter is not called before its step
     * runs.
     */
    private byte _microstepSlide;
    private byte _microstepPan;
    private byte _microstepTilt;


    public void setMicrostepSlide(byte microstepSlide) {
        _microstepSlide = microstepSlide;
    }

    public void setMicrostepPan(byte microstepPan) {
        _microstepPan = microstepPan;
    }

    public void setMicrostepTilt(byte microstepTilt) {
        _microstepTilt = microstepTilt;
    }

    public EnableJoystick(NmxBleService pService, EnableJoystickCallback pCallback) {
        super(pService, pCallback);

        _callback = pCallback;
    }

    @Override
    protected void next(byte[] pData) {
        // Steps 1 to 3 send the microstep values without reading their replies. The reply to the
        // tilt microstep command triggers the first sleep-status query.
        switch(_currentState) {
            case STATE_SET_MICROSTEP_SLIDE:
                _service.sendCommand(NmxCommands.MOTOR.microstepValue(ADDRESS_DEVICE, ADDRESS_SLIDE, _microstepSlide));
                _currentState = STATE_SET_MICROSTEP_PAN;
                break;

            case STATE_SET_MICROSTEP_PAN:
                _service.sendCommand(NmxCommands.MOTOR.microstepValue(ADDRESS_DEVICE, ADDRESS_PAN, _microstepPan));
                _currentState = STATE_SET_MICROSTEP_TILT;
                break;

            case STATE_SET_MICROSTEP_TILT:
                _service.sendCommand(NmxCommands.MOTOR.microstepValue(ADDRESS_DEVICE, ADDRESS_TILT, _microstepTilt));
                _currentState = STATE_STATUS_POWER_SAVE_SLIDE;
                break;

            case STATE_STATUS_POWER_SAVE_SLIDE:
                _service.sendCommand(NmxCommands.MOTOR.statusMotorSleep(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_PARSE_STATUS_POWER_SAVE_SLIDE;
                break;

            // pData is the reply to the slide sleep-status query: a byte of 1 reports true, and
            // any other value reports false. Setting the state before next(null) makes the
            // recursive call send the pan query right away instead of waiting for another reply.
            case STATE_PARSE_STATUS_POWER_SAVE_SLIDE:
                if(null != _callback) {
                    if(1 == ResponseParser.extractByte(pData)) {
                        _callback.onReceivePowerSaveSlide(true);
                    } else {
                        _callback.onReceivePowerSaveSlide(false);
                    }
                }
                _currentState = STATE_STATUS_POWER_SAVE_PAN;
                next(null);
                break;

            case STATE_STATUS_POWER_SAVE_PAN:
                _service.sendCommand(NmxCommands.MOTOR.statusMotorSleep(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_PARSE_STATUS_POWER_SAVE_PAN;
                break;

            // Same pattern for pan; the tilt query is then sent straight away.
            case STATE_PARSE_STATUS_POWER_SAVE_PAN:
                if(null != _callback) {
                    if(1 == ResponseParser.extractByte(pData)) {
                        _callback.onReceivePowerSavePan(true);
                    } else {
                        _callback.onReceivePowerSavePan(false);
                    }
                }
                _currentState = STATE_STATUS_POWER_SAVE_TILT;
                next(null);
                break;

            case STATE_STATUS_POWER_SAVE_TILT:
                _service.sendCommand(NmxCommands.MOTOR.statusMotorSleep(ADDRESS_DEVICE, ADDRESS_TILT));
                _currentState = STATE_PARSE_STATUS_POWER_SAVE_TILT;
                break;

            // After the tilt status, next(null) sends joystickMode at once, so its reply arrives
            // in STATE_ENABLE_WATCHDOG.
            case STATE_PARSE_STATUS_POWER_SAVE_TILT:
                if(null != _callback) {
                    if(1 == ResponseParser.extractByte(pData)) {
                        _callback.onReceivePowerSaveTilt(true);
                    } else {
                        _callback.onReceivePowerSaveTilt(false);
                    }
                }
                _currentState = STATE_ENABLE_JOYSTICK;
                next(null);
                break;

            // Joystick mode is turned on before the watchdog; the watchdog command goes out on the
            // reply to this one.
            case STATE_ENABLE_JOYSTICK:
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, true));
                _currentState = STATE_ENABLE_WATCHDOG;
                break;

            case STATE_ENABLE_WATCHDOG:
                _service.sendCommand(NmxCommands.MAIN.joystickWatchdog(ADDRESS_DEVICE, true));
                _currentState = STATE_VERIFY_RESULT;
                break;

            // pData here is the reply to the watchdog command. The replies to joystickMode and the
            // microstep commands are not checked.
            case STATE_VERIFY_RESULT:
                if(null != _callback) {
                    if(ResponseParser.verifyHeader(pData)) {
                        _callback.onSuccess();
                    } else {
                        _callback.onFailure();
                    }
                }
                reset();
                break;
        }
    }
}
