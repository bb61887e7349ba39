/*
 * Contract for an external navigation app the user can pick. It covers the app's display name,
 * package, download link and icon, whether it is installed, how a route URL is built from a start
 * and a destination, and how to open either the route or the download page.
 */
package tw.com.valnevel.apps.ewhere.thirdpartynavimanager;

import android.app.Activity;
import android.content.Context;

import tw.com.valnevel.apps.ezmap.EZLatLng;

public interface BaseNaviApp {

  /**
   * NaviApp compares this argument with its own package name.
   */
  public boolean isMe(String duplicateNameApp);

  public void setDisplayName(String displayName);

  public String getDisplayName();

  public String getPackageName();

  public String getDownloadUrl();

  /**
   * get the app icon resource id
   * @return the app icon resource id
   */
  public int getIconResId();

  public String getNavigationUrl(Activity activity,String sName,String dName,String dAddress, EZLatLng currentLocationLatLng, EZLatLng targetLatLng);
  public boolean isInstalled(Context context);

  public EZLatLng transformEZLatLngType(EZLatLng latLng);

  public void openAppNavigation(Activity activity,String sName,String dName,String dAddress, EZLatLng currentLocationLatLng, EZLatLng targetLatLng);

  public void openAppDownloadWebPage(Activity activity);
}
