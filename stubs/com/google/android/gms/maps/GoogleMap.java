// Stand-in for the Google Maps Android API (Play services, not a plain jar): the map model behind a
// MapView. It keeps the camera, markers, polylines, map type, padding and UI settings the app sets,
// and calls the app's listeners. Camera moves take effect at once; their callbacks (onFinish, camera
// change) follow on the main thread, and a move that comes before them cancels the earlier one's
// callback (onCancel). Clicks come from taps on the MapView or from the perform* methods.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2;
	static final float MAX_ZOOM = 21;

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

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	private final MapView mView;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final UiSettings mUiSettings = new UiSettings();
	final List<Marker> mMarkers = new CopyOnWriteArrayList<Marker>();
	final List<Polyline> mPolylines = new CopyOnWriteArrayList<Polyline>();

	private volatile CameraPosition mCamera;
	private int mMapType = MAP_TYPE_NORMAL;
	private int mPaddingLeft;
	private int mPaddingTop;
	private int mPaddingRight;
	private int mPaddingBottom;

	/** Identifies the latest camera move whose callbacks are still due. */
	private Object mPendingMove;
	private CancelableCallback mPendingCallback;
	Marker mInfoWindowMarker;

	private OnMapClickListener mOnMapClickListener;
	private OnMapLongClickListener mOnMapLongClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapLoadedCallback mOnMapLoadedCallback;
	private InfoWindowAdapter mInfoWindowAdapter;

	GoogleMap(MapView view, CameraPosition camera) {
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
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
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
		double centerX = mPaddingLeft + (width - mPaddingLeft - mPaddingRight) / 2.0;
		double centerY = mPaddingTop + (height - mPaddingTop - mPaddingBottom) / 2.0;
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
	 * Insets of the map view that controls should not cover; the camera target sits in the middle
	 * of the rest.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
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
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mOnMapLoadedCallback = callback;
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mOnMapLoadedCallback == callback) {
						callback.onMapLoaded();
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
