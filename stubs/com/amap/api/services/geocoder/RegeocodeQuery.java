// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): asks for the
// address at a point, within radius metres; type names the coordinate system of the point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	private final LatLonPoint mPoint;
	private final float mRadius;
	private final String mLatLonType;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		mPoint = point;
		mRadius = radius;
		mLatLonType = latLonType;
	}

	public LatLonPoint getPoint() {
		return mPoint;
	}

	@Override
	public String toString() {
		return "RegeocodeQuery{" + mPoint + ", radius=" + mRadius + ", type=" + mLatLonType + "}";
	}
}
