/*
 * Gives JSON access to places, tags, shares, received items, jobs, countries and languages stored
 * behind an Android content provider. Most methods forward to one static EWhereStore that every
 * instance shares. Place and tag listings, place–tag link rewriting and the places-tags-order
 * table are instead queried here, through URIs from a SchemaManager built for each instance from a
 * sub-table name. Rows from the place and tag views become JSONObjects through
 * Cursor2JSONObjectV2, and order rows through a private reader that reads columns by position. In
 * the order table the code treats tag id 0 as a place's entry in the full place list, place id 0
 * as a tag's entry in the tag list, and rows with both ids set as a place's position inside a tag.
 */
package tw.com.valnevel.contentprovider.ewhere;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.contentprovider.ewhere.schema.CountrySchema;
import tw.com.valnevel.contentprovider.ewhere.schema.LanguageSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceTagSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlacesTagsOrderSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ReceivedSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.RequestJobSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ShareSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagSchema;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.database.ELCursorWrapper;
import tw.com.valnevel.util.task.TaskSerializable;

/**
 * Implements EWhereStoreInterface partly by forwarding to the shared store and partly with its own
 * ContentResolver queries. The constructor is private, so instances come only from the two
 * newInstance factories.
 */
public class EWhereStoreV2 implements EWhereStoreInterface {
    
    private static EZLog Log = EZLog.newInstance(true);

    /**
     * Context whose ContentResolver runs every query, insert and delete that this class makes
     * itself.
     */
    protected Context mContext = null;

    /**
     * Static, so every instance shares it. It is set from the first constructor call's context and
     * never replaced, so later contexts do not change which store the forwarded calls reach.
     */
    private static EWhereStore mEwhereStore;
    
    /**
     * Turns cursor rows of the place and tag views into JSON objects; it is constructed with this
     * instance.
     */
    private Cursor2JSONObjectV2 mCursor2JSONObjectV2;
    
    /**
     * Holds the URIs and schemas for this instance's sub-table name; every query written in this
     * class takes its URI from here.
     */
    private SchemaManager mSchemaManager;
    
    /**
     * Runs no query; it only wires up the shared store, the row converter and the schema manager.
     */
    private EWhereStoreV2(Context context, String subTableName) {
        mContext = context;
        // Only the first instance ever fetches the store; every later one reuses it.
        if (mEwhereStore == null)
            mEwhereStore = EWhereStore.getInstance(context);
        mCursor2JSONObjectV2 = new Cursor2JSONObjectV2(this);
        
        mSchemaManager = new SchemaManager(subTableName);
    }

    /**
     * Uses the application's package name as the sub-table name. Each call builds a new object and
     * nothing is cached.
     */
    public static EWhereStoreV2 newInstance(Context context) {
        EWhereStoreV2 store = new EWhereStoreV2(context, context.getPackageName());
        return store;
    }
    
    /**
     * Lets the caller choose the sub-table name that the new SchemaManager is built with; each
     * call builds a fresh instance.
     */
    public static EWhereStoreV2 newInstance(Context context, String subTableName) {
        EWhereStoreV2 store = new EWhereStoreV2(context, subTableName);
        return store;
    }
    
    /**
     * This method and the others that only call mEwhereStore never pass along this instance's
     * SchemaManager or sub-table name.
     */
    @Override
    public Uri getChangeDBUri(long splaces_user_id) {
        return mEwhereStore.getChangeDBUri(splaces_user_id);
    }

    @Override
    public Uri getDeleteDBUri(long splaces_user_id) {
        return mEwhereStore.getDeleteDBUri(splaces_user_id);
    }

    @Override
    public boolean changeDB(long splaces_user_id) {
        return mEwhereStore.changeDB(splaces_user_id);
    }

    @Override
    public JSONArray listDB() {
        return mEwhereStore.listDB();
    }

    @Override
    public int createOrUpdatePlace(JSONObject resource) {
        return mEwhereStore.createOrUpdatePlace(resource);
    }

    @Override
    public int createOrUpdateShare(JSONObject resource) {
        return mEwhereStore.createOrUpdateShare(resource);
    }

    @Override
    public int createOrUpdateReceived(JSONObject resource) {
        return mEwhereStore.createOrUpdateReceived(resource);
    }

    @Override
    public int createOrUpdateTag(JSONObject resource) {
        return mEwhereStore.createOrUpdateTag(resource);
    }

