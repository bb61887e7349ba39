package tw.com.valnevel.contentprovider.ewhere;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tw.com.valnevel.contentprovider.ewhere.schema.PlaceViewSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlacesTagsOrderSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagViewSchema;
import tw.com.valnevel.util.database.AbatractSchema;

/**
 * Serves the store's tables and views as content://AUTHORITY/<table name>, and two joins:
 * content://AUTHORITY/<place table>/<order table> (places with their order rows) and
 * content://AUTHORITY/<tag table>/<order table> (tags with their order rows). The order table and
 * the views of a sub-table name are created the first time a URI names them.
 *
 * Every user has a database of their own: content://AUTHORITY/change_db/<user sid> (update)
 * switches to it, content://AUTHORITY/delete_db/<user sid> (delete) removes it, and
 * content://AUTHORITY/db (query) lists the user sids that have one. User sid 0 is the database in
 * use until a switch.
 */
public class EWhereContentProvider extends ContentProvider {

	public static final String AUTHORITY = "tw.com.valnevel.contentprovider.ewhere";

	static final String PATH_DB = "db";
	static final String PATH_CHANGE_DB = "change_db";
	static final String PATH_DELETE_DB = "delete_db";
	static final String COLUMN_USER_SID = "user_sid";

	private static final String DB_NAME_PREFIX = "places_";
	private static final String DB_NAME_SUFFIX = ".db";
	private static final int DB_VERSION = 1;

	private static final int CODE_TABLE = 1;
	private static final int CODE_JOIN = 2;
	private static final int CODE_DB = 3;
	private static final int CODE_CHANGE_DB = 4;
	private static final int CODE_DELETE_DB = 5;

	private final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private Country mCountry;
	private SchemaManager mSchemaManager;
	private final HashSet<String> mTableNames = new HashSet<String>();
	/** Sub-table names whose order table and views exist in the open database. */
	private final HashSet<String> mReadySubTables = new HashSet<String>();
	private DatabaseHelper mDatabaseHelper;
	private long mUserSid;

	@Override
	public boolean onCreate() {
		// Exact paths before the wildcards: the matcher takes the first child that matches.
		mCountry = new Country(AUTHORITY, mUriMatcher);
		mUriMatcher.addURI(AUTHORITY, PATH_DB, CODE_DB);
		mUriMatcher.addURI(AUTHORITY, PATH_CHANGE_DB + "/#", CODE_CHANGE_DB);
		mUriMatcher.addURI(AUTHORITY, PATH_DELETE_DB + "/#", CODE_DELETE_DB);
		mUriMatcher.addURI(AUTHORITY, "*", CODE_TABLE);
		mUriMatcher.addURI(AUTHORITY, "*/*", CODE_JOIN);

		mSchemaManager = new SchemaManager(getContext().getPackageName());
		AbatractSchema[] tables = getTables();
		for (int i = 0; i < tables.length; i++) {
			mTableNames.add(tables[i].getTableName());
		}
		mTableNames.add(mSchemaManager.getCountrySchema().getTableName());

		openDatabase(0);
		return true;
	}

	/**
	 * The tables every user database has, apart from the country table that Country creates.
	 */
	private AbatractSchema[] getTables() {
		return new AbatractSchema[] { mSchemaManager.getPlaceSchema(), mSchemaManager.getReceivedSchema(),
				mSchemaManager.getShareSchema(), mSchemaManager.getRequestJobSchema(),
				mSchemaManager.getLanguageSchema(), mSchemaManager.getPlaceTagSchema(),
				mSchemaManager.getTagSchema() };
	}

	private synchronized void openDatabase(long userSid) {
		if (mDatabaseHelper != null) {
			mDatabaseHelper.close();
		}
		mDatabaseHelper = new DatabaseHelper(getContext(), DB_NAME_PREFIX + userSid + DB_NAME_SUFFIX);
		mUserSid = userSid;
		mReadySubTables.clear();
	}

