/*
 * Holds the state of one sharing session: a recipient limit, and three lazily created holders for
 * temporary picks, confirmed picks and typed e-mail entries. It also keeps the subject, content
 * and place list being shared. Each get*Items call creates its holder on first use and each
 * release* call drops it, so the next get starts empty. getVacancy combines the holders to report
 * how many recipients can still be added.
 */
package tw.com.valnevel.apps.ewhere.contactsmanager;

import java.util.ArrayList;

import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ToolUtils;

public class ContactsManager {

	private int limit;
	private TempSelectItems mTempSelectItems;

	private SelectedItems mSelectedItems;
	private InputEMailItems mInputEMailItems;

	private String shareSubject, shareContent;
	private ArrayList<JSONParcelable> placeShareList;

	public ContactsManager(int _limit) {
		this.limit = _limit;
	}

	public TempSelectItems getTempSelectItems() {
		if (mTempSelectItems == null) {
			mTempSelectItems = new TempSelectItems();
		}
		return mTempSelectItems;
	}

	public SelectedItems getSelectedItems() {
		if (mSelectedItems == null) {
			mSelectedItems = new SelectedItems();
		}
		return mSelectedItems;
	}

	public InputEMailItems getInputEMailItems() {
		if (mInputEMailItems == null) {
			mInputEMailItems = new InputEMailItems();
		}
		return mInputEMailItems;
	}

	public void releaseSelectedItems() {
		mSelectedItems = null;
	}

	public void releaseTempSelectItems() {
		mTempSelectItems = null;
	}

	public void releaseInputEMailItems() {
		mInputEMailItems = null;
	}

	public void setPlaceShareList(ArrayList<JSONParcelable> ary) {
		this.placeShareList = ary;
	}

	public void setShareSubject(String subject) {
		// Anything ToolUtils.isEmpty reports as empty is stored as an empty string; the getters
		// apply the same rule again.
		this.shareSubject = ToolUtils.isEmpty(subject) ? "" : subject;
	}

	public void setShareContent(String content) {
		this.shareContent = ToolUtils.isEmpty(content) ? "" : content;
	}

	public ArrayList<JSONParcelable> getPlaceShareList() {
		return placeShareList;
	}

	public String getShareSubject() {
		if (ToolUtils.isEmpty(shareSubject))
			shareSubject = "";
		return shareSubject;
	}

	public String getShareContent() {
		if (ToolUtils.isEmpty(shareContent))
			shareContent = "";
		return shareContent;
	}

	/**
	 * Reads the holder fields directly, not through the getters, so the e-mail holder must already
	 * exist, and the selected holder too when no temporary one does. A temporary selection is
	 * counted in place of the confirmed one: a limit of 10 with 2 e-mails and 3 temporary picks
	 * gives 10 - (2 + 3) = 5. The result goes negative when the holders exceed the limit.
	 */
	public int getVacancy() {
		int ss = 0;
		if (mTempSelectItems != null)
			ss = this.limit
					- (mInputEMailItems.size() + mTempSelectItems.size());
		else
			ss = this.limit
					- (mInputEMailItems.size() + mSelectedItems.size());

		return ss;
	}
}
