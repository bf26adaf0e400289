/*
 * Uploads ramping settings for the slide, pan and tilt axes in turn and reports through
 * MotorRampingCallback whether the controller accepted them. For each axis it sends lead-in,
 * lead-out, acceleration, deceleration and travel values from the fields, then asks for auto-set
 * program microsteps. That last reply is checked at the start of the next axis, or in the verify
 * state for tilt. An invalid microsteps result ends the sequence with an axis-specific failure
 * code. The setters must be called before the matching send state, since values are read only when
 * sent.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class MotorRamping extends CommandSequence
{
    /**
     * The microsteps checks only take effect when this is non-null; without a callback all 18
     * commands are sent whatever the replies say.
     */
    private final MotorRampingCallback _callback;

    /**
     * Each axis owns six states in the same order, and every transition names its next state
     * explicitly, so the values only need to be distinct.
     */
    private static final int STATE_SET_LEAD_IN_SLIDE = 1;
    private static final int STATE_SET_LEAD_OUT_SLIDE = 2;
    private static final int STATE_SET_ACCELERATION_SLIDE = 3;
    private static final int STATE_SET_DECELERATION_SLIDE = 4;
    private static final int STATE_SET_TRAVEL_SLIDE = 5;
    private static final int STATE_AUTO_SET_MICROSTEPS_SLIDE = 6;
    private static final int STATE_SET_LEAD_IN_PAN = 7;
    private static final int STATE_SET_LEAD_OUT_PAN = 8;
    private static final int STATE_SET_ACCELERATION_PAN = 9;
    private static final int STATE_SET_DECELERATION_PAN = 10;
    private static final int STATE_SET_TRAVEL_PAN = 11;
    private static final int STATE_AUTO_SET_MICROSTEPS_PAN = 12;
    private static final int STATE_SET_LEAD_IN_TILT = 13;
    private static final int STATE_SET_LEAD_OUT_TILT = 14;
    private static final int STATE_SET_ACCELERATION_TILT = 15;
    private static final int STATE_SET_DECELERATION_TILT = 16;
    private static final int STATE_SET_TRAVEL_TILT = 17;
    private static final int STATE_AUTO_SET_MICROSTEPS_TILT = 18;

    /**
     * Sent exactly as stored, and a field that is never set goes out as 0, the default for an int
     * field.
     */
    private int _leadInSlide;
    private int _leadOutSlide;
    private int _accelerationSlide;
    private int _decelerationSlide;
    private int _travelShotsTravelTimeSlide;
    private int _leadInPan;
    private int _leadOutPan;
    private int _accelerationPan;
    private int _decelerationPan;
    private int _travelShotsTravelTimePan;
    private int _leadInTilt;
    private int _leadOutTilt;
    private int _accelerationTilt;
    private int _decelerationTilt;
    private int _travelShotsTravelTimeTilt;

    public MotorRamping(NmxBleService service, MotorRampingCallback callback)
    {
        super(service, callback);
        _callback = callback;
    }

    /**
     * The setters only store values; nothing is checked or sent until the sequence reaches the
     * state that uses the field.
     */
    public void setLeadInSlide(int leadInSlide)
    {
        _leadInSlide = leadInSlide;
    }

    public void setLeadOutSlide(int leadOutSlide)
    {
        _leadOutSlide = leadOutSlide;
    }

    public void setAccelerationSlide(int accelerationSlide)
    {
        _accelerationSlide = accelerationSlide;
    }

    public void setDecelerationSlide(int decelerationSlide)
    {
        _decelerationSlide = decelerationSlide;
    }

    public void setTravelShotsTravelTimeSlide(int travelShotsTravelTimeSlide)
    {
        _travelShotsTravelTimeSlide = travelShotsTravelTimeSlide;
    }

    public void setLeadInPan(int leadInPan)
    {
        _leadInPan = leadInPan;
    }

    public void setLeadOutPan(int leadOutPan)
    {
        _leadOutPan = leadOutPan;
    }

    public void setAccelerationPan(int accelerationPan)
    {
        _accelerationPan = accelerationPan;
    }

    public void setDecelerationPan(int decelerationPan)
    {
        _decelerationPan = decelerationPan;
    }

    public void setTravelShotsTravelTimePan(int travelShotsTravelTimePan)
    {
        _travelShotsTravelTimePan = travelShotsTravelTimePan;
    }

    public void setLeadInTilt(int leadInTilt)
    {
        _leadInTilt = leadInTilt;
    }

    public void setLeadOutTilt(int leadOutTilt)
    {
        _leadOutTilt = leadOutTilt;
    }

    public void setAccelerationTilt(int accelerationTilt)
    {
        _accelerationTilt = accelerationTilt;
    }

    public void setDecelerationTilt(int decelerationTilt)
    {
        _decelerationTilt = decelerationTilt;
    }

    public void setTravelShotsTravelTimeTilt(int travelShotsTravelTimeTilt)
    {
        _travelShotsTravelTimeTilt = travelShotsTravelTimeTilt;
    }

    /**
     * Apart from the two axis-boundary states and the verify state, each step sends one command
     * and advances without reading data, so the replies to the lead-in, lead-out, acceleration,
     * deceleration and travel commands are never inspected.
     */
    @Override
    protected void next(byte[] data)
    {
        switch (_currentState)
        {
            case STATE_SET_LEAD_IN_SLIDE:
            {
                _service.sendCommand(NmxCommands.MOTOR.leadInShotsTime(ADDRESS_DEVICE, ADDRESS_SLIDE, _leadInSlide));
                _currentState = STATE_SET_LEAD_OUT_SLIDE;
                break;
            }
            case STATE_SET_LEAD_OUT_SLIDE:
            {
                _service.sendCommand(NmxCommands.MOTOR.leadOutShotsTime(ADDRESS_DEVICE, ADDRESS_SLIDE, _leadOutSlide));
                _currentState = STATE_SET_ACCELERATION_SLIDE;
                break;
            }
            case STATE_SET_ACCELERATION_SLIDE:
            {
                _service.sendCommand(NmxCommands.MOTOR.programAccel(ADDRESS_DEVICE, ADDRESS_SLIDE, _accelerationSlide));
                _currentState = STATE_SET_DECELERATION_SLIDE;
                break;
            }
            case STATE_SET_DECELERATION_SLIDE:
            {
                _service.sendCommand(NmxCommands.MOTOR.programDecel(ADDRESS_DEVICE, ADDRESS_SLIDE, _decelerationSlide));
                _currentState = STATE_SET_TRAVEL_SLIDE;
                break;
            }
            case STATE_SET_TRAVEL_SLIDE:
            {
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_SLIDE, _travelShotsTravelTimeSlide));
                _currentState = STATE_AUTO_SET_MICROSTEPS_SLIDE;
                break;
            }
            case STATE_AUTO_SET_MICROSTEPS_SLIDE:
            {
                // The reply to this command is the data checked in the pan lead-in state on the
                // next call.
                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_SLIDE));
                _currentState = STATE_SET_LEAD_IN_PAN;
                break;
            }
            case STATE_SET_LEAD_IN_PAN:
            {
                // This byte is the slide's microsteps result. If it is invalid, the sequence ends
                // after 6 commands with FAILURE_MOTOR_RAMPING_SLIDE.
                byte errorCode = ResponseParser.extractByte(data);
                // -1 means the slide ramping could not be applied
                if (NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT == errorCode && null != _callback)
                {
                    // reset() comes before onFailure at the axis boundaries, whereas the verify
                    // state reports first and calls reset() afterwards.
                    reset();
                    _callback.onFailure(NmxBleService.FAILURE_MOTOR_RAMPING_SLIDE);
                    // Returning skips the pan lead-in, so no pan or tilt setting is sent after a
                    // slide failure.
                    return;
                }
                _service.sendCommand(NmxCommands.MOTOR.leadInShotsTime(ADDRESS_DEVICE, ADDRESS_PAN, _leadInPan));
                _currentState = STATE_SET_LEAD_OUT_PAN;
                break;
            }
            case STATE_SET_LEAD_OUT_PAN:
            {
                _service.sendCommand(NmxCommands.MOTOR.leadOutShotsTime(ADDRESS_DEVICE, ADDRESS_PAN, _leadOutPan));
                _currentState = STATE_SET_ACCELERATION_PAN;
                break;
            }
            case STATE_SET_ACCELERATION_PAN:
            {
                _service.sendCommand(NmxCommands.MOTOR.programAccel(ADDRESS_DEVICE, ADDRESS_PAN, _accelerationPan));
                _currentState = STATE_SET_DECELERATION_PAN;
                break;
            }
            case STATE_SET_DECELERATION_PAN:
            {
                _service.sendCommand(NmxCommands.MOTOR.programDecel(ADDRESS_DEVICE, ADDRESS_PAN, _decelerationPan));
                _currentState = STATE_SET_TRAVEL_PAN;
                break;
            }
            case STATE_SET_TRAVEL_PAN:
            {
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_PAN, _travelShotsTravelTimePan));
                _currentState = STATE_AUTO_SET_MICROSTEPS_PAN;
                break;
            }
            case STATE_AUTO_SET_MICROSTEPS_PAN:
            {
                // Its reply is checked in the tilt lead-in state and leads to
                // FAILURE_MOTOR_RAMPING_PAN when invalid.
                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_SET_LEAD_IN_TILT;
                break;
            }
            case STATE_SET_LEAD_IN_TILT:
            {
                // Checks the pan microsteps reply; a failure here does not undo the slide and pan
                // commands already sent.
                byte errorCode = ResponseParser.extractByte(data);
                if (NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT == errorCode && null != _callback)
                {
                    reset();
                    _callback.onFailure(NmxBleService.FAILURE_MOTOR_RAMPING_PAN);
                    return;
                }
                _service.sendCommand(NmxCommands.MOTOR.leadInShotsTime(ADDRESS_DEVICE, ADDRESS_TILT, _leadInTilt));
                _currentState = STATE_SET_LEAD_OUT_TILT;
                break;
            }
            case STATE_SET_LEAD_OUT_TILT:
            {
                _service.sendCommand(NmxCommands.MOTOR.leadOutShotsTime(ADDRESS_DEVICE, ADDRESS_TILT, _leadOutTilt));
                _currentState = STATE_SET_ACCELERATION_TILT;
                break;
            }
            case STATE_SET_ACCELERATION_TILT:
            {
                _service.sendCommand(NmxCommands.MOTOR.programAccel(ADDRESS_DEVICE, ADDRESS_TILT, _accelerationTilt));
                _currentState = STATE_SET_DECELERATION_TILT;
                break;
            }
            case STATE_SET_DECELERATION_TILT:
            {
                _service.sendCommand(NmxCommands.MOTOR.programDecel(ADDRESS_DEVICE, ADDRESS_TILT, _decelerationTilt));
                _currentState = STATE_SET_TRAVEL_TILT;
                break;
            }
            case STATE_SET_TRAVEL_TILT:
            {
                _service.sendCommand(NmxCommands.MOTOR.travelShotsTravelTime(ADDRESS_DEVICE, ADDRESS_TILT, _travelShotsTravelTimeTilt));
                _currentState = STATE_AUTO_SET_MICROSTEPS_TILT;
                break;
            }
            case STATE_AUTO_SET_MICROSTEPS_TILT:
            {
                // STATE_VERIFY_RESULT is inherited, and the next call carries the tilt microsteps
                // reply.
                _service.sendCommand(NmxCommands.MOTOR.autosetProgramMicrosteps(ADDRESS_DEVICE, ADDRESS_TILT));
                _currentState = STATE_VERIFY_RESULT;
                break;
            }
            // final state: check the tilt response and report the result
            case STATE_VERIFY_RESULT:
            {
                if (null != _callback)
                {
                    // Any byte other than the invalid result counts as success, and this is the
                    // only place onSuccess is reported.
                    byte errorCode = ResponseParser.extractByte(data);
                    if (NmxCommands.MOTOR.INVALID_MICROSTEPS_RESULT == errorCode)
                    {
                        _callback.onFailure(NmxBleService.FAILURE_MOTOR_RAMPING_TILT);
                    }
                    else
                    {
                        _callback.onSuccess();
                    }
                }
                reset();
                break;
            }
        }
    }
}
