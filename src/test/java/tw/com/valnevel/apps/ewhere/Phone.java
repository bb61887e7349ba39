package tw.com.valnevel.apps.ewhere;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.LocalServer;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.WebAPIConfigureManager;
import tw.com.valnevel.apps.ezservice.EZService;
import tw.com.valnevel.apps.ezservice.EpnsPushProvider;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/**
 * Plays the Android device around the app inside Robolectric, as the tests and the start need it: the
 * loopback servers from stubs/, the companion app installed, the app's server setting pointed at them, a
 * location fix, and a loop that runs the services and launches the activities the app starts, the way
 * Android would. Intents for other programs (navigation apps, camera, store pages) are kept in
 * {@link #external}.
 */
public class Phone {

	public static final String EZSERVICE = "tw.com.valnevel.apps.ezservice";
	private static int sPort;

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> external = new ArrayList<>();
	public final List<String> shown = new ArrayList<>();
	/** Told of each screen as it comes to the front. */
	public java.util.function.Consumer<Activity> onShown = a -> { };
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final java.util.Set<ActivityController<? extends Activity>> mPausedEarly = new java.util.HashSet<>();
	private int mStartId;
	/** Screens started for a result: the screen that asked and its request code. */
	private final Map<Activity, Object[]> mResultTo = new HashMap<>();

	public Phone() {
		this(true);
	}

