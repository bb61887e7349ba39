package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * A link between a place and a tag: PLACE_ID is the place's SID, TAG_ID the tag's ID.
 */
public class PlaceTagSchema extends AbatractSchema {

	public final Field ID = new Field("id");
	public final Field PLACE_ID = new Field("place_id");
	public final Field TAG_ID = new Field("tag_id");

	public PlaceTagSchema() {
		setFields(new Field[] { ID, PLACE_ID, TAG_ID });
	}

	@Override
	public String getTableName() {
		return "placetag";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
				+ ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PLACE_ID.getName() + " INTEGER, "
				+ TAG_ID.getName() + " INTEGER)";
	}
}
