package tw.com.valnevel.ewmpp.protocol;

/**
 * Told about the course of a received TransferSession; subclasses override what they need.
 */
public class TransferSessionHandler {

	/**
	 * The session has finished: its command and all of its data can be read.
	 */
	public void onClosed(TransferSession session) {
	}
}