    /**
     * Asks the provider for a single count(*) column, so the result is read from column 0 of the
     * first row. The order clause is passed as the sort order, and a null cursor gives 0.
     */
    @Override
    public int count(Uri uri, String selection, String[] selectionArgs, String orderClause) {
        int count = 0;
        Cursor cursor = mContext.getContentResolver().query(
                uri,
                new String[]{ 
                    "count(*) AS count"
                },
                selection,
                selectionArgs,
                orderClause);
        if ( cursor != null ) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    @Override
    public boolean deleteDB(long splaces_user_id) {
        return mEwhereStore.deleteDB(splaces_user_id);
    }

    @Override
    public void deleteTagBySids(long[] splaces_id) {
        mEwhereStore.deleteTagBySids(splaces_id);
    }

    @Override
    public boolean deletePlaceByCid(long cid) {
        return mEwhereStore.deletePlaceByCid(cid);
    }

    @Override
    public void deletePlaceBySid(long sid) {
        mEwhereStore.deletePlaceBySid(sid);
    }

    @Override
    public int deletePlacetagByPlaceSid(long sid) {
        return mEwhereStore.deletePlacetagByPlaceSid(sid);
    }

    @Override
    public int deletePlacetagByTagId(long splaces_id) {
        return mEwhereStore.deletePlacetagByTagId(splaces_id);
    }

    @Override
    public void deleteShareByCid(long cid) {
        mEwhereStore.deleteShareByCid(cid);

    }

    @Override
    public void deleteShareBySid(long sid) {
        mEwhereStore.deleteShareBySid(sid);

    }

    @Override
    public int deleteShares(String selection, String[] selectionArgs) {
        return mEwhereStore.deleteShares(selection, selectionArgs);
    }

    @Override
    public void deleteReceivedByCid(long cid) {
        mEwhereStore.deleteReceivedByCid(cid);

    }

    @Override
    public void deleteReceivedBySid(long sid) {
        mEwhereStore.deleteReceivedBySid(sid);

    }

    @Override
    public int deleteReceiveds(String selection, String[] selectionArgs) {
        return mEwhereStore.deleteReceiveds(selection, selectionArgs);
    }

    /**
     * Clears the shared store's tables first, then the order table, which is reached here through
     * this instance's own schema URI.
     */
    @Override
    public void dropAll() {
        mEwhereStore.dropAll();
        dropPlaceTagOrder();
    }

    @Override
    public int dropPlace() {
        return mEwhereStore.dropPlace();
    }

    @Override
    public int dropShare() {
        return mEwhereStore.dropShare();
    }

    @Override
    public int dropReceived() {
        return mEwhereStore.dropReceived();
    }

    @Override
    public int dropJob() {
        return mEwhereStore.dropJob();
    }

    @Override
    public int dropTag() {
        return mEwhereStore.dropTag();
    }

    @Override
    public int dropPlaceTag() {
        return mEwhereStore.dropPlaceTag();
    }

    /**
     * A null selection deletes every row of this instance's order table; the number of deleted
     * rows is returned.
     */
    @Override
    public int dropPlaceTagOrder() {
        int cnt = mContext.getContentResolver().delete(mSchemaManager.URI_PLACES_TAGS_ORDER, null, null);
        return cnt;
    }

    /**
     * Returns this instance's own manager, so callers see the same URIs that the queries below
     * use.
     */
    @Override
    public SchemaManager getSchemaManager() {
        return mSchemaManager;
    }
    
    /**
     * This and the other schema getters read from this instance's SchemaManager, not from the
     * shared store.
     */
    @Override
    public PlaceSchema getPlaceSchema() {
        return mSchemaManager.getPlaceSchema();
    }

    @Override
    public ReceivedSchema getReceivedSchema() {
        return mSchemaManager.getReceivedSchema();
    }

    @Override
    public ShareSchema getShareSchema() {
        return mSchemaManager.getShareSchema();
    }

    @Override
    public RequestJobSchema getRequestJobSchema() {
        return mSchemaManager.getRequestJobSchema();
    }

    @Override
    public LanguageSchema getLanguageSchema() {
        return mSchemaManager.getLanguageSchema();
    }

    @Override
    public CountrySchema getCountrySchema() {
        return mSchemaManager.getCountrySchema();
    }

    @Override
    public PlaceTagSchema getPlaceTagSchema() {
        return mSchemaManager.getPlaceTagSchema();
    }

    @Override
    public TagSchema getTagSchema() {
        return mSchemaManager.getTagSchema();
    }
    
    @Override
    public PlacesTagsOrderSchema getPlacesTagsOrderSchema() {
        return mSchemaManager.getPlacesTagsOrderSchema();
    }

    @Override
    public long getDBUserSid() {
        return mEwhereStore.getDBUserSid();
    }

    @Override
    public JSONArray getPlacesSortOrderByUpdatedAt(boolean isReverse) {
        return mEwhereStore.getPlacesSortOrderByUpdatedAt(isReverse);
    }

    @Override
    public long getPlaceLastUpdated() {
        return mEwhereStore.getPlaceLastUpdated();
    }

    @Override
    public JSONObject toJSONObjectFromId(long placeId) {
        return mEwhereStore.toJSONObjectFromId(placeId);
    }

    @Override
    public JSONArray getTagIdsByPlaceSid(long placeId) {
        return mEwhereStore.getTagIdsByPlaceSid(placeId);
    }

    @Override
    public long getTagsLastUpdated() {
        return mEwhereStore.getTagsLastUpdated();
    }

    @Override
    public boolean hasTagExist(String name) {
        return mEwhereStore.hasTagExist(name);
    }

    /**
     * Lists every place not flagged removed by taking place-view rows whose tag id is 0, which is
     * the place's entry in the full place list rather than an entry inside a tag. Both values are
     * bound as strings, with IS_REMOVE compared to the text false.
     */
    @Override
    public JSONArray getPlaces() {
        String where = mSchemaManager.getPlaceViewSchema().PLACE_TAG_ID.getName() + "=? AND "+ mSchemaManager.getPlaceViewSchema().IS_REMOVE.getName() +"=?";
        String[] selectionArgs = new String[]{"0", "false"};
        return getPlacesView(where, selectionArgs, null);
    }
    
    
    /**
     * Starts a new array and fills it from the joined place and order query.
     */
    @Override
    public JSONArray getPlaces(String selection, String[] selectionArgs, String sortOrder) {
        return getPlaces(new JSONArray(), selection, selectionArgs, sortOrder);
    }

    /**
     * Passes null instead of sortOrder, so rows come back in whatever order the view returns them.
     */
    private JSONArray getPlacesView(String selection, String[] selectionArgs, String sortOrder) {
        
        return getPlacesView(new JSONArray(), selection, selectionArgs, null);
    }
    
    /**
     * Appends to the given array and returns that same array, which lets getPlaceByExcludeTagSid
     * add view rows after the rows it has already collected. A null projection reads every view
     * column. A row whose conversion throws is logged and left out, so the result can be shorter
     * than the cursor.
     */
    private JSONArray getPlacesView(JSONArray ret, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mContext.getContentResolver().query(
                mSchemaManager.getPlaceViewSchema().getContentUri(),
                null,
                selection,
                selectionArgs,
                sortOrder
        );
        
        if (cursor != null) {
            ELCursorWrapper elcursor = (new ELCursorWrapper(cursor));
            int count = elcursor.getCount();
            for (int i = 0; count > i; i++) {
                if (elcursor.moveToPosition(i)) {
                    try {
                        JSONObject data = mCursor2JSONObjectV2.toJSONObjectFromPlaceViewWithSequence(elcursor);
                        ret.put(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            elcursor.close();
        }
        
        return ret;
    }
    
    /**
     * Builds the place URI with the order table's name added as an extra path segment, and asks
     * for every place column plus the order table's sequence and updated_at. Because the
     * projection names columns of both tables, the provider must answer this URI with a query that
     * includes both tables. Rows are appended to the passed array, and that same array is
     * returned.
     */
    @Override
    public JSONArray getPlaces(JSONArray places, String selection, String[] selectionArgs, String sortOrder) {
        String TABLE_NAME_PLACES_TAGS_ORDER = getPlacesTagsOrderSchema().getTableName();
        Uri comboUri = Uri.withAppendedPath(mSchemaManager.URI_PLACE, getPlacesTagsOrderSchema().getTableName());
        String[] projection = new String[] { 
                getPlaceSchema().getTableName() + ".*",
                TABLE_NAME_PLACES_TAGS_ORDER + "." + getPlacesTagsOrderSchema().SEQUENCE.getName(),
                TABLE_NAME_PLACES_TAGS_ORDER + "." + getPlacesTagsOrderSchema().UPDATED_AT.getName()
        };
        
        Cursor cursor = mContext.getContentResolver().query(
                comboUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
        
        if (cursor != null) {
            ELCursorWrapper elcursor = (new ELCursorWrapper(cursor));
            int count = elcursor.getCount();
            for (int i = 0; count > i; i++) {
                if (elcursor.moveToPosition(i)) {
                    try {
                        JSONObject data = mCursor2JSONObjectV2.toJSONObjectFromPlaceWithSequence(elcursor);
                        places.put(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            elcursor.close();
        }
        
        return places;
    }
    
    /**
     * Lists tags in their own order: place id 0 picks the order rows that belong to a tag itself
     * rather than to a place inside it. isPlaceCount is set to true.
     */
    @Override
    public JSONArray getTags() {
        long placeId = 0l;
        String selection = getPlacesTagsOrderSchema().PLACE_ID.getName() + "=?";
        String[] selectionArgs = new String[] {String.valueOf(placeId)};
        return getTagsView(selection, selectionArgs, null, true);
    }

    /**
     * No filter is given, so every row of the tag view is converted, with isPlaceCount set to
     * true.
     */
    @Override
    public JSONArray getUsertagsWithPlaceCount() {
        return getTagsView(null, null, null, true);
    }
    
    /**
     * No sort order reaches the query, so rows come back in the view's own order; isPlaceCount is
     * only handed to the converter. A row that fails conversion is logged and skipped.
     */
    private JSONArray getTagsView(String selection, String[] selectionArgs, String sortOrder, boolean isPlaceCount) {
        
        Cursor cursor = mContext.getContentResolver().query(
                getSchemaManager().getTagViewSchema().getContentUri(),
                null,
                selection,
                selectionArgs,
                null
        );
        
        JSONArray list = new JSONArray();
        if (cursor != null) {
            ELCursorWrapper elcursor = new ELCursorWrapper(cursor);
            int count = elcursor.getCount();
            for (int i = 0; count > i; i++) {
                if (elcursor.moveToPosition(i)) {
                    try {
                        JSONObject data = null;
                        {
                            data = mCursor2JSONObjectV2.toJSONObjectFromTagWithSequence(elcursor, isPlaceCount);
                            list.put(data);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            elcursor.close();
        }
        
        return list;
    }
    
    /**
     * Unlike getTagsView, it queries the tag URI combined with the order table through an extra
     * path segment and passes sortOrder through. The projection takes every tag column plus the
     * order row's sequence and updated_at.
     */
    public JSONArray getTags(String selection, String[] selectionArgs, String sortOrder, boolean isPlaceCount) {
        String TABLE_NAME_PLACES_TAGS_ORDER = getPlacesTagsOrderSchema().getTableName();
        Uri comboUri = Uri.withAppendedPath(mSchemaManager.URI_TAG, TABLE_NAME_PLACES_TAGS_ORDER);
        
        String[] projection = new String[] { 
                getTagSchema().getTableName() + ".*",
                
                TABLE_NAME_PLACES_TAGS_ORDER + "." + getPlacesTagsOrderSchema().SEQUENCE.getName(),
                TABLE_NAME_PLACES_TAGS_ORDER + "." + getPlacesTagsOrderSchema().UPDATED_AT.getName()
        };
        
        Cursor cursor = mContext.getContentResolver().query(
                comboUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        );
        
        JSONArray list = new JSONArray();
        if (cursor != null) {
            ELCursorWrapper elcursor = new ELCursorWrapper(cursor);
            int count = elcursor.getCount();
            for (int i = 0; count > i; i++) {
                if (elcursor.moveToPosition(i)) {
                    try {
                        JSONObject data = null;
                        {
                            data = mCursor2JSONObjectV2.toJSONObjectFromTagWithSequence(elcursor, isPlaceCount);
                            list.put(data);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            elcursor.close();
        }
        
        return list;
    }

    /**
     * Returns the places linked to every one of the given tags, not to any one of them. Null or
     * empty input falls back to getPlaces, which lists all places.
     */
    @Override
    public JSONArray getPlacesByTagSids(long[] splaces_ids) {
        if ( splaces_ids == null || splaces_ids.length == 0 ) {
            return getPlaces();
        }
        int usertagCount = splaces_ids.length;
        // Builds one placeholder per id, so three ids give ?,?,? and the ids are bound as strings
        // in the same order.
        StringBuilder buf = new StringBuilder();
        String[] ary = new String[splaces_ids.length];
        for ( int i = 0; i < splaces_ids.length; i++ ) {
            ary[i] = String.valueOf(splaces_ids[i]);
            if ( buf.length() > 0 )
                buf.append(',');
            buf.append('?');
        }
        
        // The inner query counts each place's link rows among the given tags and keeps places
        // whose count equals the number of ids. With tags 5 and 9, a place linked to both counts 2
        // and is kept, while one linked only to 5 counts 1 and is dropped. Because the count is
        // compared with the array length, passing 5 twice needs 2 matches, so a place with a
        // single link to 5 is dropped. DISTINCT makes each place id come back once.
        Cursor cursor = mContext.getContentResolver().query(
                mSchemaManager.URI_PLACETAG,
                new String[] { 
                    // To get Distinct place_id
                    " DISTINCT "+ getPlaceTagSchema().PLACE_ID.getName()
                }, 
                getPlaceTagSchema().PLACE_ID.getName() + " IN ( " +
                "SELECT "+ getPlaceTagSchema().PLACE_ID.getName() + " FROM "+ getPlaceTagSchema().getTableName() + "  WHERE "+ getPlaceTagSchema().TAG_ID.getName() + " IN (" + buf.toString() + ")" +
                " GROUP BY "+ getPlaceTagSchema().PLACE_ID.getName() + 
                " HAVING COUNT(1) = " + usertagCount + " )" , 
                ary,
                null);
        
        JSONArray ret = new JSONArray();
        
        if ( cursor != null ) {
            int cnt = cursor.getCount();
            if ( cnt > 0 ) {
                for ( int i = 0; i < cnt; i++ ) {
                    cursor.moveToPosition(i);
                    // With several tags, the place's full-list row (tag id 0) is used. With one
                    // tag, its row inside that tag is used, so the returned sequence is the
                    // place's position within that tag.
                    if (splaces_ids.length > 1) {
                        ret.put(getPlaceBySid(cursor.getLong(0)));
                    } else {
                        ret.put(getPlaceBySid(splaces_ids[0], cursor.getLong(0)));
                    }
                }
            }
            cursor.close();
        }
        
        return ret;
    }

    /**
     * Collects places that have links but none to the given tag, then appends places with no links
     * at all. Both groups are read from place-view rows not flagged removed.
     */
    @Override
    public JSONArray getPlaceByExcludeTagSid(long splaces_id) {

        String questionMarks = "?";
        String placeTagRefIdFiled = getPlaceTagSchema().PLACE_ID.getName();
        String placeTagUsertagIdFiled = getPlaceTagSchema().TAG_ID.getName();
        
        // The GROUP BY written into the selection leaves one row per place id. With a null
        // projection, column 1 is read as the place id, so this depends on the place-tag table
        // keeping the place id in its second column.
        Cursor cursor = mContext.getContentResolver().query(
                mSchemaManager.URI_PLACETAG, 
                null,
                placeTagRefIdFiled + " NOT IN (SELECT " + placeTagRefIdFiled + " FROM " + getPlaceTagSchema().getTableName() + " WHERE " + placeTagUsertagIdFiled + "=" + questionMarks + ") GROUP BY " + placeTagRefIdFiled , 
                new String[]{String.valueOf(splaces_id)}, null);
        JSONArray ret = new JSONArray();
        
        if ( cursor != null ) {
            int cnt = cursor.getCount();
            if ( cnt > 0 ) {
                for ( int i = 0; i < cnt; i++ ) {
                    cursor.moveToPosition(i);
                    // The one-argument getPlaceBySid picks the place's full-list row, where the
                    // tag id is 0.
                    ret.put(getPlaceBySid(cursor.getLong(1)));
                }
            }
            cursor.close();
        }
        
        // Places missing from the place-tag table have no tags at all, so they also lack the
        // excluded tag; they are added after the linked places.
        String where = mSchemaManager.getPlaceViewSchema().IS_REMOVE.getName() + "=? AND "+ mSchemaManager.getPlaceViewSchema().SID.getName() +" NOT IN (SELECT "+ placeTagRefIdFiled +" FROM "+ getPlaceTagSchema().getTableName() +")";
        String[] selectionArgs = new String[]{"false"};
        return getPlacesView(ret, where, selectionArgs, null);
    }

    /**
     * Finds a place not flagged removed by its local ID column. With no tag filter, only the first
     * matching view row is converted. It returns null when nothing matches or conversion fails.
     */
    private JSONObject getPlaceViewByCid(long cid) {
        JSONObject data = null;
        String where = mSchemaManager.getPlaceViewSchema().IS_REMOVE.getName() + "=? AND "+ mSchemaManager.getPlaceViewSchema().ID.getName() +"=?";
        String[] selectionArgs = new String[]{"false", String.valueOf(cid)};
        Cursor cursor = mContext.getContentResolver().query(
                mSchemaManager.getPlaceViewSchema().getContentUri(),
                null,
                where,
                selectionArgs, 
                null
        );
        
        if ( cursor != null ) {
            ELCursorWrapper elcursor = (new ELCursorWrapper(cursor));
            if (elcursor.getCount() > 0) {
                elcursor.moveToFirst();
                try {
                    data = mCursor2JSONObjectV2.toJSONObjectFromPlaceViewWithSequence(elcursor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            elcursor.close();
        }
        
        return data;
    }
    
    @Override
    public JSONObject getPlaceByCid(long cid) {
        return getPlaceViewByCid(cid);
    }

    /**
     * Tag id 0 selects the place's entry in the full place list.
     */
    private JSONObject getPlaceViewBySid(long sid) {
        return getPlaceViewBySid(0l, sid);
    }
    
    /**
     * All three conditions must match: not removed, the given tag id, and the place's SID. Only
     * the first row is converted; otherwise null is returned.
     */
    private JSONObject getPlaceViewBySid(long usertagSid, long placeSid) {
        JSONObject data = null;
        String where = mSchemaManager.getPlaceViewSchema().IS_REMOVE.getName() + "=? AND "+ mSchemaManager.getPlaceViewSchema().PLACE_TAG_ID.getName() +"=? AND " + mSchemaManager.getPlaceViewSchema().SID.getName() +"=?";
        String[] selectionArgs = new String[]{"false", String.valueOf(usertagSid), String.valueOf(placeSid)};
        Cursor cursor = mContext.getContentResolver().query(
                mSchemaManager.getPlaceViewSchema().getContentUri(),
                null,
                where,
                selectionArgs, 
                null
        );
        
        if ( cursor != null ) {
            ELCursorWrapper elcursor = (new ELCursorWrapper(cursor));
            if (elcursor.getCount() > 0) {
                elcursor.moveToFirst();
                try {
                    data = mCursor2JSONObjectV2.toJSONObjectFromPlaceViewWithSequence(elcursor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            elcursor.close();
        }
        
        return data;
    }
    
    @Override
    public JSONObject getPlaceBySid(long sid) {
        return getPlaceViewBySid(sid);
    }
    
    /**
     * Private overload that getPlacesByTagSids uses to read a place's row inside a single tag.
     */
    private JSONObject getPlaceBySid(long usertagSid, long splaces_id) {
        return getPlaceViewBySid(usertagSid, splaces_id);
    }

    @Override
    public JSONArray searchPlacesByKeyWord(String keyword) {
        return mEwhereStore.searchPlacesByKeyWord(keyword);
    }
    
    /**
     * A null keyword returns an empty array without running a query. The trimmed keyword is
     * wrapped in % so it matches anywhere in the name: "  cafe " becomes %cafe%. Any % or _ in the
     * keyword also acts as a LIKE wildcard.
     */
    private JSONArray getTagsViewByKeyWord(String keyword) {
        JSONArray ary = new JSONArray();
        JSONObject data = null;
        if (keyword != null) {
            String s = keyword.trim();
            String where = mSchemaManager.getTagViewSchema().NAME.getName() +" LIKE ?";
            String[] selectionArgs = new String[]{"%"+ s +"%"};
            
            Cursor cursor = mContext.getContentResolver().query(
                    mSchemaManager.getTagViewSchema().getContentUri(),
                    null,
                    where,
                    selectionArgs, 
                    null
            );
            
            if ( cursor != null ) {
                ELCursorWrapper elcursor = (new ELCursorWrapper(cursor));
                int count = elcursor.getCount();
                if (count > 0) {
                    for (int i = 0; count > i; i++) {
                        elcursor.moveToPosition(i);
                        try {
                            // isPlaceCount is false here, unlike in the tag-list calls.
                            data = mCursor2JSONObjectV2.toJSONObjectFromTagWithSequence(elcursor, false);
                            ary.put(data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                elcursor.close();
            }
        }
        
        return ary;
    }
    
    @Override
    public JSONArray getTagsByKeyWord(String keyword) {
        return getTagsViewByKeyWord(keyword);
    }

    /**
     * Matches sid against the tag view's ID column and returns the first row, or null.
     */
    @Override
    public JSONObject getTagBySid(long sid) {
        String selection = mSchemaManager.getTagViewSchema().ID.getName() +"=?";
        String[] selectionArgs = new String[]{String.valueOf(sid)};
        
        return getTagView(selection, selectionArgs, null, false);
    }
    
    /**
     * Single-row form of getTagsView: sortOrder is not used, only the first row is converted, and
     * null is returned when nothing matches or conversion fails.
     */
    private JSONObject getTagView(String selection, String[] selectionArgs, String sortOrder, boolean isPlaceCount) {
        
        Cursor cursor = mContext.getContentResolver().query(
                getSchemaManager().getTagViewSchema().getContentUri(),
                null,
                selection,
                selectionArgs,
                null
        );
        
        JSONObject ret = null;
        if ( cursor != null ) {
            ELCursorWrapper elcursor = new ELCursorWrapper(cursor);
            if (elcursor.getCount() > 0) {
                elcursor.moveToFirst();
                try {
                    ret = mCursor2JSONObjectV2.toJSONObjectFromTagWithSequence(elcursor, isPlaceCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            elcursor.close();
        }
        
        return ret;
    }

    /**
     * synchronized locks only this object. Since newInstance builds a new instance on every call,
     * calls made through different instances are not serialized against each other.
     */
    @Override
    public synchronized void tagApplyPlaceSids(JSONArray data) {
        mEwhereStore.tagApplyPlaceSids(data);
    }

    /**
     * For each place not flagged removed, deletes all of its place-tag links and recreates one
     * link per entry in its tags array; a missing is_remove counts as false. The JSONException
     * catch sits outside the loop, so a place without id or tags stops every place after it, while
     * places before it keep their new links.
     */
    @Override
    public synchronized void placeApplyTagSids(JSONArray data) {
        JSONArray tag_ids;
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject place = data.getJSONObject(i);
                if ( !place.has("is_remove") || !place.optBoolean("is_remove", false) ) {
                    tag_ids = place.getJSONArray("tags");
                    long placeSId = place.getLong("id");
                    // Replace all tag links of this place
                    mContext.getContentResolver().delete(mSchemaManager.URI_PLACETAG, mSchemaManager.getPlaceTagSchema().PLACE_ID.getName() + "=?", new String[] {String.valueOf(placeSId)});
                    // An empty tags array leaves the place with no links after the delete above.
                    for (int j = 0; j < tag_ids.length(); j++) {
                        // A tag entry without an id yields 0 from optLong, and 0 is then passed as
                        // the tag id.
                        long tagSId = tag_ids.optJSONObject(j).optLong("id");
                        mEwhereStore.createOrUpdatePlaceWithTag(placeSId, tagSId);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public int getSharesCount() {
        return mEwhereStore.getSharesCount();
    }

    @Override
    public JSONArray getShares() {
        return mEwhereStore.getShares();
    }

    @Override
    public JSONArray getSharesOrderByCreatedAt() {
        return mEwhereStore.getSharesOrderByCreatedAt();
    }

    @Override
    public JSONArray getSharesSortOrderByUpdatedAt(boolean isReverse) {
        return mEwhereStore.getSharesSortOrderByUpdatedAt(isReverse);
    }

    @Override
    public JSONArray getShares(String selection, String[] selectionArgs,
            String sortOrder) {
        return mEwhereStore.getShares(selection, selectionArgs, sortOrder);
    }

    @Override
    public long getShareLastUpdated() {
        return mEwhereStore.getShareLastUpdated();
    }

    @Override
    public JSONObject getShareByCid(long cid) {
        return mEwhereStore.getShareByCid(cid);
    }

    @Override
    public JSONObject getShareBySid(long sid) {
        return mEwhereStore.getShareBySid(sid);
    }

    @Override
    public JSONArray getReceiveds() {
        return mEwhereStore.getReceiveds();
    }

    @Override
    public JSONArray getReceivedsOrderByCreatedAt() {
        return mEwhereStore.getReceivedsOrderByCreatedAt();
    }

    @Override
    public JSONObject getReceivedByCid(long cid) {
        return mEwhereStore.getReceivedByCid(cid);
    }

    @Override
    public JSONObject getReceivedBySid(long sid) {
        return mEwhereStore.getReceivedBySid(sid);
    }

    @Override
    public int getReceivedsCount() {
        return mEwhereStore.getReceivedsCount();
    }

    @Override
    public int getReceivedsUnreadCount() {
        return mEwhereStore.getReceivedsUnreadCount();
    }

    @Override
    public JSONArray getReceivedsUnread() {
        return mEwhereStore.getReceivedsUnread();
    }

    @Override
    public JSONArray getReceivedsUnreadNewest(int count) {
        return mEwhereStore.getReceivedsUnreadNewest(count);
    }

    @Override
    public JSONArray getReceiveds(String selection, String[] selectionArgs,
            String sortOrder) {
        return mEwhereStore.getReceiveds(selection, selectionArgs, sortOrder);
    }

    @Override
    public long getReceivedLastUpdated() {
        return mEwhereStore.getReceivedLastUpdated();
    }

    @Override
    public TaskSerializable nextJob() {
        return mEwhereStore.nextJob();
    }

    @Override
    public TaskSerializable getJob(String selection, String[] selectionArgs,
            String sortOrder) {
        return mEwhereStore.getJob(selection, selectionArgs, sortOrder);
    }

    @Override
    public int deleteJob(long cid) {
        return mEwhereStore.deleteJob(cid);
    }

    @Override
    public JSONArray getCountries() {
        return mEwhereStore.getCountries();
    }

    @Override
    public JSONArray getCountries(String selection, String[] selectionArgs,
            String sortOrder) {
        return mEwhereStore.getCountries(selection, selectionArgs, sortOrder);
    }

    @Override
    public JSONObject getCountryByISO(String iso) {
        return mEwhereStore.getCountryByISO(iso);
    }

    @Override
    public JSONObject getLanguage(String code) {
        return mEwhereStore.getLanguage(code);
    }

    @Override
    public JSONArray getLanguages() {
        return mEwhereStore.getLanguages();
    }

    @Override
    public JSONArray getLanguages(String selection, String[] selectionArgs,
            String sortOrder) {
        return mEwhereStore.getLanguages(selection, selectionArgs, sortOrder);
    }

    /**
     * Inserts one order row and returns the row id parsed from the last segment of the URI the
     * provider returns; a URI ending in 42 gives 42, and an empty segment gives 0. This code only
     * calls insert, so whether an existing row gets replaced is up to the provider.
     */
    @Override
    public int createOrUpdateSequence(long placeTagId, long PlaceSid, long sequence, long updatedAt) {
        int cid = 0;
        ContentValues values = new ContentValues();
        values.put(getPlacesTagsOrderSchema().PLACE_TAG_ID.getName(), placeTagId);
        values.put(getPlacesTagsOrderSchema().PLACE_ID.getName(), PlaceSid);
        values.put(getPlacesTagsOrderSchema().SEQUENCE.getName(), sequence);
        values.put(getPlacesTagsOrderSchema().UPDATED_AT.getName(), updatedAt);
        Uri uri = mContext.getContentResolver().insert(mSchemaManager.URI_PLACES_TAGS_ORDER, values);
        String cidStr = uri.getLastPathSegment();
        if ( !TextUtils.isEmpty(cidStr) ) {
            cid = Integer.parseInt(cidStr);
        }
        return cid;
    }
    
    /**
     * Reads the four values from the keys place_tag_id, place_id, sequence and updated_at. If any
     * key is missing or cannot be read as a number, nothing is inserted, the error is logged and 0
     * is returned.
     */
    @Override
    public int createOrUpdateSequence(JSONObject obj) {
        int cid = 0;
        try {
            cid = createOrUpdateSequence(
                obj.getLong("place_tag_id"), 
                obj.getLong("place_id"), 
                obj.getLong("sequence"), 
                obj.getLong("updated_at")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cid;
    }

    /**
     * Inserts the entries in list order and returns the id of the last insert. The catch sits
     * outside the loop, so an entry missing a key stops the rest, and the id of the last
     * successful insert, or 0, is returned. A null or empty list returns 0 without any query.
     */
    @Override
    public int createOrUpdateSequences(ArrayList<JSONObject> sequences) {
        int cid = 0;
        if ( sequences != null && sequences.size() > 0 )  {
            try {
                for ( int i = 0; i < sequences.size(); i++ ) {
                    JSONObject sequence = sequences.get(i);
                    cid = createOrUpdateSequence(
                        sequence.getLong("place_tag_id"), 
                        sequence.getLong("place_id"), 
                        sequence.getLong("sequence"), 
                        sequence.getLong("updated_at")
                    );
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cid;
    }

    /**
     * Deletes every order row that matches this tag and place pair.
     */
    @Override
    public void deleteSequence(long placeTagID, long placeId) {
        String where = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + "=? AND "+ getPlacesTagsOrderSchema().PLACE_ID.getName() +"=?";
        String[] selectionArgs = new String[]{ String.valueOf(placeTagID), String.valueOf(placeId)};
        deleteSequence(where, selectionArgs);
    }
    
    /**
     * Deletes every order row of the tag, including its own entry in the tag list, where place id
     * is 0.
     */
    @Override
    public void deleteSequencesByTagSid(long userTagSid) {
        String where = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + "=?";
        String[] selectionArgs = new String[]{String.valueOf(userTagSid)};
        deleteSequence(where, selectionArgs);
    }
    
    /**
     * Keeps the tag's own row (place id 0) and deletes only the positions of places inside the
     * tag.
     */
    @Override
    public void deleteSequencesByTagSidExcludeSelf(long userTagSid) {
        String where = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + "=? AND "+ getPlacesTagsOrderSchema().PLACE_ID.getName() +"<>?";
        String[] selectionArgs = new String[]{String.valueOf(userTagSid), "0"};
        deleteSequence(where, selectionArgs);
    }
    
    /**
     * Deletes every order row of the place, including its full-list row, where tag id is 0.
     */
    @Override
    public void deleteSequencesByPlaceSid(long placeSid) {
        String where = getPlacesTagsOrderSchema().PLACE_ID.getName() + "=?"; 
        String[] selectionArgs = new String[]{String.valueOf(placeSid)};
        deleteSequence(where, selectionArgs);
    }
    
    /**
     * Keeps the place's full-list row and deletes only its positions inside tags.
     */
    @Override
    public void deleteSequencesByPlaceSidExcludeSelf(long placeSid) {
        String where = getPlacesTagsOrderSchema().PLACE_ID.getName() + "=? AND "+ getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() +"<>?";
        String[] selectionArgs = new String[]{String.valueOf(placeSid), "0"};
        deleteSequence(where, selectionArgs);
    }
    
    /**
     * Shared delete on this instance's order table. It returns the number of deleted rows, which
     * the public wrappers discard.
     */
    protected int deleteSequence(String selection, String[] selectionArgs) {
        return mContext.getContentResolver().delete(mSchemaManager.URI_PLACES_TAGS_ORDER, selection, selectionArgs);
    }
    
    /**
     * Rows with a non-zero tag id hold the place's positions inside each tag; the place's
     * full-list row is left out.
     */
    @Override
    public JSONArray getSequencesByPlaceSid(long placeSid) {
        JSONArray tmpSequences;
        String selection = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + " <>? AND " + getPlacesTagsOrderSchema().PLACE_ID.getName() + "=?";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(placeSid)};
        tmpSequences = getSequences(selection, selectionArgs, null);
        return tmpSequences;
    }
    
    /**
     * Rows with a non-zero place id hold the positions of places inside the tag; the tag's own row
     * is left out.
     */
    @Override
    public JSONArray getSequencesByUserTagSid(long userTagId) {
        JSONArray tmpSequences;
        String selection = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + "=? AND " + getPlacesTagsOrderSchema().PLACE_ID.getName() + " <>?";
        String[] selectionArgs = new String[]{String.valueOf(userTagId), String.valueOf(0)};
        tmpSequences = getSequences(selection, selectionArgs, null);
        return tmpSequences;
    }

    /**
     * If several rows match the pair, the last one the query returns is used; null is returned
     * when none match.
     */
    @Override
    public JSONObject getSequenceByUserTagSidAndPlaceId(long userTagId,
            long placeSid) {
        JSONObject result = null;
        String selection = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + "=? AND "+ getPlacesTagsOrderSchema().PLACE_ID.getName() +"=?";
        String[] selectionArgs = new String[]{String.valueOf(userTagId), String.valueOf(placeSid)};
        JSONArray tmpSequences = getSequences(selection, selectionArgs, null);
        if ( tmpSequences != null && tmpSequences.length() > 0 ) {
            try {
                result = tmpSequences.getJSONObject(tmpSequences.length()-1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * A null projection returns every order column, which toJSONObjectFromPlacesTagsSequence then
     * reads by position. A row that fails conversion is logged and skipped.
     */
    protected JSONArray getSequences(String selection, String[] selectionArgs, String sortOrder) {
        JSONArray array = new JSONArray();
        Cursor cursor = mContext.getContentResolver().query(mSchemaManager.URI_PLACES_TAGS_ORDER, null, selection, selectionArgs, sortOrder);
        if ( cursor != null ) {
            int count = cursor.getCount();
            for ( int i = 0; i < count; i++ ) {
                if ( cursor.moveToPosition(i) ) {
                    try {
                        JSONObject obj = toJSONObjectFromPlacesTagsSequence(cursor);
                        array.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }
        return array;
    }
    
    /**
     * LIMIT 1 is carried inside the sort-order string, because the five-argument
     * ContentResolver.query has no limit parameter. Returns the newest updated_at, or 0 when the
     * table is empty.
     */
    @Override
    public long getSequenceLastUpdated() {
        long updated = 0;
        
        Cursor cursor = mContext.getContentResolver().query(
                mSchemaManager.URI_PLACES_TAGS_ORDER,
                null,
                null,
                null,
                getPlacesTagsOrderSchema().UPDATED_AT.getName() + " DESC LIMIT 1"
                );
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                updated = cursor.getLong(cursor.getColumnIndex(getPlacesTagsOrderSchema().UPDATED_AT.getName()));
            }
            cursor.close();
        }
        
        return updated;
    }
    
    /**
     * Highest sequence among the places' full-list rows (tag id 0, place id not 0). With sequences
     * 3, 7 and 5 the result is 7. With no rows it is 0, the same value a real top sequence of 0
     * would give.
     */
    @Override
    public long getAllPlaceMaxSequence() {
        String where = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + "=? AND "+ getPlacesTagsOrderSchema().PLACE_ID.getName() +" <>?";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        return getMaxSequenceValue(where, selectionArgs);
    }
    
    /**
     * Highest sequence among the tags' own rows (place id 0, tag id not 0).
     */
    @Override
    public long getAllTagsMaxSequence() {
        String where = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + " <>? AND "+ getPlacesTagsOrderSchema().PLACE_ID.getName() +"=?";
        String[] selectionArgs = new String[]{String.valueOf(0), String.valueOf(0)};
        return getMaxSequenceValue(where, selectionArgs);
    }
    
    /**
     * Highest sequence among the places inside one tag, leaving out the tag's own row.
     */
    @Override
    public long getMaxSequencebyTagSid(long tagSid) {
        String[] selectionArgs = new String[]{String.valueOf(tagSid), String.valueOf(0)};
        String where = getPlacesTagsOrderSchema().PLACE_TAG_ID.getName() + "=? AND "+ getPlacesTagsOrderSchema().PLACE_ID.getName() +" <>?";
        return getMaxSequenceValue(where, selectionArgs);
    }
    
    /**
     * Sorts by sequence in descending order with LIMIT 1 in the sort string and reads the first
     * row's sequence. Returns 0 for a null cursor or when no row matches.
     */
    private long getMaxSequenceValue(String selection, String[] selectArgs) {
        long maxSequenceValue = 0;
        Cursor cursor = mContext.getContentResolver().query(
                mSchemaManager.URI_PLACES_TAGS_ORDER,
                null,
                selection,
                selectArgs,
                getPlacesTagsOrderSchema().SEQUENCE.getName() + " DESC LIMIT 1"
        );
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                maxSequenceValue = cursor.getLong(cursor.getColumnIndex(getPlacesTagsOrderSchema().SEQUENCE.getName()));
            }
            cursor.close();
        }
        return maxSequenceValue;
    }
    
    /**
     * Reads columns 0 to 4 by position as ID, tag id, place id, sequence and updated_at. The
     * cursor must therefore come from a query that returns the order table's columns in that
     * order. A null cursor gives an empty object.
     */
    private JSONObject toJSONObjectFromPlacesTagsSequence(Cursor cursor) 
            throws JSONException {
        JSONObject result = new JSONObject();
        if ( cursor != null ) {
            result.put(getPlacesTagsOrderSchema().ID.getName(), cursor.getLong(0));
            result.put(getPlacesTagsOrderSchema().PLACE_TAG_ID.getName(), cursor.getLong(1));
            result.put(getPlacesTagsOrderSchema().PLACE_ID.getName(), cursor.getLong(2));
            result.put(getPlacesTagsOrderSchema().SEQUENCE.getName(), cursor.getLong(3));
            result.put(getPlacesTagsOrderSchema().UPDATED_AT.getName(), cursor.getLong(4));
        }
        return result;
    }

    /**
     * Builds the same shape as an order row but without the ID, using the schema's column names as
     * keys; it does not touch the database.
     */
    @Override
    public JSONObject getSequenceJSONObjectByValues(long tagSid, long placeSid, long sequence, long updatedAt) {
        JSONObject result = new JSONObject();
        try {
            result.put(getPlacesTagsOrderSchema().PLACE_TAG_ID.getName(), tagSid);
            result.put(getPlacesTagsOrderSchema().PLACE_ID.getName(), placeSid);
            result.put(getPlacesTagsOrderSchema().SEQUENCE.getName(), sequence);
            result.put(getPlacesTagsOrderSchema().UPDATED_AT.getName(), updatedAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
