package tw.com.valnevel.contentprovider.epns;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONArray;

/**
 * Client of the companion app's push store (its content provider). An app registers there the
 * resource paths it wants pushes for and the service class the pushes are delivered to; the store
 * also hands out the device's push token.
 *
 * content://AUTHORITY/app_resource (insert: package_name, class_name, resources as JSON text;
 * registering a package again replaces its entry), content://AUTHORITY/app_resource/<package>
 * (delete), content://AUTHORITY/token (query: one row with column "token").
 */
public class EZEpnsPushStore {

	private static final String AUTHORITY = "tw.com.valnevel.apps.ezservice.epnspush";
	private static final Uri URI_APP_RESOURCE = Uri.parse("content://" + AUTHORITY + "/app_resource");
	private static final Uri URI_TOKEN = Uri.parse("content://" + AUTHORITY + "/token");

	private static final String COLUMN_PACKAGE_NAME = "package_name";
	private static final String COLUMN_CLASS_NAME = "class_name";
	private static final String COLUMN_RESOURCES = "resources";
	private static final String COLUMN_TOKEN = "token";

	private final Context mContext;

	public EZEpnsPushStore(Context context) {
		mContext = context;
	}

	/**
	 * Registers the package's resource paths, delivered to the service class. Returns the entry's
	 * URI, or null when the store did not take it.
	 */
	public Uri addAppResource(String packageName, String className, JSONArray resources) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PACKAGE_NAME, packageName);
		values.put(COLUMN_CLASS_NAME, className);
		values.put(COLUMN_RESOURCES, resources.toString());
		return mContext.getContentResolver().insert(URI_APP_RESOURCE, values);
	}

	/**
	 * Removes the package's entry; returns how many entries were removed.
	 */
	public int deleteAppResource(String packageName) {
		return mContext.getContentResolver().delete(Uri.withAppendedPath(URI_APP_RESOURCE, packageName), null, null);
	}

	/**
	 * The device's push token, or null when the store gives none.
	 */
	public String getEpnsToken() {
		String token = null;
		Cursor cursor = mContext.getContentResolver().query(URI_TOKEN, new String[] { COLUMN_TOKEN }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				token = cursor.getString(0);
			}
			cursor.close();
		}
		return token;
	}
}
