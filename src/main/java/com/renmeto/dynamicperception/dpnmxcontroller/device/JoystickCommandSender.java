/*
 * Paces joystick motion commands to the BLE service: one command goes out, then 100 ms pass before
 * the next. Each axis owns fixed slots for speed, stop and a repeated stop, and each slot holds at
 * most one byte array. Writing to a slot that is already queued overwrites its bytes, so only the
 * latest value is sent. send drains the queue until it sends a non-empty slot, then reschedules
 * itself on the Handler. Once the queue is empty it may queue the watchdog, which keeps the cycle
 * running.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device;

import android.os.Handler;
import android.util.Log;

import com.renmeto.dynamicperception.dpnmxcontroller.JoystickFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class JoystickCommandSender {
    private static final int DELAY = 100;
    private static final String TAG = JoystickCommandSender.class.getSimpleName();

    private static JoystickCommandSender INSTANCE;

    /**
     * Ten slots exist, matching the capacity, and addToQueue never queues a slot twice, so offer
     * has room for each one.
     */
    private final BlockingQueue<Command> _queue = new ArrayBlockingQueue<Command>(10);
    /**
     * Bound to the Looper of the thread that creates the instance; the delayed sends run on that
     * thread.
     */
    private final Handler _handler = new Handler();

    private final Command _watchdog = new Command();

    private final Command _slideStop = new Command();
    private final Command _panStop = new Command();
    private final Command _tiltStop = new Command();

    /**
     * These are separate objects, so the contains check does not merge them with the first stops,
     * and each stop goes out a second time in a later tick.
     */
    private final Command _slideStop2 = new Command();
    private final Command _panStop2 = new Command();
    private final Command _tiltStop2 = new Command();

    private final Command _slideSpeed = new Command();
    private final Command _panSpeed = new Command();
    private final Command _tiltSpeed = new Command();

    private boolean _isSending;
    private NmxBleService _service;

    private long _lastSendTime = System.currentTimeMillis();

    private JoystickCommandSender() {
    }

    static JoystickCommandSender getInstance(NmxBleService service) {
        if (INSTANCE == null) {
            INSTANCE = new JoystickCommandSender();
        }
        // Each call swaps in the given service, so later sends go to the most recent one.
        INSTANCE._service = service;
        return INSTANCE;
    }

    private void addToQueue(Command command) {
        // contains compares by identity, so a waiting slot is not added again; its bytes were
        // already replaced and go out when it is polled.
        if (!_queue.contains(command)) {
            _queue.offer(command);
        }
        if (!_isSending) {
            send();
        }
    }

    void slideStop(byte[] command) {
        // Emptying the speed slot makes a speed entry that is still queued send nothing, so an old
        // speed cannot follow the stop.
        synchronized (_slideSpeed) {
            _slideSpeed.clear();
        }
        synchronized (_slideStop) {
            _slideStop.replace(command);
            addToQueue(_slideStop);
        }
        synchronized (_slideStop2) {
            _slideStop2.replace(command);
            addToQueue(_slideStop2);
        }
    }

    void slideSpeed(byte[] command) {
        synchronized (_slideSpeed) {
            _slideSpeed.replace(command);
            addToQueue(_slideSpeed);
        }
    }

    void panStop(byte[] command) {
        synchronized (_panSpeed) {
            _panSpeed.clear();
        }
        synchronized (_panStop) {
            _panStop.replace(command);
            addToQueue(_panStop);
        }
        synchronized (_panStop2) {
            _panStop2.replace(command);
            addToQueue(_panStop2);
        }
    }

    void panSpeed(byte[] command) {
        synchronized (_panSpeed) {
            _panSpeed.replace(command);
            addToQueue(_panSpeed);
        }
    }

    void tiltStop(byte[] command) {
        synchronized (_tiltSpeed) {
            _tiltSpeed.clear();
        }
        synchronized (_tiltStop) {
            _tiltStop.replace(command);
            addToQueue(_tiltStop);
        }
        synchronized (_tiltStop2) {
            _tiltStop2.replace(command);
            addToQueue(_tiltStop2);
        }
    }

    void tiltSpeed(byte[] command) {
        synchronized (_tiltSpeed) {
            _tiltSpeed.replace(command);
            addToQueue(_tiltSpeed);
        }
    }

    private void send() {
        _isSending = true;
        // Empty slots are polled and dropped with no delay; only a slot that actually sends ends
        // this pass.
        while (!_queue.isEmpty()) {
            Command command = _queue.poll();
            if (command.send()) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        send();
                    }
                }, DELAY);
                return;
            }
        }
        // all commands are sent to the BLE layer
        _isSending = false;
        // Queueing the watchdog calls send again at once, since _isSending is false, so while
        // shouldSendWatchdog holds a watchdog goes out every 100 ms when nothing else is queued.
        if (JoystickFragment.shouldSendWatchdog()) {
            synchronized (_watchdog) {
                _watchdog.replace(NmxCommands.MAIN.statusJoystickWatchdog(3));
                addToQueue(_watchdog);
            }
        }
    }

    private class Command {
        private final List<byte[]> _command = new ArrayList<>(1);

        private boolean send() {
            if (!_command.isEmpty()) {
                long now = System.currentTimeMillis();
                Log.d(TAG, "Delta: " + (now - _lastSendTime) + " " + ResponseParser.byteToHex(_command.get(0)));
                _lastSendTime = now;
                _service.sendCommand(_command.get(0));
                // Clearing after sending leaves the slot empty until the next replace, so a second
                // poll returns false.
                _command.clear();
                return true;
            }
            return false;
        }

        private void replace(byte[] command) {
            _command.clear();
            _command.add(command);
        }

        private void clear() {
            _command.clear();
        }
    }
}
