package com.renmeto.dynamicperception.dpnmxcontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;

import com.renmeto.dynamicperception.standin.StandInController;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * The shared launch steps of the job tests: a phone with Bluetooth LE, the stand-in controller in
 * range, MainActivity started (Connection screen scanning), then connecting to the stand-in.
 */
public final class AppHarness {
    public final StandInController controller;
    public MainActivity activity;
    private ActivityController<MainActivity> _launch;

    public AppHarness() {
        this(new StandInController());
    }

    public AppHarness(StandInController controller) {
        this.controller = controller;
    }

    public AppHarness launch() {
        // The phone binds the app's own NmxBleService, as Android would.
        System.setProperty("robolectric.bindRealServices", "true");
        StandInController.givePhoneBluetoothLe();
        controller.putInRange();
        _launch = Robolectric.buildActivity(MainActivity.class).setup();
        activity = _launch.get();
        idle();
        return this;
    }

    /** The stand-in advertises; the user taps it in the list; the exchange runs. */
    public AppHarness connect() {
        controller.advertise();
        idle();
        ListView list = activity.findViewById(R.id.connection_list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        return this;
    }

    public Fragment screen() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(milliseconds, TimeUnit.MILLISECONDS);
    }

    public void close() {
        _launch.pause().stop().destroy();
        idle();
    }
}
