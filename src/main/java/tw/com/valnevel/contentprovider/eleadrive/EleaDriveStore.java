package tw.com.valnevel.contentprovider.eleadrive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;

/**
 * Local copy of the account server's data: users, the signed-in user's contacts and groups, and
 * the account settings. Every row keeps its server object as JSON text; "sid" is the server id and
 * "id" the local row id in the JSON handed out.
 */
public class EleaDriveStore {
	private static EZLog sLog = EZLog.newInstance(true);

	private static final String DB_NAME = "eleadrive.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_USER = "users";
	private static final String TABLE_CONTACT = "contacts";
	private static final String TABLE_GROUP = "user_groups";
	private static final String TABLE_SETTING = "settings";

	private static final String COL_ID = "id";
	private static final String COL_SID = "sid";
	private static final String COL_STATUS = "status";
	private static final String COL_USER_ID = "user_id";
	private static final String COL_SUB_TYPE = "sub_type";
	private static final String COL_DATA = "data";

	private final SQLiteOpenHelper mHelper;

	public EleaDriveStore(Context context) {
		mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, DB_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE_USER + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SID
						+ " INTEGER UNIQUE, " + COL_STATUS + " INTEGER, " + COL_DATA + " TEXT)");
				db.execSQL("CREATE TABLE " + TABLE_CONTACT + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SID
						+ " INTEGER, " + COL_USER_ID + " INTEGER, " + COL_SUB_TYPE + " INTEGER, " + COL_DATA + " TEXT)");
				db.execSQL("CREATE TABLE " + TABLE_GROUP + " (" + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_SID
						+ " INTEGER UNIQUE, " + COL_DATA + " TEXT)");
				db.execSQL("CREATE TABLE " + TABLE_SETTING + " (" + COL_ID + " INTEGER PRIMARY KEY, " + COL_DATA + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// A cache of server data: it is dropped and filled again by the next sync.
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUP);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
				onCreate(db);
			}
		};
	}

	// user

	/**
	 * Inserts the user, or replaces the stored user with the same "sid".
	 *
	 * @return the local row id, -1 when the user has no sid
	 */
	public int createOrUpdateUser(JSONObject user) {
		long sid = user.optLong(COL_SID);
		if (sid <= 0) {
			sLog.w("createOrUpdateUser, no sid: " + user);
			return -1;
		}
		JSONObject data = copy(user);
		data.remove(COL_ID);
		ContentValues values = new ContentValues();
		values.put(COL_SID, sid);
		// A user without a status is an active one (1); -1 is a deleted account.
		values.put(COL_STATUS, user.optInt(COL_STATUS, 1));
		values.put(COL_DATA, data.toString());

		SQLiteDatabase db = mHelper.getWritableDatabase();
		String[] args = new String[] { String.valueOf(sid) };
		if (db.update(TABLE_USER, values, COL_SID + "=?", args) == 0) {
			return (int) db.insert(TABLE_USER, null, values);
		}
		Cursor cursor = db.query(TABLE_USER, new String[] { COL_ID }, COL_SID + "=?", args, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * @return the user with "id" (local) and "sid", or null when not stored
	 */
	public JSONObject getUserBySid(long sid) {
		return findBySid(TABLE_USER, sid);
	}

	/**
	 * @return the stored status (1 active, -1 deleted), 0 when the user is not stored
	 */
	public int getUserStatusBySid(long sid) {
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE_USER, new String[] { COL_STATUS }, COL_SID + "=?",
				new String[] { String.valueOf(sid) }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public boolean hasUserBySid(long sid) {
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE_USER, new String[] { COL_ID }, COL_SID + "=?",
				new String[] { String.valueOf(sid) }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	// contact

	/**
	 * Replaces every stored contact. Each contact needs "sid", "user_id" and "sub_type".
	 */
	public void replaceContacts(JSONArray contacts) throws JSONException {
		replaceAll(TABLE_CONTACT, contacts);
	}

	public JSONArray getContacts() {
		return getContacts(COL_ID + " ASC");
	}

	/**
	 * Every contact, each with its "user" when that user is stored.
	 *
	 * @param orderBy SQL ORDER BY over the contact columns (id, sid, user_id, sub_type)
	 */
	public JSONArray getContacts(String orderBy) {
		return queryContacts(null, null, orderBy);
	}

	/**
	 * @return the first contact of that user, with its "user", or null
	 */
	public JSONObject getContactByUserSid(long userSid) {
		JSONArray contacts = queryContacts(COL_USER_ID + "=?", new String[] { String.valueOf(userSid) }, COL_ID + " ASC");
		return contacts.length() > 0 ? contacts.optJSONObject(0) : null;
	}

	/**
	 * The contacts that are account users, without official accounts (users marked "is_official").
	 */
	public JSONArray getEleadriveContactsWithoutOfficalAccount() {
		JSONArray ret = new JSONArray();
		JSONArray contacts = getEleadriveContacts();
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.optJSONObject(i);
			if (!contact.optJSONObject("user").optBoolean("is_official")) {
				ret.put(contact);
			}
		}
		return ret;
	}

	/**
	 * The account-user contacts whose contact name or user name contains the text, ignoring case;
	 * an empty text matches all.
	 */
	public JSONArray getEleadriveContactsByContactNameOrUserName(String contactNameOrUserName) {
		String key = contactNameOrUserName == null ? "" : contactNameOrUserName.toUpperCase();
		JSONArray ret = new JSONArray();
		JSONArray contacts = getEleadriveContacts();
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.optJSONObject(i);
			String contactName = contact.isNull("name") ? "" : contact.optString("name");
			String userName = contact.optJSONObject("user").optString("name");
			if (contactName.toUpperCase().contains(key) || userName.toUpperCase().contains(key)) {
				ret.put(contact);
			}
		}
		return ret;
	}

	/**
	 * The contacts of type USER whose user is stored.
	 */
	private JSONArray getEleadriveContacts() {
		JSONArray ret = new JSONArray();
		JSONArray contacts = queryContacts(COL_SUB_TYPE + "=?", new String[] { String.valueOf(ContactType.USER.ordinal()) }, COL_ID + " ASC");
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.optJSONObject(i);
			if (contact.has("user")) {
				ret.put(contact);
			}
		}
		return ret;
	}

	private JSONArray queryContacts(String selection, String[] selectionArgs, String orderBy) {
		JSONArray ret = new JSONArray();
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE_CONTACT, new String[] { COL_ID, COL_SID, COL_DATA, COL_USER_ID },
				selection, selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				JSONObject contact = toJSON(cursor);
				JSONObject user = getUserBySid(cursor.getLong(3));
				if (user != null) {
					contact.put("user", user);
				}
				ret.put(contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return ret;
	}

	// group

	/**
	 * Replaces every stored group. Each group needs "sid"; "user_ids" lists its members.
	 */
	public void replaceGroups(JSONArray groups) throws JSONException {
		replaceAll(TABLE_GROUP, groups);
	}

	public JSONArray getGroups() {
		JSONArray ret = new JSONArray();
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE_GROUP, new String[] { COL_ID, COL_SID, COL_DATA }, null, null, null,
				null, COL_ID + " ASC");
		try {
			while (cursor.moveToNext()) {
				ret.put(toJSON(cursor));
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * @return the group, or null when not stored
	 */
	public JSONObject getGroupBySid(long sid) {
		return findBySid(TABLE_GROUP, sid);
	}

	// settings

	public void setSettings(JSONObject settings) {
		ContentValues values = new ContentValues();
		values.put(COL_ID, 1);
		values.put(COL_DATA, settings.toString());
		mHelper.getWritableDatabase().insertWithOnConflict(TABLE_SETTING, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * @return the account settings (e.g. "is_set_password"), empty when none are stored
	 */
	public JSONObject settings() {
		Cursor cursor = mHelper.getReadableDatabase().query(TABLE_SETTING, new String[] { COL_DATA }, null, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return new JSONObject(cursor.getString(0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return new JSONObject();
	}

	/**
	 * Replaces the rows of the contact or group table in one transaction.
	 */
	private void replaceAll(String table, JSONArray rows) throws JSONException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(table, null, null);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject data = copy(rows.getJSONObject(i));
				data.remove(COL_ID);
				ContentValues values = new ContentValues();
				values.put(COL_SID, data.optLong(COL_SID));
				if (TABLE_CONTACT.equals(table)) {
					// The user is kept once, in the user table, and joined again when read.
					data.remove("user");
					values.put(COL_USER_ID, data.optLong(COL_USER_ID));
					values.put(COL_SUB_TYPE, data.optInt(COL_SUB_TYPE));
				}
				values.put(COL_DATA, data.toString());
				db.insert(table, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private JSONObject findBySid(String table, long sid) {
		Cursor cursor = mHelper.getReadableDatabase().query(table, new String[] { COL_ID, COL_SID, COL_DATA }, COL_SID + "=?",
				new String[] { String.valueOf(sid) }, null, null, null);
		try {
			return cursor.moveToFirst() ? toJSON(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Row (id, sid, data, ...) to its JSON with the local "id" and the server "sid".
	 */
	private static JSONObject toJSON(Cursor cursor) {
		try {
			JSONObject json = new JSONObject(cursor.getString(2));
			json.put(COL_ID, cursor.getLong(0));
			json.put(COL_SID, cursor.getLong(1));
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject copy(JSONObject json) {
		try {
			return new JSONObject(json.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
