/*
 * Stores confirmed contacts in a LongSparseArray keyed by user sid, which keeps its keys in
 * ascending order, so paging follows sid order. Adding a sid that is already present keeps the
 * first contact. get copies all entries or one page of them. cloneAll replaces the contents with
 * the entries of another map.
 */
package tw.com.valnevel.apps.ewhere.contactsmanager;

import android.support.v4.util.LongSparseArray;

import tw.com.valnevel.apps.ewhere.groupshare.ContactJSONObject;
import tw.com.valnevel.util.EZLog;

public class SelectedItems extends BaseSelectItems {

	protected static EZLog Log = EZLog.newInstance(true);
	private LongSparseArray<ContactJSONObject> mSelectedItems;

	public SelectedItems() {
		mSelectedItems = new LongSparseArray<ContactJSONObject>();
	}

	@Override
	public void add(ContactJSONObject contact) {

		super.add(contact);

		// A duplicate sid is ignored, so the earlier object stays in place.
		if (mSelectedItems.indexOfKey(contact.getUserSid()) < 0)
			mSelectedItems.put(contact.getUserSid(), contact);
	}

	@Override
	public void remove(ContactJSONObject contact) {
		Log.d("into SelectedItems remove contact=>["+contact+"]");
		super.remove(contact);
		if (mSelectedItems.indexOfKey(contact.getUserSid()) >= 0)
			mSelectedItems.remove(contact.getUserSid());
	}

	@Override
	public void clear() {

		super.clear();
		mSelectedItems = null;
		mSelectedItems = new LongSparseArray<ContactJSONObject>();
	}

	@Override
	public LongSparseArray<ContactJSONObject> get(int limit, int startIndex) {

		LongSparseArray<ContactJSONObject> ary = new LongSparseArray<ContactJSONObject>();

		// A limit of 0 with a startIndex of 0 means the whole set; any other pair selects a page.
		if (limit == 0 && startIndex == 0) {
			for (int i =0 ;i< mSelectedItems.size();i++){
				ary.put(mSelectedItems.keyAt(i), mSelectedItems.valueAt(i));
			}
		} else {
			// Clamps the page to what remains: with 5 entries, startIndex 3 and limit 10, ss is 2
			// and positions 3 and 4 are copied. A startIndex at or past the end makes ss zero or
			// negative, and nothing is copied.
			int ss = mSelectedItems.size() - startIndex;
			if (ss < limit)
				limit = ss;
			for (int i = startIndex; i < startIndex + limit; i++) {
				ary.put(mSelectedItems.keyAt(i), mSelectedItems.valueAt(i));
			}
		}

		return ary;
	}

	@Override
	public void cloneAll(LongSparseArray<ContactJSONObject> array) {

		super.cloneAll(array);

		// Clearing first drops entries that are missing from array; the copy shares the same
		// contact objects.
		this.clear();

		for (int i =0 ;i< array.size();i++){
			mSelectedItems.put(array.keyAt(i), array.valueAt(i));
		}
	}

	@Override
	public int size() {
		return mSelectedItems.size();
	}

	@Override
	public boolean contain(ContactJSONObject contact) {

		// indexOfValue is a linear scan that matches the same object instance, so an equal but
		// distinct object is not found; contain(long) matches by sid instead.
		return mSelectedItems.indexOfValue(contact) >= 0;
	}

	@Override
	public boolean contain(long  userSid) {
		return mSelectedItems.indexOfKey(userSid) >= 0;
	}

	@Override
	public ContactJSONObject getContactJSONObjectByUserSid(long userSid) {

		int  index = mSelectedItems.indexOfKey(userSid);

		return index >= 0?mSelectedItems.valueAt(index):null;
	}
}
