/*
 * Describes the language table: four fields registered in column order, and a create statement for
 * an autoincrementing id, text name and code, and an integer update time.
 */
package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * A language the app offers. CODE is a locale in Locale.toString() form, such as "zh_TW".
 */
public class LanguageSchema extends AbatractSchema {

	public final Field ID = new Field("id");
	public final Field NAME = new Field("name");
	public final Field CODE = new Field("code");
	public final Field UPDATED_AT = new Field("updated_at");

	public LanguageSchema() {
		setFields(new Field[] { ID, NAME, CODE, UPDATED_AT });
	}

	@Override
	public String getTableName() {
		return "language";
	}

	@Override
	public String getCreateSql() {
		// IF NOT EXISTS lets the statement run again against an existing database without touching
		// the table or its rows.
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
				+ ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ NAME.getName() + " TEXT, "
				+ CODE.getName() + " TEXT, "
				+ UPDATED_AT.getName() + " INTEGER)";
	}
}
