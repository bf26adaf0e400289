package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renmeto.dynamicperception.standin.StandInController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the Robolectric phone (see README): the host's part only. It gives the phone
 * Bluetooth LE, puts the stand-in controller in range, launches MainActivity and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // The phone binds the app's own NmxBleService, as Android would.
        System.setProperty("robolectric.bindRealServices", "true");
        StandInController.givePhoneBluetoothLe();
        final StandInController controller = new StandInController().putInRange();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        controller.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title:  " + activity.getActionBar().getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.connection_status)).getText());
        final ListView list = activity.findViewById(R.id.connection_list);
        System.out.println("Controllers found: " + list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            final android.view.View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.device_name)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.device_address)).getText());
        }
    }
}
