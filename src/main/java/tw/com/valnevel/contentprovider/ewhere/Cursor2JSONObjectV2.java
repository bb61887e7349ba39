/*
 * Turns the current row of a database cursor into a JSONObject for places, shares, received
 * shares, languages, countries, place-tag links and tags. Each toJSONObjectFrom method takes its
 * key names from schema objects the store supplies, so the keys follow the schema's column names.
 * Most methods read columns by fixed position, so the query's projection must list columns in
 * exactly the order they expect. The two view-based methods look most columns up by name instead.
 * Place methods, and tag methods when counting is on, call back into the store for extra data, and
 * text columns holding JSON are parsed into nested values by parseJSONObject and parseJSONArray.
 */
package tw.com.valnevel.contentprovider.ewhere;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.contentprovider.ewhere.schema.CountrySchema;
import tw.com.valnevel.contentprovider.ewhere.schema.LanguageSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceTagSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceViewSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlacesTagsOrderSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ReceivedSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ShareSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagViewSchema;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.database.ELCursorWrapper;

class Cursor2JSONObjectV2 {
	private static EZLog sLog = EZLog.newInstance(true);

	/**
	 * Store shared by every method: it supplies the schema objects for key names and the tag-id
	 * and count queries.
	 */
	private EWhereStoreInterface mEWhereStore;
	public Cursor2JSONObjectV2(EWhereStoreInterface store)
	{
		mEWhereStore = store;
	}
	/**
	 * Expects the cursor on a place row with columns 0 to 12 in the order read below: id, sid,
	 * user, name, lng, lat, address, phone, description, status, is_remove, created_at,
	 * updated_at.
	 */
	public JSONObject toJSONObjectFromPlace(ELCursorWrapper cursor) throws JSONException
	{
		JSONObject obj = new JSONObject();

		// The sid is read first because it is used twice: as a value in the object and as the
		// lookup key for the place's tags at the end.
		long placeSid = cursor.getLong(1);
		PlaceSchema placeSchema = mEWhereStore.getPlaceSchema();
		obj.put(placeSchema.ID.getName(), cursor.getInt(0));
		obj.put(placeSchema.SID.getName(), placeSid);
		// The user column holds JSON text, so it becomes a nested object under the user key rather
		// than a string.
		parseJSONObject(obj,placeSchema.USER.getName(), cursor.getString(2));
		obj.put(placeSchema.NAME.getName(), cursor.getStringCheckNull(3));
		obj.put(placeSchema.LNG.getName(), cursor.getDouble(4));
		obj.put(placeSchema.LAT.getName(), cursor.getDouble(5));
		obj.put(placeSchema.ADDRESS.getName(), cursor.getStringCheckNull(6));
		obj.put(placeSchema.PHONE.getName(), cursor.getStringCheckNull(7));
		obj.put(placeSchema.DESCRIPTION.getName(), cursor.getStringCheckNull(8));
		obj.put(placeSchema.STATUS.getName(), cursor.getString(9));
		obj.put(placeSchema.IS_REMOVE.getName(), cursor.getBooleanCheckNull(10));
		obj.put(placeSchema.CREATED_AT.getName(), cursor.getLong(11));
		obj.put(placeSchema.UPDATED_AT.getName(), cursor.getLong(12));
		// Adds a "tags" key that no schema names, so this costs one extra store query for each
		// converted row.
		obj.put("tags", mEWhereStore.getTagIdsByPlaceSid(placeSid));
		return obj;
	}
	
