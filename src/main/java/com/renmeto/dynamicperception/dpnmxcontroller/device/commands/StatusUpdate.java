/*
 * Polls the running program's status in one pass of four queries: run status, percent complete,
 * run time and current shots. Send states issue a query, and parse states read the reply and then
 * call next(null) themselves, so the following query goes out at once. A stopped run sets
 * _isComplete, which makes the later results report 100 percent and -1 run time and end with
 * onProgramComplete instead of onSuccess. A paused run ends the pass early with onProgramPaused.
 * Every state checks _cancel first and resets instead of continuing.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class StatusUpdate extends CommandSequence {

    public StatusUpdate(NmxBleService service, StatusUpdateCallback callback) {
        super(service, callback);
        // Kept with its own type for the status-specific callbacks such as onReceiveRunTime.
        _callback = callback;
    }

    /**
     * Set by cancel() and checked at the top of every state, which then resets instead of sending
     * or reporting.
     */
    private boolean _cancel = false;
    /**
     * Set when the run status reads stopped. It holds for the rest of the pass until reset clears
     * it.
     */
    private boolean _isComplete = false;
    private final StatusUpdateCallback _callback;

    public void cancel() {
        _cancel = true;
    }

    @Override
    public void start() {
        // Clears any earlier cancel so a new pass is not stopped at its first state.
        _cancel = false;
        super.start();
    }

    @Override
    public void reset() {
        super.reset();

        // Both flags are cleared after the base reset, so the next pass starts neither cancelled
        // nor complete.
        _cancel = false;
        _isComplete = false;
    }

    private static final int STATE_STATUS_PROGRAM = 1;
    private static final int STATE_PARSE_STATUS_PROGRAM = 2;
    private static final int STATE_STATUS_PROGRAM_PERCENT_COMPLETE = 3;
    private static final int STATE_PARSE_STATUS_PROGRAM_PERCENT_COMPLETE = 4;
    private static final int STATE_STATUS_RUN_TIME = 5;
    private static final int STATE_PARSE_STATUS_RUN_TIME = 6;
    private static final int STATE_STATUS_CURRENT_SHOTS = 7;
    private static final int STATE_PARSE_STATUS_CURRENT_SHOTS = 8;

    @Override
    protected void next(byte[] data) {
        switch( _currentState) {
            case STATE_STATUS_PROGRAM:
                if(_cancel) {
                    reset();
                    break;
                }
                _service.sendCommand(NmxCommands.MAIN.statusRunStatus(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_PROGRAM;
                break;
            case STATE_PARSE_STATUS_PROGRAM:
                if(_cancel) {
                    reset();
                    break;
                }
                // Only stopped and paused are acted on. Any other status byte moves on to the
                // percent query with _isComplete unchanged.
                byte parsedStatus = ResponseParser.extractByte(data);
                switch(parsedStatus) {
                    case NmxCommands.MAIN.RUN_STATUS_STOPPED:
                        _isComplete = true;
                        break;
                    case NmxCommands.MAIN.RUN_STATUS_PAUSED:
                        // return out if the program is still paused / hasn't started yet
                        _callback.onProgramPaused();
                        // Reset comes after onProgramPaused here, and the return skips the chained
                        // percent query.
                        reset();
                        return;
                }
                _currentState = STATE_STATUS_PROGRAM_PERCENT_COMPLETE;
                // Passing null is enough because the next state only sends a query and never reads
                // data.
                next(null);
                break;
            case STATE_STATUS_PROGRAM_PERCENT_COMPLETE:
                if(_cancel) {
                    reset();
                    break;
                }
                _service.sendCommand(NmxCommands.MAIN.statusProgramPercentComplete(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_PROGRAM_PERCENT_COMPLETE;
                break;
            case STATE_PARSE_STATUS_PROGRAM_PERCENT_COMPLETE:
                if(_cancel) {
                    reset();
                    break;
                }
                if(_callback != null) {
                    // A stopped program reports 100 whatever the reply byte holds.
                    _callback.onReceivePercentComplete(_isComplete ? (byte)100 : ResponseParser.extractByte(data));
                }
                _currentState = STATE_STATUS_RUN_TIME;
                next(null);
                break;
            case STATE_STATUS_RUN_TIME:
                if(_cancel) {
                    reset();
                    break;
                }
                _service.sendCommand(NmxCommands.MAIN.statusRunTime(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_RUN_TIME;
                break;
            case STATE_PARSE_STATUS_RUN_TIME:
                if(_cancel) {
                    reset();
                    break;
                }
                if(_callback != null) {
                    // -1 stands for a finished run; otherwise the reply is parsed as a long.
                    _callback.onReceiveRunTime(_isComplete ? -1 : ResponseParser.extractLong(data));
                }
                _currentState = STATE_STATUS_CURRENT_SHOTS;
                next(null);
                break;
            case STATE_STATUS_CURRENT_SHOTS:
                if(_cancel) {
                    reset();
                    break;
                }
                _service.sendCommand(NmxCommands.CAMERA.statusCurrentShots(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_CURRENT_SHOTS;
                break;
            case STATE_PARSE_STATUS_CURRENT_SHOTS:
                if(_cancel) {
                    reset();
                    break;
                }
                if(_callback != null) {
                    // Shots are parsed from the reply in both cases. Then exactly one of
                    // onProgramComplete or onSuccess follows.
                    _callback.onReceiveCurrentShots(ResponseParser.extractInt(data));
                    if(_isComplete) {
                        _callback.onProgramComplete();
                    } else {
                        _callback.onSuccess();
                    }
                }
                // Reset here ends the pass and clears both _isComplete and _cancel.
                reset();
                break;
        }
    }

}
