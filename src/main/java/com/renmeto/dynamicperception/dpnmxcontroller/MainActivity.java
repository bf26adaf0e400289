/*
 * Runs the controller app's single screen. It checks for Bluetooth LE, binds to NmxBleService and
 * swaps among five shared fragments as the navigation drawer selects them. Connection changes and
 * controller replies arrive as broadcasts to _gattUpdateReceiver, which updates the connection
 * state, the menu, the firmware and voltage fields and the page shown. A 3 second watchdog
 * (ThrobberRunnable) is armed when a command sequence starts and is cancelled by almost any reply;
 * after the first timeout it resends the last command, and after the second it drops the
 * connection. SharedPreferences hold the sensitivity, the dominant-axis lock, the last device
 * address and friendly device names keyed by address.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.InfoDialog;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.MotorSettingDialog;
import com.google.common.collect.ImmutableList;

/**
 * Implements the drawer callback, so each drawer selection reaches onNavigationDrawerItemSelected,
 * which swaps the fragment shown.
 */
public class MainActivity extends Activity implements
        NavigationDrawerFragment.NavigationDrawerCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Values for _connectState. The shown code only assigns DISCONNECTED, CONNECTING and
     * CONNECTED. The field's initial 0 equals STATE_ORIGIN, and in that state onCreateOptionsMenu
     * hides every state-dependent item.
     */
    public static final int
            STATE_ORIGIN = 0,
            STATE_SCANNING = 1,
            STATE_DISCONNECTED = 2,
            STATE_CONNECTING = 3,
            STATE_CONNECTED = 4;

    /**
     * Request code for the enable-Bluetooth prompt. onActivityResult closes the app when a request
     * with this code comes back cancelled.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Actions this activity broadcasts after it stores a changed setting, so that listeners know
     * to read the value again.
     */
    public static final String
            ACTION_DEVICE_ADDRESS_CHANGED = "com.renmeto.bluetooth.dynamicperception.ACTION_DEVICE_ADDRESS_CHANGED",
            ACTION_UPDATE_SENSITIVITY = "com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_SENSITIVITY",
            ACTION_UPDATE_LOCK_DOMINANT_AXIS = "com.renmeto.bluetooth.dynamicperception.ACTION_UPDATE_LOCK_DOMINANT_AXIS";
    /**
     * Preference keys. Friendly device names are stored separately, with the device address itself
     * as the key.
     */
    public static final String
            KEY_SENSITIVITY = "key_sensitivity",
            KEY_LOCK_DOMINANT_AXIS = "key_lock_dominant_axis",
            KEY_DEVICE_ADDRESS = "key_device_address";
    /**
     * Returned by getSensitivity while no sensitivity has been stored yet.
     */
    public static final int DEFAULT_SENSITIVITY = 100;

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment _navigationDrawer;
    /**
     * Positions in FRAGMENTS and in the drawer. Each must match the order in which the builder
     * below adds the fragments.
     */
    private static final int
            FRAGMENT_CONNECTION = 0,
            FRAGMENT_STATUS = 1,
            FRAGMENT_JOYSTICK = 2,
            FRAGMENT_PLAN_MOVE = 3,
            FRAGMENT_RAMPING = 4;
    /**
     * Static list, so each fragment object is created once per class load and outlives the
     * activity. Arguments and program state set on these objects persist across activity
     * instances.
     */
    private static final ImmutableList<MainFragment> FRAGMENTS = ImmutableList.<MainFragment>
            builder()
            .add(new ConnectionFragment())      // 0
            .add(new StatusFragment())          // 1
            .add(new JoystickFragment())        // 2
            .add(new PlanMoveFragment())        // 3
            .add(new MotorRampingFragment())    // 4
            .build();

    /**
     * Dialog shown for command sequences flagged as visible. It stays null until the first one is
     * shown.
     */
    private ProgressDialog _throbber;
    /**
     * Carries the delayed status requests. stopStatusUpdates clears all of its callbacks.
     */
    private final Handler _statusUpdateHandler = new Handler();
    /**
     * Holds at most one pending ThrobberRunnable, because resetThrobber and dismissThrobber both
     * clear it before anything is posted again.
     */
    private final Handler _throbberHandler = new Handler();
    /**
     * Current connection state. Both the menu and isConnected or isDisconnected read it.
     */
    private int _connectState;
    /**
     * Last drawer position. It picks the title, and the status page uses it to suppress error
     * toasts.
     */
    private int _currentFragmentPosition;
    /**
     * String resource for the title. 0 means no fragment has attached yet, and then
     * restoreFragmentActionBar leaves the title unchanged.
     */
    private int _titleId;
    /**
     * Last voltage reading from the controller, or 0 when the reply carried no value.
     */
    private int _voltage;
    /**
     * Set in onStop when a silent resend was pending, and cleared in onStart when status polling
     * restarts.
     */
    private boolean _shouldRestartUpdates;
    /**
     * True after one watchdog retry. Any received broadcast clears it, so only two timeouts in a
     * row with no reply between them abort the connection.
     */
    private boolean _firstError;
    /**
     * Name recorded by initializeDeviceName. getFriendlyName falls back to it when no name is
     * stored for the address.
     */
    public String _deviceName;
    /**
     * Loaded from preferences in onCreate and passed to the service on connect. It may be null if
     * no address was ever stored.
     */
    public String _deviceAddress;
    /**
     * Firmware version as text. It stays null until a firmware reply or a disconnect sets it.
     */
    private String _firmwareVersion;
    private SharedPreferences _preferences;
    private BluetoothAdapter _adapter;
    private NmxBleService _service;
    /**
     * Any firmware reply with a byte below this value shows the update dialog.
     */
    private static final int RECOMMENDED_FIRMWARE_VERSION = 40;
    /**
     * Per-channel disabled flags shared by every instance through static fields. They are not
     * written to preferences, so they reset when the process restarts.
     */
    private static boolean DISABLED_SLIDE = false;
    private static boolean DISABLED_PAN = false;
    private static boolean DISABLED_TILT = false;

    // Joystick microstep settings, keyed by motor channel (1 slide, 2 pan, 3 tilt)
    private static final String KEY_MICROSTEP_SLIDE = String.format(MotorSettingDialog.KEY_MICROSTEPS, 1);
    /**
     * Built from MotorSettingDialog's key pattern with the channel number, so the joystick reads
     * the same keys that the motor settings write.
     */
    private static final String KEY_MICROSTEP_PAN = String.format(MotorSettingDialog.KEY_MICROSTEPS, 2);
    private static final String KEY_MICROSTEP_TILT = String.format(MotorSettingDialog.KEY_MICROSTEPS, 3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each failed check below calls finish before setContentView or bindService runs, so
        // onDestroy catches the unbind error that follows.
        super.onCreate(savedInstanceState);

        // Check Bluetooth LE feature
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            Toast.makeText(getApplicationContext(), R.string.error_ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
        else {
            // Check Bluetooth Adapter
            BluetoothManager adapterManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            _adapter = adapterManager.getAdapter();
            if(null == _adapter){
                Toast.makeText(getApplicationContext(), R.string.error_bluetooth_not_supported, Toast.LENGTH_LONG).show();
                finish();
            }
            else {
                _preferences = PreferenceManager.getDefaultSharedPreferences(this);
                // A null result means there is no saved device. The value is still handed to the
                // service on the first connect.
                _deviceAddress = _preferences.getString(KEY_DEVICE_ADDRESS, null);
                setContentView(R.layout.activity_main);
                _navigationDrawer = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

                // The drawer needs the DrawerLayout before it can open, close or report
                // selections.
                _navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
                Intent gattServiceIntent = new Intent(this, NmxBleService.class);
                // Binding is asynchronous: _service stays null until onServiceConnected, which
                // then starts the connection. BIND_AUTO_CREATE starts the service if it is not
                // running.
                bindService(gattServiceIntent, _serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The receiver is registered only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not seen here.
        registerReceiver(_gattUpdateReceiver, makeIntentFilter());
        if(isConnected()){
            // Polling restarts only if onStop saw a silent resend pending and the link is still
            // connected.
            if(_shouldRestartUpdates){
                _shouldRestartUpdates = false;
                startStatusUpdates();
            }
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        unregisterReceiver(_gattUpdateReceiver);
        // Read before stopStatusUpdates, because that call clears _invisibleResend and the flag
        // would be lost.
        if(_throbberRunnable._invisibleResend){
            _shouldRestartUpdates = true;
        }
        stopStatusUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unbindService throws IllegalArgumentException when nothing is bound, as on the
            // early-finish paths in onCreate.
            unbindService(_serviceConnection);
        } catch (IllegalArgumentException e) {
            // If "Service not registered" do nothing
        }
        // Clears the reference so that any later null checks, such as the one in
        // stopStatusUpdates, skip the service.
        _service = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is open the title shows the app name; otherwise it shows the current
        // fragment's title.
        if (!_navigationDrawer.isDrawerOpen()) {
            restoreFragmentActionBar();
        }
        else {
            restoreGlobalContextActionBar();
        }
        boolean retValue;
        // The connection page adds no global menu items.
        if(_navigationDrawer.getCurrentSelection() == FRAGMENT_CONNECTION){
            retValue = super.onCreateOptionsMenu(menu);
        }
        else {
            getMenuInflater().inflate(R.menu.global, menu);
            final MenuItem
                    refresh = menu.findItem(R.id.menu_refresh),
                    scan = menu.findItem(R.id.menu_scan),
                    connect = menu.findItem(R.id.menu_connect),
                    disconnect = menu.findItem(R.id.menu_disconnect),
                    info = menu.findItem(R.id.menu_info);

            // The info item uses a custom action view, so its click is handled by this listener
            // and not by onOptionsItemSelected.
            View infoView = info.getActionView();
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    InfoDialog.getInstance(MainActivity.this).show();
                }
            });
            // Menu items depend on the connection state
            refresh.setVisible(false);
            scan.setVisible(false);
            connect.setVisible(false);
            disconnect.setVisible(false);
            // Shows only the items that fit the state. For example, STATE_CONNECTING shows refresh
            // alone, and STATE_ORIGIN or STATE_SCANNING match no case and leave all four hidden.
            switch (_connectState) {
                case STATE_DISCONNECTED:
                    scan.setVisible(true);
                    connect.setVisible(true);
                    break;
                case STATE_CONNECTING:
                    refresh.setVisible(true);
                    break;
                case STATE_CONNECTED:
                    disconnect.setVisible(true);
                    break;
            }
            retValue = super.onCreateOptionsMenu(menu);
        }
        return retValue;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        int id = item.getItemId();
        switch(id){
            case R.id.menu_connect:
                connectToService();
                break;
            case R.id.menu_disconnect:
                // Assumes the service is bound. Joystick mode is turned off before the link is
                // closed, while the controller can still be reached.
                _service.disableJoystickMode();
                cancelConnection();
                break;
            case R.id.menu_scan:
                // Scan opens the connection page with auto-connect suppressed, through
                // goToConnect.
                goToConnect();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Stored before the fragment swap, because onSectionAttached reads this position to pick
        // the title.
        _currentFragmentPosition = position;
        getFragmentManager().beginTransaction().replace(
                R.id.container, FRAGMENTS.get(_currentFragmentPosition)).commit();
        // Entering the joystick page sends the microstep setting for each motor, defaulting to 16.
        // The byte cast keeps the low 8 bits, so a stored 256 would be sent as 0.
        if(FRAGMENT_JOYSTICK == _currentFragmentPosition){
            _service.enableJoystickMode(
                    (byte)(_preferences.getInt(KEY_MICROSTEP_SLIDE, 16)),
                    (byte)(_preferences.getInt(KEY_MICROSTEP_PAN, 16)),
                    (byte)(_preferences.getInt(KEY_MICROSTEP_TILT, 16))
            );
        }
    }

    public void onSectionAttached() {
        // Calling invalidateOptionsMenu makes onCreateOptionsMenu run again and apply the new
        // title.
        _titleId = FRAGMENTS.get(_currentFragmentPosition).getTitleId();
        invalidateOptionsMenu();
    }

    /**
     * Shared setup for both title variants: standard navigation with the title visible.
     */
    private ActionBar restoreActionBar() {
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        return actionBar;
    }

    public void restoreFragmentActionBar() {
        // Skipped until some fragment has attached and set _titleId.
        if(_titleId != 0){
            ActionBar actionBar = restoreActionBar();
            actionBar.setTitle(_titleId);
        }
    }

    public void restoreGlobalContextActionBar() {
        ActionBar actionBar = restoreActionBar();
        actionBar.setTitle(R.string.app_name);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Close the app if the user declined to enable Bluetooth
        if ((Activity.RESULT_CANCELED == resultCode) && (REQUEST_ENABLE_BT == requestCode)) {
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Lists every action the receiver accepts. Actions with no case in the switch, such as
     * SUCCESS_SET_START, still dismiss the throbber and clear _firstError, because that runs
     * before the switch.
     */
    private static IntentFilter makeIntentFilter(){
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_PROGRAM_UPDATE_COMPLETE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.ACTION_COMMAND_SEQUENCE_START");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.FAILURE_COMMAND_SEQUENCE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_COMMAND_SEQUENCE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_FIRMWARE_VERSION");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_VOLTAGE_READING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_STARTED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_PAUSED");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_RUNNING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_COMPLETE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_MOTORS_MOVING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_PERCENT_COMPLETE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_RUN_TIME");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.RESPONSE_CURRENT_SHOTS");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_START");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_FLIP");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_STOP");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_PLAN_VIDEO");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_PLAN_TIMELAPSE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_SEND_TO_START");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_PAUSE_PROGRAM");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_STOP_PROGRAM");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_ENABLE_JOYSTICK");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_ENABLE_CAMERA_TEST_MODE");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_SET_MOTOR_SETTINGS");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_FIRE_CAMERA");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_GET_MOTOR_RAMPING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.SUCCESS_MOTOR_RAMPING");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.FAILURE_PLAN_VIDEO");
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.FAILURE_PLAN_TIMELAPSE");
        // The three motor ramping failure actions come from NmxBleService constants. No switch
        // case names them, so they only count as a reply for the watchdog.
        intentFilter.addAction(NmxBleService.FAILURE_MOTOR_RAMPING_SLIDE);
        intentFilter.addAction(NmxBleService.FAILURE_MOTOR_RAMPING_PAN);
        intentFilter.addAction(NmxBleService.FAILURE_MOTOR_RAMPING_TILT);
        intentFilter.addAction("com.renmeto.bluetooth.dynamicperception.INVALID_RESPONSE");
        return intentFilter;
    }

    /**
     * Code to manage Service lifecycle.
     */
    private final ServiceConnection _serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The local binder gives direct access to the service object in the same process.
            _service = ((NmxBleService.LocalBinder) service).getService();
            // The app closes when the service reports that Bluetooth cannot be initialized.
            if (!_service.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Connects to the saved address as soon as the service is available. The state changes
            // only if connect returns true.
            connectToService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the service stops unexpectedly. Later null checks then skip the service.
            _service = null;
        }
    };

    /**
     * A single instance is reused, so removing callbacks from _throbberHandler always cancels the
     * same runnable.
     */
    private final ThrobberRunnable _throbberRunnable = new ThrobberRunnable();
    private class ThrobberRunnable implements Runnable {
        /**
         * True while a command is being retried, or status is being polled, without the dialog. It
         * keeps run acting even when no dialog is visible.
         */
        private boolean _invisibleResend;
        @Override
        public void run() {
            Log.d(TAG, "500ms check");
            // A timeout counts only if the dialog is still up or silent mode is on; otherwise the
            // check does nothing.
            if((_throbber != null && _throbber.isShowing()) || _invisibleResend){
                Log.d(TAG, "Throbber is still up after 500ms");
                // Second timeout in a row: silent mode is cleared and the failure is handled on
                // the UI thread.
                if(_firstError){
                    Log.d(TAG, "Second error, abort!");
                    _firstError = false;
                    _invisibleResend = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissThrobber();
                            // No toast on the status page, which polls in the background.
                            if(FRAGMENT_STATUS != _currentFragmentPosition){
                                Toast.makeText(MainActivity.this,
                                        "We've encountered an error in communicating with the controller." +
                                                " Please try restarting the app and/or the controller.",
                                        Toast.LENGTH_LONG).show();
                            }
                            // Closes the link and broadcasts a disconnect, which the receiver
                            // turns into STATE_DISCONNECTED.
                            cancelConnection();
                        }
                    });
                }
                else {
                    Log.d(TAG, "First error, trying again");
                    // First timeout: the parser is reset and the last command sent again, then a
                    // new 3 second deadline is armed. A command sent at 0 s with no reply is
                    // resent at 3 s and aborted at 6 s.
                    _firstError = true;
                    _service.resetParser();
                    _service.resendLastCommand();
                    resetThrobber();
                }
            }
        }

        private void invisibleResend(final boolean invisibleResend){
            _invisibleResend = invisibleResend;
        }
    }

    private final BroadcastReceiver _gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A motors-moving reply only clears _firstError and leaves the timer and dialog alone.
            // The countdown continues, but the next timeout counts as a first error again.
            if("com.renmeto.bluetooth.dynamicperception.RESPONSE_MOTORS_MOVING".equals(intent.getAction())){
                // Just go with the flow here. Use this to reset the countdown.
                _firstError = false;
            }
            else {
                // We've got packets back, so the pending throbber check is cancelled.
                dismissThrobber();
                _firstError = false;
                // Every action below has already dismissed the dialog and cancelled the pending
                // watchdog, so a case that still needs a timeout has to rearm it.
                switch (intent.getAction()) {
                    // EXTRA_DATA defaults to true, so a sequence without the flag shows the
                    // dialog; false switches the watchdog to silent mode.
                    case "com.renmeto.bluetooth.dynamicperception.ACTION_COMMAND_SEQUENCE_START":
                        // Visible commands show the throbber, otherwise resend silently on timeout
                        if(intent.getBooleanExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", true)){
                            Log.d(TAG, "Showing throbber");
                            _throbber = ProgressDialog.show(MainActivity.this,
                                    "Sending Command to Controller", null, true, false);
                        }
                        else {
                            _throbberRunnable.invisibleResend(true);
                        }
                        // Arms the 3 second watchdog for the new sequence in both modes.
                        resetThrobber();
                        break;
                    // Periodic status replies rearm the watchdog in silent mode, so status polling
                    // is watched by the same retry-then-abort logic.
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PERCENT_COMPLETE":
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_RUN_TIME":
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_CURRENT_SHOTS":
                        _throbberRunnable.invisibleResend(true);
                        resetThrobber();
                        break;
                    // Clears the service's per-session state and resets the firmware text to
                    // unknown for the next connection.
                    case "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED":
                        _connectState = STATE_DISCONNECTED;
                        _service.resetStates();
                        invalidateOptionsMenu();
                        _firmwareVersion = getString(R.string.firmware_version_unknown);
                        break;
                    case "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTING":
                        _connectState = STATE_CONNECTING;
                        invalidateOptionsMenu();
                        break;
                    // A new connection opens the joystick page.
                    case "com.renmeto.bluetooth.dynamicperception.ACTION_GATT_CONNECTED":
                        _connectState = STATE_CONNECTED;
                        goToJoystick();
                        invalidateOptionsMenu();
                        break;
                    // EXTRA_DATA true schedules the next delayed status request; false stops
                    // polling and clears silent mode.
                    case "com.renmeto.bluetooth.dynamicperception.ACTION_PROGRAM_UPDATE_COMPLETE":
                        _connectState = STATE_CONNECTED;
                        invalidateOptionsMenu();
                        if(intent.getBooleanExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", false)){
                            startStatusUpdates();
                        }
                        else {
                            stopStatusUpdates();
                        }
                        break;
                    // No break: after the toast this falls through to the success case, so both
                    // outcomes clear silent mode and dismiss the dialog.
                    case "com.renmeto.bluetooth.dynamicperception.FAILURE_COMMAND_SEQUENCE":
                        Toast.makeText(MainActivity.this, "Command sequence failed", Toast.LENGTH_SHORT).show();
                    case "com.renmeto.bluetooth.dynamicperception.SUCCESS_COMMAND_SEQUENCE":
                        _throbberRunnable.invisibleResend(false);
                        dismissThrobber();
                        break;
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_FIRMWARE_VERSION":
                        byte firmwareByte = intent.getByteExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", (byte)0);
                        // A byte of 0 reads as unknown. Because 0 is below the recommended value,
                        // the update dialog still shows in that case.
                        _firmwareVersion = (firmwareByte == 0)?getString(R.string.firmware_version_unknown):Byte.toString(firmwareByte);
                        if(RECOMMENDED_FIRMWARE_VERSION > firmwareByte){
                            new AlertDialog.Builder(MainActivity.this)
                                    .setMessage("A new firmware version is available for your controller.")
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                        break;
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_VOLTAGE_READING":
                        // Stored for getVoltage; nothing refreshes the display from here.
                        _voltage = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                        break;
                    // Started and running both open the status page, pass running and not complete
                    // to the service and mark the shared StatusFragment as running.
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_STARTED":
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_RUNNING":
                        goToStatus();
                        _service.initialStatus(true, false);
                        ((StatusFragment)(FRAGMENTS.get(FRAGMENT_STATUS))).setProgramState(StatusFragment.STATE_RUNNING);
                        break;
                    // Paused: the status page shows, and the service gets not running and not
                    // complete.
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_PAUSED":
                        goToStatus();
                        _service.initialStatus(false, false);
                        ((StatusFragment)(FRAGMENTS.get(FRAGMENT_STATUS))).setProgramState(StatusFragment.STATE_PAUSED);
                        break;
                    // Complete: the service gets not running and complete, and the status page
                    // returns to its origin state.
                    case "com.renmeto.bluetooth.dynamicperception.RESPONSE_PROGRAM_COMPLETE":
                        goToStatus();
                        _service.initialStatus(false, true);
                        ((StatusFragment)(FRAGMENTS.get(FRAGMENT_STATUS))).setProgramState(StatusFragment.STATE_ORIGIN);
                        break;
                    case "com.renmeto.bluetooth.dynamicperception.SUCCESS_PAUSE_PROGRAM":
                        // Polling stops while the program is paused.
                        stopStatusUpdates();
                        break;
                    case "com.renmeto.bluetooth.dynamicperception.SUCCESS_STOP_PROGRAM":
                        // A stop needs no silent retry, so a later timeout will do nothing unless
                        // the dialog is showing.
                        _throbberRunnable.invisibleResend(false);
                        break;
                    // A planned video opens the ramping page and gives StatusFragment the length
                    // from EXTRA_DATA, defaulting to 0.
                    case "com.renmeto.bluetooth.dynamicperception.SUCCESS_PLAN_VIDEO":
                    {
                        goToMotorRamping();
                        StatusFragment fragment = ((StatusFragment)(FRAGMENTS.get(FRAGMENT_STATUS)));
                        fragment.setProgramState(StatusFragment.STATE_ORIGIN);
                        int videoLength = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0);
                        fragment.setInitialVideo(videoLength);
                    }
                    break;
                    case "com.renmeto.bluetooth.dynamicperception.FAILURE_PLAN_VIDEO":
                    case "com.renmeto.bluetooth.dynamicperception.FAILURE_PLAN_TIMELAPSE":
                        Toast.makeText(MainActivity.this, "Invalid Program, motors can't move fast enough", Toast.LENGTH_SHORT).show();
                        break;
                    // Timelapse defaults: SMS mode on, duration 0 and 24 fps whenever the extras
                    // are missing.
                    case "com.renmeto.bluetooth.dynamicperception.SUCCESS_PLAN_TIMELAPSE":
                    {
                        goToMotorRamping();
                        StatusFragment fragment = ((StatusFragment)(FRAGMENTS.get(FRAGMENT_STATUS)));
                        fragment.setProgramState(StatusFragment.STATE_ORIGIN);
                        boolean isSms = intent.getBooleanExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_BOOLEAN", true);
                        int
                                totalDuration = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA", 0),
                                fps = intent.getIntExtra("com.renmeto.bluetooth.dynamicperception.EXTRA_DATA2", 24);
                        fragment.setInitialTimelapse(isSms, totalDuration, fps);
                    }
                    break;
                    // The link is dropped. Off the status page a toast appears and the connection
                    // page opens again.
                    case "com.renmeto.bluetooth.dynamicperception.INVALID_RESPONSE":
                        cancelConnection();
                        if(FRAGMENT_STATUS != _currentFragmentPosition){
                            Toast.makeText(MainActivity.this,
                                    "Invalid response from controller. Please try connecting again or restarting the controller.",
                                    Toast.LENGTH_LONG).show();
                            goToConnectWithReconnect();
                        }
                        break;
                    case "com.renmeto.bluetooth.dynamicperception.SUCCESS_MOTOR_RAMPING":
                        // After ramping succeeds, the status page takes over.
                        goToStatus();
                        break;
                }
            }
        }
    };

    /**
     * Each call schedules exactly one statusUpdate. Polling continues only while later broadcasts,
     * such as a program update complete with true, call this again.
     */
    public void startStatusUpdates(){
        // Request a status update from the controller after one second
        _statusUpdateHandler.postDelayed(new Runnable() {
            public void run() {
                _service.statusUpdate();
            }
        }, StatusFragment.STATUS_UPDATE_INTERVAL);
    }

    /**
     * Clears pending requests, silent mode, the dialog and the watchdog. The service is checked
     * for null because this also runs from onStop and from the disconnect path.
     */
    public void stopStatusUpdates(){
        _statusUpdateHandler.removeCallbacksAndMessages(null);
        _throbberRunnable.invisibleResend(false);
        dismissThrobber();
        if(null != _service) {
            _service.cancelStatusUpdate();
        }
    }

    public void resetThrobber(){
        // If 3 seconds go by without a response, check again and resend the last command (See ThrobberRunnable)
        _throbberHandler.removeCallbacksAndMessages(null);
        _throbberHandler.postDelayed(_throbberRunnable, 3000);
    }
    /**
     * Also cancels the watchdog, so every reply that dismisses the dialog ends the timeout as
     * well.
     */
    private void dismissThrobber(){
        if(null != _throbber && _throbber.isShowing()){
            _throbber.dismiss();
        }
        _throbberHandler.removeCallbacksAndMessages(null);
    }

    public void initializeDeviceName(final String address, final String deviceName){
        // Stores the name only the first time the address is seen, and sets _deviceName only in
        // that case.
        if(!_preferences.contains(address)){
            renameDevice(address, deviceName);
            _deviceName = deviceName;
        }
    }

    public void renameDevice(final String address, final String deviceName){
        // Uses the address as the key in the same preferences as the app settings.
        _preferences.edit().putString(address, deviceName).apply();
    }

    public int getSensitivity(){
        // Falls back to DEFAULT_SENSITIVITY until setSensitivity has stored a value.
        return _preferences.getInt(KEY_SENSITIVITY, DEFAULT_SENSITIVITY);
    }

    public void setSensitivity(final int sensitivity){
        // apply updates the in-memory preferences at once, so a listener that calls getSensitivity
        // after the broadcast reads the new value.
        _preferences.edit().putInt(KEY_SENSITIVITY, sensitivity).apply();
        broadcastUpdate(ACTION_UPDATE_SENSITIVITY);
    }

    public String getDeviceName(){
        return _deviceName;
    }

    public String getFriendlyName(){
        // Prefers the name stored under the current address and falls back to _deviceName when
        // none is stored.
        return _preferences.getString(_deviceAddress, _deviceName);
    }

    public boolean getLockDominantAxis(){
        return _preferences.getBoolean(KEY_LOCK_DOMINANT_AXIS, false);
    }

    public void setLockDominantAxis(boolean lockDominantAxis){
        // Stored before the broadcast so that listeners read the new value.
        _preferences.edit().putBoolean(KEY_LOCK_DOMINANT_AXIS, lockDominantAxis).apply();
        broadcastUpdate(ACTION_UPDATE_LOCK_DOMINANT_AXIS);
    }

    public void setDeviceAddress(final String deviceAddress){
        // A null or empty address sends no broadcast but is still stored. Storing null through
        // putString removes the key.
        if(!TextUtils.isEmpty(deviceAddress)){
            broadcastUpdate(ACTION_DEVICE_ADDRESS_CHANGED);
        }
        _deviceAddress = deviceAddress;
        _preferences.edit().putString(KEY_DEVICE_ADDRESS, _deviceAddress).apply();
    }

    /**
     * Static bridge to the shared PlanMoveFragment instance, so callers need no activity
     * reference.
     */
    static void setVideoLength(int milliseconds, int pageToSet) {
        ((PlanMoveFragment)FRAGMENTS.get(FRAGMENT_PLAN_MOVE)).setVideoLength(milliseconds, pageToSet);
    }

    static void setInitialExposure() {
        ((PlanMoveFragment)FRAGMENTS.get(FRAGMENT_PLAN_MOVE)).setInitialExposure();
    }


    /**
     * Plain system broadcast carrying only the action, with no extras.
     */
    private void broadcastUpdate(final String action){
        Log.d(TAG, "Sending broadcast: " + action);
        sendBroadcast(new Intent(action));
    }

    public void connectToService(){
        // State and menu change only if the service is bound and accepts the connect request.
        if(null != _service && _service.connect(_deviceAddress, this)){
            _connectState = STATE_CONNECTING;
            invalidateOptionsMenu();
        }
    }

    public void cancelConnection(){
        if(null != _service){
            // After disconnecting, this activity sends the disconnected action itself, so the
            // receiver resets the state and menu even without a callback from the service.
            _service.disconnect();
            broadcastUpdate("com.renmeto.bluetooth.dynamicperception.ACTION_GATT_DISCONNECTED");
        }
    }

    // Getters & Setters
    public String getFirmwareVersion(){
        return _firmwareVersion;
    }
    public int getVoltage(){
        return _voltage;
    }

    public BluetoothAdapter getAdapter(){
        return _adapter;
    }

    public NmxBleService getService(){
        return _service;
    }

    public void requestEnableBluetooth(){
        // The result comes back through onActivityResult with REQUEST_ENABLE_BT.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public void goToConnect(){
        // Replaces the connection fragment's arguments with a fresh bundle before reusing the
        // shared path below.
        Bundle args = new Bundle();
        args.putBoolean(ConnectionFragment.KEY_NO_AUTOCONNECT, true);
        FRAGMENTS.get(FRAGMENT_CONNECTION).setArguments(args);
        goToConnectWithReconnect();
    }

    public void goToConnectWithReconnect(){
        // Requires a bound service and a connection fragment that already has an arguments bundle,
        // because putAll is called on the existing arguments.
        _service.resetStates();
        Bundle args = new Bundle();
        args.putBoolean(ConnectionFragment.KEY_NO_AUTOCONNECT, true);
        FRAGMENTS.get(FRAGMENT_CONNECTION).getArguments().putAll(args);
        _navigationDrawer.selectItem(FRAGMENT_CONNECTION);
    }

    public void goToStatus(){
        // Each navigation helper resets the service's states before selecting the drawer item.
        _service.resetStates();
        _navigationDrawer.selectItem(FRAGMENT_STATUS);
    }

    public void goToMotorRamping(){
        _service.resetStates();
        _navigationDrawer.selectItem(FRAGMENT_RAMPING);
    }

    public void goToJoystick(){
        _service.resetStates();
        _navigationDrawer.selectItem(FRAGMENT_JOYSTICK);
    }

    public void goToPlanMove(){
        _service.resetStates();
        _navigationDrawer.selectItem(FRAGMENT_PLAN_MOVE);
    }

    public boolean isConnected(){
        // Only STATE_CONNECTED counts as connected; connecting does not.
        return STATE_CONNECTED == _connectState;
    }

    public boolean isDisconnected(){
        return STATE_DISCONNECTED == _connectState;
    }

    /**
     * Channels 1 to 3 map to slide, pan and tilt. Any other channel reads as enabled.
     */
    public boolean getDisabled(int channel){
        boolean retVal = false;
        switch(channel){
            case 1: // slide
                retVal = DISABLED_SLIDE;
                break;
            case 2: // pan
                retVal = DISABLED_PAN;
                break;
            case 3: // tilt
                retVal = DISABLED_TILT;
                break;
        }
        return retVal;
    }

    public void setDisabled(int channel, boolean disabled){
        // Any channel other than 1 to 3 is ignored.
        switch(channel){
            case 1: // slide
                DISABLED_SLIDE = disabled;
                break;
            case 2: // pan
                DISABLED_PAN = disabled;
                break;
            case 3: // tilt
                DISABLED_TILT = disabled;
                break;
        }
    }
}
