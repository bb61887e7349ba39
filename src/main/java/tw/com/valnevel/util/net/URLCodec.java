package tw.com.valnevel.util.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URLCodec {

	private URLCodec() {
	}

	/**
	 * Decodes %XX escapes and '+' in the given charset. An unknown charset throws
	 * IllegalArgumentException.
	 */
	public static String decode(String text, String charset) {
		try {
			return URLDecoder.decode(text, charset);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
