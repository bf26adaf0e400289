package com.renmeto.dynamicperception.dpnmxcontroller;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This is the entry point for the application.
 */
public class DPApplication extends Application {
	// The following line should be changed to include the correct property id.
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize/construct tracker.
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID);
		// From application start, this tracker reports uncaught exceptions, collects the
		// advertising ID and records activity screen views.
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}
}
