/*
 * Keeps one Bluetooth LE link to the motion controller, turning screen requests into command
 * frames and controller replies into broadcasts. The link comes up in stages: initialize() must
 * first find the adapter, then connect() opens the link, connectionStateChanged starts service
 * discovery, servicesDiscovered asks for RX notifications, and the descriptor write's confirmation
 * (or a missing descriptor) leads to notificationsEnabled and the Initializer. Replies are matched
 * to their senders by order alone: sendCommand appends the current _sender to _awaitingReply, and
 * onFinished takes the head of that queue. GATT events reach _parser, the sequences and the
 * broadcasts only through runnables posted to _handler, and each runnable first checks that its
 * link is still _gatt.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.common.collect.ImmutableList;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.CommandSequence;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.EnableCameraTestMode;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.EnableJoystick;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.FireCamera;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.Flip;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.GetMotorRamping;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.GoToStart;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.InitialStatus;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.Initializer;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.MotorRamping;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.PauseProgram;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.PlanTimelapse;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.PlanVideo;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.SetMotorSettings;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.SetStart;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.SetStop;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.StartProgram;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.StatusUpdate;
import com.renmeto.dynamicperception.dpnmxcontroller.device.commands.StopProgram;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service that owns the Bluetooth LE link to the controller. Once the link is up it turns on
 * notifications of the NMX RX characteristic and runs the Initializer. Command frames go to the TX
 * characteristic; the replies are rebuilt by a ResponseParser, and each one goes to the
 * CommandSequence that sent the frame it answers. Sequence results reach the screens as
 * broadcasts. GATT callbacks are moved to the main thread before anything else happens.
 */
public class NmxBleService extends Service implements ResponseParser.ParseResultCallback {
    /**
     * Tag for Logcat and for CommunicationLog, so the sent, resent and invalid lines written here
     * share one tag.
     */
    private static final String TAG = NmxBleService.class.getSimpleName();

    // Broadcasts named by the screens
    public static final String
            RESPONSE_POWER_SAVE_SLIDE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_POWER_SAVE_SLIDE",
            RESPONSE_POWER_SAVE_PAN = "com.renmeto.bluetooth.dynamicperception.RESPONSE_POWER_SAVE_PAN",
            RESPONSE_POWER_SAVE_TILT = "com.renmeto.bluetooth.dynamicperception.RESPONSE_POWER_SAVE_TILT",
            RESPONSE_LEAD_IN_SLIDE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_LEAD_IN_SLIDE",
            RESPONSE_LEAD_IN_PAN = "com.renmeto.bluetooth.dynamicperception.RESPONSE_LEAD_IN_PAN",
            RESPONSE_LEAD_IN_TILT = "com.renmeto.bluetooth.dynamicperception.RESPONSE_LEAD_IN_TILT",
            RESPONSE_LEAD_OUT_SLIDE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_LEAD_OUT_SLIDE",
            RESPONSE_LEAD_OUT_PAN = "com.renmeto.bluetooth.dynamicperception.RESPONSE_LEAD_OUT_PAN",
            RESPONSE_LEAD_OUT_TILT = "com.renmeto.bluetooth.dynamicperception.RESPONSE_LEAD_OUT_TILT",
            RESPONSE_ACCELERATION_SLIDE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_ACCELERATION_SLIDE",
            RESPONSE_ACCELERATION_PAN = "com.renmeto.bluetooth.dynamicperception.RESPONSE_ACCELERATION_PAN",
            RESPONSE_ACCELERATION_TILT = "com.renmeto.bluetooth.dynamicperception.RESPONSE_ACCELERATION_TILT",
            RESPONSE_DECELERATION_SLIDE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_DECELERATION_SLIDE",
            RESPONSE_DECELERATION_PAN = "com.renmeto.bluetooth.dynamicperception.RESPONSE_DECELERATION_PAN",
            RESPONSE_DECELERATION_TILT = "com.renmeto.bluetooth.dynamicperception.RESPONSE_DECELERATION_TILT",
            RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE",
            RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_PAN = "com.renmeto.bluetooth.dynamicperception.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_PAN",
            RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_TILT = "com.renmeto.bluetooth.dynamicperception.RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_TILT",
            FAILURE_MOTOR_RAMPING_SLIDE = "com.renmeto.bluetooth.dynamicperception.FAILURE_MOTOR_RAMPING_SLIDE",
            FAILURE_MOTOR_RAMPING_PAN = "com.renmeto.bluetooth.dynamicperception.FAILURE_MOTOR_RAMPING_PAN",
            FAILURE_MOTOR_RAMPING_TILT = "com.renmeto.bluetooth.dynamicperception.FAILURE_MOTOR_RAMPING_TILT";

