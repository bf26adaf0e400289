/*
 * Applies microstep, power-save and backlash settings to the one motor selected by _address, with
 * the joystick switched off while the changes are made. Each call to next sends one command and
 * moves to the next state, in this order: joystick off, microsteps, sleep, backlash, joystick on.
 * Each setter must run before the step that reads its field. The last step checks only the header
 * of the final reply and reports onSuccess or onFailure.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

public class SetMotorSettings extends CommandSequence {

    public SetMotorSettings(NmxBleService service, CommandSequenceCallback callback) {
        super(service, callback);
    }

    private static final int STATE_DISABLE_JOYSTICK = 1;
    private static final int STATE_SET_MICROSTEPS = 2;
    private static final int STATE_SET_POWER_SAVE = 3;
    private static final int STATE_SET_BACKLASH = 4;
    private static final int STATE_ENABLE_JOYSTICK = 5;

    /**
     * Motor address passed to each per-motor command. It stays 0 if setAddress is never called.
     */
    private int _address;
    private byte _microsteps;
    private boolean _powerSave;
    private int _backlash;

    public void setAddress(int address) {
        _address = address;
    }
    public void setMicrosteps(int microsteps) {
        // The cast keeps only the low 8 bits, so 16 stays 16 but 256 becomes 0.
        _microsteps = (byte)microsteps;
    }
    public void setPowerSave(boolean powerSave) {
        _powerSave = powerSave;
    }
    public void setBacklash(int backlash) { _backlash = backlash; }

    /**
     * Data is read only in the verify state; every earlier state ignores it.
     */
    @Override
    protected void next(byte[] data) {
        switch( _currentState) {
            case STATE_DISABLE_JOYSTICK:
                _service.sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, false));
                _currentState = STATE_SET_MICROSTEPS;
                break;
            case STATE_SET_MICROSTEPS:
                _service.sendCommand(NmxCommands.MOTOR.microstepValue(ADDRESS_DEVICE, _address, _microsteps));
                _currentState = STATE_SET_POWER_SAVE;
                break;
            case STATE_SET_POWER_SAVE:
                _service.sendCommand(NmxCommands.MOTOR.motorSleep(ADDRESS_DEVICE, _address, _powerSave));
                _currentState = STATE_SET_BACKLASH;
                break;
            case STATE_SET_BACKLASH:
                _service.sendCommand(NmxCommands.MOTOR.backlashSteps(ADDRESS_DEVICE, _address, _backlash));
                _currentState = STATE_ENABLE_JOYSTICK;
                break;
            case STATE_ENABLE_JOYSTICK:
                // The reply to this joystick-enable command is the only one whose header the final
                // state checks.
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
                // Reset follows the report whether or not a callback is set.
                reset();
                break;
        }
    }
}
