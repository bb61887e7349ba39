/*
 * Support-library FragmentActivity base that reports a screen view to analytics on every resume.
 * It takes the default tracker from the application, which must be an AnalyticsApplication, and
 * names the screen after the subclass. A null tracker is only logged. getTracker returns the
 * tracker from the last resume, or null before the first.
 */
package tw.com.valnevel.apps.ewhere;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tw.com.valnevel.util.EZLog;

public abstract class TrackedFragmentActivity extends FragmentActivity {
	private static EZLog Log = EZLog.newInstance(true);
	private Tracker mTracker; 

	@Override
	public void onResume() {
		Log.d("into googleAnalytics Activity onResume");
		super.onResume();

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		if (mTracker != null) {
			
			Log.d("into googleAnalytics FragmentActivity mTracker send, screenGeneralScreenName=["+getGeneralScreenName(getClass().getSimpleName())+"]");
			
			mTracker.setScreenName(getGeneralScreenName( getClass().getSimpleName()) );
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}else{
			Log.d("into googleAnalytics Activity mTracker = null");
		}

	}
	
	/**
	 * Removes every "Activity" in the name, so "TagsToolEditActivity" becomes "TagsToolEdit";
	 * other names are returned unchanged.
	 */
	public String getGeneralScreenName(String screenClassName){
		String screenGeneralScreenName = screenClassName;
		
		if(screenGeneralScreenName.contains("Activity")){
			screenGeneralScreenName = screenClassName.replace("Activity", "");
		}
		return screenGeneralScreenName;
	}
	
	public Tracker getTracker(){
		return mTracker;
	}

}
