package tw.com.valnevel.apps.ewhere.service.core;

import android.app.Activity;
import android.content.Context;

/**
 * The UI side of a service callback: the screen it belongs to (the parent), the account check done
 * when the app comes to the foreground, and onReady, which hands the running service to the
 * screen.
 *
 * @param <P> the parent context, normally the Activity of the screen
 * @param <O> the service handed to onReady
 */
public abstract class AndroidBaseCallback<P extends Context, O> {

	private P mParent;

	/**
	 * Screens that do not choose a check are sent to the login screen when the account is gone.
	 */
	private UICallback.AccountCheck mAccountCheck = UICallback.AccountCheck.CHECK_LOGOUT;

	public void setParent(P parent) {
		mParent = parent;
	}

	public P getParent() {
		return mParent;
	}

	public void setCheckLogin(UICallback.AccountCheck accountCheck) {
		mAccountCheck = accountCheck;
	}

	public UICallback.AccountCheck checkLogin() {
		return mAccountCheck;
	}

	/**
	 * Finishes the parent Activity on its UI thread, so it may be called from any thread. A parent
	 * that is not an Activity, or no parent, does nothing.
	 */
	public void finish() {
		if (mParent instanceof Activity) {
			final Activity activity = (Activity) mParent;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.finish();
				}
			});
		}
	}

	/**
	 * Network connectivity changed. Does nothing unless overridden.
	 */
	public void onNetworkStatus(boolean isConnected) {

	}

	/**
	 * Called on the main thread once the service is created and this callback is the current one.
	 * Does nothing unless overridden.
	 */
	public void onReady(O service) {

	}
}
