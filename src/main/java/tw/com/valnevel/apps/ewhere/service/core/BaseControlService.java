package tw.com.valnevel.apps.ewhere.service.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Root of the app's service: sets up the application context and the preferences, calls init()
 * when created, and follows whether any activity of the app is visible, reporting the change
 * through onChangeForeground() / onChangeBackground().
 */
public abstract class BaseControlService extends Service {

	protected Context mApplicationContext;

	protected SharedPreferences mSharedPreferences;

	/**
	 * Read by other threads (the sync thread), written on the main thread.
	 */
	private volatile boolean isBackground = true;

	private final Set<Activity> mStartedActivities = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());

	private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityStarted(Activity activity) {
			mStartedActivities.add(activity);
			if (isBackground) {
				isBackground = false;
				onChangeForeground();
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
			mStartedActivities.remove(activity);
			// A rotation stops and restarts the activity; the app stays in the foreground.
			if (mStartedActivities.isEmpty() && !isBackground && !activity.isChangingConfigurations()) {
				isBackground = true;
				onChangeBackground();
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mApplicationContext = getApplicationContext();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mApplicationContext);

		// The service is mostly started by a screen that is already visible, so the starting
		// state comes from the process importance; later changes come from the activities.
		ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(processInfo);
		isBackground = processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

		init();
	}

	/**
	 * Called from onCreate, after mApplicationContext and mSharedPreferences are set.
	 */
	public void init() {

	}

	@Override
	public void onDestroy() {
		getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		super.onDestroy();
	}

	public boolean isBackground() {
		return isBackground;
	}

	/**
	 * The first activity of the app became visible.
	 */
	public void onChangeForeground() {

	}

	/**
	 * The last visible activity of the app was stopped.
	 */
	public void onChangeBackground() {

	}

	public abstract void onNetworkStatus(boolean isConnected);
}
