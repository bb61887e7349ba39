/*
 * Holds one place parsed from a JSON object, together with the tag whose order it sits in. It is a
 * sortable item for DichotomyTools and implements SequenceInterface, the entry type that
 * PlaceSidsWithTagIds and TagIdsWithPlaceSids look sequences up in. jsonToValues copies fields out
 * and keeps the JSON itself, and toJSONObject writes the current sequence back into that same
 * object. mOrder keeps the sequence as loaded, so isSequenceChanged reports whether a new value
 * has been set since.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class PlaceItem implements DichotomyInterface, SequenceInterface {

	protected static EZLog sLog = EZLog.newInstance(true);

	private long id;
	/**
	 * id is read from "id" and sid from "sid". The sequence interface and the payload report sid
	 * as the place id.
	 */
	private long sid;
	private String name;
	private boolean isRemove;
	private long createdAt;
	private long updatedAt;
	private double lng;
	private double lat;
	private String address;
	private String phone;
	private String description;
	private String status;
	private long sequenceUpdatedAt = 0;
	private long mSequenceValue = 0;
	private long mOrder;
	/**
	 * Target index read by DichotomyTools.dichotomyCollision; it starts at 0.
	 */
	private int mPurposeIndex = 0;
	private ArrayList<Long> mTagSidList = new ArrayList<Long>();
	/**
	 * The tag whose ordering this item belongs to. It is 0 when the item is built without one and
	 * is sent as place_tag_id.
	 */
	private long mTagSid;

	public PlaceItem(long tagSid, JSONObject value) {
		isRemove = false;
		mTagSid = tagSid;
		jsonToValues(value);
	}

	public PlaceItem(JSONObject value) {
		isRemove = false;
		mTagSid = 0;
		jsonToValues(value);
	}

	JSONObject mPlace;

	/**
	 * Each key is read only when present, so missing keys keep their earlier values. A
	 * JSONException stops parsing and leaves the remaining fields untouched. A null value sets
	 * nothing but still stores null as mPlace.
	 */
	public void jsonToValues(JSONObject value) {

		mPlace = value;

		if (value != null) {
			try {
				if (value.has("id"))
					id = value.getLong("id");
				if (value.has("sid"))
					sid = value.getLong("sid");
				if (value.has("is_remove"))
					isRemove = value.getBoolean("is_remove");
				if (value.has("created_at"))
					createdAt = value.getLong("created_at");
				if (value.has("updated_at"))
					updatedAt = value.getLong("updated_at");
				if (value.has("name"))
					name = value.getString("name");
				if (value.has("lat"))
					lat = value.getDouble("lat");
				if (value.has("lng"))
					lng = value.getDouble("lng");
				if (value.has("address")) {
					sLog.d("into addressTest address json=[" + value + "]");
					// Checked with isNull so that a JSON null leaves address null instead of
					// reaching getString.
					if (value.isNull("address")) {
						sLog.d("into addressTest is JSON NULL,name=[" + name
								+ "],json=[" + value + "]");
						address = null;
					} else {
						sLog.d("into addressTest is Not JSON NULL,name=["
								+ name + "]");
						address = value.getString("address");
					}
				}
				if (value.has("phone"))
					phone = value.getString("phone");
				if (value.has("description"))
					description = value.getString("description");
				if (value.has("status"))
					status = value.getString("status");
				if (value.has("sequence")) {
					mSequenceValue = value.getLong("sequence");
					mOrder = value.getLong("sequence");
				}
				if (value.has("sequence_updated_at"))
					sequenceUpdatedAt = value.getLong("sequence_updated_at");
				// Only the id of each tag object is kept. Ids are appended without clearing, so a
				// second call adds them again.
				if (value.has("tags")) {
					JSONArray tags = value.getJSONArray("tags");
					for (int i = 0; i < tags.length(); i++) {
						mTagSidList.add(tags.getJSONObject(i).getLong("id"));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isRemove() {
		return isRemove;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/**
	 * A null or empty address comes back as the empty string, never as null.
	 */
	public String getAddress() {
		String addr = "";
		if (!TextUtils.isEmpty(address))
			addr = address;
		return addr;
	}

	public String getPhoen() {
		return phone;
	}

	public String getDescription() {
		return description;
	}

	public String getStatus() {
		return status;
	}

	public long getCreatedAt() {
		return createdAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public ArrayList<Long> getTagsSidList() {
		return mTagSidList;
	}

	/**
	 * Linear scan that returns true on the first matching tag id.
	 */
	public boolean isTagApplyPlace(long tagSid) {
		boolean isTagonPlace = false;

		for (int i = 0; i < mTagSidList.size(); i++) {
			long value = mTagSidList.get(i);
			if (tagSid == value) {
				isTagonPlace = true;
				break;
			}
		}

		return isTagonPlace;
	}

	@Override
	public long getSequenceValue() {
		return mSequenceValue;
	}

	@Override
	public void setSequenceValue(long value) {
		mSequenceValue = value;
	}

	@Override
	public void setPurposeIndex(int index) {
		mPurposeIndex = index;
	}

	@Override
	public int getPurposeIndex() {
		return mPurposeIndex;
	}

	/**
	 * Writes into the same JSON object that was passed to jsonToValues, so that object is changed
	 * and returned rather than a copy.
	 */
	public JSONObject toJSONObject() {
		try {
			mPlace.put("sequence", mSequenceValue);
			mPlace.put("sequence_updated_at", sequenceUpdatedAt);
			mPlace.put("purpostIndex", mPurposeIndex);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mPlace;
	}

	@Override
	public JSONObject getSeuqnceJSONObject() {
		// Builds a fresh sequence payload. On a JSONException the keys put so far are kept.
		JSONObject result = null;
		try {
			result = new JSONObject();
			result.put("place_tag_id", mTagSid);
			result.put("place_id", sid);
			result.put("sequence", mSequenceValue);
			result.put("updated_at", sequenceUpdatedAt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	// ////////////
	// / SequenceInterface
	// ////////////

	@Override
	public long getPlaceTagId() {
		return mTagSid;
	}

	@Override
	public long getPlaceId() {
		return sid;
	}

	@Override
	public long getSequence() {
		return mSequenceValue;
	}

	// 序號是否已更動?
	@Override
	public boolean isSequenceChanged() {
		return (mSequenceValue != mOrder);
	}

	@Override
	public long getSequenceUpdatedAt() {
		return sequenceUpdatedAt;
	}

	public long getOrder() {
		return mOrder;
	}
}
