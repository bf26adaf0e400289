/*
 * Queries the controller for its current program status one value at a time and reports each value
 * through InitialStatusCallback. A send state issues one status command and returns. The next call
 * to next carries the reply, which the matching parse state decodes and hands to the callback.
 * That parse state then recurses with next(null), so the following request goes out in the same
 * call. The queries run in this order: mode, max shots, percent complete, total run time, run
 * time, fps and current shots. The last reply ends with onSuccess and reset().
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class InitialStatus extends CommandSequence
{
    /**
     * Kept with its specific type so the onReceive methods and onSuccess(boolean) can be called;
     * it may be null, and every callback use is guarded by a null check.
     */
    private final InitialStatusCallback _callback;

    /**
     * Send states have odd values and each parse state takes the following even value; every parse
     * state names its next send state explicitly, so reordering queries means editing those
     * assignments, not just these constants.
     */
    private static final int STATE_STATUS_MODE = 1;
    private static final int STATE_PARSE_STATUS_MODE = 2;
    private static final int STATE_STATUS_MAX_SHOTS = 3;
    private static final int STATE_PARSE_STATUS_MAX_SHOTS = 4;
    private static final int STATE_STATUS_PROGRAM_PERCENT_COMPLETE = 5;
    private static final int STATE_PARSE_STATUS_PROGRAM_PERCENT_COMPLETE = 6;
    private static final int STATE_STATUS_TOTAL_PROGRAM_RUN_TIME = 7;
    private static final int STATE_PARSE_STATUS_TOTAL_PROGRAM_RUN_TIME = 8;
    private static final int STATE_STATUS_RUN_TIME = 9;
    private static final int STATE_PARSE_STATUS_RUN_TIME = 10;
    private static final int STATE_STATUS_FPS = 11;
    private static final int STATE_PARSE_STATUS_FPS = 12;
    private static final int STATE_STATUS_CURRENT_SHOTS = 13;
    private static final int STATE_PARSE_STATUS_CURRENT_SHOTS = 14;

    /**
     * Only passed through unchanged to onSuccess when the final reply is handled; the sequence
     * never reads it otherwise.
     */
    private boolean _shouldUpdate;
    /**
     * When true, the percent-complete and run-time replies are ignored and fixed values (100 and
     * -1) are reported instead, though both commands are still sent; set it before those parse
     * states run.
     */
    private boolean _isComplete;

    public InitialStatus(NmxBleService service, InitialStatusCallback callback)
    {
        super(service, callback);
        _callback = callback;
    }

    public void setShouldUpdate(boolean shouldUpdate)
    {
        _shouldUpdate = shouldUpdate;
    }

    public void setIsComplete(boolean isComplete)
    {
        _isComplete = isComplete;
    }

    /**
     * Advances the state machine by one step, and data is the reply to the command sent on the
     * previous call. For example, the reply to statusSmsContinuousProgramMode produces
     * onReceiveMode and then, through next(null), sends statusMaxShots in the same call.
     */
    @Override
    protected void next(byte[] data)
    {
        switch (_currentState)
        {
            case STATE_STATUS_MODE:
            {
                _service.sendCommand(NmxCommands.MAIN.statusSmsContinuousProgramMode(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_MODE;
                break;
            }
            case STATE_PARSE_STATUS_MODE:
            {
                // The mode is decoded even when no callback is registered, whereas the other parse
                // states only decode inside the null check.
                byte mode = ResponseParser.extractByte(data);
                if (null != _callback)
                {
                    _callback.onReceiveMode(mode);
                }
                _currentState = STATE_STATUS_MAX_SHOTS;
                // Passing null is fine because the target state is a send state that never reads
                // data.
                next(null);
                break;
            }
            case STATE_STATUS_MAX_SHOTS:
            {
                _service.sendCommand(NmxCommands.CAMERA.statusMaxShots(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_MAX_SHOTS;
                break;
            }
            case STATE_PARSE_STATUS_MAX_SHOTS:
            {
                if (null != _callback)
                {
                    int maxShots = ResponseParser.extractLong(data);
                    _callback.onReceiveMaxShots(maxShots);
                }
                _currentState = STATE_STATUS_PROGRAM_PERCENT_COMPLETE;
                next(null);
                break;
            }
            case STATE_STATUS_PROGRAM_PERCENT_COMPLETE:
            {
                _service.sendCommand(NmxCommands.MAIN.statusProgramPercentComplete(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_PROGRAM_PERCENT_COMPLETE;
                break;
            }
            case STATE_PARSE_STATUS_PROGRAM_PERCENT_COMPLETE:
            {
                if (null != _callback)
                {
                    // A completed program reports 100 whatever the device returned; otherwise the
                    // reply byte is used as is.
                    byte percentComplete = _isComplete ? (byte) 100 : ResponseParser.extractByte(data);
                    _callback.onReceivePercentComplete(percentComplete);
                }
                _currentState = STATE_STATUS_TOTAL_PROGRAM_RUN_TIME;
                next(null);
                break;
            }
            case STATE_STATUS_TOTAL_PROGRAM_RUN_TIME:
            {
                _service.sendCommand(NmxCommands.MAIN.statusTotalProgramRunTime(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_TOTAL_PROGRAM_RUN_TIME;
                break;
            }
            case STATE_PARSE_STATUS_TOTAL_PROGRAM_RUN_TIME:
            {
                if (null != _callback)
                {
                    int totalProgramRunTime = ResponseParser.extractLong(data);
                    _callback.onReceiveTotalProgramRunTime(totalProgramRunTime);
                }
                _currentState = STATE_STATUS_RUN_TIME;
                next(null);
                break;
            }
            case STATE_STATUS_RUN_TIME:
            {
                _service.sendCommand(NmxCommands.MAIN.statusRunTime(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_RUN_TIME;
                break;
            }
            case STATE_PARSE_STATUS_RUN_TIME:
            {
                if (null != _callback)
                {
                    // With _isComplete set, -1 replaces the device's run time, so receivers must
                    // accept a negative value here.
                    int runTime = _isComplete ? -1 : ResponseParser.extractLong(data);
                    _callback.onReceiveRunTime(runTime);
                }
                _currentState = STATE_STATUS_FPS;
                next(null);
                break;
            }
            case STATE_STATUS_FPS:
            {
                _service.sendCommand(NmxCommands.MAIN.statusFps(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_FPS;
                break;
            }
            case STATE_PARSE_STATUS_FPS:
            {
                if (null != _callback)
                {
                    byte fps = ResponseParser.extractByte(data);
                    _callback.onReceiveFps(fps);
                }
                _currentState = STATE_STATUS_CURRENT_SHOTS;
                next(null);
                break;
            }
            case STATE_STATUS_CURRENT_SHOTS:
            {
                _service.sendCommand(NmxCommands.CAMERA.statusCurrentShots(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_CURRENT_SHOTS;
                break;
            }
            case STATE_PARSE_STATUS_CURRENT_SHOTS:
            {
                if (null != _callback)
                {
                    // Current shots is read with extractInt, unlike max shots and the run times,
                    // which use extractLong.
                    int currentShots = ResponseParser.extractInt(data);
                    _callback.onReceiveCurrentShots(currentShots);
                }
                if (null != _callback)
                {
                    // Reached only after all seven onReceive calls, so a receiver can treat
                    // onSuccess as the end of the batch.
                    _callback.onSuccess(_shouldUpdate);
                }
                // Called after onSuccess, and also when no callback is registered.
                reset();
                break;
            }
        }
    }
}
