package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * A place. SID is the server id (a non-positive SID marks a place that exists only on this device),
 * USER is the owner as JSON text, IS_REMOVE is the text 'true' or 'false'. The converters read the
 * columns by position, so their order must stay as it is.
 */
public class PlaceSchema extends AbatractSchema {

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

	public PlaceSchema() {
		setFields(new Field[] { ID, SID, USER, NAME, LNG, LAT, ADDRESS, PHONE, DESCRIPTION, STATUS,
				IS_REMOVE, CREATED_AT, UPDATED_AT });
	}

	@Override
	public String getTableName() {
		return "place";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
				+ ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SID.getName() + " INTEGER, "
				+ USER.getName() + " TEXT, "
				+ NAME.getName() + " TEXT, "
				+ LNG.getName() + " REAL, "
				+ LAT.getName() + " REAL, "
				+ ADDRESS.getName() + " TEXT, "
				+ PHONE.getName() + " TEXT, "
				+ DESCRIPTION.getName() + " TEXT, "
				+ STATUS.getName() + " TEXT, "
				+ IS_REMOVE.getName() + " TEXT DEFAULT 'false', "
				+ CREATED_AT.getName() + " INTEGER, "
				+ UPDATED_AT.getName() + " INTEGER)";
	}
}
