// Stand-in for the car head unit (a device): a TCP peer on loopback that speaks EWMPP frames (see the class comment).
package headunit;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import tw.com.valnevel.ewmpp.protocol.TransferSession;

/**
 * Stand-in for the car head unit (the in-car navigation/multimedia unit) that the app sends
 * destinations to over EWMPP. It is a TCP server on 127.0.0.1 speaking the frames of
 * TransferSession: on each connection it first announces its profiles (command "ewmpp/profiles"),
 * then records and acknowledges every command it receives, and answers a navigate request
 * ("ewhere/place/navigate/request") with a navigate response after NAVIGATE_RESPONSE_DELAY_MS, the
 * time a unit takes to plan the route. Point the app at it with the default SharedPreferences key
 * "ewmpp_host" = getHostSetting().
 */
public class HeadUnit {

	/** Profiles of a unit that takes places as JSON. */
	public static final String EWHERE_PROFILES = "{\"hardware\":\"headunit-standin\",\"profiles\":[{\"name\":\"ewhere\",\"version\":\"1.0\",\"available\":true}]}";
	public static final long NAVIGATE_RESPONSE_DELAY_MS = 500;

	private static final Charset UTF_8 = Charset.forName("utf-8");
	private static final List<TransferSession> sReceived = new ArrayList<TransferSession>();

	private final ServerSocket mServerSocket;
	private final String mProfiles;
	private final List<Socket> mClients = new ArrayList<Socket>();
	private int mLastId = 0;

	/**
	 * Listens on a free port of 127.0.0.1 and announces the given profiles JSON to each client.
	 */
	public static HeadUnit start(String profiles) throws IOException {
		final HeadUnit headUnit = new HeadUnit(profiles);
		new Thread("HeadUnit accept") {
			@Override
			public void run() {
				headUnit.accept();
			}
		}.start();
		return headUnit;
	}

	private HeadUnit(String profiles) throws IOException {
		mProfiles = profiles;
		mServerSocket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	}

	/** The value for the app's "ewmpp_host" setting. */
	public String getHostSetting() {
		return "127.0.0.1:" + mServerSocket.getLocalPort();
	}

	/** Closes the server and every connection. */
	public void stop() {
		try {
			mServerSocket.close();
		} catch (IOException e) {
		}
		synchronized (mClients) {
			for (Socket client : mClients) {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
			mClients.clear();
		}
	}

	/** The commands received so far by any HeadUnit, oldest first. */
	public static List<TransferSession> getReceived() {
		synchronized (sReceived) {
			return new ArrayList<TransferSession>(sReceived);
		}
	}

	public static void clearReceived() {
		synchronized (sReceived) {
			sReceived.clear();
		}
	}

	/**
	 * Waits up to timeoutMs for a received command of the given name; null when none came.
	 */
	public static TransferSession waitForReceived(String command, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (sReceived) {
			while (true) {
				for (TransferSession session : sReceived) {
					if (session.getCommand().equals(command)) {
						return session;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				sReceived.wait(left);
			}
		}
	}

	private void accept() {
		while (!mServerSocket.isClosed()) {
			final Socket client;
			try {
				client = mServerSocket.accept();
			} catch (IOException e) {
				return;
			}
			synchronized (mClients) {
				mClients.add(client);
			}
			new Thread("HeadUnit client") {
				@Override
				public void run() {
					serve(client);
				}
			}.start();
		}
	}

	private void serve(final Socket client) {
		try {
			write(client, "ewmpp/profiles", mProfiles);
			while (true) {
				TransferSession session = TransferSession.read(client.getInputStream());
				if (session.isAcknowledgement()) {
					continue;
				}
				synchronized (sReceived) {
					sReceived.add(session);
					sReceived.notifyAll();
				}
				synchronized (client) {
					session.acknowledgement().write(client.getOutputStream());
				}
				if ("ewhere/place/navigate/request".equals(session.getCommand())) {
					Thread.sleep(NAVIGATE_RESPONSE_DELAY_MS);
					write(client, "ewhere/place/navigate/response", "{\"result\":\"ok\"}");
				}
			}
		} catch (IOException e) {
			// the app closed the connection
		} catch (InterruptedException e) {
		} finally {
			try {
				client.close();
			} catch (IOException e) {
			}
			synchronized (mClients) {
				mClients.remove(client);
			}
		}
	}

	private void write(Socket client, String command, String data) throws IOException {
		synchronized (client) {
			OutputStream out = client.getOutputStream();
			new TransferSession(++mLastId, command, data.getBytes(UTF_8)).write(out);
		}
	}
}
