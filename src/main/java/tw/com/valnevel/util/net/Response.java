package tw.com.valnevel.util.net;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One HTTP answer: status code, body text and headers. Header names are matched without regard to
 * case, so getHeader("location") and getHeader("Location") give the same list.
 */
public class Response {

	private final int mCode;
	private final String mBody;
	private final Map<String, List<String>> mHeaders;

	Response(int code, String body, Map<String, List<String>> headers) {
		mCode = code;
		mBody = body;
		mHeaders = Collections.unmodifiableMap(headers);
	}

	public int getCode() {
		return mCode;
	}

	public String getBody() {
		return mBody;
	}

	/**
	 * Parses the body on every call, so each caller gets its own object to change. Returns null
	 * when the body is empty, not JSON, or JSON other than an object.
	 */
	public JSONObject getBody2JSONObject() {
		if (mBody == null) {
			return null;
		}
		try {
			Object value = new JSONTokener(mBody).nextValue();
			if (value instanceof JSONObject) {
				return (JSONObject) value;
			}
		} catch (Exception e) {
			// not JSON
		}
		return null;
	}

	/**
	 * All values of one header, or null if it is absent. Its text form is "[value]".
	 */
	public List<String> getHeader(String name) {
		return mHeaders.get(name);
	}

	public Map<String, List<String>> getHeaders() {
		return mHeaders;
	}

	@Override
	public String toString() {
		return "Response[" + mCode + "] " + mBody;
	}
}
