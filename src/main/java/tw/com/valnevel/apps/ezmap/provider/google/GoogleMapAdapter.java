/*
 * Adapts a Google Maps MapView to the EZMap interface inside a Fragment. The view is wrapped in a
 * touch-observing FrameLayout and lifecycle calls are forwarded to the MapView. The GoogleMap
 * handle arrives asynchronously after onResume, so map methods depend on onMapReady having run.
 * Once tiles load, the click, marker and debounced camera listeners are installed, the compass
 * manager and shared rotate callback are built, and EZMapManager is notified. Camera moves funnel
 * through setCameraUpdate, markers are tracked in a Marker-to-EZMarker map, and rotate-mode open
 * and close requests run as a chain of RotateNext steps gated by MapRotateStatus flags. Static
 * helpers geocode, search and build static-map URLs.
 */
package tw.com.valnevel.apps.ezmap.provider.google;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.EZMapOptions;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.CompassManager;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.apps.ezmap.util.CompassUtils;
import tw.com.valnevel.apps.ezmap.util.MapRotateStatus;
import tw.com.valnevel.apps.ezmap.util.SphericalUtil;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.WebOpreationConnection;

public class GoogleMapAdapter extends Fragment implements EZMap {

	/**
	 * Milliseconds the debounce thread in onCameraChange sleeps before reporting a position; any
	 * further camera change within this window interrupts the pending report and starts a new
	 * wait.
	 */
	public static final long POSITION_ON_CHANGED_DELAY = 800;

	public static final String URL_MAPS_API_GEOCODE_JSON = "https://maps.googleapis.com/maps/api/geocode/json";
	public static final String URL_MAPS_API_STATICMAP = "https://maps.googleapis.com/maps/api/staticmap";
	static EZLog sLog = EZLog.newInstance(true);
	GoogleMap mGoogleMap;
	/**
	 * Maps each Google Marker created through the private addMarker to its GoogleMarkerAdapter, so
	 * the click and info-window callbacks can hand the listener the EZMarker. A marker that is not
	 * in this map reaches the listener as null. Entries are dropped by markerRemoved and clear.
	 */
	HashMap<Marker, EZMarker> markers = new HashMap<>();

	Listener mListener;
	private OnTouchEvent mOnTouchEvent;

	/**
	 * The four DEFAULT_TYPE_CONDITION values are address-component types that getLocationName
	 * passes over when it picks a display name.
	 */
	static String DEFAULT_TYPE_CONDITION_1 = "room";
	static String DEFAULT_TYPE_CONDITION_2 = "floor";
	static String DEFAULT_TYPE_CONDITION_3 = "street_number";
	static String DEFAULT_TYPE_CONDITION_4 = "post_box";

	private MapView mMapView;
	private Polyline mPolyline;
	private View mInfoWindowView;
	private FrameLayout mTouchEventFrameLayout;
	/**
	 * Latest camera position seen by onCameraChange; the debounce thread reads it after its sleep,
	 * so it reports whatever position was stored last.
	 */
	private CameraPosition positionChanged;
	/**
	 * The debounce thread currently sleeping, or null; it is replaced on every camera change and
	 * cleared by the thread itself when it ends.
	 */
	private Thread positionChangedThread;
	/**
	 * Default animation length for moveTo calls that take no explicit duration; 0 or less makes
	 * setCameraUpdate fall back to the map's own default duration.
	 */
	private int moveToDurationMs = 0;

	/**
	 * Rotate step now running. While it is non-null, new open or close requests are not run at
	 * once but set as its next step, and each such request overwrites the one queued before, so
	 * only the latest queued request runs.
	 */
	private RotateNext mGoogleMapAdapterRotateNext;
	private Activity mActivity;

	/**
	 * Pivot that rotate keeps as the camera target while turning; set through
	 * setRotateModeCenterPoint.
	 */
	private LatLng mRotateLatLng;
	/**
	 * The single compass listener this adapter registers with CompassManager; built lazily and
	 * reused by getMapCompassListener.
	 */
	private CompassListener mMapCompassListener;

	/**
	 * Caller's compass listener; it receives headings made relative to the map bearing, and its
	 * presence keeps the sensor registered after rotate mode closes.
	 */
	private CompassListener mUICompassListener;
	private CompassManager mCompassManager;
	/**
	 * North-up bearing that closing rotate mode animates back to.
	 */
	private static float MAP_DEFAULT_BEARING = 0;
	/**
	 * Shared flags: rotation mode, first rotate, process lock, rotation-zoom running,
	 * highest-priority animation lock, gesture zoom lock and close-with-move. Any lock that is set
	 * stops compass readings from turning the map.
	 */
	private MapRotateStatus mMapRotateStatus = new MapRotateStatus();
	/**
	 * Pointer count that marks a pinch gesture in
	 * checkIsLockRotateModeAnimationProcessToDoGestureZoom.
	 */
	private static int GESTURE_TWO_POINT = 2;
	private CameraPosition mRotateCameraPosition = null;
	/**
	 * Callback shared by rotate and changeRotateModeCenterPoint; it is created in
	 * initCompassManager, so it stays null until the map has loaded.
	 */
	private GoogleMap.CancelableCallback mRotateAnimationCancelableCallback;
	/**
	 * Target that a close-with-move pans to once the bearing is back at north; it is cleared when
	 * that pan finishes.
	 */
	private EZLatLng mRotateTargetEZLatLng;

	/**
	 * Packs the position into an EZMapOptions stored under the "options" argument key. A null
	 * position leaves the fragment with no arguments, so onCreateView starts with the default
	 * camera.
	 */
	public static GoogleMapAdapter newInstance(EZLatLng ezLatLng) {
		GoogleMapAdapter f = new GoogleMapAdapter();
		if (ezLatLng != null) {
			Bundle b = new Bundle();
			EZMapOptions options = new EZMapOptions();
			options.setEZLatLng(ezLatLng);
			b.putParcelable("options", options);
			f.setArguments(b);
		}
		return f;
	}

	public static GoogleMapAdapter newInstance(EZMapOptions options) {
		GoogleMapAdapter f = new GoogleMapAdapter();
		if (options != null) {
			Bundle b = new Bundle();
			b.putParcelable("options", options);
			f.setArguments(b);
		}
		return f;
	}

