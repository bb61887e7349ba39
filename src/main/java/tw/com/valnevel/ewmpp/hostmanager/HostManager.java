/*
 * Holds one static helper that decodes received bytes into text with a named charset; it has no
 * instances.
 */
package tw.com.valnevel.ewmpp.hostmanager;

import java.nio.charset.Charset;

public class HostManager {

	private HostManager() {
	}

	/**
	 * Decodes received data; null stays null.
	 */
	public static String byteToString(byte[] data, String charsetName) {
		if (data == null) {
			return null;
		}
		// Charset.forName throws for an unknown or unsupported charset name rather than falling
		// back.
		return new String(data, Charset.forName(charsetName));
	}
}
