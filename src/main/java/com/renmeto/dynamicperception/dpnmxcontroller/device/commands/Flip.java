/*
 * Reverses the start and stop points of all motors, with joystick mode switched off before the
 * reversal and back on afterwards. Each command goes out on the reply to the previous one. Only
 * the header of the last reply decides onSuccess or onFailure, and then the sequence resets.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class Flip extends CommandSequence {
    private static final int STATE_DISABLE_JOYSTICK = 1;
    private static final int STATE_REVERSE_ALL_MOTOR_START_STOP_POINTS = 2;
    private static final int STATE_ENABLE_JOYSTICK = 3;

    public Flip(NmxBleService pService, CommandSequenceCallback pCallback) {
        super(pService, pCallback);
    }

    @Override
    protected void next(byte[] pData) {
        // start() sends the joystick-off command. The next two replies send the reversal and then
        // joystick-on, and the third reply is verified.
        switch(_currentState) {
            case STATE_DISABLE_JOYSTICK:
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, false));
                _currentState = STATE_REVERSE_ALL_MOTOR_START_STOP_POINTS;
                break;

            case STATE_REVERSE_ALL_MOTOR_START_STOP_POINTS:
                _service.sendCommand(NmxCommands.MAIN.reverseAllMotorStartStopPoints(ADDRESS_DEVICE));
                _currentState = STATE_ENABLE_JOYSTICK;
                break;

            case STATE_ENABLE_JOYSTICK:
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, true));
                _currentState = STATE_VERIFY_RESULT;
                break;

            // With no callback the outcome is dropped, but the sequence still resets.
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
