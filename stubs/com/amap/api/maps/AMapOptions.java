// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): how a new MapView starts.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class AMapOptions {

	Boolean zoomControlsEnabled;
	Boolean compassEnabled;
	CameraPosition camera;

	public AMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}

	public AMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public AMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}
}
