package tw.com.valnevel.util;

import org.json.JSONObject;

public class JSONUtils {

	private JSONUtils() {
	}

	/**
	 * Like JSONObject.optString, but a missing key and a JSON null both give "" (optString gives
	 * the text "null" for a JSON null).
	 */
	public static String optString(JSONObject json, String key) {
		if (json == null || json.isNull(key)) {
			return "";
		}
		return json.optString(key);
	}
}
