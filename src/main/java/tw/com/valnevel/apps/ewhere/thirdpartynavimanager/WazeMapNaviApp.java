package tw.com.valnevel.apps.ewhere.thirdpartynavimanager;

import android.app.Activity;

import tw.com.valnevel.apps.ezmap.EZLatLng;

public class WazeMapNaviApp extends NaviApp {
    public WazeMapNaviApp(String displayName, String packageName, String downloadUrl, int iconResId) {
        super(displayName, packageName, downloadUrl, iconResId);
    }

    @Override
    public String getNavigationUrl(Activity activity, String sName, String dName, String dAddress, EZLatLng currentLocationLatLng,
                                   EZLatLng targetLatLng) {
        EZLatLng currentLocation = transformEZLatLngType(currentLocationLatLng);
        EZLatLng poiLocation = transformEZLatLngType(targetLatLng);

        String currentLocationString = currentLocation.lat + "," + currentLocation.lng;
        String dLatLng = poiLocation.lat + "," + poiLocation.lng;
        String navigationUrl = "waze://?ll=" + dLatLng + "&navigate=yes";
        return navigationUrl;
    }
}
