// Stand-in for the Google Maps Android API (Play services, not a plain jar): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position, null, 0, 0);
	}

	/**
	 * Centres the bounds and zooms so they fit the map view less padding pixels on every side.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, bounds, padding, 0);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, null, 0, zoom);
	}
}
