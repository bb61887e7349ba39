package tw.com.valnevel.commonobject.appurlschemes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * E-Lead各App之間以UrlSchemes互相開啟
 * 
 * 機制說明:
 * 發送方以目標App的Scheme作為Intent action，並將UrlScheme放在Intent.EXTRA_TEXT，
 * 例如:tw.com.valnevel.eztalk://eztalk/session/123
 * 
 * 接收方以getUriScheme從Intent取出UrlScheme。
 */
public class AppUrlSchemes {

    /**
     * Host names form the authority part of each URL scheme and are combined with Scheme values in
     * UrlScheme.
     */
    public static class Host {
        public static final String EZTALK = "eztalk";
        public static final String ELEADRIVE = "eleadrive";
        public static final String EZREMINDER = "ezreminder";
        public static final String EWHERE = "ewhere";
        public static final String EZTRACKER = "eztracker";
        public static final String EZREMOTE = "ezremote";
        public static final String EZDMS = "ezdms";
        public static final String EZWHEEL = "ezwheel";
        public static final String EZACCOUNT = "ezaccount";
        public static final String EZNAVI = "eznavi";
    }

    /**
     * 各App的Scheme，開啟App時亦作為Intent action
     */
    public static class Scheme {
        /**
         * These strings double as Intent actions, so the target app needs an intent filter that
         * declares this action and the DEFAULT category that openAPP adds.
         */
        public static final String EZTALK = "tw.com.valnevel.eztalk";
        public static final String ELEADRIVE = "tw.com.valnevel.eleadrive";
        public static final String EZREMINDER = "tw.com.valnevel.ezreminder";
        public static final String EWHERE = "tw.com.valnevel.ewhere";
        public static final String EZTRACKER = "tw.com.valnevel.eztracker";
        public static final String EZREMOTE = "tw.com.valnevel.ezremote";
        public static final String EZDMS = "tw.com.valnevel.ezdms";
        public static final String EZWHEEL = "tw.com.valnevel.ezwheel";
        public static final String EZACCOUNT = "tw.com.valnevel.ezaccount";
        public static final String EZNAVI = "tw.com.valnevel.eznavi";
    }

    /**
     * 各app之packageName
     */
    public static class AppPackageName {
        /**
         * canOpen looks packages up by these names; the set does not match Scheme one to one, for
         * example Scheme has no package entry for ELEADRIVE and there is no Scheme for
         * EZCLOUDMEDIA.
         */
        public static final String EZTALK = "tw.com.valnevel.apps.eztalkmessenger";
        public static final String ELEADRIVE = "tw.com.valnevel.apps.ezservice";
        public static final String EZREMINDER = "tw.com.valnevel.apps.ezreminder";
        public static final String EWHERE = "tw.com.valnevel.apps.ewhere";
        public static final String EZTRACKER = "tw.com.valnevel.apps.eztracker";
        public static final String EZNAVI_CHINA = "com.mxnavi.mxnavi";
        public static final String EZNAVI_INDONESIA = "eznavi.EzIndonesiaNavigasi";
        public static final String EZNAVI_THAILAND = "eznavi.EzThailandHere";
        public static final String EZREMOTE = "tw.com.valnevel.apps.hudremote";
        public static final String EZCLOUDMEDIA = "tw.com.valnevel.apps.cloudmedia";
        public static final String EZDMS = "tw.com.valnevel.apps.ezdms";
    }

    /**
     * 各app之URL Schemes，格式為 scheme://${Host}/${Path}/
     */
    public static class UrlScheme {
        /**
         * Prefixes that end in "/" expect an id to be appended, e.g. appending 123 gives the path
         * /session/123; the EZREMINDER and EZTRACKER prefixes carry no path.
         */
        public static final String URL_SCHEME_TO_EZTALK_CHATROOM = Scheme.EZTALK + "://" + Host.EZTALK + "/session/";
        public static final String URL_SCHEME_TO_EZREMINDER = Scheme.EZREMINDER + "://" + Host.EZREMINDER;
        public static final String URL_SCHEME_TO_EZTRACKER = Scheme.EZTRACKER + "://" + Host.EZTRACKER;
        public static final String URL_SCHEME_TO_EZTRACKER_TRACE_GROUP = Scheme.EZTRACKER + "://" + Host.EZTRACKER
                + "/" + Path.GROUP + "/";
        public static final String URL_SCHEME_TO_EWHERE_TOGO = Scheme.EWHERE + "://" + Host.EWHERE + "/" + Path.TOGO
                + "/";

        public static final String URL_SCHEME_TO_EWHERE_PLACE_DETAIL = Scheme.EWHERE + "://" + Host.EWHERE + "/"
                + Path.PLACE + "/";

    }

    public static class Path {
        public static final String PLACE = "place";
        public static final String TOGO = "togo";
        public static final String GROUP = "group";
    }

