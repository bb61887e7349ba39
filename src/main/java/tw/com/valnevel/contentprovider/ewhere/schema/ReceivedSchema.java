package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.Field;

/**
 * A received share: the share columns, then IS_READ as the text 'true' or 'false'. A share stored
 * without is_read counts as read, the same rule the received sync applies.
 */
public class ReceivedSchema extends ShareSchema {

	public final Field IS_READ = new Field("is_read");

	public ReceivedSchema() {
		setFields(new Field[] { ID, SID, SUBJECT, MESSAGE, IP, IS_HIDDEN, IS_REMOVE, CREATED_AT,
				UPDATED_AT, SENDER_USER, RECEIVER_USERS, PLACES, IS_READ });
	}

	@Override
	public String getTableName() {
		return "received";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " (" + getColumnsSql() + ", "
				+ IS_READ.getName() + " TEXT DEFAULT 'true')";
	}
}
