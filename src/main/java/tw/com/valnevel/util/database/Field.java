package tw.com.valnevel.util.database;

/**
 * One column of a schema. Its name is also the JSON key of the column's value.
 */
public class Field {

	private final String mName;

	public Field(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
