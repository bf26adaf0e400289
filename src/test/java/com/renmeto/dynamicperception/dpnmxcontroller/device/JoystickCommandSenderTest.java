/*
 * Tests JoystickCommandSender's pacing with an NmxBleService subclass that records each command's
 * hex and its offset in ms from _start, which setUp sets. It then checks JoystickFragment's stick,
 * slide and preference rules by counting the frames the harness's controller receives while a
 * gesture is held. freshProcess() runs before and after each test so that state left by one test
 * does not reach the next. The pacing tests never launch the app, so tearDown closes the harness
 * only when an activity exists.
 */
package com.renmeto.dynamicperception.dpnmxcontroller.device;

import static com.renmeto.dynamicperception.dpnmxcontroller.JoystickJobsTest.hex;
import static com.renmeto.dynamicperception.dpnmxcontroller.JoystickJobsTest.slide;
import static com.renmeto.dynamicperception.dpnmxcontroller.JoystickJobsTest.speed;
import static com.renmeto.dynamicperception.dpnmxcontroller.JoystickJobsTest.stick;
import static com.renmeto.dynamicperception.dpnmxcontroller.JoystickJobsTest.stop;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.renmeto.dynamicperception.dpnmxcontroller.AppHarness;
import com.renmeto.dynamicperception.dpnmxcontroller.JoystickJobsTest;
import com.renmeto.dynamicperception.dpnmxcontroller.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * JoystickCommandSender's pacing (on a service that records each frame with its time), then
 * JoystickFragment's rules as the stand-in controller receives them while the control is held.
 */
@RunWith(RobolectricTestRunner.class)
public class JoystickCommandSenderTest {
    private final List<String> _recorded = new ArrayList<>();
    private final AppHarness _app = new AppHarness();
    private long _start;

    /**
     * Recording replaces sending, so the list holds each frame with its simulated send time.
     */
    private final NmxBleService _recorder = new NmxBleService() {
        @Override
        public void sendCommand(byte[] command) {
            _recorded.add((SystemClock.uptimeMillis() - _start) + " " + hex(command));
        }
    };

    @Before
    public void setUp() {
        JoystickJobsTest.freshProcess();
        _start = SystemClock.uptimeMillis();
    }

    @After
    public void tearDown() {
        if (null != _app.activity) {
            // A second of idle lets the queued frames and the stops drain before the close.
            _app.idleFor(1000);
            _app.close();
        }
        JoystickJobsTest.freshProcess();
    }

    // Pacing

    @Test
    public void atMostOneFrameEvery100MsAndANewerSpeedReplacesTheQueuedOne() {
        // The first speed goes out at once. The pan queue keeps only its newest value: 200 is
        // replaced by 400. The axes then go out 100 ms apart: pan, tilt, slide.
        final JoystickCommandSender sender = JoystickCommandSender.getInstance(_recorder);
        sender.panSpeed(speed(2, 100));
        sender.panSpeed(speed(2, 200));
        sender.tiltSpeed(speed(3, 300));
        sender.panSpeed(speed(2, 400));
        sender.slideSpeed(speed(1, 500));
        // At 99 ms only the frame sent at 0 has gone out.
        _app.idleFor(99);
        assertEquals(List.of("0 " + hex(speed(2, 100))), _recorded);
        _app.idleFor(1000);
        assertEquals(List.of("0 " + hex(speed(2, 100)), "100 " + hex(speed(2, 400)), "200 " + hex(speed(3, 300)),
                "300 " + hex(speed(1, 500))), _recorded);
    }

    @Test
    public void aStopGoesOutTwiceAndDropsTheQueuedSpeedOfItsAxis() {
        final JoystickCommandSender sender = JoystickCommandSender.getInstance(_recorder);
        sender.tiltSpeed(speed(3, 100));
        sender.panSpeed(speed(2, 200));
        sender.tiltSpeed(speed(3, 300));
        sender.slideSpeed(speed(1, 400));
        // The stop replaces tilt's queued 300, and slide's stop drops the queued 400. Each stop
        // then goes out on two slots in a row.
        sender.tiltStop(stop(3));
        sender.slideStop(stop(1));
        _app.idleFor(1000);
        assertEquals(List.of("0 " + hex(speed(3, 100)), "100 " + hex(speed(2, 200)), "200 " + hex(stop(3)),
                "300 " + hex(stop(3)), "400 " + hex(stop(1)), "500 " + hex(stop(1))), _recorded);
    }

    // JoystickFragment's rules

