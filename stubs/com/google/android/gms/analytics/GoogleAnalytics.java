// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics, Play services, not a
// plain jar): hands out Trackers that keep and log their hits on the device; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final Context mContext;

	private GoogleAnalytics(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics(context);
		}
		return sInstance;
	}

	/**
	 * A tracker named after its configuration resource.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker(mContext.getResources().getResourceEntryName(configResId));
	}
}
