/*
 * A plain stand-in for the three-axis motion controller device (not the device's firmware), over
 * Robolectric's Bluetooth LE emulation; it answers the app's command frames from its own state.
 */
package com.renmeto.dynamicperception.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxGattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * One controller (address 3, motors 1 slide, 2 pan, 3 tilt). Each frame written to TX gets one
 * reply frame (header, length byte, data) as an RX notification posted on the main looper. A
 * running program advances with the Robolectric clock (SystemClock.uptimeMillis).
 */
public class StandInController {
    public static final String DEFAULT_NAME = "Motion Controller";
    public static final String DEFAULT_ADDRESS = "02:00:00:00:00:03";
    public static final String DEFAULT_MANUFACTURER = "Stand-in Motion Works";

    public static final int STOPPED = 0, PAUSED = 1, RUNNING = 2;
    /** What replaceNextReplies sends instead of a reply. */
    public static final int GARBAGE = 1, PARSE_ERROR = 2, COMMUNICATION_ERROR = 3;

    private static final int RSSI = -60;
    private static final byte[] BREAK = {0, 0, 0, 0, 0, (byte) 0xFF};
    private static final byte[] REPLY_HEADER = {0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 1};
    private static final int STATUS_INDEX = 8;
    /** Polls of "motor running" that answer 1 after the motors are sent to the program start. */
    private static final int MOVING_POLLS = 2;
    /** Travel below which autoset answers 0xFF: shots in SMS mode, milliseconds otherwise. */
    private static final int MIN_TRAVEL_SHOTS = 2, MIN_TRAVEL_MS = 1000;
    private static final int MODE_SMS = 0;

    // The device's command numbers (those the app sends): main (subaddress 0), motors (1-3),
    // camera (4). Any other frame is a setting it keeps no state for.
    private static final int START = 2, PAUSE = 3, STOP = 4, WATCHDOG = 14, PROGRAM_MODE = 22,
            MOTORS_TO_START = 25, FPS = 28, STATUS_FIRMWARE = 100, STATUS_RUN = 101,
            STATUS_RUN_TIME = 102, STATUS_VOLTAGE = 107, STATUS_PROGRAM_MODE = 118,
            STATUS_POWER_CYCLE = 119, STATUS_WATCHDOG = 122, STATUS_PERCENT = 123,
            STATUS_TOTAL_RUN_TIME = 125, STATUS_COMPLETE = 126, STATUS_FPS = 127;
    private static final int CAMERA_ENABLE = 2, MAX_SHOTS = 6, INTERVAL = 10, STATUS_MAX_SHOTS = 104,
            STATUS_SHOTS = 109;
    private static final int SLEEP = 2, MICROSTEPS = 6, LEAD_IN = 19, TRAVEL = 20, LEAD_OUT = 25,
            AUTOSET = 28, STATUS_RUNNING = 107, STATUS_TRAVEL = 113, STATUS_LEAD_IN = 114,
            STATUS_SLEEP = 117, STATUS_LEAD_OUT = 119;

    private final Handler _main = new Handler(Looper.getMainLooper());
    private final String _address;
    private final BluetoothDevice _device;
    private final List<Link> _links = new ArrayList<>();
    private final List<byte[]> _received = new ArrayList<>();
    private String _name;
    private String _manufacturer = DEFAULT_MANUFACTURER;
    private boolean _inRange;
    private int _replaceKind;
    private int _replaceCount;

    // Device state, as left in its memory; the frames it receives change it.
    private int _firmware = 46;
    private int _voltage = 1210; // hundredths of a volt
    private boolean _powerCycled = true;
    private int _runStatus = STOPPED;
    private boolean _complete;
    private long _elapsed; // program time before the current running stretch
    private long _runningSince;
    private int _mode = MODE_SMS;
    private int _fps = 1; // 0: 30, 1: 24, 2: 25 fps
    private boolean _watchdog;
    private boolean _cameraEnabled = true;
    private int _maxShots = 300;
    private long _interval = 1000;
    // Per motor, index 1 slide, 2 pan, 3 tilt.
    private final boolean[] _powerSave = new boolean[4];
    private final boolean[] _cannotFollow = new boolean[4];
    private final int[] _microsteps = {0, 16, 16, 16};
    private final int[] _movingPolls = new int[4];
    private final long[] _leadIn = new long[4], _leadOut = new long[4];
    private final long[] _travel = {0, 300, 300, 300};

