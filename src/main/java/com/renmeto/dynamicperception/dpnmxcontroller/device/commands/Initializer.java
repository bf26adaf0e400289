/*
 * Brings a connected controller into a known state and reports what it finds through
 * InitializerCallback. It turns joystick mode off, reads the firmware version and voltage, and
 * then asks for the run status. A paused or running program ends the sequence with its own
 * callback. A stopped one goes on to read the complete flag, enable the slide, pan and tilt
 * motors, and query the power-cycle status. Depending on that reply, it then resets the program
 * start and stop limits of all three axes. The final state checks the last reply's header and
 * reports onSuccess with the complete flag, or onFailure.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class Initializer extends CommandSequence
{
    /**
     * Every use is guarded by a null check, but the sequence still advances and resets when this
     * is null.
     */
    private final InitializerCallback _callback;

    /**
     * The states run in ascending order, with two exits: a paused or running program leaves after
     * STATE_PARSE_STATUS_PROGRAM, and a zero power-cycle reply jumps from STATE_RESET_SLIDE
     * straight to STATE_VERIFY_RESULT.
     */
    private static final int STATE_DISABLE_JOYSTICK_MODE = 1;
    private static final int STATE_STATUS_FIRMWARE_VERSION = 2;
    private static final int STATE_PARSE_STATUS_FIRMWARE_VERSION = 3;
    private static final int STATE_STATUS_VOLTAGE_READING = 4;
    private static final int STATE_PARSE_STATUS_VOLTAGE_READING = 5;
    private static final int STATE_STATUS_PROGRAM = 6;
    private static final int STATE_PARSE_STATUS_PROGRAM = 7;
    private static final int STATE_PROGRAM_COMPLETE = 8;
    private static final int STATE_PARSE_PROGRAM_COMPLETE = 9;
    private static final int STATE_ENABLE_MOTOR_SLIDE = 10;
    private static final int STATE_ENABLE_MOTOR_PAN = 11;
    private static final int STATE_ENABLE_MOTOR_TILT = 12;
    private static final int STATE_STATUS_POWER_CYCLE = 13;
    private static final int STATE_RESET_SLIDE = 14;
    private static final int STATE_RESET_PAN = 15;
    private static final int STATE_RESET_TILT = 16;

    /**
     * Written only on the stopped path from the program-complete reply, and later passed to
     * onSuccess.
     */
    private boolean _complete;

    public Initializer(NmxBleService service, InitializerCallback callback)
    {
        super(service, callback);
        _callback = callback;
    }

    /**
     * A send state followed directly by another send state (the joystick and motor-enable steps)
     * never looks at its reply: the call carrying that reply just sends the next command.
     */
    @Override
    protected void next(byte[] data)
    {
        switch (_currentState)
        {
            case STATE_DISABLE_JOYSTICK_MODE:
            {
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, false));
                _currentState = STATE_STATUS_FIRMWARE_VERSION;
                break;
            }
            case STATE_STATUS_FIRMWARE_VERSION:
            {
                _service.sendCommand(NmxCommands.MAIN.statusFirmwareVersion(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_FIRMWARE_VERSION;
                break;
            }
            case STATE_PARSE_STATUS_FIRMWARE_VERSION:
            {
                if (null != _callback)
                {
                    byte version = ResponseParser.extractByte(data);
                    _callback.onReceiveFirmwareVersion(version);
                }
                _currentState = STATE_STATUS_VOLTAGE_READING;
                next(null);
                break;
            }
            case STATE_STATUS_VOLTAGE_READING:
            {
                _service.sendCommand(NmxCommands.MAIN.statusVoltageReading(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_VOLTAGE_READING;
                break;
            }
            case STATE_PARSE_STATUS_VOLTAGE_READING:
            {
                if (null != _callback)
                {
                    int voltage = ResponseParser.extractLong(data);
                    _callback.onReceiveVoltageReading(voltage);
                }
                _currentState = STATE_STATUS_PROGRAM;
                next(null);
                break;
            }
            case STATE_STATUS_PROGRAM:
            {
                _service.sendCommand(NmxCommands.MAIN.statusRunStatus(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_STATUS_PROGRAM;
                break;
            }
            case STATE_PARSE_STATUS_PROGRAM:
            {
                byte runState = ResponseParser.extractByte(data);
                // 0 = stopped, 1 = paused, 2 = running
                switch (runState)
                {
                    case NmxCommands.MAIN.RUN_STATUS_STOPPED:
                    {
                        // Only this case falls through to the next(null) after the switch, which
                        // sends the program-complete query in the same call.
                        _currentState = STATE_PROGRAM_COMPLETE;
                        break;
                    }
                    case NmxCommands.MAIN.RUN_STATUS_PAUSED:
                    {
                        if (null != _callback)
                        {
                            _callback.onProgramStatusPaused();
                        }
                        // Returning skips the next(null) below, so for a paused or running program
                        // no motors are enabled and no limits are reset.
                        reset();
                        return;
                    }
                    case NmxCommands.MAIN.RUN_STATUS_RUNNING:
                    {
                        if (null != _callback)
                        {
                            _callback.onProgramStatusRunning();
                        }
                        reset();
                        return;
                    }
                }
                next(null);
                break;
            }
            case STATE_PROGRAM_COMPLETE:
            {
                _service.sendCommand(NmxCommands.MAIN.statusProgramComplete(ADDRESS_DEVICE));
                _currentState = STATE_PARSE_PROGRAM_COMPLETE;
                break;
            }
            case STATE_PARSE_PROGRAM_COMPLETE:
            {
                byte value = ResponseParser.extractByte(data);
                // For example, a reply byte of 1 makes _complete true, while 0 or 2 make it false.
                _complete = (1 == value);
                _currentState = STATE_ENABLE_MOTOR_SLIDE;
                next(null);
                break;
            }
            case STATE_ENABLE_MOTOR_SLIDE:
            {
                // Slide, pan and tilt are enabled in that fixed order, one command per call.
                _service.sendCommand(NmxCommands.MOTOR.motorEnable(ADDRESS_DEVICE, ADDRESS_SLIDE, true));
                _currentState = STATE_ENABLE_MOTOR_PAN;
                break;
            }
            case STATE_ENABLE_MOTOR_PAN:
            {
                _service.sendCommand(NmxCommands.MOTOR.motorEnable(ADDRESS_DEVICE, ADDRESS_PAN, true));
                _currentState = STATE_ENABLE_MOTOR_TILT;
                break;
            }
            case STATE_ENABLE_MOTOR_TILT:
            {
                _service.sendCommand(NmxCommands.MOTOR.motorEnable(ADDRESS_DEVICE, ADDRESS_TILT, true));
                _currentState = STATE_STATUS_POWER_CYCLE;
                break;
            }
            case STATE_STATUS_POWER_CYCLE:
            {
                // The reply to this query is the data read in STATE_RESET_SLIDE, which decides
                // whether limits get reset.
                _service.sendCommand(NmxCommands.MAIN.statusControllerPowerCycle(ADDRESS_DEVICE));
                _currentState = STATE_RESET_SLIDE;
                break;
            }
            case STATE_RESET_SLIDE:
            {
                byte state = ResponseParser.extractByte(data);
                // A zero reply skips all three limit resets; any other value resets the slide here
                // and the pan and tilt on the next two calls.
                if (0 == state)
                {
                    _currentState = STATE_VERIFY_RESULT;
                    next(null);
                }
                else
                {
                    _service.sendCommand(NmxCommands.MOTOR.resetLimitProgramStartStop(ADDRESS_DEVICE, ADDRESS_SLIDE));
                    _currentState = STATE_RESET_PAN;
                }
                break;
            }
            case STATE_RESET_PAN:
            {
                _service.sendCommand(NmxCommands.MOTOR.resetLimitProgramStartStop(ADDRESS_DEVICE, ADDRESS_PAN));
                _currentState = STATE_RESET_TILT;
                break;
            }
            case STATE_RESET_TILT:
            {
                _service.sendCommand(NmxCommands.MOTOR.resetLimitProgramStartStop(ADDRESS_DEVICE, ADDRESS_TILT));
                // The next call carries the tilt reset reply, and that reply is what the verify
                // state checks.
                _currentState = STATE_VERIFY_RESULT;
                break;
            }
            // final state: check the last response and report the result
            case STATE_VERIFY_RESULT:
            {
                if (null != _callback)
                {
                    // Only the header of the final reply is checked; its payload is not decoded.
                    boolean valid = ResponseParser.verifyHeader(data);
                    if (valid)
                    {
                        _callback.onSuccess(_complete);
                    }
                    else
                    {
                        _callback.onFailure();
                    }
                }
                reset();
                break;
            }
        }
    }
}
