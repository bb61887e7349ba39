/*
 * Declares the operations of the store, with rows passed in and out as org.json objects and
 * arrays. Places, shares and receiveds can each be fetched or deleted by cid or by sid. Writes go
 * through createOrUpdate methods that return an int, and each table also has a drop method. Many
 * queries take selection, selectionArgs and sort order strings, named as in Android's
 * ContentResolver queries. Jobs come back as TaskSerializable, and the schema getters return the
 * same schema types that SchemaManager holds.
 */
package tw.com.valnevel.contentprovider.ewhere;

import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONArray;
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
import tw.com.valnevel.util.task.TaskSerializable;

/**
 * The app's local store of places, tags, place-tag links, their order, sent and received shares,
 * request jobs, countries and languages. Reached through DBStoreManager.getEWhereStore().
 */
public interface EWhereStoreInterface {

	/**
	 * Both URI getters take the same splaces_user_id parameter as changeDB and deleteDB below.
	 */
	Uri getChangeDBUri(long splaces_user_id);

	Uri getDeleteDBUri(long splaces_user_id);

	boolean changeDB(long splaces_user_id);

	JSONArray listDB();

	int createOrUpdatePlace(JSONObject resource);

	int createOrUpdateShare(JSONObject resource);

	int createOrUpdateReceived(JSONObject resource);

	int createOrUpdateTag(JSONObject resource);

	/**
	 * The Uri argument picks what is counted; SchemaManager's public URI fields are Uri values of
	 * this kind.
	 */
	int count(Uri uri, String selection, String[] selectionArgs, String orderClause);

	boolean deleteDB(long splaces_user_id);

	/**
	 * Takes an array of sids, while the other tag and place deletes take one id at a time.
	 */
	void deleteTagBySids(long[] splaces_id);

	boolean deletePlaceByCid(long cid);

	void deletePlaceBySid(long sid);

	int deletePlacetagByPlaceSid(long sid);

	int deletePlacetagByTagId(long splaces_id);

	void deleteShareByCid(long cid);

	void deleteShareBySid(long sid);

	/**
	 * Only the selection-based deletes, deleteShares and deleteReceiveds, return an int; the
	 * by-cid and by-sid share and received deletes return nothing.
	 */
	int deleteShares(String selection, String[] selectionArgs);

	void deleteReceivedByCid(long cid);

	void deleteReceivedBySid(long sid);

	int deleteReceiveds(String selection, String[] selectionArgs);

	/**
	 * dropAll returns void, while each per-table drop method below returns an int.
	 */
	void dropAll();

	int dropPlace();

	int dropShare();

	int dropReceived();

	int dropJob();

	int dropTag();

	int dropPlaceTag();

	int dropPlaceTagOrder();

	/**
	 * The schema getters that follow return the same types that SchemaManager exposes;
	 * SchemaManager's two view schemas have no getter here.
	 */
	SchemaManager getSchemaManager();

	PlaceSchema getPlaceSchema();

	ReceivedSchema getReceivedSchema();

	ShareSchema getShareSchema();

	RequestJobSchema getRequestJobSchema();

	LanguageSchema getLanguageSchema();

	CountrySchema getCountrySchema();

	PlaceTagSchema getPlaceTagSchema();

	TagSchema getTagSchema();

	PlacesTagsOrderSchema getPlacesTagsOrderSchema();

	long getDBUserSid();

	JSONArray getPlacesSortOrderByUpdatedAt(boolean isReverse);

	long getPlaceLastUpdated();

	JSONObject toJSONObjectFromId(long placeId);

	JSONArray getTagIdsByPlaceSid(long placeId);

	long getTagsLastUpdated();

	boolean hasTagExist(String name);

	JSONArray getPlaces();

	JSONArray getPlaces(String selection, String[] selectionArgs, String sortOrder);

	/**
	 * This overload also takes a JSONArray of places, in addition to the selection and sort
	 * arguments of the overload above.
	 */
	JSONArray getPlaces(JSONArray places, String selection, String[] selectionArgs, String sortOrder);

	JSONArray getTags();

	JSONArray getUsertagsWithPlaceCount();

	JSONArray getPlacesByTagSids(long[] splaces_ids);

	JSONArray getPlaceByExcludeTagSid(long splaces_id);

	JSONObject getPlaceByCid(long cid);

	JSONObject getPlaceBySid(long sid);

	JSONArray searchPlacesByKeyWord(String keyword);

	JSONArray getTagsByKeyWord(String keyword);

	JSONObject getTagBySid(long sid);

	void tagApplyPlaceSids(JSONArray data);

	void placeApplyTagSids(JSONArray data);

	int getSharesCount();

	JSONArray getShares();

	JSONArray getSharesOrderByCreatedAt();

	JSONArray getSharesSortOrderByUpdatedAt(boolean isReverse);

	JSONArray getShares(String selection, String[] selectionArgs, String sortOrder);

	long getShareLastUpdated();

	JSONObject getShareByCid(long cid);

	JSONObject getShareBySid(long sid);

	JSONArray getReceiveds();

	JSONArray getReceivedsOrderByCreatedAt();

	JSONObject getReceivedByCid(long cid);

	JSONObject getReceivedBySid(long sid);

	int getReceivedsCount();

	int getReceivedsUnreadCount();

	JSONArray getReceivedsUnread();

	JSONArray getReceivedsUnreadNewest(int count);

	JSONArray getReceiveds(String selection, String[] selectionArgs, String sortOrder);

	long getReceivedLastUpdated();

	/**
	 * nextJob and getJob return a TaskSerializable, while deleteJob removes a job by its cid.
	 */
	TaskSerializable nextJob();

	TaskSerializable getJob(String selection, String[] selectionArgs, String sortOrder);

	int deleteJob(long cid);

	JSONArray getCountries();

	JSONArray getCountries(String selection, String[] selectionArgs, String sortOrder);

	JSONObject getCountryByISO(String iso);

	JSONObject getLanguage(String code);

	JSONArray getLanguages();

	JSONArray getLanguages(String selection, String[] selectionArgs, String sortOrder);

	/**
	 * Takes four longs in the same order as getSequenceJSONObjectByValues: tag id, place sid,
	 * sequence and update time. The overloads below take one JSONObject or a list of them.
	 */
	int createOrUpdateSequence(long placeTagId, long PlaceSid, long sequence, long updatedAt);

	int createOrUpdateSequence(JSONObject obj);

	int createOrUpdateSequences(ArrayList<JSONObject> sequences);

	/**
	 * Parameters follow the tag-then-place order of createOrUpdateSequence.
	 */
	void deleteSequence(long placeTagID, long placeId);

	void deleteSequencesByTagSid(long userTagSid);

	void deleteSequencesByTagSidExcludeSelf(long userTagSid);

	void deleteSequencesByPlaceSid(long placeSid);

	void deleteSequencesByPlaceSidExcludeSelf(long placeSid);

	JSONArray getSequencesByPlaceSid(long placeSid);

	JSONArray getSequencesByUserTagSid(long userTagId);

	JSONObject getSequenceByUserTagSidAndPlaceId(long userTagId, long placeSid);

	long getSequenceLastUpdated();

	/**
	 * Each max-sequence getter returns a long, one over all places, one over all tags and one for
	 * a single tag sid.
	 */
	long getAllPlaceMaxSequence();

	long getAllTagsMaxSequence();

	long getMaxSequencebyTagSid(long tagSid);

	JSONObject getSequenceJSONObjectByValues(long tagSid, long placeSid, long sequence, long updatedAt);
}
