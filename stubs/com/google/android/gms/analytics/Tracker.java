// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics, Play services, not a plain
// jar): each hit it is sent, with the current screen name added, is logged and kept in memory.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private static final String TAG = "GATracker";
	/** Hit key of the screen name. */
	static final String KEY_SCREEN_NAME = "&cd";

	private final String mName;
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
	private String mScreenName;
	private boolean mAdvertisingIdCollection;

	Tracker(String name) {
		mName = name;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		mAdvertisingIdCollection = enabled;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (mScreenName != null && !hit.containsKey(KEY_SCREEN_NAME)) {
			hit.put(KEY_SCREEN_NAME, mScreenName);
		}
		synchronized (mHits) {
			mHits.add(Collections.unmodifiableMap(hit));
		}
		Log.i(TAG, mName + " hit " + hit + (mAdvertisingIdCollection ? " (advertising id collection on)" : ""));
	}

	/**
	 * The hits sent so far, oldest first.
	 */
	public List<Map<String, String>> getHits() {
		synchronized (mHits) {
			return new ArrayList<Map<String, String>>(mHits);
		}
	}
}
