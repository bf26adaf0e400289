/*
 * Drives the Joystick screen through AppHarness and checks the frames its controller receives,
 * compared as hex strings. Each test launches and connects, then touches or clicks views and
 * advances the harness clock with idle or idleFor. It reads the frames sent since a mark taken
 * from sent(). The touch helpers build MotionEvents at points worked out from each view's size.
 * runs and assertStopsThenQuiet check the two frame patterns that keep coming back. freshProcess
 * resets the app's static fields before and after every test, because all tests share one JVM
 * while a phone would start a new process.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.InfoDialog;
import com.renmeto.dynamicperception.dpnmxcontroller.widget.MotorSettingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 to 7 on the Joystick screen: jog, set start/stop, flip, fire camera, the two dialogs. */
@RunWith(RobolectricTestRunner.class)
public class JoystickJobsTest {
    /**
     * The joystick watchdog status frame for address 3, the address every frame helper here uses.
     * While the stick or slide is held it follows the speed frames, and assertStopsThenQuiet uses
     * its last position to find the final stops.
     */
    public static final byte[] WATCHDOG = NmxCommands.MAIN.statusJoystickWatchdog(3);
    /**
     * JUnit builds a new instance for each test method, so each test gets its own harness.
     */
    private final AppHarness _app = new AppHarness();

    @Before
    public void setUp() {
        // Clears static state that earlier test classes in this JVM may have left behind.
        freshProcess();
    }

    @After
    public void tearDown() {
        _app.idleFor(1000); // the paced frames still queued go out
        _app.close();
        // Resets again after closing, so the next test class in this JVM also starts from the
        // initial static state.
        freshProcess();
    }

    @Test
    public void jogSendsPanTiltAndSlideSpeedsWithTheWatchdogAndStopsOnRelease() {
        _app.launch().connect();
        final View stick = _app.activity.findViewById(R.id.joystick);
        // The number of frames received so far; sentSince(mark) returns only the frames after it.
        int mark = sent();
        // At 100% sensitivity one unit of deflection is worth 50 steps/s: pan 60 gives 3000 on
        // motor 2, and tilt -40 gives -2000 on motor 3.
        stick(stick, MotionEvent.ACTION_DOWN, 60, -40);
        // During 400 ms the two speed frames are followed by exactly three watchdog frames.
        _app.idleFor(400);
        assertEquals(List.of(hex(speed(2, 3000)), hex(speed(3, -2000)), hex(WATCHDOG), hex(WATCHDOG),
                hex(WATCHDOG)), sentSince(mark));

        stick(stick, MotionEvent.ACTION_UP, 60, -40);
        _app.idleFor(1000);
        // Releasing must stop motors 2 and 3; the returned value becomes the next mark.
        mark = assertStopsThenQuiet(mark, 2, 3);

        final SeekBar slide = _app.activity.findViewById(R.id.slide_progress);
        // Dragging the thumb from the centre, 50, to 75 is an offset of 25 and gives -2500 on
        // motor 1.
        slide(slide, 75);
        _app.idleFor(200);
        assertEquals(List.of(hex(speed(1, -2500)), hex(WATCHDOG), hex(WATCHDOG)), sentSince(mark));
        // Lifting the finger lets the bar go back to 50 and stops motor 1.
        slide(slide, -1);
        _app.idleFor(1000);
        assertEquals(50, slide.getProgress());
        assertStopsThenQuiet(mark, 1);
    }

