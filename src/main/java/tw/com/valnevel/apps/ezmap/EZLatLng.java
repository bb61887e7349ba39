package tw.com.valnevel.apps.ezmap;

/**
 * A point on the map with the datum its coordinates are given in. WGS84 is what GPS reports;
 * GCJ02 is the offset datum that maps of mainland China are drawn in.
 */
public class EZLatLng {

	public static enum Type {
		WGS84, GCJ02
	}

	/** Semi-major axis and eccentricity squared of the Krasovsky 1940 ellipsoid used by GCJ02. */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * Areas inside the bounding box of China whose maps are not offset: Taiwan with Penghu, Hong
	 * Kong and Macau, as {minLat, maxLat, minLng, maxLng}. The boxes are approximate.
	 */
	private static final double[][] NOT_OFFSET_AREAS = { { 21.8, 25.35, 119.3, 122.1 }, { 22.15, 22.52, 113.83, 114.45 },
			{ 22.1, 22.22, 113.52, 113.6 } };

	public final double lat;
	public final double lng;
	private final Type mType;

	/**
	 * The coordinates are taken as WGS84.
	 */
	public EZLatLng(double lat, double lng) {
		this(lat, lng, Type.WGS84);
	}

	public EZLatLng(double lat, double lng, Type type) {
		this.lat = lat;
		this.lng = lng;
		this.mType = type;
	}

	public Type getType() {
		return mType;
	}

	/**
	 * Returns this point in the given datum. Points outside mainland China are the same in both
	 * datums, so only the type changes for them.
	 */
	public EZLatLng transform(Type type) {
		if (type == mType) {
			return this;
		}
		if (!isOffsetArea(lat, lng)) {
			return new EZLatLng(lat, lng, type);
		}
		if (type == Type.GCJ02) {
			double[] d = offset(lat, lng);
			return new EZLatLng(lat + d[0], lng + d[1], Type.GCJ02);
		}
		// The offset has no closed inverse: refine the WGS84 guess until it maps onto this point.
		double wgsLat = lat;
		double wgsLng = lng;
		for (int i = 0; i < 10; i++) {
			double[] d = offset(wgsLat, wgsLng);
			double dLat = lat - (wgsLat + d[0]);
			double dLng = lng - (wgsLng + d[1]);
			wgsLat += dLat;
			wgsLng += dLng;
			if (Math.abs(dLat) < 1e-9 && Math.abs(dLng) < 1e-9) {
				break;
			}
		}
		return new EZLatLng(wgsLat, wgsLng, Type.WGS84);
	}

	private static boolean isOffsetArea(double lat, double lng) {
		if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
			return false;
		}
		for (double[] area : NOT_OFFSET_AREAS) {
			if (lat >= area[0] && lat <= area[1] && lng >= area[2] && lng <= area[3]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The GCJ02 offset {dLat, dLng} in degrees at a WGS84 point.
	 */
	private static double[] offset(double lat, double lng) {
		double x = lng - 105.0;
		double y = lat - 35.0;
		double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		dLat += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		dLat += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		dLat += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		dLng += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		dLng += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		dLng += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { dLat, dLng };
	}

	@Override
	public String toString() {
		return lat + "," + lng + "(" + mType + ")";
	}
}
