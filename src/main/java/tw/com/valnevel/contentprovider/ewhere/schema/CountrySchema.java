package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * A country: SID is the ISO 3166 numeric code, ISO the two-letter code, LAT/LNG a point to show
 * for it (LAT before LNG here), ACTIVE the raw text 'y'. One shared instance.
 */
public class CountrySchema extends AbatractSchema {

	private static final CountrySchema sInstance = new CountrySchema();

	public static CountrySchema getInstance() {
		return sInstance;
	}

	public final Field ID = new Field("id");
	public final Field SID = new Field("sid");
	public final Field NAME = new Field("name");
	public final Field ISO = new Field("iso");
	public final Field LAT = new Field("lat");
	public final Field LNG = new Field("lng");
	public final Field ACTIVE = new Field("active");
	public final Field UPDATED_AT = new Field("updated_at");

	private CountrySchema() {
		setFields(new Field[] { ID, SID, NAME, ISO, LAT, LNG, ACTIVE, UPDATED_AT });
	}

	@Override
	public String getTableName() {
		return "country";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
				+ ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SID.getName() + " INTEGER, "
				+ NAME.getName() + " TEXT, "
				+ ISO.getName() + " TEXT, "
				+ LAT.getName() + " REAL, "
				+ LNG.getName() + " REAL, "
				+ ACTIVE.getName() + " TEXT, "
				+ UPDATED_AT.getName() + " INTEGER)";
	}
}