    // Broadcasts the screens name by their full strings
    private static final String
            ACTION_GATT_CONNECTING = "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTING",
            ACTION_GATT_CONNECTED = "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTED",
            ACTION_GATT_DISCONNECTED = "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED",
            ACTION_PROGRAM_UPDATE_COMPLETE = "com.renmeto.bluetooth.dynamicperception.ACTION_PROGRAM_UPDATE_COMPLETE",
            ACTION_COMMAND_SEQUENCE_START = "com.renmeto.bluetooth.dynamicperception.ACTION_COMMAND_SEQUENCE_START",
            SUCCESS_COMMAND_SEQUENCE = "com.renmeto.bluetooth.dynamicperception.SUCCESS_COMMAND_SEQUENCE",
            FAILURE_COMMAND_SEQUENCE = "com.renmeto.bluetooth.dynamicperception.FAILURE_COMMAND_SEQUENCE",
            INVALID_RESPONSE = "com.renmeto.bluetooth.dynamicperception.INVALID_RESPONSE",
            RESPONSE_MANUFACTURER = "com.renmeto.bluetooth.dynamicperception.RESPONSE_MANUFACTURER",
            RESPONSE_FIRMWARE_VERSION = "com.renmeto.bluetooth.dynamicperception.RESPONSE_FIRMWARE_VERSION",
            RESPONSE_VOLTAGE_READING = "com.renmeto.bluetooth.dynamicperception.RESPONSE_VOLTAGE_READING",
            RESPONSE_PROGRAM_STARTED = "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_STARTED",
            RESPONSE_PROGRAM_RUNNING = "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_RUNNING",
            RESPONSE_PROGRAM_PAUSED = "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_PAUSED",
            RESPONSE_PROGRAM_COMPLETE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_COMPLETE",
            RESPONSE_MOTORS_MOVING = "com.renmeto.bluetooth.dynamicperception.RESPONSE_MOTORS_MOVING",
            RESPONSE_MODE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_MODE",
            RESPONSE_PERCENT_COMPLETE = "com.renmeto.bluetooth.dynamicperception.RESPONSE_PERCENT_COMPLETE",
            RESPONSE_FPS = "com.renmeto.bluetooth.dynamicperception.RESPONSE_FPS",
            RESPONSE_RUN_TIME = "com.renmeto.bluetooth.dynamicperception.RESPONSE_RUN_TIME",
            RESPONSE_TOTAL_PROGRAM_RUN_TIME = "com.renmeto.bluetooth.dynamicperception.RESPONSE_TOTAL_PROGRAM_RUN_TIME",
            RESPONSE_MAX_SHOTS = "com.renmeto.bluetooth.dynamicperception.RESPONSE_MAX_SHOTS",
            RESPONSE_CURRENT_SHOTS = "com.renmeto.bluetooth.dynamicperception.RESPONSE_CURRENT_SHOTS",
            SUCCESS_ENABLE_JOYSTICK = "com.renmeto.bluetooth.dynamicperception.SUCCESS_ENABLE_JOYSTICK",
            SUCCESS_SET_START = "com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_START",
            SUCCESS_SET_STOP = "com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_STOP",
            SUCCESS_FLIP = "com.renmeto.bluetooth.dynamicperception.SUCCESS_FLIP",
            SUCCESS_FIRE_CAMERA = "com.renmeto.bluetooth.dynamicperception.SUCCESS_FIRE_CAMERA",
            SUCCESS_SET_MOTOR_SETTINGS = "com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_MOTOR_SETTINGS",
            SUCCESS_ENABLE_CAMERA_TEST_MODE = "com.renmeto.bluetooth.dynamicperception.SUCCESS_ENABLE_CAMERA_TEST_MODE",
            SUCCESS_PLAN_TIMELAPSE = "com.renmeto.bluetooth.dynamicperception.SUCCESS_PLAN_TIMELAPSE",
            FAILURE_PLAN_TIMELAPSE = "com.renmeto.bluetooth.dynamicperception.FAILURE_PLAN_TIMELAPSE",
            SUCCESS_PLAN_VIDEO = "com.renmeto.bluetooth.dynamicperception.SUCCESS_PLAN_VIDEO",
            FAILURE_PLAN_VIDEO = "com.renmeto.bluetooth.dynamicperception.FAILURE_PLAN_VIDEO",
            SUCCESS_GET_MOTOR_RAMPING = "com.renmeto.bluetooth.dynamicperception.SUCCESS_GET_MOTOR_RAMPING",
            SUCCESS_MOTOR_RAMPING = "com.renmeto.bluetooth.dynamicperception.SUCCESS_MOTOR_RAMPING",
            SUCCESS_SEND_TO_START = "com.renmeto.bluetooth.dynamicperception.SUCCESS_SEND_TO_START",
            SUCCESS_PAUSE_PROGRAM = "com.renmeto.bluetooth.dynamicperception.SUCCESS_PAUSE_PROGRAM",
            SUCCESS_STOP_PROGRAM = "com.renmeto.bluetooth.dynamicperception.SUCCESS_STOP_PROGRAM";

    /**
     * EXTRA_DATA carries the single value of every broadcastUpdate overload, so its type depends
     * on the action: byte, int, boolean or String. Receivers must read it with the matching
     * getter. Of these keys, EXTRA_DATA2 and EXTRA_BOOLEAN are used only by the
     * SUCCESS_PLAN_TIMELAPSE broadcast.
     */
    private static final String
            EXTRA_DATA = "com.renmeto.bluetooth.dynamicperception.EXTRA_DATA",
            EXTRA_DATA2 = "com.renmeto.bluetooth.dynamicperception.EXTRA_DATA2",
            EXTRA_BOOLEAN = "com.renmeto.bluetooth.dynamicperception.EXTRA_BOOLEAN";

    /**
     * Every NmxCommands call here takes ADDRESS_DEVICE as its first argument and a motor address
     * as its second. ADDRESS_DEVICE and ADDRESS_TILT both hold 3, so the two are told apart only
     * by their position in the call.
     */
    private static final int ADDRESS_DEVICE = 3;
    private static final int ADDRESS_SLIDE = 1;
    private static final int ADDRESS_PAN = 2;
    private static final int ADDRESS_TILT = 3;
    /**
     * Continuous speed, in steps per second, for a full jog (100 on the screens' scale).
     */
    private static final float MAX_JOG_SPEED = 5000f;

    /**
     * Each onBind returns this same binder. Through LocalBinder the binding activity gets the
     * service object itself and calls its methods directly.
     */
    private final IBinder _binder = new LocalBinder();
    /**
     * GATT callbacks may come on a binder thread; everything they start runs on the main thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Set only by initialize(). While it is null, connect() refuses to run.
     */
    private BluetoothAdapter _adapter;
    /**
     * The current link, or null when there is none. Posted GATT work compares its own gatt with
     * this field, so events from a link closed by closeGatt are ignored.
     */
    private BluetoothGatt _gatt;
    /**
     * Created in onCreate. It turns RX notifications into whole replies and calls back into
     * onFinished, onInvalidResponse, onError and resendLastCommand.
     */
    private ResponseParser _parser;
    /**
     * The most recent frame passed to sendCommand, including frames sent outside a sequence and
     * frames that could not be written. closeGatt does not clear it.
     */
    private byte[] _lastCommand;
    /**
     * The controller answers every frame once, in order. For each frame written and not yet
     * answered this holds the sequence that sent it, or null for a frame sent outside a sequence
     * (joystick mode off, camera test off, jogging), whose reply is dropped.
     */
    private final Queue<CommandSequence> _awaitingReply = new LinkedList<>();
    /**
     * The sequence whose start() or parse() is running, i.e. the sender of any frame sent now.
     */
    private CommandSequence _sender;

