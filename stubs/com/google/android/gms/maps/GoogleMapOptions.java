// Stand-in for the Google Maps Android API (Play services, not a plain jar): how a new MapView starts.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {

	Boolean zoomControlsEnabled;
	Boolean compassEnabled;
	CameraPosition camera;

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}

	public GoogleMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public GoogleMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}
}
