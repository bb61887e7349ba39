package tw.com.valnevel.apps.ewhere.mobileContacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Common base of the contact readers for the old (People) and new (ContactsContract) contacts
 * APIs.
 */
public abstract class ContactAccessor {

	/**
	 * The contact photo stored under the given photo id, or null when there is none.
	 */
	public abstract Bitmap getContactImage(Context context, String photo_id);

	protected Cursor query(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
