/*
 * Keeps the list of navigation apps on offer and the user's default choice, stored as a package
 * name in the SharedPreferences passed in. The constructor builds the list once. The default is
 * found by reading the saved package and matching it against that list, so a saved package not in
 * the list gives no default. openThirdPartyNavigation launches the route in the chosen or default
 * app when it is installed, and otherwise opens that app's download page.
 */
package tw.com.valnevel.apps.ewhere.thirdpartynavimanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.util.EZLog;

public class ThirdPartyNaviManager {

  /**
   * Preference key under which the default app's package name is saved.
   */
  public  static final  String DEFAULT_NVAI_APP_KEY_VALUE = "default_navi_app_key_value";

  public static final String GOOGLEMAP_PACKAGENAME  = "com.google.android.apps.maps";
  public static final String GOOGLEMAP_DOWNLOAD_URL = "https://play.google.com/store/apps/details?id="+ GOOGLEMAP_PACKAGENAME;
  public static final String WAZEMAP_PACKAGENAME    = "com.waze";
  public static final String WAZE_DOWNLOAD_URL      = "https://play.google.com/store/apps/details?id="+ WAZEMAP_PACKAGENAME;
  public static final String AMAP_PACKAGENAME       = "com.autonavi.minimap";
  public static final String AMAP_DOWNLOAD_URL      = "http://www.autonavi.com/";
  private Context mContext;
  private ArrayList<BaseNaviApp> mNaviApps;
  private SharedPreferences mSharedPreferences;

  public ThirdPartyNaviManager(Context context, SharedPreferences sharedPreferences) {
    mContext = context;
    mSharedPreferences = sharedPreferences;
    init(context);
  }

  /**
   * Display names come from string resources. The insertion order here is the order getNaviApps
   * returns and the order the lookup scans.
   */
  private void init(Context context) {
    mNaviApps = new ArrayList<>();
      mNaviApps.add(new GoogleMapNaviApp(context.getString(R.string.googlemap_display_name), GOOGLEMAP_PACKAGENAME, GOOGLEMAP_DOWNLOAD_URL, R.drawable.img_logo_google_map));
      mNaviApps.add(new GoogleMapNaviApp(context.getString(R.string.wazemap_display_name), WAZEMAP_PACKAGENAME, WAZE_DOWNLOAD_URL,R.drawable.img_logo_waze));
  }


  /**
   * Returns the manager's own list, not a copy, so a caller that modifies it changes what later
   * lookups see.
   */
  public ArrayList<BaseNaviApp> getNaviApps() {
    EZLog.dd("getNaviApps  mNaviApps  ["+mNaviApps+"]");
    return mNaviApps;
  }

  public void setDefaultNaviApp(BaseNaviApp naviApp){
    if(naviApp!=null){
      // commit writes synchronously and its success result is ignored. A null app leaves the saved
      // default unchanged.
      getSharedPreferences().edit().putString(DEFAULT_NVAI_APP_KEY_VALUE, naviApp.getPackageName()).commit();
    }
  }

  public BaseNaviApp getDefaultNaviApp(){
    BaseNaviApp naviApp = null;
    // A missing key gives null, and both null and empty skip the lookup, so the result is null.
    String packageName  = getSharedPreferences().getString(DEFAULT_NVAI_APP_KEY_VALUE, null);
    if(!TextUtils.isEmpty(packageName)){
      naviApp = getNaviAppByPackageName(packageName);
    }
    return naviApp;
  }

  public BaseNaviApp getNaviAppByPackageName(String packageName) {
    if(!TextUtils.isEmpty(packageName)){
      // Linear scan with exact equals; the first entry whose package matches is returned.
      for (int i=0; i < mNaviApps.size();i++) {
        BaseNaviApp naviApp = mNaviApps.get(i);
        if(naviApp.getPackageName().equals(packageName)){
          return naviApp;
        }
      }
    }
    return null;
  }
  private SharedPreferences getSharedPreferences() {
    return mSharedPreferences;
  }

  /**
   * True only when a saved package exists and matches an entry in the current list.
   */
  public boolean isDefaultNaviApp(){
    return getDefaultNaviApp()!=null ;
  }

  /**
   * start the third party navigation
   * @param activity
   * @param sName // start location name
   * @param dName // target location name
   * @param dAddress // target location address
   * @param currentLocationLatLng
   * @param targetLatLng
   */
  public void openThirdPartyNavigation(Activity activity,String sName, String dName, String dAddress, EZLatLng currentLocationLatLng, EZLatLng targetLatLng) {
    // Resolves the saved default and passes it to the overload below.
    BaseNaviApp naviApp = getDefaultNaviApp();
    openThirdPartyNavigation(activity,sName,dName,dAddress, currentLocationLatLng,targetLatLng,naviApp);
  }
  public void openThirdPartyNavigation(Activity activity,String sName,String dName,String dAddress, EZLatLng currentLocationLatLng, EZLatLng targetLatLng, BaseNaviApp naviApp) {
    // The activity serves as the context for the PackageManager check. If the app is installed,
    // the route opens in it; otherwise its download page opens.
    if (naviApp.isInstalled(activity)) {
      naviApp.openAppNavigation(activity,sName,dName,dAddress, currentLocationLatLng, targetLatLng);
    } else {
      naviApp.openAppDownloadWebPage(activity);
    }
  }

}
