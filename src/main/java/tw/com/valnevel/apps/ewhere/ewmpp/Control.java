/*
 * Keeps one process-wide connection to an in-car head unit through an EWMPPManager and turns what
 * that unit reports into a status and callbacks. Building the instance looks for a connected
 * Bluetooth hands-free device that offers the serial port profile and uses an SPP transport to it,
 * or falls back to TCP with zeroconf discovery when none is found. onResume registers this object
 * for commands, profiles and connection state, then starts connecting. When the unit sends its
 * profiles, setAvnApp decides whether eWhere is supported and in which format (XML or JSON),
 * updates Status and calls Callback.onSupport. A navigate response that arrives later is passed
 * only to a NavigateCallback, and onPause or onDestroy tear the link down.
 */
package tw.com.valnevel.apps.ewhere.ewmpp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.valnevel.ewmpp.host.Connection;
import tw.com.valnevel.ewmpp.hostmanager.CommandsListener;
import tw.com.valnevel.ewmpp.hostmanager.ConnectionStateListener;
import tw.com.valnevel.ewmpp.hostmanager.EWMPPManager;
import tw.com.valnevel.ewmpp.hostmanager.HostManager;
import tw.com.valnevel.ewmpp.hostmanager.ProfilesListener;
import tw.com.valnevel.ewmpp.protocol.TransferSession;
import tw.com.valnevel.ewmpp.protocol.TransferSessionHandler;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.WaitDone;

public class Control implements ProfilesListener, CommandsListener, ConnectionStateListener {

	/**
	 * Not read anywhere in the code here.
	 */
	public static final int DIALOG_TIME_OUT = 20;
	private static EZLog Log = EZLog.newInstance(true);
	private static Context mContext;
	private static Control mInstance;
	public boolean isFakeMode = false;
	private boolean isFrontground = false;
	private SharedPreferences mSharePreferences;
	/**
	 * Values handed to Callback.onSupport as the format the head unit accepts: 100 for place XML,
	 * 200 for the JSON navigate command.
	 */
	public static final int XML = 100;
	public static final int JSON = 200;
	private JSONObject mAvnInfo;
	private Status mStatus;
	private Callback mCallback;
	private EWMPPManager mEWMPPManager;
	
	/**
	 * The static context is replaced on every call, even when an instance already exists. It has
	 * to be set before the constructor runs because onCreate reads it.
	 */
	public static Control getInstance(Context context) {
		mContext = context;
		if (mInstance == null) {
			mInstance = new Control();
		}

		return mInstance;
	}

	public Control() {
		onCreate();
	}

	/**
	 * Blocks while the Bluetooth address is looked up, then builds the manager and starts in
	 * CONNECTING until profiles arrive.
	 */
	public void onCreate() {
		mSharePreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		String rfcommAddress = getConnectedValnevelDeviceBluetoothAddress();
		mEWMPPManager = createEWMPPManager(rfcommAddress);
		setStatus(Status.CONNECTING);
	}

	/**
	 * The listeners are registered before startConnectDevice so that the first connection and
	 * profile events already reach this object.
	 */
	public void onResume() {
		if (mEWMPPManager != null) {
			mEWMPPManager.addCommandsListener(this);
			mEWMPPManager.addProfilesListener(this);
			mEWMPPManager.addConnectionStateListener(this);
			mEWMPPManager.startConnectDevice(true);
		}
	}

	public void onPause() {
		if (mEWMPPManager != null) {
			mEWMPPManager.removeCommandsListener(this);
			mEWMPPManager.removeConnectionStateListener(this);
			mEWMPPManager.removeProfilesListener(this);
			mEWMPPManager.stopConnectDevice();
			mEWMPPManager.closeConnection();
		}
	}

	/**
	 * Returns without doing anything while the foreground flag is set, so a caller has to clear it
	 * first. Clearing mInstance makes the next getInstance build a fresh manager and redo the
	 * Bluetooth lookup.
	 */
	public void onDestroy() {
		if (isFrontground) {
			return;
		}
		if (mEWMPPManager != null) {
			Log.d("stopFindDevice & closeConnection, Control=>" + this);
			mEWMPPManager.release();
			mEWMPPManager.stopConnectDevice();
			mEWMPPManager.closeConnection();
		}
		mInstance = null;
	}

