/*
 * Halts the running program with a single stop command. On the next call to next, the header of
 * its reply is checked and onSuccess or onFailure is reported to the callback, after which the
 * sequence resets.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class StopProgram extends CommandSequence {

    public StopProgram(NmxBleService service, CommandSequenceCallback callback) {
        super(service, callback);
    }

    private static final int STATE_STOP_PROGRAM = 1;

    @Override
    protected void next(byte[] data) {
        switch(_currentState) {
            case STATE_STOP_PROGRAM:
                // stop the program
                _service.sendCommand(NmxCommands.MAIN.stop(ADDRESS_DEVICE));
                // The following call to next treats its data as the reply to this command.
                _currentState = STATE_VERIFY_RESULT;
                break;
            case STATE_VERIFY_RESULT:
                // command sent; report the result
                if(_commandSequenceCallback != null) {
                    if( ResponseParser.verifyHeader(data)) {
                        _commandSequenceCallback.onSuccess();
                    } else {
                        _commandSequenceCallback.onFailure();
                    }
                }
                // Reset runs whether or not a callback is set.
                reset();
                break;
        }
    }
}
