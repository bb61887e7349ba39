package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * A tag. ID is the server's tag id (there is no separate SID); the place-tag links and the order
 * table refer to it. Queries joined with the order table read the tag columns by position, so
 * there must be exactly these four, in this order.
 */
public class TagSchema extends AbatractSchema {

	public final Field ID = new Field("id");
	public final Field NAME = new Field("name");
	public final Field CREATED_AT = new Field("created_at");
	public final Field UPDATED_AT = new Field("updated_at");

	public TagSchema() {
		setFields(new Field[] { ID, NAME, CREATED_AT, UPDATED_AT });
	}

	@Override
	public String getTableName() {
		return "tag";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
				+ ID.getName() + " INTEGER PRIMARY KEY, "
				+ NAME.getName() + " TEXT, "
				+ CREATED_AT.getName() + " INTEGER, "
				+ UPDATED_AT.getName() + " INTEGER)";
	}
}
