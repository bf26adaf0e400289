package com.google.android.gms.analytics;

/**
 * Plain stand-in for the analytics service's tracker: it keeps the settings it is given and sends
 * nothing. Only the members the app calls.
 */
public final class Tracker {

    private final String _trackingId;
    private boolean _exceptionReporting;
    private boolean _advertisingIdCollection;
    private boolean _autoActivityTracking;

    Tracker(String trackingId) {
        _trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
        _exceptionReporting = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        _advertisingIdCollection = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        _autoActivityTracking = enable;
    }
}
