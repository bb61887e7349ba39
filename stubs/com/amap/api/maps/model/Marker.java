// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): a marker on the map. It
// keeps its position, image, rotation and visibility; the map that made it is told of changes through
// the protected hooks. Equality is identity, so markers can be map keys.
package com.amap.api.maps.model;

public class Marker {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private final float mAnchorU;
	private final float mAnchorV;
	private float mRotation;
	private String mTitle;
	private boolean mVisible = true;
	private boolean mInfoWindowShown;
	private boolean mRemoved;

	protected Marker(MarkerOptions options) {
		mPosition = options.position;
		mIcon = options.icon;
		mAnchorU = options.anchorU;
		mAnchorV = options.anchorV;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
		onChanged();
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
		onChanged();
	}

	/**
	 * Degrees around the anchor.
	 */
	public void setRotateAngle(float rotateAngle) {
		mRotation = rotateAngle;
		onChanged();
	}

	public float getRotateAngle() {
		return mRotation;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Draws this marker above all others.
	 */
	public void setToTop() {
		onToTop();
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
		if (!visible) {
			hideInfoWindow();
		}
		onChanged();
	}

	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * Only one marker shows its info window at a time; a hidden or removed marker shows none.
	 */
	public void showInfoWindow() {
		if (mVisible && !mRemoved) {
			mInfoWindowShown = true;
			onInfoWindow(true);
		}
	}

	public void hideInfoWindow() {
		if (mInfoWindowShown) {
			mInfoWindowShown = false;
			onInfoWindow(false);
		}
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	public void remove() {
		if (!mRemoved) {
			hideInfoWindow();
			mRemoved = true;
			onRemoved();
		}
	}

	@Override
	public String toString() {
		return "Marker{" + mPosition + ", title=" + mTitle + ", icon=" + mIcon + ", anchor=(" + mAnchorU + "," + mAnchorV + "), rotation=" + mRotation + ", visible=" + mVisible + "}";
	}

	/** Called after the position, image, rotation or visibility changed. */
	protected void onChanged() {
	}

	/** Called when the info window is shown or hidden. */
	protected void onInfoWindow(boolean shown) {
	}

	/** Called when the marker is to be drawn above the others. */
	protected void onToTop() {
	}

	/** Called once, when the marker leaves the map. */
	protected void onRemoved() {
	}
}
