/*
 * Reads the device position through LocationUtils and keeps the last known latitude and longitude
 * as strings in the default SharedPreferences. The constructor saves a position right away. getLat
 * and getLng ask for a fresh position on each call and fall back to the stored values when none is
 * available. They do not store the fresh position, so saveCurrentLocation must be called to update
 * the stored values.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.LocationUtils;

/**
 * 取得並儲存目前的位置
 * 
 */
public class MyLocation {

	private static EZLog mLog = EZLog.newInstance(true);
	
	private SharedPreferences mSharePreferences;
	private LocationManager mLocationManager;
	
	/**
	 * These preference keys are shared by the save and read methods, and renaming them would lose
	 * values that are already stored.
	 */
	public static String LAST_LAT = "appLastLat";
	public static String LAST_LNG = "appLastLng";
	/**
	 * 取得位置
	 * @param context
	 */
	public MyLocation(Context context) {
		mSharePreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Saving here gives the fallback getters a stored value from the first moment, when a
		// position is available.
		saveCurrentLocation();
	}
	
	/**
	 * 儲存當前的位置
	 */
	public void saveCurrentLocation() {
		Location location =  LocationUtils.getCurrentLocation(mLocationManager);
		saveLocation(location);
	}
	
	public void saveLocation(Location location) {
		// With no position, the stored values are left as they were and only a log line is
		// written.
		if(location == null) {
			mLog.d("location is null");
		}else {
			saveLocation(location.getLatitude(), location.getLongitude());
		}
	}
	
	/**
	 * 儲存位置
	 * @param lastLat
	 * @param lastLng
	 */
	public void saveLocation(double lastLat,
			  double lastLng) {
		// Values are written as text with String.valueOf and parsed back with Double.valueOf.
		// commit writes them at once, before this method returns.
		mSharePreferences.edit().putString(LAST_LAT, String.valueOf(lastLat))
								.putString(LAST_LNG, String.valueOf(lastLng))
								.commit();
	}
	
	
	/**
	 * 取得緯度，目前無法定位時回傳上次儲存的緯度
	 * @return
	 */
	public Double getLat() {
		// A fresh position wins over a stored one, and the fresh one is not saved here.
		Location location = getCurrentLocation();
		if(location !=null) {
			return location.getLatitude();
		}else {
			return getLastLat();
		}
	}

	/**
	 * 取得經度，目前無法定位時回傳上次儲存的經度
	 * @return
	 */
	public Double getLng() {
		Location location = getCurrentLocation();
		if(location !=null) {
			return location.getLongitude();
		}else {
			return getLastLng();
		}
	}
	
	/**
	 * 取得上次的位置
	 * @return
	 */
	public Double getLastLat() {
		// If nothing has been saved yet, the default "0.0" is used, so the method returns 0.0.
		String lat  = mSharePreferences.getString(LAST_LAT, "0.0");
		return Double.valueOf(lat);
	}
	
	/**
	 * 取得上次的位置
	 * @return
	 */
	public Double getLastLng() {
		String lng = mSharePreferences.getString(LAST_LNG, "0.0");
		return Double.valueOf(lng);
	}
	
	//取得目前的位置
	public Location getCurrentLocation() {
		Location location = LocationUtils.getCurrentLocation(mLocationManager);
		return location;
	}
	
}