	/**
	 * The only command this side subscribes to is the navigate response, keyed by Control.class. A
	 * null address, meaning no suitable Bluetooth device, selects the TCP zeroconf transport
	 * instead of SPP.
	 */
	protected EWMPPManager createEWMPPManager(String rfcommAddress) {
		HashMap<Class<?>, ArrayList<String>> allProfileCommands = new HashMap<Class<?>, ArrayList<String>>();
		ArrayList<String> receivedCommands = new ArrayList<String>();
		receivedCommands.add(CommandCode.EWHERE_PLACE_NAVIGATE_RESPONSE);
		allProfileCommands.put(Control.class, receivedCommands);

		EWMPPManager eWMPPManager;
		if (rfcommAddress != null) {
			eWMPPManager = EWMPPManager.generateSppEWMPPManager(mContext, allProfileCommands, rfcommAddress);
		} else {
			eWMPPManager = EWMPPManager.generateTcpZeroconfEWMPPManager(mContext, allProfileCommands);
		}

		return eWMPPManager;
	}

	/**
	 * Asks for the HEADSET profile proxy and returns the address of the first connected device
	 * whose name is in the known list and that advertises the SPP UUID. It returns null when there
	 * is no adapter. Otherwise it returns whatever WaitDone holds after completion is signalled or
	 * waitForComplete(1000) ends, which is null when nothing matched.
	 */
	public String getConnectedValnevelDeviceBluetoothAddress() {
		BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
		String address = null;
		if (mBluetoothAdapter == null) {
			return address;
		}

		final WaitDone<String> waitDone = new WaitDone<String>();
		mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {

			@Override
			public void onServiceDisconnected(int profile) {
				waitDone.completeNotify();
			}

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {

				for (BluetoothDevice device : proxy.getConnectedDevices()) {
					if (isValnevelDeviceBluetoothDevice(device.getName())) {
						// getUuids can be null when the device has no cached service records, and
						// such a device is skipped.
						ParcelUuid[] uuids = device.getUuids();
						if (uuids == null) {
							continue;
						}
						for (ParcelUuid p : uuids) {
							// serial port profile (SPP)
							if (p.getUuid().equals(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
								Log.d("the connected HEADSET BT device support SPP", device, device.getName());
								String address = device.getAddress();
								waitDone.setResult(address);
								// The proxy is closed before completion is signalled, so the
								// waiting thread resumes only after cleanup.
								BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
								waitDone.completeNotify();
								return;
							}
						}
					}
				}
				// Reached when no connected device matched. The proxy is closed, but no result is
				// set.
				BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
			}
		}, BluetoothProfile.HEADSET);
		waitDone.waitForComplete(1000);

		return waitDone.getResult();
	}

