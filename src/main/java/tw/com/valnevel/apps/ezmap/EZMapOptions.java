/*
 * Holds a map adapter's start position, its zoom and two optional control switches, and writes
 * them to a Parcel so they can travel in a Bundle. writeToParcel and the private Parcel
 * constructor must keep the same order: a 0/1 flag for the position, then lat, lng and the datum
 * name, then the zoom, then the two Booleans. Changing one side without the other misreads every
 * later field.
 */
package tw.com.valnevel.apps.ezmap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Start-up options of a map adapter, passed in its arguments Bundle. A null Boolean leaves the
 * provider's own default.
 */
public class EZMapOptions implements Parcelable {

	/** Zoom of the first camera, the same street-level zoom the app uses for a place. */
	private static final float DEFAULT_CAMERA_ZOOM = 16.8f;

	private EZLatLng mEZLatLng;
	private float mCameraZoom = DEFAULT_CAMERA_ZOOM;
	private Boolean mCompassEnabled;
	private Boolean mZoomControlsEnabled;

	public EZMapOptions() {
	}

	private EZMapOptions(Parcel in) {
		// A 0 flag means no position was written, so nothing more is read for it and mEZLatLng
		// stays null.
		if (in.readInt() != 0) {
			double lat = in.readDouble();
			double lng = in.readDouble();
			// The datum travels as its enum name, so valueOf throws if the name matches no Type
			// constant.
			mEZLatLng = new EZLatLng(lat, lng, EZLatLng.Type.valueOf(in.readString()));
		}
		mCameraZoom = in.readFloat();
		// readValue and writeValue carry a null Boolean through, which keeps the provider-default
		// case.
		mCompassEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
		mZoomControlsEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	public EZLatLng getEZLatLng() {
		return mEZLatLng;
	}

	public void setEZLatLng(EZLatLng ezLatLng) {
		mEZLatLng = ezLatLng;
	}

	public float getCameraZoom() {
		return mCameraZoom;
	}

	public Boolean getCompassEnabled() {
		return mCompassEnabled;
	}

	public Boolean getZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (mEZLatLng == null) {
			dest.writeInt(0);
		} else {
			dest.writeInt(1);
			dest.writeDouble(mEZLatLng.lat);
			dest.writeDouble(mEZLatLng.lng);
			dest.writeString(mEZLatLng.getType().name());
		}
		dest.writeFloat(mCameraZoom);
		dest.writeValue(mCompassEnabled);
		dest.writeValue(mZoomControlsEnabled);
	}

	public static final Parcelable.Creator<EZMapOptions> CREATOR = new Parcelable.Creator<EZMapOptions>() {
		@Override
		public EZMapOptions createFromParcel(Parcel in) {
			return new EZMapOptions(in);
		}

		@Override
		public EZMapOptions[] newArray(int size) {
			return new EZMapOptions[size];
		}
	};

	@Override
	public String toString() {
		return "EZMapOptions[" + mEZLatLng + ", zoom " + mCameraZoom + "]";
	}
}
