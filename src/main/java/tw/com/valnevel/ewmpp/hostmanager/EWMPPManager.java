package tw.com.valnevel.ewmpp.hostmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.ewmpp.host.Connection;
import tw.com.valnevel.ewmpp.protocol.TransferSession;
import tw.com.valnevel.util.EZLog;

/**
 * Finds a head unit, keeps one connection to it and exchanges TransferSession frames with it.
 * The head unit is reached over a Bluetooth serial port (SPP) at a known address, or over TCP:
 * at the "host:port" in the default SharedPreferences key {@link #PREF_HOST} when set, otherwise at
 * a service of type {@link #SERVICE_TYPE} found on the local network (DNS-SD).
 * <p>
 * After accepting a connection the head unit sends {@link #CMD_PROFILES} with its profiles as JSON.
 * Every other command received goes to the CommandsListeners whose class the command was given
 * for. Listeners are called on the connection's own thread.
 */
public class EWMPPManager {

	/** Default SharedPreferences key: "host:port" of the head unit, which turns off the search. */
	public static final String PREF_HOST = "ewmpp_host";
	/** DNS-SD service type head units announce on the local network. */
	public static final String SERVICE_TYPE = "_ewmpp._tcp.";
	/** From the head unit: the profiles it offers, as JSON. */
	public static final String CMD_PROFILES = "ewmpp/profiles";
	/** From the head unit: profiles that it no longer offers, as JSON. */
	public static final String CMD_PROFILES_LOST = "ewmpp/profiles/lost";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final Charset UTF_8 = Charset.forName("utf-8");
	static final int CONNECT_TIMEOUT_MS = 5000;
	static final long ACK_TIMEOUT_MS = 5000;
	static final long RETRY_DELAY_MS = 3000;

	private static EZLog sLog = EZLog.newInstance(true);

	private final Context mContext;
	private final HashMap<Class<?>, ArrayList<String>> mProfileCommands;
	private final String mRfcommAddress;
	private final CopyOnWriteArrayList<CommandsListener> mCommandsListeners = new CopyOnWriteArrayList<CommandsListener>();
	private final CopyOnWriteArrayList<ConnectionStateListener> mConnectionStateListeners = new CopyOnWriteArrayList<ConnectionStateListener>();
	private final CopyOnWriteArrayList<ProfilesListener> mProfilesListeners = new CopyOnWriteArrayList<ProfilesListener>();
	private final Set<String> mRejectIPs = Collections.synchronizedSet(new HashSet<String>());
	private final HashMap<Integer, CountDownLatch> mPendingAcks = new HashMap<Integer, CountDownLatch>();
	private final AtomicInteger mLastId = new AtomicInteger();
	/** Services found on the network, by service name. */
	private final LinkedHashMap<String, InetSocketAddress> mFoundHosts = new LinkedHashMap<String, InetSocketAddress>();
	private volatile Connection mConnection;
	/** The profiles the connected head unit offers, once known. */
	private volatile JSONObject mProfilesInfo;
	private volatile Thread mConnectThread;
	private volatile Thread mReaderThread;
	private NsdManager mNsdManager;
	private NsdManager.DiscoveryListener mDiscoveryListener;

	/**
	 * @param allProfileCommands for each listener class, the received commands it is given
	 * @param rfcommAddress Bluetooth address for SPP, or null for TCP
	 */
	private EWMPPManager(Context context, HashMap<Class<?>, ArrayList<String>> allProfileCommands, String rfcommAddress) {
		mContext = context.getApplicationContext();
		mProfileCommands = allProfileCommands;
		mRfcommAddress = rfcommAddress;
	}

	public static EWMPPManager generateSppEWMPPManager(Context context, HashMap<Class<?>, ArrayList<String>> allProfileCommands, String rfcommAddress) {
		return new EWMPPManager(context, allProfileCommands, rfcommAddress);
	}

	public static EWMPPManager generateTcpZeroconfEWMPPManager(Context context, HashMap<Class<?>, ArrayList<String>> allProfileCommands) {
		return new EWMPPManager(context, allProfileCommands, null);
	}

	public void addCommandsListener(CommandsListener listener) {
		mCommandsListeners.addIfAbsent(listener);
	}

	public void removeCommandsListener(CommandsListener listener) {
		mCommandsListeners.remove(listener);
	}

	public void addConnectionStateListener(ConnectionStateListener listener) {
		mConnectionStateListeners.addIfAbsent(listener);
	}

	public void removeConnectionStateListener(ConnectionStateListener listener) {
		mConnectionStateListeners.remove(listener);
	}

	/**
	 * While connected to a head unit whose profiles have arrived, the listener is told them at once,
	 * also when it had been added before.
	 */
	public void addProfilesListener(ProfilesListener listener) {
		mProfilesListeners.addIfAbsent(listener);
		Connection connection = mConnection;
		JSONObject profilesInfo = mProfilesInfo;
		if (connection != null && profilesInfo != null) {
			listener.onReceivedProfiles(connection, profilesInfo);
		}
	}

