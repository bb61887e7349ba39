/*
 * Opens with no screen of its own and turns text shared into the app into a geocoding request.
 * onCreate builds a service callback, and the lifecycle methods register it with EWhereService
 * only while the activity is in the foreground. When the service calls onReady, a background
 * thread reads the shared text from the launching intent and passes it to one of two geocoders. It
 * then finishes the activity with no transition animation.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ezmap.provider.amap.AMapParseIntent;
import tw.com.valnevel.util.EZLog;

public class SendFromMapActivity extends TrackedActivity {
	protected static EZLog               sLog                = EZLog.newInstance(true);

	/**
	 * Built once in onCreate and handed to the service only between onResume and onPause.
	 */
	private UICallback            mUICallback         = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		sLog.d("into InvisibleActivityTest SendFromMapActivity");
		super.onCreate(savedInstanceState);

		mUICallback = createUICallback();

	}

	private UICallback createUICallback() {
		UICallback callback = new UICallback() {
			@Override
			public void onReady(final EWhereService service) {
				// The work leaves the callback thread, and the activity closes as soon as
				// sendFromMap returns, with (0, 0) suppressing the exit animation.
				new Thread() {
					public void run() {
						sendFromMap(SendFromMapActivity.this, service);
						finish();
						overridePendingTransition(0, 0);
					}
				}.start();
			}
		};
		callback.setParent(this);
		return callback;
	}

	@Override
	public void onResume() {
		super.onResume();
		EWhereService.setCallback(mUICallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the callback on pause means a paused activity is never handed the service.
		EWhereService.setCallback(null);
	}

	/**
	 * content stays null if there is no intent, the action is neither send nor sendto, or a sendto
	 * scheme is not mailto or smsto. An smsto intent supplies its "sms_body" extra instead.
	 * Whatever content ends up as, null included, is passed on: text that
	 * AMapParseIntent.isSupported accepts goes to GeocodeAMap, and anything else goes to
	 * GeocodeGoogleMap.
	 */
	public void sendFromMap(Context context, EWhereService service) {
		Intent it = getIntent();
		sLog.d("intent -> "+it+ ", getCallingPackage() ->"+getCallingPackage());
		String content = null;
		if (it != null) {
			if (it.getAction() == Intent.ACTION_SENDTO) {
				if (it.getScheme().equals("mailto")) {
					content = it.getStringExtra(Intent.EXTRA_TEXT);
		        } else if (it.getScheme().equals("smsto")) {
					content = it.getStringExtra("sms_body");
		        }
			} else if (it.getAction() == Intent.ACTION_SEND) {
				content = it.getStringExtra(Intent.EXTRA_TEXT);
			}
		}
		if (AMapParseIntent.isSupported(content)) {
			new GeocodeAMap(context, service, content);
		} else {
			new GeocodeGoogleMap(context, service, content);
		}
	}
}
