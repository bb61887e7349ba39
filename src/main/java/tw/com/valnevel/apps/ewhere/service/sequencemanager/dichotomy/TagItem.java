/*
 * Holds one tag parsed from a JSON object. It serves as a sortable item for DichotomyTools and as
 * a sequence entry whose place id is always 0. jsonToValues keeps the JSON, which toJSONObject
 * updates with the current sequence and returns. mOrder records the loaded sequence so that
 * isSequenceChanged can report a later change.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class TagItem implements DichotomyInterface, SequenceInterface {

	private long mId;
	private String mName;
	private boolean mIsRemove;
	private long mCreatedAt;
	private long mUpdatedAt;
	/**
	 * Stays 0 unless sequence_updated_at is present.
	 */
	private long mSequenceUpdatedAt = 0;
	private long mSequenceValue = 0;
	private long mOrder;
	private int mPurposeIndex = 0;

	JSONObject mTag;

	public TagItem(JSONObject value) {
		mIsRemove = false;
		jsonToValues(value);
	}

	/**
	 * Keys are read only when present. A JSONException stops at the failing key and leaves the
	 * rest as they were.
	 */
	public void jsonToValues(JSONObject value) {

		mTag = value;

		if (value != null) {
			try {
				if (value.has("id"))
					mId = value.getLong("id");
				if (value.has("is_remove"))
					mIsRemove = value.getBoolean("is_remove");
				if (value.has("created_at"))
					mCreatedAt = value.getLong("created_at");
				if (value.has("updated_at"))
					mUpdatedAt = value.getLong("updated_at");
				if (value.has("name"))
					mName = value.getString("name");
				if (value.has("sequence")) {
					mSequenceValue = value.getLong("sequence");
					mOrder = value.getLong("sequence");
				}
				if (value.has("sequence_updated_at"))
					mSequenceUpdatedAt = value.getLong("sequence_updated_at");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public String getName() {
		return mName;
	}

	public boolean isRemove() {
		return mIsRemove;
	}

	public long getCreatedAt() {
		return mCreatedAt;
	}

	public long getUpdatedAt() {
		return mUpdatedAt;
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
	 * Changes and returns the JSON object given to jsonToValues rather than a copy.
	 */
	public JSONObject toJSONObject() {
		try {
			mTag.put("sequence", mSequenceValue);
			mTag.put("sequence_updated_at", mSequenceUpdatedAt);
			mTag.put("purpostIndex", mPurposeIndex);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return mTag;
	}

	@Override
	public JSONObject getSeuqnceJSONObject() {
		// The tag's own id goes in place_tag_id and place_id is fixed at 0, matching getPlaceTagId
		// and getPlaceId below.
		JSONObject obj = new JSONObject();
		try {
			obj.put("place_tag_id", mId);
			obj.put("place_id", 0);
			obj.put("sequence", mSequenceValue);
			obj.put("updated_at", mSequenceUpdatedAt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	// ////////////
	// / SequenceInterface
	// ////////////

	@Override
	public long getPlaceTagId() {
		return mId;
	}

	@Override
	public long getPlaceId() {
		return 0;
	}

	@Override
	public long getSequence() {
		return mSequenceValue;
	}

	// 序號是否已更動?
	@Override
	public boolean isSequenceChanged() {
		// True once setSequenceValue has stored a value other than the one loaded from "sequence".
		// Without that key, both values are 0.
		return (mSequenceValue != mOrder);
	}

	@Override
	public long getSequenceUpdatedAt() {
		return mSequenceUpdatedAt;
	}

	public long getOrder() {
		return mOrder;
	}

}
