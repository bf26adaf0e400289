/*
 * Lists nearby Bluetooth LE devices whose first advertised service id matches the wanted service,
 * and drives the connection screen for the one the user taps. A scan starts when the view is
 * created or from the menu. Scan records pass through parseUUIDs into the static list adapter, and
 * a ten-second timer, the menu or a tap stops the scan. A tap hands the address to MainActivity,
 * and broadcasts caught by the receiver then update the UI and _connectState, which decides the
 * single menu item shown. onAttach must run first because the other methods use the fields it
 * sets, and the receiver is live only between onStart and onStop.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxGattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConnectionFragment extends MainFragment {

    /**
     * Ten seconds in milliseconds; startScanningForLeDevices posts a stop this long after each
     * start.
     */
    private static final long SCAN_PERIOD = 10000L;

    /**
     * _connectState values: onCreateOptionsMenu shows start scan for this one, stop scan while
     * scanning, disconnect while connecting, and nothing once connected.
     */
    private static final int STATE_ORIGIN = 0;

    private static final int STATE_SCANNING = 1;

    private static final int STATE_CONNECTING = 2;

    private static final int STATE_CONNECTED = 3;

    /**
     * Walks advertisement data as a run of length-prefixed records, where the length byte counts
     * the type byte plus the data. Records of types 0x02 and 0x03 yield two-byte ids, 0x06 and
     * 0x07 yield sixteen-byte ids, and other types are skipped whole. Never returns null; an empty
     * list means no matching record was found.
     */
    private static List<UUID> parseUUIDs(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();

        int offset = 0;
        // Stops once fewer than three bytes remain, so a length byte, a type byte and at least one
        // data byte must fit.
        while (offset < (advertisedData.length - 2)) {
            int len = advertisedData[offset++] & 0xFF;
            // A zero length ends parsing, so any bytes after it are ignored.
            if (len == 0) {
                break;
            }

            // The type byte is not masked, so values of 0x80 and above become negative and fall to
            // the default skip.
            int type = advertisedData[offset++];
            switch (type) {
                case 0x02:
                case 0x03: {
                    // len still counts the type byte, so len > 1 means two data bytes remain; len
                    // 5 reads two ids and ends at 1. The bounds check ends a record that runs past
                    // the array.
                    while (len > 1 && offset + 1 < advertisedData.length) {
                        int uuid16 = advertisedData[offset++] & 0xFF;
                        // Low byte first: bytes 0x34 then 0x12 give 0x1234, formatted as
                        // 00001234-0000-1000-8000-00805f9b34fb.
                        uuid16 += ((advertisedData[offset++] & 0xFF) << 8);
                        len -= 2;
                        uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                    }
                    break;
                }
                case 0x06:
                case 0x07: {
                    // Load the first uuid
                    while (len >= 16) {
                        // len 17, a type byte plus one sixteen-byte id, passes once and leaves 1,
                        // ending the loop.
                        try {
                            // wrap starts at the current offset, and the post-increment plus the
                            // finally's 15 moves offset exactly sixteen bytes. The first eight
                            // little-endian bytes form the low half of the UUID and the next eight
                            // the high half. If fewer than sixteen bytes remain, wrap throws, but
                            // the finally still runs, so len shrinks and the loop ends.
                            ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
                            long leastSignificantBits = buffer.getLong();
                            long mostSignificantBits = buffer.getLong();
                            uuids.add(new UUID(mostSignificantBits, leastSignificantBits));
                        } catch (IndexOutOfBoundsException e) {
                            continue;
                        } finally {
                            // Move the offset to read the next uuid.
                            offset += 15;
                            len -= 16;
                        }
                    }
                    break;
                }
                default: {
                    // Skips only the data bytes; len - 1 because the type byte was already read.
                    offset += (len - 1);
                    break;
                }
            }
        }

        return uuids;
    }

    /**
     * Holds only the pending scan-stop runnable, so removeCallbacksAndMessages(null) cancels just
     * that timer.
     */
    private Handler _handler = new Handler();
    private MainActivity _mainActivity;
    private BluetoothAdapter _adapter;
    private LeDeviceListAdapter _deviceListAdapter;
    /**
     * One of the STATE_ constants, STATE_ORIGIN by default; only onCreateOptionsMenu reads it.
     */
    private int _connectState;
    private String _deviceAddress;
    /**
     * Picks which service id the scan filter compares against; stopScanningForLeDevices sets it
     * back to false, selecting SERVICE_NMX.
     */
    private boolean _scanLegacy;
    private View _throbber;
    private TextView _status;
    private TextView _address;
    private TextView _manufacturer;

    /**
     * Turns connection broadcasts into state and UI changes; the actions handled here are exactly
     * those added in makeIntentFilter.
     */
    private final BroadcastReceiver _connectionUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.renmeto.bluetooth.dynamicperception.ACTION_DEVICE_ADDRESS_CHANGED":
                    // The new address is read from MainActivity, not from the intent, and
                    // connectToDevice then shows it and asks MainActivity to connect.
                    _deviceAddress = getMainActivity()._deviceAddress;
                    connectToDevice();
                    break;
                case "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTED": {
                    _connectState = STATE_CONNECTED;
                    connectionCompleted();
                    break;
                }
                case "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED": {
                    _connectState = STATE_ORIGIN;
                    connectionCancelled();
                    break;
                }
                case "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTING": {
                    // The connecting action shows the established status and requests device
                    // information, but leaves _connectState unchanged.
                    connectedToDevice();
                    break;
                }
                case "com.renmeto.bluetooth.dynamicperception.RESPONSE_MANUFACTURER": {
                    // The manufacturer text comes from the intent extra and reveals the label that
                    // connectToDevice and connectionCancelled hide.
                    _manufacturer.setVisibility(View.VISIBLE);
                    _manufacturer.setText(intent.getStringExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA"));
                    break;
                }
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback _leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // Results are moved to the UI thread because the list adapter's data and
            // notifyDataSetChanged are changed there.
            _mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<UUID> serviceIds = parseUUIDs(scanRecord);
                    if (serviceIds != null && !serviceIds.isEmpty()) {
                        // Only the first advertised id is compared, so a device listing the wanted
                        // service later in its record is not added.
                        UUID firstServiceId = serviceIds.get(0);
                        UUID idToFind = _scanLegacy ? NmxGattAttributes.SERVICE_BLE_SHIELD : NmxGattAttributes.SERVICE_NMX;
                            if (idToFind.equals(firstServiceId)) {
                                _deviceListAdapter.addDevice(device);
                            }
                    }
                }
            });
        }
    };

    @Override
    public int getTitleId() {
        return R.string.app_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Depends on onAttach having already set _mainActivity; the stored address is cleared each
        // time the fragment is created.
        _mainActivity.setDeviceAddress(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Caches the activity, its address and its adapter for later calls; the list adapter is
        // built here so onCreateView can give it to the ListView.
        _mainActivity = getMainActivity();
        _deviceAddress = _mainActivity._deviceAddress;

        _adapter = _mainActivity.getAdapter();

        _deviceListAdapter = new LeDeviceListAdapter(_mainActivity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Broadcasts sent while the fragment is stopped are not received, because unregistering
        // happens in onStop.
        _mainActivity.registerReceiver(_connectionUpdateReceiver, makeIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister the BroadcastReceiver
        _mainActivity.unregisterReceiver(_connectionUpdateReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.scan, menu);

        MenuItem disconnect = menu.findItem(R.id.menu_disconnect);
        MenuItem startScan = menu.findItem(R.id.menu_start_scan);
        MenuItem stopScan = menu.findItem(R.id.menu_stop_scan);

        // All three items start hidden, so at most one shows for the current state.
        disconnect.setVisible(false);
        startScan.setVisible(false);
        stopScan.setVisible(false);

        switch (_connectState) {
            case STATE_ORIGIN: {
                startScan.setVisible(true);
                break;
            }
            case STATE_SCANNING: {
                stopScan.setVisible(true);
                break;
            }
            case STATE_CONNECTING: {
                disconnect.setVisible(true);
                break;
            }
            default:
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_disconnect: {
                stopConnectingToLeDevice();
                break;
            }
            case R.id.menu_stop_scan: {
                stopScanningForLeDevices();
                break;
            }
            case R.id.menu_start_scan: {
                // The previous results are cleared before a fresh scan, so only devices seen in
                // this scan are listed.
                _deviceListAdapter.clear();
                startScanningForLeDevices();
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }

        return result;
    }

    private void startScanningForLeDevices() {
        // If Bluetooth is off, enabling is requested, but the scan still starts at once.
        if (!_adapter.isEnabled()) {
            // Make sure bluetooth is enabled.
            _mainActivity.requestEnableBluetooth();
        }

        // Stops scanning after a pre-defined scan period; an earlier scan's pending stop is dropped.
        _handler.removeCallbacksAndMessages(null);
        // Each start replaces the timer, so a second start four seconds after the first moves the
        // stop to ten seconds after the second.
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScanningForLeDevices();
            }
        }, SCAN_PERIOD);

        // State is set before scanForDevices rebuilds the menu, so the stop-scan item is the one
        // shown.
        _connectState = STATE_SCANNING;
        _adapter.startLeScan(_leScanCallback);

        scanForDevices();
    }

    private void stopScanningForLeDevices() {
        if (!_adapter.isEnabled()) {
            // Make sure bluetooth is enabled.
            _mainActivity.requestEnableBluetooth();
        }

        // Reached from both the timer and the menu; noPreviousConnection then leaves the shown
        // address and manufacturer as they were.
        _connectState = STATE_ORIGIN;
        _scanLegacy = false;
        _adapter.stopLeScan(_leScanCallback);

        noPreviousConnection();
    }

    private void stopConnectingToLeDevice() {
        // Ensure joystick is disabled.
        _mainActivity.getService().disableJoystickMode();

        // Cancel any reconnections
        _mainActivity.cancelConnection();

        // No UI helper or menu rebuild is called here, so the screen keeps its text until a
        // broadcast reaches the receiver.
        _connectState = STATE_ORIGIN;
        _mainActivity.setDeviceAddress(null);
    }

    /**
     * An action left out here would never reach the receiver's switch.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_DEVICE_ADDRESS_CHANGED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_MANUFACTURER");
        return intentFilter;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection, container, false);

        // Looked up once; the status helpers below use these views and so need onCreateView to
        // have run.
        _throbber = view.findViewById(R.id.connection_throbber);
        _status = ((TextView) view.findViewById(R.id.connection_status));
        _address = ((TextView) view.findViewById(R.id.connection_address));
        _manufacturer = ((TextView) view.findViewById(R.id.connection_manufacturer));

        ListView devices = ((ListView) view.findViewById(R.id.connection_list));
        devices.setAdapter(_deviceListAdapter);
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull AdapterView<?> parent, @NonNull View view, int position, long id) {
                BluetoothDevice device = _deviceListAdapter.getDevice(position);
                // The scan ends here, so its pending stop cannot reset the connection's state.
                _handler.removeCallbacksAndMessages(null);
                _adapter.stopLeScan(_leScanCallback);
                // The name is recorded before the address is set, and the state becomes connecting
                // so the next menu rebuild offers disconnect.
                _mainActivity.initializeDeviceName(device.getAddress(), device.getName());
                _mainActivity.setDeviceAddress(device.getAddress());
                _connectState = STATE_CONNECTING;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A live connection skips scanning and shows the connected screen; otherwise a new scan
        // starts each time the view is created.
        if (getMainActivity().isConnected()) {
            _connectState = STATE_CONNECTED;
            connectionCompleted();
        } else {
            _deviceListAdapter.clear();
            startScanningForLeDevices();
        }
    }

    /**
     * Used when a scan ends; unlike connectionCancelled it keeps the address and manufacturer
     * text.
     */
    private void noPreviousConnection() {
        _throbber.setVisibility(View.INVISIBLE);
        _status.setText(R.string.connection_status_not_connected);
        _mainActivity.invalidateOptionsMenu();
    }

    private void connectionCancelled() {
        _throbber.setVisibility(View.INVISIBLE);
        _status.setText(R.string.connection_status_not_connected);
        _address.setText(null);
        _manufacturer.setVisibility(View.INVISIBLE);
        _mainActivity.invalidateOptionsMenu();
    }

    private void scanForDevices() {
        _throbber.setVisibility(View.VISIBLE);
        _status.setText(R.string.connection_status_scanning);
        _mainActivity.invalidateOptionsMenu();
    }

    /**
     * Runs on the address-changed broadcast: hides stale manufacturer text, asks MainActivity to
     * connect, then rebuilds the menu.
     */
    private void connectToDevice() {
        _throbber.setVisibility(View.VISIBLE);
        _status.setText(R.string.connection_status_connecting);
        _address.setText(_deviceAddress);
        _manufacturer.setVisibility(View.INVISIBLE);
        getMainActivity().connectToService();
        _mainActivity.invalidateOptionsMenu();
    }

    private void connectedToDevice() {
        _throbber.setVisibility(View.VISIBLE);
        _status.setText(R.string.connection_status_connection_established);
        _address.setText(_deviceAddress);
        requestDeviceInformation();
    }

    /**
     * Also reached from onViewCreated when already connected, where no connecting step ran, so
     * information is requested here too.
     */
    private void connectionCompleted() {
        _throbber.setVisibility(View.INVISIBLE);
        _status.setText(R.string.connection_status_connected);
        _address.setText(_deviceAddress);
        requestDeviceInformation();
    }

    /**
     * The receiver's manufacturer case shows the answer when that broadcast arrives.
     */
    private void requestDeviceInformation() {
        _mainActivity.getService().getManufacturer();
    }

    /**
     * Static, so it holds no reference to the fragment; it stores the devices that passed the scan
     * filter.
     */
    private static final class LeDeviceListAdapter extends BaseAdapter {
        private final ArrayList<BluetoothDevice> _leDevices = new ArrayList<>();
        private final LayoutInflater _inflater;
        private final SharedPreferences _preferences;

        private LeDeviceListAdapter(Activity activity) {
            _inflater = activity.getLayoutInflater();
            _preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        private void addDevice(BluetoothDevice device) {
            // Devices with a null or empty name are ignored, and contains, which uses
            // BluetoothDevice.equals, stops repeated scan hits from adding duplicates.
            if (!TextUtils.isEmpty(device.getName())
                    && !_leDevices.contains(device)) {
                _leDevices.add(device);
                notifyDataSetChanged();
            }
        }

        private BluetoothDevice getDevice(int position) {
            return _leDevices.get(position);
        }

        private void clear() {
            _leDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _leDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return _leDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so a device's id changes when the list is cleared and
            // refilled.
            return position;
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse their tagged ViewHolder instead of finding the TextViews again.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.listitem_device, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = ((TextView) convertView.findViewById(R.id.device_address));
                viewHolder.deviceName = ((TextView) convertView.findViewById(R.id.device_name));
                convertView.setTag(viewHolder);
            } else {
                viewHolder = ((ViewHolder) convertView.getTag());
            }

            BluetoothDevice device = _leDevices.get(position);
            // A name saved in preferences under the device address takes precedence over the
            // advertised name.
            viewHolder.deviceName.setText(_preferences.getString(device.getAddress(), device.getName()));
            viewHolder.deviceAddress.setText(device.getAddress());

            return convertView;
        }

        private static final class ViewHolder {
            TextView deviceName;
            TextView deviceAddress;
        }
    }

    public static final String KEY_NO_AUTOCONNECT = "no_autoconnect";
}
