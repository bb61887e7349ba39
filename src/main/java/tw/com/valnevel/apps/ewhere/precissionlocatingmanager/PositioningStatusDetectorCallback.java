/*
 * Base callback whose two hooks, one for a new position and one for an invalid position, only log
 * that they are not implemented; subclasses override the ones they need.
 */
package tw.com.valnevel.apps.ewhere.precissionlocatingmanager;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.util.EZLog;

/**
 * 此class為方便去override來實作instantiations用
 * 僅提供基本實作
 *
 */
public class PositioningStatusDetectorCallback{
	/**
	 * One static logger is shared by all instances and subclasses.
	 */
	protected static EZLog sLog = EZLog.newInstance(true);
	public void onLocationChanged( EZLatLng currentEZLatLng) {
		sLog.d("PositioningStatusDetectorCallback, onLocationChanged("+currentEZLatLng+") 未實做");
	}
	public void onLocationInvaild() {
		sLog.d("PositioningStatusDetectorCallback, onLocationInvaild() 未實做");
	}
}
