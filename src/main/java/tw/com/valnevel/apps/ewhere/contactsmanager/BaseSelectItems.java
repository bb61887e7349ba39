/*
 * Default selection store whose methods do nothing and answer null, 0 or false. SelectedItems and
 * TempSelectItems override every method with a map keyed by user sid, and some overrides call
 * these no-op versions first.
 */
package tw.com.valnevel.apps.ewhere.contactsmanager;

import android.support.v4.util.LongSparseArray;

import tw.com.valnevel.apps.ewhere.groupshare.ContactJSONObject;

public class BaseSelectItems {

	public void add(ContactJSONObject contact) {
		return;
	}

	public void remove(ContactJSONObject contact) {
		return;
	}

	public void clear() {
		return;
	}

	public LongSparseArray<ContactJSONObject> get(int limit, int startIndex) {
		return null;
	}

	public void cloneAll(LongSparseArray<ContactJSONObject> array) {
		return;
	}

	public int size() {
		return 0;
	}

	public boolean contain(ContactJSONObject contact) {

		return false;
	}

	public boolean contain(long userSid) {
		return false;
	}

	public ContactJSONObject getContactJSONObjectByUserSid(long UserSid) {
		return null;
	}
}