	/**
	 * Same layout as toJSONObjectFromPlace, plus two columns from the places-tags order table at
	 * positions 13 and 14, so the query must join that table after the 13 place columns.
	 */
	public JSONObject toJSONObjectFromPlaceWithSequence(ELCursorWrapper cursor) throws JSONException
	{
		JSONObject obj = new JSONObject();
		long placeSid = cursor.getLong(1);

		PlaceSchema placeSchema = mEWhereStore.getPlaceSchema();
		PlacesTagsOrderSchema placesTagsOrderSchema = mEWhereStore.getPlacesTagsOrderSchema();
		obj.put(placeSchema.ID.getName(), cursor.getInt(0));
		obj.put(placeSchema.SID.getName(), placeSid);
		parseJSONObject(obj,placeSchema.USER.getName(), cursor.getString(2));
		obj.put(placeSchema.NAME.getName(), cursor.getStringCheckNull(3));
		obj.put(placeSchema.LNG.getName(), cursor.getDouble(4));
		obj.put(placeSchema.LAT.getName(), cursor.getDouble(5));
		obj.put(placeSchema.ADDRESS.getName(), cursor.getStringCheckNull(6));
		obj.put(placeSchema.PHONE.getName(), cursor.getStringCheckNull(7));
		obj.put(placeSchema.DESCRIPTION.getName(), cursor.getStringCheckNull(8));
		obj.put(placeSchema.STATUS.getName(), cursor.getString(9));
		obj.put(placeSchema.IS_REMOVE.getName(), cursor.getBooleanCheckNull(10));
		obj.put(placeSchema.CREATED_AT.getName(), cursor.getLong(11));
		obj.put(placeSchema.UPDATED_AT.getName(), cursor.getLong(12));
		
		obj.put(placesTagsOrderSchema.SEQUENCE.getName(), cursor.getLong(13));
		// The "sequence_" prefix keeps this key apart from the place's own UPDATED_AT key put
		// above, so both timestamps survive if the two schemas share a column name.
		obj.put("sequence_"+placesTagsOrderSchema.UPDATED_AT.getName(), cursor.getLong(14));

		obj.put("tags", mEWhereStore.getTagIdsByPlaceSid(placeSid));
		return obj;
	}

	/**
	 * Looks each column up by name with getColumnIndex, so the view's column order does not matter
	 * here, except for the sid, which is still read from position 1.
	 */
	public JSONObject toJSONObjectFromPlaceViewWithSequence(ELCursorWrapper cursor) throws JSONException
	{
		JSONObject obj = new JSONObject();
		long placeSid = cursor.getLong(1);

		PlaceViewSchema placeViewSchema = mEWhereStore.getSchemaManager().getPlaceViewSchema();

		// The id is read as a long here, while the positional place methods read it as an int.
		obj.put(placeViewSchema.ID.getName(), cursor.getLong(cursor.getColumnIndex(placeViewSchema.ID.getName())));
		obj.put(placeViewSchema.SID.getName(), placeSid);
		
		parseJSONObject(obj,placeViewSchema.USER.getName(), cursor.getString(cursor.getColumnIndex(placeViewSchema.USER.getName())));
		obj.put(placeViewSchema.NAME.getName(), cursor.getStringCheckNull(cursor.getColumnIndex(placeViewSchema.NAME.getName())));
		obj.put(placeViewSchema.LNG.getName(), cursor.getDouble(cursor.getColumnIndex(placeViewSchema.LNG.getName())));
		obj.put(placeViewSchema.LAT.getName(), cursor.getDouble(cursor.getColumnIndex(placeViewSchema.LAT.getName())));
		// Address is the only column read with optStringCheckNull, with null passed explicitly as
		// the fallback value.
		obj.put(placeViewSchema.ADDRESS.getName(), cursor.optStringCheckNull(cursor.getColumnIndex(placeViewSchema.ADDRESS.getName()),null));
		obj.put(placeViewSchema.PHONE.getName(), cursor.getStringCheckNull(cursor.getColumnIndex(placeViewSchema.PHONE.getName())));
		obj.put(placeViewSchema.DESCRIPTION.getName(), cursor.getStringCheckNull(cursor.getColumnIndex(placeViewSchema.DESCRIPTION.getName())));
		obj.put(placeViewSchema.STATUS.getName(), cursor.getString(cursor.getColumnIndex(placeViewSchema.STATUS.getName())));
		obj.put(placeViewSchema.IS_REMOVE.getName(), cursor.getBooleanCheckNull(cursor.getColumnIndex(placeViewSchema.IS_REMOVE.getName())));
		obj.put(placeViewSchema.CREATED_AT.getName(), cursor.getLong(cursor.getColumnIndex(placeViewSchema.CREATED_AT.getName())));
		obj.put(placeViewSchema.UPDATED_AT.getName(), cursor.getLong(cursor.getColumnIndex(placeViewSchema.UPDATED_AT.getName())));
		// PLACE_TAG_ID, SEQUENCE and SEQUENCE_UPDATED_AT come from the view's own schema, so no
		// "sequence_" prefix is needed as in the positional variant.
		obj.put(placeViewSchema.PLACE_TAG_ID.getName(), cursor.getLong(cursor.getColumnIndex(placeViewSchema.PLACE_TAG_ID.getName())));
		obj.put(placeViewSchema.SEQUENCE.getName(), cursor.getLong(cursor.getColumnIndex(placeViewSchema.SEQUENCE.getName())));
		obj.put(placeViewSchema.SEQUENCE_UPDATED_AT.getName(), cursor.getLong(cursor.getColumnIndex(placeViewSchema.SEQUENCE_UPDATED_AT.getName())));
		obj.put("tags", mEWhereStore.getTagIdsByPlaceSid(placeSid));

		return obj;
	}


