/*
 * Converts rows from cursors over the place, share, received, language, country, place-tag and tag
 * tables into JSONObjects keyed by each schema's column names. Every method reads columns by fixed
 * position, so the caller's query must project them in exactly the order indexed here. The
 * EWhereStore given to the constructor supplies the schemas and the follow-up lookups: place rows
 * gain their tag ids, and tag rows can gain a count of linked places. Text columns holding
 * serialized JSON become nested objects or arrays through parseJSONObject and parseJSONArray.
 */
package tw.com.valnevel.contentprovider.ewhere;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.contentprovider.ewhere.schema.CountrySchema;
import tw.com.valnevel.contentprovider.ewhere.schema.LanguageSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceTagSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ReceivedSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ShareSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagSchema;
import tw.com.valnevel.util.database.ELCursorWrapper;

class Cursor2JSONObject {

	/**
	 * Set once in the constructor; supplies the schema key names and runs the tag and count
	 * lookups.
	 */
	private EWhereStore mEWhereStore;

	Cursor2JSONObject(EWhereStore ewhereStore) {
		mEWhereStore = ewhereStore;
	}

	/**
	 * Column 1 is read into placeSid first because the tag lookup at the end reuses it. Column 2
	 * is the user as JSON text. The added "tags" key holds whatever getTagIdsByPlaceSid returns,
	 * which means one more store call for each place row.
	 */
	public JSONObject toJSONObjectFromPlace(ELCursorWrapper c) throws JSONException {

		JSONObject o = new JSONObject();
		long placeSid = c.getLong(1);
		PlaceSchema placeSchema = mEWhereStore.getPlaceSchema();
		o.put(placeSchema.ID.getName(), c.getInt(0));
		o.put(placeSchema.SID.getName(), placeSid);
		this.parseJSONObject(o, placeSchema.USER.getName(),	c.getString(2));
		o.put(placeSchema.NAME.getName(), c.getStringCheckNull(3));
		o.put(placeSchema.LNG.getName(), c.getDouble(4));
		o.put(placeSchema.LAT.getName(), c.getDouble(5));
		o.put(placeSchema.ADDRESS.getName(), c.getStringCheckNull(6));
		o.put(placeSchema.PHONE.getName(), c.getStringCheckNull(7));
		o.put(placeSchema.DESCRIPTION.getName(), c.getStringCheckNull(8));
		o.put(placeSchema.STATUS.getName(), c.getString(9));
		o.put(placeSchema.IS_REMOVE.getName(), c.getBooleanCheckNull(10));
		o.put(placeSchema.CREATED_AT.getName(), c.getLong(11));
		o.put(placeSchema.UPDATED_AT.getName(), c.getLong(12));

		// tag
		o.put("tags", mEWhereStore.getTagIdsByPlaceSid(placeSid));

		return o;
	}

	/**
	 * Columns 5 and 6 go through Boolean.parseBoolean, so only the text "true", in any letter
	 * case, gives true; "1", "y" or null give false. Columns 9 to 11 are JSON text for the sender
	 * object and the receiver and place arrays.
	 */
	public JSONObject toJSONObjectFromShare(ELCursorWrapper c) throws JSONException {
		JSONObject o = new JSONObject();
		ShareSchema shareSchema = mEWhereStore.getShareSchema();
		o.put(shareSchema.ID.getName(), c.getInt(0));
		o.put(shareSchema.SID.getName(), c.getLong(1));
		o.put(shareSchema.SUBJECT.getName(), c.getStringCheckNull(2));
		o.put(shareSchema.MESSAGE.getName(), c.getStringCheckNull(3));
		o.put(shareSchema.IP.getName(), c.getStringCheckNull(4));
		o.put(shareSchema.IS_HIDDEN.getName(), Boolean.parseBoolean(c.getString(5)));
		o.put(shareSchema.IS_REMOVE.getName(), Boolean.parseBoolean(c.getString(6)));
		o.put(shareSchema.CREATED_AT.getName(), c.getLong(7));
		o.put(shareSchema.UPDATED_AT.getName(), c.getLong(8));
		this.parseJSONObject(o, shareSchema.SENDER_USER.getName(), c.getString(9));
		this.parseJSONArray(o, shareSchema.RECEIVER_USERS.getName(), c.getString(10));
		this.parseJSONArray(o, shareSchema.PLACES.getName(), c.getString(11));

		return o;
	}
	/**
	 * Same column layout and rules as a share row for indexes 0 to 11, with is_read read from
	 * column 12 under the same parseBoolean rule.
	 */
	public JSONObject toJSONObjectFromReceived(ELCursorWrapper c) throws JSONException {
		ReceivedSchema receivedSchema = mEWhereStore.getReceivedSchema();

		JSONObject o = new JSONObject();
		o.put(receivedSchema.ID.getName(), c.getInt(0));
		o.put(receivedSchema.SID.getName(), c.getLong(1));
		o.put(receivedSchema.SUBJECT.getName(), c.getStringCheckNull(2));
		o.put(receivedSchema.MESSAGE.getName(), c.getStringCheckNull(3));
		o.put(receivedSchema.IP.getName(), c.getStringCheckNull(4));
		o.put(receivedSchema.IS_HIDDEN.getName(), Boolean.parseBoolean(c.getString(5)));
		o.put(receivedSchema.IS_REMOVE.getName(), Boolean.parseBoolean(c.getString(6)));
		o.put(receivedSchema.CREATED_AT.getName(), c.getLong(7));
		o.put(receivedSchema.UPDATED_AT.getName(), c.getLong(8));
		this.parseJSONObject(o, receivedSchema.SENDER_USER.getName(), c.getString(9));
		this.parseJSONArray(o, receivedSchema.RECEIVER_USERS.getName(), c.getString(10));
		this.parseJSONArray(o, receivedSchema.PLACES.getName(), c.getString(11));
		o.put(receivedSchema.IS_READ.getName(), Boolean.parseBoolean(c.getString(12)));

		return o;
	}

