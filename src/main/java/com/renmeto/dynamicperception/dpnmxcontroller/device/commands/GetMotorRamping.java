/*
 * Reads ramping settings back from the device for the slide, pan and tilt motors, in that order.
 * For each motor it queries lead-in shots time, lead-out shots time and travel shots travel time.
 * Each extracted value goes to the matching callback method, and the next query is sent at once.
 * Nine queries go out in all, each waiting for its own reply. The reply to the last one ends the
 * sequence with onSuccess and reset(), and no header check is made on any reply.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class GetMotorRamping extends CommandSequence {
    /**
     * The state numbers skip 5 to 8, 15 to 18 and 25 to 28. The gaps have no effect, because each
     * case assigns its successor explicitly rather than incrementing.
     */
    private static final int STATE_STATUS_LEAD_IN_SLIDE = 1;
    private static final int STATE_PARSE_STATUS_LEAD_IN_SLIDE = 2;
    private static final int STATE_STATUS_LEAD_OUT_SLIDE = 3;
    private static final int STATE_PARSE_STATUS_LEAD_OUT_SLIDE = 4;
    private static final int STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE = 9;
    private static final int STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE = 10;
    private static final int STATE_STATUS_LEAD_IN_PAN = 11;
    private static final int STATE_PARSE_STATUS_LEAD_IN_PAN = 12;
    private static final int STATE_STATUS_LEAD_OUT_PAN = 13;
    private static final int STATE_PARSE_STATUS_LEAD_OUT_PAN = 14;
    private static final int STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_PAN = 19;
    private static final int STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_PAN = 20;
    private static final int STATE_STATUS_LEAD_IN_TILT = 21;
    private static final int STATE_PARSE_STATUS_LEAD_IN_TILT = 22;
    private static final int STATE_STATUS_LEAD_OUT_TILT = 23;
    private static final int STATE_PARSE_STATUS_LEAD_OUT_TILT = 24;
    private static final int STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_TILT = 29;
    private static final int STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_TILT = 30;

    /**
     * Typed copy of the base callback. It is called here without a null check, so this sequence
     * needs a non-null callback.
     */
    private final GetMotorRampingCallback _callback;

    public GetMotorRamping(NmxBleService pService, GetMotorRampingCallback pCallback) {
        super(pService, pCallback);

        _callback = pCallback;
    }

    @Override
    protected void next(byte[] pData) {
        // Each query state sends one status command and waits. Each parse state reads pData,
        // reports the value and chains with next(null). For example, a reply arriving in state 2
        // is reported as the slide lead-in; the state becomes 3, and the recursive call sends the
        // slide lead-out query and sets state 4.
        switch(_currentState) {
            case STATE_STATUS_LEAD_IN_SLIDE:
                _service.sendCommand(NmxCommands.MOTOR.statusLeadInShotsTime(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_PARSE_STATUS_LEAD_IN_SLIDE;
                break;

            // The reported value is whatever extractLong decodes from this reply.
            case STATE_PARSE_STATUS_LEAD_IN_SLIDE:
                _callback.onReceiveLeadInSlide(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_LEAD_OUT_SLIDE;
                next(null);
                break;

            case STATE_STATUS_LEAD_OUT_SLIDE:
                _service.sendCommand(NmxCommands.MOTOR.statusLeadOutShotsTime(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_PARSE_STATUS_LEAD_OUT_SLIDE;
                break;

            case STATE_PARSE_STATUS_LEAD_OUT_SLIDE:
                _callback.onReceiveLeadOutSlide(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE;
                next(null);
                break;

            case STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE:
                _service.sendCommand(NmxCommands.MOTOR.statusTravelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE;
                break;

            // Last slide value; the chain moves on to the pan motor, whose queries mirror the
            // slide ones with ADDRESS_PAN.
            case STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE:
                _callback.onReceiveTravelShotsTravelTimeSlide(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_LEAD_IN_PAN;
                next(null);
                break;

            case STATE_STATUS_LEAD_IN_PAN:
                _service.sendCommand(NmxCommands.MOTOR.statusLeadInShotsTime(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_PARSE_STATUS_LEAD_IN_PAN;
                break;

            case STATE_PARSE_STATUS_LEAD_IN_PAN:
                _callback.onReceiveLeadInPan(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_LEAD_OUT_PAN;
                next(null);
                break;

            case STATE_STATUS_LEAD_OUT_PAN:
                _service.sendCommand(NmxCommands.MOTOR.statusLeadOutShotsTime(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_PARSE_STATUS_LEAD_OUT_PAN;
                break;

            case STATE_PARSE_STATUS_LEAD_OUT_PAN:
                _callback.onReceiveLeadOutPan(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_PAN;
                next(null);
                break;

            case STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_PAN:
                _service.sendCommand(NmxCommands.MOTOR.statusTravelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_PAN;
                break;

            // Last pan value; the tilt queries follow with ADDRESS_TILT.
            case STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_PAN:
                _callback.onReceiveTravelShotsTravelTimePan(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_LEAD_IN_TILT;
                next(null);
                break;

            case STATE_STATUS_LEAD_IN_TILT:
                _service.sendCommand(NmxCommands.MOTOR.statusLeadInShotsTime(ADDRESS_DEVICE, ADDRESS_TILT));
                _currentState = STATE_PARSE_STATUS_LEAD_IN_TILT;
                break;

            case STATE_PARSE_STATUS_LEAD_IN_TILT:
                _callback.onReceiveLeadInTilt(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_LEAD_OUT_TILT;
                next(null);
                break;

            case STATE_STATUS_LEAD_OUT_TILT:
                _service.sendCommand(NmxCommands.MOTOR.statusLeadOutShotsTime(ADDRESS_DEVICE, ADDRESS_TILT));
                _currentState = STATE_PARSE_STATUS_LEAD_OUT_TILT;
                break;

            case STATE_PARSE_STATUS_LEAD_OUT_TILT:
                _callback.onReceiveLeadOutTilt(ResponseParser.extractLong(pData));
                _currentState = STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_TILT;
                next(null);
                break;

            case STATE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_TILT:
                _service.sendCommand(NmxCommands.MOTOR.statusTravelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_TILT));
                _currentState = STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_TILT;
                break;

            // The tilt travel time is reported before onSuccess, so listeners already hold all
            // nine values when success arrives. reset() returns to idle, so later replies are no
            // longer passed in.
            case STATE_PARSE_STATUS_TRAVEL_SHOTS_TRAVEL_TIME_TILT:
                _callback.onReceiveTravelShotsTravelTimeTilt(ResponseParser.extractLong(pData));
                _callback.onSuccess();
                reset();
                break;
        }
    }
}
