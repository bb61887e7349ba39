package tw.com.valnevel.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject that can travel in an Intent or a Bundle: it is written as its JSON text and read
 * back as a JSONParcelable (subclasses come back as this class).
 */
public class JSONParcelable extends JSONObjectWrapper implements Parcelable {

	private static EZLog sLog = EZLog.newInstance(true);

	public JSONParcelable(JSONObject json) {
		super(json);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toString());
	}

	public static final Parcelable.Creator<JSONParcelable> CREATOR = new Parcelable.Creator<JSONParcelable>() {

		@Override
		public JSONParcelable createFromParcel(Parcel in) {
			String text = in.readString();
			JSONObject json;
			try {
				json = new JSONObject(text);
			} catch (JSONException e) {
				sLog.e("unreadable JSON in parcel", text, e);
				json = new JSONObject();
			}
			return new JSONParcelable(json);
		}

		@Override
		public JSONParcelable[] newArray(int size) {
			return new JSONParcelable[size];
		}
	};
}
