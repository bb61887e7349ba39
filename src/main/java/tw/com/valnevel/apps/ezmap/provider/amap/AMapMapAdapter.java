/*
 * Hosts an AMap MapView inside a Fragment and exposes it through the EZMap interface. Inputs are
 * converted to GCJ02 before they reach the map, and a HashMap maps each provider Marker back to
 * its EZMarker wrapper. Once onMapLoaded fires, map events are forwarded to a single Listener. The
 * class also does reverse geocoding, POI search and static-map URL building, and runs a
 * compass-driven rotation mode. Open and close requests for rotation mode pass through a chain of
 * AMapAdapterRotateNext steps and share the flags in MapRotateStatus. Call order matters:
 * onCreateView builds the MapView, onResume fetches mAMap, and onMapLoaded creates the compass
 * manager and the shared rotate callback, so rotation and compass calls need the map to have
 * loaded.
 */
package tw.com.valnevel.apps.ezmap.provider.amap;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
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

public class AMapMapAdapter extends Fragment implements EZMap{
    static EZLog sLog = EZLog.newInstance(false);
    
    public static final long POSITION_ON_CHANGED_DELAY = 800;
    /**
     * Bearing that closing rotation mode returns to; the shared rotate callback keeps rotating
     * until the camera reports exactly this value.
     */
    private static float MAP_DEFAULT_BEARING = 0;           //北方
    /**
     * Pointer count treated as a pinch gesture by
     * checkIsLockRotateModeAnimationProcessToDoGestureZoom.
     */
    private static int GESTURE_TWO_POINT = 2;
    
    /**
     * Single receiver for click, long-click, marker, info-window and camera-finish events; when
     * null those events are dropped and marker clicks return false.
     */
    Listener mListener;
    /**
     * Obtained from mMapView in onResume; nearly every instance method dereferences it, so they
     * need onResume to have run first.
     */
    AMap mAMap;
    private MapView mMapView;
    /**
     * Lets the marker and info-window callbacks hand back the wrapper that addMarker created;
     * entries leave through markerRemoved or clear, and a marker not added here resolves to null.
     */
    HashMap<Marker, EZMarker> markers = new HashMap<Marker, EZMarker>();
    /**
     * Filled asynchronously by updateCurrentAddress and passed as the city of every POI search;
     * stays null until the first reverse geocode succeeds.
     */
    private String mCurrentCityCode;
    private View mInfoWindowView;
    /**
     * Duration used by the moveTo overloads that take none; 0 or less lets the provider pick the
     * animation length.
     */
    private int moveToDurationMs = 0;
    /**
     * Only one polyline is tracked; adding a new one removes the previous one first.
     */
    private Polyline mPolyline;
    /**
     * Flags shared by the compass listener, rotate, the touch wrapper and the animation callbacks;
     * they decide whether a compass reading may turn the camera.
     */
    private MapRotateStatus mMapRotateStatus = new MapRotateStatus();
    /**
     * Rotation step now executing, or null when idle; a new open or close request runs at once
     * when null, otherwise it becomes the next step of this one and replaces any step already
     * queued.
     */
    private AMapAdapterRotateNext mAMapAdapterRotateNext;
    private CompassListener mUICompassListener;
    private CompassListener mMapCompassListener;
    /**
     * Shared by rotate and changeRotateModeCenterPoint; created in initCompassManager, so it is
     * null until the map has loaded.
     */
    private AMap.CancelableCallback mRotateAnimationCancelableCallback;
    private CompassManager mCompassManager;
    private CameraPosition mRotateCameraPosition = null;
    /**
     * Pivot used as the camera target by every rotate call and by center changes in rotation mode.
     */
    private LatLng mRotateLatLng;
    /**
     * Destination of the pan that may follow closing rotation mode; cleared only when that pan
     * finishes.
     */
    private EZLatLng mRotateTargetEZLatLng;
    private OnTouchEvent mOnTouchEvent;

