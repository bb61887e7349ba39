package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * View of each place joined with its rows in the order table: one row per position of the place
 * (PLACE_TAG_ID 0 for the list of all places, else the tag's id). A place without any position
 * row still appears once, with PLACE_TAG_ID, SEQUENCE and SEQUENCE_UPDATED_AT 0. SID stays at
 * position 1, where the converter reads it.
 */
public class PlaceViewSchema extends AbatractSchema {

	public static final String TABLE_PREFIX = "place_view_";

	public final Field ID = new Field("id");
	public final Field SID = new Field("sid");
	public final Field USER = new Field("user");
	public final Field NAME = new Field("name");
	public final Field LNG = new Field("lng");
	public final Field LAT = new Field("lat");
	public final Field ADDRESS = new Field("address");
	public final Field PHONE = new Field("phone");
	public final Field DESCRIPTION = new Field("description");
	public final Field STATUS = new Field("status");
	public final Field IS_REMOVE = new Field("is_remove");
	public final Field CREATED_AT = new Field("created_at");
	public final Field UPDATED_AT = new Field("updated_at");
	public final Field PLACE_TAG_ID = new Field("place_tag_id");
	public final Field SEQUENCE = new Field("sequence");
	public final Field SEQUENCE_UPDATED_AT = new Field("sequence_updated_at");

	private final String mTableName;
	private final PlaceSchema mPlace;
	private final PlacesTagsOrderSchema mOrder;

	public PlaceViewSchema(String subTableName, PlaceSchema place, PlacesTagsOrderSchema order) {
		mTableName = TABLE_PREFIX + subTableName;
		mPlace = place;
		mOrder = order;
		setFields(new Field[] { ID, SID, USER, NAME, LNG, LAT, ADDRESS, PHONE, DESCRIPTION, STATUS,
				IS_REMOVE, CREATED_AT, UPDATED_AT, PLACE_TAG_ID, SEQUENCE, SEQUENCE_UPDATED_AT });
	}

	@Override
	public String getTableName() {
		return mTableName;
	}

	/**
	 * The order columns are CAST so they keep INTEGER affinity: selections compare them with text
	 * arguments such as "0".
	 */
	@Override
	public String getCreateSql() {
		String p = mPlace.getTableName();
		String o = mOrder.getTableName();
		StringBuilder sb = new StringBuilder("CREATE VIEW IF NOT EXISTS ").append(mTableName).append(" AS SELECT ");
		Field[] placeFields = mPlace.getFields();
		for (int i = 0; i < placeFields.length; i++) {
			sb.append(p).append('.').append(placeFields[i].getName()).append(" AS ").append(placeFields[i].getName()).append(", ");
		}
		sb.append("CAST(IFNULL(").append(o).append('.').append(mOrder.PLACE_TAG_ID.getName()).append(", 0) AS INTEGER) AS ").append(PLACE_TAG_ID.getName()).append(", ");
		sb.append("CAST(IFNULL(").append(o).append('.').append(mOrder.SEQUENCE.getName()).append(", 0) AS INTEGER) AS ").append(SEQUENCE.getName()).append(", ");
		sb.append("CAST(IFNULL(").append(o).append('.').append(mOrder.UPDATED_AT.getName()).append(", 0) AS INTEGER) AS ").append(SEQUENCE_UPDATED_AT.getName());
		sb.append(" FROM ").append(p).append(" LEFT JOIN ").append(o).append(" ON ")
				.append(p).append('.').append(mPlace.SID.getName()).append(" = ").append(o).append('.').append(mOrder.PLACE_ID.getName());
		return sb.toString();
	}
}
