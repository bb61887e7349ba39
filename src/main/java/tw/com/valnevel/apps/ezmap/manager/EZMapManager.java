package tw.com.valnevel.apps.ezmap.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.WeakHashMap;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.provider.amap.AMapMapAdapter;
import tw.com.valnevel.apps.ezmap.provider.google.GoogleMapAdapter;
import tw.com.valnevel.util.EZLog;

/**
 * Chooses the map provider and puts its map into a layout. Google Maps is used where Google Play
 * services are available, AMap everywhere else.
 */
public class EZMapManager {

	public static enum Provider {
		GOOGLEMAP, AMAP
	}

	public static interface OnMapLoadedListener {
		void onMapLoaded(EZMap ezMap);
	}

	private static EZLog sLog = EZLog.newInstance(true);

	/** The listener given to load for each map that is still loaded. */
	private static final WeakHashMap<EZMap, OnMapLoadedListener> sOnMapLoadedListeners = new WeakHashMap<EZMap, OnMapLoadedListener>();

	/**
	 * Passes a map's announcement on to the listener its load was given.
	 */
	private static final OnMapLoadedListener sOnMapLoadedListener = new OnMapLoadedListener() {
		@Override
		public void onMapLoaded(EZMap ezMap) {
			OnMapLoadedListener listener;
			synchronized (sOnMapLoadedListeners) {
				listener = sOnMapLoadedListeners.get(ezMap);
			}
			if (listener != null) {
				listener.onMapLoaded(ezMap);
			}
		}
	};

	private EZMapManager() {
	}

	/**
	 * The map adapters announce themselves here each time their map has loaded.
	 */
	public static OnMapLoadedListener getOnMapLoadedListener() {
		return sOnMapLoadedListener;
	}

	private static Provider getProvider(Context context) {
		return GoogleMapAdapter.isSupported(context) ? Provider.GOOGLEMAP : Provider.AMAP;
	}

	/**
	 * Puts a new map into the layout containerId, replacing what it held, with the camera on
	 * latLng (or the provider's default when null). The listener is called once the map has
	 * loaded, and again each time it loads after a resume.
	 */
	public static void load(Activity activity, int containerId, OnMapLoadedListener onMapLoadedListener, EZLatLng latLng) {
		// Both providers draw mainland China in GCJ02, as their camera moves assume.
		EZLatLng target = latLng == null ? null : latLng.transform(EZLatLng.Type.GCJ02);
		EZMap ezMap;
		if (getProvider(activity) == Provider.GOOGLEMAP) {
			ezMap = GoogleMapAdapter.newInstance(target);
		} else {
			ezMap = AMapMapAdapter.newInstance(target);
		}
		sLog.d("load", ezMap.getProvider(), latLng);
		synchronized (sOnMapLoadedListeners) {
			sOnMapLoadedListeners.put(ezMap, onMapLoadedListener);
		}
		activity.getFragmentManager().beginTransaction().replace(containerId, ezMap.getFragment()).commitAllowingStateLoss();
	}

	/**
	 * Takes the map out of its layout; its listener is not called any more.
	 */
	public static void unload(Activity activity, EZMap ezMap) {
		synchronized (sOnMapLoadedListeners) {
			sOnMapLoadedListeners.remove(ezMap);
		}
		activity.getFragmentManager().beginTransaction().remove(ezMap.getFragment()).commitAllowingStateLoss();
	}

	/**
	 * A map picture of the given size in pixels centred on lat, lng, without a marker; null when it
	 * cannot be fetched. Blocks, so it must not run on the UI thread.
	 */
	public static Bitmap getStaticMap(Context context, int width, int height, double lat, double lng, float zoom) {
		if (getProvider(context) == Provider.GOOGLEMAP) {
			return GoogleMapAdapter.getStaticMap(context, width, height, lat, lng, zoom, false);
		}
		return AMapMapAdapter.getStaticMap(context, width, height, lat, lng, zoom, false);
	}

	/**
	 * Looks up the address of a point with the given provider, or with the one load would choose
	 * when provider is null. The listener is called on a worker thread.
	 */
	public static void getAddressByLocation(Context context, Provider provider, EZLatLng latLng, EZMap.OnGetAddressByLocationListener listener) {
		if (provider == null) {
			provider = getProvider(context);
		}
		if (provider == Provider.GOOGLEMAP) {
			GoogleMapAdapter.getAddressByLocation(context, latLng, listener);
		} else {
			AMapMapAdapter.getAddressByLocation(context, latLng, listener);
		}
	}
}
