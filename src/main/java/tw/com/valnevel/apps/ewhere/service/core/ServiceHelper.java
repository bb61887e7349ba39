package tw.com.valnevel.apps.ewhere.service.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;

import tw.com.valnevel.util.EZLog;

/**
 * Joins the screens to a service: keeps the current UI callback, starts the service when a
 * callback arrives before the service exists, and hands the service to the callback through
 * onReady (on the main thread) once both are there.
 */
public class ServiceHelper<S extends Service> {
	private static EZLog sLog = EZLog.newInstance(true);

	protected AndroidBaseCallback<?, S> mUICallback;

	private final Class<S> mServiceClass;
	private S mService;
	private Object mUICallbackDelegate;
	/** The current callback once its onReady has run; calls reach no callback before that. */
	private AndroidBaseCallback<?, S> mReadyCallback;

	public ServiceHelper(Class<S> serviceClass) {
		mServiceClass = serviceClass;
	}

	/**
	 * Called by the service when it is created. The current callback, if any, gets onReady.
	 */
	public void onCreate(S service) {
		AndroidBaseCallback<?, S> callback;
		synchronized (this) {
			mService = service;
			callback = mUICallback;
		}
		if (callback != null) {
			postReady(callback, service);
		}
	}

	/**
	 * Called by the service when it is destroyed, so that the next callback starts a new one.
	 */
	public void onDestroy(S service) {
		synchronized (this) {
			if (mService == service) {
				mService = null;
			}
		}
	}

	/**
	 * Makes the callback the current one (null clears it). If the service runs, the callback gets
	 * onReady; otherwise the service is started from the callback's parent and onReady follows
	 * its creation.
	 */
	public void setCallback(AndroidBaseCallback<?, S> callback) {
		S service;
		synchronized (this) {
			mUICallback = callback;
			service = mService;
		}
		if (callback == null) {
			return;
		}
		Context context = callback.getParent();
		// A service of an earlier Application instance (a host that runs the app several times in
		// one process) is not the running one.
		if (service != null && context != null && service.getApplication() != context.getApplicationContext()) {
			service = null;
		}
		if (service != null) {
			postReady(callback, service);
		}
		else {
			if (context == null) {
				sLog.w("setCallback, no parent to start " + mServiceClass.getName());
			}
			else {
				sLog.d("setCallback, start " + mServiceClass.getName());
				context.startService(new Intent(context, mServiceClass));
			}
		}
	}

	public AndroidBaseCallback<?, S> getUICallback() {
		return mUICallback;
	}

	public boolean isNullUICallback() {
		return mUICallback == null;
	}

	/**
	 * An object implementing every interface of the callback type that getUICallback() declares.
	 * Each call is passed on the main thread to the callback that is current then, if it has had
	 * its onReady; otherwise the call does nothing.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T getUICallbackDelegate() {
		if (mUICallbackDelegate == null) {
			Class<?> type;
			try {
				type = getClass().getMethod("getUICallback").getReturnType();
			} catch (NoSuchMethodException e) {
				type = AndroidBaseCallback.class;
			}
			LinkedHashSet<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
			for (Class<?> c = type; c != null; c = c.getSuperclass()) {
				for (Class<?> i : c.getInterfaces()) {
					interfaces.add(i);
				}
			}
			mUICallbackDelegate = Proxy.newProxyInstance(type.getClassLoader(), interfaces.toArray(new Class<?>[interfaces.size()]),
					new InvocationHandler() {
						@Override
						public Object invoke(Object proxy, final Method method, final Object[] args) {
							if (method.getDeclaringClass() == Object.class) {
								if ("equals".equals(method.getName())) {
									return proxy == args[0];
								}
								if ("hashCode".equals(method.getName())) {
									return System.identityHashCode(proxy);
								}
								return "UICallbackDelegate@" + Integer.toHexString(System.identityHashCode(proxy));
							}
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									Object callback = mUICallback;
									if (callback != null && callback == mReadyCallback) {
										try {
											method.invoke(callback, args);
										} catch (InvocationTargetException e) {
											// The callback's own failure is thrown on as if it had been called directly.
											Throwable cause = e.getCause();
											if (cause instanceof RuntimeException) {
												throw (RuntimeException) cause;
											}
											if (cause instanceof Error) {
												throw (Error) cause;
											}
											throw new RuntimeException(cause);
										} catch (IllegalAccessException e) {
											throw new RuntimeException(e);
										}
									}
								}
							});
							return null;
						}
					});
		}
		return (T) mUICallbackDelegate;
	}

	/**
	 * onReady runs on the main thread after the service finished creating, and only if the
	 * callback is still the current one then.
	 */
	private void postReady(final AndroidBaseCallback<?, S> callback, final S service) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mUICallback == callback) {
					mReadyCallback = callback;
					callback.onReady(service);
				}
			}
		});
	}
}
