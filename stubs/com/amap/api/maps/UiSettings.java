// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): the map's control and
// gesture switches, as set.
package com.amap.api.maps;

public final class UiSettings {

	private boolean mCompassEnabled = true;
	private boolean mZoomControlsEnabled = true;
	private boolean mZoomGesturesEnabled = true;
	private boolean mRotateGesturesEnabled = true;
	private boolean mScrollGesturesEnabled = true;

	UiSettings() {
	}

	/**
	 * Setters in this stub only store the flag for the getters, whereas in AMap they also change
	 * the map's controls and gestures.
	 */
	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public boolean isCompassEnabled() {
		return mCompassEnabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		mZoomGesturesEnabled = enabled;
	}

	public boolean isZoomGesturesEnabled() {
		return mZoomGesturesEnabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return mRotateGesturesEnabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		mScrollGesturesEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return mScrollGesturesEnabled;
	}
}
