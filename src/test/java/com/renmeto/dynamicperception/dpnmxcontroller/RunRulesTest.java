/*
 * Checks the rules under the run jobs using RunJobsTest's static helpers. It covers how Motor
 * Ramping turns slide percentages into shot counts and reads them back, how Status estimates
 * progress while the link is lost, and which state Status shows after prompts and navigation. Each
 * test counts the exact frames the StandInController received.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.bar;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.open;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.prefs;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.reconnectAfter;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.shown;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.slideBars;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.tap;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.text;
import static com.renmeto.dynamicperception.dpnmxcontroller.RunJobsTest.toRamping;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.NumberPicker;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.MAIN;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.MOTOR;
import com.renmeto.dynamicperception.standin.StandInController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules jobs 10 to 13 rest on: ramping percentages to counts and back, the offline estimate,
 * the Status screen's states.
 */
@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {
    /**
     * These are positions in the navigation drawer, passed to open().
     */
    private static final int STATUS = 1, JOYSTICK = 2;
    private final AppHarness _app = new AppHarness();

    @After
    public void tearDown() {
        _app.close();
    }

    // Ramping

    @Test
    public void reopenedRampingReadsTheSentCountsBackAndSendsThemAgain() {
        toRamping(_app);
        bar(_app, R.id.acceleration_start_slide).setProgress(10);
        bar(_app, R.id.deceleration_end_slide).setProgress(33);
        tap(_app, R.id.motor_ramping_next);
        // Half of 300 is 150. Lead-in is 10 % of 150 = 15, lead-out is 33 % of 150 = 49.5 cut to
        // 49, and travel is 300 − 15 − 49 = 236.
        final byte[][] slide = {MOTOR.leadInShotsTime(3, 1, 15), MOTOR.leadOutShotsTime(3, 1, 49),
                MOTOR.programAccel(3, 1, 135), MOTOR.programDecel(3, 1, 100), MOTOR.travelShotsTravelTime(3, 1, 236)};
        for (byte[] frame : slide) {
            assertEquals(1, _app.controller.received(frame));
        }

        // Lead-in 15 + travel 236 + lead-out 49 read back make the plan's 300 again.
        tap(_app, R.id.status_edit);
        _app.idleFor(100);
        // The sent counts read back as percentages give 10 and 33 again, with the other two bars
        // at 0.
        assertEquals("10 0 0 33", slideBars(_app));
        tap(_app, R.id.motor_ramping_next);
        for (byte[] frame : slide) {
            // Every frame now arrives twice, so reopening changed none of the counts.
            assertEquals(2, _app.controller.received(frame));
        }
    }

    @Test
    public void anOddTotalAddsItsUnitToTheTravelOnlyWhileItIsOdd() {
        prefs().edit().putInt("key_frames", 301).commit();
        toRamping(_app);
        tap(_app, R.id.motor_ramping_next);
        // Half of 301 is 150: twice that and the unit lost in halving.
        assertEquals(2, _app.controller.received(MOTOR.travelShotsTravelTime(3, 2, 301))); // plan, ramping

        tap(_app, R.id.status_edit);
        _app.idleFor(100);
        tap(_app, R.id.motor_ramping_plan_move);
        _app.idleFor(100);
        // Changing to an even 300 frames: the 301 count stays at 2, so the odd unit is no longer
        // added.
        frames(300);
        tap(_app, R.id.plan_move_next);
        _app.idleFor(100);
        tap(_app, R.id.motor_ramping_next);
        assertEquals(2, _app.controller.received(MOTOR.travelShotsTravelTime(3, 2, 300))); // plan, ramping
        assertEquals(2, _app.controller.received(MOTOR.travelShotsTravelTime(3, 2, 301)));
    }

    // The offline estimate

    @Test
    public void aStateReportedAfterReconnectingEndsTheEstimate() {
        reconnectAfter(_app, StandInController.RUNNING, 30000);
        _app.controller.goOutOfRange();
        _app.idleFor(3000);
        _app.controller.setRunStatus(StandInController.PAUSED); // paused on the controller meanwhile
        _app.controller.putInRange();
        // Reconnection is made from the menu instead of a fresh launch.
        shadowOf(_app.activity).clickMenuItem(R.id.menu_connect);
        _app.idle();

        assertTrue(shown(_app, R.id.status_paused));
        assertFalse(shown(_app, R.id.status_disclaimer));
        final String frames = text(_app, R.id.status_frames_shot);
        _app.idleFor(5000);
        // The frames stop advancing, so no estimate runs once the paused state has been read.
        assertEquals(frames, text(_app, R.id.status_frames_shot));
    }

    @Test
    public void aVideoWithNoShotLimitKeepsEstimatingOffline() {
        // Zero max shots means the run has no shot count at which the estimate could end.
        _app.controller.setMaxShots(0);
        _app.launch().connect();
        tap(_app, R.id.next);
        ((ViewPager) _app.activity.findViewById(R.id.move_view_pager)).setCurrentItem(1);
        _app.idle();
        tap(_app, R.id.plan_move_next);
        _app.idleFor(100);
        tap(_app, R.id.motor_ramping_next);
        tap(_app, R.id.status_start); // go to start
        tap(_app, R.id.status_start); // run
        _app.idleFor(3000);
        assertTrue(shown(_app, R.id.status_running));
        _app.controller.goOutOfRange();
        _app.idleFor(3000);

        assertTrue(shown(_app, R.id.status_disclaimer));
        // Without a shot limit the estimate never reaches an end, so the stopped state is not
        // shown.
        assertFalse(shown(_app, R.id.status_stopped));
    }

    // The Status screen's states

    @Test
    public void declinedPausePromptKeepsTheProgramRunningAndPolling() {
        reconnectAfter(_app, StandInController.RUNNING, 30000);
        tap(_app, R.id.status_pause);
        final int polls = _app.controller.received(MAIN.statusRunStatus(3));
        _app.idleFor(3000);
        assertEquals(polls, _app.controller.received(MAIN.statusRunStatus(3))); // held while asked

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        _app.idleFor(1000);
        assertEquals(polls + 1, _app.controller.received(MAIN.statusRunStatus(3)));
        assertEquals(0, _app.controller.received(MAIN.pause(3)));
        assertTrue(shown(_app, R.id.status_running));
    }

    @Test
    public void reopenedStatusScreenShowsTheRecordedState() {
        reconnectAfter(_app, StandInController.PAUSED, 30000);
        open(_app, JOYSTICK);
        // Leaving Status and opening it again must restore the paused state from what was
        // recorded, not from a fresh run.
        open(_app, STATUS);

        assertTrue(shown(_app, R.id.status_paused));
        assertFalse(shown(_app, R.id.status_stopped));
    }

    /** Sets the plan's frames in its number picker, one digit a wheel. */
    private void frames(int frames) {
        // Only values from 0 to 9999 fit the four wheels. For 300, the wheels get 300/1000%10 = 0,
        // 300/100%10 = 3, 300/10%10 = 0 and 300%10 = 0.
        tap(_app, R.id.timelapse_frames);
        final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        final int[] wheels = {R.id.number_hour, R.id.number_minute, R.id.number_second, R.id.number_tenth};
        for (int i = 0; i < 4; i++) {
            ((NumberPicker) picker.findViewById(wheels[i])).setValue(frames / (int) Math.pow(10, 3 - i) % 10);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        _app.idle();
    }
}
