package tw.com.valnevel.contentprovider.ewhere.schema;

import tw.com.valnevel.util.database.AbatractSchema;
import tw.com.valnevel.util.database.Field;

/**
 * Queued request jobs, oldest first by ID. TASK holds the job as a Java-serialized
 * TaskSerializable.
 */
public class RequestJobSchema extends AbatractSchema {

	public final Field ID = new Field("id");
	public final Field TASK = new Field("task");

	public RequestJobSchema() {
		setFields(new Field[] { ID, TASK });
	}

	@Override
	public String getTableName() {
		return "request_job";
	}

	@Override
	public String getCreateSql() {
		return "CREATE TABLE IF NOT EXISTS " + getTableName() + " ("
				+ ID.getName() + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ TASK.getName() + " BLOB)";
	}
}