    @Test
    public void setStartSetStopFlipAndFireCameraRunTheirSequencesAndShowSuccess() {
        _app.launch().connect();
        final Button setStart = _app.activity.findViewById(R.id.set_start);
        final Button setStop = _app.activity.findViewById(R.id.set_stop);
        // The stop button's colour is read before anything is selected, so it is the unselected
        // colour.
        final int plain = setStop.getCurrentTextColor();
        final int selected = _app.activity.getResources().getColor(R.color.button_selected);

        runs(R.id.set_start, NmxCommands.MAIN.setProgramStartHere(3));
        assertEquals("Successfully set start", ShadowToast.getTextOfLatestToast());
        assertEquals(selected, setStart.getCurrentTextColor());
        // Set start highlights only its own button.
        assertEquals(plain, setStop.getCurrentTextColor());

        runs(R.id.set_stop, NmxCommands.MAIN.setProgramStopHere(3));
        assertEquals("Successfully set stop", ShadowToast.getTextOfLatestToast());
        assertEquals(selected, setStop.getCurrentTextColor());

        runs(R.id.flip, NmxCommands.MAIN.reverseAllMotorStartStopPoints(3));
        assertEquals("Successfully flipped start/stop", ShadowToast.getTextOfLatestToast());

        // The toast count is taken before the fire sequence so that no new toast can be checked
        // for afterwards.
        final int toasts = ShadowToast.shownToastCount();
        runs(R.id.joystick_fire_camera, NmxCommands.CAMERA.enableCamera(3, true), NmxCommands.CAMERA.exposeNow(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The progress dialog was shown during the sequence and has been dismissed when it ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount()); // no "Command sequence failed"
    }

    @Test
    public void motorSettingsDialogSavesSendsTheSettingsAppliesInvertAndDisableStopsTheJog() {
        _app.launch().connect();
        // The tilt dialog opens with its defaults: channel 3, microstep 4, backlash 0.
        AlertDialog dialog = openMotorSettings();
        assertEquals("Tilt", text(dialog, R.id.motor_setting_title));
        assertEquals("3", text(dialog, R.id.motor_setting_channel));
        assertTrue(checked(dialog, R.id.motor_setting_microstep_4));
        assertEquals("0", text(dialog, R.id.motor_setting_backlash));

        dialog.findViewById(R.id.motor_setting_microstep_8).performClick();
        dialog.findViewById(R.id.motor_setting_invert).performClick();
        dialog.findViewById(R.id.motor_setting_power_save).performClick();
        dialog.findViewById(R.id.motor_setting_backlash).performClick();
        // Tapping the backlash field opens a time picker dialog; it becomes the latest dialog,
        // above the settings dialog.
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, picker.findViewById(R.id.number_hour).getVisibility());
        ((NumberPicker) picker.findViewById(R.id.number_minute)).setValue(1);
        ((NumberPicker) picker.findViewById(R.id.number_second)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.number_tenth)).setValue(5);
        // The minute, second and tenth columns set to 1, 2 and 5 give a backlash of 125, with the
        // hour column hidden.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app.idle();
        assertEquals("125", text(dialog, R.id.motor_setting_backlash));

        int mark = sent();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app.idle();
        // Invert sends no frame of its own; it is applied in the app, as the jog below shows.
        assertEquals(hexes(NmxCommands.MAIN.joystickMode(3, false), NmxCommands.MOTOR.microstepValue(3, 3, (byte) 8),
                NmxCommands.MOTOR.motorSleep(3, 3, true), NmxCommands.MOTOR.backlashSteps(3, 3, 125),
                NmxCommands.MAIN.joystickMode(3, true)), sentSince(mark));

        // Opening the dialog again shows the saved values.
        dialog = openMotorSettings();
        assertTrue(checked(dialog, R.id.motor_setting_microstep_8));
        assertTrue(checked(dialog, R.id.motor_setting_invert));
        assertTrue(checked(dialog, R.id.motor_setting_power_save));
        assertEquals("125", text(dialog, R.id.motor_setting_backlash));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        final View stick = _app.activity.findViewById(R.id.joystick);
        mark = sent();
        stick(stick, MotionEvent.ACTION_DOWN, 0, 60);
        _app.idleFor(200);
        // Pan 0 sends the stop for motor 2 twice. Tilt 60 would give +3000, but the invert setting
        // makes it -3000.
        assertEquals(List.of(hex(stop(2)), hex(stop(2)), hex(speed(3, -3000))), sentSince(mark));
        stick(stick, MotionEvent.ACTION_UP, 0, 60);
        _app.idleFor(1000);

