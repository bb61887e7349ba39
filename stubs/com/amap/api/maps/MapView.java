// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): a view that shows the map
// as a plain area in the map type's colour, with the polylines, the markers (as dots) and the open
// info window on it. A tap clicks the marker under it or the map, a long press long-clicks the map.
// getMap returns the one AMap of this view.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

public class MapView extends FrameLayout {

	private static final String STATE_CAMERA = "com.amap.api.maps.MapView.camera";
	/** Where a map without camera option opens. */
	private static final LatLng DEFAULT_TARGET = new LatLng(39.90923, 116.397428);
	private static final float DEFAULT_ZOOM = 10;
	private static final float MARKER_RADIUS_DP = 6;
	private static final float TOUCH_RADIUS_DP = 24;

	private final AMap mMap;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector mGestureDetector;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;
	private View mInfoWindowView;

	public MapView(Context context, AMapOptions options) {
		super(context);
		mDensity = getResources().getDisplayMetrics().density;
		CameraPosition camera = options == null ? null : options.camera;
		LatLng target = camera != null && camera.target != null ? camera.target : DEFAULT_TARGET;
		mMap = new AMap(this, camera == null ? new CameraPosition(target, DEFAULT_ZOOM, 0, 0)
				: new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
		if (options != null && options.zoomControlsEnabled != null) {
			mMap.getUiSettings().setZoomControlsEnabled(options.zoomControlsEnabled);
		}
		if (options != null && options.compassEnabled != null) {
			mMap.getUiSettings().setCompassEnabled(options.compassEnabled);
		}
		setWillNotDraw(false);
		setBackgroundColor(mapColor(AMap.MAP_TYPE_NORMAL));
		// Only taps and long presses are handled here, so dragging or pinching never moves the
		// camera. The AMap SDK's map pans and zooms on those gestures by default.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				mMap.tap((int) e.getX(), (int) e.getY(), TOUCH_RADIUS_DP * mDensity);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mMap.performMapLongClick(mMap.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
			}
		});
	}

	/**
	 * Restores the camera saved by onSaveInstanceState.
	 */
	public void onCreate(Bundle savedInstanceState) {
		double[] camera = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
		if (camera != null) {
			mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3],
					(float) camera[4])));
		}
	}

	/** Nothing to resume: the stand-in map draws only when it changes. */
	public void onResume() {
	}

	/** Nothing to pause. */
	public void onPause() {
	}

	/** Drops the map's callbacks that are still due. */
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		mMap.destroy();
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = mMap.getCameraPosition();
		outState.putDoubleArray(STATE_CAMERA,
				new double[] { camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing });
	}

	public AMap getMap() {
		return mMap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private static int mapColor(int type) {
		return type == AMap.MAP_TYPE_SATELLITE ? Color.rgb(0x3b, 0x4e, 0x35) : Color.rgb(0xf2, 0xef, 0xe9);
	}

	void mapTypeChanged(int type) {
		final int color = mapColor(type);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setBackgroundColor(color);
			}
		});
	}

	/**
	 * The default info window: the marker's title on white.
	 */
	View titleWindow(String title) {
		// This default window shows only the title. The SDK's default info window also shows the
		// marker's snippet.
		TextView view = new TextView(getContext());
		view.setText(title);
		view.setTextColor(Color.BLACK);
		view.setBackgroundColor(Color.WHITE);
		int padding = (int) (4 * mDensity);
		view.setPadding(padding, padding, padding, padding);
		return view;
	}

	void requestLayoutFromAnyThread() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/**
	 * Shows view as the info window above the info-window marker; null shows none.
	 */
	void showInfoWindow(final View view) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mInfoWindowView != null && mInfoWindowView != view) {
					removeView(mInfoWindowView);
				}
				mInfoWindowView = view;
				if (view != null && view.getParent() != MapView.this) {
					if (view.getParent() instanceof ViewGroup) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mMap.performInfoWindowClick();
						}
					});
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Marker marker = mMap.mInfoWindowMarker;
		if (mInfoWindowView != null && marker != null && marker.getPosition() != null) {
			Point p = mMap.getProjection().toScreenLocation(marker.getPosition());
			mInfoWindowView.setTranslationX(p.x - mInfoWindowView.getMeasuredWidth() / 2f);
			mInfoWindowView.setTranslationY(p.y - mInfoWindowView.getMeasuredHeight() - 2 * MARKER_RADIUS_DP * mDensity);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = mMap.getProjection();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		for (Polyline polyline : mMap.mPolylines) {
			mPaint.setColor(polyline.getColor());
			mPaint.setStrokeWidth(polyline.getWidth());
			List<LatLng> points = polyline.getPoints();
			for (int i = 1; i < points.size(); i++) {
				Point a = projection.toScreenLocation(points.get(i - 1));
				Point b = projection.toScreenLocation(points.get(i));
				canvas.drawLine(a.x, a.y, b.x, b.y, mPaint);
			}
		}
		// Every visible marker is drawn as the same red dot at its exact position, whatever icon
		// or anchor it was given. The SDK draws each marker's own icon, placed by its anchor.
		for (Marker marker : mMap.mMarkers) {
			if (marker.isVisible() && marker.getPosition() != null) {
				Point p = projection.toScreenLocation(marker.getPosition());
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(Color.rgb(0xd3, 0x2f, 0x2f));
				canvas.drawCircle(p.x, p.y, MARKER_RADIUS_DP * mDensity, mPaint);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(mDensity);
				mPaint.setColor(Color.WHITE);
				canvas.drawCircle(p.x, p.y, MARKER_RADIUS_DP * mDensity, mPaint);
			}
		}
	}
}
