/*
 * Base schema that holds a table's field list and its content URI, and derives the field-name
 * array from the fields that were set.
 */
package tw.com.valnevel.util.database;

import android.net.Uri;

public abstract class AbatractSchema implements Schema {

	private Field[] mFields;

	protected void setFields(Field[] fields) {
		mFields = fields;
	}

	public Field[] getFields() {
		return mFields;
	}

	private Uri mContentUri;

	public void setContentString(String tableName, String contentAuthority) {
		mContentUri = Uri
				.parse("content://" + contentAuthority + '/' + tableName);
	}

	public Uri getContentUri() {
		return mContentUri;
	}

	@Override
	public String[] getFieldNames() {
		String[] s = null;

		// Returns null, not an empty array, until setFields is called; otherwise the names keep
		// the order of the fields.
		if (mFields != null) {
			s = new String[mFields.length];
			for (int i = 0; i < mFields.length; ++i) {
				Field f = mFields[i];
				s[i] = f.getName();
			}
		}
		return s;
	}

	public abstract String getCreateSql();
}