    /**
     * Each sequence is built once, at field initialisation, and reused for the service's lifetime.
     * The command methods below set its parameters and start the same instance again. In
     * SequenceCallback, the boolean is the visibility flag sent with
     * ACTION_COMMAND_SEQUENCE_START, and the string is the action broadcast after
     * SUCCESS_COMMAND_SEQUENCE.
     */
    private final StatusUpdate _statusUpdate = new StatusUpdate(this, new StatusUpdateCallback());
    private final InitialStatus _initialStatus = new InitialStatus(this, new InitialStatusCallback());
    private final Initializer _initializer = new Initializer(this, new InitializerCallback());
    private final EnableJoystick _enableJoystick = new EnableJoystick(this, new EnableJoystickCallback());
    private final SetStart _setStart = new SetStart(this, new SequenceCallback(true, SUCCESS_SET_START));
    private final SetStop _setStop = new SetStop(this, new SequenceCallback(true, SUCCESS_SET_STOP));
    private final Flip _flip = new Flip(this, new SequenceCallback(true, SUCCESS_FLIP));
    private final FireCamera _fireCamera = new FireCamera(this, new SequenceCallback(true, SUCCESS_FIRE_CAMERA));
    private final SetMotorSettings _setMotorSettings =
            new SetMotorSettings(this, new SequenceCallback(true, SUCCESS_SET_MOTOR_SETTINGS));
    private final EnableCameraTestMode _enableCameraTestMode =
            new EnableCameraTestMode(this, new SequenceCallback(true, SUCCESS_ENABLE_CAMERA_TEST_MODE));
    private final PlanTimelapse _planTimelapse = new PlanTimelapse(this, new PlanTimelapseCallback());
    private final PlanVideo _planVideo = new PlanVideo(this, new PlanVideoCallback());
    private final GetMotorRamping _getMotorRamping = new GetMotorRamping(this, new GetMotorRampingCallback());
    private final MotorRamping _motorRamping = new MotorRamping(this, new MotorRampingCallback());
    private final GoToStart _goToStart = new GoToStart(this, new GoToStartCallback());
    /**
     * On success, a program start is announced as RESPONSE_PROGRAM_STARTED, not under a SUCCESS_
     * name.
     */
    private final StartProgram _startProgram = new StartProgram(this, new SequenceCallback(true, RESPONSE_PROGRAM_STARTED));
    private final PauseProgram _pauseProgram = new PauseProgram(this, new SequenceCallback(true, SUCCESS_PAUSE_PROGRAM));
    private final StopProgram _stopProgram = new StopProgram(this, new SequenceCallback(true, SUCCESS_STOP_PROGRAM));

    /**
     * Must name every sequence field above, because resetStates reaches sequences only through
     * this list. A sequence left out would not be reset when the link closes.
     */
    private final List<CommandSequence> _sequences = ImmutableList.of(
            _statusUpdate, _initialStatus, _initializer, _enableJoystick, _setStart, _setStop,
            _flip, _fireCamera, _setMotorSettings, _enableCameraTestMode, _planTimelapse,
            _planVideo, _getMotorRamping, _motorRamping, _goToStart, _startProgram,
            _pauseProgram, _stopProgram);