	@Override
	public EZMapManager.Provider getProvider() {
		return EZMapManager.Provider.GOOGLEMAP;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// MapsInitializer must run before any Maps classes such as CameraPosition or
		// BitmapDescriptorFactory are used.
		mActivity = getActivity();
		MapsInitializer.initialize(mActivity);
		EZMapOptions ezmapOptions = null;
		if (getArguments() != null) {
			ezmapOptions = getArguments().getParcelable("options");
		}
		GoogleMapOptions options = new GoogleMapOptions();

		// Zoom buttons start off; the options read below may turn them back on.
		options.zoomControlsEnabled(false);

		sLog.w("GoogleMapAdapter onCreateView ezmapOptions  [" + ezmapOptions + "]");

		// The camera is applied only when the options carry a position, so a zoom given without a
		// position is not used and the map keeps its default camera.
		if (ezmapOptions != null) {

			CameraPosition.Builder builder = new CameraPosition.Builder();
			if (ezmapOptions != null) {
				sLog.w("GoogleMapAdapter onCreateView ezmapOptions.getEZLatLng  [" + ezmapOptions.getEZLatLng() + "]");
				if (ezmapOptions.getEZLatLng() != null) {
					builder.target(toLatLng(ezmapOptions.getEZLatLng()));
				}
				if (ezmapOptions.getCompassEnabled() != null) {
					options.compassEnabled(ezmapOptions.getCompassEnabled());
				}
				if (ezmapOptions.getZoomControlsEnabled() != null) {
					options.zoomControlsEnabled(ezmapOptions.getZoomControlsEnabled());
				}
				builder.zoom(ezmapOptions.getCameraZoom());
			} else {
				builder.zoom(18);
			}
			if (ezmapOptions.getEZLatLng() == null) {
				sLog.w("builder.build() is null!!!");
			} else {
				options.camera(builder.build());
			}
		}

		// Because the MapView is created in code, its onCreate must be forwarded here with the
		// saved state, before the other forwarded lifecycle calls.
		mMapView = new MapView(mActivity, options);
		mMapView.onCreate(savedInstanceState);

		// The wrapper is returned instead of the MapView, so every touch passes through the
		// wrapper's dispatchTouchEvent first.
		return initTouchEvent(mMapView);
	}

