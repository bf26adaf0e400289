/*
 * Takes one picture. Joystick mode is switched off, the camera is enabled and an immediate
 * exposure is requested, then joystick mode is switched back on. Each command is sent on the reply
 * to the previous one. The header of the reply to the final joystick command decides onSuccess or
 * onFailure before the sequence resets.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class FireCamera extends CommandSequence {
    private static final int STATE_DISABLE_JOYSTICK = 1;
    private static final int STATE_CAMERA_ENABLE = 2;
    private static final int STATE_EXPOSE_NOW = 3;
    private static final int STATE_ENABLE_JOYSTICK = 4;

    public FireCamera(NmxBleService pService, CommandSequenceCallback pCallback) {
        super(pService, pCallback);
    }

    @Override
    protected void next(byte[] pData) {
        // Joystick mode stays off through the enable and expose commands and is restored last. The
        // intermediate replies are not examined.
        switch(_currentState) {
            case STATE_DISABLE_JOYSTICK:
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, false));
                _currentState = STATE_CAMERA_ENABLE;
                break;

            case STATE_CAMERA_ENABLE:
                _service.sendCommand(NmxCommands.CAMERA.enableCamera(ADDRESS_DEVICE, true));
                _currentState = STATE_EXPOSE_NOW;
                break;

            case STATE_EXPOSE_NOW:
                _service.sendCommand(NmxCommands.CAMERA.exposeNow(ADDRESS_DEVICE));
                _currentState = STATE_ENABLE_JOYSTICK;
                break;

            case STATE_ENABLE_JOYSTICK:
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, true));
                _currentState = STATE_VERIFY_RESULT;
                break;

            // The callback may be null; reset() runs either way, so start() works again.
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
