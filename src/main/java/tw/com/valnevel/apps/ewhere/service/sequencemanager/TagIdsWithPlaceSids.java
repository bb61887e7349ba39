/*
 * Serialises one tag and the places it holds into a JSON object of the form {id, places:[{id,
 * sequence, updated_at}]}. Each place's sequence is pulled from a shared list of sequence entries.
 * The constructor's values are kept by reference, and on a JSONException the object built so far
 * is returned.
 */
package tw.com.valnevel.apps.ewhere.service.sequencemanager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class TagIdsWithPlaceSids {
	private long mTagSid;
	private ArrayList<Long> mPlaceSidList;
	private ArrayList<SequenceInterface> mSequencesList;

	public TagIdsWithPlaceSids(long TagSid, ArrayList<Long> placeSidList,
			ArrayList<SequenceInterface> sequencesList) {
		mTagSid = TagSid;
		mPlaceSidList = placeSidList;
		mSequencesList = sequencesList;
	}

	public long getTagSid() {
		return mTagSid;
	}

	public ArrayList<Long> getPlaceSidList() {
		return mPlaceSidList;
	}

	public ArrayList<SequenceInterface> getSequencesList() {
		return mSequencesList;
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			JSONArray ary = new JSONArray();
			json.put("id", mTagSid);
			for (int i = 0; i < mPlaceSidList.size(); i++) {
				ary.put(getSequence(mPlaceSidList.get(i)));
			}
			json.put("places", ary);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private JSONObject getSequence(Long placeSid) throws JSONException {
		JSONObject place = new JSONObject();
		place.put("id", placeSid);

		for (int i = 0; i < mSequencesList.size(); i++) {
			SequenceInterface sequence = mSequencesList.get(i);
			// Entries are matched by getPlaceId against the place sid. The first match wins and
			// later duplicates are ignored, and with no match the place entry carries only its id.
			if (sequence.getPlaceId() == placeSid) {
				place.put("sequence", sequence.getSequence());
				if (sequence.getSequenceUpdatedAt() == 0) {
					// Putting null into an org.json object removes the key, so a zero time leaves
					// updated_at out entirely.
					place.put("updated_at", null);
				} else {
					place.put("updated_at", sequence.getSequenceUpdatedAt());
				}
				break;
			}
		}
		return place;
	}

}
