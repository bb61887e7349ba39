// Stand-in for the phone's own contacts provider (authority com.android.contacts, a system program that
// Robolectric does not hold): keeps, in memory, contacts and their data rows (mimetype, data1: a name, an
// e-mail address ...), written the way a contacts app writes them: an insert into raw_contacts, then
// inserts into data with its raw_contact_id. It answers the queries the app makes: contacts (_id, photo_id),
// contacts/<id>/data and data/<id>. It keeps no photos, so photo_id is always null.
package phonecontacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

	private final List<ContentValues> mContacts = new ArrayList<ContentValues>();
	private final List<ContentValues> mData = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		if (path.size() == 1 && path.get(0).equals("contacts")) {
			addRows(cursor, projection, mContacts, null, null);
		} else if (path.size() == 3 && path.get(0).equals("contacts") && path.get(2).equals("data")) {
			addRows(cursor, projection, mData, "raw_contact_id", Long.valueOf(path.get(1)));
		} else if (path.size() == 2 && path.get(0).equals("data")) {
			addRows(cursor, projection, mData, "_id", Long.valueOf(path.get(1)));
		}
		return cursor;
	}

	private static void addRows(MatrixCursor cursor, String[] projection, List<ContentValues> rows, String key, Long value) {
		for (ContentValues row : rows) {
			if (key == null || value.equals(row.getAsLong(key))) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				cursor.addRow(values);
			}
		}
	}

	/**
	 * raw_contacts makes a contact (its id is also its raw contact id); data adds a row to the
	 * contact named by raw_contact_id.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		List<ContentValues> rows = table.equals("raw_contacts") ? mContacts : table.equals("data") ? mData : null;
		if (rows == null) {
			return null;
		}
		ContentValues row = new ContentValues(values);
		long id = rows.size() + 1;
		row.put("_id", id);
		if (rows == mContacts) {
			row.putNull("photo_id");
		}
		rows.add(row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
