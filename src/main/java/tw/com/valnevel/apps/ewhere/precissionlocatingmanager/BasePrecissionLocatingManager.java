/*
 * Declares the contract for a precise-positioning component. Callers set the time limit, detection
 * period and validity window, check which location providers are enabled, start or interrupt
 * locating, and read the result as an EZLatLng. It also takes activity lifecycle calls and exposes
 * a PrecissionLocatingStatus.
 */
package tw.com.valnevel.apps.ewhere.precissionlocatingmanager;

import tw.com.valnevel.apps.ezmap.EZLatLng;

public interface BasePrecissionLocatingManager {
	public abstract void setLocatingTimeLimitSeconds( long pLocatingTimeLimitSeconds);
	public abstract void setDetectionTimeIntervalSecondMills( long pDetectionTimeIntervalSecondMills);
	public abstract void setLocationVaildTimeIntervalSecondMills( long pLocationVaildTimeIntervalSecondMills);
	public abstract boolean isGPSEnabled();
	public abstract boolean isWifiEnabled();
	public abstract boolean isMobileEnabled();
	public abstract long getLocatingTimeLimitSeconds();
	public abstract long getLocationVaildTimeIntervalSecondMills();
	public abstract void startLocating();
	public abstract void InterrupteLocating();
	public EZLatLng getPreciseCurrentEZLatLng();
	public void onPause();
	public void onResume();
	public void onDestroy();
	public PrecissionLocatingStatus getStatus();
	public void setStatus( PrecissionLocatingStatus pStatus);
}
