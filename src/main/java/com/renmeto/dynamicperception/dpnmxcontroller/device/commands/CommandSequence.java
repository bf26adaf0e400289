/*
 * Runs a multi-step exchange with the device over the BLE service as a state machine. start()
 * moves _currentState off zero, resets the service's parser and has the subclass send its first
 * command through next(null). Each reply handed to parse() goes to next(), which reads it if
 * needed, sends the following command and advances the state. A subclass ends the run by reporting
 * through the callback and calling reset().
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device.commands;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;

public abstract class CommandSequence {
    /**
     * Final state used by the subclasses: the reply that arrives here has its header checked, then
     * the sequence resets. It sits far above the step numbers in these files (1 to 30), so no step
     * collides with it.
     */
    static final int STATE_VERIFY_RESULT = 999;
    static final int STATE_ORIGIN = 0;

    protected NmxBleService _service;
    /**
     * 0 means idle, and that is also the int default, so a new sequence stays idle until start().
     * Any other value is the step that will handle the next reply; subclasses assign it inside
     * next().
     */
    protected int _currentState;
    protected CommandSequenceCallback _commandSequenceCallback;

    protected static final int ADDRESS_SLIDE = 1;
    protected static final int ADDRESS_PAN = 2;
    protected static final int ADDRESS_TILT = 3;
    protected static final int ADDRESS_DEVICE = 3;

    CommandSequence(NmxBleService pService, CommandSequenceCallback pCallback) {
        _service = pService;
        _commandSequenceCallback = pCallback;
    }

    /**
     * Returns to idle, so parse() stops consuming replies and start() may run the sequence again.
     */
    public void reset() {
        _currentState = STATE_ORIGIN;
    }

    /**
     * Does nothing while a run is in progress, so a second call cannot restart it midway. The
     * order is onStart, move to step 1, reset the service's parser, then send the first command
     * with no reply data.
     */
    public void start() {
        if(STATE_ORIGIN == _currentState) {
            if(null != _commandSequenceCallback) {
                _commandSequenceCallback.onStart();
            }

            _currentState++;
            _service.resetParser();
            next(null);
        }
    }

    /**
     * Returns false while idle, so the caller knows the bytes were not consumed. Otherwise each
     * reply drives one step; for example, a reply arriving in FireCamera's state 2 sends
     * enableCamera and moves that sequence to 3.
     */
    public boolean parse(byte[] pData) {
        boolean result = false;

        if(STATE_ORIGIN != _currentState) {
            //Parse this result.
            next(pData);
            result = true;
        }

        return result;
    }

    /**
     * Receives each reply's bytes, or null when a subclass chains to a step that only sends. It
     * must leave _currentState on the step that will handle the next reply, or call reset().
     */
    protected abstract void next(byte[] pData);

    public interface CommandSequenceCallback {
        void onStart();

        void onSuccess();

        void onFailure();
    }

    public interface InitializerCallback extends CommandSequenceCallback {
        void onReceiveFirmwareVersion(byte firmwareByte);

        void onReceiveVoltageReading(int voltage);

        void onSuccess(boolean isProgramComplete);

        void onProgramStatusRunning();

        void onProgramStatusPaused();
    }

    public interface InitialStatusCallback extends CommandSequenceCallback {
        void onSuccess(boolean isProgramRunning);

        void onReceiveMode(byte mode);

        void onReceivePercentComplete(byte pCompleted);

        void onReceiveCurrentShots(int pCurrentShots);

        void onReceiveRunTime(int pRuntime);

        void onReceiveTotalProgramRunTime(int pTotalRunTime);

        void onReceiveFps(byte pFps);

        void onReceiveMaxShots(int pMaxShots);
    }

    public interface StatusUpdateCallback extends CommandSequenceCallback {
        void onReceivePercentComplete(byte pCompleted);

        void onReceiveCurrentShots(int pCurrentShots);

        void onReceiveRunTime(int pRuntime);

        void onProgramComplete();

        void onProgramPaused();
    }

    public interface PlanVideoCallback extends CommandSequenceCallback {
        void onSuccess(int pTotalRuntime);
    }

    public interface PlanTimelapseCallback extends CommandSequenceCallback {
        void onSuccess(boolean isSms, int duration, int fps);
    }

    /**
     * GoToStart calls motorsMoving each time a polled motor still reports running.
     */
    public interface GoToStartCallback extends CommandSequenceCallback {
        void motorsMoving();
    }

    public interface MotorRampingCallback extends CommandSequenceCallback {
        void onFailure(String failureString);
    }

    public interface GetMotorRampingCallback extends CommandSequenceCallback {
        void onReceiveLeadInSlide(int pLeadInSlide);

        void onReceiveLeadInPan(int pLeadInPan);

        void onReceiveLeadInTilt(int pLeadInTilt);

        void onReceiveLeadOutSlide(int pLeadOutSlide);

        void onReceiveLeadOutPan(int pLeadOutPan);

        void onReceiveLeadOutTilt(int pLeadOutTilt);

        void onReceiveAccelerationSlide(int pAcceleration);

        void onReceiveAccelerationPan(int pAcceleration);

        void onReceiveAccelerationTilt(int pAcceleration);

        void onReceiveDecelerationSlide(int pDeceleration);

        void onReceiveDecelerationPan(int pDeceleration);

        void onReceiveDecelerationTilt(int pDeceleration);

        void onReceiveTravelShotsTravelTimeSlide(int pTravelTime);

        void onReceiveTravelShotsTravelTimePan(int pTravelTime);

        void onReceiveTravelShotsTravelTimeTilt(int pTravelTime);
    }

    /**
     * GetMotorRamping calls these with a value of 1 mapped to true.
     */
    public interface EnableJoystickCallback extends CommandSequenceCallback {
        void onReceivePowerSaveSlide(boolean enabled);

        void onReceivePowerSavePan(boolean enabled);

        void onReceivePowerSaveTilt(boolean enabled);
    }
}
