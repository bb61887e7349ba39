// Stand-in for the Google Maps Android API (Play services, not a plain jar): a marker on the map. It
// keeps its position, image, rotation and visibility; the map that made it is told of changes through
// the protected hooks. Equality is identity, so markers can be map keys.
package com.google.android.gms.maps.model;

public class Marker {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;
	private final float mAnchorU;
	private final float mAnchorV;
	private float mRotation;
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
	 * Degrees clockwise around the anchor.
	 */
	public void setRotation(float rotation) {
		mRotation = rotation;
		onChanged();
	}

	public float getRotation() {
		return mRotation;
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
		return "Marker{" + mPosition + ", icon=" + mIcon + ", anchor=(" + mAnchorU + "," + mAnchorV + "), rotation=" + mRotation + ", visible=" + mVisible + "}";
	}

	/** Called after the position, image, rotation or visibility changed. */
	protected void onChanged() {
	}

	/** Called when the info window is shown or hidden. */
	protected void onInfoWindow(boolean shown) {
	}

	/** Called once, when the marker leaves the map. */
	protected void onRemoved() {
	}
}