    public class LocalBinder extends Binder {
        /**
         * Hands the binding activity this service instance, so its command methods can be called
         * directly.
         */
        public NmxBleService getService() {
            return NmxBleService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is passed in both parameters. It is also the ParseResultCallback, so each
        // finished or invalid reply comes back to the methods below.
        _parser = new ResponseParser(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Always the same binder, whatever the intent.
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The link lives only as long as the activity that bound the service.
        disconnect();
        // Service's default here returns false, so a later bind gets onBind again rather than
        // onRebind.
        return super.onUnbind(intent);
    }

    /**
     * Returns false when the phone has no Bluetooth adapter.
     */
    public boolean initialize() {
        // getSystemService can return null, so both lookups are checked before _adapter is used.
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (null == manager) {
            Log.e(TAG, "Unable to get the BluetoothManager");
            return false;
        }
        // Kept for connect(), which builds the remote device from this adapter.
        _adapter = manager.getAdapter();
        if (null == _adapter) {
            Log.e(TAG, "Unable to get the BluetoothAdapter");
            return false;
        }
        return true;
    }

    /**
     * Opens a new GATT link to the device, closing any earlier one. Returns false without an
     * address or an adapter; otherwise the link's progress arrives as broadcasts.
     */
    public boolean connect(final String address, final Activity activity) {
        if (null == _adapter || null == address) {
            Log.w(TAG, "No adapter or no address to connect to");
            return false;
        }
        // Closes the earlier link first, which also empties _awaitingReply and resets every
        // sequence. Without this, replies on the new link could be matched to senders from the old
        // one. Late events from the old link then fail the gatt == _gatt checks.
        closeGatt();
        Log.d(TAG, "Connecting to " + address);
        // With autoConnect false, the stack attempts one direct connection instead of waiting in
        // the background. Progress comes to _gattCallback, which posts each event to the main
        // thread.
        _gatt = _adapter.getRemoteDevice(address).connectGatt(activity, false, _gattCallback);
        return true;
    }

    public void disconnect() {
        if (null != _gatt) {
            // The link is closed right after the disconnect request and _gatt is nulled. Any
            // STATE_DISCONNECTED that still arrives fails the gatt check in
            // connectionStateChanged. No ACTION_GATT_DISCONNECTED is therefore sent from here, so
            // callers who need the screens told must broadcast it themselves, as
            // servicesDiscovered does.
            _gatt.disconnect();
            closeGatt();
        }
    }

    /**
     * No reply comes on a closed link, so the sequences waiting for one end with it.
     */
    private void closeGatt() {
        if (null != _gatt) {
            _gatt.close();
            _gatt = null;
        }
        // Without this, a reply on the next link would be handed to a sender from this one.
        _awaitingReply.clear();
        // Every sequence returns to idle, so a later start() is not ignored because a sequence
        // still counts as running on the dead link.
        resetStates();
    }

    /**
     * Reads the manufacturer name (Device Information 0x2A29); it arrives as
     * RESPONSE_MANUFACTURER. Returns whether the read was started.
     */
    public boolean getManufacturer() {
        final BluetoothGattCharacteristic manufacturer = getCharacteristic(
                NmxGattAttributes.SERVICE_DEVICE_INFORMATION, NmxGattAttributes.CHARACTERISTIC_MANUFACTURER);
        // getCharacteristic returns null when _gatt is null, so the short-circuit guarantees a
        // link exists before readCharacteristic runs. The value arrives in characteristicRead.
        return null != manufacturer && _gatt.readCharacteristic(manufacturer);
    }

    /**
     * Writes one frame to the TX characteristic and logs it. The frame is kept for
     * resendLastCommand even when there is no link.
     */
    public void sendCommand(final byte[] command) {
        // Stored before the write, so resendLastCommand can repeat this frame even if the write
        // fails.
        _lastCommand = command;
        CommunicationLog.log(TAG, "sent: " + ResponseParser.byteToHex(command));
        // Only a frame the stack accepted gets a queue entry, so a refused write is never waited
        // for. _sender is null outside start() and parse(). Example: a jogging frame sent while no
        // sequence runs queues null, and onFinished drops its reply.
        if (write(command)) {
            _awaitingReply.add(_sender);
        }
    }

    private boolean write(final byte[] command) {
        final BluetoothGattCharacteristic tx = getCharacteristic(
                NmxGattAttributes.SERVICE_NMX, NmxGattAttributes.CHARACTERISTIC_TX);
        // Null when there is no link, services are not discovered yet, or the controller lacks the
        // TX characteristic.
        if (null == tx) {
            Log.w(TAG, "Not connected, command not sent");
            return false;
        }
        tx.setValue(command);
        // Returns false when the stack does not accept the write, for example while another GATT
        // operation is still pending on the link.
        return _gatt.writeCharacteristic(tx);
    }

    private BluetoothGattCharacteristic getCharacteristic(final UUID serviceId,
                                                          final UUID characteristicId) {
        // Until discovery finishes, getService finds nothing, so every lookup falls through to
        // null.
        if (null == _gatt) {
            return null;
        }
        final BluetoothGattService service = _gatt.getService(serviceId);
        return null == service ? null : service.getCharacteristic(characteristicId);
    }

    public void resetParser() {
        // Only the parser is touched. _awaitingReply and the sequences are left as they are.
        _parser.reset();
    }

    /**
     * Returns every sequence to idle. Replies still due to them are dropped when they come.
     */
    public void resetStates() {
        // Covers every sequence in _sequences, including the status polls and the Initializer.
        for (CommandSequence sequence : _sequences) {
            sequence.reset();
        }
    }

    // ResponseParser.ParseResultCallback

    /**
     * The frame is still waiting for its reply, so it keeps its place among the awaited ones.
     */
    @Override
    public void resendLastCommand() {
        // Nothing has been sent yet, so there is nothing to repeat.
        if (null != _lastCommand) {
            CommunicationLog.log(TAG, "resent: " + ResponseParser.byteToHex(_lastCommand));
            // The write result is not checked, and no queue entry is added.
            write(_lastCommand);
        }
    }

    @Override
    public void onFinished(final byte[] bytes) {
        // poll() returns null in two cases: the queue is empty (an unsolicited reply) or the head
        // entry is a frame sent outside a sequence. Example: with queue [Flip, null], the first
        // reply goes to Flip and the second is dropped.
        final CommandSequence sequence = _awaitingReply.poll();
        // When parse() returns false, the sequence has been reset since it sent the frame.
        if (null == sequence || !parse(sequence, bytes)) {
            Log.d(TAG, "Reply dropped: " + ResponseParser.byteToHex(bytes));
        }
    }

    /**
     * Runs start() (ignored while the sequence runs) with the sequence as the sender of the
     * frames sent meanwhile.
     */
    private void start(final CommandSequence sequence) {
        // Frames sendCommand writes during start() are queued under this sequence.
        _sender = sequence;
        sequence.start();
        // Cleared afterwards, so frames sent later by jogging or by the disable methods are not
        // charged to this sequence.
        _sender = null;
    }

    /**
     * Hands the sequence its reply, with the sequence as the sender of the next frame. Returns
     * false when the sequence was reset meanwhile.
     */
    private boolean parse(final CommandSequence sequence, final byte[] reply) {
        // The sequence sends its next frame from inside parse(), so that frame is queued under it
        // again. This is how a multi-frame sequence advances one reply at a time.
        _sender = sequence;
        final boolean parsed = sequence.parse(reply);
        // Cleared as in start(), so the sender does not outlive the call.
        _sender = null;
        return parsed;
    }

    @Override
    public void onInvalidResponse(final byte[] bytes) {
        CommunicationLog.log(TAG, "invalid response: " + ResponseParser.byteToHex(bytes));
        // Sent without extras. The screens only learn that a reply was rejected.
        broadcastUpdate(INVALID_RESPONSE);
    }

    @Override
    public void onError() {
        // The parser has already dropped the bytes and starts over with the next header.
        Log.w(TAG, "Reply did not start with a header");
    }

    // Broadcasts

    public void broadcastUpdate(final String action) {
        Log.d(TAG, "Sending broadcast: " + action);
        sendBroadcast(new Intent(action));
    }

    /**
     * Stored as a byte extra, so receivers use getByteExtra. Firmware version, percent complete,
     * mode and fps are sent this way.
     */
    public void broadcastUpdate(final String action, final byte data) {
        Log.d(TAG, "Sending broadcast: " + action + " " + data);
        sendBroadcast(new Intent(action).putExtra(EXTRA_DATA, data));
    }

    /**
     * Stored as an int extra, used for voltage, shots, times and ramping values.
     */
    public void broadcastUpdate(final String action, final int data) {
        Log.d(TAG, "Sending broadcast: " + action + " " + data);
        sendBroadcast(new Intent(action).putExtra(EXTRA_DATA, data));
    }

    /**
     * Stored as a boolean extra, used for the sequence-start visibility flag, power-save states
     * and the polling flag of ACTION_PROGRAM_UPDATE_COMPLETE.
     */
    private void broadcastUpdate(final String action, final boolean data) {
        Log.d(TAG, "Sending broadcast: " + action + " " + data);
        sendBroadcast(new Intent(action).putExtra(EXTRA_DATA, data));
    }

    /**
     * Stored as a String extra, used only for the manufacturer name.
     */
    private void broadcastUpdate(final String action, final String data) {
        Log.d(TAG, "Sending broadcast: " + action + " " + data);
        sendBroadcast(new Intent(action).putExtra(EXTRA_DATA, data));
    }

    // Command sequences

    public void enableJoystickMode(final byte microstepSlide, final byte microstepPan, final byte microstepTilt) {
        // The microsteps must be stored before start(), because the sequence builds its frames
        // from them.
        _enableJoystick.setMicrostepSlide(microstepSlide);
        _enableJoystick.setMicrostepPan(microstepPan);
        _enableJoystick.setMicrostepTilt(microstepTilt);
        start(_enableJoystick);
    }

    /**
     * A single frame; its reply is not waited for.
     */
    public void disableJoystickMode() {
        // Sent directly rather than through start(), so _sender is null and the reply is dropped.
        // _enableJoystick is not reset here.
        sendCommand(NmxCommands.MAIN.joystickMode(ADDRESS_DEVICE, false));
    }

    /**
     * This method and the three after it only start their sequence. On success, the screens get
     * SUCCESS_COMMAND_SEQUENCE followed by the action given to that sequence's SequenceCallback,
     * for example SUCCESS_SET_START.
     */
    public void setStart() {
        start(_setStart);
    }

    public void setStop() {
        start(_setStop);
    }

    public void flip() {
        start(_flip);
    }

    public void fireCamera() {
        start(_fireCamera);
    }

    public void setMotorSettings(final int address, final int microsteps, final boolean powerSave, final int backlash) {
        // All four settings are stored on the shared instance before start(). The address is
        // passed on as given.
        _setMotorSettings.setAddress(address);
        _setMotorSettings.setMicrosteps(microsteps);
        _setMotorSettings.setPowerSave(powerSave);
        _setMotorSettings.setBacklash(backlash);
        // While an earlier request is still running, start() is ignored, as noted above.
        start(_setMotorSettings);
    }

    public void enableCameraTestMode(final int focus, final int trigger, final int delay, final int interval) {
        // Stored before start(), because the sequence reads these values when it sends its frames.
        _enableCameraTestMode.setFocus(focus);
        _enableCameraTestMode.setTrigger(trigger);
        _enableCameraTestMode.setDelay(delay);
        _enableCameraTestMode.setInterval(interval);
        start(_enableCameraTestMode);
    }

    /**
     * Stops a test mode still being enabled, then sends the single frame that turns it off.
     */
    public void disableCameraTestMode() {
        // Reset first, so a reply still due to the enabling sequence is dropped when it arrives,
        // and parse() returns false.
        _enableCameraTestMode.reset();
        // _sender is null here, so this frame's reply is dropped too.
        sendCommand(NmxCommands.CAMERA.cameraTestMode(ADDRESS_DEVICE, false));
    }

    /**
     * Acceleration and deceleration each take half the travel (frames in SMS mode, otherwise the
     * duration), which is what the ramping screen sends for ramps left at zero.
     */
    public void planTimelapse(final int focus, final int trigger, final int delay, final int interval,
                              final int duration, final int frames, final boolean isSms, final int fps) {
        _planTimelapse.setFocus(focus);
        _planTimelapse.setTrigger(trigger);
        _planTimelapse.setDelay(delay);
        _planTimelapse.setInterval(interval);
        _planTimelapse.setDuration(duration);
        _planTimelapse.setFrames(frames);
        _planTimelapse.setIsSms(isSms);
        _planTimelapse.setFps(fps);
        // Integer division, worked through. With isSms true and 300 frames, acceleration and
        // deceleration are each 150. With isSms false and a duration of 61, each is 30, since the
        // remainder is discarded.
        _planTimelapse.setAccelerationDeceleration((isSms ? frames : duration) / 2);
        // All settings, including the derived ramp, must be set before this call.
        start(_planTimelapse);
    }

    /**
     * Acceleration and deceleration each take half the duration, as in planTimelapse.
     */
    public void planVideo(final int duration, final boolean isPingpong) {
        _planVideo.setDuration(duration);
        _planVideo.setIsPingpong(isPingpong);
        // Example: a duration of 45 gives a ramp of 22 in each direction.
        _planVideo.setAccelerationDeceleration(duration / 2);
        start(_planVideo);
    }

    public void getMotorRamping() {
        // Each value read arrives as its own RESPONSE_* broadcast through GetMotorRampingCallback,
        // before SUCCESS_GET_MOTOR_RAMPING.
        start(_getMotorRamping);
    }

    public void motorRamping(final int leadInSlide, final int leadOutSlide, final int accelerationSlide,
                             final int decelerationSlide, final int travelShotsTravelTimeSlide,
                             final int leadInPan, final int leadOutPan, final int accelerationPan,
                             final int decelerationPan, final int travelShotsTravelTimePan,
                             final int leadInTilt, final int leadOutTilt, final int accelerationTilt,
                             final int decelerationTilt, final int travelShotsTravelTimeTilt) {
        // Fifteen values, five per axis, are only stored here. Nothing is sent until start()
        // below.
        _motorRamping.setLeadInSlide(leadInSlide);
        _motorRamping.setLeadOutSlide(leadOutSlide);
        _motorRamping.setAccelerationSlide(accelerationSlide);
        _motorRamping.setDecelerationSlide(decelerationSlide);
        _motorRamping.setTravelShotsTravelTimeSlide(travelShotsTravelTimeSlide);
        _motorRamping.setLeadInPan(leadInPan);
        _motorRamping.setLeadOutPan(leadOutPan);
        _motorRamping.setAccelerationPan(accelerationPan);
        _motorRamping.setDecelerationPan(decelerationPan);
        _motorRamping.setTravelShotsTravelTimePan(travelShotsTravelTimePan);
        _motorRamping.setLeadInTilt(leadInTilt);
        _motorRamping.setLeadOutTilt(leadOutTilt);
        _motorRamping.setAccelerationTilt(accelerationTilt);
        _motorRamping.setDecelerationTilt(decelerationTilt);
        _motorRamping.setTravelShotsTravelTimeTilt(travelShotsTravelTimeTilt);
        // A refusal comes back as one FAILURE_MOTOR_RAMPING_* action naming the axis, through
        // MotorRampingCallback.
        start(_motorRamping);
    }

    public void goToStart() {
        start(_goToStart);
    }

    public void startProgram() {
        start(_startProgram);
    }

    public void pauseProgram() {
        start(_pauseProgram);
    }

    public void stopProgram() {
        start(_stopProgram);
    }

    public void initialStatus(final boolean shouldUpdate, final boolean isComplete) {
        // Both flags are stored before start(), because the sequence reads them as it runs.
        _initialStatus.setShouldUpdate(shouldUpdate);
        _initialStatus.setIsComplete(isComplete);
        start(_initialStatus);
    }

    public void statusUpdate() {
        // Not visible to the screens. A successful poll broadcasts ACTION_PROGRAM_UPDATE_COMPLETE
        // with true.
        start(_statusUpdate);
    }

    public void cancelStatusUpdate() {
        // Only the StatusUpdate sequence is touched. A reply already queued for it is still handed
        // to it by onFinished.
        _statusUpdate.cancel();
    }

    // Jogging, paced by JoystickCommandSender. Speeds are on the screens' scale, 100 at full.

    /**
     * Direction 0 (DIRECTION_FORWARD) runs the slide at a positive speed, 1 at a negative one.
     */
    public void moveSlide(final int direction, final int speed) {
        // Any direction other than DIRECTION_FORWARD negates the speed. Example: direction 1 with
        // speed 40 gives -40, which becomes -2000 steps per second.
        final int signedSpeed = NmxCommands.MOTOR.DIRECTION_FORWARD == direction ? speed : -speed;
        // Jog frames go to JoystickCommandSender rather than sendCommand here. That class decides
        // when they are written.
        JoystickCommandSender.getInstance(this).slideSpeed(
                NmxCommands.MOTOR.continuousSpeed(ADDRESS_DEVICE, ADDRESS_SLIDE, toStepsPerSecond(signedSpeed)));
    }

    public void movePan(final int speed) {
        // Pan and tilt take a speed whose sign the caller has already set. There is no direction
        // argument.
        JoystickCommandSender.getInstance(this).panSpeed(
                NmxCommands.MOTOR.continuousSpeed(ADDRESS_DEVICE, ADDRESS_PAN, toStepsPerSecond(speed)));
    }

    public void moveTilt(final int speed) {
        JoystickCommandSender.getInstance(this).tiltSpeed(
                NmxCommands.MOTOR.continuousSpeed(ADDRESS_DEVICE, ADDRESS_TILT, toStepsPerSecond(speed)));
    }

    public void stopSlide() {
        // Stops go through the same sender as speeds, one method per axis.
        JoystickCommandSender.getInstance(this).slideStop(NmxCommands.MOTOR.stopMotorNow(ADDRESS_DEVICE, ADDRESS_SLIDE));
    }

    public void stopPan() {
        JoystickCommandSender.getInstance(this).panStop(NmxCommands.MOTOR.stopMotorNow(ADDRESS_DEVICE, ADDRESS_PAN));
    }

    public void stopTilt() {
        JoystickCommandSender.getInstance(this).tiltStop(NmxCommands.MOTOR.stopMotorNow(ADDRESS_DEVICE, ADDRESS_TILT));
    }

    private static float toStepsPerSecond(final int speed) {
        // MAX_JOG_SPEED is a float, so the product is computed in float before dividing. Example:
        // 40 gives 2000.0, 1 gives 50.0, and -100 gives -5000.0. Nothing clamps the input, so 120
        // gives 6000.0.
        return speed * MAX_JOG_SPEED / 100;
    }

    // GATT

    private final BluetoothGattCallback _gattCallback = new BluetoothGattCallback() {
        // Only newState is passed on. The status argument is not used.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Posted, so connection changes are handled on the main thread in order with the other
            // GATT work.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    connectionStateChanged(gatt, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // The status is passed on, because servicesDiscovered drops the link when discovery
            // fails.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    servicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // The write status is not checked. Any descriptor write on RX for the current link
            // starts the Initializer.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == _gatt && NmxGattAttributes.CHARACTERISTIC_RX.equals(descriptor.getCharacteristic().getUuid())) {
                        notificationsEnabled();
                    }
                }
            });
        }

        // Both notification forms end in notificationReceived. This one reads the value from the
        // characteristic object.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            notificationReceived(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                            final byte[] value) {
            // This form receives the value as a separate array and passes it on unchanged.
            notificationReceived(gatt, characteristic, value);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            // As with notifications, both read forms meet in characteristicRead. This one takes
            // the value from the characteristic.
            characteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final byte[] value, final int status) {
            characteristicRead(gatt, characteristic, value, status);
        }
    };

    /**
     * Called on the main thread. Events of a link that was closed meanwhile are ignored.
     */
    private void connectionStateChanged(final BluetoothGatt gatt, final int newState) {
        // _gatt is null or newer once closeGatt or connect has run, so events from the old link
        // stop here.
        if (gatt != _gatt) {
            return;
        }
        // No frame can be written yet: getCharacteristic returns null until discovery ends, so
        // sendCommand writes nothing.
        if (BluetoothProfile.STATE_CONNECTED == newState) {
            CommunicationLog.log(TAG, "connected, discovering services");
            gatt.discoverServices();
        } else if (BluetoothProfile.STATE_DISCONNECTED == newState) {
            CommunicationLog.log(TAG, "disconnected");
            // closeGatt runs before the broadcast, so receivers already see empty queues and idle
            // sequences. States other than connected and disconnected are ignored.
            closeGatt();
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    /**
     * With the NMX service found the link is up: notifications of RX are turned on, and once the
     * controller confirms them the Initializer runs. Without it the link is dropped.
     */
    private void servicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (gatt != _gatt) {
            return;
        }
        final BluetoothGattCharacteristic rx = getCharacteristic(
                NmxGattAttributes.SERVICE_NMX, NmxGattAttributes.CHARACTERISTIC_RX);
        // Either a failed discovery or a controller without the NMX RX characteristic ends the
        // attempt.
        if (BluetoothGatt.GATT_SUCCESS != status || null == rx) {
            CommunicationLog.log(TAG, "no NMX service found");
            // disconnect() closes the link, so no disconnected event will follow. The broadcast
            // below tells the screens instead.
            disconnect();
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
            return;
        }
        // Sent before notifications are enabled. ACTION_GATT_CONNECTED comes only later, when
        // InitializerCallback reports success.
        broadcastUpdate(ACTION_GATT_CONNECTING);
        // Enables delivery on this phone only. The controller starts notifying once the client
        // configuration descriptor is written below.
        gatt.setCharacteristicNotification(rx, true);
        final BluetoothGattDescriptor descriptor =
                rx.getDescriptor(NmxGattAttributes.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG);
        if (null == descriptor) {
            // With no descriptor to write, no onDescriptorWrite will come, so initialisation
            // starts here directly.
            notificationsEnabled();
        } else {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The write's result is not checked. Its confirmation arrives through
            // onDescriptorWrite, which calls notificationsEnabled.
            gatt.writeDescriptor(descriptor);
        }
    }

    private void notificationsEnabled() {
        CommunicationLog.log(TAG, "notifications on, initializing");
        // Reached from onDescriptorWrite or from servicesDiscovered. In both cases it runs on the
        // main thread, so _sender is set and cleared on the same thread that handles replies.
        start(_initializer);
    }

    /**
     * The value is copied here, on the callback's thread, because the next notification reuses
     * the characteristic.
     */
    private void notificationReceived(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                      final byte[] value) {
        // Runs on the callback's thread. Notifications from other characteristics are ignored
        // before anything is copied.
        if (!NmxGattAttributes.CHARACTERISTIC_RX.equals(characteristic.getUuid())) {
            return;
        }
        // A fresh characteristic holds the copy, because the parser takes a characteristic rather
        // than a byte array.
        final BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(
                characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        // A null value stays null, and a non-null one is cloned.
        notification.setValue(null == value ? null : value.clone());
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread, so notifications queued before the link was closed
                // are not parsed.
                if (gatt == _gatt) {
                    _parser.parseCharacteristic(notification);
                }
            }
        });
    }

    private void characteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                    final byte[] value, final int status) {
        // Failed reads, empty values and reads of other characteristics produce no broadcast. A
        // caller of getManufacturer then hears nothing.
        if (BluetoothGatt.GATT_SUCCESS != status || null == value
                || !NmxGattAttributes.CHARACTERISTIC_MANUFACTURER.equals(characteristic.getUuid())) {
            return;
        }
        // Decoded as UTF-8 on the callback's thread. Only the resulting String is posted.
        final String manufacturer = new String(value, Charset.forName("UTF-8"));
        _handler.post(new Runnable() {
            @Override
            public void run() {
                // As with notifications, a read from a link closed in the meantime is not
                // broadcast.
                if (gatt == _gatt) {
                    broadcastUpdate(RESPONSE_MANUFACTURER, manufacturer);
                }
            }
        });
    }

    // Sequence callbacks: each becomes the broadcasts the screens listen for.

    /**
     * Announces the start (visible ones show the activity's throbber; the status polls are not
     * visible), and on success SUCCESS_COMMAND_SEQUENCE followed by the sequence's own action.
     */
    private class SequenceCallback implements CommandSequence.CommandSequenceCallback {
        /**
         * Becomes the boolean extra of ACTION_COMMAND_SEQUENCE_START.
         */
        private final boolean _visible;
        /**
         * When null, success sends only SUCCESS_COMMAND_SEQUENCE.
         */
        private final String _successAction;

        private SequenceCallback(final boolean visible, final String successAction) {
            _visible = visible;
            _successAction = successAction;
        }

        @Override
        public void onStart() {
            // Sent through the boolean overload, so the flag travels under EXTRA_DATA.
            broadcastUpdate(ACTION_COMMAND_SEQUENCE_START, _visible);
        }

        @Override
        public void onSuccess() {
            // The generic broadcast is always sent first, then the specific one.
            broadcastUpdate(SUCCESS_COMMAND_SEQUENCE);
            if (null != _successAction) {
                broadcastUpdate(_successAction);
            }
        }

        @Override
        public void onFailure() {
            // Subclasses that override onFailure send their own action instead of this one.
            broadcastUpdate(FAILURE_COMMAND_SEQUENCE);
        }
    }

    private class InitializerCallback extends SequenceCallback implements CommandSequence.InitializerCallback {
        private InitializerCallback() {
            // No specific success action is set, because this callback's onSuccess(boolean)
            // announces the link itself.
            super(true, null);
        }

        @Override
        public void onReceiveFirmwareVersion(final byte firmwareByte) {
            // The firmware version is sent as a single byte extra.
            broadcastUpdate(RESPONSE_FIRMWARE_VERSION, firmwareByte);
        }

        @Override
        public void onReceiveVoltageReading(final int voltage) {
            broadcastUpdate(RESPONSE_VOLTAGE_READING, voltage);
        }

        @Override
        public void onSuccess(final boolean isProgramComplete) {
            // The generic success is sent first. ACTION_GATT_CONNECTED follows, so the link is
            // announced as connected only after the Initializer has finished.
            onSuccess();
            broadcastUpdate(ACTION_GATT_CONNECTED);
        }

        @Override
        public void onProgramStatusRunning() {
            // Reported during initialisation when the controller already has a program running or
            // paused.
            broadcastUpdate(RESPONSE_PROGRAM_RUNNING);
        }

        @Override
        public void onProgramStatusPaused() {
            broadcastUpdate(RESPONSE_PROGRAM_PAUSED);
        }
    }

    /**
     * Not visible. The progress that InitialStatus and StatusUpdate both read.
     */
    private abstract class ProgressCallback extends SequenceCallback {
        private ProgressCallback() {
            // Not visible, and no specific success action. Subclasses replace onSuccess to
            // announce the end of a poll.
            super(false, null);
        }

        public void onReceivePercentComplete(final byte pCompleted) {
            // Percent complete is sent as a byte extra. Current shots and run time below are sent
            // as int extras.
            broadcastUpdate(RESPONSE_PERCENT_COMPLETE, pCompleted);
        }

        public void onReceiveCurrentShots(final int pCurrentShots) {
            broadcastUpdate(RESPONSE_CURRENT_SHOTS, pCurrentShots);
        }

        public void onReceiveRunTime(final int pRuntime) {
            broadcastUpdate(RESPONSE_RUN_TIME, pRuntime);
        }
    }

    /**
     * Its end is ACTION_PROGRAM_UPDATE_COMPLETE, whose flag starts or stops the
     * activity's status polling.
     */
    private class InitialStatusCallback extends ProgressCallback implements CommandSequence.InitialStatusCallback {
        @Override
        public void onSuccess(final boolean isProgramRunning) {
            // Unlike SequenceCallback.onSuccess, this sends no SUCCESS_COMMAND_SEQUENCE, only
            // ACTION_PROGRAM_UPDATE_COMPLETE with the running flag.
            broadcastUpdate(ACTION_PROGRAM_UPDATE_COMPLETE, isProgramRunning);
        }

        @Override
        public void onReceiveMode(final byte mode) {
            // The mode is sent as a byte extra.
            broadcastUpdate(RESPONSE_MODE, mode);
        }

        @Override
        public void onReceiveTotalProgramRunTime(final int pTotalRunTime) {
            // The total run time is sent as an int. The fps below is sent as a byte.
            broadcastUpdate(RESPONSE_TOTAL_PROGRAM_RUN_TIME, pTotalRunTime);
        }

        @Override
        public void onReceiveFps(final byte pFps) {
            broadcastUpdate(RESPONSE_FPS, pFps);
        }

        @Override
        public void onReceiveMaxShots(final int pMaxShots) {
            broadcastUpdate(RESPONSE_MAX_SHOTS, pMaxShots);
        }
    }

    /**
     * A finished poll asks for the next one with ACTION_PROGRAM_UPDATE_COMPLETE.
     */
    private class StatusUpdateCallback extends ProgressCallback implements CommandSequence.StatusUpdateCallback {
        @Override
        public void onSuccess() {
            // Overrides the no-argument onSuccess, so a poll sends no SUCCESS_COMMAND_SEQUENCE.
            // The flag is always true.
            broadcastUpdate(ACTION_PROGRAM_UPDATE_COMPLETE, true);
        }

        @Override
        public void onProgramComplete() {
            // This and onProgramPaused are separate actions from the polling flag, so the screens
            // can show the program's state.
            broadcastUpdate(RESPONSE_PROGRAM_COMPLETE);
        }

        @Override
        public void onProgramPaused() {
            broadcastUpdate(RESPONSE_PROGRAM_PAUSED);
        }
    }

    private class EnableJoystickCallback extends SequenceCallback implements CommandSequence.EnableJoystickCallback {
        private EnableJoystickCallback() {
            // Visible, with SUCCESS_ENABLE_JOYSTICK after the generic success.
            super(true, SUCCESS_ENABLE_JOYSTICK);
        }

        @Override
        public void onReceivePowerSaveSlide(final boolean enabled) {
            // Each axis's power-save state goes out as a boolean extra under its own action.
            broadcastUpdate(RESPONSE_POWER_SAVE_SLIDE, enabled);
        }

        @Override
        public void onReceivePowerSavePan(final boolean enabled) {
            broadcastUpdate(RESPONSE_POWER_SAVE_PAN, enabled);
        }

        @Override
        public void onReceivePowerSaveTilt(final boolean enabled) {
            broadcastUpdate(RESPONSE_POWER_SAVE_TILT, enabled);
        }
    }

    /**
     * The plan's result goes to the Status screen: SMS or not, the duration and the frame rate.
     */
    private class PlanTimelapseCallback extends SequenceCallback implements CommandSequence.PlanTimelapseCallback {
        private PlanTimelapseCallback() {
            // Null, because the success carries three values and is sent separately in onSuccess
            // below.
            super(true, null);
        }

        @Override
        public void onSuccess(final boolean isSms, final int duration, final int fps) {
            onSuccess();
            // Sent directly, because broadcastUpdate carries only one value. Keys: EXTRA_BOOLEAN
            // holds isSms, EXTRA_DATA the duration, and EXTRA_DATA2 the frame rate.
            sendBroadcast(new Intent(SUCCESS_PLAN_TIMELAPSE)
                    .putExtra(EXTRA_BOOLEAN, isSms)
                    .putExtra(EXTRA_DATA, duration)
                    .putExtra(EXTRA_DATA2, fps));
        }

        @Override
        public void onFailure() {
            // Replaces the generic failure, so only FAILURE_PLAN_TIMELAPSE is sent, not
            // FAILURE_COMMAND_SEQUENCE.
            broadcastUpdate(FAILURE_PLAN_TIMELAPSE);
        }
    }

    private class PlanVideoCallback extends SequenceCallback implements CommandSequence.PlanVideoCallback {
        private PlanVideoCallback() {
            super(true, null);
        }

        @Override
        public void onSuccess(final int pTotalRuntime) {
            // The generic success is sent first, then the total run time as an int extra of
            // SUCCESS_PLAN_VIDEO.
            onSuccess();
            broadcastUpdate(SUCCESS_PLAN_VIDEO, pTotalRuntime);
        }

        @Override
        public void onFailure() {
            // As with timelapse, only FAILURE_PLAN_VIDEO is sent.
            broadcastUpdate(FAILURE_PLAN_VIDEO);
        }
    }

    private class GetMotorRampingCallback extends SequenceCallback implements CommandSequence.GetMotorRampingCallback {
        private GetMotorRampingCallback() {
            // Visible. SUCCESS_GET_MOTOR_RAMPING follows the generic success once all values have
            // been read.
            super(true, SUCCESS_GET_MOTOR_RAMPING);
        }

        @Override
        public void onReceiveLeadInSlide(final int pLeadInSlide) {
            // This and the fourteen methods below each send one int under an action named for the
            // value and its axis.
            broadcastUpdate(RESPONSE_LEAD_IN_SLIDE, pLeadInSlide);
        }

        @Override
        public void onReceiveLeadInPan(final int pLeadInPan) {
            broadcastUpdate(RESPONSE_LEAD_IN_PAN, pLeadInPan);
        }

        @Override
        public void onReceiveLeadInTilt(final int pLeadInTilt) {
            broadcastUpdate(RESPONSE_LEAD_IN_TILT, pLeadInTilt);
        }

        @Override
        public void onReceiveLeadOutSlide(final int pLeadOutSlide) {
            broadcastUpdate(RESPONSE_LEAD_OUT_SLIDE, pLeadOutSlide);
        }

        @Override
        public void onReceiveLeadOutPan(final int pLeadOutPan) {
            broadcastUpdate(RESPONSE_LEAD_OUT_PAN, pLeadOutPan);
        }

        @Override
        public void onReceiveLeadOutTilt(final int pLeadOutTilt) {
            broadcastUpdate(RESPONSE_LEAD_OUT_TILT, pLeadOutTilt);
        }

        @Override
        public void onReceiveAccelerationSlide(final int pAcceleration) {
            broadcastUpdate(RESPONSE_ACCELERATION_SLIDE, pAcceleration);
        }

        @Override
        public void onReceiveAccelerationPan(final int pAcceleration) {
            broadcastUpdate(RESPONSE_ACCELERATION_PAN, pAcceleration);
        }

        @Override
        public void onReceiveAccelerationTilt(final int pAcceleration) {
            broadcastUpdate(RESPONSE_ACCELERATION_TILT, pAcceleration);
        }

        @Override
        public void onReceiveDecelerationSlide(final int pDeceleration) {
            broadcastUpdate(RESPONSE_DECELERATION_SLIDE, pDeceleration);
        }

        @Override
        public void onReceiveDecelerationPan(final int pDeceleration) {
            broadcastUpdate(RESPONSE_DECELERATION_PAN, pDeceleration);
        }

        @Override
        public void onReceiveDecelerationTilt(final int pDeceleration) {
            broadcastUpdate(RESPONSE_DECELERATION_TILT, pDeceleration);
        }

        @Override
        public void onReceiveTravelShotsTravelTimeSlide(final int pTravelTime) {
            broadcastUpdate(RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_SLIDE, pTravelTime);
        }

        @Override
        public void onReceiveTravelShotsTravelTimePan(final int pTravelTime) {
            broadcastUpdate(RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_PAN, pTravelTime);
        }

        @Override
        public void onReceiveTravelShotsTravelTimeTilt(final int pTravelTime) {
            broadcastUpdate(RESPONSE_TRAVEL_SHOTS_TRAVEL_TIME_TILT, pTravelTime);
        }
    }

    /**
     * A failure names the motor whose ramping the controller refused (FAILURE_MOTOR_RAMPING_*).
     */
    private class MotorRampingCallback extends SequenceCallback implements CommandSequence.MotorRampingCallback {
        private MotorRampingCallback() {
            // Visible, with SUCCESS_MOTOR_RAMPING after the generic success.
            super(true, SUCCESS_MOTOR_RAMPING);
        }

        @Override
        public void onFailure(final String failureString) {
            // The string from the sequence is broadcast as the action itself. This overload does
            // not call the no-argument onFailure, so no FAILURE_COMMAND_SEQUENCE is sent here.
            broadcastUpdate(failureString);
        }
    }

    private class GoToStartCallback extends SequenceCallback implements CommandSequence.GoToStartCallback {
        private GoToStartCallback() {
            // SUCCESS_SEND_TO_START follows the generic success.
            super(true, SUCCESS_SEND_TO_START);
        }

        @Override
        public void motorsMoving() {
            // Sent without data while the motors travel back to their start positions.
            broadcastUpdate(RESPONSE_MOTORS_MOVING);
        }
    }
}
