// Stand-in for android.test.ServiceTestCase (not in android-all; the published jar only throws "Stub!"):
// creates the service under test in-process, attached to the application context, and drives its
// lifecycle directly (onCreate, onStartCommand, onDestroy) without the system's service manager.
package android.test;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.lang.reflect.Method;

public abstract class ServiceTestCase<T extends Service> extends AndroidTestCase {

	private final Class<T> mServiceClass;
	private T mService;
	private boolean mCreated;
	private int mStartId;

	public ServiceTestCase(Class<T> serviceClass) {
		mServiceClass = serviceClass;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Destroys the service if it was created. getService returns null afterwards.
	 */
	@Override
	protected void tearDown() throws Exception {
		if (mService != null && mCreated) {
			mCreated = false;
			mService.onDestroy();
		}
		mService = null;
		super.tearDown();
	}

	/**
	 * Creates the service on the first call (onCreate), then delivers the intent, which may be
	 * null, to onStartCommand.
	 */
	protected void startService(Intent intent) {
		if (mService == null) {
			try {
				mService = mServiceClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException("cannot instantiate " + mServiceClass.getName(), e);
			}
			attach(mService, getContext());
		}
		if (!mCreated) {
			mService.onCreate();
			mCreated = true;
		}
		mService.onStartCommand(intent, 0, ++mStartId);
	}

	public T getService() {
		return mService;
	}

	/**
	 * Uses the framework's hidden Service.attach when it can be called (so getApplication works),
	 * otherwise only sets the base context.
	 */
	private void attach(Service service, Context context) {
		Application application = (Application) context.getApplicationContext();
		try {
			for (Method m : Service.class.getDeclaredMethods()) {
				if ("attach".equals(m.getName()) && m.getParameterTypes().length == 6) {
					m.setAccessible(true);
					m.invoke(service, context, null, mServiceClass.getName(), null, application, null);
					return;
				}
			}
		} catch (Exception e) {
			// falls back to the base context below
		}
		if (service.getBaseContext() != null) {
			return;
		}
		try {
			Method m = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
			m.setAccessible(true);
			m.invoke(service, context);
		} catch (Exception e) {
			throw new RuntimeException("cannot attach " + mServiceClass.getName(), e);
		}
	}
}