	public JSONObject toJSONObjectFromLanguage(ELCursorWrapper c) throws JSONException {
		LanguageSchema languageSchema = mEWhereStore.getLanguageSchema();

		JSONObject o = new JSONObject();
		o.put(languageSchema.ID.getName(), c.getInt(0));
		o.put(languageSchema.NAME.getName(), c.getStringCheckNull(1));
		o.put(languageSchema.CODE.getName(), c.getStringCheckNull(2));
		o.put(languageSchema.UPDATED_AT.getName(), c.getLong(3));

		return o;
	}

	/**
	 * sid is read as an int, and active stays the raw text from column 6, such as 'y' in the seed
	 * rows, rather than a boolean.
	 */
	public JSONObject toJSONObjectFromCountry(ELCursorWrapper c) throws JSONException {
		CountrySchema countrySchema = mEWhereStore.getCountrySchema();

		JSONObject o = new JSONObject();
		o.put(countrySchema.ID.getName(), c.getInt(0));
		o.put(countrySchema.SID.getName(), c.getInt(1));
		o.put(countrySchema.NAME.getName(), c.getStringCheckNull(2));
		o.put(countrySchema.ISO.getName(), c.getStringCheckNull(3));
		o.put(countrySchema.LAT.getName(), c.getDouble(4));
		o.put(countrySchema.LNG.getName(), c.getDouble(5));
		o.put(countrySchema.ACTIVE.getName(), c.getString(6));
		o.put(countrySchema.UPDATED_AT.getName(), c.getLong(7));


		return o;
	}

	public JSONObject toJSONObjectFromPlacetag(ELCursorWrapper c) throws JSONException {
		PlaceTagSchema placetagSchema = mEWhereStore.getPlaceTagSchema();

		JSONObject o = new JSONObject();
		o.put(placetagSchema.ID.getName(), c.getLong(0));
		o.put(placetagSchema.PLACE_ID.getName(), c.getLong(1));
		o.put(placetagSchema.TAG_ID.getName(), c.getLong(2));

		return o;
	}

	/**
	 * The place_count key appears only when isCountPlace is true. The count runs one query per tag
	 * row on the place-tag URI, filtered by the tag id column, with the id bound as text: for tag
	 * id 7 the argument array is {"7"}.
	 */
	public JSONObject toJSONObjectFromTag(ELCursorWrapper c, boolean isCountPlace) throws JSONException {
		TagSchema tagSchema = mEWhereStore.getTagSchema();
		PlaceTagSchema placetagSchema = mEWhereStore.getPlaceTagSchema();

		JSONObject o = new JSONObject();
		long usertagId = c.getLong(0);
		o.put(tagSchema.ID.getName(), usertagId);
		o.put(tagSchema.NAME.getName(), c.getString(1));
		o.put(tagSchema.CREATED_AT.getName(), c.getLong(2));
		o.put(tagSchema.UPDATED_AT.getName(), c.getLong(3));
		if(isCountPlace) {
			String selection = placetagSchema.TAG_ID.getName() + "=?";
			String[] selectionArgs = {String.valueOf(usertagId)};
			int placeCount = mEWhereStore.count(mEWhereStore.URI_PLACETAG, selection, selectionArgs, null);
			o.put("place_count", placeCount);
		}

		return o;
	}

	/**
	 * Expects the four tag columns, then sequence at index 4 and its update time at index 5;
	 * otherwise it builds the same object as toJSONObjectFromTag.
	 */
	public JSONObject toJSONObjectFromTagWithSequence(ELCursorWrapper c, boolean isCountPlace) throws JSONException {
		TagSchema tagSchema = mEWhereStore.getTagSchema();
		PlaceTagSchema placetagSchema = mEWhereStore.getPlaceTagSchema();

		JSONObject o = new JSONObject();
		long usertagId = c.getLong(0);
		o.put(tagSchema.ID.getName(), usertagId);
		o.put(tagSchema.NAME.getName(), c.getString(1));
		o.put(tagSchema.CREATED_AT.getName(), c.getLong(2));
		o.put(tagSchema.UPDATED_AT.getName(), c.getLong(3));
		o.put("sequence", c.getLong(4));
		o.put("sequence_updated_at", c.getLong(5));
		if(isCountPlace) {
			String selection = placetagSchema.TAG_ID.getName() + "=?";
			String[] selectionArgs = {String.valueOf(usertagId)};
			int placeCount = mEWhereStore.count(mEWhereStore.URI_PLACETAG, selection, selectionArgs, null);
			o.put("place_count", placeCount);
		}

		return o;
	}

	/**
	 * Puts JSONObject.NULL when the text is null or the literal "null", so the key is present in
	 * both cases. Text that does not parse throws JSONException before put, which is caught and
	 * printed, so the key is left out of the parent.
	 */
	public void parseJSONObject(JSONObject parentDataObject, String childDataName, String childDataStr) {
		try {
			if (childDataStr != null && !childDataStr.equals("null")) {
				parentDataObject.put(childDataName, new JSONObject(childDataStr));
			} else {
				parentDataObject.put(childDataName, JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same rules as parseJSONObject, but the text must be a JSON array, so object text such as
	 * "{}" fails to parse and the key is left unset.
	 */
	public void parseJSONArray(JSONObject parentDataObject, String childDataName, String childDataStr) {
		try {
			if (childDataStr != null && !childDataStr.equals("null")) {
				parentDataObject.put(childDataName, new JSONArray(childDataStr));
			} else {
				parentDataObject.put(childDataName, JSONObject.NULL);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
