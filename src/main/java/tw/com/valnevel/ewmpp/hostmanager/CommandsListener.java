package tw.com.valnevel.ewmpp.hostmanager;

import tw.com.valnevel.ewmpp.protocol.TransferSession;

/**
 * Receives the commands that EWMPPManager was told belong to the listener's class.
 */
public interface CommandsListener {
	void onReceived(TransferSession session);
}