    /**
     * 開啟eztalk,在開啟前會檢查是否有安裝. 成功開啟EZTalk回傳true
     * e.g.openEZTalk(context,"tw
     * .com.valnevel.eztalk://eztalk/session/123", null);
     * 
     * @param srcContext
     * @param url
     * @param minVersionCodeCheck urlscheme支援對象最低版本
     */
    public static boolean openEZTalk(final Context srcContext, final String url, Integer minVersionCodeCheck) {
        // Returns false without starting anything when the package is missing or its versionCode
        // is below minVersionCodeCheck.
        if (canOpenEZTalk(srcContext, minVersionCodeCheck)) {
            return AppUrlSchemes.openAPP(srcContext, Scheme.EZTALK, url);
        } else {
            return false;
        }
    }

    /**
     * No install check: the result is false only when startActivity throws, such as when no
     * activity handles the action.
     */
    public static boolean openEZTalkNonCheckInstalled(final Context srcContext, final String url) {
        return AppUrlSchemes.openAPP(srcContext, Scheme.EZTALK, url);
    }

    /**
     * 開啟ewhere,在開啟前會檢查是否有安裝. 成功開啟eWhere回傳true
     * 
     * @param srcContext
     * @param url 例如eWhere支援tw.com.valnevel.ewhere://ewhere/place/123
     * @param minVersionCodeCheck urlscheme支援對象最低版本
     */
    public static boolean openEWhere(final Context srcContext, final String url, Integer minVersionCodeCheck) {
        // Same flow as openEZTalk, but the check goes through canOpen with the EWHERE package name
        // directly.
        if (canOpen(srcContext, AppPackageName.EWHERE, minVersionCodeCheck)) {
            return AppUrlSchemes.openAPP(srcContext, Scheme.EWHERE, url);
        } else {
            return false;
        }
    }

    public static boolean openEWhereNonCheckInstalled(final Context srcContext, final String url) {
        return AppUrlSchemes.openAPP(srcContext, Scheme.EWHERE, url);
    }

    /**
     * 開啟eztracker,在開啟前會檢查是否有安裝. 成功開啟ezTracker回傳true
     * 
     * @param srcContext
     * @param url
     * @param minVersionCodeCheck urlscheme支援對象最低版本
     */
    public static boolean openEZTracker(final Context srcContext, final String url, Integer minVersionCodeCheck) {
        if (canOpen(srcContext, AppPackageName.EZTRACKER, minVersionCodeCheck)) {
            return AppUrlSchemes.openAPP(srcContext, Scheme.EZTRACKER, url);
        } else {
            return false;
        }
    }

    public static boolean openEZTrackerNonCheckInstalled(final Context srcContext, final String url) {
        return AppUrlSchemes.openAPP(srcContext, Scheme.EZTRACKER, url);
    }

    /**
     * 取得urlScheme用來作相對應對應的程式處理
     * 
     * @param intent
     * @return 無urlScheme時為null
     */
    public static Uri getUriScheme(Intent intent) {
        // Returns null when the Intent is null, lacks EXTRA_TEXT, or carries an empty string;
        // Uri.parse does not validate, so any non-empty text yields a Uri.
        Uri uriScheme = null;
        if (intent != null && intent.hasExtra(Intent.EXTRA_TEXT)) {
            String scheme = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(scheme)) {
                uriScheme = Uri.parse(scheme);
            }
        }
        return uriScheme;
    }

    /**
     * Builds an implicit Intent whose action selects the target app and whose EXTRA_TEXT carries
     * the URL. True only means startActivity returned without throwing, not that the target
     * accepted the URL; any exception is printed and reported as false.
     */
    public static boolean openAPP(final Context context, final String action, final String url) {
        boolean isSuccessOpen = false;
        try {
            Intent intent = new Intent();

            intent.setAction(action);

            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Starting an activity from a non-Activity context such as a Service or Application
            // requires FLAG_ACTIVITY_NEW_TASK, otherwise Android throws and openAPP would return
            // false.
            if (!isActivity(context)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            isSuccessOpen = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSuccessOpen;
    }

    private static boolean isActivity(final Context context) {
        return context instanceof Activity;
    }

    /**
     * Returns null when the package is not installed; flags 0 request no extra package data.
     */
    public static PackageInfo getAppPackageInfo(final Context context, final String pkName) {
        PackageInfo pInfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            pInfo = pm.getPackageInfo(pkName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo;
    }

    /**
     * 已安裝且versionCode不低於minVersionCodeChecke（為null時不檢查版本）時回傳true，除此之外，都回傳false
     * 
     * @param context
     * @param pkName
     * @param minVersionCodeChecke
     */
    public static boolean canOpen(final Context context, final String pkName, Integer minVersionCodeChecke) {
        // Examples: not installed gives false; installed with a null minimum gives true;
        // versionCode 5 against minimum 7 gives false; 7 against 7 gives true.
        boolean isYes = true;
        PackageInfo packageInfo = getAppPackageInfo(context, pkName);
        if (packageInfo != null) {
            if (minVersionCodeChecke != null) {
                isYes = packageInfo.versionCode >= minVersionCodeChecke;
            }
        } else {
            isYes = false;
        }
        return isYes;

    }

    /**
     * Shorthand for canOpen with the EZTALK package name.
     */
    public static boolean canOpenEZTalk(final Context context, Integer minVersionCodeCheck) {
        return canOpen(context, AppPackageName.EZTALK, minVersionCodeCheck);

    }

}
