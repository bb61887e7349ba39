package tw.com.valnevel.apps.ewhere;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * To track a user's path through an app, a {@link Tracker} 
 * object is required. This app maintains only a single {@link Tracker}
 * object for the entire app lifecycle.
 * <p>
 * A {@link GoogleAnalytics} instance is used to get a 
 * {@link Tracker} object. 
 */
public class AnalyticsApplication extends Application {

	private static GoogleAnalytics mGoogleAnalytics;
	private static Tracker mTracker;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before getDefaultTracker, which uses this instance.
		mGoogleAnalytics = GoogleAnalytics.getInstance(this);
	}

	/**
	 * Synchronized lazy creation, so concurrent callers all get the one shared Tracker.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = mGoogleAnalytics.newTracker(R.xml.analytics);
			mTracker.enableAdvertisingIdCollection(true); 
		}
		return mTracker;
	}
}
