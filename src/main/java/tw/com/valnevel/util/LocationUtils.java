package tw.com.valnevel.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Location settings checks and the best last known fix.
 */
public class LocationUtils {

	private static EZLog sLog = EZLog.newInstance(true);

	private LocationUtils() {
	}

	/**
	 * @return whether the GPS location provider is turned on
	 */
	public static boolean enableGPS(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * @return whether Wi-Fi is turned on, which network location uses
	 */
	public static boolean enableWifiNetWork(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm != null && wm.isWifiEnabled();
	}

	/**
	 * @return whether location from the mobile network (the network provider) is turned on
	 */
	public static boolean enableMobileNetWork(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * The newest last known fix of all enabled providers, or null when none has one (or location
	 * access is not granted).
	 */
	public static Location getCurrentLocation(LocationManager locationManager) {
		Location best = null;
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				sLog.w("no permission for", provider, e);
				continue;
			}
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