    @Test
    public void theDeadZoneStopsAnAxisAndSensitivityScalesStickAndSlide() {
        preferences().putInt("key_sensitivity", 50).commit();
        _app.launch().connect();
        final View joystick = _app.activity.findViewById(R.id.joystick);
        // At sensitivity 50, pan 80 gives 2000 and tilt −5 lies inside the dead zone, so tilt is
        // stopped, twice.
        assertHeld(() -> stick(joystick, MotionEvent.ACTION_DOWN, 80, -5), speed(2, 2000), stop(3), stop(3));
        // One step further, −6 leaves the dead zone: −6 × 25 = −150, the same factor as pan's 80 ×
        // 25 = 2000.
        assertHeld(() -> stick(joystick, MotionEvent.ACTION_MOVE, 80, -6), speed(2, 2000), speed(3, -150));
        stick(joystick, MotionEvent.ACTION_UP, 80, -6);
        _app.idleFor(1000);
        assertHeld(() -> slide(_app.activity.findViewById(R.id.slide_progress), 25), speed(1, 1250));
        slide(_app.activity.findViewById(R.id.slide_progress), -1);
    }

    @Test
    public void theDominantAxisLockMovesOnlyTheLargerAxisAndPanOnATie() {
        preferences().putBoolean("key_lock_dominant_axis", true).commit();
        _app.launch().connect();
        assertEquals(View.VISIBLE, _app.activity.findViewById(R.id.joystick_lock_dominant_axis_icon).getVisibility());
        final View joystick = _app.activity.findViewById(R.id.joystick);
        // Here the factor is 50. The tilt offset 60 is larger, so pan stops and tilt gets 60 × 50
        // = 3000.
        assertHeld(() -> stick(joystick, MotionEvent.ACTION_DOWN, 30, 60), stop(2), stop(2), speed(3, 3000));
        // On the tie of −40 against 40, pan wins with −2000, and tilt stops.
        assertHeld(() -> stick(joystick, MotionEvent.ACTION_MOVE, -40, 40), speed(2, -2000), stop(3), stop(3));
        stick(joystick, MotionEvent.ACTION_UP, -40, 40);
    }

    @Test
    public void invertAndDisableApplyToTheirOwnMotorOnly() {
        preferences().putBoolean("key_invert_1", true).putBoolean("key_invert_2", true).commit();
        _app.launch().connect();
        final View joystick = _app.activity.findViewById(R.id.joystick);
        final SeekBar slide = _app.activity.findViewById(R.id.slide_progress);
        // Pan 60 gives −3000 because motor 2 is inverted. Tilt 40 on motor 3 keeps its sign,
        // giving 2000.
        assertHeld(() -> stick(joystick, MotionEvent.ACTION_DOWN, 60, 40), speed(2, -3000), speed(3, 2000));
        stick(joystick, MotionEvent.ACTION_UP, 60, 40);
        _app.idleFor(1000);
        assertHeld(() -> slide(slide, 75), speed(1, 2500));
        slide(slide, -1);
        _app.idleFor(1000);

        _app.activity.setDisabled(1, true);
        _app.activity.setDisabled(3, true);
        // The disabled tilt motor gets stops instead of 2000, while pan is unchanged.
        assertHeld(() -> stick(joystick, MotionEvent.ACTION_DOWN, 60, 40), speed(2, -3000), stop(3), stop(3));
        stick(joystick, MotionEvent.ACTION_UP, 60, 40);
        _app.idleFor(1000);
        final int mark = _app.controller.receivedFrames().size();
        slide(slide, 75);
        _app.idleFor(500);
        // Disabling motor 1 means the slide sends nothing at all.
        assertEquals(mark, _app.controller.receivedFrames().size());
        slide(slide, -1);
    }

    private static android.content.SharedPreferences.Editor preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * The gesture, then the frames the stand-in receives while the control is held, up to the
     * first watchdog.
     */
    private void assertHeld(Runnable gesture, byte[]... expected) {
        // The mark keeps frames received earlier out of the comparison.
        final int mark = _app.controller.receivedFrames().size();
        gesture.run();
        // The wait allows 100 ms for each expected frame plus one more slot for the watchdog,
        // since frames go out 100 ms apart.
        _app.idleFor(100 * expected.length + 100);
        final List<String> frames = new ArrayList<>();
        for (byte[] frame : _app.controller.receivedFrames().subList(mark, _app.controller.receivedFrames().size())) {
            frames.add(hex(frame));
        }
        final List<String> wanted = new ArrayList<>();
        for (byte[] frame : expected) {
            wanted.add(hex(frame));
        }
        wanted.add(hex(JoystickJobsTest.WATCHDOG));
        // Only as many frames as expected are compared, so later watchdogs or stops do not fail
        // the test.
        assertEquals(wanted, frames.subList(0, Math.min(frames.size(), wanted.size())));
    }
}
