package com.google.android.gms.analytics;

/**
 * Plain stand-in for the analytics service's tracker: it takes the app's settings and reports
 * nothing. Only the members the app calls.
 */
public final class Tracker {

    Tracker(String trackingId) {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
