/*
 * Serialises one place and the tags it carries into a JSON object of the form {id, tags:[{id,
 * sequence, updated_at}]}. Each tag's sequence is looked up in a shared list of sequence entries.
 * The constructor's three values are held by reference, the getters return them as they are, and
 * toJSONObject reads them each time it runs.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class PlaceSidsWithTagIds {
	private long mPlaceSid;
	private ArrayList<Long> mTagSidList;
	private ArrayList<SequenceInterface> mSequencesList;

	public PlaceSidsWithTagIds(long placeSid, ArrayList<Long> tagSidList,
			ArrayList<SequenceInterface> sequenceList) {
		mPlaceSid = placeSid;
		mTagSidList = tagSidList;
		mSequencesList = sequenceList;
	}

	public long getPlaceSid() {
		return mPlaceSid;
	}

	public ArrayList<Long> getTagSidList() {
		return mTagSidList;
	}

	public ArrayList<SequenceInterface> getSequencesList() {
		return mSequencesList;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			JSONArray ary = new JSONArray();
			json.put("id", mPlaceSid);
			for (int i = 0; i < mTagSidList.size(); i++) {
				ary.put(getSequence(mTagSidList.get(i)));
			}
			json.put("tags", ary);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Matches entries on getPlaceTagId and uses only the first match. With no match the object
	 * holds just the id, and updated_at is copied as it is, zero included.
	 */
	private JSONObject getSequence(Long tagSid) throws JSONException {
		JSONObject tag = new JSONObject();
		tag.put("id", tagSid);

		for (int i = 0; i < mSequencesList.size(); i++) {
			SequenceInterface sequence = mSequencesList.get(i);
			if (sequence.getPlaceTagId() == tagSid) {
				tag.put("sequence", sequence.getSequence());
				tag.put("updated_at", sequence.getSequenceUpdatedAt());
				break;
			}
		}
		return tag;
	}

}
