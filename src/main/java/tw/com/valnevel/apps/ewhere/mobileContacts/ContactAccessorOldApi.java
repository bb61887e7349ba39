/*
 * Offers the same accessor operations over the pre-2.0 Contacts.People provider. The contact list
 * here carries only display names with no email filter, and getContactImage always returns null,
 * so no photo is ever decoded.
 */
package tw.com.valnevel.apps.ewhere.mobileContacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;

import tw.com.valnevel.apps.ewhere.ItemDetails;

// Wrapper for old-style, pre Android 2.0 contact interface
public class ContactAccessorOldApi extends ContactAccessor {
	final Uri CONTACTS_URI = Contacts.People.CONTENT_URI;

	public Uri getContactsUri() {
		return CONTACTS_URI;
	}

	public Uri getPhotoIdUri(String photo_id) {
		// Photo ids are appended to the legacy photos URI; a null or non-numeric id makes
		// Long.parseLong throw.
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://contacts/photos"), Long.parseLong(photo_id));
		return uri;
	}

	public Uri getUri(String contactId) {
		Uri uri = ContentUris.withAppendedId(CONTACTS_URI, Long.parseLong(contactId));
		return uri;
	}

	public Intent getContactPicker(String contactId) {
		Uri uri = ContentUris.withAppendedId(CONTACTS_URI, Long.parseLong(contactId));
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	@Override
	public Bitmap getContactImage(Context context, String photo_id) {
		return null;
	}
	
	
	public ArrayList<ItemDetails> getPhoneContact(Context context, int cnt) {
		ArrayList<ItemDetails> ary = new ArrayList<ItemDetails>();
		Uri uri = CONTACTS_URI;
		ContentResolver contentResolver = context.getContentResolver();
		// A null projection returns every column, so column indexes are looked up by name.
		Cursor cursor = contentResolver.query(uri, null, null, null, null);       
		// On an empty table nothing is added, and the cursor is still closed below.
		if (cursor.getCount() > 0){
			int i = 0;
		    while (cursor.moveToNext()){
		    	//用來裝入聯絡人資料
				ItemDetails itemDetail=new ItemDetails();
                itemDetail.setContactType(2);

		    	cursor.getString(cursor.getColumnIndex(Contacts.People._ID));
		        String name = cursor.getString(cursor.getColumnIndex(Contacts.People.DISPLAY_NAME));
		        
		        if (        itemDetail.getName() == null || "".equals(itemDetail.getName()) ) {
                	itemDetail.setName(name);
                }
                
                // Every row is added whether or not it has a name; cnt > 0 stops after that many
                // rows, so cnt = 5 returns at most 5.
                ary.add(itemDetail);
		        i++;
		        if (cnt > 0 && i >= cnt)
					break;
		        
		    }
		} 
		
		cursor.close();
		return (ary);
	}

}
