package tw.com.valnevel.apps.ewhere.service;

import android.app.Activity;

/**
 * A screen's callback from EWhereService: onReady hands the screen the running service, and every
 * Listeners event it does not override is ignored.
 */
public abstract class UICallback extends BaseCallback<Activity, EWhereService> {

	@Override
	public abstract void onReady(EWhereService service);
}
