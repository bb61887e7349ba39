package tw.com.valnevel.ewmpp.hostmanager;

import tw.com.valnevel.ewmpp.host.Connection;

public interface ConnectionStateListener {
	void onConnected(Connection connection);

	/**
	 * The connection has ended, whichever side closed it.
	 */
	void onDisconnected(Connection connection);
}
