// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): the map model behind a
// MapView. It keeps the camera, markers, polylines, map type, centre point and UI settings the app
// sets, and calls the app's listeners. Camera moves take effect at once; their callbacks (onFinish,
// camera change and change finish) follow on the main thread, and a move that comes before them
// cancels the earlier one's callback (onCancel). Clicks come from taps on the MapView or from the
// perform* methods.
package com.amap.api.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 19;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	private final MapView mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	final List<Marker> mMarkers = new CopyOnWriteArrayList<Marker>();
	final List<Polyline> mPolylines = new CopyOnWriteArrayList<Polyline>();

	private volatile CameraPosition mCamera;
	private int mMapType = MAP_TYPE_NORMAL;
	/** Screen point of the camera target; negative for the middle of the view. */
	private int mCenterX = -1;
	private int mCenterY = -1;

	/** Identifies the latest camera move whose callbacks are still due. */
	private Object mPendingMove;
	private CancelableCallback mPendingCallback;
	Marker mInfoWindowMarker;

	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapLoadedListener mOnMapLoadedListener;
	private InfoWindowAdapter mInfoWindowAdapter;

	AMap(MapView view, CameraPosition camera) {
		mView = view;
		mCamera = clampZoom(camera);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options) {
			@Override
			protected void onChanged() {
				mView.postInvalidate();
				if (this == mInfoWindowMarker) {
					mView.requestLayoutFromAnyThread();
				}
			}

			@Override
			protected void onInfoWindow(boolean shown) {
				infoWindowChanged(this, shown);
			}

			@Override
			protected void onToTop() {
				if (mMarkers.remove(this)) {
					mMarkers.add(this);
					mView.postInvalidate();
				}
			}

			@Override
			protected void onRemoved() {
				mMarkers.remove(this);
				mView.postInvalidate();
			}
		};
		mMarkers.add(marker);
		mView.postInvalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options) {
			@Override
			protected void onRemoved() {
				mPolylines.remove(this);
				mView.postInvalidate();
			}
		};
		mPolylines.add(polyline);
		mView.postInvalidate();
		return polyline;
	}

	/**
	 * Removes every marker and polyline.
	 */
	public void clear() {
		for (Marker marker : mMarkers) {
			marker.remove();
		}
		for (Polyline polyline : mPolylines) {
			polyline.remove();
		}
	}

	public void moveCamera(CameraUpdate update) {
		changeCamera(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		changeCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		changeCamera(update, callback);
	}

	/**
	 * The duration is not played out: the camera is at its end at once.
	 */
	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		changeCamera(update, callback);
	}

	public CameraPosition getCameraPosition() {
		return mCamera;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public Projection getProjection() {
		int width = mView.getWidth();
		int height = mView.getHeight();
		double centerX = mCenterX < 0 ? width / 2.0 : mCenterX;
		double centerY = mCenterY < 0 ? height / 2.0 : mCenterY;
		return new Projection(mCamera, width, height, centerX, centerY, mView.getResources().getDisplayMetrics().density);
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMapType(int type) {
		mMapType = type;
		mView.mapTypeChanged(type);
	}

	public int getMapType() {
		return mMapType;
	}

	/**
	 * The screen point (pixels in the map view) where the camera target is shown.
	 */
	public void setPointToCenter(int x, int y) {
		mCenterX = x;
		mCenterY = y;
		mView.postInvalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mOnMapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
	}

	/**
	 * The stand-in map has nothing to load, so the callback follows on the main thread.
	 */
	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		mOnMapLoadedListener = listener;
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOnMapLoadedListener == listener) {
						listener.onMapLoaded();
					}
				}
			});
		}
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	/**
	 * A tap on the map at point: closes the open info window and tells the click listener.
	 */
	public void performMapClick(LatLng point) {
		if (mInfoWindowMarker != null) {
			mInfoWindowMarker.hideInfoWindow();
		}
		if (mOnMapClickListener != null) {
			mOnMapClickListener.onMapClick(point);
		}
	}

	public void performMapLongClick(LatLng point) {
		if (mOnMapLongClickListener != null) {
			mOnMapLongClickListener.onMapLongClick(point);
		}
	}

	/**
	 * A tap on marker: the click listener sees it first; unless it consumes the click, the
	 * marker's info window opens.
	 */
	public void performMarkerClick(Marker marker) {
		if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
		}
	}

	/**
	 * A tap on the open info window.
	 */
	public void performInfoWindowClick() {
		if (mInfoWindowMarker != null && mOnInfoWindowClickListener != null) {
			mOnInfoWindowClickListener.onInfoWindowClick(mInfoWindowMarker);
		}
	}

	/**
	 * The markers on the map, oldest first.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	/**
	 * The polylines on the map, oldest first.
	 */
	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	/**
	 * A tap at a screen point: on the topmost visible marker within touchRadius pixels, or else on
	 * the map.
	 */
	void tap(int x, int y, float touchRadius) {
		Projection projection = getProjection();
		for (int i = mMarkers.size() - 1; i >= 0; i--) {
			Marker marker = mMarkers.get(i);
			if (marker.isVisible() && marker.getPosition() != null) {
				Point p = projection.toScreenLocation(marker.getPosition());
				if (Math.hypot(p.x - x, p.y - y) <= touchRadius) {
					performMarkerClick(marker);
					return;
				}
			}
		}
		performMapClick(projection.fromScreenLocation(new Point(x, y)));
	}

	private void infoWindowChanged(Marker marker, boolean shown) {
		if (shown) {
			if (mInfoWindowMarker != null && mInfoWindowMarker != marker) {
				mInfoWindowMarker.hideInfoWindow();
			}
			mInfoWindowMarker = marker;
			View view = null;
			if (mInfoWindowAdapter != null) {
				view = mInfoWindowAdapter.getInfoWindow(marker);
				if (view == null) {
					view = mInfoWindowAdapter.getInfoContents(marker);
				}
			}
			if (view == null && marker.getTitle() != null) {
				view = mView.titleWindow(marker.getTitle());
			}
			mView.showInfoWindow(view);
		} else if (mInfoWindowMarker == marker) {
			mInfoWindowMarker = null;
			mView.showInfoWindow(null);
		}
	}

	private void changeCamera(CameraUpdate update, CancelableCallback callback) {
		mCamera = clampZoom(update.apply(mCamera, mView.getWidth(), mView.getHeight(), mView.getResources().getDisplayMetrics().density));
		mView.postInvalidate();
		mView.requestLayoutFromAnyThread();

		CancelableCallback interrupted = mPendingCallback;
		final Object move = new Object();
		mPendingMove = move;
		mPendingCallback = callback;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPendingMove != move) {
					return;
				}
				mPendingMove = null;
				CancelableCallback finished = mPendingCallback;
				mPendingCallback = null;
				if (mOnCameraChangeListener != null) {
					mOnCameraChangeListener.onCameraChange(mCamera);
					mOnCameraChangeListener.onCameraChangeFinish(mCamera);
				}
				if (finished != null) {
					finished.onFinish();
				}
			}
		});
		if (interrupted != null) {
			interrupted.onCancel();
		}
	}

	private static CameraPosition clampZoom(CameraPosition camera) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
		return new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
	}

	void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mPendingMove = null;
		mPendingCallback = null;
	}
}
