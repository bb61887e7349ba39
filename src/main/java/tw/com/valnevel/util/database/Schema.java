package tw.com.valnevel.util.database;

/**
 * A table or view: its name and the names of its columns, in order.
 */
public interface Schema {

	String getTableName();

	String[] getFieldNames();
}