    /**
     * Registered in onResume. Listeners are installed only once the map has loaded, then this
     * fetches the first city code, sets up the compass and notifies the global load listener.
     */
    AMap.OnMapLoadedListener mOnMapLoadedCallback = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {
            mAMap.setOnMapClickListener(new AMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    if (mListener != null) {
                        // Points from the map are tagged GCJ02, the frame that every position is
                        // converted to before it reaches the map.
                        mListener.onMapClick(new EZLatLng(latLng.latitude, latLng.longitude, EZLatLng.Type.GCJ02));
                    }
                }
            });
            
            mAMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    if (mListener != null) {
                        mListener.onMapLongClick(new EZLatLng(latLng.latitude, latLng.longitude, EZLatLng.Type.GCJ02));
                    }
                }
            });
            
            mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning false when there is no listener leaves the provider's default
                    // marker-click behaviour in place.
                    return mListener == null ? false : mListener.onMarkerClick(markers.get(marker));
                }
            });
            
            mAMap.setOnInfoWindowClickListener(new AMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (mListener != null) {
                        mListener.onInfoWindowClick(markers.get(marker));
                    }
                }
            });
            
            mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition position) {
                }
                
                @Override
                public void onCameraChangeFinish(CameraPosition position) {
                    // Only the finished camera move is forwarded, once per movement; the city code
                    // refresh also runs only when a listener is set.
                    if (mListener != null) {
                        mListener.onPositionChanged(new EZLatLng(position.target.latitude, position.target.longitude, EZLatLng.Type.GCJ02));
                        updateCurrentAddress(getActivity());
                    }
                }
            });
            
            // Seeds mCurrentCityCode so that search has a city before the first camera move.
            updateCurrentAddress(getActivity());
            // Must precede any rotation or compass call, because it creates mCompassManager and
            // mRotateAnimationCancelableCallback.
            initCompassManager();
            EZMapManager.getOnMapLoadedListener().onMapLoaded(AMapMapAdapter.this);
        }
    };

    /**
     * With a null position no arguments are set, and onCreateView leaves the camera at the SDK
     * default.
     */
    public static AMapMapAdapter newInstance(EZLatLng ezLatLng) {
        AMapMapAdapter f = new AMapMapAdapter();
        if (null != ezLatLng) {
            Bundle b = new Bundle();
            EZMapOptions options = new EZMapOptions();
            options.setEZLatLng(ezLatLng);
            b.putParcelable("options", options);
            f.setArguments(b);
        }
        return f;
    }

    /**
     * Stores the options under the same "options" key that onCreateView reads back.
     */
    public static AMapMapAdapter newInstance(EZMapOptions options) {
        AMapMapAdapter f = new AMapMapAdapter();
        if (null != options) {
            Bundle b = new Bundle();
            b.putParcelable("options", options);
            f.setArguments(b);
        }
        return f;
    }
    
    @Override
    public EZMapManager.Provider getProvider() {
        return EZMapManager.Provider.AMAP;
    }
    
    /**
     * Translates the EZMapOptions argument into AMapOptions before the MapView is constructed,
     * because the initial camera and controls are passed at construction time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){        
        try {
            MapsInitializer.initialize(getActivity());
            
            EZMapOptions ezmapOptions = null;
            if (null != getArguments()) {
                ezmapOptions = getArguments().getParcelable("options");
            }
            
            AMapOptions options = new AMapOptions();
            // Zoom controls start off and are turned on only when the options explicitly ask for
            // them.
            options.zoomControlsEnabled(false);
            
            if (null != ezmapOptions) {
                CameraPosition.Builder builder = new CameraPosition.Builder();

                if (null != ezmapOptions) {
                    if (null != ezmapOptions.getEZLatLng()) {
                        LatLng latLng = toLatLng(ezmapOptions.getEZLatLng());
                        builder.target(latLng);
                    }

                    // A null option leaves the SDK default in place rather than forcing a value.
                    if (ezmapOptions.getCompassEnabled() != null) {
                        options.compassEnabled(ezmapOptions.getCompassEnabled());
                    }

                    if (ezmapOptions.getZoomControlsEnabled() != null) {
                        options.zoomControlsEnabled(ezmapOptions.getZoomControlsEnabled());
                    }
                    // The zoom from the options is applied even when no target position was given.
                    builder.zoom(ezmapOptions.getCameraZoom());
                } else {
                    builder.zoom(18);
                }
                options.camera(builder.build());
            }

            mMapView = new MapView(getActivity(), options);
            
            // Forwards the saved state so that the MapView can restore itself.
            mMapView.onCreate(savedInstanceState);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        // Returns a wrapper around the map rather than the MapView itself, so touches can be
        // observed before the map handles them.
        FrameLayout view = initTouchEvent(mMapView);
        return view;
    }
    
    private FrameLayout initTouchEvent(View view){
        // Overriding dispatchTouchEvent sees every event before the MapView does, and always
        // passes it on, so observers cannot consume a touch.
        mTouchEventFrameLayout = new FrameLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {        
                checkIsLockRotateModeAnimationProcessToDoGestureZoom(event);
                if(mOnTouchEvent != null){                    
                    mOnTouchEvent.onTouchEvent(event);
                }
                return super.dispatchTouchEvent(event);
            }
        };
        
        mTouchEventFrameLayout.addView(view);       
        return mTouchEventFrameLayout;
    }

    private FrameLayout mTouchEventFrameLayout;

    /**
     * While rotation mode is on, a two-finger move (action 2, MotionEvent.ACTION_MOVE) sets the
     * gesture lock and ACTION_UP (1) clears it, so the compass listener skips rotate during a
     * pinch. Lifting one finger reports a pointer-up action rather than 1, so the lock holds until
     * the last finger lifts.
     */
    private void checkIsLockRotateModeAnimationProcessToDoGestureZoom(MotionEvent event){
        if(mMapRotateStatus.isRotationMode()){
                 if( 2 == event.getAction() && 
                    ( GESTURE_TWO_POINT == event.getPointerCount() )
                    ){
                 mMapRotateStatus.setIsGestureZoomControlLock(true);
            }else if(1 == event.getAction() && mMapRotateStatus.isGestureZoomControlLock()){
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
          	mAMap = mMapView.getMap();         
          	mAMap.setOnMapLoadedListener(mOnMapLoadedCallback);
        } catch (Exception e) {
        }     
    } 
    
    @Override
    public void onDestroy(){
        sLog.d("onDestroy");
        super.onDestroy();
        if (mCompassManager != null && mCompassManager.isCompassListenerRegisted()) {
            mCompassManager.unRegisterCompassListener();
        }
        try {
            mMapView.onDestroy();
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


    /**
     * Copies latitude and longitude without changing their frame; callers transform to GCJ02 first
     * where the map needs it.
     */
    public LatLng toLatLng(EZLatLng latLng){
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
        return mapTypes;
    }

    @Override
    public MapType setMapType(MapType mapType) {
        int type;
        switch(mapType) {
            case MAP_TYPE_SATELLITE:
                type = AMap.MAP_TYPE_SATELLITE;
                break;
            case MAP_TYPE_NORMAL:
            default :
                type = AMap.MAP_TYPE_NORMAL;
                mapType = MapType.MAP_TYPE_NORMAL;
        }
        mAMap.setMapType(type);
        return mapType;
    }
    
    @Override
    public void setListener(Listener listener){
        this.mListener = listener;
    }
    
    @Override
    public void setOnTouchEvent(OnTouchEvent listener){
        this.mOnTouchEvent = listener;
    }

    @Override
    public void setMoveDurationMs(int durationMs) {
        this.moveToDurationMs = durationMs;
    }

    /**
     * Picks the animateCamera overload. No listener and a duration of 0 or less gives the plain
     * call, a positive duration passes that duration, and otherwise the default length is used
     * with the callback. For example, 300 ms with a null listener becomes animateCamera(update,
     * 300, null).
     */
    private void setCameraUpdate(CameraUpdate cameraUpdate, int durationMs, CancelableListener listener) {
        if (listener == null && durationMs <= 0) {
            mAMap.animateCamera(cameraUpdate);
        } else {
            AMap.CancelableCallback cancelableCallback = null;
            if (listener != null) {
                cancelableCallback = new AMap.CancelableCallback() {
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
                mAMap.animateCamera(cameraUpdate, durationMs, cancelableCallback);
            } else {
                mAMap.animateCamera(cameraUpdate, cancelableCallback);
            }
        }
    }

    @Override
    public Listener getListener() {
        return mListener;
    }
    
    @Override
    public EZLatLng getCenterPosition(){
        CameraPosition position = mAMap.getCameraPosition();
        return new EZLatLng(position.target.latitude, position.target.longitude, EZLatLng.Type.GCJ02);
    }
    
    @Override
    public void moveTo(EZLatLng latLng) {
        moveTo(latLng, (CancelableListener) null);
    }

    @Override
    public void moveTo(EZLatLng latLng, CancelableListener moveCancelableListener) {
        // Converts to GCJ02 and keeps the current zoom and bearing, so only the target changes;
        // this keeps a rotated map rotated.
        EZLatLng gcj02 = latLng.transform(EZLatLng.Type.GCJ02);
        CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(toLatLng(gcj02))
            .zoom(getCurrentZoom())
            .bearing(mAMap.getCameraPosition().bearing)
            .build();
        setCameraUpdate(
            CameraUpdateFactory.newCameraPosition(cameraPosition), moveToDurationMs, moveCancelableListener);
    }

    @Override
    public void moveTo(EZLatLng latLng, float zoom) {
        moveTo(latLng, zoom, (CancelableListener) null);
    }

    @Override
    public void moveTo(EZLatLng latLng, float zoom, int durationMs, CancelableListener moveCancelableListener) {
        EZLatLng gcj02 = latLng.transform(EZLatLng.Type.GCJ02);
        CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(toLatLng(gcj02))
            .zoom(zoom)
            .bearing(mAMap.getCameraPosition().bearing)
            .build();
        setCameraUpdate(CameraUpdateFactory.newCameraPosition(cameraPosition), durationMs, moveCancelableListener);
    }

    @Override
    public void moveTo(EZLatLng latLng, float zoom, final CancelableListener moveCancelableListener) {
        moveTo(latLng, zoom, moveToDurationMs, moveCancelableListener);
    }

    @Override
    public void moveToWithHighestPriority(EZLatLng latLng, float zoom) {
        // The lock is set before the animation starts and cleared on finish or cancel, which
        // pauses compass rotations while the move runs.
        mMapRotateStatus.setIsHighestPriorityAnimationLock(true);
        CancelableListener tempListener = new CancelableListener(){
            @Override
            public void onFinish() {
                mMapRotateStatus.setIsHighestPriorityAnimationLock(false);               
            }

            @Override
            public void onCancel() {
                mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
            }
            
        };
        this.moveToWithHighestPriority(latLng, zoom, tempListener);
    }
    
    @Override
    public void moveToWithHighestPriority(EZLatLng latLng, float zoom, final CancelableListener listener) {
        // Wraps the caller's listener so the lock is always released before it is notified,
        // whether the move finishes or is cancelled.
        mMapRotateStatus.setIsHighestPriorityAnimationLock(true);
        
        CancelableListener tempListener = new CancelableListener(){
            @Override
            public void onFinish() {
                mMapRotateStatus.setIsHighestPriorityAnimationLock(false);           
                if(listener != null){
                    listener.onFinish();
                }
            }

            @Override
            public void onCancel() {
                mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
                if(listener != null){
                    listener.onCancel();
                }
            }
        };
       
        EZLatLng gcj02 = latLng.transform(EZLatLng.Type.GCJ02);
        CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(toLatLng(gcj02))
            .zoom(zoom)
            .bearing(mAMap.getCameraPosition().bearing)
            .build();
        
        // Uses the default moveToDurationMs rather than a caller-given duration.
        setCameraUpdate(CameraUpdateFactory.newCameraPosition(cameraPosition), moveToDurationMs, tempListener);
    }
    
    @Override
    public float getCurrentZoom(){
        return mAMap.getCameraPosition().zoom;
    }
    
    @Override
    public float getMaxZoomLevel(){
        return mAMap.getMaxZoomLevel();
    }
    
    @Override
    public float getMinZoomLevel(){
        return mAMap.getMinZoomLevel();
    }
    
    @Override
    public void zoomTo(float zoom){
        // Animates the zoom directly, without moveToDurationMs or a callback.
        mAMap.animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }
    
    @Override
    public EZMarker addMarker(EZLatLng latLng, int resId){
        return addMarker(latLng, resId, false);
    }
    
    @Override
    public EZMarker addMarker(EZLatLng latLng, int resId, boolean isAnchorBottom){
        // Anchor (0.5, 1) puts the bottom center of the icon on the point, as for a pin; (0.5,
        // 0.5) centers the icon on the point.
        EZLatLng gcj02 = latLng.transform(EZLatLng.Type.GCJ02);
        MarkerOptions markerOptions = new MarkerOptions()
            .position(new LatLng(gcj02.lat, gcj02.lng))
            .icon(BitmapDescriptorFactory.fromResource(resId));
        return isAnchorBottom ? addMarker(markerOptions.anchor(0.5f, 1f)) : addMarker(markerOptions.anchor(0.5f, 0.5f)) ;
    }
    
    @Override
    public EZMarker addMarker(EZLatLng latLng, Bitmap bitmap){
        return addMarker(latLng, bitmap, false);
    }
    
    @Override
    public EZMarker addMarker(EZLatLng latLng, Bitmap bitmap, boolean isAnchorBottom){
        EZLatLng gcj02 = latLng.transform(EZLatLng.Type.GCJ02);
        MarkerOptions markerOptions = new MarkerOptions()
            .position(new LatLng(gcj02.lat, gcj02.lng))
            .icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        return isAnchorBottom ? addMarker(markerOptions.anchor(0.5f, 1f)) : addMarker(markerOptions.anchor(0.5f, 0.5f)) ;
    }

    /**
     * Registering the marker in markers is what lets the click callbacks resolve the wrapper.
     */
    private EZMarker addMarker(MarkerOptions markerOptions){
        Marker marker = mAMap.addMarker(markerOptions);
        EZMarker markerAdapter = new AMapMarkerAdapter(this, marker);
        markers.put(marker, markerAdapter);
        return markerAdapter;
    }

    /**
     * Drops only the wrapper mapping; the marker on the map is not removed here.
     */
    public void markerRemoved(Marker marker) {
        markers.remove(marker);
    }
    
    @Override
    public void setInfoWindowView(View view) {
        mInfoWindowView = view;
        mAMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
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

    @Override
    public void clear(){
        markers.clear();
        mAMap.clear();
    }    
   
    /**
     * 依地圖中心點座標更新目前城市代碼
     */
    public void updateCurrentAddress(Context context){     
        // The camera center is already GCJ02, so unlike getAddressByLocation no transform is done
        // here.
        final EZLatLng latLng = getCenterPosition();
        sLog.d("updateCurrentAddress",latLng);
        
        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        GeocodeSearch.OnGeocodeSearchListener onGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener(){
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            }

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                // Only result code 0 counts, and a formatted address must be present even though
                // only the city code is kept.
                if (rCode == 0) {
                    if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                            && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                        regeocodeResult.getRegeocodeAddress().getCityCode();
                        
                        setCurrentCityCode(regeocodeResult.getRegeocodeAddress().getCityCode());
                    }
                }
            }
        };
        
        geocoderSearch.setOnGeocodeSearchListener(onGeocodeSearchListener);

        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latLng.lat, latLng.lng), 200, "autonavi");
        // Asynchronous, so mCurrentCityCode can lag behind the camera until the result arrives.
        geocoderSearch.getFromLocationAsyn(query);
    }
    
    protected void setCurrentCityCode(String cityCode) {
        sLog.d("setCurrentCityCode",cityCode);
        mCurrentCityCode = cityCode;
    }

    protected String getCurrentCityCode(){
        return mCurrentCityCode;
    }

    /**
     * Reverse geocodes after converting to GCJ02. Success reports the query point, a city name and
     * the formatted address; a nonzero code reports three nulls; code 0 with missing address
     * fields makes no callback.
     */
    public static void getAddressByLocation(Context context, EZLatLng latLng,
            final OnGetAddressByLocationListener onGetAddressByLocationListener) {

        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        GeocodeSearch.OnGeocodeSearchListener onGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener(){
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            }

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                if (rCode == 0) {
                    if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                            && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                        String formatAddress = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                        
                        // The province is used as the name, with the city appended only when it
                        // differs: province "A" and city "B" give "AB", while "A" and "A" give
                        // "A".
                        String cityName = regeocodeResult.getRegeocodeAddress().getProvince();
                        
                        if (!cityName.equals(regeocodeResult.getRegeocodeAddress().getCity())) {
                            cityName += (regeocodeResult.getRegeocodeAddress().getCity());
                        }
                        
                        // Reports the point that was queried, that is the converted coordinates,
                        // not the caller's input.
                        onGetAddressByLocationListener.onGetAddressByLocation(new EZLatLng(regeocodeResult.getRegeocodeQuery().getPoint().getLatitude(),regeocodeResult.getRegeocodeQuery().getPoint().getLongitude())
                        , cityName, formatAddress);
                    }
                } else {
                    onGetAddressByLocationListener.onGetAddressByLocation(null, null, null);
                }
            }
        };
        
        geocoderSearch.setOnGeocodeSearchListener(onGeocodeSearchListener);

        
        final EZLatLng gcj02 = latLng.transform(EZLatLng.Type.GCJ02);
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(gcj02.lat, gcj02.lng), 200, "autonavi");
        geocoderSearch.getFromLocationAsyn(query);
    }

    @Override
    public void getAddressByLocation(EZLatLng latLng, OnGetAddressByLocationListener onGetAddressByLocationListener) {
        getAddressByLocation(getActivity(), latLng, onGetAddressByLocationListener);
    }

    @Override
    public void search(String content, final OnSearchResultListener onSearchResultListener){
        PoiSearch.Query query = new PoiSearch.Query(content, "", getCurrentCityCode());// 第一个参数表示查询关键字，第二个参数表示POI搜索类型，第三个参数表示搜索城市区域代码
        query.setPageSize(25);// 设置每页最多返回多少条poiitem
        query.setPageNum(1);

        PoiSearch.OnPoiSearchListener poiListener = new PoiSearch.OnPoiSearchListener(){
            @Override
            public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
            }
            
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {
                if (rCode == 0) {
                    JSONArray array = new JSONArray();
                    ArrayList<PoiItem> poiItems = null;
                    if (poiResult != null && poiResult.getPois() != null) {
                        poiItems = poiResult.getPois();
                        
                        for (PoiItem item : poiItems) {
                            sLog.d(item);
                            try{
                                JSONObject obj = new JSONObject();
                                obj.put("name", item.getTitle());
                                obj.put("address", item.getSnippet());
                                obj.put("lat", item.getLatLonPoint().getLatitude());
                                obj.put("lng", item.getLatLonPoint().getLongitude());
                                obj.put("phone", item.getTel());
                                array.put(obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }                       
                    }
                    
                    if (null != onSearchResultListener) {
                        onSearchResultListener.onSearchResult(array);
                    }
                }
            }
        };
        // The search circle is centered on the camera target read at call time, not when the
        // results come back.
        LatLng latLng = mAMap.getCameraPosition().target;
        PoiSearch poiSearch = new PoiSearch(getActivity(), query);
        poiSearch.setOnPoiSearchListener(poiListener);
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latLng.latitude, latLng.longitude), 300000));// 设置搜索区域为以地图中心点为圆心, 其周围300000米范围
        poiSearch.searchPOIAsyn();// 开始搜索
    }
    
    /**
     * 取得靜態地圖
     */
    public static Bitmap getStaticMap(Context context, int width, int height, double lat, double lng, float zoom, boolean hasCenterMarker) {
        Bitmap bitmap = null;
        String url = getStaticMapUrl(context, width, height, lat, lng, zoom, hasCenterMarker);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    public static final String URL_MAPS_API_STATICMAP = "http://restapi.amap.com/v3/staticmap";
    /**
     * Writes the location as lng,lat, truncates the zoom to an int and writes the size as
     * width*height; for example, zoom 15.7 with 400 by 300 gives zoom=15 and size=400*300.
     */
    public static String getStaticMapUrl(Context context, int width, int height, double lat, double lng, float zoom, boolean hasCenterMarker) {
        String apiKey = "YOUR_AMAP_API_KEY";
        try {
            // The key comes from the manifest meta-data; if the lookup throws, the initial literal
            // stays in use.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);            
            apiKey = ai.metaData.getString("com.amap.api.v2.apikey");
        } catch (Exception  e) {
            e.printStackTrace();
        }
        
        String size = width + "*" + height;
        String url = URL_MAPS_API_STATICMAP + "?" + "location=" + lng + "," + lat + "&zoom=" + (int) zoom
                +"&size=" + size + "&key=" + apiKey;
        
        if (hasCenterMarker) {
            // The optional marker sits on the same lng,lat as the map center.
            url += "&markers=mid,,:"+ lng + "," + lat;
        }
        // 日誌中隱藏 API key
        sLog.d(apiKey != null && !apiKey.isEmpty() ? url.replace(apiKey, "***") : url);
        return url;
    }
    
    /**
     * Passes a null icon, so the default small red markers are used.
     */
    public static Bitmap getMultiPointStaticMap(Context context, int width, int height,  ArrayList<EZLatLng> locations) {
        Bitmap bitmap = null;
        String url = getMultiPointStaticMapUrl(context, width, height, locations, null) ;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    
    /**
     * The query starts with "?&size=", and with an empty list only size and key are sent.
     * Otherwise the center is the midpoint of the points' bounding box and the markers are lng,lat
     * pairs joined by ";". For example, two points give "small,red,:121.5,25.0;121.6,25.1".
     */
    public static String getMultiPointStaticMapUrl(Context context, int width, int height, ArrayList<EZLatLng> locations, String iconUrl) {
        String apiKey = "YOUR_AMAP_API_KEY";
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);            
            apiKey = ai.metaData.getString("com.amap.api.v2.apikey");
        } catch (Exception  e) {
            e.printStackTrace();
        }

        String size = width + "*" + height;
        String url = URL_MAPS_API_STATICMAP + "?&size=" +size+"&key="+apiKey;
        if (locations.size() > 0) {
            EZLatLng center = getCenterLatLng(locations);
            url += "&location=" + center.lng + "," + center.lat;

            // 自定義URL 圖示
            if (iconUrl != null) {
                // The icon URL is inserted into the query as given, without encoding.
                url += "&markers=-1," + iconUrl + ",:";
            } else {
                url += "&markers=small,red,:";
            }

            for (int i = 0; i < locations.size(); i++) {
                EZLatLng ezLatLng = locations.get(i);
                url += ezLatLng.lng + "," + ezLatLng.lat;
                if (i < (locations.size() - 1)) {
                    url += ";";
                }
            }
        }
        // 日誌中隱藏 API key
        sLog.d(apiKey != null && !apiKey.isEmpty() ? url.replace(apiKey, "***") : url);
        return url;
    }

    private Projection getProjection(){
        return mAMap.getProjection();
    }
    
    private VisibleRegion getVisibleRegion(){
        return getProjection().getVisibleRegion();
    }
    
    /**
     * Returns the middle of the bounding box, not the mean of the points. For example, longitudes
     * 0, 10 and 2 give 5, where the mean would be 4.
     */
    public static EZLatLng getCenterLatLng(ArrayList<EZLatLng> ary) {
        LatLngBounds.Builder bounds = getEZLatLngBounds();
        for (EZLatLng location : ary) {
            bounds.include(new LatLng(location.lat, location.lng));
        }
        LatLngBounds pointsBundle = bounds.build();
        return getCenter(pointsBundle.northeast, pointsBundle.southwest);
    }
        
    @Override
    public EZLatLng getFarLeft() {
        // The corners of the visible region are returned as plain EZLatLng, built without a frame
        // type, unlike getCenterPosition.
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
    
    private CameraUpdate getCameraUpdate(LatLngBounds bounds, int padding){
        return CameraUpdateFactory.newLatLngBounds(bounds, padding);
    }

    private static LatLngBounds.Builder getEZLatLngBounds(){
        return new LatLngBounds.Builder();
    }
    
    /**
     * Same computation as getCenterLatLng, exposed through the EZMap interface.
     */
    @Override
    public EZLatLng getMarkersCenter(ArrayList<EZLatLng> ary) {
        LatLngBounds.Builder bounds = getEZLatLngBounds();
        for (EZLatLng location : ary) {
            bounds.include(new LatLng(location.lat, location.lng));
        }
        LatLngBounds pointsBundle = bounds.build();
        return getCenter(pointsBundle.northeast, pointsBundle.southwest);
    }
    
    @Override
    public EZLatLng moveTo(ArrayList<EZLatLng> ary, int padding, CancelableListener moveCancelableListener) {
        return moveTo(ary, padding, moveToDurationMs, moveCancelableListener);
    }
    
    /**
     * Fits the camera to the points' bounds with padding in pixels, using the points as given
     * without a GCJ02 transform. It returns the bounds center at once, before the animation ends.
     */
    private EZLatLng moveTo(ArrayList<EZLatLng> ary, int padding, int moveToDurationMs, CancelableListener moveCancelableListener) {
        LatLngBounds.Builder bounds = getEZLatLngBounds();
        for (EZLatLng location : ary) {
            bounds.include(new LatLng(location.lat, location.lng));
        }

        LatLngBounds pointsBundle = bounds.build();
        CameraUpdate cameraUpdate = getCameraUpdate(pointsBundle, padding);
        
        setCameraUpdate(cameraUpdate, moveToDurationMs, moveCancelableListener);

        return getCenter(pointsBundle.northeast, pointsBundle.southwest);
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
     * Plain arithmetic mean of the two corners; for example, NE (30, 120) and SW (20, 110) give
     * (25, 115).
     */
    private static EZLatLng getCenter(LatLng pointA, LatLng pointB) {
        double newLat = (pointA.latitude + pointB.latitude) / 2;
        double newLng = (pointA.longitude + pointB.longitude) / 2;
        return new EZLatLng(newLat, newLng);
    }

    @Override
    public void registerCompassListener(CompassListener uiCompassListener) {
        this.mUICompassListener = uiCompassListener;
	      if (!this.mCompassManager.isCompassListenerRegisted() ) {
	          this.mCompassManager.registerCompassListener(getMapCompassListener());
	      }
    }
	  
	@Override
	public void unRegisterCompassListener() {
	    if (mCompassManager.isCompassListenerRegisted() && !mMapRotateStatus.isRotationMode()) {
	      mCompassManager.unRegisterCompassListener();
      }
      this.mUICompassListener = null;
    }

    /**
     * Defaults to width 5 and the platform's holo red light color.
     */
    @Override
    public void addPolylineByEZLatLngs(ArrayList<EZLatLng> points) {
        addPolylineByEZLatLngs(points, 5, getActivity().getResources().getColor(android.R.color.holo_red_light));
    }
    
    @Override
    public void addPolylineByEZMarkers(ArrayList<EZMarker> points) {
        addPolylineByEZMarkers(points, 5, getActivity().getResources().getColor(android.R.color.holo_red_light));
    }

    @Override
    public void addPolylineByEZLatLngs(ArrayList<EZLatLng> points, float width, int color) {
        PolylineOptions polylineOptions = new PolylineOptions();

        if (null != points && points.size() > 1) {
            for (int i = 0; i < points.size(); i++) {
                EZLatLng rawPoint = points.get(i);
                LatLng point = new LatLng(rawPoint.lat, rawPoint.lng);
                polylineOptions.add(point);
            }
            polylineOptions
                    .width(width)
                    .color(color);
            
            if (null != mPolyline) {
                 mPolyline.remove();
            }
            mPolyline = mAMap.addPolyline(polylineOptions);
        } else {
            sLog.d("AMapAdapter addPolyline points == null");
        }
    }

    @Override
    public void addPolylineByEZMarkers(ArrayList<EZMarker> points, float width, int color) {
        PolylineOptions polylineOptions = new PolylineOptions();

        if (null != points && points.size() > 1) {
            for (int i = 0; i < points.size(); i++) {
                EZMarker rawPoint = points.get(i);
                LatLng point = new LatLng(rawPoint.getPosition().lat, rawPoint.getPosition().lng);
                polylineOptions.add(point);
            }
            polylineOptions
                    .width(width)
                    .color(color);
            
            if (null != mPolyline) {
                 mPolyline.remove();
            }
            mPolyline = mAMap.addPolyline(polylineOptions);
        } else {
            sLog.d("AMapAdapter addPolyline points == null");
        }
    }
	
	@Override
    public void clearPolyline() {
        if (null != mPolyline) {
            mPolyline.remove();
            mPolyline = null;
        }
    }
    
	@Override
	public void openRotateMode(EZLatLng currentEZLatLng){
	    if(mAMapAdapterRotateNext == null){
	        mAMapAdapterRotateNext = new OpenRotateMode(currentEZLatLng);
	        mAMapAdapterRotateNext.exec();
	    }else{
	        mAMapAdapterRotateNext.setRotateNext(new OpenRotateMode(currentEZLatLng));
	    }
	}

	@Override
    public void openRotateMode(EZMarker currentEZMarker) {
	    this.openRotateMode(currentEZMarker.getPosition());
    }

    @Override
    public void openRotateMode(EZLatLng currentEZLatLng, EZLatLng targetEZLatLng, int paddingInPixels) {
        if(mAMapAdapterRotateNext == null){
            mAMapAdapterRotateNext = new OpenRotateMode2(currentEZLatLng, targetEZLatLng, paddingInPixels);
            mAMapAdapterRotateNext.exec();
        }else{
            mAMapAdapterRotateNext.setRotateNext(new OpenRotateMode2(currentEZLatLng, targetEZLatLng, paddingInPixels));
        }
    }
    
    @Override
    public void openRotateMode(EZMarker currentEZMarker, EZMarker targetEZMarker, int paddingInPixels) {
        this.openRotateMode(currentEZMarker.getPosition(), targetEZMarker.getPosition(), paddingInPixels);
    }
        
    /**
     * The highest-priority lock pauses compass rotates during the 200 ms pan. The shared callback
     * releases it in onFinish while rotation mode is on, and in onCancel.
     */
    @Override
    public void changeRotateModeCenterPoint(EZLatLng targetLatLng) {
        mMapRotateStatus.setIsHighestPriorityAnimationLock(true);
        sLog.d("into mAMap changeRotateModeCenterPoint setIsHighestPriorityAnimationLock=[" + mMapRotateStatus.isHighestPriorityAnimationLock() + "]");
        
        // mRotateLatLng is also the pivot that later rotate calls use, so it is updated before the
        // pan starts.
        setRotateModeCenterPoint(targetLatLng);
        sLog.d("into mAMap changeRotateModeCenterPoint setRotateModeCenterPoint=[" + mRotateLatLng.toString() + "]");
        
        // Keeps zoom, bearing and tilt, so only the center shifts.
        CameraPosition changePointCameraPosition = new CameraPosition.Builder()
                                                   .zoom(getCurrentZoom())
                                                   .target(mRotateLatLng)
                                                   .bearing(mAMap.getCameraPosition().bearing)
                                                   .tilt(mAMap.getCameraPosition().tilt)
                                                   .build();
        
        sLog.d("into mAMap changeRotateModeCenterPoint prepare move to new point");
        long duration = 200;
        mAMap.animateCamera(CameraUpdateFactory.newCameraPosition(changePointCameraPosition),
                duration, mRotateAnimationCancelableCallback);
    }
    
    @Override
    public void changeRotateModeCenterPoint(EZMarker targetMarker) {
        this.setRotateModeCenterPoint(targetMarker);
    }
    
    private void setRotateModeCenterPoint (EZLatLng targetLatLng) {
        mRotateLatLng = new LatLng(targetLatLng.lat, targetLatLng.lng);
    }

    private void setRotateModeCenterPoint (EZMarker targetMarker) {
        mRotateLatLng = new LatLng(targetMarker.getPosition().lat, targetMarker.getPosition().lng);
    }
    
    @Override
    public void closeRotateMode(){
        if(mAMapAdapterRotateNext == null){
            mAMapAdapterRotateNext = new CloseRotateMode();
            mAMapAdapterRotateNext.exec();
        }else{
            mAMapAdapterRotateNext.setRotateNext(new CloseRotateMode());
        }
    }
    
    @Override
    public void closeRotateMode(boolean isMoveTo, final EZLatLng targetLatLng) {
        if(mAMapAdapterRotateNext == null){
            mAMapAdapterRotateNext = new CloseRotateMode(isMoveTo, targetLatLng);
            mAMapAdapterRotateNext.exec();
        }else{
            mAMapAdapterRotateNext.setRotateNext(new CloseRotateMode(isMoveTo, targetLatLng));
        }
    }
    

    /**
     * 取坐標北方角度
     * @param northDegree 北方角度
     * @return 坐標旋轉角度
     */
    private float getMarkerRotateNorthDegree(float northDegree) {
        float bearing = mAMap.getCameraPosition().bearing;
        // Adds the camera bearing so a UI marker makes up for the map's rotation; heading 30 with
        // bearing 90 gives 120, and the sum is not wrapped to 0–360.
        return northDegree + bearing;
    }
    
    /**
     * Creates the listener lazily and caches it, so every later call returns the same instance and
     * register and unregister always act on one object.
     */
    private CompassListener getMapCompassListener() {
        CompassListener mMapCompassListener;
        if(this.mMapCompassListener != null ){
            mMapCompassListener = this.mMapCompassListener;
        }else {
            mMapCompassListener = new CompassListener(){
                @Override
                public void onSensorChanged(float northDegree) {
                    // The camera turns only in rotation mode and only when no lock is set:
                    // rotation zoom, first-rotate process, highest priority or pinch. The UI
                    // listener gets every reading regardless.
                    if(AMapMapAdapter.this.mMapRotateStatus.isRotationMode()){
                        if(AMapMapAdapter.this.mMapCompassListener != null && 
                           !AMapMapAdapter.this.mMapRotateStatus.isRotationZoomRunning() &&  !AMapMapAdapter.this.mMapRotateStatus.isProcessLock() && !AMapMapAdapter.this.mMapRotateStatus.isHighestPriorityAnimationLock()
                           && !AMapMapAdapter.this.mMapRotateStatus.isGestureZoomControlLock()){
                            // The raw heading becomes the camera bearing.
                            rotate(northDegree);
                        }
                    }
                    if(mUICompassListener != null){
                        mUICompassListener.onSensorChanged(getMarkerRotateNorthDegree(northDegree));
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    if(mUICompassListener != null){
                        mUICompassListener.onAccuracyChanged(sensor, accuracy);
                    }
                    
                    if(AMapMapAdapter.this.mMapRotateStatus.isRotationMode()){
                        if(AMapMapAdapter.this.mMapCompassListener != null){
                        }
                    }
                }           
            };
            this.mMapCompassListener = mMapCompassListener;
        }
        return mMapCompassListener;
    }

    /**
     * Runs from onMapLoaded. It turns off the SDK compass and zoom controls whatever the creation
     * options asked for, and keeps pinch zoom on.
     */
    private void initCompassManager() {
        if(this.mMapCompassListener == null){
            getMapCompassListener();
        }

        mAMap.getUiSettings().setCompassEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setZoomGesturesEnabled(true);
        
        // Serves two flows. Outside rotation mode, onFinish repeats the rotate to north and then
        // does the optional pan to the target. Inside rotation mode, it releases the first-rotate
        // process lock and the highest-priority lock.
        mRotateAnimationCancelableCallback = new AMap.CancelableCallback() {          
            @Override
            public void onFinish() {
                sLog.d("into AMapMapAdapter rotate CancelableCallback onFinish()");
                if(!AMapMapAdapter.this.isRotateMode()){
                    sLog.d("into AMapAdapter closeRotaeMode rotate(0) onFinish() isRotateMode=["+ AMapMapAdapter.this.isRotateMode() +"]");
                    
                    // Any bearing other than exactly 0 triggers another rotate(0), whose finish
                    // comes back here, so the loop ends only once the camera reports 0.
                    if (AMapMapAdapter.this.mAMap.getCameraPosition().bearing != AMapMapAdapter.MAP_DEFAULT_BEARING) {
                        sLog.d("into AMapAdapter closeRotaeMode rotate(0) onFinish() redo rotate(0),cureentBearing=[" + AMapMapAdapter.this.mAMap.getCameraPosition().bearing + "]");
                        rotate(AMapMapAdapter.MAP_DEFAULT_BEARING);
                    } else {
                        sLog.d("into AMapAdapter closeRotaeMode rotate(0) onFinish(), do moveToTarget");
                        if (mMapRotateStatus.isCloseRotateMoveTo() && mRotateTargetEZLatLng != null) {
                            // moveTo converts the target to GCJ02. The flag and the target are
                            // cleared only on finish, so a cancelled pan leaves them set.
                            moveTo(mRotateTargetEZLatLng, getCurrentZoom(), 350, new CancelableListener(){
                                  @Override
                                  public void onFinish() {
                                      mRotateTargetEZLatLng = null;
                                      mMapRotateStatus.setIsCloseRotateMoveTo(false);
                                  }
                    
                                  @Override
                                  public void onCancel() {
                                  }
                            });
                        }
                    }
                } else {
                    // Releases the process lock that the first rotate set, so the compass listener
                    // resumes turning the camera.
                    if(mMapRotateStatus.isFirstRotate() && mMapRotateStatus.isProcessLock()){
                        mMapRotateStatus.setIsFirstRotate(false);
                        mMapRotateStatus.setIsProcessLock(false);
                    }
                    
                    sLog.d("into mAMap changeRotateModeCenterPoint final onFinish");
                    if(mMapRotateStatus.isHighestPriorityAnimationLock()){
                        sLog.d("into mAMap changeRotateModeCenterPoint setIsHighestPriorityAnimationLock=["+ mMapRotateStatus.isHighestPriorityAnimationLock() +"]");
                        mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
                    }
                }
            }
    
            @Override
            public void onCancel() {
                sLog.d("into AMapMapAdapter rotate CancelableCallback onCancel()");
                if(mMapRotateStatus.isFirstRotate() && mMapRotateStatus.isProcessLock()){
                    mMapRotateStatus.setIsFirstRotate(false);
                    mMapRotateStatus.setIsProcessLock(false);
                }         
                if(mMapRotateStatus.isHighestPriorityAnimationLock()){
                    mMapRotateStatus.setIsHighestPriorityAnimationLock(false);
                }
            }                   
        };
        
        // The manager is kept across reloads rather than recreated.
        if(null == mCompassManager){
            mCompassManager = new CompassManager(this.getActivity());
        }

        // Starts the sensor here only when something already needs it: a UI listener set earlier,
        // or rotation mode being on.
        if(!mCompassManager.isCompassListenerRegisted() && (mUICompassListener != null || mMapRotateStatus.isRotationMode()) 
                        )
        {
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
     * The first rotate after rotation mode opens sets the process lock, so it animates over 350 ms
     * and the compass listener skips readings until the callback clears the lock. Later rotates
     * move the camera at once on each reading. Closing always animates, because the mode is
     * already off.
     */
    private void rotate(float bearing) {
        if(mMapRotateStatus.isFirstRotate()){
            mMapRotateStatus.setIsProcessLock(true);
        }
        
        // Pivots on mRotateLatLng with the current zoom and tilt, so only the bearing changes.
        mRotateCameraPosition = new CameraPosition.Builder()
            .zoom(getCurrentZoom())
            .target(mRotateLatLng)
            .bearing(bearing)
            .tilt(mAMap.getCameraPosition().tilt)
            .build();
        
        if(AMapMapAdapter.this.isRotateMode() && !AMapMapAdapter.this.mMapRotateStatus.isProcessLock()){
            mAMap.moveCamera(CameraUpdateFactory.newCameraPosition(mRotateCameraPosition));
            if(mMapRotateStatus.isFirstRotate() && mMapRotateStatus.isProcessLock()){
                mMapRotateStatus.setIsFirstRotate(false);
                mMapRotateStatus.setIsProcessLock(false);
            }
        }else{
            long duration = 350;
            mAMap.animateCamera(CameraUpdateFactory.newCameraPosition(mRotateCameraPosition), duration, mRotateAnimationCancelableCallback);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom, int screenWidth, int screenHeight) {
      Point point = new Point(toScreenLocation(getCenterPosition()));

      int offSetX = point.x;
      int offSetY = point.y;
 
      offSetX = offSetX + left/2;
      offSetX = offSetX - right/2;
      if(offSetX > screenWidth){
          offSetX = screenWidth;
      }
      if(offSetX < 0){
          offSetX = 0;
      }
      
      offSetY = offSetY + top/2;
      offSetY = offSetY - bottom/2;
      if(offSetY > screenHeight){
          offSetY = screenHeight;
      }
      if(offSetY < 0){
          offSetY = 0;
      }

      mAMap.setPointToCenter(offSetX, offSetY);
    }
    
    private ArrayList<EZLatLng> getTargetLatLngMirrorVirtualLatLngs(EZLatLng centerEZLatLng, EZLatLng targetEZLatLng){
        float bearing = mAMap.getCameraPosition().bearing;

        ArrayList<EZLatLng> ary = new ArrayList<EZLatLng>();
        
        // Offsetting by √2 times the distance at 45° puts the virtual point about that distance
        // north and east of the center; for example, 1000 m gives about 1414 m, so fitted bounds
        // reach the target's range both ways.
        double distance = Math.sqrt(2)*SphericalUtil.computeDistanceBetween(centerEZLatLng, targetEZLatLng);
        EZLatLng vAEZLatLng = SphericalUtil.computeOffset(centerEZLatLng, distance, 45d);
        // CompassUtils supplies the counterpart point from the center and the first virtual point,
        // and both are added with the center for moveTo to fit.
        EZLatLng vBEZLatLng = CompassUtils.getMirrorVirtualLatLng(centerEZLatLng, vAEZLatLng);
        ary.add(centerEZLatLng);
        ary.add(vAEZLatLng);
        ary.add(vBEZLatLng);
        
        return ary;
    }

    /**
     * One step in the chain of rotation requests. exec does the work and calls doNext when done;
     * there is a single queued slot, so only the latest request made during a step survives.
     */
    private abstract class AMapAdapterRotateNext {
        private AMapAdapterRotateNext mRotateNext;
  
        public void setRotateNext(AMapAdapterRotateNext next){
            this.mRotateNext = next;          
        }
        
        public abstract void exec();      
  
        /**
         * Makes the queued step current and runs it, or clears mAMapAdapterRotateNext so that the
         * next request runs immediately.
         */
        public void doNext(){
            if(mRotateNext != null){
                mAMapAdapterRotateNext = mRotateNext;
                mRotateNext.exec();
            }else{
                mAMapAdapterRotateNext = null;
            }
        }
    } 
  
    /**
     * Turns rotation mode on immediately and disables rotate and scroll gestures, so only the
     * compass turns the map and the center stays put. It then starts the sensor and continues the
     * chain synchronously.
     */
    private class OpenRotateMode extends AMapAdapterRotateNext{
        private EZLatLng mEZLatLng;
      
        public OpenRotateMode(EZLatLng currentEZLatLng) {
            this.mEZLatLng = currentEZLatLng;
        }
      
        @Override
        public void exec(){        
            setRotateModeCenterPoint(mEZLatLng);
            AMapMapAdapter.this.mMapRotateStatus.setIsRotationMode(true);
            AMapMapAdapter.this.mMapRotateStatus.setIsFirstRotate(true);
  
            mAMap.getUiSettings().setRotateGesturesEnabled(false);
            mAMap.getUiSettings().setScrollGesturesEnabled(false);
            
            if(!mCompassManager.isCompassListenerRegisted()){
                mCompassManager.registerCompassListener(getMapCompassListener());
            }
  
            doNext();
        }
      
        @Override
        public String toString(){
            return "RotateNext,OpenRotateMode,mEZLatLng="+mEZLatLng;
        } 
    }
    
    /**
     * Fits the camera around the center and its virtual points over 300 ms, with the rotation-zoom
     * flag blocking compass rotates meanwhile. Rotation mode turns on at once, while gestures,
     * first-rotate and the sensor wait until the fit finishes or is cancelled; either way the
     * chain continues.
     */
    private class OpenRotateMode2 extends AMapAdapterRotateNext {
        private EZLatLng mEZLatLng;    
        private EZLatLng mTargetEZLatLng;
        private int mPadding;
      
        public OpenRotateMode2(EZLatLng currentEZLatLng, EZLatLng targetEZLatLng, int padding) {
            this.mEZLatLng = currentEZLatLng;
            this.mTargetEZLatLng = targetEZLatLng;
            this.mPadding = padding; 
        }
      
        @Override
        public void exec(){
            setRotateModeCenterPoint(mEZLatLng);
            AMapMapAdapter.this.mMapRotateStatus.setIsRotationMode(true);
            AMapMapAdapter.this.mMapRotateStatus.setIsRotationZoomRunning(true);
            sLog.d("into AMapAdapter openRotateMode start currentEZLatLng =[" + mEZLatLng +"]");
            
            ArrayList<EZLatLng> ary = getTargetLatLngMirrorVirtualLatLngs(mEZLatLng, mTargetEZLatLng);
            EZMap.CancelableListener listener = new CancelableListener(){
                @Override
                public void onFinish() {
                    sLog.d("into AMapAdapter openRotateMode CancelableListener onFinish() isRotationZoomRunning=[" + AMapMapAdapter.this.mMapRotateStatus.isRotationZoomRunning() +"]");
                    AMapMapAdapter.this.mMapRotateStatus.setIsRotationZoomRunning(false);
                    myOpenRotateMode(mEZLatLng);
                    doNext();
                }
                @Override
                public void onCancel() {
                    sLog.d("into AMapAdapter openRotateMode CancelableListener onCancel() isRotationZoomRunning=[" + AMapMapAdapter.this.mMapRotateStatus.isRotationZoomRunning() +"]");
                    AMapMapAdapter.this.mMapRotateStatus.setIsRotationZoomRunning(false);
                    myOpenRotateMode(mEZLatLng);
                    doNext();
                }
            };
  
            moveTo(ary, this.mPadding, 300, listener);
        }
        
        private void myOpenRotateMode(EZLatLng ll){
            setRotateModeCenterPoint(ll);
            AMapMapAdapter.this.mMapRotateStatus.setIsRotationMode(true);
            AMapMapAdapter.this.mMapRotateStatus.setIsFirstRotate(true);
  
            mAMap.getUiSettings().setRotateGesturesEnabled(false);
            mAMap.getUiSettings().setScrollGesturesEnabled(false);
            
            if(!mCompassManager.isCompassListenerRegisted()){
                mCompassManager.registerCompassListener(getMapCompassListener());
            }  
        }
        
        @Override
        public String toString(){
            return "RotateNext,OpenRotateMode2,mEZLatLng="+mEZLatLng;
        }
    }
  
    /**
     * The no-argument form leaves the move-to flag and the target as they were.
     */
    private class CloseRotateMode extends AMapAdapterRotateNext {
        private Boolean mIsMoveTo;
        private EZLatLng mTargetLatLng;
        
        public CloseRotateMode() {
          super();
        }
      
        public CloseRotateMode(Boolean isMoveTo, EZLatLng targetLatLng) {
          super();
          this.mIsMoveTo = isMoveTo;
          this.mTargetLatLng = targetLatLng;
        }
  
        @Override
        public void exec(){
            // Null means the caller gave no choice, so a flag set by an earlier close is left
            // alone.
            if(mIsMoveTo != null){
                mMapRotateStatus.setIsCloseRotateMoveTo(mIsMoveTo);
            }
            
            if(mTargetLatLng != null){
                mRotateTargetEZLatLng = mTargetLatLng;
            }
  
            // The mode is switched off before rotate(north), so rotate animates with the shared
            // callback, whose off-mode branch finishes the return to north and the optional pan.
            AMapMapAdapter.this.mMapRotateStatus.setIsRotationMode(false);
            
            mAMap.getUiSettings().setRotateGesturesEnabled(true);
            mAMap.getUiSettings().setScrollGesturesEnabled(true);
            
            rotate(MAP_DEFAULT_BEARING);
            
            if(mCompassManager.isCompassListenerRegisted()){
                // The sensor keeps running while a UI listener still uses it.
                if(!AMapMapAdapter.this.isRotateMode() && mUICompassListener == null){
                    mCompassManager.unRegisterCompassListener();
                }
            }
    
            doNext();
        }
        
        @Override
        public String toString(){
            return "RotateNext,CloseRotateMode,mIsMoveTo="+mIsMoveTo;
        }
    }
}