	public void removeProfilesListener(ProfilesListener listener) {
		mProfilesListeners.remove(listener);
	}

	/**
	 * This manager connects to the address no more.
	 */
	public void addRejectIP(String ip) {
		mRejectIPs.add(ip);
	}

	/**
	 * The connected head unit's IP address (its Bluetooth address over SPP), or null.
	 */
	public String getCurrentIP() {
		Connection connection = mConnection;
		return connection == null ? null : connection.getAddress();
	}

	/**
	 * Connects on a thread of its own, trying again every few seconds until a head unit answers or
	 * stopConnectDevice is called. Does nothing while already started.
	 * 
	 * @param isReconnect whether to connect again after a connection has ended
	 */
	public synchronized void startConnectDevice(final boolean isReconnect) {
		if (mConnectThread != null) {
			return;
		}
		mConnectThread = new Thread("EWMPPManager") {
			@Override
			public void run() {
				connectLoop(this, isReconnect);
			}
		};
		mConnectThread.start();
	}

	/**
	 * Stops looking for a head unit; a connection that is open stays open until it ends or
	 * closeConnection is called.
	 */
	public synchronized void stopConnectDevice() {
		Thread thread = mConnectThread;
		mConnectThread = null;
		if (thread != null) {
			thread.interrupt();
		}
		stopDiscovery();
	}

