/*
 * Drives the timelapse plan page through a PlanMoveJobsTest instance used as a screen driver. Each
 * test opens the page with planMove(), sets values through the number-picker dialogs with pick(),
 * tap() and ok(), and then reads back the shown fields, the latest toast and the frames the
 * controller received. The driver's state lasts for one test, and tearDown releases it. The
 * defaults these tests start from are 300 frames at a 4 s interval and 24 fps.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.CAMERA;
import com.renmeto.dynamicperception.dpnmxcontroller.device.NmxCommands.MAIN;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The timelapse page's rules: exposure and interval limits, the duration / frames / video length
 * relations through each picker mode, and the refusals; on the stand-in, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanTimelapseRulesTest {
    /**
     * The driver's own test methods are not run from here; only its helpers and its _app harness
     * are used.
     */
    private final PlanMoveJobsTest _screen = new PlanMoveJobsTest();

    @After
    public void tearDown() {
        _screen.tearDown();
    }

    @Test
    public void exposureIsHeldFrom300msTo40sAndSplitIntoFocusTriggerAndDelay() {
        _screen.planMove();
        // The four wheel values 0, 0, 40, 9 ask for 40.9 s, which is over the limit. The exposure
        // is clamped to 40.0, and the interval becomes 40.0 + 0.1 buffer = 40.1.
        _screen.pick(R.id.timelapse_exposure, 0, 0, 40, 9);
        assertEquals(_screen.string(R.string.warning_exposure_too_large), ShadowToast.getTextOfLatestToast());
        assertShown("40.0", "0.1", "40.1");

        // An asked 0.2 s is raised to 0.3 s. The interval stays at 40.1, so the buffer absorbs the
        // change: 40.1 − 0.3 = 39.8.
        _screen.pick(R.id.timelapse_exposure, 0, 0, 0, 2);
        assertEquals(_screen.string(R.string.warning_exposure_too_small), ShadowToast.getTextOfLatestToast());
        assertShown("0.3", "39.8", "40.1");

        // The count is taken before the tap so that only the camera test's frames are compared. A
        // 0.3 s exposure is sent as three 100 ms parts, and the interval is sent as 40100 ms.
        final int sent = _screen.sent();
        _screen.tap(R.id.timelapse_camera_test);
        assertEquals(PlanMoveJobsTest.hex(CAMERA.focusTime(3, 100), CAMERA.triggerTime(3, 100),
                CAMERA.exposureDelay(3, 100), CAMERA.interval(3, 40100)), _screen.sentSince(sent + 1, 4));
    }

    @Test
    public void intervalIsKeptAtExposurePlus100msWithItsWarning() {
        _screen.planMove();
        _screen.tap(R.id.timelapse_interval);
        // The picker opens on the current 4.0 s interval, with its two leading wheels unused.
        assertEquals("- - 4 0", _screen.pickerShows());
        // Asking for 1.0 s is below the current exposure plus 0.1, so the interval is raised to
        // 1.5 + 0.1 = 1.6.
        _screen.ok(_screen.picked(0, 0, 1, 0));

        assertEquals(_screen.string(R.string.warning_interval_invalid), ShadowToast.getTextOfLatestToast());
        assertShown("1.5", "0.1", "1.6");
        // The 300 frames at 1.6 s give 480 s, which is 8 minutes.
        assertEquals("00:08:00", _screen.text(R.id.timelapse_total_duration));
    }

    @Test
    public void durationFramesAndVideoLengthFollowEachOther() {
        _screen.planMove();
        _screen.tap(R.id.timelapse_total_duration);
        assertEquals("0 20 0 -", _screen.pickerShows());
        // One hour at 4 s gives 3600 / 4 = 900 frames, and 900 / 24 fps = 37.5 s of video.
        _screen.ok(_screen.picked(1, 0, 0, 0));
        assertFollowing("01:00:00", "900", "00:37.5");

        _screen.tap(R.id.timelapse_frames);
        assertEquals("0 9 0 0", _screen.pickerShows());
        _screen.ok(_screen.picked(1, 0, 0, 0));
        // 1000 frames × 4 s = 4000 s, shown as 01:06:40. The video length 1000 / 24 = 41.66 s is
        // cut to a tenth, not rounded.
        assertFollowing("01:06:40", "1000", "00:41.6");

        _screen.tap(R.id.timelapse_video_length);
        assertEquals("- 0 41 6", _screen.pickerShows());
        // A 10 s video at 24 fps needs 240 frames, and 240 × 4 s = 960 s, shown as 00:16:00.
        _screen.ok(_screen.picked(0, 0, 10, 0));
        assertFollowing("00:16:00", "240", "00:10.0");
        assertEquals("00:10.0", _screen.text(R.id.video_duration));
    }

    @Test
    public void theFrameRateChangesOnlyTheVideoLengthAndIsSentAsTheControllersCode() {
        _screen.planMove();
        ((Spinner) _screen._app.activity.findViewById(R.id.timelapse_fps)).setSelection(2);
        _screen._app.idle();
        // Only the video length moves: 300 frames / 12.0 s means the spinner's third entry is 25
        // fps.
        assertFollowing("00:20:00", "300", "00:12.0");

        _screen.tap(R.id.plan_move_next);
        // The byte sent to the controller is the spinner position 2, not the rate itself.
        assertEquals(1, _screen._app.controller.received(MAIN.setFps(3, (byte) 2)));
    }

    @Test
    public void zeroDurationFramesOrVideoLengthIsRefusedWithItsWarning() {
        _screen.planMove();
        _screen.pick(R.id.timelapse_total_duration, 0, 0, 0, 0);
        assertEquals(_screen.string(R.string.warning_total_duration_invalid), ShadowToast.getTextOfLatestToast());
        // Each refused zero leaves the defaults as they were: 300 / 24 = 12.5 s.
        assertFollowing("00:20:00", "300", "00:12.5");

        _screen.pick(R.id.timelapse_frames, 0, 0, 0, 0);
        assertEquals(_screen.string(R.string.warning_frames_invalid), ShadowToast.getTextOfLatestToast());
        assertFollowing("00:20:00", "300", "00:12.5");

        _screen.pick(R.id.timelapse_video_length, 0, 0, 0, 0);
        assertEquals(_screen.string(R.string.warning_video_length_invalid), ShadowToast.getTextOfLatestToast());
        assertFollowing("00:20:00", "300", "00:12.5");
    }

    @Test
    public void aDurationShorterThanOneIntervalLeavesNoFramesAndNoVideoToSend() {
        _screen.planMove();
        _screen.pick(R.id.timelapse_total_duration, 0, 0, 3, 0);
        // A 3 s duration is shorter than the 4 s interval, so it yields 0 frames and no video.
        assertFollowing("00:00:03", "0", "00:00.0");

        _screen.pager().setCurrentItem(1);
        _screen._app.idle();
        final int sent = _screen.sent();
        _screen.tap(R.id.plan_move_next);
        assertEquals("Duration is not set correctly.", ShadowToast.getTextOfLatestToast());
        // The refusal sends nothing and leaves the app on the plan screen.
        assertEquals(sent, _screen.sent());
        assertTrue(_screen._app.screen() instanceof PlanMoveFragment);
    }

    private void assertShown(String exposure, String buffer, String interval) {
        assertEquals(exposure, _screen.text(R.id.timelapse_exposure));
        assertEquals(buffer, _screen.text(R.id.timelapse_buffer));
        assertEquals(interval, _screen.text(R.id.timelapse_interval));
    }

    private void assertFollowing(String duration, String frames, String videoLength) {
        assertEquals(duration, _screen.text(R.id.timelapse_total_duration));
        assertEquals(frames, _screen.text(R.id.timelapse_frames));
        assertEquals(videoLength, _screen.text(R.id.timelapse_video_length));
    }
}
