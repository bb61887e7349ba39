/*
 * Serializable contact record that is either an app contact keyed by userSid or a phone contact
 * keyed by email, and isEqual compares two records by the key their type uses.
 */
package tw.com.valnevel.apps.ewhere;

import java.io.Serializable;

public class ItemDetails implements Serializable{
	private static final long serialVersionUID = 8144267503882083144L;
	public static final int DEFAULT_CONTACT=0,EWHERE_CONTACT=1,	PHONE_CONTACT=2;
	private int   	contactType = DEFAULT_CONTACT;
	private long 	userSid = 0L;		  // EWHERE
	private String 	imageNumber = "";
	private String 	email = "";			  // PHONE
	private String  name = "";  		  // EWHERE,PHONE
	public ItemDetails(){};
	public void setContactType(int contactType){this.contactType = contactType;}
	public void setUserSid(long userSid){this.userSid = userSid;}
	public int getContactType(){return this.contactType;}
	public long getUserSid(){return this.userSid;}
	
	public String getName(){return this.name;}
	public void setName(String name){this.name = name;}

	public String getEMail(){return this.email;}
	public void setEMail(String eMail){this.email = eMail;}
	
	public String getImageNumber(){return this.imageNumber;}
	public void setImageNumber(String imageNumber){this.imageNumber = imageNumber;}

	/**
	 * Types must match first; DEFAULT_CONTACT records never compare equal, not even to themselves,
	 * and names are ignored, so two PHONE_CONTACT records with the same email but different names
	 * are equal.
	 */
	public boolean isEqual(ItemDetails item){
		if (this.getContactType() == item.getContactType()){
			switch (this.getContactType()){
			case EWHERE_CONTACT:
				if (this.getUserSid() == item.getUserSid()){
					return true;
				}
				break;
			case PHONE_CONTACT:
				// Calls equals on this record's email, so a null email here would throw.
				if (this.getEMail().equals(item.getEMail())){
					return true;
				}
				break;
			}
		}
		return false;
	}
}