	/**
	 * The wrapper's dispatchTouchEvent updates the pinch lock and then notifies mOnTouchEvent. It
	 * always returns the normal dispatch result, so the observer sees every event but cannot
	 * consume any.
	 */
	private FrameLayout initTouchEvent(View view) {
		mTouchEventFrameLayout = new FrameLayout(getActivity()) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				checkIsLockRotateModeAnimationProcessToDoGestureZoom(event);
				if (mOnTouchEvent != null) {
					mOnTouchEvent.onTouchEvent(event);
				}
				return super.dispatchTouchEvent(event);
			}
		};
		mTouchEventFrameLayout.addView(mMapView);
		return mTouchEventFrameLayout;
	}

	/**
	 * In rotate mode, a two-finger move sets the gesture zoom lock so compass readings stop
	 * turning the map during a pinch. ACTION_UP arrives only when the last finger lifts, so the
	 * lock holds until the gesture fully ends. Outside rotate mode the flag is left untouched.
	 */
	private void checkIsLockRotateModeAnimationProcessToDoGestureZoom(MotionEvent event) {
		if (mMapRotateStatus.isRotationMode()) {
			if (MotionEvent.ACTION_MOVE == event.getAction() && GESTURE_TWO_POINT == event.getPointerCount()) {
				mMapRotateStatus.setIsGestureZoomControlLock(true);
			} else if (MotionEvent.ACTION_UP == event.getAction() && mMapRotateStatus.isGestureZoomControlLock()) {
				mMapRotateStatus.setIsGestureZoomControlLock(false);
			}
		}
	}

	@Override
	public void onResume() {
		sLog.d("onResume");
		super.onResume();
		try {
			mMapView.onResume();
			// A new getMapAsync request is made on every resume; each result reassigns mGoogleMap
			// and sets the load callback again. Until the first onMapReady, mGoogleMap is null.
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mGoogleMap = googleMap;
					mGoogleMap.setOnMapLoadedCallback(mOnMapLoadedCallback);
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		sLog.d("onDestroy");
		super.onDestroy();
		// The compass sensor is unregistered before the MapView is destroyed, so no more readings
		// try to rotate a destroyed map.
		if (mCompassManager != null && mCompassManager.isCompassListenerRegisted()) {
			mCompassManager.unRegisterCompassListener();
		}
		try {
			mMapView.onDestroy();
		} catch (Exception e) {
		}
	}

	@Override
	public void onLowMemory() {
		sLog.d("onLowMemory");
		super.onLowMemory();
		try {
			mMapView.onLowMemory();
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		sLog.d("onPause");
		super.onPause();
		try {
			mMapView.onPause();
		} catch (Exception e) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		sLog.d("onSaveInstanceState");
		super.onSaveInstanceState(outState);
		try {
			mMapView.onSaveInstanceState(outState);
		} catch (Exception e) {
		}
	}

	public static boolean isSupported(Context context) {
		return ToolUtils.isGooglePlayServicesAvailable(context);
	}

	/**
	 * Copies the coordinates as they are; callers that need GCJ02 transform the EZLatLng before
	 * calling this.
	 */
	public LatLng toLatLng(EZLatLng latLng) {
		return new LatLng(latLng.lat, latLng.lng);
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public List<MapType> getSupportedMapTypes() {
		ArrayList<MapType> mapTypes = new ArrayList<MapType>();
		mapTypes.add(MapType.MAP_TYPE_NORMAL);
		mapTypes.add(MapType.MAP_TYPE_SATELLITE);
		mapTypes.add(MapType.MAP_TYPE_HYBRID);
		return mapTypes;
	}

	/**
	 * Satellite and hybrid map to the matching GoogleMap constants; any other type falls to the
	 * default branch, which applies normal and also rewrites the returned value to
	 * MAP_TYPE_NORMAL, so the caller learns which type was actually set.
	 */
	@Override
	public MapType setMapType(MapType mapType) {
		int type = GoogleMap.MAP_TYPE_NORMAL;
		switch (mapType) {
		default:
			type = GoogleMap.MAP_TYPE_NORMAL;
			mapType = MapType.MAP_TYPE_NORMAL;
			break;
		case MAP_TYPE_SATELLITE:
			type = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case MAP_TYPE_HYBRID:
			type = GoogleMap.MAP_TYPE_HYBRID;
			break;
		}
		mGoogleMap.setMapType(type);
		return mapType;
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void setOnTouchEvent(OnTouchEvent listener) {
		mOnTouchEvent = listener;
	}

	@Override
	public void setMoveDurationMs(int durationMs) {
		this.moveToDurationMs = durationMs;
	}

	/**
	 * Chooses an animateCamera overload. With no listener and no positive duration, the plain call
	 * is used. Otherwise the listener, if present, is wrapped in a CancelableCallback, and the
	 * duration overload is used only when durationMs is above 0. For example, (update, 0,
	 * listener) animates at the default speed with the callback, and (update, 500, null) animates
	 * over 500 ms with a null callback.
	 */
	private void setCameraUpdate(CameraUpdate update, int durationMs, final CancelableListener listener) {
		if (listener == null && durationMs <= 0) {
			mGoogleMap.animateCamera(update);
		} else {
			GoogleMap.CancelableCallback callback = null;
			if (listener != null) {
				callback = new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
						listener.onFinish();
					}

					@Override
					public void onCancel() {
						listener.onCancel();
					}
				};
			}
			if (durationMs > 0) {
				mGoogleMap.animateCamera(update, durationMs, callback);
			} else {
				mGoogleMap.animateCamera(update, callback);
			}
		}
	}

	@Override
	public Listener getListener() {
		return mListener;
	}

	/**
	 * Listeners are installed only once the map has loaded. initCompassManager runs before
	 * EZMapManager is notified, so the compass manager and the shared rotate callback already
	 * exist when the loaded listener calls rotate or compass methods.
	 */
	GoogleMap.OnMapLoadedCallback mOnMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
		@Override
		public void onMapLoaded() {
			mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					if (mListener != null) {
						mListener.onMapClick(new EZLatLng(latLng.latitude, latLng.longitude));
					}
				}
			});

			mGoogleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng latLng) {
					if (mListener != null) {
						mListener.onMapLongClick(new EZLatLng(latLng.latitude, latLng.longitude));
					}
				}
			});

			mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// The listener's return value goes back to the map; false, or no listener,
					// lets the map apply its default marker-click behaviour.
					return mListener == null ? false : mListener.onMarkerClick(markers.get(marker));
				}
			});

			mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (mListener != null) {
						mListener.onInfoWindowClick(markers.get(marker));
					}
				}
			});
			mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

				@Override
				public void onCameraChange(final CameraPosition position) {
					if (mListener != null) {
						sLog.d("into PreviewPlaceActivity onPositionChanged GoogleMapAdapter ezLatLng=[" + position.target + "],bearing=[" + position.bearing + "],position.zoom=["
								+ position.zoom + "]");

						positionChanged = position;

						if (positionChangedThread != null) {
							try {
								positionChangedThread.interrupt();
								positionChangedThread = null;
							} catch (Exception e) {
							}
						}

						// report the position only after the camera has stopped changing for a while
						positionChangedThread = new Thread() {

							@Override
							public void run() {
								try {
									// An interrupt during this sleep throws InterruptedException,
									// which skips the report; that is how a newer camera change
									// cancels an older one.
									sleep(POSITION_ON_CHANGED_DELAY);
									if (positionChanged != null) {
										mListener.onPositionChanged(new EZLatLng(positionChanged.target.latitude, positionChanged.target.longitude));
									}
								} catch (InterruptedException e) {
								}
								// The shared reference is cleared only if no newer thread has
								// replaced this one, so a pending report is never dropped.
								if (positionChangedThread == this) {
									positionChangedThread = null;
								}
							}
						};
						try {
							positionChangedThread.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});

			initCompassManager();
			EZMapManager.getOnMapLoadedListener().onMapLoaded(GoogleMapAdapter.this);
		}
	};

	@Override
	public EZLatLng getCenterPosition() {
		CameraPosition position = mGoogleMap.getCameraPosition();
		return new EZLatLng(position.target.latitude, position.target.longitude);
	}

	@Override
	public void moveTo(EZLatLng latLng) {
		moveTo(latLng, (CancelableListener) null);
	}

	@Override
	public void moveTo(EZLatLng latLng, CancelableListener listener) {
		// The target is converted to GCJ02, and the current zoom and bearing are kept, so only the
		// centre changes; the duration comes from moveToDurationMs.
		latLng = latLng.transform(EZLatLng.Type.GCJ02);
		CameraPosition cameraPosition = new CameraPosition.Builder().target(toLatLng(latLng)).zoom(this.getCurrentZoom()).bearing(mGoogleMap.getCameraPosition().bearing).build();
		setCameraUpdate(CameraUpdateFactory.newCameraPosition(cameraPosition), moveToDurationMs, listener);
	}
	
	@Override
	public void moveToWithHighestPriority(EZLatLng latLng, float zoom){
		moveToWithHighestPriority(latLng, zoom,(CancelableListener) null);
	}
	
	@Override
	public void moveToWithHighestPriority(EZLatLng latLng, float zoom,final CancelableListener listener) {
		mMapRotateStatus.setIsHighestPriorityAnimationLock(true);
		CancelableListener tempListener = new CancelableListener() {
			@Override
			public void onFinish() {
				mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
				if(listener!=null){
					listener.onFinish();
				}
			}
			@Override
			public void onCancel() {
				mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
				if(listener!=null){
					listener.onCancel();
				}
			}
		};
		latLng = latLng.transform(EZLatLng.Type.GCJ02);
		CameraPosition cameraPosition = new CameraPosition.Builder().target(toLatLng(latLng)).zoom(zoom).bearing(mGoogleMap.getCameraPosition().bearing).build();
		setCameraUpdate(CameraUpdateFactory.newCameraPosition(cameraPosition), 200, tempListener);
	}
	
	@Override
	public void moveTo(EZLatLng latLng, float zoom) {
		moveTo(latLng, zoom, (CancelableListener) null);
	}

	@Override
	public void moveTo(EZLatLng latLng, float zoom, int durationMs, CancelableListener listener) {
		latLng = latLng.transform(EZLatLng.Type.GCJ02);

		CameraPosition cameraPosition = new CameraPosition.Builder().target(toLatLng(latLng)).zoom(zoom).bearing(mGoogleMap.getCameraPosition().bearing).build();
		setCameraUpdate(CameraUpdateFactory.newCameraPosition(cameraPosition), durationMs, listener);
	}

	@Override
	public void moveTo(EZLatLng latLng, float zoom, CancelableListener listener) {
		moveTo(latLng, zoom, moveToDurationMs, listener);
	}

	@Override
	public float getCurrentZoom() {
		return mGoogleMap.getCameraPosition().zoom;
	}

	@Override
	public float getMaxZoomLevel() {
		return mGoogleMap.getMaxZoomLevel();
	}

	@Override
	public float getMinZoomLevel() {
		return mGoogleMap.getMinZoomLevel();
	}

	/**
	 * Goes straight to animateCamera at the default speed with no callback, and does not use
	 * moveToDurationMs.
	 */
	@Override
	public void zoomTo(float zoom) {
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
	}

	@Override
	public EZMarker addMarker(EZLatLng latLng, int resId) {
		return addMarker(latLng, resId, false);
	}

	@Override
	public EZMarker addMarker(EZLatLng latLng, int resId, boolean isAnchorBottom) {
		MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latLng.lat, latLng.lng)).icon(BitmapDescriptorFactory.fromResource(resId));

		return isAnchorBottom ? addMarker(markerOptions.anchor(0.5f, 1)) : addMarker(markerOptions.anchor(0.5f, 0.5f));
	}

	@Override
	public EZMarker addMarker(EZLatLng latLng, Bitmap bitmap) {
		return addMarker(latLng, bitmap, false);
	}

	@Override
	public EZMarker addMarker(EZLatLng latLng, Bitmap bitmap, boolean isAnchorBottom) {
		MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latLng.lat, latLng.lng)).icon(BitmapDescriptorFactory.fromBitmap(bitmap));

		return isAnchorBottom ? addMarker(markerOptions.anchor(0.5f, 1)) : addMarker(markerOptions.anchor(0.5f, 0.5f));
	}

	/**
	 * Every marker added through the public overloads passes through here, which registers it in
	 * markers so the click callbacks can resolve it.
	 */
	private EZMarker addMarker(MarkerOptions markerOptions) {
		Marker marker = mGoogleMap.addMarker(markerOptions);
		EZMarker markerAdapter = new GoogleMarkerAdapter(this, marker);
		markers.put(marker, markerAdapter);
		return markerAdapter;
	}

	/**
	 * Removes only the lookup entry; the Marker itself is not removed from the map here.
	 */
	public void markerRemoved(Marker marker) {
		markers.remove(marker);
	}

	/**
	 * Because getInfoWindow returns a non-null view, it replaces the whole info window, and
	 * getInfoContents is not used. The field is read on each call, so every marker shows whichever
	 * view was set last.
	 */
	@Override
	public void setInfoWindowView(View view) {
		mInfoWindowView = view;
		mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}

			@Override
			public View getInfoWindow(Marker marker) {
				return mInfoWindowView;
			}
		});
	}

	/**
	 * Clears the lookup map together with the map's own markers, so no stale Marker keys remain.
	 */
	@Override
	public void clear() {
		markers.clear();
		mGoogleMap.clear();
	}

	public static void getAddressByLocation(final Context context, final EZLatLng latLng, final OnGetAddressByLocationListener onGetAddressByLocationListener) {
		// Runs the lookup on a new thread using a Geocoder in the device's current locale, asking
		// for at most one result. name joins the admin area and locality with no separator, so
		// admin area "A" and locality "B" give "AB". address is the last address line. If no
		// Geocoder is present, or the lookup throws (an empty result list makes get(-1) throw),
		// name and address stay null. The listener is still called, on that worker thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				String name = null;
				String address = null;
				if (Geocoder.isPresent()) {
					try {
						Locale locale = context.getResources().getConfiguration().locale;
						sLog.d("into \u76ee\u524d\u8a9e\u7cfb\u9078\u64c7=[" + locale.toString() + "]");
						Geocoder geocoder = new Geocoder(context, locale);
						List<Address> AddressList = geocoder.getFromLocation(latLng.lat, latLng.lng, 1);
						Address obj = AddressList.get(AddressList.size() - 1);

						name = "";
						if (!TextUtils.isEmpty(obj.getAdminArea())) {
							name = name + obj.getAdminArea();
						}
						if (!TextUtils.isEmpty(obj.getLocality())) {
							name = name + obj.getLocality();
						}

						address = "";
						if (!TextUtils.isEmpty(obj.getAddressLine(obj.getMaxAddressLineIndex()))) {
							address = address + obj.getAddressLine(obj.getMaxAddressLineIndex());
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				sLog.d("getAddressByLocation", name, address);
				if (onGetAddressByLocationListener != null) {
					onGetAddressByLocationListener.onGetAddressByLocation(latLng, name, address);
				}
			}
		};
		thread.start();
	}

	@Override
	public void getAddressByLocation(final EZLatLng latLng, final OnGetAddressByLocationListener onGetAddressByLocationListener) {
		getAddressByLocation(getActivity(), latLng, onGetAddressByLocationListener);
	}

	@Override
	public void search(final String keyword, final OnSearchResultListener onSearchResultListener) {
		Thread t = new Thread() {
			@Override
			public void run() {

				JSONArray array = new JSONArray();
				WebOpreationConnection webOpreationConnection;
				try {
					String language = ToolUtils.getLocaleLanguage(getActivity());
					webOpreationConnection = new WebOpreationConnection(URL_MAPS_API_GEOCODE_JSON);
					webOpreationConnection.putValueByURLEncode("address", keyword);
					webOpreationConnection.putValueByURLEncode("sensor", "false");
					webOpreationConnection.putValueByURLEncode("language", language);
					webOpreationConnection.setPost(false);

					sLog.d(webOpreationConnection);

					webOpreationConnection.operate();
					JSONObject result = webOpreationConnection.getResultJSON();
					JSONArray results = result.getJSONArray("results");
					array = parseSearchResult(results);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (onSearchResultListener != null) {
					onSearchResultListener.onSearchResult(array);
				}
			}
		};
		t.start();
	}

	/**
	 * Turns each geocoding result into {name, address, lat, lng}. Because the try wraps the whole
	 * loop, an error stops at the failing result, but the entries already built are still
	 * returned.
	 */
	public static JSONArray parseSearchResult(JSONArray results) {
		JSONArray array = new JSONArray();
		try {
			for (int i = 0; i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				JSONObject obj = new JSONObject();
				JSONArray address_components = result.getJSONArray("address_components");
				String name = getLocationName(address_components);
				obj.put("name", name);
				obj.put("address", result.getString("formatted_address"));
				JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
				obj.put("lat", location.getDouble("lat"));
				obj.put("lng", location.getDouble("lng"));
				array.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * The "types" array is read as its JSON text, for example ["route","political"], and stripped
	 * of brackets and quotes before splitting on commas. The first component with any type outside
	 * the four excluded ones supplies long_name. For example, a street_number component is
	 * skipped, and a following route component is chosen. Returns null if nothing qualifies or the
	 * JSON is malformed.
	 */
	private static String getLocationName(JSONArray address_components) {
		String locationName = null;

		boolean flag = false;
		try {
			for (int x = 0; x < address_components.length() && !flag; x++) {
				JSONObject address_component = address_components.getJSONObject(x);
				String[] splitType = address_component.getString("types").replaceAll("\\[", "").replaceAll("\"", "").replaceAll("\\]", "").split(",");

				for (int y = 0; y < splitType.length && !flag; y++) {
					if (!splitType[y].toString().equals(DEFAULT_TYPE_CONDITION_1) && !splitType[y].toString().equals(DEFAULT_TYPE_CONDITION_2)
							&& !splitType[y].toString().equals(DEFAULT_TYPE_CONDITION_3) && !splitType[y].toString().equals(DEFAULT_TYPE_CONDITION_4)) {
						locationName = address_component.getString("long_name");
						flag = true;
					}
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return locationName;

	}

	/**
	 * Blocking HTTP download, so it must not run on Android's main thread. Returns null on any
	 * failure, and also when the stream does not decode as an image.
	 */
	public static Bitmap getStaticMap(final Context context, int width, int height, double lat, double lng, float zoom, boolean hasCenterMarker) {
		Bitmap bitmap = null;
		String url = getStaticMapUrl(context, width, height, lat, lng, zoom, hasCenterMarker);
		try {
			URL aURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static String getStaticMapUrl(final Context context, int width, int height, double lat, double lng, float zoom, boolean hasCenterMarker) {
		String size = width + "x" + height;

		// The zoom is truncated to an integer, so 15.8 requests 15; the marker, when asked for, is
		// a red pin at the centre.
		String url = URL_MAPS_API_STATICMAP + "?center=" + lat + "," + lng + "&zoom=" + (int) zoom + "&size=" + size + "&maptype=roadmap&sensor=false";
		if (hasCenterMarker) {
			url += "&markers=color:red|" + lat + "," + lng;
		}

		sLog.d(url);
		return url;
	}

	public static Bitmap getMultiPointStaticMap(Context context, int width, int height, ArrayList<EZLatLng> locations) {
		Bitmap bitmap = null;
		String url = getMultiPointStaticMapUrl(context, width, height, locations, null);
		try {
			URL aURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The API key comes from the manifest meta-data and is appended even when reading it failed,
	 * leaving it empty. The centre is the middle of the points' bounding box. Each point becomes a
	 * marker with the given icon URL, or a tiny red one if iconUrl is null. An empty list adds
	 * neither centre nor markers.
	 */
	public static String getMultiPointStaticMapUrl(Context context, int width, int height, ArrayList<EZLatLng> locations, String iconUrl) {
		String apiKey = "";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			apiKey = ai.metaData.getString("com.google.android.maps.v2.API_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}

		String size = width + "x" + height;
		String url = URL_MAPS_API_STATICMAP + "?&size=" + size + "&maptype=roadmap&sensor=false";
		if (locations.size() > 0) {
			EZLatLng center = getCenterLatLng(locations);
			url = url + "&center=" + center.lat + "," + center.lng;
			for (int i = 0; i < locations.size(); i++) {
				EZLatLng ezLatLng = locations.get(i);
				if (iconUrl != null) {
					url += "&markers=icon:" + iconUrl + "|" + ezLatLng.lat + "," + ezLatLng.lng;
				} else {
					url += "&markers=size:tiny|color:red|" + ezLatLng.lat + "," + ezLatLng.lng;
				}
			}
		}

		url += "&key=" + apiKey;
		sLog.d(url);
		return url;
	}

	private Projection getProjection() {
		return mGoogleMap.getProjection();
	}

	private VisibleRegion getVisibleRegion() {
		return getProjection().getVisibleRegion();
	}

	/**
	 * Returns the centre of the bounding box, not the mean of the points. For example, latitudes
	 * 0, 2 and 10 give 5, while their mean is 4. LatLngBounds.Builder.build throws on an empty
	 * list.
	 */
	public static EZLatLng getCenterLatLng(final ArrayList<EZLatLng> ary) {
		LatLngBounds.Builder bounds = getEZLatLngBounds();
		for (EZLatLng location : ary) {
			bounds.include(new LatLng(location.lat, location.lng));
		}
		LatLngBounds pointsBundle = bounds.build();

		return new EZLatLng(pointsBundle.getCenter().latitude, pointsBundle.getCenter().longitude);
	}

	@Override
	public EZLatLng getFarLeft() {
		LatLng latLng = getVisibleRegion().farLeft;
		return new EZLatLng(latLng.latitude, latLng.longitude);
	}

	@Override
	public EZLatLng getFarRight() {
		LatLng latLng = getVisibleRegion().farRight;
		return new EZLatLng(latLng.latitude, latLng.longitude);
	}

	@Override
	public EZLatLng getNearLeft() {
		LatLng latLng = getVisibleRegion().nearLeft;
		return new EZLatLng(latLng.latitude, latLng.longitude);
	}

	@Override
	public EZLatLng getNearRight() {
		LatLng latLng = getVisibleRegion().nearRight;
		return new EZLatLng(latLng.latitude, latLng.longitude);
	}

	/**
	 * A bounds update with padding needs the map view to have been laid out already; otherwise the
	 * Maps library throws when it is applied.
	 */
	private CameraUpdate getCameraUpdate(LatLngBounds bounds, int padding) {
		return CameraUpdateFactory.newLatLngBounds(bounds, padding);
	}

	private static LatLngBounds.Builder getEZLatLngBounds() {
		return new LatLngBounds.Builder();
	}

	@Override
	public EZLatLng getMarkersCenter(ArrayList<EZLatLng> ary) {
		LatLngBounds.Builder bounds = getEZLatLngBounds();
		for (EZLatLng location : ary) {
			bounds.include(new LatLng(location.lat, location.lng));
		}
		LatLngBounds pointsBundle = bounds.build();

		return new EZLatLng(pointsBundle.getCenter().latitude, pointsBundle.getCenter().longitude);
	}

	@Override
	public EZLatLng moveTo(ArrayList<EZLatLng> ary, int padding, CancelableListener listener) {
		return moveTo(ary, padding, moveToDurationMs, listener);
	}

	/**
	 * Fits all points inside the view with the given padding; a bounds update also resets bearing
	 * and tilt to 0. The returned centre is computed at once, before the animation finishes.
	 */
	public EZLatLng moveTo(ArrayList<EZLatLng> ary, int padding, int moveToDurationMs, CancelableListener listener) {
		LatLngBounds.Builder bounds = getEZLatLngBounds();
		for (EZLatLng location : ary) {
			bounds.include(new LatLng(location.lat, location.lng));
		}
		LatLngBounds pointsBundle = bounds.build();
		CameraUpdate update = getCameraUpdate(pointsBundle, padding);
		setCameraUpdate(update, moveToDurationMs, listener);

		return new EZLatLng(pointsBundle.getCenter().latitude, pointsBundle.getCenter().longitude);
	}

	@Override
	public EZLatLng fromScreenLocation(Point point) {
		LatLng latLng = getProjection().fromScreenLocation(point);
		return new EZLatLng(latLng.latitude, latLng.longitude);
	}

	@Override
	public Point toScreenLocation(EZLatLng location) {
		return getProjection().toScreenLocation(new LatLng(location.lat, location.lng));
	}

	/**
	 * mCompassManager is created only in initCompassManager, after the map loads, so this method
	 * must be called after that. Registering again is skipped if the sensor listener is already
	 * active; the UI listener is swapped either way.
	 */
	@Override
	public void registerCompassListener(CompassListener uiCompassListener) {
		sLog.d("into GoogleMapAdapter registerCompassListener");
		mUICompassListener = uiCompassListener;
		if (mCompassManager.isCompassListenerRegisted() == false) {
			sLog.d("into GoogleMapAdapter registerCompassListenermCompassManager.isCompassListenerRegisted() = false,do register");
			mCompassManager.registerCompassListener(getMapCompassListener());
		} else {
			sLog.d("into GoogleMapAdapter registerCompassListenermCompassManager.isCompassListenerRegisted() = true, not do register");
		}
	}

	/**
	 * While rotate mode is on, the sensor stays registered because the map still needs headings;
	 * only the UI listener is dropped.
	 */
	@Override
	public void unRegisterCompassListener() {
		if (mCompassManager.isCompassListenerRegisted() == true && mMapRotateStatus.isRotationMode() == false) {
			mCompassManager.unRegisterCompassListener();
		}
		mUICompassListener = null;
	}

	@Override
	public void addPolylineByEZLatLngs(ArrayList<EZLatLng> points) {
		// Defaults: 5 px wide and the platform's holo red light.
		addPolylineByEZLatLngs(points, 5.0f, getActivity().getResources().getColor(android.R.color.holo_red_light));
	}

	@Override
	public void addPolylineByEZMarkers(ArrayList<EZMarker> points) {
		addPolylineByEZMarkers(points, 5.0f, getActivity().getResources().getColor(android.R.color.holo_red_light));
	}

	
	@Override
	public void addPolylineByEZLatLngs(ArrayList<EZLatLng> points, float width, int color) {

		PolylineOptions options = new PolylineOptions();

		// Fewer than two points draws nothing. Only one polyline exists at a time: a new one
		// removes the previous one before it is added.
		if (points != null && points.size() > 1) {
			for (int i = 0; i < points.size(); i++) {
				EZLatLng rawPoint = points.get(i);
				LatLng point = new LatLng(rawPoint.lat, rawPoint.lng);
				options.add(point);
			}
			options.width(width).color(color);
			if (mPolyline != null) {
				mPolyline.remove();
			}
			mPolyline = mGoogleMap.addPolyline(options);
		} else {
			sLog.d("GoogleMapAdapter addPolyline points == null");
		}

	}

	@Override
	public void addPolylineByEZMarkers(ArrayList<EZMarker> points, float width, int color) {
		PolylineOptions options = new PolylineOptions();

		if (points != null && points.size() > 1) {
			for (int i = 0; i < points.size(); i++) {
				EZMarker rawPoint = points.get(i);
				LatLng point = new LatLng(rawPoint.getPosition().lat, rawPoint.getPosition().lng);
				options.add(point);
			}
			options.width(width).color(color);
			if (mPolyline != null) {
				mPolyline.remove();
			}
			mPolyline = mGoogleMap.addPolyline(options);
		} else {
			sLog.d("GoogleMapAdapter addPolyline points == null");
		}
	}

	@Override
	public void clearPolyline() {
		if (mPolyline != null) {
			mPolyline.remove();
			mPolyline = null;
		}
	}

	/**
	 * Runs the open step at once if no step is active; otherwise it becomes the next step of the
	 * active one, replacing any step already queued there.
	 */
	@Override
	public void openRotateMode(EZLatLng currentEZLatLng) {

		if (mGoogleMapAdapterRotateNext == null) {
			mGoogleMapAdapterRotateNext = new OpenRotateMode(currentEZLatLng);
			mGoogleMapAdapterRotateNext.exec();
		} else {
			mGoogleMapAdapterRotateNext.setRotateNext(new OpenRotateMode(currentEZLatLng));
		}

	}

	@Override
	public void openRotateMode(EZMarker currentEZMarker) {
		openRotateMode(currentEZMarker.getPosition());
	}
	
	

	@Override
	public void openRotateMode(EZLatLng currentEZLatLng, EZLatLng targetEZLatLng, int padding) {
		if (mGoogleMapAdapterRotateNext == null) {
			mGoogleMapAdapterRotateNext = new OpenRotateMode2(currentEZLatLng, targetEZLatLng, padding);
			mGoogleMapAdapterRotateNext.exec();
		}else{
			mGoogleMapAdapterRotateNext.setRotateNext(new OpenRotateMode2(currentEZLatLng,targetEZLatLng,padding));
		}
	}
	
	@Override
	public void openRotateMode(EZMarker currentEZMarker, EZMarker targetEZMarker, int padding) {
		openRotateMode(currentEZMarker.getPosition(),targetEZMarker.getPosition(),padding);
	}


	/**
	 * The priority lock blocks compass rotation during the 200 ms recentring. The shared rotate
	 * callback releases it on finish while rotate mode is on, and on cancel.
	 */
	@Override
	public void changeRotateModeCenterPoint(EZLatLng targetLatLng) {
		sLog.d("into GoogleMapAdapter changeRotateModeCenterPoint start, new latlng=[" + targetLatLng.toString() + "]");
		mMapRotateStatus.setIsHighestPriorityAnimationLock(true);
		sLog.d("into GoogleMapAdapter changeRotateModeCenterPoint setIsHighestPriorityAnimationLock=[" + mMapRotateStatus.isHighestPriorityAnimationLock() + "]");
		setRotateModeCenterPoint(targetLatLng);
		sLog.d("into GoogleMapAdapter changeRotateModeCenterPoint setRotateModeCenterPoint=[" + mRotateLatLng.toString() + "]");
		// Keeps zoom, bearing and tilt and moves only the target to the new pivot over 200 ms.
		// Later compass turns also pivot around this point, because rotate reads mRotateLatLng.
		CameraPosition changePointCameraPosition = new CameraPosition.Builder().zoom(getCurrentZoom()).target(mRotateLatLng).bearing(mGoogleMap.getCameraPosition().bearing)
				.tilt(mGoogleMap.getCameraPosition().tilt).build();
		sLog.d("into GoogleMapAdapter changeRotateModeCenterPoint prepare move to new point");
		int duration = 200;
		mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(changePointCameraPosition), duration, mRotateAnimationCancelableCallback);
		
	}
	
	@Override
	public void changeRotateModeCenterPoint(EZMarker targetMarker) {
		// Only moves the pivot; there is no camera animation and no lock, so the new centre takes
		// effect on the next compass-driven rotate.
		setRotateModeCenterPoint(targetMarker);
		
	}

	private void setRotateModeCenterPoint(EZLatLng targetLatLng) {
		mRotateLatLng = new LatLng(targetLatLng.lat, targetLatLng.lng);
	}

	private void setRotateModeCenterPoint(EZMarker targetMarker) {
		mRotateLatLng = new LatLng(targetMarker.getPosition().lat, targetMarker.getPosition().lng);
	}

	@Override
	public void closeRotateMode() {
		// Queued or run in the same way as openRotateMode.
		if (mGoogleMapAdapterRotateNext == null) {
			mGoogleMapAdapterRotateNext = new CloseRotateMode();
			mGoogleMapAdapterRotateNext.exec();
		} else {
			mGoogleMapAdapterRotateNext.setRotateNext(new CloseRotateMode());
		}
	}

	@Override
	public void closeRotateMode(boolean isMoveTo, EZLatLng targetLatLng) {
		if (mGoogleMapAdapterRotateNext == null) {
			mGoogleMapAdapterRotateNext = new CloseRotateMode(isMoveTo, targetLatLng);
			mGoogleMapAdapterRotateNext.exec();
		} else {
			mGoogleMapAdapterRotateNext.setRotateNext(new CloseRotateMode(isMoveTo, targetLatLng));
		}
	}

	/**
	 * Expresses a compass heading relative to the current map bearing; for example, a heading of
	 * 90 with a map bearing of 30 gives 60.
	 */
	private float getMarkerRotateNorthDegree(float northDegree) {
		return northDegree - mGoogleMap.getCameraPosition().bearing;
	}

	private CompassListener getMapCompassListener() {
		if (mMapCompassListener != null) {
			return mMapCompassListener;
		} else {
			return mMapCompassListener = new CompassListener() {

				@Override
				public void onSensorChanged(float northDegree) {
					if (mMapRotateStatus.isRotationMode()) {
						if (mMapCompassListener != null && mMapRotateStatus.isRotationZoomRunning() == false && mMapRotateStatus.isProcessLock() == false
								&& mMapRotateStatus.isHighestPriorityAnimationLock() == false
								&&mMapRotateStatus.isGestureZoomControlLock()==false) {
							rotate(northDegree);
						}
					}

					if (mUICompassListener != null) {
						mUICompassListener.onSensorChanged(getMarkerRotateNorthDegree(northDegree));
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					sLog.d("into GoogleMapAdapter mMapCompassListener onAccuracyChanged");
					if (mUICompassListener != null) {
						mUICompassListener.onAccuracyChanged(sensor, accuracy);
					}

					if (mMapRotateStatus.isRotationMode()) {
						if (mMapCompassListener != null) {
						}
					}
				}
			};
		}
	}

	private void initCompassManager() {
		if (mMapCompassListener == null) {
			getMapCompassListener();
		}

		// The built-in compass and zoom buttons are hidden and pinch zoom is kept on.
		mGoogleMap.getUiSettings().setCompassEnabled(false);
		mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

		mGoogleMap.getUiSettings().setZoomGesturesEnabled(true);

		/**
		 * <h1>於此宣告的 CancelableCallback都是定義與旋轉事件相關的 CancelableCallback</h1>
		 */
		mRotateAnimationCancelableCallback = new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {

				if (!isRotateMode()) {
					if (mGoogleMap.getCameraPosition().bearing != MAP_DEFAULT_BEARING) {
						rotate(MAP_DEFAULT_BEARING);
					} else if (mMapRotateStatus.isCloseRotateMoveTo()) {
						if (mRotateTargetEZLatLng != null) {
							moveTo(mRotateTargetEZLatLng, getCurrentZoom(), 350, new CancelableListener() {
								
								@Override
								public void onFinish() {
									mRotateTargetEZLatLng = null; // 目標值回收
									mMapRotateStatus.setIsCloseRotateMoveTo(false); // 關閉流程
								}
								
								@Override
								public void onCancel() {
								}
							});
						}
					}
				} else {
					if (mMapRotateStatus.isFirstRotate() && mMapRotateStatus.isProcessLock()) {
						mMapRotateStatus.setIsFirstRotate(false);
						mMapRotateStatus.setIsProcessLock(false);
					}

					sLog.d("into GoogleMapAdapter changeRotateModeCenterPoint final onFinish");
					if (mMapRotateStatus.isHighestPriorityAnimationLock()) {
						sLog.d("into GoogleMapAdapter changeRotateModeCenterPoint setIsHighestPriorityAnimationLock=[" + mMapRotateStatus.isHighestPriorityAnimationLock() + "]");
						mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
					}
				}
				sLog.d("into GoogleMapAdapter rotate CancelableCallback onFinish()");
			}

			@Override
			public void onCancel() {
				sLog.d("into GoogleMapAdapter rotate CancelableCallback onCancel()");
				if (mMapRotateStatus.isFirstRotate() && mMapRotateStatus.isProcessLock()) {
					mMapRotateStatus.setIsFirstRotate(false);
					mMapRotateStatus.setIsProcessLock(false);
				}
				if (mMapRotateStatus.isHighestPriorityAnimationLock()) {
					mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
				}
			}
		};

		// The CompassManager is created once. The sensor is registered here only if something
		// already needs headings: a UI listener set before load, or rotate mode already on.
		if (mCompassManager == null) {
			mCompassManager = new CompassManager(mActivity);
		}

		if (mCompassManager.isCompassListenerRegisted() == false && (mUICompassListener != null || mMapRotateStatus.isRotationMode())) {
			mCompassManager.registerCompassListener(getMapCompassListener());
		}
	}

	@Override
	public boolean isRotateMode() {
		return mMapRotateStatus.isRotationMode();
	}

	@Override
	public boolean isCompassListenerRegisted() {
		return mUICompassListener != null;
	}

	/**
	 * The first rotation after opening sets the process lock, so it takes the animated branch: 350
	 * ms through the shared callback, whose onFinish clears the lock and first-rotate flag. While
	 * the lock is held, compass readings are ignored. Later readings in rotate mode move the
	 * camera instantly. With rotate mode off, as when closing, every call animates. For example, a
	 * first reading of 90 animates to bearing 90, and later readings snap.
	 */
	private void rotate(float bearing) {
		if (mMapRotateStatus.isFirstRotate()) {
			mMapRotateStatus.setIsProcessLock(true);
		}

		mRotateCameraPosition = new CameraPosition.Builder().zoom(getCurrentZoom()).target(mRotateLatLng).bearing(bearing).tilt(mGoogleMap.getCameraPosition().tilt).build();

		if (isRotateMode() && !mMapRotateStatus.isProcessLock()) {
			mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(mRotateCameraPosition));

			if (mMapRotateStatus.isFirstRotate() && mMapRotateStatus.isProcessLock()) {
				sLog.d("into GoogleMapAdapter openRotaeMode start rotate(" + mRotateCameraPosition.bearing + "), isRotateMode=[" + isRotateMode() + "],centerLatLng=["
						+ mRotateLatLng + "]");
				mMapRotateStatus.setIsFirstRotate(false);
				mMapRotateStatus.setIsProcessLock(false);
			}

		} else {
			sLog.d("into GoogleMapAdapter closeRotaeMode rotate(0) isRotateMode=[" + isRotateMode() + "],mRotateCameraPosition.bearing=[" + mRotateCameraPosition.bearing + "]");

			int duration = 350;
			mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(mRotateCameraPosition), duration, mRotateAnimationCancelableCallback);
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom, int screenWidth, int screenHeight) {
		// Only the four padding values reach the map; the screen size arguments are not used.
		mGoogleMap.setPadding(left, top, right, bottom);
	}

	/**
	 * @param centerEZLatLng
	 *            中心點
	 * @param targetEZLatLng
	 *            目標點
	 * @return ArrayList<EZLatLng> [中心點,p2,p3]
	 */
	private ArrayList<EZLatLng> getTargetLatLngMirrorVirtualLatLngs(final EZLatLng centerEZLatLng, final EZLatLng targetEZLatLng) {
		float bearing = mGoogleMap.getCameraPosition().bearing;
		ArrayList<EZLatLng> ary = new ArrayList<EZLatLng>();

		sLog.d("into GoogleMap getTargetLatLngMirrorVirtualLatLngs bearing =[" + bearing + "],mGoogleMap.getCameraPosition().bearing=[" + mGoogleMap.getCameraPosition().bearing + "]");
		// Scaling the centre-to-target distance d by √2 at heading 45 gives the north-east corner
		// of a square about d on each side. For example, a target 100 m away yields a point about
		// 141 m away, roughly 100 m north and 100 m east. The other corner comes from
		// CompassUtils.getMirrorVirtualLatLng.
		double distance = Math.sqrt(2) * SphericalUtil.computeDistanceBetween(centerEZLatLng, targetEZLatLng);
		EZLatLng vAEZLatLng = SphericalUtil.computeOffset(centerEZLatLng, distance, 45);
		EZLatLng vBEZLatLng = CompassUtils.getMirrorVirtualLatLng(centerEZLatLng, vAEZLatLng);

		ary.add(centerEZLatLng);
		ary.add(vAEZLatLng);
		ary.add(vBEZLatLng);

		return ary;
	}

	/**
	 * Steps form a chain: each exec must end by calling doNext, either at once or from an
	 * animation callback. Until it does, new requests wait as the step's next step.
	 */
	private abstract class RotateNext {

		private RotateNext mRotateNext;

		/**
		 * 用來執行於此Interface 當前的邏輯功能 當功能結束時 將會依照註冊的 <code>RotateNext</code> 繼續執行.
		 * 如果註冊為null將會停止使用並結束.
		 */
		public abstract void exec();

		public void setRotateNext(RotateNext next) {
			this.mRotateNext = next;
		}

		/**
		 * Makes the queued step current and runs it, or clears the current step so the next
		 * request runs immediately.
		 */
		public void doNext() {
			if (mRotateNext != null) {
				mGoogleMapAdapterRotateNext = mRotateNext;
				mRotateNext.exec();
			}else{
				mGoogleMapAdapterRotateNext = null;
			}
		}
	}

	/**
	 * 開啟指南鍼模式
	 */
	private class OpenRotateMode extends RotateNext {

		private EZLatLng mEZLatLng;

		public OpenRotateMode(EZLatLng currentEZLatLng) {
			this.mEZLatLng = currentEZLatLng;
		}

		@Override
		public void exec() {
			// Sets the pivot and the rotation flags, and disables the user's rotate and scroll
			// gestures so that only the compass changes bearing and the pivot stays centred. No
			// camera moves here: the first turn happens on the next compass reading, and the chain
			// continues at once.
			setRotateModeCenterPoint(mEZLatLng);

			mMapRotateStatus.setIsRotationMode(true);
			mMapRotateStatus.setIsFirstRotate(true);
			mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
			mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);

			if (!mCompassManager.isCompassListenerRegisted()) {
				mCompassManager.registerCompassListener(getMapCompassListener());
			}
			doNext();
		}

		@Override
		public String toString() {
			return "RotateNext,OpenRotateMode,mEZLatLng=" + mEZLatLng;
		}

	}

	private class OpenRotateMode2 extends RotateNext {
		private EZLatLng mEZLatLng;
		private EZLatLng mTargetEZLatLng;
		private int mPadding;

		public OpenRotateMode2(EZLatLng currentEZLatLng, EZLatLng targetEZLatLng, int padding) {
			this.mEZLatLng = currentEZLatLng;
			this.mTargetEZLatLng = targetEZLatLng;
			this.mPadding = padding;
		}

		@Override
		public void exec() {
			setRotateModeCenterPoint(mEZLatLng);
			// Rotation mode is on during the zoom, but the rotation-zoom lock keeps compass
			// readings from turning the map until the 300 ms fit finishes.
			mMapRotateStatus.setIsRotationMode(true);
			mMapRotateStatus.setIsRotationZoomRunning(true);

			sLog.d("into GoogleMapAdapter openRotateMode start currentEZLatLng =[" + mEZLatLng + "]");
			// 取得顯示區域
			ArrayList<EZLatLng> ary = getTargetLatLngMirrorVirtualLatLngs(mEZLatLng, mTargetEZLatLng);
			CancelableListener listener = new CancelableListener() {
				@Override
				public void onFinish() {
					sLog.d("into GoogleMapAdapter openRotateMode CancelableListener onFinish() isRotationZoomRunning=[" + mMapRotateStatus.isRotationZoomRunning() + "]");
					mMapRotateStatus.setIsRotationZoomRunning(false);
					myOpenRotateMode(mEZLatLng);

					// 繼續下一個 特效
					doNext();
				}

				@Override
				public void onCancel() {
					sLog.d("into GoogleMapAdapter openRotateMode CancelableListener onCancel() isRotationZoomRunning=[" + mMapRotateStatus.isRotationZoomRunning() + "]");
					mMapRotateStatus.setIsRotationZoomRunning(false);
					myOpenRotateMode(mEZLatLng);
					// 繼續下一個 特效
					doNext();
				}
			};
			// Fits the centre and the two virtual corner points. Since the square is built around
			// the centre, the target lies inside it and stays in view whatever bearing the compass
			// turns to next.
			moveTo(ary, mPadding, 300, listener);
		}

		/**
		 * 開啟指南針模式, 用來規範 開啟指南針模式的行為<br>
		 * code.
		 * 
		 * @param ll
		 *            目前(鏡像)中心點(鏡像範圍點集合中的中心點)
		 **/
		private void myOpenRotateMode(EZLatLng ll) {
			setRotateModeCenterPoint(ll);
			mMapRotateStatus.setIsRotationMode(true);
			mMapRotateStatus.setIsFirstRotate(true);
			// The same gesture locks as OpenRotateMode, applied after the zoom so the user can
			// neither scroll the pivot away nor fight the compass.
			mGoogleMap.getUiSettings().setRotateGesturesEnabled(false);
			mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);

			if (!mCompassManager.isCompassListenerRegisted()) {
				mCompassManager.registerCompassListener(getMapCompassListener());
			}
		}

		@Override
		public String toString() {
			return "RotateNext,OpenRotateMode2,mEZLatLng=" + mEZLatLng;
		}
	}

	/**
	 * 關閉指南鍼模式
	 */
	private class CloseRotateMode extends RotateNext {
		/**
		 * Null when the no-argument constructor is used; exec then leaves any close-with-move flag
		 * and target set by an earlier request in place.
		 */
		private Boolean mIsMoveTo;
		private EZLatLng mTargetLatLng;

		public CloseRotateMode() {
			super();
		}

		/**
		 * @param isMoveTo
		 *            是否要移動至目標位置
		 * @param targetLatLng
		 */
		public CloseRotateMode(Boolean isMoveTo, EZLatLng targetLatLng) {
			super();
			this.mIsMoveTo = isMoveTo;
			this.mTargetLatLng = targetLatLng;
		}

		@Override
		public void exec() {
			if (mIsMoveTo != null) {
				mMapRotateStatus.setIsCloseRotateMoveTo(mIsMoveTo);
			}

			if (mTargetLatLng != null) {
				mRotateTargetEZLatLng = mTargetLatLng;
			}

			// Rotation mode is turned off before calling rotate, so rotate takes its animated
			// branch and the shared callback follows its non-rotate path: back to north, then the
			// optional pan.
			mMapRotateStatus.setIsRotationMode(false);
			mGoogleMap.getUiSettings().setRotateGesturesEnabled(true);
			mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);

			// rotate keeps mRotateLatLng as the target, so the camera turns north around the last
			// pivot.
			rotate(MAP_DEFAULT_BEARING);// GoogleMap 的預設為 0

			// The sensor stays registered if a UI listener still wants headings.
			if (mCompassManager.isCompassListenerRegisted() && mMapRotateStatus.isRotationMode() == false && mUICompassListener == null) {
				mCompassManager.unRegisterCompassListener();
			}

			// The chain continues without waiting for the north-up animation; that animation is
			// finished by the shared callback.
			doNext();
		}

		@Override
		public String toString() {
			return "RotateNext,CloseRotateMode,mIsMoveTo=" + mIsMoveTo;
		}

	}

}
