/*
 * Sets up the camera for a test run. It sends enable camera, focus time, trigger time, exposure
 * delay and interval, then switches camera test mode on, one command per reply. Each value from
 * the setters is read only when its own step sends it, so set the values before start(). The
 * header of the reply to the last command decides onSuccess or onFailure, and then the sequence
 * resets.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class EnableCameraTestMode extends CommandSequence {
    private static final int STATE_ENABLE_CAMERA = 1;
    private static final int STATE_SET_FOCUS = 2;
    private static final int STATE_SET_TRIGGER = 3;
    private static final int STATE_SET_DELAY = 4;
    private static final int STATE_SET_INTERVAL = 5;
    private static final int STATE_ENABLE_CAMERA_TEST_MODE = 6;

    /**
     * Passed unchanged into the matching camera command; stays 0 if its setter is never called.
     */
    private int _focus;
    private long _trigger;
    private int _delay;
    private long _interval;

    public EnableCameraTestMode(NmxBleService pService, CommandSequenceCallback pCallback) {
        super(pService, pCallback);
    }

    public void setFocus(int focus) {
        _focus = focus;
    }

    public void setTrigger(long trigger) {
        _trigger = trigger;
    }

    public void setDelay(int delay) {
        _delay = delay;
    }

    public void setInterval(long pInterval) {
        _interval = pInterval;
    }

    @Override
    protected void next(byte[] pData) {
        // Each case sends one command and names the step that will handle its reply. The replies
        // to the first five commands are not examined.
        switch(_currentState) {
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
                _currentState = STATE_ENABLE_CAMERA_TEST_MODE;
                break;

            case STATE_ENABLE_CAMERA_TEST_MODE:
                _service.sendCommand(NmxCommands.CAMERA.cameraTestMode(ADDRESS_DEVICE, true));
                _currentState = STATE_VERIFY_RESULT;
                break;

            // Reached with the reply to cameraTestMode, and only that reply's header is checked.
            // With no callback the result is dropped, but reset() still runs, so the sequence can
            // start again.
            case STATE_VERIFY_RESULT:
                if(null != _commandSequenceCallback) {
                    if(ResponseParser.verifyHeader(pData)) {
                        _commandSequenceCallback.onSuccess();
                    } else {
                        _commandSequenceCallback.onFailure();
                    }
                }
                reset();
            break;
        }
    }
}
