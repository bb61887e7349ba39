/*
 * Wraps a JSON object with an int sort value, 0 until set, which BaseSortAdapter uses as the
 * item's section.
 */
package tw.com.valnevel.apps.ewhere.util;

import org.json.JSONObject;

import tw.com.valnevel.util.JSONParcelable;

public class BaseSortJSONObject extends JSONParcelable {

	private int sortLetters;

	public BaseSortJSONObject(JSONObject json) {
		super(json);
	}

	public int getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(int sortLetters) {
		this.sortLetters = sortLetters;
	}
}
