/*
 * Reads the device address book through the ContactsContract provider and shapes it for the app.
 * Both list builders follow the same flow. They walk every row of the contacts table, taking its
 * _ID and PHOTO_ID, then open that contact's data rows and keep the first non-empty structured
 * name and email. A contact is kept only if that email matches the platform email pattern; one
 * builder fills ItemDetails objects and the other fills JSONObjects. searchContactPhotoId goes
 * from an email back to a photo id, and getContactImage turns such a photo id into a Bitmap, with
 * every lookup built on CONTACTS_URI.
 */
package tw.com.valnevel.apps.ewhere.mobileContacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.ItemDetails;
import tw.com.valnevel.util.EZLog;

public class ContactAccessorNewApi extends ContactAccessor {
	protected static EZLog mLog = EZLog.newInstance(true);
	final Uri CONTACTS_URI = ContactsContract.Contacts.CONTENT_URI; 
	  
		public Uri getContactsUri(){
		return CONTACTS_URI;
	}
	  
	public Uri getPhotoIdUri(String photo_id){
		// The photo id is a row id in the generic data table, so it is appended to that table's
		// URI; Long.parseLong throws NumberFormatException for a null or non-numeric id.
		Uri uri = ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/data"), Long.parseLong(photo_id));
		return uri;
	}
	  
	public Uri getUri(String contactId){
		Uri uri = ContentUris.withAppendedId(CONTACTS_URI, Long.parseLong(contactId));
		return uri;
	}
	  
	public Intent getContactPicker(String contactId) { 
		Uri uri = ContentUris.withAppendedId(CONTACTS_URI, Long.parseLong(contactId));
	    return new Intent(Intent.ACTION_VIEW, uri); 
	}
	  
	@Override 
	public Bitmap getContactImage(Context context, String photo_id) {
		Bitmap photoBitmap = null;	
		Uri uri =getPhotoIdUri(photo_id);
		String[] projPhoto = new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}; 
		// Only the PHOTO column is requested, so the blob is always column 0; the query goes
		// through the inherited query helper.
		Cursor cur = query(context, uri, projPhoto, null, null, null);
	
