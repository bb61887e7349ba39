/*
 * Cursor wrapper with typed reads that turn SQL NULL into a chosen value. The get*CheckNull
 * methods return the boxed column value or JSONObject.NULL, so results can go straight into a
 * JSONObject. The opt*CheckNull methods return the caller's fallback instead. Boolean columns are
 * read as text and parsed, and both string and boolean reads also treat a missing string as null.
 */
package tw.com.valnevel.util.database;

import android.database.Cursor;
import android.database.CursorWrapper;

import org.json.JSONObject;

public class ELCursorWrapper extends CursorWrapper {

	/**
	 * The same cursor passed to super, kept so the methods below can read it directly.
	 */
	Cursor mCursor;

	public ELCursorWrapper(Cursor cursor) {
		super(cursor);
		mCursor = cursor;
	}

	/*-{ get{Long} methods }--------------------------------------------------*/

	public Object getLongCheckNull(int columnIndex) {
		// Returns Object so a SQL NULL can come back as JSONObject.NULL; putting a plain null into
		// a JSONObject would remove the key instead of storing a null.
		Object ret;
		if (mCursor.isNull(columnIndex)) {
			ret = JSONObject.NULL;
		} else {
			ret = mCursor.getLong(columnIndex);
		}
		return ret;
	}

	/*-{ get{Int} methods }---------------------------------------------------*/

	public Object getIntCheckNull(int columnIndex) {
		Object ret;
		if (mCursor.isNull(columnIndex)) {
			ret = JSONObject.NULL;
		} else {
			ret = mCursor.getInt(columnIndex);
		}
		return ret;
	}

	/*-{ get{Short} methods }-------------------------------------------------*/

	public Object getShortCheckNull(int columnIndex) {
		Object ret;
		if (mCursor.isNull(columnIndex)) {
			ret = JSONObject.NULL;
		} else {
			// The boxed Short is returned as is, not widened to Integer.
			ret = mCursor.getShort(columnIndex);
		}
		return ret;
	}

	/*-{ get{Float} methods }-------------------------------------------------*/

	public Object getFloatCheckNull(int columnIndex) {
		Object ret;
		if (mCursor.isNull(columnIndex)) {
			ret = JSONObject.NULL;
		} else {
			ret = mCursor.getFloat(columnIndex);
		}
		return ret;
	}

	/*-{ get{Double} methods }------------------------------------------------*/

	public Object getDoubleCheckNull(int columnIndex) {
		Object ret;
		if (mCursor.isNull(columnIndex)) {
			ret = JSONObject.NULL;
		} else {
			ret = mCursor.getDouble(columnIndex);
		}
		return ret;
	}

	/*-{ get{String} methods }------------------------------------------------*/

	public Object getStringCheckNull(int columnIndex) {
		Object ret;
		if (mCursor.isNull(columnIndex)) {
			ret = JSONObject.NULL;
		} else {
			ret = mCursor.getString(columnIndex);
			// Besides SQL NULL, a stored text "null" is also mapped to JSONObject.NULL, so the
			// literal word never reaches the JSON.
			if (ret == null || "null".equals(ret)) {
				ret = JSONObject.NULL;
			}
		}
		return ret;
	}

	/*-{ get{Boolean} methods }-----------------------------------------------*/
	
    public Object getBooleanCheckNull(int columnIndex) {
    	Object ret;
    	if (mCursor.isNull(columnIndex)) {
    		ret = JSONObject.NULL;
    	} else {
			// The column is read as a string, so Boolean.parseBoolean decides the value: "true" in
			// any case gives true, while "1", "yes" or "false" all give false.
			String s = mCursor.getString(columnIndex);
			if (s == null || "null".equals(s)) {
				ret = JSONObject.NULL;
			} else {
				ret = Boolean.parseBoolean(s);
			}
    	}
		return ret;
	}

	/**
	 * Equals android.database.Cursor#getLong, but returns fallback if the field is null.
	 */
	public Long optLongCheckNull(int columnIndex, Long fallback) {
		// The fallback may itself be null, so callers must handle a null return; a non-null column
		// is autoboxed.
		Long ret;
		if (mCursor.isNull(columnIndex)) {
			ret = fallback;
		} else {
			ret = mCursor.getLong(columnIndex);
		}
		return ret;
	}

	/*-{ opt{Int} methods }---------------------------------------------------*/

	/**
	 * Equals android.database.Cursor#getInt, but returns fallback if the field is null.
	 */
	public Integer optIntCheckNull(int columnIndex, Integer fallback) {
		Integer ret;
		if (mCursor.isNull(columnIndex)) {
			ret = fallback;
		} else {
			ret = mCursor.getInt(columnIndex);
		}
		return ret;
	}

	/*-{ opt{Short} methods }-------------------------------------------------*/

	/**
	 * Equals android.database.Cursor#getShort, but returns fallback if the field is null.
	 */
	public Short optShortCheckNull(int columnIndex, Short fallback) {
		Short ret;
		if (mCursor.isNull(columnIndex)) {
			ret = fallback;
		} else {
			ret = mCursor.getShort(columnIndex);
		}
		return ret;
	}

	/*-{ opt{Float} methods }-------------------------------------------------*/

	/**
	 * Equals android.database.Cursor#getFloat, but returns fallback if the field is null.
	 */
	public Float optFloatCheckNull(int columnIndex, Float fallback) {
		Float ret;
		if (mCursor.isNull(columnIndex)) {
			ret = fallback;
		} else {
			ret = mCursor.getFloat(columnIndex);
		}
		return ret;
	}

	/*-{ opt{Double} methods }------------------------------------------------*/

	/**
	 * Equals android.database.Cursor#getDouble, but returns fallback if the field is
	 * null.
	 */
	public Double optDoubleCheckNull(int columnIndex, Double fallback) {
		Double ret;
		if (mCursor.isNull(columnIndex)) {
			ret = fallback;
		} else {
			ret = mCursor.getDouble(columnIndex);
		}
		return ret;
	}

	/*-{ opt{String} methods }------------------------------------------------*/

	/**
	 * Equals android.database.Cursor#getString, but returns fallback if the field is
	 * null.
	 */
	public String optStringCheckNull(int columnIndex, String fallback) {
		String ret;
		if (mCursor.isNull(columnIndex)) {
			ret = fallback;
		} else {
			String s;
			// Falls back only on SQL NULL or a null string; a stored "null" text is returned as it
			// is.
			s = mCursor.getString(columnIndex);
			if (s == null) {
				ret = fallback;
			} else {
				ret = s;
			}
		}
		return ret;
	}

	/*-{ opt{Boolean} methods }-----------------------------------------------*/

	public Boolean optBooleanCheckNull(int columnIndex, Boolean fallback) {
		Boolean ret;
		if (mCursor.isNull(columnIndex)) {
			ret = fallback;
		} else {
			// Same parsing as getBooleanCheckNull, but the fallback replaces both SQL NULL and the
			// text "null"; for example, a stored "1" with fallback true still returns false.
			String s = mCursor.getString(columnIndex);
			if (s == null || "null".equals(s)) {
				ret = fallback;
			} else {
				ret = Boolean.parseBoolean(s);
			}
		}
		return ret;
	}
}