	public boolean isEnabledBluetooth() {
		BluetoothAdapter mBluetoothAdapter = getBluetoothAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			return true;
		}
		return false;
	}

	public BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Log.w("device does not support Bluetooth");
			return null;
		}

		return mBluetoothAdapter;
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public boolean isFrontground() {
		return isFrontground;
	}

	public void setFrontground(boolean isFrontground) {
		this.isFrontground = isFrontground;
	}

	public void sendNavigate(JSONObject jo) {
		send(CommandCode.EWHERE_PLACE_NAVIGATE_REQUEST, jo.toString());
	}

	public void sendXML(String xml) {
		send(CommandCode.CMD_EWHERE_PLACE_XML, xml);
	}

	/**
	 * Only a callback that implements NavigateCallback hears about the response; a plain Callback
	 * ignores it.
	 */
	public void navigateResponse() {
		if (mCallback != null && mCallback instanceof NavigateCallback) {
			NavigateCallback callback = (NavigateCallback) mCallback;
			callback.onNavigateResponse();
		}
	}

	public EWMPPManager getEWMPPManager() {
		return mEWMPPManager;
	}

	public void send(String command) {
		mEWMPPManager.send(command);
	}

	public void send(String command, String data) {
		mEWMPPManager.send(command, data);
	}

	public void send(String command, byte[] data) {
		mEWMPPManager.send(command, data);
	}

	/**
	 * Reads one of two payload shapes. With an "apps" array, the entry whose package_name matches
	 * decides support and the type stays XML. With a "profiles" array, the first entry with
	 * version "1.0-placexml" means XML, or the first entry with name "ewhere" and version "1.0"
	 * means JSON. For example, profiles [{"name":"ewhere","version":"1.0","available":true}] gives
	 * isSupport true, type 200 and status CONNECTED. If no entry matches, isSupport stays false
	 * and type stays 100.
	 */
	public void setAvnApp(JSONObject app) {
		boolean isSupport = false;
		int type = XML;

		if (app.has("apps")) {
			JSONArray arr = app.optJSONArray("apps");
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				String package_name = o.optString("package_name");
				if ("tw.com.valnevel.el817tmc1.ewhere".equals(package_name)) {
					type = XML;
					isSupport = o.optBoolean("available");
					break;
				}
			}
		} else if (app.has("profiles")) {
			JSONArray arr = app.optJSONArray("profiles");
			String platform = app.optString("hardware");

			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);

				String key = o.optString("version");
				// The XML version check runs before the name and version check, and break stops at
				// the first matching entry, so earlier entries take priority.
				if ("1.0-placexml".equals(key)) {
					type = XML;
					isSupport = o.optBoolean("available");
					break;
				} else if (CommandCode.EWHERE_RPOFILE_NAME.equals(o.optString("name"))
						&& CommandCode.EWHERE_PROFILE_VERSION.equals(o.optString("version"))) {
					isSupport = o.optBoolean("available");
					type = JSON;
					break;
				}
			}
		}
		Log.v("isSupport===> " + isSupport + ",type[" + type + "]");
		if (isSupport) {
			setStatus(Status.CONNECTED);
		} else {
			setStatus(Status.UNSUPPPORTED);
			recordRejectIPAndPort();
			mEWMPPManager.closeConnection();
		}
		if (mCallback != null) {
			mCallback.onSupport(isSupport, type);
		}
	}

	/**
	 * A drop puts the status back to CONNECTING, so isConnectedStatus reads false until profiles
	 * are accepted again.
	 */
	public void callbackOnDisconnected() {
		setStatus(Status.CONNECTING);
		
		if (mCallback != null) {
			mCallback.onDisconnected();
		}
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		mStatus = status;
	}

	public boolean isConnectedStatus() {
		return getStatus() == Status.CONNECTED;
	}

	public boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable();
	}

	public void setSharePreferencesValue(String key, String value) {
		// commit writes synchronously on the calling thread and blocks until the preferences are
		// stored.
		mSharePreferences.edit().putString(key, value).commit();
	}

	public String getSharePreferencesValue(String key) {
		return mSharePreferences.getString(key, null);
	}

	/**
	 * Only the IP is recorded. If the manager reports no current IP, a null or empty value,
	 * nothing is added.
	 */
	public void recordRejectIPAndPort() {
		if (mEWMPPManager != null) {
			String ip = mEWMPPManager.getCurrentIP();
			if (TextUtils.isEmpty(ip)) {
				return;
			}

			mEWMPPManager.addRejectIP(ip);
		}
	}

	@Override
	public void onConnected(Connection paramConnection) {
		Log.d("onConnected");

	}

	@Override
	public void onDisconnected(Connection paramConnection) {
		Log.d("onDisconnected");
		callbackOnDisconnected();
	}

	@Override
	public void onReceived(TransferSession session) {
		Log.d("onReceived");
		// The command and payload are read only after the session closes, when the data is
		// complete, and decoded as UTF-8. Only the navigate response is acted on, and any
		// exception raised while handling it is caught and printed so it does not leave the
		// handler.
		session.open(new TransferSessionHandler() {
			@Override
			public void onClosed(TransferSession session) {
				super.onClosed(session);
				String cmd = session.getCommand();
				String data = HostManager.byteToString(session.getData(), "utf-8");
				Log.d("收到 cmd[" + cmd + "],data=>" + data);
				try {
					if (cmd.equals(CommandCode.EWHERE_PLACE_NAVIGATE_RESPONSE)) {
						navigateResponse();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onReceivedProfiles(Connection paramConnection, JSONObject paramProfilesInfo) {
		Log.d("onReceivedProfiles");
		setAvnApp(paramProfilesInfo);
	}

	@Override
	public void onLostProfiles(Connection paramConnection, JSONObject paramProfilesInfo) {
		Log.d("onLostProfiles");
	}

	private static final String[] VALNEVEL_DEVICE_BLUETOOTH_NAMES = { "Honda_AVN", "Nissan_AVX", "AVN-HF", "MAZDA",
			"MazdaAVN", "TOYOTA_AVX", "Hyundai BT", "CAR MULTIMEDIA", "Telematics unit" };

	/**
	 * An exact, case-sensitive match against the list. A null name returns false because the list
	 * holds no null.
	 */
	public boolean isValnevelDeviceBluetoothDevice(String deviceName) {

		return Arrays.asList(VALNEVEL_DEVICE_BLUETOOTH_NAMES).contains(deviceName);
	}

	public static interface SearchCallback extends Callback {
		void onSearchResponse(JSONObject response);
	}

	public static interface NavigateCallback extends Callback {
		void onNavigateResponse();
	}

	public static interface Callback {
		void onSupport(boolean isSuport, int type);

		void onDisconnected();
	}

	/**
	 * CONNECTING is set on create and after a disconnect. CONNECTED and UNSUPPPORTED are set only
	 * by setAvnApp.
	 */
	public static enum Status {
		CONNECTING, CONNECTED, UNSUPPPORTED
	}
}
