/*
 * Holds contacts picked while a selection is being edited. They sit in a LongSparseArray keyed by
 * user sid, with the same add, remove, paging and copy rules as SelectedItems. merge applies a
 * nested edit: from the entries the edit started with and those it ended with, it removes the sids
 * that were dropped and adds the sids that were introduced. All other entries stay untouched.
 */
package tw.com.valnevel.apps.ewhere.contactsmanager;

import android.support.v4.util.LongSparseArray;

import tw.com.valnevel.apps.ewhere.groupshare.ContactJSONObject;

public class TempSelectItems extends BaseSelectItems {

	private LongSparseArray<ContactJSONObject> mTempSelecteItems;

	public TempSelectItems() {
		mTempSelecteItems = new LongSparseArray<ContactJSONObject>();
	}

	@Override
	public void add(ContactJSONObject contact) {

		super.add(contact);
		
		// A duplicate sid is ignored, so the first contact added stays.
		if (mTempSelecteItems.indexOfKey(contact.getUserSid()) < 0)
			mTempSelecteItems.put(contact.getUserSid(), contact);
	}

	@Override
	public void remove(ContactJSONObject contact) {
		super.remove(contact);
		if (mTempSelecteItems.indexOfKey(contact.getUserSid()) >= 0) {
			mTempSelecteItems.remove(contact.getUserSid());
		}
	}

	@Override
	public void clear() {

		super.clear();

		mTempSelecteItems = null;
		mTempSelecteItems = new LongSparseArray<ContactJSONObject>();
	}

	@Override
	public LongSparseArray<ContactJSONObject> get(int limit, int startIndex) {

		LongSparseArray<ContactJSONObject> ary = new LongSparseArray<ContactJSONObject>();

		if (limit == 0 && startIndex == 0) {
			for (int i =0 ;i<mTempSelecteItems.size();i++){
				ary.put(mTempSelecteItems.keyAt(i), mTempSelecteItems.valueAt(i));
			}
		} else {
			// Same clamp as in SelectedItems: 5 entries, startIndex 3 and limit 10 copy positions
			// 3 and 4; a start at or past the end copies nothing.
			int ss = mTempSelecteItems.size() - startIndex;
			if (ss < limit)
				limit = ss;
			for (int i = startIndex; i < startIndex + limit; i++) {
				ary.put(mTempSelecteItems.keyAt(i), mTempSelecteItems.valueAt(i));
			}
		}

		return ary;
	}

	@Override
	public void cloneAll(LongSparseArray<ContactJSONObject> array) {

		super.cloneAll(array);

		// Clearing first drops entries that are missing from array; the copied contacts are the
		// same objects.
		this.clear();
		for (int i =0 ;i<array.size();i++){
			mTempSelecteItems.put(array.keyAt(i),array.valueAt(i));
		}
	}

	/**
	 * Example: original {1, 2}, edited {2, 3} and current {1, 2, 4}. Sid 1 is removed, giving {2,
	 * 4}, then sid 3 is added, giving {2, 3, 4}. Sids 2 and 4 are left as they were.
	 */
	public void merge(LongSparseArray<ContactJSONObject> originalAry, LongSparseArray<ContactJSONObject> editedAry) {

		// 從mTempSelecteItems移除originalAry中在editedAry不存在的人員
		for (int i =0 ;i< originalAry.size();i++) {
			if (editedAry.indexOfKey(originalAry.keyAt(i))<0 && mTempSelecteItems.indexOfKey(originalAry.keyAt(i))>= 0)
				mTempSelecteItems.remove(originalAry.keyAt(i));
		}

		// 將editedAry的額外人員加入mTempSelecteItems
		for (int i =0 ;i< editedAry.size();i++) {
			// A sid that is already present keeps its current object; only sids new to both maps
			// take the edited value.
			if (originalAry.indexOfKey(editedAry.keyAt(i))< 0 &&mTempSelecteItems.indexOfKey(editedAry.keyAt(i))< 0)
				mTempSelecteItems.put(editedAry.keyAt(i) , editedAry.valueAt(i));
		}
	}
	
	@Override
	public int size() {
		return mTempSelecteItems.size();
	}

	@Override
	public boolean contain(ContactJSONObject contact) {

		// Matches the same object instance by linear scan; use contain(long) to look up by sid.
		return mTempSelecteItems.indexOfValue(contact) >= 0;
	} 
	
	@Override
	public boolean contain(long  userSid) {
		return mTempSelecteItems.indexOfKey(userSid) >= 0;
	}
	
	@Override
	public ContactJSONObject  getContactJSONObjectByUserSid(long userSid){
		 int index = mTempSelecteItems.indexOfKey( userSid);
		return  index >=0 ? mTempSelecteItems.valueAt(index) : null; 
	}
}
