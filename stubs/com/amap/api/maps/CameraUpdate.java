// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): a camera move, worked out
// against the camera and view size at the time it is applied.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final CameraPosition mPosition;
	private final LatLngBounds mBounds;
	private final int mPadding;
	private final float mZoom;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding, float zoom) {
		mPosition = position;
		mBounds = bounds;
		mPadding = padding;
		mZoom = zoom;
	}

	/**
	 * The camera after this move from current, for a map view of width x height pixels. Zoom is
	 * not yet clamped to the map's range.
	 */
	CameraPosition apply(CameraPosition current, int width, int height, float density) {
		if (mPosition != null) {
			return new CameraPosition(mPosition.target != null ? mPosition.target : current.target, mPosition.zoom, mPosition.tilt, mPosition.bearing);
		}
		if (mBounds != null) {
			float zoom = Projection.zoomToFit(mBounds, width - 2 * mPadding, height - 2 * mPadding, density);
			LatLng center = new LatLng((mBounds.southwest.latitude + mBounds.northeast.latitude) / 2,
					(mBounds.southwest.longitude + mBounds.northeast.longitude) / 2);
			return new CameraPosition(center, Float.isNaN(zoom) ? current.zoom : zoom, 0, 0);
		}
		return new CameraPosition(current.target, mZoom, current.tilt, current.bearing);
	}
}
