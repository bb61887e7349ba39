package tw.com.valnevel.apps.ezmap.util;

import tw.com.valnevel.apps.ezmap.EZLatLng;

/**
 * Distances and offsets on a sphere of the earth's mean radius. Results keep the datum of the
 * point they start from.
 */
public class SphericalUtil {

	/** Mean earth radius in metres. */
	static final double EARTH_RADIUS = 6371009;

	private SphericalUtil() {
	}

	/**
	 * Great-circle distance in metres (haversine).
	 */
	public static double computeDistanceBetween(EZLatLng from, EZLatLng to) {
		double lat1 = Math.toRadians(from.lat);
		double lat2 = Math.toRadians(to.lat);
		double sinHalfDLat = Math.sin((lat2 - lat1) / 2);
		double sinHalfDLng = Math.sin(Math.toRadians(to.lng - from.lng) / 2);
		double h = sinHalfDLat * sinHalfDLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfDLng * sinHalfDLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * The point reached by going distance metres from a point along the great circle that starts
	 * with the given heading (degrees clockwise from north).
	 */
	public static EZLatLng computeOffset(EZLatLng from, double distance, double heading) {
		double angle = distance / EARTH_RADIUS;
		double course = Math.toRadians(heading);
		double lat = Math.toRadians(from.lat);
		double lng = Math.toRadians(from.lng);
		double sinLat = Math.sin(lat) * Math.cos(angle) + Math.cos(lat) * Math.sin(angle) * Math.cos(course);
		double toLat = Math.asin(sinLat);
		double toLng = lng + Math.atan2(Math.sin(course) * Math.sin(angle) * Math.cos(lat), Math.cos(angle) - Math.sin(lat) * sinLat);
		return new EZLatLng(Math.toDegrees(toLat), Math.toDegrees(toLng), from.getType());
	}
}
