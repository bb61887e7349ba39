// Stand-in for the companion app's push store (package tw.com.valnevel.apps.ezservice, another program):
// a content provider with authority tw.com.valnevel.apps.ezservice.epnspush that keeps, in memory, the
// app resources apps register (package, service class, resource paths as JSON text) and a push token,
// made at random on its first query. There is no push channel behind it.
package tw.com.valnevel.apps.ezservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class EpnsPushProvider extends ContentProvider {

	public static final String AUTHORITY = "tw.com.valnevel.apps.ezservice.epnspush";

	private static final String PATH_APP_RESOURCE = "app_resource";
	private static final String PATH_TOKEN = "token";
	private static final String[] RESOURCE_COLUMNS = { "package_name", "class_name", "resources" };

	/** package name → { package name, service class, resources } */
	private final LinkedHashMap<String, String[]> mAppResources = new LinkedHashMap<String, String[]>();
	private String mToken;

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * content://AUTHORITY/token: one row, column "token". content://AUTHORITY/app_resource: one row
	 * per registered package.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getLastPathSegment();
		if (PATH_TOKEN.equals(path)) {
			if (mToken == null) {
				mToken = UUID.randomUUID().toString();
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { "token" });
			cursor.addRow(new Object[] { mToken });
			return cursor;
		}
		if (PATH_APP_RESOURCE.equals(path)) {
			MatrixCursor cursor = new MatrixCursor(RESOURCE_COLUMNS);
			for (String[] row : mAppResources.values()) {
				cursor.addRow(row);
			}
			return cursor;
		}
		return null;
	}

	/**
	 * Registers (or replaces) a package's entry; returns content://AUTHORITY/app_resource/<package>.
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String packageName = values.getAsString(RESOURCE_COLUMNS[0]);
		if (!PATH_APP_RESOURCE.equals(uri.getLastPathSegment()) || packageName == null) {
			return null;
		}
		mAppResources.put(packageName, new String[] { packageName, values.getAsString(RESOURCE_COLUMNS[1]),
				values.getAsString(RESOURCE_COLUMNS[2]) });
		return Uri.withAppendedPath(uri, packageName);
	}

	/**
	 * content://AUTHORITY/app_resource/<package> removes that package's entry.
	 */
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 2 && PATH_APP_RESOURCE.equals(segments.get(0))) {
			return mAppResources.remove(segments.get(1)) != null ? 1 : 0;
		}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