    public StandInController() {
        this(DEFAULT_NAME, DEFAULT_ADDRESS);
    }

    public StandInController(String name, String address) {
        _address = address;
        _device = adapter().getRemoteDevice(address);
        setName(name);
    }

    /** Gives the Robolectric phone Bluetooth LE, switched on. */
    public static void givePhoneBluetoothLe() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    /** Switched on and near the phone: it accepts connections (call advertise() to be found). */
    public StandInController putInRange() {
        _inRange = true;
        shadowOf(_device).setGattConnectionInterceptor(this::onNewGatt);
        return this;
    }

    /** Hands one advertisement (named, with the service UUID) to the app's running scans. */
    public void advertise() {
        if (_inRange) {
            advertise(_device, scanRecord(NmxGattAttributes.SERVICE_NMX, _name));
        }
    }

    /** Another device near the phone advertising once: name may be null, service any UUID. */
    public static void advertiseOther(String name, String address, UUID service) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        advertise(device, scanRecord(service, name));
    }

    /** The link drops: each connected app sees STATE_DISCONNECTED; frames go unanswered. */
    public void goOutOfRange() {
        _inRange = false;
        for (Link link : new ArrayList<>(_links)) {
            if (link._up) {
                shadowOf(link._gatt).notifyDisconnection(_address);
            }
        }
    }

    /** Whether an app's GATT connection to it is up. */
    public boolean isConnected() {
        for (Link link : _links) {
            if (link._up) {
                return true;
            }
        }
        return false;
    }

    public void setName(String name) {
        _name = name;
        shadowOf(_device).setName(name);
    }

    public String getAddress() {
        return _address;
    }

    public void setManufacturer(String manufacturer) {
        _manufacturer = manufacturer;
    }

    public void setFirmwareVersion(int firmware) {
        _firmware = firmware;
    }

    /** The shot limit it holds (0: none), as the frame MAX_SHOTS would leave it. */
    public void setMaxShots(int maxShots) {
        _maxShots = maxShots;
    }

    /** STOPPED, PAUSED or RUNNING, as the frames START, PAUSE and STOP would leave it. */
    public void setRunStatus(int status) {
        if (STOPPED == status) {
            stop();
        } else {
            start();
            if (PAUSED == status) {
                pause();
            }
        }
    }

    /** Makes autoset answer 0xFF for this motor (1-3) whatever its travel. */
    public void setCannotFollow(int motor, boolean cannotFollow) {
        _cannotFollow[motor] = cannotFollow;
    }

    /**
     * The next count frames are answered with GARBAGE (line noise), or with the device's error
     * status in the header: PARSE_ERROR (0x02) or COMMUNICATION_ERROR (0x00); a frame answered
     * with an error status is not carried out.
     */
    public void replaceNextReplies(int kind, int count) {
        _replaceKind = kind;
        _replaceCount = count;
    }

    /** Every frame received, in order. */
    public List<byte[]> receivedFrames() {
        return Collections.unmodifiableList(_received);
    }

    /** How many times this exact frame was received. */
    public int received(byte[] frame) {
        int count = 0;
        for (byte[] received : _received) {
            count += Arrays.equals(received, frame) ? 1 : 0;
        }
        return count;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static void advertise(BluetoothDevice device, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, RSSI, record);
        }
    }

    /** Flags, the complete list of 128-bit service UUIDs (little-endian), the local name. */
    private static byte[] scanRecord(UUID service, String name) {
        ByteBuffer record = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        if (null != name) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            bytes = Arrays.copyOf(bytes, Math.min(bytes.length, 29));
            record.put((byte) (bytes.length + 1)).put((byte) 0x09).put(bytes);
        }
        return record.array();
    }

    private void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService nmx = new BluetoothGattService(NmxGattAttributes.SERVICE_NMX,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NmxGattAttributes.CHARACTERISTIC_TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(NmxGattAttributes.CHARACTERISTIC_RX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(NmxGattAttributes.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        nmx.addCharacteristic(tx);
        nmx.addCharacteristic(rx);
        BluetoothGattService information = new BluetoothGattService(NmxGattAttributes.SERVICE_DEVICE_INFORMATION,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic manufacturer = new BluetoothGattCharacteristic(
                NmxGattAttributes.CHARACTERISTIC_MANUFACTURER, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        manufacturer.setValue(_manufacturer);
        information.addCharacteristic(manufacturer);
        shadow.addDiscoverableService(nmx);
        shadow.addDiscoverableService(information);
        shadow.allowCharacteristicNotification(rx);

        final Link link = new Link(gatt, shadow.getGattCallback(), tx, rx);
        shadow.setGattCallback(link);
        _links.add(link);
        // The radio reports the link after connectGatt has returned.
        _main.post(() -> {
            if (_inRange && !link._up && !shadow.isClosed()) {
                shadow.notifyConnection(_address);
            }
        });
    }

    /** Takes one frame written to TX and posts its reply. */
    private void onFrame(Link link, byte[] frame) {
        _received.add(frame);
        if (!_inRange) {
            return;
        }
        int kind = 0;
        if (_replaceCount > 0) {
            _replaceCount--;
            kind = _replaceKind;
        }
        byte[] data = null;
        if (PARSE_ERROR != kind && COMMUNICATION_ERROR != kind) {
            data = carryOut(frame);
        }
        if (null == data) {
            // The status byte tells the error; the length and data follow as a second packet.
            byte[] header = REPLY_HEADER.clone();
            header[STATUS_INDEX] = (byte) (COMMUNICATION_ERROR == kind ? 0x00 : 0x02);
            link.notifyLater(header);
            link.notifyLater(new byte[]{0});
            return;
        }
        ByteBuffer reply = ByteBuffer.allocate(REPLY_HEADER.length + 1 + data.length);
        reply.put(REPLY_HEADER).put((byte) data.length).put(data);
        if (GARBAGE == kind) {
            Arrays.fill(reply.array(), (byte) 0x55);
        }
        link.notifyLater(reply.array());
    }

    /** Returns the reply's data (empty for a setting), or null when the frame cannot be parsed. */
    private byte[] carryOut(byte[] frame) {
        if (frame.length < 10 || !Arrays.equals(BREAK, Arrays.copyOf(frame, BREAK.length))
                || frame.length != 10 + (frame[9] & 0xFF)) {
            return null;
        }
        int subaddress = frame[7];
        int command = frame[8] & 0xFF;
        ByteBuffer data = ByteBuffer.wrap(frame, 10, frame.length - 10);
        try {
            if (0 == subaddress) {
                return main(command, data);
            } else if (4 == subaddress) {
                return camera(command, data);
            } else if (subaddress >= 1 && subaddress <= 3) {
                return motor(subaddress, command, data);
            }
            return new byte[0];
        } catch (RuntimeException tooShort) {
            return null;
        }
    }

    private byte[] main(int command, ByteBuffer data) {
        switch (command) {
            case START:
                start();
                break;
            case PAUSE:
                pause();
                break;
            case STOP:
                stop();
                break;
            case WATCHDOG:
                _watchdog = 1 == data.get();
                break;
            case PROGRAM_MODE:
                _mode = data.get();
                break;
            case MOTORS_TO_START:
                Arrays.fill(_movingPolls, 1, 4, MOVING_POLLS);
                break;
            case FPS:
                _fps = data.get();
                break;
            case STATUS_FIRMWARE:
                return one(_firmware);
            case STATUS_RUN:
                advance();
                return one(_runStatus);
            case STATUS_RUN_TIME:
                return four(advance());
            case STATUS_VOLTAGE:
                return four(_voltage);
            case STATUS_PROGRAM_MODE:
                return one(_mode);
            case STATUS_POWER_CYCLE:
                boolean powerCycled = _powerCycled;
                _powerCycled = false;
                return one(powerCycled ? 1 : 0);
            case STATUS_WATCHDOG:
                return one(_watchdog ? 1 : 0);
            case STATUS_PERCENT:
                long length = programLength();
                return one(0 == length ? 100 : (int) (advance() * 100 / length));
            case STATUS_TOTAL_RUN_TIME:
                return four(programLength());
            case STATUS_COMPLETE:
                advance();
                return one(_complete ? 1 : 0);
            case STATUS_FPS:
                return one(_fps);
        }
        return new byte[0];
    }

    private byte[] camera(int command, ByteBuffer data) {
        switch (command) {
            case CAMERA_ENABLE:
                _cameraEnabled = 1 == data.get();
                break;
            case MAX_SHOTS:
                _maxShots = data.getShort() & 0xFFFF;
                break;
            case INTERVAL:
                _interval = data.getInt() & 0xFFFFFFFFL;
                break;
            case STATUS_MAX_SHOTS:
                return four(_maxShots);
            case STATUS_SHOTS:
                long elapsed = advance();
                return two(_cameraEnabled && _interval > 0 ? (int) (elapsed / _interval) : 0);
        }
        return new byte[0];
    }

    private byte[] motor(int motor, int command, ByteBuffer data) {
        switch (command) {
            case SLEEP:
                _powerSave[motor] = 1 == data.get();
                break;
            case MICROSTEPS:
                _microsteps[motor] = data.get();
                break;
            case LEAD_IN:
                _leadIn[motor] = data.getInt() & 0xFFFFFFFFL;
                break;
            case TRAVEL:
                _travel[motor] = data.getInt() & 0xFFFFFFFFL;
                break;
            case LEAD_OUT:
                _leadOut[motor] = data.getInt() & 0xFFFFFFFFL;
                break;
            case AUTOSET:
                boolean tooShort = _travel[motor] < (MODE_SMS == _mode ? MIN_TRAVEL_SHOTS : MIN_TRAVEL_MS);
                return one(_cannotFollow[motor] || tooShort ? 0xFF : _microsteps[motor]);
            case STATUS_RUNNING:
                boolean moving = _movingPolls[motor] > 0;
                _movingPolls[motor] -= moving ? 1 : 0;
                return one(moving ? 1 : 0);
            case STATUS_TRAVEL:
                return four(_travel[motor]);
            case STATUS_LEAD_IN:
                return four(_leadIn[motor]);
            case STATUS_SLEEP:
                return one(_powerSave[motor] ? 1 : 0);
            case STATUS_LEAD_OUT:
                return four(_leadOut[motor]);
        }
        return new byte[0];
    }

    /** Program length in ms: the shots at their interval (SMS), else the longest motor move. */
    private long programLength() {
        if (MODE_SMS == _mode) {
            return _maxShots * _interval;
        }
        long length = 0;
        for (int motor = 1; motor <= 3; motor++) {
            length = Math.max(length, _leadIn[motor] + _travel[motor] + _leadOut[motor]);
        }
        return length;
    }

    /** Brings the program up to the clock, completing it at its length; returns its run time. */
    private long advance() {
        if (RUNNING == _runStatus) {
            long now = SystemClock.uptimeMillis();
            _elapsed += now - _runningSince;
            _runningSince = now;
            if (_elapsed >= programLength()) {
                _elapsed = programLength();
                _runStatus = STOPPED;
                _complete = true;
            }
        }
        return _elapsed;
    }

    private void start() {
        if (STOPPED == _runStatus) {
            _elapsed = 0;
            _complete = false;
        }
        if (RUNNING != _runStatus) {
            _runningSince = SystemClock.uptimeMillis();
            _runStatus = RUNNING;
        }
    }

    private void pause() {
        advance();
        if (RUNNING == _runStatus) {
            _runStatus = PAUSED;
        }
    }

    private void stop() {
        _runStatus = STOPPED;
        _elapsed = 0;
        _complete = false;
    }

    private static byte[] one(int value) {
        return new byte[]{(byte) value};
    }

    private static byte[] two(int value) {
        return ByteBuffer.allocate(2).putShort((short) value).array();
    }

    private static byte[] four(long value) {
        return ByteBuffer.allocate(4).putInt((int) value).array();
    }

    /** One app's GATT connection: wraps the app's callback to see its writes. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt _gatt;
        private final BluetoothGattCallback _app;
        private final BluetoothGattCharacteristic _tx;
        private final BluetoothGattCharacteristic _rx;
        private boolean _up;
        private boolean _notifying;

        private Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic tx,
                     BluetoothGattCharacteristic rx) {
            _gatt = gatt;
            _app = app;
            _tx = tx;
            _rx = rx;
        }

        /** An RX notification, delivered later on the main looper while the link is up. */
        private void notifyLater(final byte[] value) {
            _main.post(() -> {
                if (_up && _notifying) {
                    _rx.setValue(value);
                    _app.onCharacteristicChanged(_gatt, _rx, value.clone());
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean connected = BluetoothProfile.STATE_CONNECTED == newState;
            if (connected && !_inRange) {
                return; // out of range, the connection never comes up
            }
            _up = connected;
            _notifying &= connected;
            _app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            _app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            _app.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            _app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            byte[] frame = characteristic.getValue();
            _app.onCharacteristicWrite(gatt, characteristic, status);
            if (_tx == characteristic && null != frame) {
                onFrame(this, frame.clone());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (_rx == descriptor.getCharacteristic()) {
                _notifying = Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
            }
            _app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            _app.onMtuChanged(gatt, mtu, status);
        }
    }
}
