package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * Positions of places and tags, one table per sub-table name. A row with PLACE_TAG_ID 0 is a
 * place's position in the list of all places, a row with PLACE_ID 0 a tag's position in the tag
 * list, and a row with both set a place's position inside that tag. There is one row per
 * (PLACE_TAG_ID, PLACE_ID): inserting the pair again replaces the row, which is how a position is
 * updated.
 */
public class PlacesTagsOrderSchema extends AbatractSchema {

	public static final String TABLE_PREFIX = "places_tags_order_";

	public final Field ID = new Field("id");
	public final Field PLACE_TAG_ID = new Field("place_tag_id");
	public final Field PLACE_ID = new Field("place_id");
	public final Field SEQUENCE = new Field("sequence");
	public final Field UPDATED_AT = new Field("updated_at");

	private final String mTableName;

	public PlacesTagsOrderSchema(String subTableName) {
		mTableName = TABLE_PREFIX + subTableName;
		setFields(new Field[] { ID, PLACE_TAG_ID, PLACE_ID, SEQUENCE, UPDATED_AT });
	}

	@Override
	public String getTableName() {
		return mTableName;
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
				+ ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PLACE_TAG_ID.getName() + " INTEGER, "
				+ PLACE_ID.getName() + " INTEGER, "
				+ SEQUENCE.getName() + " INTEGER, "
				+ UPDATED_AT.getName() + " INTEGER, "
				+ "UNIQUE (" + PLACE_TAG_ID.getName() + ", " + PLACE_ID.getName() + ") ON CONFLICT REPLACE)";
	}
}