	/**
	 * Expects share columns 0 to 11 in the order read below, with the sender as JSON object text
	 * and the receivers and places as JSON array text.
	 */
	public JSONObject toJSONObjectFromShare(ELCursorWrapper cursor) throws JSONException
	{
		JSONObject obj = new JSONObject();
		ShareSchema shareSchema = mEWhereStore.getShareSchema();
		obj.put(shareSchema.ID.getName(), cursor.getInt(0));
		obj.put(shareSchema.SID.getName(), cursor.getLong(1));
		obj.put(shareSchema.SUBJECT.getName(), cursor.getStringCheckNull(2));
		obj.put(shareSchema.MESSAGE.getName(), cursor.getStringCheckNull(3));
		obj.put(shareSchema.IP.getName(), cursor.getStringCheckNull(4));
		// Flags are stored as text. Boolean.parseBoolean yields true only for "true" in any letter
		// case, so "1", null or any other text becomes false.
		obj.put(shareSchema.IS_HIDDEN.getName(), Boolean.parseBoolean(cursor.getString(5)));
		obj.put(shareSchema.IS_REMOVE.getName(), Boolean.parseBoolean(cursor.getString(6)));
		obj.put(shareSchema.CREATED_AT.getName(), cursor.getLong(7));
		obj.put(shareSchema.UPDATED_AT.getName(), cursor.getLong(8));
		parseJSONObject(obj,shareSchema.SENDER_USER.getName(), cursor.getString(9));
		// Receivers and places become nested arrays, or JSON null when the column is null or the
		// text "null".
		parseJSONArray(obj,shareSchema.RECEIVER_USERS.getName(), cursor.getString(10));
		parseJSONArray(obj,shareSchema.PLACES.getName(), cursor.getString(11));		
		
		return obj;
	}

