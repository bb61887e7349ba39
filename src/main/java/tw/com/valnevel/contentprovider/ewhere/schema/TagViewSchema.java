package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * View of each tag with its position in the tag list (the order row with PLACE_ID 0): one row per
 * tag. A tag without a position row has PLACE_ID, SEQUENCE and SEQUENCE_UPDATED_AT 0. ID stays at
 * position 0, where the converter reads it.
 */
public class TagViewSchema extends AbatractSchema {

	public static final String TABLE_PREFIX = "tag_view_";

	public final Field ID = new Field("id");
	public final Field NAME = new Field("name");
	public final Field CREATED_AT = new Field("created_at");
	public final Field UPDATED_AT = new Field("updated_at");
	public final Field PLACE_ID = new Field("place_id");
	public final Field SEQUENCE = new Field("sequence");
	public final Field SEQUENCE_UPDATED_AT = new Field("sequence_updated_at");

	private final String mTableName;
	private final TagSchema mTag;
	private final PlacesTagsOrderSchema mOrder;

	public TagViewSchema(String subTableName, TagSchema tag, PlacesTagsOrderSchema order) {
		mTableName = TABLE_PREFIX + subTableName;
		mTag = tag;
		mOrder = order;
		setFields(new Field[] { ID, NAME, CREATED_AT, UPDATED_AT, PLACE_ID, SEQUENCE, SEQUENCE_UPDATED_AT });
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
		String t = mTag.getTableName();
		String o = mOrder.getTableName();
		return "CREATE VIEW IF NOT EXISTS " + mTableName + " AS SELECT "
				+ t + "." + mTag.ID.getName() + " AS " + ID.getName() + ", "
				+ t + "." + mTag.NAME.getName() + " AS " + NAME.getName() + ", "
				+ t + "." + mTag.CREATED_AT.getName() + " AS " + CREATED_AT.getName() + ", "
				+ t + "." + mTag.UPDATED_AT.getName() + " AS " + UPDATED_AT.getName() + ", "
				+ "CAST(IFNULL(" + o + "." + mOrder.PLACE_ID.getName() + ", 0) AS INTEGER) AS " + PLACE_ID.getName() + ", "
				+ "CAST(IFNULL(" + o + "." + mOrder.SEQUENCE.getName() + ", 0) AS INTEGER) AS " + SEQUENCE.getName() + ", "
				+ "CAST(IFNULL(" + o + "." + mOrder.UPDATED_AT.getName() + ", 0) AS INTEGER) AS " + SEQUENCE_UPDATED_AT.getName()
				+ " FROM " + t + " LEFT JOIN " + o + " ON " + t + "." + mTag.ID.getName() + " = " + o + "." + mOrder.PLACE_TAG_ID.getName()
				+ " AND " + o + "." + mOrder.PLACE_ID.getName() + " = 0";
	}
}