		// moveToFirst is false on an empty cursor, so a missing photo row leaves the result null;
		// the cursor is closed on both paths.
		if (cur.moveToFirst() && cur.getCount() > 0) {
			byte[] b = cur.getBlob(0);
			// A null blob means the row holds no image, and BitmapFactory also returns null for
			// bytes it cannot decode, so callers must handle a null Bitmap.
			if(b != null)
				photoBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
		}
		cur.close();		
		return photoBitmap;
	}
	  
	/**
	 * Builds ItemDetails, each tagged contact type 2, for contacts with a valid email; cnt > 0
	 * caps how many contacts are examined, while cnt <= 0 scans them all.
	 */
	public ArrayList<ItemDetails> getPhoneContact(Context context, int cnt){
		ArrayList<ItemDetails> ary = new ArrayList<ItemDetails>();
		
		//這是我要抓出來的屬性，目前只有ID和photo_id
		String[] projection = new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.PHOTO_ID,
		};
		  
		Uri uri = CONTACTS_URI;
		ContentResolver resolver = context.getContentResolver();
		String contactsPath = uri.toString();
		Cursor idCursor = resolver.query(uri, projection, null, null, null);
			
			
		int i=0;
		//尋訪聯絡人清單
		while(idCursor.moveToNext()){
			
			//用來裝入聯絡人資料
			ItemDetails itemDetail=new ItemDetails();
            itemDetail.setContactType(2);
            
			//從清單取得此聯絡人ID		              
	        int id = idCursor.getInt(0);
			// PHOTO_ID is null when the contact has no photo; otherwise it is the data-row id that
			// getContactImage expects.
			String photo_id = idCursor.getString(1);
			//用此ID產生新的Uri，以便取得聯絡人資料
			uri = Uri.parse(contactsPath + "/" + id + "/data");
			Cursor cursor = resolver.query(uri,new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE }, null, null, null);
			
			//PhotoId有值，表示有圖片，記下圖片編號
			if (photo_id != null) {
				itemDetail.setImageNumber(photo_id);
			}
			//尋訪此聯絡人資料詳細內容
			while (cursor.moveToNext()) { 
				String data = cursor.getString(0);
				String type = cursor.getString(1);
				//根據type來取資料，目前只抓：姓名、電子郵件
			   
			    if (android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                    // Only the first non-empty value is kept, so a contact with two email rows
                    // keeps whichever the cursor returns first.
                    if (itemDetail.getName() == null || itemDetail.getName().length() == 0) {
                    	itemDetail.setName(data);
                    }
                }else if (android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
                    if (itemDetail.getEMail() == null || itemDetail.getEMail().length() == 0) {
                    	itemDetail.setEMail(data);
                    }
                }
			}
			cursor.close();
			
			//若email有值，才加入回傳的ArrayList裡
			if (itemDetail.getEMail() != null
                    && Patterns.EMAIL_ADDRESS.matcher(itemDetail.getEMail()).matches()) {
				// The null check must come before matcher, which cannot take null; contacts with a
				// missing or malformed email are dropped here.
				ary.add(itemDetail);
			
			}
			// i counts every contact scanned, not only those added, so with cnt = 3 and the second
			// contact lacking an email the list holds at most 2 entries.
			i++;
			//如果cnt>0 ，代表只要回傳前cnt筆
			if(cnt >0 && i >= cnt) break;
		}
		idCursor.close();
		Log.v("","photo_id,ary.size===>"+ary.size());
		return (ary);
	}
	
	/**
	 * 取得手機上個聯絡人資料
	 * @param cnt 指定取得筆數，小於等於0表示取得全部
	 */
	 public JSONArray getPhoneContactsToJSONArray(Context context, int cnt) {
		JSONArray ary = new JSONArray();
		 // A null context skips all queries and returns the empty array.
		 if(context!=null){
		
			String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, };
	
			Uri uri = CONTACTS_URI;
			ContentResolver resolver = context.getContentResolver();
			String contactsPath = uri.toString();
			Cursor idCursor = resolver.query(uri, projection, null, null, null);
			int i = 0;
			// 尋訪聯絡人清單
			while (idCursor.moveToNext()) {
	
				// 用來裝入聯絡人資料
	            String Email = null;
	            String Name = null;
				JSONObject json = new JSONObject();
	
				// 從清單取得此聯絡人ID
				long id = idCursor.getLong(0);
				try {
					// user_id is the contact's _ID as a long; image_number is always present, set
					// to JSONObject.NULL when there is no photo, so consumers see an explicit null
					// rather than a missing key.
					json.put("user_id", id);
					String photo_id = idCursor.getString(1);
					// 用此ID產生新的Uri，以便取得聯絡人資料
					uri = Uri.parse(contactsPath + "/" + id + "/data");
					Cursor cursor = resolver.query(uri, new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE }, null, null, null);
	
					// PhotoId有值，表示有圖片，記下圖片編號
					if (photo_id != null) {
						json.put("image_number", photo_id);
					}else{
					  json.put("image_number", JSONObject.NULL);
					}
					// 尋訪此聯絡人資料詳細內容
					while (cursor.moveToNext()) {
						String data = cursor.getString(0);
						String type = cursor.getString(1);
						// 根據type來取資料，目前只抓：姓名、電子郵件
	
	                    if (android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
	                    	// The Name and Email locals track the first non-empty value because
	                    	// the JSONObject is only written here; the name and email keys are
	                    	// absent when no such row exists.
	                    	if (Name == null || Name.length() == 0) {
		                    	Name = data;
		                        json.put("name", data);
	                    	}
	                	}else if (android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
	                    	if (Email == null || Email.length() == 0) {
	                    		Email = data;
			                    json.put("email", data);
	                    	}
	                	}
							
					}
					cursor.close();
	
					// 若email有值，才加入回傳的JSONArray裡
					if (Email != null && Patterns.EMAIL_ADDRESS.matcher(Email).matches()) {
						// Same email filter as the ItemDetails builder; a dropped contact still
						// counts toward cnt.
						ary.put(json);
					}
					i++;
					// 如果cnt>0 ，代表只要回傳前cnt筆
					if (cnt > 0 && i >= cnt)
						break;
				}catch (JSONException e) {
					// A JSONException drops only the current contact, and the scan continues with
					// the next one.
					e.printStackTrace();
				}
			}
			idCursor.close();
			Log.v("", "photo_id,ary.size===>" + ary.length());

		}
		return (ary);

	}
	
	
	/**
	 * Returns the PHOTO_ID of a contact owning an email exactly equal to mail, compared
	 * case-sensitively, or "" if none matches. If a matching contact has no photo, photo_id
	 * becomes null and the scan goes on, so null is returned unless a later contact matches. mail
	 * must be non-null once an email row is compared.
	 */
	public String searchContactPhotoId(Context context, String mail) {
		String photo_id = "";
		Uri uri = CONTACTS_URI;
		ContentResolver resolver = context.getContentResolver();
		String contactsPath = uri.toString();

		String[] projection = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.PHOTO_ID, };

		
		Cursor idCursor = resolver.query(uri, projection, null, null, null);
		// 尋訪聯絡人清單
		while (idCursor.moveToNext()) {
			// 從清單取得此聯絡人ID
			int id = idCursor.getInt(0);
			// 用此ID產生新的Uri，以便取得聯絡人資料
			uri = Uri.parse(contactsPath + "/" + id + "/data");
			Cursor cursor = resolver.query(uri, new String[] { ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE }, null, null, null);

			// 尋訪此聯絡人資料詳細內容
			while (cursor.moveToNext()) {
				String data = cursor.getString(0);
				String type = cursor.getString(1);
				// 只比對電子郵件

				if (android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
					if (data != null && mail.equals(data)) {
						// idCursor still points at the current contact, so column 1 is its
						// PHOTO_ID; this break leaves only the data loop.
						photo_id = idCursor.getString(1);
						break;
					}
				}
			}
			cursor.close();
			
			// Stops the contact scan once a non-empty photo id has been found.
			if (photo_id != null && photo_id.length() > 0) {
				break;
			}
		}
		idCursor.close();

		return (photo_id);
	}
}
