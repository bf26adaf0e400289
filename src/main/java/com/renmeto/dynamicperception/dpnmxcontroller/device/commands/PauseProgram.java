/*
 * Sends a single pause command to the controller and reports through the generic
 * CommandSequenceCallback whether the reply had a valid header.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class PauseProgram extends CommandSequence
{
    /**
     * The only state declared here; the second step uses the inherited STATE_VERIFY_RESULT.
     */
    private static final int STATE_PAUSE_PROGRAM = 1;

    public PauseProgram(NmxBleService service, CommandSequenceCallback callback)
    {
        super(service, callback);
    }

    @Override
    protected void next(byte[] data)
    {
        switch (_currentState)
        {
            case STATE_PAUSE_PROGRAM:
            {
                // STATE_VERIFY_RESULT is the final state; the next call carries the reply to this
                // command.
                _service.sendCommand(NmxCommands.MAIN.pause(ADDRESS_DEVICE));
                _currentState = STATE_VERIFY_RESULT;
                break;
            }
            // final state: check the response header and report the result
            case STATE_VERIFY_RESULT:
            {
                if (null != _commandSequenceCallback)
                {
                    // Success depends only on the header of the pause reply, and reset() runs
                    // after the report even when no callback is registered.
                    boolean valid = ResponseParser.verifyHeader(data);
                    if (valid)
                    {
                        _commandSequenceCallback.onSuccess();
                    }
                    else
                    {
                        _commandSequenceCallback.onFailure();
                    }
                }
                reset();
                break;
            }
        }
    }
}
