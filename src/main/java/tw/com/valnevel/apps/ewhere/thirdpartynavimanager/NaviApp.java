/*
 * Base implementation of BaseNaviApp that holds the four values given to its constructor.
 * Installation is checked through PackageManager, and coordinates are converted to WGS84.
 * openAppNavigation parses the result of getNavigationUrl into a VIEW intent limited to this app's
 * package. Here getNavigationUrl returns null; GoogleMapNaviApp overrides it to return a URL.
 */
package tw.com.valnevel.apps.ewhere.thirdpartynavimanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import tw.com.valnevel.apps.ezmap.EZLatLng;

public class NaviApp implements BaseNaviApp{
  protected String mDisplayName;
  protected String mPackageName;
  protected String mDownloadUrl;
  protected int mIconResId;
  public NaviApp(String displayName, String packageName, String downloadUrl,int iconResId) {
    mDisplayName = displayName;
    mPackageName = packageName;
    mDownloadUrl = downloadUrl;
    mIconResId = iconResId;
  }

  @Override
  public boolean isMe(String packageName) {
    // Returns false if either string is empty or null. Otherwise it is an exact, case-sensitive
    // match with the stored package.
    return !TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(mPackageName) && mPackageName.equals(packageName);
  }

  @Override
  public void setDisplayName(String displayName) {
    mDisplayName = displayName;
  }

  @Override
  public String getDisplayName() {
    return mDisplayName;
  }

  @Override
  public String getPackageName() {
    return mPackageName;
  }

  @Override
  public String getDownloadUrl() {
    return mDownloadUrl;
  }
  public int getIconResId() {
    return mIconResId;
  }


  @Override
  public String getNavigationUrl(Activity activity,String sName,String dName,String dAddress,  EZLatLng currentLocationLatLng, EZLatLng targetLatLng) {
    return null;
  }

  @Override
  public boolean isInstalled(Context context) {
    // Stays false when the context or package is null.
    boolean isInstalled = false;
    if(context!=null && mPackageName != null){
      PackageManager pm = context.getPackageManager();
      try {
        // A NameNotFoundException means the package is not installed, so catching it leaves the
        // result false.
        ApplicationInfo appinfo = pm.getApplicationInfo(mPackageName, PackageManager.GET_META_DATA);
        if (appinfo != null) {
          isInstalled = true;
        }
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    }
    return isInstalled;
  }

  @Override
  public EZLatLng transformEZLatLngType(EZLatLng latLng) {
    // Delegates to EZLatLng.transform and returns its result, a point of the WGS84 type.
    return latLng.transform(EZLatLng.Type.WGS84);
  }


  /**
   * start a navigation to a target in a third party navigation application
   * @param activity
   * @param sName
   * @param dName
   * @param dAddress
   * @param currentLocationLatLng
   * @param targetLatLng
   */
  public void openAppNavigation(Activity activity,String sName,String dName,String dAddress,  EZLatLng currentLocationLatLng, EZLatLng targetLatLng) {
    // start a navigation
    Uri uri = Uri.parse(getNavigationUrl(activity,sName,dName,dAddress,  currentLocationLatLng,  targetLatLng));
    // setPackage limits resolution to this app's package, so other apps that handle the same URL
    // are not offered. If that package has no matching activity, startActivity throws
    // ActivityNotFoundException.
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.setPackage(getPackageName());
    activity.startActivity(intent);
  }
  public void openAppDownloadWebPage(Activity activity){
    Uri uri = Uri.parse(getDownloadUrl());
    // The action string equals Intent.ACTION_VIEW. No package is set, so any app that can view the
    // URL, such as a browser or store, may handle it.
    Intent unrestrictedIntent = new Intent("android.intent.action.VIEW", uri);
    unrestrictedIntent.addCategory("android.intent.category.DEFAULT");
    activity.startActivity(unrestrictedIntent);
  }
}
