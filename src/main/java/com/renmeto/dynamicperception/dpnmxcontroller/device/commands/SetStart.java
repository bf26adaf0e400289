/*
 * Records the current position as the program's start point. The chain is joystick off, set start
 * here, joystick on. After that, the header of the last reply is checked and onSuccess or
 * onFailure goes to the callback. Each call to next sends one command and sets the state for the
 * following call, and the data argument is read only in the final state.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class SetStart extends CommandSequence {

    public SetStart(NmxBleService service, CommandSequenceCallback callback) {
        super(service, callback);
    }

    private static final int STATE_DISABLE_JOYSTICK = 1;
    private static final int STATE_SET_PROGRAM_START_HERE = 2;
    private static final int STATE_ENABLE_JOYSTICK = 3;

    @Override
    protected void next(byte[] data) {
        switch(_currentState) {
            case STATE_DISABLE_JOYSTICK:
                // disable the joystick
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, false));
                _currentState = STATE_SET_PROGRAM_START_HERE;
                break;
            case STATE_SET_PROGRAM_START_HERE:
                // set the start point for the program
                _service.sendCommand(NmxCommands.MAIN.setProgramStartHere(ADDRESS_DEVICE));
                _currentState = STATE_ENABLE_JOYSTICK;
                break;
            case STATE_ENABLE_JOYSTICK:
                // This reply is the one the final state checks, so this step decides the reported
                // result.
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, true));
                _currentState = STATE_VERIFY_RESULT;
                break;
            case STATE_VERIFY_RESULT:
                // all commands sent; report the result of the last one
                if(_commandSequenceCallback != null) {
                    if( ResponseParser.verifyHeader(data)) {
                        _commandSequenceCallback.onSuccess();
                    } else {
                        _commandSequenceCallback.onFailure();
                    }
                }
                // Reset runs even when no callback is set.
                reset();
                break;
        }
    }
}
