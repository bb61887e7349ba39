/*
 * Generic base for one table managed by a content provider. It keeps the provider, the schema and
 * the database that subclasses work with, builds item URIs from the schema's content URI, and
 * supplies the drop statement. setSchema must run before setContentString and getDropSql, since
 * both use the schema.
 */
package tw.com.valnevel.util.database;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

public abstract class TableBase<C extends ContentProvider, S extends AbatractSchema> {
	
	/**
	 * Set by the owner through the setters; this class does not check the provider or database for
	 * null.
	 */
	protected C mContentProvider;
	protected S mSchema;
	protected SQLiteDatabase mSQLiteDatabase; 

	public abstract ArrayList<String> getCreateSql();

	/**
	 * 建立 content://<authAuthority>/<Table Name>;
	 * 
	 * @param className
	 * @param authAuthority
	 *            必須在 AndroidManifest.xml 裡設置 authorities 為端點；
	 */
	public void setContentString(String className, String authAuthority) {
		// The content URI is stored on the schema, so without one there is nowhere to keep it.
		if(mSchema == null){
			throw new NullPointerException("mSchema == null, must setSchema()");
		}
		mSchema.setContentString(className, authAuthority);
	}

	public void setSQLiteDatabase(SQLiteDatabase sqLiteDatabase) {
		mSQLiteDatabase = sqLiteDatabase;
	}

	public void setContentProvider(C provider) {
		mContentProvider = provider;
	}

	protected void setSchema(S schema) {
		mSchema = schema;
	}

	public S getSchema() {
		return mSchema;
	}
	
	/* e.g. 
	 * content://<authAuthority>/<TABLE NAME>/<_id> 
	 */
	public Uri getByIdUri(long id) {
		Uri u;
		if (mSchema != null && mSchema.getContentUri() != null) {
			u = Uri.parse(mSchema.getContentUri() + "/" + id);
		} else {
			u = null;
		}
		return u;
	}
	
	public String getDropSql() {
		// Uses the schema's table name; throws if no schema has been set.
		return "drop table if exists " + mSchema.getTableName();
	}
}
