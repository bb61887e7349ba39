/*
 * NaviApp that turns start and destination coordinates into a maps web URL. It opens the download
 * link with a plain VIEW intent.
 */
package tw.com.valnevel.apps.ewhere.thirdpartynavimanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tw.com.valnevel.apps.ezmap.EZLatLng;

public class GoogleMapNaviApp extends NaviApp{
  public GoogleMapNaviApp(String displayName,String packageName, String downloadUrl,int iconResId) {
    super(displayName,packageName,downloadUrl, iconResId);
  }

  @Override
  public String getNavigationUrl(Activity activity,String sName,String dName,String dAddress, EZLatLng currentLocationLatLng, EZLatLng targetLatLng) {
    // Both points go through transformEZLatLngType, WGS84 as inherited from NaviApp, before
    // formatting. For example, lat 25.03 and lng 121.56 become "25.03,121.56" in the saddr or
    // daddr parameter.
    EZLatLng currentLocation = transformEZLatLngType(currentLocationLatLng);
    EZLatLng poiLocation = transformEZLatLngType(targetLatLng);
    String sLatLng = currentLocation.lat+","+currentLocation.lng;
    String dLatLng = poiLocation.lat+","+poiLocation.lng;
    String navigationUrl = "http://maps.google.com/maps?saddr="+sLatLng+"&daddr="+dLatLng;
    return navigationUrl;
  }

  @Override
  public void openAppDownloadWebPage(Activity activity) {
    Uri uri = Uri.parse(getDownloadUrl());
    Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, uri);
    activity.startActivity(unrestrictedIntent);
  }
}
