package tw.com.valnevel.contentprovider.ewhere;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.contentprovider.ewhere.schema.CountrySchema;
import tw.com.valnevel.contentprovider.ewhere.schema.LanguageSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceTagSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ReceivedSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.RequestJobSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ShareSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagSchema;
import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.ELCursorWrapper;
import tw.com.valnevel.util.database.Field;
import tw.com.valnevel.util.task.TaskSerializable;

/**
 * The shared store: places, tags, place-tag links, sent and received shares, request jobs,
 * countries and languages, read and written through EWhereContentProvider. Rows come back as JSON
 * objects keyed by column name (Cursor2JSONObject).
 *
 * Places and shares coming from the server carry their server id in "sid" and 0 in "id"; they are
 * matched by sid, so storing one again updates it. A place with no server id (sid 0 or less, such
 * as a keyword place) is matched by its local "id" instead, and a new row is made when that is 0.
 */
public class EWhereStore {

	private static EWhereStore sInstance;

	public static synchronized EWhereStore getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EWhereStore(context);
		}
		return sInstance;
	}

	public final Uri URI_PLACETAG;

	private final Context mContext;
	private final SchemaManager mSchemaManager;
	private final Cursor2JSONObject mCursor2JSONObject;
	private long mDBUserSid = 0;

	private static final int PLACE = 0;
	private static final int SHARE = 1;
	private static final int RECEIVED = 2;
	private static final int COUNTRY = 3;
	private static final int LANGUAGE = 4;

	private EWhereStore(Context context) {
		mContext = context;
		mSchemaManager = new SchemaManager(context.getPackageName());
		URI_PLACETAG = mSchemaManager.URI_PLACETAG;
		mCursor2JSONObject = new Cursor2JSONObject(this);
	}

	/*-{ schemas }-------------------------------------------------------------*/

	public PlaceSchema getPlaceSchema() {
		return mSchemaManager.getPlaceSchema();
	}

	public PlaceTagSchema getPlaceTagSchema() {
		return mSchemaManager.getPlaceTagSchema();
	}

	public TagSchema getTagSchema() {
		return mSchemaManager.getTagSchema();
	}

	public ShareSchema getShareSchema() {
		return mSchemaManager.getShareSchema();
	}

	public ReceivedSchema getReceivedSchema() {
		return mSchemaManager.getReceivedSchema();
	}

	public LanguageSchema getLanguageSchema() {
		return mSchemaManager.getLanguageSchema();
	}

	public CountrySchema getCountrySchema() {
		return mSchemaManager.getCountrySchema();
	}

	/*-{ one database per user }-----------------------------------------------*/

	public Uri getChangeDBUri(long splaces_user_id) {
		return Uri.parse("content://" + EWhereContentProvider.AUTHORITY + "/" + EWhereContentProvider.PATH_CHANGE_DB + "/" + splaces_user_id);
	}

	public Uri getDeleteDBUri(long splaces_user_id) {
		return Uri.parse("content://" + EWhereContentProvider.AUTHORITY + "/" + EWhereContentProvider.PATH_DELETE_DB + "/" + splaces_user_id);
	}

	/**
	 * Switches every table to the database of the given user (a new one is made on first use).
	 */
	public boolean changeDB(long splaces_user_id) {
		boolean changed = mContext.getContentResolver().update(getChangeDBUri(splaces_user_id), new ContentValues(), null, null) > 0;
		if (changed) {
			mDBUserSid = splaces_user_id;
		}
		return changed;
	}

	/**
	 * True when the user's database existed and is gone. Deleting the database in use empties it.
	 */
	public boolean deleteDB(long splaces_user_id) {
		return mContext.getContentResolver().delete(getDeleteDBUri(splaces_user_id), null, null) > 0;
	}

	/**
	 * The user sids that have a database.
	 */
	public JSONArray listDB() {
		JSONArray ary = new JSONArray();
		Cursor cursor = mContext.getContentResolver().query(
				Uri.parse("content://" + EWhereContentProvider.AUTHORITY + "/" + EWhereContentProvider.PATH_DB), null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ary.put(cursor.getLong(0));
			}
			cursor.close();
		}
		return ary;
	}

	/**
	 * The user whose database is in use; 0 until changeDB.
	 */
	public long getDBUserSid() {
		return mDBUserSid;
	}

	/*-{ common }--------------------------------------------------------------*/

	public int count(Uri uri, String selection, String[] selectionArgs, String orderClause) {
		int count = 0;
		Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "count(*) AS count" }, selection, selectionArgs, orderClause);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * The highest value of the column among the rows selected, or 0 when there are none.
	 */
	private long max(Uri uri, Field field, String selection, String[] selectionArgs) {
		long max = 0;
		Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "MAX(" + field.getName() + ")" }, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				max = cursor.getLong(0);
			}
			cursor.close();
		}
		return max;
	}

	private JSONObject toJSONObject(int kind, ELCursorWrapper c) throws JSONException {
		switch (kind) {
		case PLACE:
			return mCursor2JSONObject.toJSONObjectFromPlace(c);
		case SHARE:
			return mCursor2JSONObject.toJSONObjectFromShare(c);
		case RECEIVED:
			return mCursor2JSONObject.toJSONObjectFromReceived(c);
		case COUNTRY:
			return mCursor2JSONObject.toJSONObjectFromCountry(c);
		default:
			return mCursor2JSONObject.toJSONObjectFromLanguage(c);
		}
	}

	/**
	 * Every selected row as JSON; rows that fail to convert are left out.
	 */
	private JSONArray getList(int kind, Uri uri, String selection, String[] selectionArgs, String sortOrder) {
		JSONArray ary = new JSONArray();
		Cursor cursor = mContext.getContentResolver().query(uri, null, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			ELCursorWrapper c = new ELCursorWrapper(cursor);
			while (c.moveToNext()) {
				try {
					ary.put(toJSONObject(kind, c));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			c.close();
		}
		return ary;
	}

	/**
	 * The first selected row as JSON, or null.
	 */
	private JSONObject getFirst(int kind, Uri uri, String selection, String[] selectionArgs) {
		JSONArray ary = getList(kind, uri, selection, selectionArgs, null);
		return ary.length() > 0 ? ary.optJSONObject(0) : null;
	}

	/**
	 * The values of the schema's columns present in the resource. Booleans become the text 'true'
	 * or 'false', JSON objects and arrays their JSON text. An id of 0 or less is left out, so a new
	 * row gets the next local id.
	 */
	private ContentValues toContentValues(AbatractSchema schema, Field idField, JSONObject resource) {
		ContentValues values = new ContentValues();
		Field[] fields = schema.getFields();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i].getName();
			if (!resource.has(name) || (fields[i] == idField && resource.optLong(name) <= 0)) {
				continue;
			}
			Object value = resource.opt(name);
			if (value == JSONObject.NULL) {
				values.putNull(name);
			} else if (value instanceof Integer || value instanceof Long) {
				values.put(name, ((Number) value).longValue());
			} else if (value instanceof Number) {
				values.put(name, ((Number) value).doubleValue());
			} else {
				values.put(name, value.toString());
			}
		}
		return values;
	}

	/**
	 * Updates the row whose keyField equals the resource's value of it (when that is above 0), or
	 * else the row with the resource's local id; inserts a new row when neither exists. Returns the
	 * row's local id, 0 when nothing was stored.
	 */
	private int createOrUpdate(AbatractSchema schema, Field idField, Field keyField, JSONObject resource) {
		Uri uri = schema.getContentUri();
		ContentValues values = toContentValues(schema, idField, resource);
		long key = resource.optLong(keyField.getName());
		long id = resource.optLong(idField.getName());
		long cid = 0;
		String selection = null;
		String[] selectionArgs = null;
		if (key > 0) {
			selection = keyField.getName() + "=?";
			selectionArgs = new String[] { String.valueOf(key) };
		} else if (id > 0) {
			selection = idField.getName() + "=?";
			selectionArgs = new String[] { String.valueOf(id) };
		}
		if (selection != null) {
			Cursor cursor = mContext.getContentResolver().query(uri, new String[] { idField.getName() }, selection, selectionArgs, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					cid = cursor.getLong(0);
				}
				cursor.close();
			}
		}
		if (cid > 0) {
			mContext.getContentResolver().update(uri, values, idField.getName() + "=?", new String[] { String.valueOf(cid) });
		} else {
			Uri row = mContext.getContentResolver().insert(uri, values);
			if (row != null) {
				cid = ContentUris.parseId(row);
			}
		}
		return (int) cid;
	}

	private int delete(Uri uri, Field field, long value) {
		return mContext.getContentResolver().delete(uri, field.getName() + "=?", new String[] { String.valueOf(value) });
	}

	private int deleteAll(AbatractSchema schema) {
		return mContext.getContentResolver().delete(schema.getContentUri(), null, null);
	}

	/**
	 * "?,?,…" with one mark per value, and the values as selection arguments.
	 */
	private static String marks(long[] values, String[] args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/**
	 * Empties the user's tables. Countries and languages stay.
	 */
	public void dropAll() {
		dropPlace();
		dropShare();
		dropReceived();
		dropJob();
		dropTag();
		dropPlaceTag();
	}

	/*-{ places }--------------------------------------------------------------*/

	public int createOrUpdatePlace(JSONObject resource) {
		PlaceSchema s = getPlaceSchema();
		return createOrUpdate(s, s.ID, s.SID, resource);
	}

	/**
	 * Removes the place with this local id; true when there was one.
	 */
	public boolean deletePlaceByCid(long cid) {
		return delete(getPlaceSchema().getContentUri(), getPlaceSchema().ID, cid) > 0;
	}

	/**
	 * Removes the place and its tag links.
	 */
	public void deletePlaceBySid(long sid) {
		deletePlacetagByPlaceSid(sid);
		delete(getPlaceSchema().getContentUri(), getPlaceSchema().SID, sid);
	}

	public int dropPlace() {
		return deleteAll(getPlaceSchema());
	}

	/**
	 * The place with this local id, or null.
	 */
	public JSONObject toJSONObjectFromId(long placeId) {
		return getFirst(PLACE, getPlaceSchema().getContentUri(), getPlaceSchema().ID.getName() + "=?", new String[] { String.valueOf(placeId) });
	}

	public JSONArray getPlacesSortOrderByUpdatedAt(boolean isReverse) {
		return getList(PLACE, getPlaceSchema().getContentUri(), null, null, getPlaceSchema().UPDATED_AT.getName() + (isReverse ? " DESC" : " ASC"));
	}

	/**
	 * The latest updated_at among places from the server (sid above 0). Places made only on this
	 * device carry the device's clock and are left out, so they cannot hide server changes from
	 * the next sync.
	 */
	public long getPlaceLastUpdated() {
		return max(getPlaceSchema().getContentUri(), getPlaceSchema().UPDATED_AT, getPlaceSchema().SID.getName() + ">?", new String[] { "0" });
	}

	/**
	 * Places not removed whose name or address contains the keyword.
	 */
	public JSONArray searchPlacesByKeyWord(String keyword) {
		PlaceSchema s = getPlaceSchema();
		String like = "%" + (keyword == null ? "" : keyword.trim()) + "%";
		return getList(PLACE, s.getContentUri(),
				s.IS_REMOVE.getName() + "=? AND (" + s.NAME.getName() + " LIKE ? OR " + s.ADDRESS.getName() + " LIKE ?)",
				new String[] { "false", like, like }, null);
	}

	/*-{ tags and place-tag links }--------------------------------------------*/

	/**
	 * The tag's "id" is the server id and is kept as the row id. Returns it.
	 */
	public int createOrUpdateTag(JSONObject resource) {
		TagSchema s = getTagSchema();
		return createOrUpdate(s, s.ID, s.ID, resource);
	}

	/**
	 * Removes the tags and their links to places.
	 */
	public void deleteTagBySids(long[] splaces_id) {
		if (splaces_id == null || splaces_id.length == 0) {
			return;
		}
		String[] args = new String[splaces_id.length];
		String in = marks(splaces_id, args);
		mContext.getContentResolver().delete(URI_PLACETAG, getPlaceTagSchema().TAG_ID.getName() + " IN (" + in + ")", args);
		mContext.getContentResolver().delete(getTagSchema().getContentUri(), getTagSchema().ID.getName() + " IN (" + in + ")", args);
	}

	public int dropTag() {
		return deleteAll(getTagSchema());
	}

	public long getTagsLastUpdated() {
		return max(getTagSchema().getContentUri(), getTagSchema().UPDATED_AT, null, null);
	}

	public boolean hasTagExist(String name) {
		return count(getTagSchema().getContentUri(), getTagSchema().NAME.getName() + "=?", new String[] { name }, null) > 0;
	}

	/**
	 * The place's tags as [{"id": tag id}, …].
	 */
	public JSONArray getTagIdsByPlaceSid(long placeId) {
		JSONArray ary = new JSONArray();
		Cursor cursor = mContext.getContentResolver().query(URI_PLACETAG, new String[] { getPlaceTagSchema().TAG_ID.getName() },
				getPlaceTagSchema().PLACE_ID.getName() + "=?", new String[] { String.valueOf(placeId) }, getPlaceTagSchema().ID.getName());
		if (cursor != null) {
			while (cursor.moveToNext()) {
				try {
					ary.put(new JSONObject().put(getTagSchema().ID.getName(), cursor.getLong(0)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return ary;
	}

	/**
	 * Links the place to the tag unless it already is.
	 */
	public void createOrUpdatePlaceWithTag(long placeSid, long tagSid) {
		PlaceTagSchema s = getPlaceTagSchema();
		String[] args = new String[] { String.valueOf(placeSid), String.valueOf(tagSid) };
		if (count(URI_PLACETAG, s.PLACE_ID.getName() + "=? AND " + s.TAG_ID.getName() + "=?", args, null) == 0) {
			ContentValues values = new ContentValues();
			values.put(s.PLACE_ID.getName(), placeSid);
			values.put(s.TAG_ID.getName(), tagSid);
			mContext.getContentResolver().insert(URI_PLACETAG, values);
		}
	}

	public int deletePlacetagByPlaceSid(long sid) {
		return delete(URI_PLACETAG, getPlaceTagSchema().PLACE_ID, sid);
	}

	public int deletePlacetagByTagId(long splaces_id) {
		return delete(URI_PLACETAG, getPlaceTagSchema().TAG_ID, splaces_id);
	}

	public int dropPlaceTag() {
		return deleteAll(getPlaceTagSchema());
	}

	/**
	 * The mirror of EWhereStoreV2.placeApplyTagSids: each tag not flagged is_remove has all its
	 * place links replaced by those in its "places" array, whose elements carry the place's "id".
	 * A JSONException stops the loop; tags before it stay applied.
	 */
	public synchronized void tagApplyPlaceSids(JSONArray data) {
		try {
			for (int i = 0; i < data.length(); i++) {
				JSONObject tag = data.getJSONObject(i);
				if (!tag.optBoolean("is_remove", false)) {
					JSONArray places = tag.getJSONArray("places");
					long tagSid = tag.getLong("id");
					deletePlacetagByTagId(tagSid);
					for (int j = 0; j < places.length(); j++) {
						createOrUpdatePlaceWithTag(places.getJSONObject(j).getLong("id"), tagSid);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*-{ sent shares }---------------------------------------------------------*/

	public int createOrUpdateShare(JSONObject resource) {
		ShareSchema s = getShareSchema();
		return createOrUpdate(s, s.ID, s.SID, resource);
	}

	public JSONArray getShares() {
		return getShares(null, null, null);
	}

	public JSONArray getShares(String selection, String[] selectionArgs, String sortOrder) {
		return getList(SHARE, getShareSchema().getContentUri(), selection, selectionArgs, sortOrder);
	}

	/**
	 * Newest first.
	 */
	public JSONArray getSharesOrderByCreatedAt() {
		return getShares(null, null, getShareSchema().CREATED_AT.getName() + " DESC");
	}

	public JSONArray getSharesSortOrderByUpdatedAt(boolean isReverse) {
		return getShares(null, null, getShareSchema().UPDATED_AT.getName() + (isReverse ? " DESC" : " ASC"));
	}

	public int getSharesCount() {
		return count(getShareSchema().getContentUri(), null, null, null);
	}

	public long getShareLastUpdated() {
		return max(getShareSchema().getContentUri(), getShareSchema().UPDATED_AT, null, null);
	}

	public JSONObject getShareByCid(long cid) {
		return getFirst(SHARE, getShareSchema().getContentUri(), getShareSchema().ID.getName() + "=?", new String[] { String.valueOf(cid) });
	}

	public JSONObject getShareBySid(long sid) {
		return getFirst(SHARE, getShareSchema().getContentUri(), getShareSchema().SID.getName() + "=?", new String[] { String.valueOf(sid) });
	}

	public void deleteShareByCid(long cid) {
		delete(getShareSchema().getContentUri(), getShareSchema().ID, cid);
	}

	public void deleteShareBySid(long sid) {
		delete(getShareSchema().getContentUri(), getShareSchema().SID, sid);
	}

	public int deleteShares(String selection, String[] selectionArgs) {
		return mContext.getContentResolver().delete(getShareSchema().getContentUri(), selection, selectionArgs);
	}

	public int dropShare() {
		return deleteAll(getShareSchema());
	}

	/*-{ received shares }-----------------------------------------------------*/

	public int createOrUpdateReceived(JSONObject resource) {
		ReceivedSchema s = getReceivedSchema();
		return createOrUpdate(s, s.ID, s.SID, resource);
	}

	public JSONArray getReceiveds() {
		return getReceiveds(null, null, null);
	}

	public JSONArray getReceiveds(String selection, String[] selectionArgs, String sortOrder) {
		return getList(RECEIVED, getReceivedSchema().getContentUri(), selection, selectionArgs, sortOrder);
	}

	/**
	 * Newest first.
	 */
	public JSONArray getReceivedsOrderByCreatedAt() {
		return getReceiveds(null, null, getReceivedSchema().CREATED_AT.getName() + " DESC");
	}

	public int getReceivedsCount() {
		return count(getReceivedSchema().getContentUri(), null, null, null);
	}

	/**
	 * Unread shares, newest first.
	 */
	public JSONArray getReceivedsUnread() {
		return getReceiveds(getReceivedSchema().IS_READ.getName() + "=?", new String[] { "false" },
				getReceivedSchema().CREATED_AT.getName() + " DESC");
	}

	public int getReceivedsUnreadCount() {
		return count(getReceivedSchema().getContentUri(), getReceivedSchema().IS_READ.getName() + "=?", new String[] { "false" }, null);
	}

	/**
	 * At most count unread shares, newest first.
	 */
	public JSONArray getReceivedsUnreadNewest(int count) {
		return getReceiveds(getReceivedSchema().IS_READ.getName() + "=?", new String[] { "false" },
				getReceivedSchema().CREATED_AT.getName() + " DESC LIMIT " + count);
	}

	public long getReceivedLastUpdated() {
		return max(getReceivedSchema().getContentUri(), getReceivedSchema().UPDATED_AT, null, null);
	}

	public JSONObject getReceivedByCid(long cid) {
		return getFirst(RECEIVED, getReceivedSchema().getContentUri(), getReceivedSchema().ID.getName() + "=?", new String[] { String.valueOf(cid) });
	}

	public JSONObject getReceivedBySid(long sid) {
		return getFirst(RECEIVED, getReceivedSchema().getContentUri(), getReceivedSchema().SID.getName() + "=?", new String[] { String.valueOf(sid) });
	}

	public void deleteReceivedByCid(long cid) {
		delete(getReceivedSchema().getContentUri(), getReceivedSchema().ID, cid);
	}

	public void deleteReceivedBySid(long sid) {
		delete(getReceivedSchema().getContentUri(), getReceivedSchema().SID, sid);
	}

	public int deleteReceiveds(String selection, String[] selectionArgs) {
		return mContext.getContentResolver().delete(getReceivedSchema().getContentUri(), selection, selectionArgs);
	}

	public int dropReceived() {
		return deleteAll(getReceivedSchema());
	}

	/*-{ request jobs }--------------------------------------------------------*/

	/**
	 * The oldest job that can be read back, or null when there is none. It stays queued until deleteJob.
	 */
	public TaskSerializable nextJob() {
		return getJob(null, null, mSchemaManager.getRequestJobSchema().ID.getName() + " ASC");
	}

	/**
	 * The first selected job that can be read back, or null when there is none.
	 */
	public TaskSerializable getJob(String selection, String[] selectionArgs, String sortOrder) {
		RequestJobSchema s = mSchemaManager.getRequestJobSchema();
		TaskSerializable task = null;
		Cursor cursor = mContext.getContentResolver().query(s.getContentUri(), new String[] { s.TASK.getName() }, selection, selectionArgs, sortOrder);
		if (cursor != null) {
			while (task == null && cursor.moveToNext()) {
				if (cursor.isNull(0)) {
					continue;
				}
				try {
					ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
					task = (TaskSerializable) in.readObject();
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		return task;
	}

	public int deleteJob(long cid) {
		return delete(mSchemaManager.getRequestJobSchema().getContentUri(), mSchemaManager.getRequestJobSchema().ID, cid);
	}

	public int dropJob() {
		return deleteAll(mSchemaManager.getRequestJobSchema());
	}

	/*-{ countries and languages }---------------------------------------------*/

	public JSONArray getCountries() {
		return getCountries(null, null, null);
	}

	public JSONArray getCountries(String selection, String[] selectionArgs, String sortOrder) {
		return getList(COUNTRY, getCountrySchema().getContentUri(), selection, selectionArgs, sortOrder);
	}

	/**
	 * The country with this two-letter code, such as "TW", or null.
	 */
	public JSONObject getCountryByISO(String iso) {
		return getFirst(COUNTRY, getCountrySchema().getContentUri(), getCountrySchema().ISO.getName() + "=?", new String[] { iso });
	}

	/**
	 * The language with this code, in Locale.toString() form such as "zh_TW", or null.
	 */
	public JSONObject getLanguage(String code) {
		return getFirst(LANGUAGE, getLanguageSchema().getContentUri(), getLanguageSchema().CODE.getName() + "=?", new String[] { code });
	}

	public JSONArray getLanguages() {
		return getLanguages(null, null, null);
	}

	public JSONArray getLanguages(String selection, String[] selectionArgs, String sortOrder) {
		return getList(LANGUAGE, getLanguageSchema().getContentUri(), selection, selectionArgs, sortOrder);
	}
}
