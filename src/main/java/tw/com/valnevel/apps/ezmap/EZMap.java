/*
 * Declares what every map provider adapter offers behind one type: camera moves and zoom, markers
 * and polylines, screen-to-map conversion, address lookup, keyword search, compass and rotate
 * mode. Nested callback interfaces carry map events, the end of camera moves, address lookups and
 * search results. Positions pass through as EZLatLng and markers as EZMarker, so callers never
 * handle a provider's own classes.
 */
package tw.com.valnevel.apps.ezmap;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;

/**
 * A map shown by one provider (see EZMapManager.Provider). Each provider's adapter is a Fragment
 * that EZMapManager puts into a layout.
 */
public interface EZMap {

	public static enum MapType {
		MAP_TYPE_NORMAL, MAP_TYPE_SATELLITE, MAP_TYPE_HYBRID
	}

	/**
	 * Map events arrive with EZLatLng positions and EZMarker markers rather than the provider's
	 * types.
	 */
	public static interface Listener {
		void onMapClick(EZLatLng latLng);

		void onMapLongClick(EZLatLng latLng);

		boolean onMarkerClick(EZMarker marker);

		void onInfoWindowClick(EZMarker marker);

		/**
		 * Called once the camera has stopped moving.
		 */
		void onPositionChanged(EZLatLng latLng);
	}

	/**
	 * Passed to the camera moves, with onFinish and onCancel as its two outcomes.
	 */
	public static interface CancelableListener {
		void onFinish();

		void onCancel();
	}

	public static interface OnGetAddressByLocationListener {
		void onGetAddressByLocation(EZLatLng latLng, String name, String address);
	}

	public static interface OnSearchResultListener {
		/**
		 * @param results objects with name, address, lat, lng (and phone where known)
		 */
		void onSearchResult(JSONArray results);
	}

	/**
	 * Receives the raw MotionEvents, set through setOnTouchEvent.
	 */
	public static interface OnTouchEvent {
		void onTouchEvent(MotionEvent event);
	}

	EZMapManager.Provider getProvider();

	Fragment getFragment();

	/**
	 * Lists the MapType values this provider offers, for use with setMapType.
	 */
	List<MapType> getSupportedMapTypes();

	MapType setMapType(MapType mapType);

	void setListener(Listener listener);

	Listener getListener();

	void setOnTouchEvent(OnTouchEvent onTouchEvent);

	void setPadding(int left, int top, int right, int bottom, int screenWidth, int screenHeight);

	void setMoveDurationMs(int durationMs);

	EZLatLng getCenterPosition();

	EZLatLng getFarLeft();

	EZLatLng getFarRight();

	EZLatLng getNearLeft();

	EZLatLng getNearRight();

	/**
	 * fromScreenLocation and toScreenLocation convert between pixel Points on the map view and
	 * EZLatLng.
	 */
	EZLatLng fromScreenLocation(Point point);

	Point toScreenLocation(EZLatLng latLng);

	/**
	 * The moveTo overloads differ only in what they add: a zoom level, a duration in milliseconds
	 * and a CancelableListener.
	 */
	void moveTo(EZLatLng latLng);

	void moveTo(EZLatLng latLng, CancelableListener listener);

	void moveTo(EZLatLng latLng, float zoom);

	void moveTo(EZLatLng latLng, float zoom, CancelableListener listener);

	void moveTo(EZLatLng latLng, float zoom, int durationMs, CancelableListener listener);

	/**
	 * Moves the camera so that every point is shown and returns the center of the points.
	 */
	EZLatLng moveTo(ArrayList<EZLatLng> latLngs, int padding, CancelableListener listener);

	/**
	 * A separate pair of moves with a zoom and an optional CancelableListener.
	 */
	void moveToWithHighestPriority(EZLatLng latLng, float zoom);

	void moveToWithHighestPriority(EZLatLng latLng, float zoom, CancelableListener listener);

	/**
	 * Takes a list of points, as the list form of moveTo does, and returns one EZLatLng.
	 */
	EZLatLng getMarkersCenter(ArrayList<EZLatLng> latLngs);

	float getCurrentZoom();

	float getMaxZoomLevel();

	float getMinZoomLevel();

	void zoomTo(float zoom);

	/**
	 * The icon comes from a drawable resource id or a Bitmap; isAnchorBottom is the only extra
	 * option.
	 */
	EZMarker addMarker(EZLatLng latLng, int resId);

	EZMarker addMarker(EZLatLng latLng, int resId, boolean isAnchorBottom);

	EZMarker addMarker(EZLatLng latLng, Bitmap bitmap);

	EZMarker addMarker(EZLatLng latLng, Bitmap bitmap, boolean isAnchorBottom);

	void setInfoWindowView(View view);

	void clear();

	void addPolylineByEZLatLngs(ArrayList<EZLatLng> points);

	void addPolylineByEZLatLngs(ArrayList<EZLatLng> points, float width, int color);

	void addPolylineByEZMarkers(ArrayList<EZMarker> points);

	void addPolylineByEZMarkers(ArrayList<EZMarker> points, float width, int color);

	void clearPolyline();

	void getAddressByLocation(EZLatLng latLng, OnGetAddressByLocationListener listener);

	void search(String keyword, OnSearchResultListener listener);

	/**
	 * The compass methods match CompassManager's register, unregister and
	 * isCompassListenerRegisted, spelling included.
	 */
	void registerCompassListener(CompassListener listener);

	void unRegisterCompassListener();

	boolean isCompassListenerRegisted();

	boolean isRotateMode();

	/**
	 * Rotate mode centres on one point or marker, or takes a current and a target with padding.
	 * changeRotateModeCenterPoint and closeRotateMode act on the mode opened here, and
	 * isRotateMode reports it.
	 */
	void openRotateMode(EZLatLng centerLatLng);

	void openRotateMode(EZMarker centerMarker);

	void openRotateMode(EZLatLng currentLatLng, EZLatLng targetLatLng, int padding);

	void openRotateMode(EZMarker currentMarker, EZMarker targetMarker, int padding);

	void changeRotateModeCenterPoint(EZLatLng latLng);

	void changeRotateModeCenterPoint(EZMarker marker);

	void closeRotateMode();

	void closeRotateMode(boolean isMoveTo, EZLatLng targetLatLng);
}
