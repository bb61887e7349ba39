package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * A sent share. The flags are the text 'true' or 'false'; SENDER_USER is a JSON object,
 * RECEIVER_USERS and PLACES are JSON arrays, all kept as text. The converters read the columns by
 * position, so their order must stay as it is.
 */
public class ShareSchema extends AbatractSchema {

	public final Field ID = new Field("id");
	public final Field SID = new Field("sid");
	public final Field SUBJECT = new Field("subject");
	public final Field MESSAGE = new Field("message");
	public final Field IP = new Field("ip");
	public final Field IS_HIDDEN = new Field("is_hidden");
	public final Field IS_REMOVE = new Field("is_remove");
	public final Field CREATED_AT = new Field("created_at");
	public final Field UPDATED_AT = new Field("updated_at");
	public final Field SENDER_USER = new Field("sender_user");
	public final Field RECEIVER_USERS = new Field("receiver_users");
	public final Field PLACES = new Field("places");

	public ShareSchema() {
		setFields(new Field[] { ID, SID, SUBJECT, MESSAGE, IP, IS_HIDDEN, IS_REMOVE, CREATED_AT,
				UPDATED_AT, SENDER_USER, RECEIVER_USERS, PLACES });
	}

	@Override
	public String getTableName() {
		return "share";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" + getColumnsSql() + ")";
	}

	/**
	 * The column definitions shared with the received table.
	 */
	protected String getColumnsSql() {
		return ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ SID.getName() + " INTEGER, "
				+ SUBJECT.getName() + " TEXT, "
				+ MESSAGE.getName() + " TEXT, "
				+ IP.getName() + " TEXT, "
				+ IS_HIDDEN.getName() + " TEXT DEFAULT 'false', "
				+ IS_REMOVE.getName() + " TEXT DEFAULT 'false', "
				+ CREATED_AT.getName() + " INTEGER, "
				+ UPDATED_AT.getName() + " INTEGER, "
				+ SENDER_USER.getName() + " TEXT, "
				+ RECEIVER_USERS.getName() + " TEXT, "
				+ PLACES.getName() + " TEXT";
	}
}