	/**
	 * Same column layout as toJSONObjectFromShare, plus IS_READ at position 12, parsed from text
	 * the same way as the other flags.
	 */
	public JSONObject toJSONObjectFromReceived(ELCursorWrapper cursor) throws JSONException
	{
		ReceivedSchema receivedSchema = mEWhereStore.getReceivedSchema();
		JSONObject obj = new JSONObject();

		obj.put(receivedSchema.ID.getName(), cursor.getInt(0));
		obj.put(receivedSchema.SID.getName(), cursor.getLong(1));
		obj.put(receivedSchema.SUBJECT.getName(), cursor.getStringCheckNull(2));
		obj.put(receivedSchema.MESSAGE.getName(), cursor.getStringCheckNull(3));
		obj.put(receivedSchema.IP.getName(), cursor.getStringCheckNull(4));
		obj.put(receivedSchema.IS_HIDDEN.getName(), Boolean.parseBoolean(cursor.getString(5)));
		obj.put(receivedSchema.IS_REMOVE.getName(), Boolean.parseBoolean(cursor.getString(6)));
		obj.put(receivedSchema.CREATED_AT.getName(), cursor.getLong(7));
		obj.put(receivedSchema.UPDATED_AT.getName(), cursor.getLong(8));
		parseJSONObject(obj,receivedSchema.SENDER_USER.getName(), cursor.getString(9));
		parseJSONArray(obj,receivedSchema.RECEIVER_USERS.getName(), cursor.getString(10));
		parseJSONArray(obj,receivedSchema.PLACES.getName(), cursor.getString(11));
		obj.put(receivedSchema.IS_READ.getName(), Boolean.parseBoolean(cursor.getString(12)));
		return obj;
	}
	/**
	 * Language rows are expected as id, name, code, updated_at at positions 0 to 3.
	 */
	public JSONObject toJSONObjectFromLanguage(ELCursorWrapper cursor) throws JSONException
	{
		LanguageSchema languageSchema = mEWhereStore.getLanguageSchema();
		JSONObject obj = new JSONObject();
		obj.put(languageSchema.ID.getName() , cursor.getInt(0));
		obj.put(languageSchema.NAME.getName(), cursor.getStringCheckNull(1));
		obj.put(languageSchema.CODE.getName(), cursor.getStringCheckNull(2));
		obj.put(languageSchema.UPDATED_AT.getName(), cursor.getLong(3));
		return obj;
	}

	/**
	 * Country rows are expected at positions 0 to 7. Unlike the text flags in the share methods,
	 * ACTIVE is copied as a raw string rather than parsed into a boolean.
	 */
	public JSONObject toJSONObjectFromCountry(ELCursorWrapper cursor) throws JSONException
	{
		CountrySchema countrySchema = mEWhereStore.getCountrySchema();
		JSONObject obj = new JSONObject();
		obj.put(countrySchema.ID.getName() , cursor.getInt(0));
		obj.put(countrySchema.SID.getName(), cursor.getInt(1));
		obj.put(countrySchema.NAME.getName(), cursor.getStringCheckNull(2));
		obj.put(countrySchema.ISO.getName(), cursor.getStringCheckNull(3));
		obj.put(countrySchema.LAT.getName(), cursor.getDouble(4));
		obj.put(countrySchema.LNG.getName(), cursor.getDouble(5));
		obj.put(countrySchema.ACTIVE.getName(), cursor.getString(6));
		obj.put(countrySchema.UPDATED_AT.getName(), cursor.getLong(7));
		return obj;
	}

