/*
 * Listener that CurrentLocationManager calls on the UI thread for position changes and invalid
 * positions; both default bodies only write a debug log, so subclasses override what they need.
 */
package tw.com.valnevel.apps.ewhere.currentlocationmanager;

import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PositioningStatusDetectorCallback;
import tw.com.valnevel.apps.ezmap.EZLatLng;

public class UIPositioningStatusDetectorCallback extends PositioningStatusDetectorCallback {
    @Override
    public void onLocationChanged(final EZLatLng currentLatLng){
        sLog.d("UIPositioningStatusDetectorCallback, onLocationChanged("+currentLatLng+") 未實做");
    }
    @Override
    public void onLocationInvaild(){
        sLog.d("UIPositioningStatusDetectorCallback, onLocationInvaild() 未實做");
    }
}
