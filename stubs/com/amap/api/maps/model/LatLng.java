// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): a latitude/longitude pair
// in degrees. Latitude is clamped to [-90, 90], longitude wrapped into [-180, 180).
package com.amap.api.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		if (-180 <= longitude && longitude < 180) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180) % 360 + 360) % 360 - 180;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
