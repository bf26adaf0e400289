/*
 * Sends all motors to the program start position, then polls each motor's running status: slide
 * first, then pan, then tilt. While a motor's reply byte is 1, motorsMoving is reported and the
 * same query is re-sent at once. Any other value moves on to the next motor. When tilt reports not
 * running, the callback gets onSuccess and the sequence resets.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class GoToStart extends CommandSequence {
    private static final int STATE_SEND_MOTORS_TO_START = 1;
    private static final int STATE_STATUS_SLIDE_RUNNING = 2;
    private static final int STATE_PARSE_STATUS_SLIDE_RUNNING = 3;
    private static final int STATE_STATUS_PAN_RUNNING = 4;
    private static final int STATE_PARSE_STATUS_PAN_RUNNING = 5;
    private static final int STATE_STATUS_TILT_RUNNING = 6;
    private static final int STATE_PARSE_STATUS_TILT_RUNNING = 7;

    /**
     * Typed copy of the base callback, checked for null at each use.
     */
    private final GoToStartCallback _callback;

    public GoToStart(NmxBleService pService, GoToStartCallback pCallback) {
        super(pService, pCallback);

        _callback = pCallback;
    }

    @Override
    protected void next(byte[] pData) {
        switch(_currentState) {
            case STATE_SEND_MOTORS_TO_START:
                _service.sendCommand(NmxCommands.MAIN.sendAllMotorsToProgramStart(ADDRESS_DEVICE));
                _currentState = STATE_STATUS_SLIDE_RUNNING;
                break;

            // The first poll is sent on the reply to the send-to-start command; that reply's
            // contents are not examined.
            case STATE_STATUS_SLIDE_RUNNING:
                _service.sendCommand(NmxCommands.MOTOR.statusMotorRunning(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_PARSE_STATUS_SLIDE_RUNNING;
                break;

            // Setting the state back to the query step and calling next(null) re-sends the slide
            // poll as soon as the reply arrives. For example, slide replies of 1, 1, 0 give two
            // motorsMoving calls and then the pan query.
            case STATE_PARSE_STATUS_SLIDE_RUNNING:
                if(1 == ResponseParser.extractByte(pData)) {
                    _currentState = STATE_STATUS_SLIDE_RUNNING;
                    if(null != _callback) {
                        _callback.motorsMoving();
                    }
                } else {
                    _currentState = STATE_STATUS_PAN_RUNNING;
                }
                next(null);
                break;

            case STATE_STATUS_PAN_RUNNING:
                _service.sendCommand(NmxCommands.MOTOR.statusMotorRunning(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_PARSE_STATUS_PAN_RUNNING;
                break;

            case STATE_PARSE_STATUS_PAN_RUNNING:
                if(1 == ResponseParser.extractByte(pData)) {
                    _currentState = STATE_STATUS_PAN_RUNNING;
                    if(null != _callback) {
                        _callback.motorsMoving();
                    }
                } else {
                    _currentState = STATE_STATUS_TILT_RUNNING;
                }
                next(null);
                break;

            case STATE_STATUS_TILT_RUNNING:
                _service.sendCommand(NmxCommands.MOTOR.statusMotorRunning(ADDRESS_DEVICE, ADDRESS_TILT));
                _currentState = STATE_PARSE_STATUS_TILT_RUNNING;
                break;

            // Unlike the slide and pan cases, next(null) is called only while tilt is still
            // running. After reset() the state is STATE_ORIGIN, which no case here handles.
            case STATE_PARSE_STATUS_TILT_RUNNING:
                if(1 == ResponseParser.extractByte(pData)) {
                    _currentState = STATE_STATUS_TILT_RUNNING;
                    if(null != _callback) {
                        _callback.motorsMoving();
                    }
                    next(null);
                } else {
                    if(null != _callback) {
                        _callback.onSuccess();
                    }
                    reset();
                }
                break;
        }
    }
}
