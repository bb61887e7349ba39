/*
 * Base class for Parcelable model objects that write and read every non-static field of the
 * subclass chain by reflection, in matching order, and stop the walk on reaching this class, so
 * its own fields are never serialized.
 */
package tw.com.valnevel.commonobject;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用來設定Parceable通用行為設定
 */
public abstract class BaseMoObject implements Parcelable {

	// writeToParcel/readFromParcel時，依照isStop決定是否停止回朔繼承的欄位
	private static ParcelableUtility.ParcelableStopCondition sParcelableStopCondition = new ParcelableUtility.ParcelableStopCondition() {
		@Override
		public boolean isStop(Class clazz, Object obj) {
			// Returning true here ends the superclass walk, so a subclass's fields are written and
			// read but this class and its ancestors are skipped.
			return BaseMoObject.class.equals(clazz);
		}
	};

	public void readFromParcel(Parcel in) {
		ParcelableUtility.readFields(this, null, in, sParcelableStopCondition);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		ParcelableUtility.writeFields(this, null, dest, sParcelableStopCondition);

	}
}