        dialog = openMotorSettings();
        // Disable takes effect even though the dialog is then cancelled: tilt now sends stops for
        // motor 3 instead of a speed.
        dialog.findViewById(R.id.motor_setting_disable).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mark = sent();
        stick(stick, MotionEvent.ACTION_DOWN, 0, 60);
        _app.idleFor(300);
        assertEquals(List.of(hex(stop(2)), hex(stop(2)), hex(stop(3)), hex(stop(3))), sentSince(mark));
        stick(stick, MotionEvent.ACTION_UP, 0, 60);
    }

    @Test
    public void infoDialogShowsTheControllerSetsSensitivityAndLockSendsTheLogAndRenames() {
        _app.launch().connect();
        final AlertDialog dialog = (AlertDialog) openInfo();
        assertEquals(List.of("Motion Controller", "02:00:00:00:00:03", "12.1", "46", "App version 1.0",
                "Sensitivity: 100%"), List.of(text(dialog, R.id.info_device_name), text(dialog, R.id.info_device_id),
                text(dialog, R.id.info_device_voltage), text(dialog, R.id.info_device_firmware),
                text(dialog, R.id.info_version), text(dialog, R.id.info_title_sensitivity)));

        final SeekBar sensitivity = dialog.findViewById(R.id.info_sensitivity);
        // Dragging to 0 is clamped to the minimum of 10%, with a toast.
        drag(sensitivity, 100, 0);
        _app.idle();
        assertEquals("Minimum sensitivity is 10%", ShadowToast.getTextOfLatestToast());
        assertEquals("Sensitivity: 10%", text(dialog, R.id.info_title_sensitivity));
        assertEquals(10, _app.activity.getSensitivity());
        final int mark = sent();
        // At 10% sensitivity full pan gives 5000 × 0.1 = 500. The frame arrives during the touch
        // itself, with no idle needed.
        stick(_app.activity.findViewById(R.id.joystick), MotionEvent.ACTION_DOWN, 100, 0);
        assertEquals(List.of(hex(speed(2, 500))), sentSince(mark));
        stick(_app.activity.findViewById(R.id.joystick), MotionEvent.ACTION_UP, 100, 0);

        final View lockIcon = _app.activity.findViewById(R.id.joystick_lock_dominant_axis_icon);
        assertEquals(View.GONE, lockIcon.getVisibility());
        // Locking the dominant axis shows the lock icon on the Joystick screen.
        dialog.findViewById(R.id.info_lock_dominant_axis).performClick();
        _app.idle();
        assertEquals(View.VISIBLE, lockIcon.getVisibility());

        dialog.findViewById(R.id.info_send_log).performClick();
        // Send log starts a chooser that wraps an ACTION_SEND intent, whose stream is a content
        // Uri from the app's provider.
        final Intent chooser = shadowOf(_app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        final Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renmeto.bluetooth.dynamicperception", log.getAuthority());
        // The provider serves the communication log file (its name and size).
        try (Cursor file = _app.activity.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("log", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The provider's reported size must match the size of the file named "log" in the
            // app's files directory.
            final File written = new File(_app.activity.getFilesDir(), "log");
            assertTrue(written.length() > 0);
            assertEquals(written.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }

        ((EditText) dialog.findViewById(R.id.info_device_name)).setText("Rail one");
        // OK saves the new name; the rest of the test checks that the next scan shows it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app.idle();
        shadowOf(_app.activity).clickMenuItem(R.id.menu_disconnect); // the scan ended at the tap
        _app.idle();
        // The scan is started by calling the handler with the menu item directly.
        _app.activity.onOptionsItemSelected(shadowOf(_app.activity).getOptionsMenu().findItem(R.id.menu_scan));
        _app.idle();
        // The controller advertises again, so the first row of the connection list shows the saved
        // name.
        _app.controller.advertise();
        _app.idle();
        final ListView list = _app.activity.findViewById(R.id.connection_list);
        assertEquals("Rail one", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void theDialogsOpenOnTheActivityOfAnAppStartedAgain() {
        _app.launch().connect();
        // Opens each dialog once on the first activity, so that any cached instance is bound to
        // it.
        openInfo().dismiss();
        openMotorSettings().dismiss();
        openCameraSettings().dismiss();
        _app.close();

        // freshProcess is not called in between, so any cached dialogs remain from the first
        // activity.
        _app.launch().connect(); // a new activity in the same process
        // Each dialog must open on the new activity rather than the closed one.
        assertEquals(_app.activity, owner(openInfo()));
        final AlertDialog motor = openMotorSettings();
        assertEquals(_app.activity, owner(motor));
        final int mark = sent();
        motor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app.idle();
        // Nothing was changed, so OK sends the defaults: microstep 4, power save off, backlash 0.
        assertEquals(hexes(NmxCommands.MAIN.joystickMode(3, false), NmxCommands.MOTOR.microstepValue(3, 3, (byte) 4),
                NmxCommands.MOTOR.motorSleep(3, 3, false), NmxCommands.MOTOR.backlashSteps(3, 3, 0),
                NmxCommands.MAIN.joystickMode(3, true)), sentSince(mark));
        assertEquals(_app.activity, owner(openCameraSettings()));
    }

    /**
     * Robolectric runs every test in one JVM, where a phone starts the app in a new process: the
     * app's static state goes back to its start (cached dialogs, the sender, the jog flags).
     */
    public static void freshProcess() {
        ReflectionHelpers.setStaticField(InfoDialog.class, "_dialog", null);
        // Sets each slot of the DIALOGS array to null and keeps the array itself.
        Arrays.fill((Object[]) ReflectionHelpers.getStaticField(MotorSettingDialog.class, "DIALOGS"), null);
        for (String flag : new String[]{"_slideEngaged", "_joystickEngaged", "_joystickReleased"}) {
            ReflectionHelpers.setStaticField(JoystickFragment.class, flag, false);
        }
        for (String flag : new String[]{"DISABLED_SLIDE", "DISABLED_PAN", "DISABLED_TILT"}) {
            ReflectionHelpers.setStaticField(MainActivity.class, flag, false);
        }
        // JoystickCommandSender is loaded by name through the test's class loader, and its
        // INSTANCE field is set to null.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(JoystickJobsTest.class.getClassLoader(),
                "com.renmeto.dynamicperception.dpnmxcontroller.device.JoystickCommandSender"), "INSTANCE", null);
    }

    /** A touch on the stick where it reads (pan, tilt), each -100 to 100. */
    public static void stick(View stick, int action, int pan, int tilt) {
        // The range is a third of the shorter side, and screen y grows downward, so tilt is
        // subtracted. For example, on a 300 × 300 view the range is 100, and pan 60, tilt -40
        // touches at (210, 190).
        final float range = Math.min(stick.getWidth(), stick.getHeight()) / 3f;
        touch(stick, action, stick.getWidth() / 2f + pan * range / 100, stick.getHeight() / 2f - tilt * range / 100);
    }

    /** The finger goes down on the slide bar's thumb and drags to progress; -1 lifts it. */
    public static void slide(SeekBar bar, int progress) {
        if (progress < 0) {
            // The finger lifts where the thumb is now, at the current progress.
            touch(bar, MotionEvent.ACTION_UP, x(bar, bar.getProgress()), 0);
        } else {
            // Goes down on the thumb at the current progress, then moves to the target progress,
            // so it drags the thumb instead of tapping the track.
            touch(bar, MotionEvent.ACTION_DOWN, x(bar, bar.getProgress()), 0);
            touch(bar, MotionEvent.ACTION_MOVE, x(bar, progress), 0);
        }
    }

    /**
     * Down, move and up in one call, for a seek bar that does not spring back.
     */
    private static void drag(SeekBar bar, int from, int to) {
        touch(bar, MotionEvent.ACTION_DOWN, x(bar, from), 0);
        touch(bar, MotionEvent.ACTION_MOVE, x(bar, to), 0);
        touch(bar, MotionEvent.ACTION_UP, x(bar, to), 0);
    }

    private static float x(SeekBar bar, int progress) {
        final int available = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Maps progress 0 to 100 onto the track between the paddings. For example, width 220 with
        // padding 10 on each side gives 200 available, and progress 75 gives x = 10 + 150 = 160.
        return bar.getPaddingLeft() + Math.round(available * progress / 100f);
    }

    private static void touch(View view, int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        // The down time and the event time are both now, with no meta state; recycle returns the
        // event to MotionEvent's pool after dispatch.
        final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A continuous-speed frame for a motor at address 3; the jog expectations use motor 1 for
     * slide, 2 for pan and 3 for tilt.
     */
    public static byte[] speed(int motor, float stepsPerSecond) {
        return NmxCommands.MOTOR.continuousSpeed(3, motor, stepsPerSecond);
    }

    public static byte[] stop(int motor) {
        return NmxCommands.MOTOR.stopMotorNow(3, motor);
    }

    public static String hex(byte[] frame) {
        return ResponseParser.byteToHex(frame);
    }

    private static List<String> hexes(byte[]... frames) {
        final List<String> hexes = new ArrayList<>();
        for (byte[] frame : frames) {
            hexes.add(hex(frame));
        }
        return hexes;
    }

    private int sent() {
        return _app.controller.receivedFrames().size();
    }

    private List<String> sentSince(int mark) {
        final List<byte[]> frames = _app.controller.receivedFrames();
        // Hex of every frame from mark to the end, in order.
        return hexes(frames.subList(mark, frames.size()).toArray(new byte[0][]));
    }

    /** From mark: these motors' stops, each at least twice, after the last watchdog, then quiet. */
    private int assertStopsThenQuiet(int mark, int... motors) {
        final List<String> frames = sentSince(mark);
        // The end count is taken before idling, so the silence check below compares against it.
        final int end = sent();
        for (int motor : motors) {
            // Each motor's last stop must come after the last watchdog. If no watchdog was sent,
            // lastIndexOf returns -1 and any stop passes.
            assertTrue(frames.toString(), frames.lastIndexOf(hex(stop(motor))) > frames.lastIndexOf(hex(WATCHDOG)));
            assertTrue(frames.toString(), frames.stream().filter(hex(stop(motor))::equals).count() >= 2);
        }
        // Another second with no new frame shows that the stops have ended and nothing further is
        // sent.
        _app.idleFor(1000);
        assertEquals(end, sent());
        return end;
    }

    /** Taps the button: the stand-in receives joystick mode off, the frames, joystick mode on. */
    private void runs(int button, byte[]... frames) {
        final int mark = sent();
        _app.activity.findViewById(button).performClick();
        _app.idle();
        // The frames between joystick mode off and back on are the ones passed in, in order.
        final List<String> expected = new ArrayList<>(List.of(hex(NmxCommands.MAIN.joystickMode(3, false))));
        expected.addAll(hexes(frames));
        expected.add(hex(NmxCommands.MAIN.joystickMode(3, true)));
        assertEquals(expected, sentSince(mark));
    }

    private AlertDialog openMotorSettings() {
        // Tapping the tilt motor control opens its settings dialog.
        _app.activity.findViewById(R.id.joystick_tilt).performClick();
        _app.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Dialog openInfo() {
        // The info entry is clicked through its action view, not as a menu item.
        shadowOf(_app.activity).getOptionsMenu().findItem(R.id.menu_info).getActionView().performClick();
        _app.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** From the Joystick screen: Next, then the camera settings on the Plan Move screen. */
    private Dialog openCameraSettings() {
        _app.activity.findViewById(R.id.next).performClick();
        _app.idle();
        _app.activity.findViewById(R.id.timelapse_advanced_camera_settings).performClick();
        _app.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The activity whose window the dialog opens on. */
    private static Context owner(Dialog dialog) {
        // Unwraps one ContextWrapper layer of the dialog's context, so the result can be compared
        // with an activity.
        return ((ContextWrapper) dialog.getContext()).getBaseContext();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean checked(AlertDialog dialog, int id) {
        return ((CompoundButton) dialog.findViewById(id)).isChecked();
    }
}