	/**
	 * A place-tag link row is only three ids at positions 0 to 2, all read as longs.
	 */
	public JSONObject toJSONObjectFromPlacetag(ELCursorWrapper cursor) throws JSONException
	{
		PlaceTagSchema placetagSchema = mEWhereStore.getPlaceTagSchema();
		JSONObject obj = new JSONObject();
		obj.put(placetagSchema.ID.getName() , cursor.getLong(0));
		obj.put(placetagSchema.PLACE_ID.getName(), cursor.getLong(1));
		obj.put(placetagSchema.TAG_ID.getName(), cursor.getLong(2));
		return obj;
	}
	/**
	 * Reads tag columns 0 to 3 by position. When isCountPlace is true, each row also costs a count
	 * query against the place-tag table.
	 */
	public JSONObject toJSONObjectFromTag(ELCursorWrapper cursor, boolean isCountPlace) throws JSONException
	{
		TagSchema tagSchema = mEWhereStore.getTagSchema();
		PlaceTagSchema placetagSchema = mEWhereStore.getPlaceTagSchema();
		JSONObject obj = new JSONObject();
		long usertagId = cursor.getLong(0);
		obj.put(tagSchema.ID.getName() , usertagId);
		obj.put(tagSchema.NAME.getName(), cursor.getString(1));
		obj.put(tagSchema.CREATED_AT.getName(), cursor.getLong(2));
		obj.put(tagSchema.UPDATED_AT.getName(), cursor.getLong(3));
		if(isCountPlace)
		{
			String selection = placetagSchema.TAG_ID.getName() + "=?";
			String[] selectionArgs = new String[] { String.valueOf(usertagId) };
			// Counts place-tag links whose TAG_ID equals this tag's id, bound as a string
			// argument. For tag id 7, selectionArgs is {"7"} and the result is stored under
			// "place_count".
			int placeCount = mEWhereStore.count(mEWhereStore.getSchemaManager().URI_PLACETAG, selection, selectionArgs, null);
			obj.put("place_count", placeCount);
		}

		return obj;
	}
	/**
	 * Reads the id from position 0 and every other column by name through the tag view schema, so
	 * those columns may sit anywhere in the projection.
	 */
	public JSONObject toJSONObjectFromTagWithSequence(ELCursorWrapper cursor, boolean isCountPlace) throws JSONException
	{
		TagViewSchema tagSchema =  mEWhereStore.getSchemaManager().getTagViewSchema();
		JSONObject obj = new JSONObject();
		long usertagId = cursor.getLong(0);
		
		obj.put(tagSchema.ID.getName() , usertagId);
		obj.put(tagSchema.NAME.getName(), cursor.getString(cursor.getColumnIndex(tagSchema.NAME.getName())));
		obj.put(tagSchema.CREATED_AT.getName(), cursor.getLong(cursor.getColumnIndex(tagSchema.CREATED_AT.getName())));
		obj.put(tagSchema.UPDATED_AT.getName(), cursor.getLong(cursor.getColumnIndex(tagSchema.UPDATED_AT.getName())));
		obj.put(tagSchema.PLACE_ID.getName(), cursor.getLong(cursor.getColumnIndex(tagSchema.PLACE_ID.getName())));
		obj.put(tagSchema.SEQUENCE.getName(), cursor.getLong(cursor.getColumnIndex(tagSchema.SEQUENCE.getName())));
		obj.put(tagSchema.SEQUENCE_UPDATED_AT.getName(), cursor.getLong(cursor.getColumnIndex(tagSchema.SEQUENCE_UPDATED_AT.getName())));
		if(isCountPlace)
		{
			// The count uses the place-tag table's TAG_ID column name, not the view schema,
			// because the query runs against URI_PLACETAG.
			String selection = mEWhereStore.getPlaceTagSchema().TAG_ID.getName() + "=?";
			String[] selectionArgs = new String[] { String.valueOf(usertagId) };
			int placeCount = mEWhereStore.count(mEWhereStore.getSchemaManager().URI_PLACETAG, selection, selectionArgs, null);
			obj.put("place_count", placeCount);
		}

		return obj;
	}

	/**
	 * Stores JSONObject.NULL for a null value or the text "null", so the key is always present in
	 * that case. If the text is not valid JSON, the exception is printed, the key is not added and
	 * the caller carries on.
	 */
	public void parseJSONObject(JSONObject obj,String key, String str)
	{
		try {
			if(str==null || str.equals("null"))
				obj.put(key, JSONObject.NULL);
			else
				obj.put(key, new JSONObject(str));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Works like parseJSONObject but expects array text, so an object string such as {"a":1} fails
	 * to parse and leaves the key out.
	 */
	public void parseJSONArray(JSONObject obj,String key, String str)
	{
		try {
			if(str==null || str.equals("null"))
				obj.put(key, JSONObject.NULL);
			else
				obj.put(key, new JSONArray(str));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}	
}
