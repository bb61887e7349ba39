// Stand-in for the Google Maps Android API (Play services, not a plain jar): what a new marker starts
// with.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1f;

	public MarkerOptions position(LatLng latLng) {
		position = latLng;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor descriptor) {
		icon = descriptor;
		return this;
	}

	/**
	 * The point of the image (0..1 across, 0..1 down) that sits on the marker position.
	 */
	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}
}