	public void closeConnection() {
		Connection connection = mConnection;
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * Drops every listener, stops looking for a head unit and closes the connection.
	 */
	public void release() {
		mCommandsListeners.clear();
		mConnectionStateListeners.clear();
		mProfilesListeners.clear();
		stopConnectDevice();
		closeConnection();
	}

	public void send(String command) {
		send(command, (byte[]) null);
	}

	public void send(String command, String data) {
		send(command, data == null ? null : data.getBytes(UTF_8));
	}

	/**
	 * Writes the command and waits a few seconds for the head unit's acknowledgement, except on
	 * the connection's own thread, which is the one that reads it. Without a connection nothing is
	 * sent.
	 */
	public void send(String command, byte[] data) {
		Connection connection = mConnection;
		if (connection == null) {
			sLog.w("not connected, not sent: " + command);
			return;
		}
		TransferSession session = new TransferSession(mLastId.incrementAndGet(), command, data);
		CountDownLatch acknowledged = new CountDownLatch(1);
		synchronized (mPendingAcks) {
			mPendingAcks.put(session.getId(), acknowledged);
		}
		try {
			connection.write(session);
			sLog.d("sent", session);
			if (Thread.currentThread() != mReaderThread && (!acknowledged.await(ACK_TIMEOUT_MS, TimeUnit.MILLISECONDS) || connection.isClosed())) {
				sLog.w("not acknowledged: " + session);
			}
		} catch (IOException e) {
			sLog.w("send failed: " + session, e.toString());
			connection.close();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (mPendingAcks) {
				mPendingAcks.remove(session.getId());
			}
		}
	}

	private void connectLoop(Thread self, boolean isReconnect) {
		while (mConnectThread == self) {
			Connection connection = null;
			try {
				connection = connect();
			} catch (IOException e) {
				sLog.w("connect failed", e.toString());
			} catch (SecurityException e) {
				sLog.w("connect not permitted", e.toString());
			}
			if (connection != null) {
				communicate(connection);
				if (!isReconnect) {
					break;
				}
			}
			try {
				Thread.sleep(RETRY_DELAY_MS);
			} catch (InterruptedException e) {
				break;
			}
		}
		synchronized (this) {
			if (mConnectThread == self) {
				mConnectThread = null;
			}
		}
	}

	/**
	 * Null when no head unit to try was found.
	 */
	private Connection connect() throws IOException {
		if (mRfcommAddress != null) {
			if (mRejectIPs.contains(mRfcommAddress)) {
				return null;
			}
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				throw new IOException("Bluetooth is not available");
			}
			BluetoothSocket socket = adapter.getRemoteDevice(mRfcommAddress).createRfcommSocketToServiceRecord(SPP_UUID);
			try {
				socket.connect();
			} catch (IOException e) {
				socket.close();
				throw e;
			}
			return new Connection(mRfcommAddress, socket.getInputStream(), socket.getOutputStream(), socket);
		}

		InetSocketAddress address = findHost();
		if (address == null) {
			return null;
		}
		Socket socket = new Socket();
		try {
			socket.connect(address, CONNECT_TIMEOUT_MS);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		return new Connection(getIP(address), socket.getInputStream(), socket.getOutputStream(), socket);
	}

	/**
	 * The host of the setting, or else a host found on the network within a few seconds, but
	 * never a rejected one.
	 */
	private InetSocketAddress findHost() {
		String host = PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREF_HOST, null);
		if (!TextUtils.isEmpty(host)) {
			InetSocketAddress address;
			try {
				int colon = host.lastIndexOf(':');
				address = new InetSocketAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
			} catch (RuntimeException e) {
				sLog.w("setting " + PREF_HOST + " is not host:port: " + host);
				return null;
			}
			return mRejectIPs.contains(getIP(address)) ? null : address;
		}

		startDiscovery();
		synchronized (mFoundHosts) {
			for (int i = 0; i < 2; i++) {
				for (InetSocketAddress address : mFoundHosts.values()) {
					if (!mRejectIPs.contains(getIP(address))) {
						return address;
					}
				}
				if (i == 0) {
					try {
						mFoundHosts.wait(RETRY_DELAY_MS);
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	private static String getIP(InetSocketAddress address) {
		return address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
	}

	@SuppressWarnings("deprecation")
	private synchronized void startDiscovery() {
		if (mDiscoveryListener != null) {
			return;
		}
		final NsdManager nsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
		if (nsdManager == null) {
			sLog.w("network service discovery is not available");
			return;
		}
		mNsdManager = nsdManager;
		mDiscoveryListener = new NsdManager.DiscoveryListener() {
			@Override
			public void onStartDiscoveryFailed(String serviceType, int errorCode) {
				sLog.w("discovery failed", errorCode);
				synchronized (EWMPPManager.this) {
					mDiscoveryListener = null;
				}
			}

			@Override
			public void onStopDiscoveryFailed(String serviceType, int errorCode) {
				sLog.w("stop discovery failed", errorCode);
			}

			@Override
			public void onDiscoveryStarted(String serviceType) {
				sLog.d("discovery started", serviceType);
			}

			@Override
			public void onDiscoveryStopped(String serviceType) {
				sLog.d("discovery stopped", serviceType);
			}

			@Override
			public void onServiceFound(NsdServiceInfo serviceInfo) {
				nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
					@Override
					public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
						sLog.w("resolve failed", serviceInfo.getServiceName(), errorCode);
					}

					@Override
					public void onServiceResolved(NsdServiceInfo serviceInfo) {
						sLog.d("head unit found", serviceInfo.getServiceName(), serviceInfo.getHost(), serviceInfo.getPort());
						synchronized (mFoundHosts) {
							mFoundHosts.put(serviceInfo.getServiceName(), new InetSocketAddress(serviceInfo.getHost(), serviceInfo.getPort()));
							mFoundHosts.notifyAll();
						}
					}
				});
			}

			@Override
			public void onServiceLost(NsdServiceInfo serviceInfo) {
				synchronized (mFoundHosts) {
					mFoundHosts.remove(serviceInfo.getServiceName());
				}
			}
		};
		nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
	}

	private synchronized void stopDiscovery() {
		if (mDiscoveryListener != null) {
			try {
				mNsdManager.stopServiceDiscovery(mDiscoveryListener);
			} catch (IllegalArgumentException e) {
				// discovery had not started
			}
			mDiscoveryListener = null;
		}
		synchronized (mFoundHosts) {
			mFoundHosts.clear();
		}
	}

	/**
	 * Reads frames until the connection ends, acknowledging and passing on each command.
	 */
	private void communicate(Connection connection) {
		mReaderThread = Thread.currentThread();
		mConnection = connection;
		sLog.d("connected", connection);
		for (ConnectionStateListener listener : mConnectionStateListeners) {
			listener.onConnected(connection);
		}
		try {
			while (true) {
				TransferSession session = connection.read();
				if (session.isAcknowledgement()) {
					acknowledged(session.getId());
				} else {
					connection.write(session.acknowledgement());
					dispatch(connection, session);
				}
			}
		} catch (IOException e) {
			sLog.d("connection ended", connection, e.toString());
		}
		connection.close();
		mConnection = null;
		mProfilesInfo = null;
		mReaderThread = null;
		synchronized (mPendingAcks) {
			for (CountDownLatch latch : mPendingAcks.values()) {
				latch.countDown();
			}
		}
		for (ConnectionStateListener listener : mConnectionStateListeners) {
			listener.onDisconnected(connection);
		}
	}

	private void acknowledged(int id) {
		synchronized (mPendingAcks) {
			CountDownLatch latch = mPendingAcks.get(id);
			if (latch != null) {
				latch.countDown();
			}
		}
	}

	private void dispatch(Connection connection, TransferSession session) {
		String command = session.getCommand();
		sLog.d("received", session);
		if (CMD_PROFILES.equals(command) || CMD_PROFILES_LOST.equals(command)) {
			JSONObject profilesInfo;
			try {
				profilesInfo = new JSONObject(HostManager.byteToString(session.getData(), "utf-8"));
			} catch (JSONException e) {
				sLog.w("profiles are not JSON", e.toString());
				return;
			}
			mProfilesInfo = CMD_PROFILES.equals(command) ? profilesInfo : null;
			for (ProfilesListener listener : mProfilesListeners) {
				if (CMD_PROFILES.equals(command)) {
					listener.onReceivedProfiles(connection, profilesInfo);
				} else {
					listener.onLostProfiles(connection, profilesInfo);
				}
			}
			return;
		}
		for (CommandsListener listener : mCommandsListeners) {
			ArrayList<String> commands = mProfileCommands.get(listener.getClass());
			if (commands != null && commands.contains(command)) {
				listener.onReceived(session);
			}
		}
	}
}
