// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): converts between screen
// pixels of the map view and LatLng with a Web-Mercator mapping (256 dp world at zoom 0, doubling per
// zoom level) around the camera target, turned by the camera bearing; tilt is not modelled.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {

	private static final double TILE_DP = 256;
	private static final double MAX_SIN_LAT = 0.9999;

	private final CameraPosition mCamera;
	private final int mWidth;
	private final int mHeight;
	private final double mCenterX;
	private final double mCenterY;
	/** Width of the whole world in pixels at the camera zoom. */
	private final double mWorld;

	/**
	 * (centerX, centerY) is the screen point of the camera target.
	 */
	Projection(CameraPosition camera, int width, int height, double centerX, double centerY, float density) {
		mCamera = camera;
		mWidth = width;
		mHeight = height;
		mCenterX = centerX;
		mCenterY = centerY;
		mWorld = TILE_DP * density * Math.pow(2, camera.zoom);
	}

	public Point toScreenLocation(LatLng location) {
		double dx = mercatorX(location.longitude) - mercatorX(mCamera.target.longitude);
		dx = (dx - Math.floor(dx + 0.5)) * mWorld;
		double dy = (mercatorY(location.latitude) - mercatorY(mCamera.target.latitude)) * mWorld;
		double r = Math.toRadians(-mCamera.bearing);
		double sx = dx * Math.cos(r) - dy * Math.sin(r);
		double sy = dx * Math.sin(r) + dy * Math.cos(r);
		return new Point((int) Math.round(mCenterX + sx), (int) Math.round(mCenterY + sy));
	}

	public LatLng fromScreenLocation(Point point) {
		double sx = point.x - mCenterX;
		double sy = point.y - mCenterY;
		double r = Math.toRadians(mCamera.bearing);
		double dx = sx * Math.cos(r) - sy * Math.sin(r);
		double dy = sx * Math.sin(r) + sy * Math.cos(r);
		double x = mercatorX(mCamera.target.longitude) + dx / mWorld;
		double y = Math.max(0, Math.min(1, mercatorY(mCamera.target.latitude) + dy / mWorld));
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, mHeight)),
				fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(mWidth, 0)));
	}

	/** Longitude to 0..1 across the world. */
	private static double mercatorX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Latitude to 0 (north edge) .. 1 (south edge). */
	private static double mercatorY(double latitude) {
		double sin = Math.max(-MAX_SIN_LAT, Math.min(MAX_SIN_LAT, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/**
	 * The zoom at which bounds just fit width x height pixels; NaN when the size is not known, and
	 * infinite for a single point.
	 */
	static float zoomToFit(LatLngBounds bounds, int width, int height, float density) {
		if (width <= 0 || height <= 0) {
			return Float.NaN;
		}
		double spanX = mercatorX(bounds.northeast.longitude) - mercatorX(bounds.southwest.longitude);
		double spanY = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
		double zoom0 = TILE_DP * density;
		double scale = Math.min(width / (spanX * zoom0), height / (spanY * zoom0));
		return (float) (Math.log(scale) / Math.log(2));
	}
}