	public Phone(boolean withCompanionApp) {
		// A new phone runs a new process: no screen of an earlier run is registered with the service.
		EWhereService.setCallback(null);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(WebAPIConfigureManager.PREF_SERVER_BASE_URL, "http://127.0.0.1:" + serverPort()).commit();
		if (withCompanionApp) installCompanionApp();
		Robolectric.buildContentProvider(EpnsPushProvider.class).create(EpnsPushProvider.AUTHORITY);
		Robolectric.buildContentProvider(phonecontacts.ContactsProvider.class).create(android.provider.ContactsContract.AUTHORITY);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);
		// The phone's shared storage is there, as the camera and photo screens expect.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		setLocation(25.0478, 121.5170);
	}

	/** The loopback server of stubs/, started once for the whole run. */
	public static synchronized int serverPort() {
		if (sPort == 0) {
			try {
				sPort = LocalServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return sPort;
	}

	public void installCompanionApp() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = EZSERVICE;
		pi.setLongVersionCode(Constants.VERSIONCODE_EZSERVICE);
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = EZSERVICE;
		ServiceInfo si = new ServiceInfo();
		si.packageName = EZSERVICE;
		si.name = EZService.class.getName();
		si.applicationInfo = pi.applicationInfo;
		pi.services = new ServiceInfo[] { si };
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	public void setLocation(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lng);
			l.setAccuracy(10);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Adds an account on the sign-in stand-in and signs this phone in to it, as the login screen does. */
	public JSONObject signIn(String name, String phone, String password) throws Exception {
		return signIn(name, phone, null, password);
	}

	/** As signIn, for an account that also has an email address. */
	public JSONObject signIn(String name, String phone, String email, String password) throws Exception {
		long sid = LocalServer.addAccount(name, "+886", phone, email, password);
		String account = "+886-" + phone;
		EleaDriveWebAPI api = EleaDriveWebAPI.getInstance(app);
		WebAPIConfigureManager.setupEleaDriveWebAPIConfigure(api);
		Response login = api.login(account, password);
		JSONObject token = login.getBody2JSONObject();
		JSONObject user = api.getUser20().me(token.getString("access_token")).getBody2JSONObject().getJSONObject("user");
		Bundle userdata = new Bundle();
		userdata.putString("login_user_sid", String.valueOf(sid));
		userdata.putString("login_user_email", account);
		userdata.putString("login_user_phone", user.optString("phone"));
		ValnevelAccountForPhone.addAccount(app, name, userdata, token.toString());
		return user;
	}

	/** Starts the manifest's launcher activity as Android does and runs until a screen other than the splash shows. */
	public Activity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launcher);
		until(() -> !(current() instanceof SplashActivity), 20000);
		return current();
	}

	public <T extends Activity> T launch(Intent intent) {
		startActivity(intent);
		pump();
		@SuppressWarnings("unchecked") T activity = (T) current();
		return activity;
	}

	public Activity current() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	public EWhereService service() {
		ServiceController<? extends Service> c = mServices.get(EWhereService.class);
		return c == null ? null : (EWhereService) c.get();
	}

	/**
	 * Runs the main looper, the started services and activities until the condition holds. The time
	 * allowed is tripled, for slow machines.
	 */
	public void until(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + 3 * timeoutMs;
		while (true) {
			pump();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; screens shown: " + shown);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Runs for the given time, e.g. to let background work settle. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		until(() -> System.currentTimeMillis() >= end, ms + 10000);
	}

	public void pump() {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				startService(service);
				busy = true;
			}
			Intent activity = shadowOf(app).getNextStartedActivity();
			if (activity != null) {
				org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(app).peekNextStartedActivityForResult();
				Activity caller = current();
				startActivity(activity);
				// A screen started for a result hands it to the screen that asked, when it finishes.
				if (forResult != null && forResult.intent == activity && forResult.requestCode >= 0 && caller != null && current() != caller) {
					mResultTo.put(current(), new Object[] { caller, forResult.requestCode });
				}
				busy = true;
			}
			// A screen that finishes hands over to a screen it started before the one below comes back.
			busy |= shadowOf(app).peekNextStartedActivity() != null || dropFinished();
			if (!busy) return;
		}
	}

	private void startService(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) return;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
			ServiceController<? extends Service> c = mServices.get(cls);
			if (c == null) {
				c = Robolectric.buildService(cls, intent).create();
				mServices.put(cls, c);
			}
			c.withIntent(intent).startCommand(0, ++mStartId);
			// A service that stopped itself is destroyed, as Android does; the next start makes a new one.
			if (shadowOf(c.get()).isStoppedBySelf()) {
				mServices.remove(cls);
				c.destroy();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null) {
			cn = intent.resolveActivity(app.getPackageManager());
		}
		if (cn == null || !cn.getPackageName().equals(app.getPackageName()) || isExternal(cn)) {
			external.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// As on Android, the screen in front pauses, the new one comes up, and only then are the screens it
		// hides or removes stopped: the app never counts as in the background in between.
		ActivityController<? extends Activity> front = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		if (front != null && mPausedEarly.add(front)) front.pause();
		List<ActivityController<? extends Activity>> gone = new ArrayList<>();
		ActivityController<? extends Activity> c = null;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			while (!mStack.isEmpty()) gone.add(mStack.remove(mStack.size() - 1));
		} else if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0) {
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (mStack.get(i).get().getClass() == cls) {
					c = mStack.remove(i);
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
						while (mStack.size() > i) gone.add(mStack.remove(mStack.size() - 1));
						if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
							// Android finishes a standard activity and creates it anew.
							gone.add(c);
							c = null;
						}
					}
					break;
				}
			}
		}
		if (c != null) {
			mStack.add(c);
			c.newIntent(intent);
			// A screen that was only paused resumes; one that was hidden starts again first.
			if (!mPausedEarly.remove(c)) c.restart();
			c.resume();
		} else {
			intent.setComponent(cn);
			c = Robolectric.buildActivity(cls, intent);
			mStack.add(c);
			c.setup();
		}
		shown(c.get());
		// A finishing screen stays paused until dropFinished takes it off.
		if (front != null && mStack.contains(front) && front != c && !front.get().isFinishing()) {
			mPausedEarly.remove(front);
			front.stop();
		}
		for (ActivityController<? extends Activity> g : gone) finish(g);
	}

	private void shown(Activity activity) {
		shown.add(activity.getClass().getSimpleName());
		onShown.accept(activity);
	}

	private boolean isExternal(ComponentName cn) {
		try {
			return app.getPackageManager().getActivityInfo(cn, 0) == null;
		} catch (Exception e) {
			return true;
		}
	}

	private boolean dropFinished() {
		boolean changed = false;
		for (int i = mStack.size() - 1; i >= 0; i--) {
			if (mStack.get(i).get().isFinishing()) {
				deliverResult(mStack.get(i).get());
				ActivityController<? extends Activity> c = mStack.remove(i);
				if (i == mStack.size() && !mStack.isEmpty()) {
					// As on Android, the finishing screen pauses, the one below comes back, then the first stops.
					if (mPausedEarly.add(c)) c.pause();
					mStack.get(i - 1).restart().resume();
					// The screen coming back is drawn again, as on the device.
					mStack.get(i - 1).get().getWindow().getDecorView().requestLayout();
				}
				finish(c);
				changed = true;
			}
		}
		return changed;
	}

	private void deliverResult(Activity finished) {
		Object[] to = mResultTo.remove(finished);
		if (to != null && !((Activity) to[0]).isFinishing() && !((Activity) to[0]).isDestroyed()) {
			shadowOf((Activity) to[0]).callOnActivityResult((Integer) to[1], shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	private void finish(ActivityController<? extends Activity> c) {
		try {
			if (!mPausedEarly.remove(c)) c.pause();
			c.stop().destroy();
		} catch (RuntimeException e) {
			// already paused or destroyed by the app itself
		}
	}

	/** Whether the service's sync thread waits for work. */
	public boolean syncIdle() {
		return syncState() == Thread.State.WAITING;
	}

	/** The state of the service's sync thread: TIMED_WAITING while it waits to retry a failed pass. */
	public Thread.State syncState() {
		try {
			java.lang.reflect.Field f = tw.com.valnevel.apps.ewhere.util.SyncManager.class.getDeclaredField("mSyncThread");
			f.setAccessible(true);
			return ((Thread) f.get(service().getSyncManager())).getState();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static String text(Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types into a field of the screen. */
	public static void type(Activity screen, int id, String text) {
		((android.widget.EditText) screen.findViewById(id)).setText(text);
	}

	/** Taps the index-th link (in text order) of a text view. */
	public static void clickLink(Activity screen, int id, int index) {
		android.widget.TextView view = (android.widget.TextView) screen.findViewById(id);
		android.text.Spanned text = (android.text.Spanned) view.getText();
		android.text.style.ClickableSpan[] spans = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
		java.util.Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
		spans[index].onClick(view);
	}

	/** Presses Home: the screen in front stops and the app is in the background. */
	public void home() {
		mStack.get(mStack.size() - 1).pause().stop();
	}

	/** Opens the app again from the recent screens. */
	public void reopen() {
		mStack.get(mStack.size() - 1).restart().resume();
		pump();
	}

	/** Presses Back on the screen in front. */
	public void back() {
		current().onBackPressed();
		pump();
	}

	/** Sends a broadcast as Android does: to the receivers registered at run time and to those of the manifest. */
	public void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		pump();
	}
}
