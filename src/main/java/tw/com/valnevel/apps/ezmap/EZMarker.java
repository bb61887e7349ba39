package tw.com.valnevel.apps.ezmap;

import android.graphics.Bitmap;

/**
 * A marker on an EZMap; each map provider wraps its own marker in a subclass.
 */
public abstract class EZMarker {

	/** Rotation in degrees of a marker that has not been turned. */
	public static final float DEFAULT_ROTATION = 0f;

	public abstract EZLatLng getPosition();

	public abstract void setPosition(EZLatLng latLng);

	public abstract float getRotation();

	public abstract void setRotation(float degree);

	public abstract void setIconFromResource(int resId);

	public abstract void setIconFromPath(String path);

	public abstract void setIconFromFile(String fileName);

	public abstract void setIconFromBitmap(Bitmap bitmap);

	public abstract void showInfoWindow();

	public abstract void hideInfoWindow();

	public abstract void setVisible(boolean visible);

	public abstract void setToTop();

	public abstract void remove();
}
