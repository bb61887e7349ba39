/*
 * Builds one schema object per table and view and stamps each with its table name and
 * EWhereContentProvider.AUTHORITY. It then exposes four of the resulting content URIs as fields
 * and every schema through a getter. The order schema is shared by both view schemas, so all three
 * are tied to the same sanitized sub-table name.
 */
package tw.com.valnevel.contentprovider.ewhere;

import android.net.Uri;

import tw.com.valnevel.contentprovider.ewhere.schema.CountrySchema;
import tw.com.valnevel.contentprovider.ewhere.schema.LanguageSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceTagSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlaceViewSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.PlacesTagsOrderSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ReceivedSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.RequestJobSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.ShareSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagSchema;
import tw.com.valnevel.contentprovider.ewhere.schema.TagViewSchema;
import tw.com.valnevel.util.database.AbatractSchema;

/**
 * Holds the schemas of the store and their content URIs on EWhereContentProvider. The order table
 * and the two views exist once per sub-table name (the package name of the app using them), so
 * each app keeps its own place and tag order. Characters other than letters, digits and '_' in the
 * sub-table name become '_', so "a.b" and "a_b" share their tables.
 */
public class SchemaManager {

	/**
	 * Set once in the constructor from the schemas' content URIs; the other tables' URIs are
	 * reachable only through their schema getters.
	 */
	public final Uri URI_PLACE;
	public final Uri URI_TAG;
	public final Uri URI_PLACETAG;
	public final Uri URI_PLACES_TAGS_ORDER;

	private final PlaceSchema mPlaceSchema = new PlaceSchema();
	private final ReceivedSchema mReceivedSchema = new ReceivedSchema();
	private final ShareSchema mShareSchema = new ShareSchema();
	private final RequestJobSchema mRequestJobSchema = new RequestJobSchema();
	private final LanguageSchema mLanguageSchema = new LanguageSchema();
	/**
	 * CountrySchema is a single shared instance, so every SchemaManager constructed calls
	 * setContentString on the same object again, with the same table name and authority.
	 */
	private final CountrySchema mCountrySchema = CountrySchema.getInstance();
	private final PlaceTagSchema mPlaceTagSchema = new PlaceTagSchema();
	private final TagSchema mTagSchema = new TagSchema();
	private final PlacesTagsOrderSchema mPlacesTagsOrderSchema;
	private final PlaceViewSchema mPlaceViewSchema;
	private final TagViewSchema mTagViewSchema;

	public SchemaManager(String subTableName) {
		// Example: "my.app-2" becomes "my_app_2".
		String sub = subTableName.replaceAll("[^A-Za-z0-9_]", "_");
		// The order schema must exist before the two views, because each view constructor receives
		// it along with its base schema.
		mPlacesTagsOrderSchema = new PlacesTagsOrderSchema(sub);
		mPlaceViewSchema = new PlaceViewSchema(sub, mPlaceSchema, mPlacesTagsOrderSchema);
		mTagViewSchema = new TagViewSchema(sub, mTagSchema, mPlacesTagsOrderSchema);

		// This loop runs before the URI fields below are read, so those URIs are taken only after
		// every schema has its table name and authority set.
		AbatractSchema[] all = getAllSchemas();
		for (int i = 0; i < all.length; i++) {
			all[i].setContentString(all[i].getTableName(), EWhereContentProvider.AUTHORITY);
		}

		URI_PLACE = mPlaceSchema.getContentUri();
		URI_TAG = mTagSchema.getContentUri();
		URI_PLACETAG = mPlaceTagSchema.getContentUri();
		URI_PLACES_TAGS_ORDER = mPlacesTagsOrderSchema.getContentUri();
	}

	/**
	 * Returns a new array of all eleven schemas on each call. A schema left out of this array
	 * never gets setContentString from the constructor.
	 */
	private AbatractSchema[] getAllSchemas() {
		return new AbatractSchema[] { mPlaceSchema, mReceivedSchema, mShareSchema, mRequestJobSchema,
				mLanguageSchema, mCountrySchema, mPlaceTagSchema, mTagSchema, mPlacesTagsOrderSchema,
				mPlaceViewSchema, mTagViewSchema };
	}

	public PlaceSchema getPlaceSchema() {
		return mPlaceSchema;
	}

	public ReceivedSchema getReceivedSchema() {
		return mReceivedSchema;
	}

	public ShareSchema getShareSchema() {
		return mShareSchema;
	}

	public RequestJobSchema getRequestJobSchema() {
		return mRequestJobSchema;
	}

	public LanguageSchema getLanguageSchema() {
		return mLanguageSchema;
	}

	public CountrySchema getCountrySchema() {
		return mCountrySchema;
	}

	public PlaceTagSchema getPlaceTagSchema() {
		return mPlaceTagSchema;
	}

	public TagSchema getTagSchema() {
		return mTagSchema;
	}

	public PlacesTagsOrderSchema getPlacesTagsOrderSchema() {
		return mPlacesTagsOrderSchema;
	}

	public PlaceViewSchema getPlaceViewSchema() {
		return mPlaceViewSchema;
	}

	public TagViewSchema getTagViewSchema() {
		return mTagViewSchema;
	}
}
