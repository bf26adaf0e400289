/*
 * Creates MainActivity with only create() and checks that it shows the not-supported toast and is
 * already finishing.
 */
package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 1's error path: a phone without Bluetooth LE. (The start itself: ConnectionJobsTest.) */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withoutBluetoothLeTheAppSaysSoAndCloses() {
        final ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).create();

        assertEquals(launch.get().getString(R.string.error_ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(launch.get().isFinishing());
        // The activity is destroyed here because it was never run through the rest of its
        // lifecycle.
        launch.destroy();
    }
}
