/*
 * Drives the Plan Move screen: each test reaches it through planMove, edits the timelapse or video
 * fields through the time picker dialogs, and taps Next. It then compares the frames the
 * controller received, joined as hex lines, with the expected program sequence, and checks which
 * screen follows and what the Status screen shows. pick, picked and ok work the picker dialogs,
 * and sent and sentSince take a window of received frames. tearDown puts the page back as a new
 * app shows it, because these screens and the page's fields are static and outlive a test.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.CAMERA;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.MAIN;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.MOTOR;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Jobs 8 and 9: plan a timelapse or a video on the Plan Move screen and send it, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanMoveJobsTest {
    /**
     * The toast expected when the controller reports that a motor cannot follow the program.
     */
    private static final String CANNOT_FOLLOW = "Invalid Program, motors can't move fast enough";
    /**
     * Column order for picked and pickerShows: hours, minutes, seconds, tenths.
     */
    private static final int[] PICKERS = {R.id.number_hour, R.id.number_minute, R.id.number_second, R.id.number_tenth};
    final AppHarness _app = new AppHarness();

    /** Leaves the page as a new app shows it, for the tests after this one in the same JVM. */
    @After
    public void tearDown() {
        // Drawer entry 3 brings back the screen whose pager firstPageSms24Fps resets.
        drawer(3);
        firstPageSms24Fps();
        _app.close();
    }

    @Test
    public void planMoveShowsThePageTitlesAndJoystickGoesBack() {
        planMove();
        final List<String> titles = new ArrayList<>();
        // The tab strip is the pager's first child; its children hold the page titles.
        final PagerTabStrip strip = (PagerTabStrip) pager().getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        assertTrue(titles.containsAll(List.of("Timelapse", "Video")));

        final int joystickOn = _app.controller.received(MAIN.joystickMode(3, true));
        tap(R.id.plan_move_joystick);
        assertTrue(_app.screen() instanceof JoystickFragment);
        // Tapping Joystick sends exactly one more joystick mode on frame.
        assertEquals(joystickOn + 1, _app.controller.received(MAIN.joystickMode(3, true)));
    }

    @Test
    public void timelapseNextSendsThePlanThenRampingAndTheStatusScreenIsSetUp() {
        planMove();
        // Exposure is focus + trigger + delay. With the defaults of 0.6 and 0.1, an exposure of
        // 2.5 sets delay to 1.8 (1800 ms), and buffer becomes interval 4.0 − 2.5 = 1.5.
        pick(R.id.timelapse_exposure, 0, 0, 2, 5);
        assertEquals("2.5", text(R.id.timelapse_exposure));
        assertEquals("1.5", text(R.id.timelapse_buffer));
        final int sent = sent();
        tap(R.id.plan_move_next);

        // Each motor's accel and decel is half its travel of 300 shots.
        assertEquals(hex(MAIN.smsContinuousProgramMode(3, (byte) 0), CAMERA.enableCamera(3, true),
                CAMERA.focusTime(3, 600), CAMERA.triggerTime(3, 100), CAMERA.exposureDelay(3, 1800),
                CAMERA.interval(3, 4000), CAMERA.maxShots(3, 300), MAIN.setFps(3, (byte) 1),
                MOTOR.programAccel(3, 1, 150), MOTOR.programDecel(3, 1, 150), MOTOR.programAccel(3, 2, 150),
                MOTOR.programDecel(3, 2, 150), MOTOR.programAccel(3, 3, 150), MOTOR.programDecel(3, 3, 150),
                MOTOR.travelShotsTravelTime(3, 1, 300), MOTOR.travelShotsTravelTime(3, 2, 300),
                MOTOR.travelShotsTravelTime(3, 3, 300), MOTOR.autosetProgramMicrosteps(3, 1),
                MOTOR.autosetProgramMicrosteps(3, 2), MOTOR.autosetProgramMicrosteps(3, 3)), sentSince(sent, 20));
        assertTrue(_app.screen() instanceof MotorRampingFragment);
        openStatus();
        assertEquals("Shoot-Move-Shoot", text(R.id.status_mode));
        // 300 shots at a 4 s interval is 1200 s, so 00:20:00.
        assertEquals("00:20:00", text(R.id.status_time_remaining));
    }

    @Test
    public void continuousTimelapseSendsItsDurationAsTheTravel() {
        planMove();
        tap(R.id.timelapse_continuous);
        tap(R.id.plan_move_next);

        // In continuous mode the 20 minutes are sent as a 1,200,000 ms travel, and accel is half
        // of that.
        assertEquals(1, _app.controller.received(MAIN.smsContinuousProgramMode(3, (byte) 1)));
        assertEquals(1, _app.controller.received(MOTOR.programAccel(3, 2, 600000)));
        assertEquals(1, _app.controller.received(MOTOR.travelShotsTravelTime(3, 3, 1200000)));
        openStatus();
        assertEquals("Continuous", text(R.id.status_mode));
        assertEquals("00:20:00", text(R.id.status_time_remaining));
    }

    @Test
    public void motorsThatCannotFollowTheTimelapseKeepThePlanWithItsMessage() {
        _app.controller.setCannotFollow(1, true);
        planMove();
        tap(R.id.plan_move_next);

        // Motor 1 fails its microstep check, so motor 2 is never checked and the lead-in status is
        // never asked for.
        assertEquals(1, _app.controller.received(MOTOR.autosetProgramMicrosteps(3, 1)));
        assertEquals(0, _app.controller.received(MOTOR.autosetProgramMicrosteps(3, 2)));
        assertEquals(CANNOT_FOLLOW, ShadowToast.getTextOfLatestToast());
        assertTrue(_app.screen() instanceof PlanMoveFragment);
        assertEquals(0, _app.controller.received(MOTOR.statusLeadInShotsTime(3, 1)));
    }

    /** The only test that opens the dialog: it is static and stays bound to the first activity. */
    @Test
    public void cameraSettingsOkSavesThemAndThePageTakesThem() {
        planMove();
        tap(R.id.timelapse_advanced_camera_settings);
        final AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        // Order is focus, trigger, delay, buffer, interval. Exposure is 0.6 + 0.1 + 0.8 = 1.5, and
        // interval is 1.5 + 2.5 = 4.0.
        assertEquals("0.6 0.1 0.8 2.5 4.0", settingsShown(settings));

        settings.findViewById(R.id.camera_setting_delay).performClick();
        // The delay is picked as 60.9 but is shown as 60.0, with the delay warning.
        ok(picked(0, 0, 60, 9));
        settings.findViewById(R.id.camera_setting_focus).performClick();
        ok(picked(0, 0, 2, 0));
        assertTrue(ShadowToast.showedToast(string(R.string.warning_delay_invalid)));
        assertTrue(ShadowToast.showedToast(string(R.string.warning_interval_invalid)));
        // Exposure is 2.0 + 0.1 + 60.0 = 62.1, and interval is 62.1 + 0.1 = 62.2, with the
        // interval warning.
        assertEquals("2.0 0.1 60.0 0.1 62.2", settingsShown(settings));
        ok(settings);

        assertEquals("62.1", text(R.id.timelapse_exposure));
        assertEquals("0.1", text(R.id.timelapse_buffer));
        assertEquals("62.2", text(R.id.timelapse_interval));
        // 300 shots × 62.2 s = 18,660 s, which is 5 h 11 min.
        assertEquals("05:11:00", text(R.id.timelapse_total_duration));
        tap(R.id.plan_move_next);
        assertEquals(1, _app.controller.received(CAMERA.focusTime(3, 2000)));
        assertEquals(1, _app.controller.received(CAMERA.exposureDelay(3, 60000)));
        assertEquals(1, _app.controller.received(CAMERA.interval(3, 62200)));
    }

    @Test
    public void cameraTestRunsUntilItsDialogsStopButton() {
        planMove();
        final int sent = sent();
        tap(R.id.timelapse_camera_test);
        assertEquals(hex(CAMERA.enableCamera(3, true), CAMERA.focusTime(3, 600), CAMERA.triggerTime(3, 100),
                CAMERA.exposureDelay(3, 800), CAMERA.interval(3, 4000), CAMERA.cameraTestMode(3, true)),
                sentSince(sent, 6));
        AlertDialog test = null;
        // Keeps the last dialog that is still showing, which is the camera test dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            test = dialog.isShowing() ? (AlertDialog) dialog : test;
        }
        assertFalse(shadowOf(test).isCancelable());

        ok(test);
        assertFalse(test.isShowing());
        // The stop button sends test mode off as the next frame after the six above.
        assertEquals(hex(CAMERA.cameraTestMode(3, false)), sentSince(sent + 6, 1));
    }

    @Test
    public void videoNextSendsTheDurationAndPingPongThenRamping() {
        planMove();
        pager().setCurrentItem(1);
        _app.idle();
        pick(R.id.video_duration, 0, 0, 30, 0);
        // A zero length is refused with a warning, and the field keeps 30 s.
        pick(R.id.video_duration, 0, 0, 0, 0);
        assertEquals(string(R.string.warning_video_length_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("00:30.0", text(R.id.video_duration));
        tap(R.id.video_pingpong);
        final int sent = sent();
        tap(R.id.plan_move_next);

        // Video turns the camera off, and accel and decel are half of the 30,000 ms travel.
        assertEquals(hex(CAMERA.enableCamera(3, false), MAIN.smsContinuousProgramMode(3, (byte) 2),
                MAIN.pingpong(3, true), MOTOR.programAccel(3, 1, 15000), MOTOR.programDecel(3, 1, 15000),
                MOTOR.programAccel(3, 2, 15000), MOTOR.programDecel(3, 2, 15000), MOTOR.programAccel(3, 3, 15000),
                MOTOR.programDecel(3, 3, 15000), MOTOR.travelShotsTravelTime(3, 1, 30000),
                MOTOR.travelShotsTravelTime(3, 2, 30000), MOTOR.travelShotsTravelTime(3, 3, 30000),
                MOTOR.autosetProgramMicrosteps(3, 1), MOTOR.autosetProgramMicrosteps(3, 2),
                MOTOR.autosetProgramMicrosteps(3, 3)), sentSince(sent, 15));
        assertTrue(_app.screen() instanceof MotorRampingFragment);
        openStatus();
        assertEquals("Video", text(R.id.status_mode));
        assertEquals("00:00:30", text(R.id.status_time_remaining));
    }

    @Test
    public void motorsThatCannotFollowTheVideoKeepThePlanWithItsMessage() {
        _app.controller.setCannotFollow(3, true);
        planMove();
        pager().setCurrentItem(1);
        _app.idle();
        tap(R.id.plan_move_next);

        assertEquals(1, _app.controller.received(MOTOR.autosetProgramMicrosteps(3, 3)));
        assertEquals(CANNOT_FOLLOW, ShadowToast.getTextOfLatestToast());
        assertTrue(_app.screen() instanceof PlanMoveFragment);
        // Motor 3's check fails, so the lead-in status is never asked for and the plan stays on
        // screen.
        assertEquals(0, _app.controller.received(MOTOR.statusLeadInShotsTime(3, 1)));
    }

    /**
     * Connected, Joystick screen, Next; then the timelapse page, Shoot-Move-Shoot and 24 fps, as
     * the screens (static in MainActivity) and the page's static fields outlive a test.
     */
    void planMove() {
        _app.launch().connect();
        tap(R.id.next);
        firstPageSms24Fps();
    }

    private void firstPageSms24Fps() {
        // Resets the page: timelapse tab, Shoot-Move-Shoot, and spinner entry 0, which the method
        // name calls 24 fps.
        pager().setCurrentItem(0);
        tap(R.id.timelapse_sms);
        ((Spinner) _app.activity.findViewById(R.id.timelapse_fps)).setSelection(0);
        _app.idle();
    }

    ViewPager pager() {
        return _app.activity.findViewById(R.id.move_view_pager);
    }

    void tap(int id) {
        _app.activity.findViewById(id).performClick();
        _app.idle();
    }

    /** Taps a field and picks hours, minutes, seconds, tenths (one digit each for frames). */
    void pick(int field, int... values) {
        tap(field);
        ok(picked(values));
    }

    /** Sets the shown dialog's pickers to hours, minutes, seconds, tenths. */
    Dialog picked(int... values) {
        // Lets the dialog opened by the tap show before the latest dialog is read. values needs at
        // least four entries.
        _app.idle();
        final Dialog picker = ShadowDialog.getLatestDialog();
        for (int i = 0; i < PICKERS.length; i++) {
            ((NumberPicker) picker.findViewById(PICKERS[i])).setValue(values[i]);
        }
        return picker;
    }

    /** What the shown picker dialog holds: hours, minutes, seconds, tenths; "-" where hidden. */
    String pickerShows() {
        final Dialog picker = ShadowDialog.getLatestDialog();
        final StringBuilder shows = new StringBuilder();
        for (int id : PICKERS) {
            final NumberPicker column = picker.findViewById(id);
            // Hidden columns show as "-", so a picker with its hour column hidden starts with "-
            // ".
            shows.append(shows.length() == 0 ? "" : " ")
                    .append(View.VISIBLE == column.getVisibility() ? Integer.toString(column.getValue()) : "-");
        }
        return shows.toString();
    }

    void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app.idle();
    }

    String text(int id) {
        return ((TextView) _app.activity.findViewById(id)).getText().toString();
    }

    String string(int id) {
        return _app.activity.getString(id);
    }

    int sent() {
        return _app.controller.receivedFrames().size();
    }

    String sentSince(int from, int count) {
        // Throws if fewer than count frames arrived after from.
        return hex(_app.controller.receivedFrames().subList(from, from + count).toArray(new byte[0][]));
    }

    static String hex(byte[]... frames) {
        final StringBuilder text = new StringBuilder();
        for (byte[] frame : frames) {
            // Every frame, including the last, ends with a newline, so expected and actual strings
            // compare frame by frame.
            text.append(ResponseParser.byteToHex(frame)).append('\n');
        }
        return text.toString();
    }

    /** The Status screen from the navigation drawer. */
    private void openStatus() {
        drawer(1);
    }

    private void drawer(int position) {
        final ListView drawer = (ListView) _app.activity.getFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // No row view is passed; the position is also used as the row id.
        drawer.performItemClick(null, position, position);
        _app.idle();
    }

    private static String settingsShown(Dialog settings) {
        final StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.camera_setting_focus, R.id.camera_setting_trigger, R.id.camera_setting_delay,
                R.id.camera_setting_buffer, R.id.camera_setting_interval}) {
            shown.append(shown.length() == 0 ? "" : " ").append(((TextView) settings.findViewById(id)).getText());
        }
        return shown.toString();
    }
}
