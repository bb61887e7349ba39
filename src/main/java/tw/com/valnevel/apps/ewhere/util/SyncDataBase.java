package tw.com.valnevel.apps.ewhere.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.contentprovider.eleadrive.EleaDriveStore;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/**
 * Brings the account server's data (the signed-in user, contacts, groups and other users) into
 * EleaDriveStore. Each call blocks; a failure (no answer, not 200, unexpected body) is reported
 * to the callback when one is given. The server's "id" is stored as "sid".
 */
public abstract class SyncDataBase {
	private static EZLog sLog = EZLog.newInstance(true);

	/**
	 * Fetches the signed-in user and its settings ("is_set_password").
	 *
	 * @return the stored user ("id" local, "sid" server), or null on failure
	 */
	protected JSONObject syncMe(EleaDriveWebAPI eleaDriveWebAPI, EleaDriveStore eleaDriveStore, SyncCallbackBase callback) {
		JSONObject body = getBody(eleaDriveWebAPI.getUser20().me(null));
		JSONObject user = body == null ? null : body.optJSONObject("user");
		if (user == null) {
			onFailed("syncMe", callback);
			return null;
		}
		try {
			int cid = storeUser(eleaDriveStore, user);
			user.put("id", cid);
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("syncMe", callback);
			return null;
		}
		JSONObject settings = body.optJSONObject("settings");
		if (settings != null) {
			eleaDriveStore.setSettings(settings);
		}
		return user;
	}

	/**
	 * Replaces the stored contacts with the server's list. Their users are stored too; users that
	 * come only as a "user_id" are fetched.
	 */
	protected void syncContacts(EleaDriveWebAPI eleaDriveWebAPI, EleaDriveStore eleaDriveStore, SyncCallbackBase callback) {
		JSONArray contacts = getArray(eleaDriveWebAPI.getUser20().contacts(), "contacts");
		if (contacts == null) {
			onFailed("syncContacts", callback);
			return;
		}
		LinkedHashSet<String> userIds = new LinkedHashSet<String>();
		try {
			for (int i = 0; i < contacts.length(); i++) {
				JSONObject contact = contacts.getJSONObject(i);
				toLocal(contact);
				JSONObject user = contact.optJSONObject("user");
				if (user != null) {
					storeUser(eleaDriveStore, user);
				}
				else {
					addUnknownUser(eleaDriveStore, contact.optLong("user_id"), userIds);
				}
			}
			eleaDriveStore.replaceContacts(contacts);
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("syncContacts", callback);
			return;
		}
		syncUserIds(eleaDriveWebAPI, eleaDriveStore, userIds, callback);
	}

	/**
	 * Replaces the stored groups with the server's list and fetches members not stored yet.
	 */
	protected void syncGroups(EleaDriveWebAPI eleaDriveWebAPI, EleaDriveStore eleaDriveStore, SyncCallbackBase callback) {
		JSONArray groups = getArray(eleaDriveWebAPI.getUser20().groups(), "groups");
		if (groups == null) {
			onFailed("syncGroups", callback);
			return;
		}
		LinkedHashSet<String> userIds = new LinkedHashSet<String>();
		try {
			for (int i = 0; i < groups.length(); i++) {
				JSONObject group = groups.getJSONObject(i);
				toLocal(group);
				JSONArray members = group.optJSONArray("user_ids");
				for (int j = 0; members != null && j < members.length(); j++) {
					addUnknownUser(eleaDriveStore, members.optLong(j), userIds);
				}
			}
			eleaDriveStore.replaceGroups(groups);
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("syncGroups", callback);
			return;
		}
		syncUserIds(eleaDriveWebAPI, eleaDriveStore, userIds, callback);
	}

	/**
	 * Fetches and stores the users with these ids. Nothing is asked for an empty set.
	 */
	protected void syncUserIds(EleaDriveWebAPI eleaDriveWebAPI, EleaDriveStore eleaDriveStore, Set<String> userIds,
			SyncCallbackBase callback) {
		if (userIds.isEmpty()) {
			return;
		}
		JSONArray users = getArray(eleaDriveWebAPI.getUser20().users(userIds), "users");
		if (users == null) {
			onFailed("syncUserIds", callback);
			return;
		}
		try {
			for (int i = 0; i < users.length(); i++) {
				storeUser(eleaDriveStore, users.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			onFailed("syncUserIds", callback);
		}
	}

	/**
	 * @return the JSON body of a 200 answer, else null
	 */
	private static JSONObject getBody(Response response) {
		if (response == null || response.getCode() != 200) {
			sLog.w("sync response: " + response);
			return null;
		}
		return response.getBody2JSONObject();
	}

	/**
	 * @return the array under the key in the body of a 200 answer, else null
	 */
	private static JSONArray getArray(Response response, String key) {
		JSONObject body = getBody(response);
		return body == null ? null : body.optJSONArray(key);
	}

	/**
	 * The server "id" becomes "sid"; "id" is left for the local row.
	 */
	private static void toLocal(JSONObject json) throws JSONException {
		long sid = json.getLong("id");
		json.put("sid", sid);
		json.put("id", 0);
	}

	private static int storeUser(EleaDriveStore eleaDriveStore, JSONObject user) throws JSONException {
		toLocal(user);
		return eleaDriveStore.createOrUpdateUser(user);
	}

	private static void addUnknownUser(EleaDriveStore eleaDriveStore, long userSid, Set<String> userIds) {
		if (userSid > 0 && !eleaDriveStore.hasUserBySid(userSid)) {
			userIds.add(String.valueOf(userSid));
		}
	}

	private static void onFailed(String what, SyncCallbackBase callback) {
		sLog.w(what + " failed");
		if (callback != null) {
			callback.onDataSyncFailed();
		}
	}
}
