// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): a point in
// AMap (GCJ-02) coordinates.
package com.amap.api.services.core;

public class LatLonPoint {

	private final double mLatitude;
	private final double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	@Override
	public String toString() {
		return mLatitude + "," + mLongitude;
	}
}
