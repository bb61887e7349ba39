// Stand-in for the Google Maps Android API (Play services, not a plain jar): what a new polyline
// starts with.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();
	float width = 10;
	int color = Color.BLACK;

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}

	/** Line width in screen pixels. */
	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	/** ARGB colour. */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}
}
