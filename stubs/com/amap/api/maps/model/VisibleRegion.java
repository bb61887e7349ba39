// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): the map corners seen at
// the view's corners (near = bottom of the view, far = top).
package com.amap.api.maps.model;

public final class VisibleRegion {

	public final LatLng nearLeft;
	public final LatLng nearRight;
	public final LatLng farLeft;
	public final LatLng farRight;

	public VisibleRegion(LatLng nearLeft, LatLng nearRight, LatLng farLeft, LatLng farRight) {
		this.nearLeft = nearLeft;
		this.nearRight = nearRight;
		this.farLeft = farLeft;
		this.farRight = farRight;
	}
}
