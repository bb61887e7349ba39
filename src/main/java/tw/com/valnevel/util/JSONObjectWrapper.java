package tw.com.valnevel.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSONObject that starts as a copy of another one (its top-level keys; nested objects and
 * arrays are shared), so subclasses can add typed getters and state around JSON data.
 */
public class JSONObjectWrapper extends JSONObject {

	private static EZLog sLog = EZLog.newInstance(true);

	public JSONObjectWrapper(JSONObject json) {
		super();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				put(key, json.opt(key));
			} catch (JSONException e) {
				sLog.w("copy key failed", key, e);
			}
		}
	}

	/**
	 * @return this object as a plain JSONObject
	 */
	public JSONObject getJSONObject() {
		return this;
	}
}
