package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Plain stand-in for the analytics service's entry point, which no registry serves: it hands out
 * trackers that report nowhere. Only the members the app calls.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics INSTANCE;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new GoogleAnalytics();
        }
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
