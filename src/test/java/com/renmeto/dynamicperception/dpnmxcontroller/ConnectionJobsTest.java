package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxGattAttributes;
import com.renmeto.dynamicperception.standin.StandInController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Jobs 2 and 3: scan and list, connect, the old-firmware warning, disconnect, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    /**
     * Compared word for word with the message of every alert shown, so it must match the app's
     * text exactly.
     */
    private static final String FIRMWARE_WARNING = "A new firmware version is available for your controller.";
    private final AppHarness _app = new AppHarness();

    @After
    public void tearDown() {
        _app.close();
    }

    @Test
    public void scanListsNamedControllersWithTheServiceAndTheSavedName() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(StandInController.DEFAULT_ADDRESS, "Slider rig").commit();
        _app.launch();
        assertEquals(string(R.string.connection_status_scanning), text(R.id.connection_status));

        _app.controller.advertise();
        // Of these three, only the named one with the NMX service should be listed. The unnamed
        // one and the one with a random service UUID are left out, which leaves two names.
        StandInController.advertiseOther("Second controller", "02:00:00:00:00:04", NmxGattAttributes.SERVICE_NMX);
        StandInController.advertiseOther(null, "02:00:00:00:00:05", NmxGattAttributes.SERVICE_NMX);
        StandInController.advertiseOther("Heart monitor", "02:00:00:00:00:06", UUID.randomUUID());
        _app.idle();
        assertEquals(List.of("Slider rig", "Second controller"), listedNames());

        assertTrue(menu().findItem(R.id.menu_stop_scan).isVisible());
        shadowOf(_app.activity).clickMenuItem(R.id.menu_stop_scan);
        _app.idle();
        assertEquals(string(R.string.connection_status_not_connected), text(R.id.connection_status));
        // Stopping must unregister every LE scan callback on the shadow adapter, not just change
        // the status text.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        assertTrue(menu().findItem(R.id.menu_start_scan).isVisible());
        // Moves the clock 5 s into the first scan before restarting it. At the check below, 14 s
        // have passed since the first scan started and its 10 s period is over, yet the status
        // still reads scanning; 1 s later, 10 s after the restart, it reads not connected.
        _app.idleFor(5000);
        shadowOf(_app.activity).clickMenuItem(R.id.menu_start_scan);
        _app.idle();
        assertEquals(List.of(), listedNames());
        _app.controller.advertise();
        _app.idle();
        assertEquals(List.of("Slider rig"), listedNames());

        _app.idleFor(9000); // the new scan runs its own 10 s, past the first scan's
        assertEquals(string(R.string.connection_status_scanning), text(R.id.connection_status));
        _app.idleFor(1000);
        assertEquals(string(R.string.connection_status_not_connected), text(R.id.connection_status));
    }

    @Test
    public void tappingTheControllerConnectsThroughToTheJoystickScreen() {
        _app.controller.setFirmwareVersion(45);
        _app.launch();
        // Registered before connecting so that each status the connection passes through is
        // recorded in order.
        final List<String> statusLine = watch(R.id.connection_status);
        final TextView manufacturer = _app.activity.findViewById(R.id.connection_manufacturer);
        final TextView address = _app.activity.findViewById(R.id.connection_address);
        _app.connect();

        assertEquals(List.of(string(R.string.connection_status_connecting),
                string(R.string.connection_status_connection_established),
                string(R.string.connection_status_connected)), statusLine);
        assertEquals(StandInController.DEFAULT_ADDRESS, address.getText().toString());
        assertEquals(View.VISIBLE, manufacturer.getVisibility());
        assertEquals(StandInController.DEFAULT_MANUFACTURER, manufacturer.getText().toString());
        for (byte[] frame : new byte[][]{NmxCommands.MAIN.statusFirmwareVersion(3),
                NmxCommands.MAIN.statusVoltageReading(3), NmxCommands.MAIN.statusRunStatus(3),
                NmxCommands.MAIN.joystickMode(3, true), NmxCommands.MAIN.joystickWatchdog(3, true)}) {
            assertEquals(1, _app.controller.received(frame));
        }
        assertTrue(_app.screen() instanceof JoystickFragment);
        // 45 is not below 40, so no firmware warning may have been shown.
        assertFalse(shownMessages().contains(FIRMWARE_WARNING));

        // The info item is an action view, so its view is clicked directly rather than through
        // clickMenuItem.
        menu().findItem(R.id.menu_info).getActionView().performClick();
        _app.idle();
        assertEquals("45", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.info_device_firmware))
                .getText().toString());
    }

    @Test
    public void aConnectionStillUnderWayWhenTheScanPeriodEndsStaysConnecting() {
        _app.launch();
        _app.controller.advertise();
        _app.idle();
        _app.controller.goOutOfRange(); // the link will not come up
        final ListView list = _app.activity.findViewById(R.id.connection_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        _app.idleFor(11000);

        assertEquals(string(R.string.connection_status_connecting), text(R.id.connection_status));
        assertTrue(menu().findItem(R.id.menu_disconnect).isVisible());
    }

    @Test
    public void firmwareOlderThan40BringsItsWarning() {
        // 39 is the highest version that still brings the warning, and the joystick screen opens
        // anyway.
        _app.controller.setFirmwareVersion(39);
        _app.launch().connect();

        assertTrue(shownMessages().contains(FIRMWARE_WARNING));
        assertTrue(_app.screen() instanceof JoystickFragment);
    }

    @Test
    public void disconnectFromTheMenuThenConnectAndScan() {
        _app.launch().connect();
        assertTrue(menu().findItem(R.id.menu_disconnect).isVisible());

        // Counted before the click, so the check below proves that disconnecting sends exactly one
        // more joystick-off frame, whatever was sent earlier.
        final int joystickOff = _app.controller.received(NmxCommands.MAIN.joystickMode(3, false));
        shadowOf(_app.activity).clickMenuItem(R.id.menu_disconnect);
        _app.idle();
        assertFalse(_app.controller.isConnected());
        assertEquals(joystickOff + 1, _app.controller.received(NmxCommands.MAIN.joystickMode(3, false)));
        assertTrue(menu().findItem(R.id.menu_connect).isVisible());
        assertTrue(menu().findItem(R.id.menu_scan).isVisible());
        assertFalse(menu().findItem(R.id.menu_disconnect).isVisible());

        // Connect reconnects without a new scan or a tap in the list.
        shadowOf(_app.activity).clickMenuItem(R.id.menu_connect);
        _app.idle();
        assertTrue(_app.controller.isConnected());
        assertTrue(menu().findItem(R.id.menu_disconnect).isVisible());

        shadowOf(_app.activity).clickMenuItem(R.id.menu_scan);
        _app.idle();
        assertTrue(_app.screen() instanceof ConnectionFragment);
    }

    private Menu menu() {
        return shadowOf(_app.activity).getOptionsMenu();
    }

    private String string(int id) {
        return _app.activity.getString(id);
    }

    private String text(int id) {
        return ((TextView) _app.activity.findViewById(id)).getText().toString();
    }

    /** The names as the Connection screen's list shows them. */
    private List<String> listedNames() {
        final ListView list = _app.activity.findViewById(R.id.connection_list);
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing no convert view makes the adapter build every row, so names are read even
            // for rows that are not laid out on screen.
            final View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.device_name)).getText().toString());
        }
        return names;
    }

    /** Each new text the view shows from now on. */
    private List<String> watch(int id) {
        final List<String> texts = new ArrayList<>();
        ((TextView) _app.activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Only a text that differs from the last one recorded is added, so setting the
                // same status twice counts once.
                if (texts.isEmpty() || !texts.get(texts.size() - 1).equals(s.toString())) {
                    texts.add(s.toString());
                }
            }
        });
        return texts;
    }

    private List<String> shownMessages() {
        final List<String> messages = new ArrayList<>();
        // Goes through every dialog shown so far, not just the latest one. Dialogs that are not
        // alerts, and alerts without a message, are skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && null != shadowOf((AlertDialog) dialog).getMessage()) {
                messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
            }
        }
        return messages;
    }
}
