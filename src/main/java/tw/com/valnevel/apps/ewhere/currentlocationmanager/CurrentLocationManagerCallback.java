/*
 * Listener type for CurrentLocationManager: it adds hooks for overlay visibility and icon changes
 * to the locating events it inherits, and each default body only writes a debug log, so subclasses
 * override what they need.
 */
package tw.com.valnevel.apps.ewhere.currentlocationmanager;

import android.view.View;

import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingManagerCallback;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;

public class CurrentLocationManagerCallback extends PrecissionLocatingManagerCallback {
    public void onGPSDialogChanged(boolean isShown, View dialog){
        sLog.d("CurrentLocationManagerCallback, onGPSDialogChanged("+isShown+","+dialog+") 未實做");
    }
    public void onNetWorkDialogChanged(boolean isShown, View dialog){
        sLog.d("CurrentLocationManagerCallback, onNetWorkDialogChanged("+isShown+","+dialog+") 未實做");
    }
    public void onReloadDialogChanged(boolean isShown, View dialog){
        sLog.d("CurrentLocationManagerCallback, onReloadDialogChanged("+isShown+","+dialog+") 未實做");
    }
    public void onLocatingStatusBarChanged(boolean isShown, View statusBar){
        sLog.d("CurrentLocationManagerCallback, onLocatingStatusBarChanged("+isShown+","+statusBar+") 未實做");
    }
    /**
     * The default body calls name() on the status, so a null status throws NullPointerException
     * here.
     */
    public void onCurrentLocationButtonChanged(PrecissionLocatingStatus currentStatus, ChangeIconView currentLocationChangeIconView){
        sLog.d("CurrentLocationManagerCallback, onLocatingStatusBarChanged("+currentStatus.name()+","+currentLocationChangeIconView+") 未實做");
    }
}
