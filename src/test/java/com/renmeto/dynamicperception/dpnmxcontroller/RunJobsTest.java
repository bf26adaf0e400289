/*
 * Runs the run-side jobs through AppHarness and its StandInController. Each test launches and
 * connects the app, then walks Joystick, Plan Move and Motor Ramping to Status with the static
 * helpers at the end of the file. It checks the screen's state together with how many times the
 * controller received each exact command frame. Time passes only through idle() and idleFor(), so
 * polling, the 3 s checks and the offline estimate advance in simulated milliseconds. RunRulesTest
 * imports the same helpers, so changing how they navigate changes both classes.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxBleService;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.CAMERA;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.MAIN;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.MOTOR;
import com.renmeto.dynamicperception.dpnmxcontroller.device.ResponseParser;
import com.renmeto.dynamicperception.standin.StandInController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Jobs 10 to 14 from the app's start on the stand-in: motor ramping, running the program,
 * reconnecting to a running or paused program, the lost link, communication errors.
 */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {
    /**
     * Compared verbatim with the toasts shown, so any change to the app's wording must be made
     * here too.
     */
    private static final String INVALID_RESPONSE =
            "Invalid response from controller. Please try connecting again or restarting the controller.";
    private static final String COMMUNICATION_ERROR = "We've encountered an error in communicating with the controller."
            + " Please try restarting the app and/or the controller.";
    private final AppHarness _app = new AppHarness();

    @After
    public void tearDown() {
        _app.close();
    }

    @Test
    public void motorRampingReadsThePlanRestoresTheBarsAndSendsTheRamps() {
        // Seeded before launch so that the ramping screen's bars start from stored percentages
        // instead of defaults.
        prefs().edit().putInt(NmxBleService.RESPONSE_LEAD_IN_SLIDE, 20)
                .putInt(NmxBleService.RESPONSE_ACCELERATION_SLIDE, 30)
                .putInt(NmxBleService.RESPONSE_DECELERATION_SLIDE, 10)
                .putInt(NmxBleService.RESPONSE_LEAD_OUT_SLIDE, 40).commit();
        toRamping(_app);
        // Each of the three motors is asked once for its lead-in, lead-out and travel counts on
        // opening.
        for (int motor = 1; motor <= 3; motor++) {
            assertEquals(1, _app.controller.received(MOTOR.statusLeadInShotsTime(3, motor)));
            assertEquals(1, _app.controller.received(MOTOR.statusLeadOutShotsTime(3, motor)));
            assertEquals(1, _app.controller.received(MOTOR.statusTravelShotsTravelTime(3, motor)));
        }
        assertEquals("20 30 10 40", slideBars(_app));

        bar(_app, R.id.acceleration_end_slide).setProgress(90);
        // Raising acceleration end to 90 pulls acceleration start from 20 down to 10, so that pair
        // sums to 100.
        assertEquals("10 90 10 40", slideBars(_app));
        tap(_app, R.id.motor_ramping_next);

        // The plan's 300 frames: half is 150, lead-in 10 % and lead-out 40 % of it, each ramp
        // what its pair leaves, the travel the rest.
        for (byte[] frame : new byte[][]{MOTOR.leadInShotsTime(3, 1, 15), MOTOR.leadOutShotsTime(3, 1, 60),
                MOTOR.programAccel(3, 1, 0), MOTOR.programDecel(3, 1, 75), MOTOR.travelShotsTravelTime(3, 1, 225),
                MOTOR.leadInShotsTime(3, 3, 0), MOTOR.leadOutShotsTime(3, 3, 0)}) {
            // The hex is the failure message, so a missing frame names itself.
            assertEquals(ResponseParser.byteToHex(frame), 1, _app.controller.received(frame));
        }
        assertTrue(_app.screen() instanceof StatusFragment);
        // The moved bar's value is stored back under the same key that seeded it.
        assertEquals(90, prefs().getInt(NmxBleService.RESPONSE_ACCELERATION_SLIDE, 0));
    }

    @Test
    public void aMotorThatCannotFollowBringsItsMessage() {
        toRamping(_app);
        _app.controller.setCannotFollow(2, true);
        tap(_app, R.id.motor_ramping_next);

        assertEquals("Invalid Pan Ramping, motors can't move fast enough", ShadowToast.getTextOfLatestToast());
        assertTrue(_app.screen() instanceof MotorRampingFragment);
        assertEquals(0, _app.controller.received(MOTOR.leadInShotsTime(3, 3, 0)));
    }

    @Test
    public void runGoesToStartRunsPollsPausesResumesAndCompletes() {
        prefs().edit().putInt("key_frames", 10).commit(); // 10 frames at 4 s: 40 s
        toStatus(_app);
        assertEquals("Shoot-Move-Shoot", text(_app, R.id.status_mode));
        assertEquals("Go to Start", text(_app, R.id.status_start));

        tap(_app, R.id.status_start);
        assertEquals(1, _app.controller.received(MAIN.sendAllMotorsToProgramStart(3)));
        // These counts run from the moment the Go to Start tap was made.
        assertEquals(3, _app.controller.received(MOTOR.statusMotorRunning(3, 1))); // moving twice
        assertEquals("Run Program", text(_app, R.id.status_start));

        tap(_app, R.id.status_start);
        assertEquals(1, _app.controller.received(MAIN.start(3)));
        assertTrue(shown(_app, R.id.status_running));
        for (int second = 1; second <= 9; second++) {
            _app.idleFor(1000);
            // The count rises by exactly one each simulated second, so polling is once a second.
            assertEquals(1 + second, _app.controller.received(MAIN.statusRunStatus(3))); // after the Initializer's
        }
        assertEquals(22, bar(_app, R.id.status_percentage).getProgress());
        assertEquals("00:00:30", text(_app, R.id.status_time_remaining));
        assertEquals("2", text(_app, R.id.status_frames_shot));
        // Two frames at 24 fps make 0.083 s, which is cut to 00:00.0; the completed run's 10
        // frames likewise give 0.416, shown as 00:00.4.
        assertEquals("00:00.0", text(_app, R.id.status_video_length));

        tap(_app, R.id.status_pause);
        final AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pause the program?", shadowOf(prompt).getMessage().toString());
        // Pause is sent only after the prompt is confirmed, not on the tap itself.
        assertEquals(0, _app.controller.received(MAIN.pause(3)));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app.idle();
        assertEquals(1, _app.controller.received(MAIN.pause(3)));
        assertTrue(shown(_app, R.id.status_paused));
        final int polls = _app.controller.received(MAIN.statusRunStatus(3));
        _app.idleFor(5000);
        // No polls at all during 5 s paused: polling stops while paused.
        assertEquals(polls, _app.controller.received(MAIN.statusRunStatus(3)));

        tap(_app, R.id.status_resume);
        // Resume sends start again, which makes two in all.
        assertEquals(2, _app.controller.received(MAIN.start(3)));
        assertTrue(shown(_app, R.id.status_running));
        // 35 s more, together with the 9 s already run, covers the rest of the 40 s program.
        _app.idleFor(35000);
        assertEquals(100, bar(_app, R.id.status_percentage).getProgress());
        assertEquals("0", text(_app, R.id.status_time_remaining));
        assertEquals("10", text(_app, R.id.status_frames_shot));
        assertEquals("00:00.4", text(_app, R.id.status_video_length));
        assertTrue(shown(_app, R.id.status_stopped)); // the completed program offers Edit | Go to Start
        assertFalse(shown(_app, R.id.status_running));
        assertEquals("Go to Start", text(_app, R.id.status_start));
    }

    @Test
    public void reconnectingToARunningProgramOpensStatusAndPolls() {
        reconnectAfter(_app, StandInController.RUNNING, 30000);
        assertTrue(_app.screen() instanceof StatusFragment);
        for (byte[] frame : new byte[][]{MAIN.statusSmsContinuousProgramMode(3), CAMERA.statusMaxShots(3),
                MAIN.statusProgramPercentComplete(3), MAIN.statusTotalProgramRunTime(3), MAIN.statusRunTime(3),
                MAIN.statusFps(3), CAMERA.statusCurrentShots(3)}) {
            assertEquals(1, _app.controller.received(frame));
        }
        assertTrue(shown(_app, R.id.status_running));
        // 30 of the 300 shots is 10 %, and 30 / 24 fps = 1.25 s is shown as 00:01.2.
        assertEquals(10, bar(_app, R.id.status_percentage).getProgress());
        assertEquals("00:04:29", text(_app, R.id.status_time_remaining));
        assertEquals("30", text(_app, R.id.status_frames_shot));
        assertEquals("00:01.2", text(_app, R.id.status_video_length));

        _app.idleFor(1000);
        // One more poll after a second, following the single poll made on connecting.
        assertEquals(2, _app.controller.received(MAIN.statusRunStatus(3)));
        assertEquals("31", text(_app, R.id.status_frames_shot));
    }

    @Test
    public void reconnectingToAPausedProgramShowsItPausedAndStopEndsIt() {
        reconnectAfter(_app, StandInController.PAUSED, 30000);
        assertTrue(_app.screen() instanceof StatusFragment);
        assertTrue(shown(_app, R.id.status_paused));
        assertFalse(shown(_app, R.id.status_running));
        assertEquals("30", text(_app, R.id.status_frames_shot));
        _app.idleFor(5000);
        assertEquals(1, _app.controller.received(MAIN.statusRunStatus(3))); // the Initializer's only

        tap(_app, R.id.status_stop);
        assertEquals(1, _app.controller.received(MAIN.stop(3)));
        assertTrue(shown(_app, R.id.status_stopped));
        assertEquals("Go to Start", text(_app, R.id.status_start));
    }

    @Test
    public void lostLinkWhileRunningKeepsEstimatingToTheEnd() {
        reconnectAfter(_app, StandInController.RUNNING, 290000);
        // Going out of range stops replies; from then on the Status figures come from the app's
        // own estimate.
        _app.controller.goOutOfRange();
        _app.idle();
        assertTrue(shown(_app, R.id.status_disclaimer));
        assertFalse(shown(_app, R.id.status_running));

        _app.idleFor(5000);
        assertEquals("295", text(_app, R.id.status_frames_shot));
        assertEquals("00:00:04", text(_app, R.id.status_time_remaining));
        assertEquals(97, bar(_app, R.id.status_percentage).getProgress());

        _app.idleFor(6000); // just past the estimate's end
        assertEquals(100, bar(_app, R.id.status_percentage).getProgress());
        assertEquals("300", text(_app, R.id.status_frames_shot));
        assertEquals("00:00:00", text(_app, R.id.status_time_remaining));
        assertFalse(shown(_app, R.id.status_disclaimer));
        assertTrue(shown(_app, R.id.status_stopped));

        _app.idleFor(10000); // and the end stays
        assertFalse(shown(_app, R.id.status_disclaimer));
        assertEquals(100, bar(_app, R.id.status_percentage).getProgress());
    }

    @Test
    public void errorCodeAndGarbledReplyAreResentAndLogged() throws Exception {
        toRamping(_app);
        final byte[] leadIn = MOTOR.leadInShotsTime(3, 1, 0);
        // Only the next reply is replaced by a parse error; the command is sent again at once and
        // then succeeds.
        _app.controller.replaceNextReplies(StandInController.PARSE_ERROR, 1);
        tap(_app, R.id.motor_ramping_next);
        assertEquals(2, _app.controller.received(leadIn)); // resent at once
        assertTrue(_app.screen() instanceof StatusFragment);

        tap(_app, R.id.status_edit);
        _app.idleFor(100);
        // A garbled reply is not resent at once, unlike the error code above; the resend waits for
        // the 3 s check.
        _app.controller.replaceNextReplies(StandInController.GARBAGE, 1);
        tap(_app, R.id.motor_ramping_next);
        assertEquals(3, _app.controller.received(leadIn));
        _app.idleFor(3000); // the throbber's check
        assertEquals(4, _app.controller.received(leadIn));
        assertTrue(_app.screen() instanceof StatusFragment);
        assertTrue(_app.controller.isConnected());

        // The app's log file is named log in the files directory. Each of its entries is prefixed
        // with the class that wrote it.
        final String log = new String(Files.readAllBytes(
                new File(_app.activity.getFilesDir(), "log").toPath()), "UTF-8");
        assertTrue(log.contains("NmxBleService:sent: " + ResponseParser.byteToHex(leadIn)));
        assertTrue(log.contains("ResponseParser:Parse error"));
        assertTrue(log.contains("NmxBleService:resent: " + ResponseParser.byteToHex(leadIn)));
    }

    @Test
    public void repeatedErrorCodesDropTheConnectionWithItsMessage() {
        toRamping(_app);
        // Five error replies in a row produce five sends of the same frame. Then the link drops,
        // the toast shows, and the app returns to ConnectionFragment.
        _app.controller.replaceNextReplies(StandInController.COMMUNICATION_ERROR, 5);
        tap(_app, R.id.motor_ramping_next);

        assertEquals(5, _app.controller.received(MOTOR.leadInShotsTime(3, 1, 0)));
        assertFalse(_app.controller.isConnected());
        assertTrue(ShadowToast.showedToast(INVALID_RESPONSE));
        assertTrue(_app.screen() instanceof ConnectionFragment);
    }

    @Test
    public void aSecondFailedThrobberCheckDropsTheConnectionWithItsMessage() {
        toRamping(_app);
        // With two garbled replies, the first 3 s check resends the frame and the second check
        // drops the link.
        _app.controller.replaceNextReplies(StandInController.GARBAGE, 2);
        tap(_app, R.id.motor_ramping_next);
        _app.idleFor(3000);
        assertTrue(_app.controller.isConnected());
        _app.idleFor(3000);

        assertEquals(2, _app.controller.received(MOTOR.leadInShotsTime(3, 1, 0)));
        assertFalse(_app.controller.isConnected());
        assertTrue(ShadowToast.showedToast(COMMUNICATION_ERROR));
    }

    // The steps the tests share.

    static SharedPreferences prefs() {
        // This is the default preference store of the Robolectric application, the same store that
        // tests seed before launch.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Connect, Next on Joystick, an SMS plan at 24 fps sent by Next on Plan Move: Motor Ramping, laid out. */
    static void toRamping(AppHarness app) {
        // Launch must come before connect, because each helper below reads the harness's activity.
        app.launch().connect();
        tap(app, R.id.next);
        ((RadioButton) app.activity.findViewById(R.id.timelapse_sms)).setChecked(true);
        ((Spinner) app.activity.findViewById(R.id.timelapse_fps)).setSelection(0);
        tap(app, R.id.plan_move_next);
        app.idleFor(100);
    }

    static void toStatus(AppHarness app) {
        toRamping(app);
        tap(app, R.id.motor_ramping_next);
    }

    /** The stand-in's program (300 shots at 1 s) runs for a while, then the app connects. */
    static void reconnectAfter(AppHarness app, int runStatus, long milliseconds) {
        // The program is set running first so the controller counts shots during the wait. The
        // requested state is then applied just before the app connects, so the app finds that
        // state.
        app.controller.setRunStatus(StandInController.RUNNING);
        app.idleFor(milliseconds);
        app.controller.setRunStatus(runStatus);
        app.launch().connect();
    }

    /** A pick in the navigation drawer. */
    static void open(AppHarness app, int position) {
        final ListView drawer = (ListView) app.activity.getFragmentManager()
                .findFragmentById(R.id.navigation_drawer).getView();
        // The drawer fragment's view is used as the ListView, and the position doubles as the item
        // id.
        drawer.performItemClick(null, position, position);
        app.idle();
    }

    static void tap(AppHarness app, int id) {
        app.activity.findViewById(id).performClick();
        // Each tap is followed by idle so that the work the click posts has run before anything is
        // asserted.
        app.idle();
    }

    static String text(AppHarness app, int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    static boolean shown(AppHarness app, int id) {
        // Only VISIBLE counts as shown, so both INVISIBLE and GONE read as false.
        return View.VISIBLE == app.activity.findViewById(id).getVisibility();
    }

    static SeekBar bar(AppHarness app, int id) {
        return app.activity.findViewById(id);
    }

    /** Slide: acceleration start and end, deceleration start and end. */
    static String slideBars(AppHarness app) {
        return bar(app, R.id.acceleration_start_slide).getProgress() + " "
                + bar(app, R.id.acceleration_end_slide).getProgress() + " "
                + bar(app, R.id.deceleration_start_slide).getProgress() + " "
                + bar(app, R.id.deceleration_end_slide).getProgress();
    }
}
