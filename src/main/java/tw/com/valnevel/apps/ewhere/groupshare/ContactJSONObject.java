/*
 * Wraps a contact's JSON object and carries display fields that callers set from outside: names,
 * contact type, user sid, email, image and a group member array. isEqual treats two contacts of
 * the same type as equal by user sid for types 0 and 1 and by email for type 2. compareTo orders
 * contacts by contact type first, then by display name.
 */
package tw.com.valnevel.apps.ewhere.groupshare;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.valnevel.util.JSONObjectWrapper;

public class ContactJSONObject extends JSONObjectWrapper implements Comparable<ContactJSONObject>
{
	private String mDisplayName = null;
	private String mContactName = null;
	private String mUserName = null;
	private int contactType;
	private long userSid;
	private String email;
	private String imageNumber;
	private JSONArray groupMember;

	public ContactJSONObject(JSONObject jsonObj) {
		super(jsonObj);
	}

	public void setDisplayName(String strDisplayName) {
		this.mDisplayName = strDisplayName;
	}

	/**
	 * Returns an empty string when no name was set or it is empty, so compareTo and sorting
	 * comparators can call compareTo on the result without a null check.
	 */
	public String getDisplayName() {
		String displayName = "";
		if ((this.mDisplayName != null) && (this.mDisplayName.length() > 0)) {
			displayName = this.mDisplayName;
		}
		return displayName;
	}

	public void setContactName(String strContactName) {
		this.mContactName = strContactName;
	}

	public String getContactName() {
		return this.mContactName;
	}

	public void setUserName(String strUserName) {
		this.mUserName = strUserName;
	}

	public String getUserName() {
		return this.mUserName;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	public void setUserSid(long sid) {
		this.userSid = sid;
	}

	public int getContactType() {
		return this.contactType;
	}

	public long getUserSid() {
		return this.userSid;
	}

	public String getEMail() {
		return this.email;
	}

	public void setEMail(String mail) {
		this.email = mail;
	}

	public String getImageNumber() {
		return this.imageNumber;
	}

	public void setImageNumber(String imageNumber) {
		this.imageNumber = imageNumber;
	}

	public void setGroupMember(JSONArray ary) {
		this.groupMember = ary;
	}

	public JSONArray getGroupMember() {
		return this.groupMember;
	}

	/**
	 * Contacts of different types are never equal, and neither are two contacts of a type other
	 * than 0, 1 or 2, since the default branch leaves the flag false.
	 */
	public boolean isEqual(ContactJSONObject object) {
		boolean flag = false;
		if (getContactType() == object.getContactType()) {
			switch (getContactType()) {
			case 0:
				flag = getUserSid() == object.getUserSid();
				break;
			case 1:
				flag = getUserSid() == object.getUserSid();
				break;
			case 2:
				flag = getEMail().equals(object.getEMail());
				break;
			default:
				break;
			}
		}
		return flag;
	}

	/**
	 * Type decides first, so a type 1 contact sorts before any type 2 contact whatever the names;
	 * within one type, display names compare as strings, so "Ann" before "Bob" gives a negative
	 * value.
	 */
	public int compareTo(ContactJSONObject another) {
		int sort = 0;
		if (getContactType() == another.getContactType())
			sort = getDisplayName().compareTo(another.getDisplayName());
		else if (getContactType() > another.getContactType()) {
			sort = 1;
		} else {
			sort = -1;
		}
		return sort;
	}
}
