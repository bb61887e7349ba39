// Stand-in for the Google Maps Android API (Play services, not a plain jar): a line through points
// drawn on the map; the map that made it is told when it is removed.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {

	private final List<LatLng> mPoints;
	private final float mWidth;
	private final int mColor;
	private boolean mRemoved;

	protected Polyline(PolylineOptions options) {
		mPoints = new ArrayList<LatLng>(options.points);
		mWidth = options.width;
		mColor = options.color;
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(mPoints);
	}

	public float getWidth() {
		return mWidth;
	}

	public int getColor() {
		return mColor;
	}

	public void remove() {
		if (!mRemoved) {
			mRemoved = true;
			onRemoved();
		}
	}

	/** Called once, when the line leaves the map. */
	protected void onRemoved() {
	}
}
