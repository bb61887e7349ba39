/*
 * Base fragment that reports a screen view to analytics on every resume. It reaches the
 * application through the attached activity, and that application must be an AnalyticsApplication.
 * The screen is named after the subclass, and a null tracker is only logged. getTracker returns
 * the tracker from the last resume, or null before the first.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import tw.com.valnevel.util.EZLog;

public abstract class TrackedFragment extends Fragment {
	private static EZLog Log = EZLog.newInstance(true);
	private Tracker mTracker; 


	@Override
	public void onResume() {
		Log.d("into googleAnalytics Fragment onResume");
		super.onResume();

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();

		if (mTracker != null) {
			
			Log.d("into googleAnalytics Fragment mTracker send, screenGeneralScreenName=["+getGeneralScreenName(getClass().getSimpleName())+"]");
			
			mTracker.setScreenName(getGeneralScreenName( getClass().getSimpleName()) );
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}else{
			Log.d("into googleAnalytics Fragment mTracker = null");
		}

	}

	/**
	 * Removes every "Fragment" in the name, so "PlacesFragment" becomes "Places"; other names are
	 * returned unchanged.
	 */
	public String getGeneralScreenName(String screenClassName){
		String screenGeneralScreenName = screenClassName;
		
		if(screenGeneralScreenName.contains("Fragment")){
			screenGeneralScreenName = screenClassName.replace("Fragment", "");
		}
		return screenGeneralScreenName;
	}

	public Tracker getTracker(){
		return mTracker;
	}
}