	private synchronized SQLiteDatabase getDatabase() {
		return mDatabaseHelper.getWritableDatabase();
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tables;
		switch (mUriMatcher.match(uri)) {
		case CODE_DB:
			return listDatabases();
		case CODE_JOIN:
			tables = getJoin(uri);
			break;
		default:
			tables = getTableName(uri);
			// The views give places and tags in their order, largest sequence first (the order
			// the sequence manager keeps), unless the caller sorts.
			if (sortOrder == null && (tables.startsWith(PlaceViewSchema.TABLE_PREFIX) || tables.startsWith(TagViewSchema.TABLE_PREFIX))) {
				sortOrder = mSchemaManager.getPlaceViewSchema().SEQUENCE.getName() + " DESC";
			}
			break;
		}
		// SQLiteDatabase.query does not wrap the selection in parentheses, so a selection may end
		// with its own GROUP BY, and the sort order with its own LIMIT.
		return getDatabase().query(tables, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		long id = getDatabase().insert(getTableName(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (mUriMatcher.match(uri) == CODE_CHANGE_DB) {
			openDatabase(ContentUris.parseId(uri));
			return 1;
		}
		return getDatabase().update(getTableName(uri), values, selection, selectionArgs);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		if (mUriMatcher.match(uri) == CODE_DELETE_DB) {
			return deleteDatabase(ContentUris.parseId(uri)) ? 1 : 0;
		}
		return getDatabase().delete(getTableName(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Deleting the database in use leaves an empty one in its place.
	 */
	private synchronized boolean deleteDatabase(long userSid) {
		boolean current = userSid == mUserSid;
		if (current) {
			mDatabaseHelper.close();
		}
		boolean deleted = getContext().deleteDatabase(DB_NAME_PREFIX + userSid + DB_NAME_SUFFIX);
		if (current) {
			openDatabase(userSid);
		}
		return deleted;
	}

	private Cursor listDatabases() {
		MatrixCursor cursor = new MatrixCursor(new String[] { COLUMN_USER_SID });
		String[] names = getContext().databaseList();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (name.matches(DB_NAME_PREFIX + "\\d+\\" + DB_NAME_SUFFIX)) {
				cursor.addRow(new Object[] { Long.valueOf(name.substring(DB_NAME_PREFIX.length(),
						name.length() - DB_NAME_SUFFIX.length())) });
			}
		}
		return cursor;
	}

	/**
	 * The single table or view the URI names. Only known names go into the SQL.
	 */
	private String getTableName(Uri uri) {
		List<String> segments = uri.getPathSegments();
		String name = segments.size() == 1 ? segments.get(0) : null;
		if (name == null || (!mTableNames.contains(name) && !prepareSubTables(name))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return name;
	}

	private String getJoin(Uri uri) {
		List<String> segments = uri.getPathSegments();
		String first = segments.get(0);
		String order = segments.get(1);
		if (!order.startsWith(PlacesTagsOrderSchema.TABLE_PREFIX) || !prepareSubTables(order)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		PlacesTagsOrderSchema orderSchema = mSchemaManager.getPlacesTagsOrderSchema();
		if (first.equals(mSchemaManager.getPlaceSchema().getTableName())) {
			return first + " LEFT JOIN " + order + " ON " + first + "." + mSchemaManager.getPlaceSchema().SID.getName()
					+ " = " + order + "." + orderSchema.PLACE_ID.getName();
		}
		if (first.equals(mSchemaManager.getTagSchema().getTableName())) {
			return first + " LEFT JOIN " + order + " ON " + first + "." + mSchemaManager.getTagSchema().ID.getName()
					+ " = " + order + "." + orderSchema.PLACE_TAG_ID.getName();
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/**
	 * If name is the order table or one of the views of some sub-table name, makes sure that
	 * sub-table name's order table and views exist, and returns true.
	 */
	private synchronized boolean prepareSubTables(String name) {
		String[] prefixes = { PlacesTagsOrderSchema.TABLE_PREFIX, PlaceViewSchema.TABLE_PREFIX, TagViewSchema.TABLE_PREFIX };
		String sub = null;
		for (int i = 0; i < prefixes.length && sub == null; i++) {
			if (name.startsWith(prefixes[i]) && name.length() > prefixes[i].length()) {
				sub = name.substring(prefixes[i].length());
			}
		}
		if (sub == null) {
			return false;
		}
		SchemaManager schemas = new SchemaManager(sub);
		if (!name.equals(schemas.getPlacesTagsOrderSchema().getTableName())
				&& !name.equals(schemas.getPlaceViewSchema().getTableName())
				&& !name.equals(schemas.getTagViewSchema().getTableName())) {
			return false;
		}
		if (!mReadySubTables.contains(sub)) {
			SQLiteDatabase db = getDatabase();
			db.execSQL(schemas.getPlacesTagsOrderSchema().getCreateSql());
			db.execSQL(schemas.getPlaceViewSchema().getCreateSql());
			db.execSQL(schemas.getTagViewSchema().getCreateSql());
			mReadySubTables.add(sub);
		}
		return true;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			AbatractSchema[] tables = getTables();
			for (int i = 0; i < tables.length; i++) {
				db.execSQL(tables[i].getCreateSql());
			}
			ArrayList<String> countrySql = mCountry.getCreateSql();
			for (int i = 0; i < countrySql.size(); i++) {
				db.execSQL(countrySql.get(i));
			}
			for (int i = 0; i < LANGUAGES.length; i++) {
				ContentValues values = new ContentValues();
				values.put(mSchemaManager.getLanguageSchema().NAME.getName(), LANGUAGES[i][0]);
				values.put(mSchemaManager.getLanguageSchema().CODE.getName(), LANGUAGES[i][1]);
				values.put(mSchemaManager.getLanguageSchema().UPDATED_AT.getName(), 0);
				db.insert(mSchemaManager.getLanguageSchema().getTableName(), null, values);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// DB_VERSION 1 is the only version so far.
		}
	}

	/**
	 * The languages offered: name, and the code in Locale.toString() form. SplashActivity looks
	 * the device locale up by code and falls back to "en" when it is missing.
	 */
	private static final String[][] LANGUAGES = {
		{ "English", "en" },
		{ "English (United States)", "en_US" },
		{ "English (United Kingdom)", "en_GB" },
		{ "Chinese (Taiwan)", "zh_TW" },
		{ "Chinese (Hong Kong)", "zh_HK" },
		{ "Chinese (China)", "zh_CN" },
	};
}
