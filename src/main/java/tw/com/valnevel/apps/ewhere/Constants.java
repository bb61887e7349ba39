/*
 * Shared configuration for the app: preference keys, intent extras and actions, server and asset
 * URLs, timeouts, length limits and map settings, plus helpers that build locale-specific terms
 * and privacy links. Most values are static final, but several, such as the default language and
 * country, the keyword ids, the action strings, package names, WAIT_SEC, FAIL_COUNT_DEFAULT and
 * the sequence values, are plain static fields that any code can reassign at runtime.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;

import java.util.Locale;

public class Constants {
  public static String DEFAULT_LANGUAGE = "zh-TW";
  public static String DEFAULT_COUNTRY = "TW";
  public static final String PREF_USER_ID = "pref_user_id";
  public static final String PREF_SESSION = "pref_session";
  public static final String PREF_SESSION_EXPIRES = "pref_session_expires";
  public static final String PREF_LOCALE_LANGUAGE = "pref_locale_lang";
  public static final String PREF_LOCALE_COUNTRY = "pref_locale_country";
  public static final String PREF_USER_EMAIL = "pref_user_email";
  public static final String PREF_USER_ADDRESS = "pref_user_address";
  public static final String PREF_USER_NAME = "pref_user_name";
  public static final String PREF_USER_PHONE = "pref_user_phone";
  public static final String PREF_USER_ICON = "pref_user_icon";
  public static final String PREF_SYNC_RECEIVED_ONCE = "pref_sync_received_once";
  public static final String PREF_USER_UPDATED = "pref_user_updated";  
  public static final String PREF_NOTIFICATION = "pref_notification";
  public static final String PREF_AUTO_SEND_TO_HEADUNIT = "pref_auto_send_to_headunit";
  
  public static final String TERMS_URL = "http://www.vendor-docs.example/doc/terms-of-services/e-where";
  public static final String PRIVACY_URL = "http://www.vendor-docs.example/doc/privacy/e-where";
  
  public static int CATAGORY_ID_KEYWORD = 0;
  public static int PLACE_SID_KEYWORD = -1;

  public static String getTermsUrl(Context context) {
    // Example: a Taiwan locale gives "zh_TW" from getSystemLanuage, which becomes "zh-TW" and is
    // appended after a slash; one underscore is all these codes contain.
    return TERMS_URL + "/" + getSystemLanuage(context).replaceFirst("_", "-");
  }
  public static String getPrivcyUrl(Context context) {
    return PRIVACY_URL + "/" + getSystemLanuage(context).replaceFirst("_", "-");
  }
  
  /**
   * Only the country decides: CN gives "zh_CN", TW gives "zh_TW", any other country gives "en"; a
   * device set to English in Taiwan still gets "zh_TW".
   */
  public static String getSystemLanuage(Context context) {
    String language;
    Locale locale = context.getResources().getConfiguration().locale;
    if (Locale.CHINA.getCountry().equals(locale.getCountry())) {
      language = Locale.CHINA.toString();
    } else if (Locale.TAIWAN.getCountry().equals(locale.getCountry())) {
      language = Locale.TAIWAN.toString();
    } else {
      language = Locale.ENGLISH.toString();
    }
    return language;
  }
  
  public static final String DOMAIN_NAME = "dev.placeshare.example";
  /**
   * The endpoint strings below are concatenated from this base when the class is initialised, so
   * changing DOMAIN_NAME moves all of them.
   */
  public static final String BASE_URL = "http://" + Constants.DOMAIN_NAME;
  public static final String URL_CREATE_PLACE = BASE_URL + "/api/place/create";
  public static final String URL_LOGIN = BASE_URL + "/api/user/login";
  public static final String URL_LOGOUT = BASE_URL + "/api/user/logout";
  /**
   * Pages bundled in the app's assets folder rather than fetched from the server.
   */
  public static final String URL_MAP = "file:///android_asset/www/map.html";
  public static final String URL_PREVIEW_MAP = "file:///android_asset/www/preview_map.html";
  public static final String URL_UPDATE_SETTINGS = BASE_URL + "/api/user/update-settings";

  public static final String URL_PLACE_LIST = BASE_URL + "/api/place/list";
  public static final String URL_SHARE = BASE_URL + "/api/place/share";

  public static final String URL_MAP_IMAGE_API = "http://maps.googleapis.com/maps/api/staticmap";
  
  /**
   * backToFront puts the SettingsFragment class under EXTAR_INIT_FRAGMENT and a bundle holding
   * isSuccess under EXTAR_INIT_FRAGMENT_BUNDLE.
   */
  public static final String EXTAR_INIT_FRAGMENT = "init_fragment";
  public static final String EXTAR_INIT_FRAGMENT_BUNDLE = "init_fragment_bundle";
  /**
   * ChangeUserNameActivity reads the caller's class name in backToFront and pre-fills its field
   * from the old name.
   */
  public static final String KEY_CALLER_CLASS_NAME = "caller_class_name";
  public static final String KEY_SET_OLD_NAME = "old_name";
  
  /**
   * Passed to createProgressDialog by ChangeUserNameActivity; the unit is whatever that dialog
   * class uses.
   */
  public static final int LOADING_TIMEOUT = 10;
  public static final int LOGIN_TIMEOUT = 30;
  public static final int LOGOUT_TIMEOUT = 3;
  
  public static final int UPLOAD_IMAGE_WIDTH = 800;
  public static final int UPLOAD_IMAGE_HEIGHT = 800;

  public static final boolean WAIT_LOGIN_SYNC = false;
  public static final String USER_AGENT = "EWhereAPI";

  public static final int TYPE_GROUP = 0;
  public static final int TYPE_CONTACT = 1;
  public static final int TYPE_PHONECONTACT = 2;
  public static final int TYPE_INPUT_EMAIL =9;
  public static final String KEY_GROUP_SID = "user_id";
  public static final String KEY_PHONE_CONTACT_NAME = "name";
  public static final String KEY_PHONE_CONTACT_EMAIL = "email";
  public static final String KEY_PHONE_CONTACT_IMAGENUMBER = "image_number";
  public static final String KEY_INPUT_MAIL = "email";
  public static final String KEY_INPUT_MAILL_INDEX = "index";

  public static final int TYPE_MOVE_IN = 0;
  public static final int TYPE_MOVE_OUT = 1;
  public static final String PLACE_DETAIL_KEY_VALUE_CID = "place_cid";
  public enum ContactsCategory {
    NONE, NEW_FRIENDS, GROUP,
    FRIENDS, MOBILE_CONTACTS
  }

  /**
   * Evaluates to 300000.
   */
  public static int WAIT_SEC = 300 * 1000;

  public static String ACTION_PLACESHARE_SERVERPUSH = "tw.com.valnevel.apps.ewhere.intent.action.PLACESHARE_SERVERPUSH"; 

  /** 送出place分享的action */
  public static String ACTION_SEND_PLACESHARE = "tw.com.valnevel.apps.connection.intent.action.SEND_PLACESHARE";
  
  /** 送出單一place的action */
  public static String ACTION_SEND_PLACE = "tw.com.valnevel.apps.connection.intent.action.SEND_PLACE";
  
  public static String ACTION_TOGO = "tw.com.valnevel.apps.ewhere.intent.action.TOGO";
  public static String EXTRA_CATEGORY_SID = "tw.com.valnevel.apps.ewhere.intent.extra.CATEGORY_SID";
  
  public static long SEQUENCE_DIFFERENCE = 4294967295L;
  public static long SEQUENCE_MAX_VALUE = Long.MAX_VALUE;
  
  /** ezservice 版本號 */
  public static int VERSIONCODE_EZSERVICE = 65;
  
  /** ezservice package name */
  public static String PACKAGENAME_EZSERVICE = "tw.com.valnevel.apps.ezservice";
  
  /** e-where  package name */
  public static String PACKAGENAME_EWHERE = "tw.com.valnevel.apps.ewhere";
  
  public static String CLASSNAME_EZSERVICE = "tw.com.valnevel.apps.ezservice.EZService";
  
  public static int FAIL_COUNT_DEFAULT = 2;
  
  public static final String BT_SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
  
  public static final String KEY_PACKAGENAME = "packageName";
  public static final String KEY_IS_FINDMYCAR_ROTATE_MODE = "is_find_my_car_rotate_mode";
  public static final String KEY_PACKAGENAME_EZTALK_SHARELOCATIONFRAGMENTACTIVITY = 
      "tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity";
  
  public static final String IS_MAIN_INSTRUCTION_CLICKED = "isMainInstructionClicked";
  public static final String IS_FILTER_MESSAGE_CLICKED = "isFilterMsgClicked";
  public static final String IS_FILTER_TIP_CLICKED = "isFilterTipClicked";
  
  public static final String PLACES_MOVE_IN_TAG = "movein";
  public static final String PLACES_MOVE_OUT_TAG = "moveout";
  
  /**
   * Evaluate to 20000 and 1000.
   */
  public static final long MAX_REC_TIME = 20 * 1000;
  public static final long MIN_REC_TIME = 1 * 1000;
  public static final int PASSWORD_LENGTH_MAX_LIMIT = 20;
  public static final int PASSWORD_LENGTH_MIN_LIMIT = 6;

//Map
  public static final float MAP_CAMERA_ZOOM_DEFAULT = 16.8f;
  public static final float MAP_POLYLINE_WIDTH = 10.0f;
  
  public static final int ADD_CONTACT = 2000;
  public static final int ADD_CONTACT_OK = 2001;
  /**
   * Inclusive bounds checked by updateName against calculateLength: names of 2 to 40 characters
   * are sent, while 1 or 41 are rejected without a request.
   */
  public static final int USER_NAME_MIN_LIMIT = 2;
  public static final int USER_NAME_MAX_LIMIT = 40;
}
