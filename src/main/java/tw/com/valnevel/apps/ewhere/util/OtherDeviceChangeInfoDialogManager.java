package tw.com.valnevel.apps.ewhere.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;

/**
 * 管理其它的裝置更新時 的更新訊息確認不在提醒
 * 
 */
public class OtherDeviceChangeInfoDialogManager {

	protected static EZLog sLog = EZLog.newInstance(true);
	/**
	 * if is not show mycar mobile notice
	 * 
	 */
	public static final String KEY_IS_MYCAR_LOCATION_CHANGED_DIALOG_SHOW_MOBILE = "is_mycar_location_changed_dialog_show_mobile";
	
	/**
	 * if is not show mycar avn notice
	 * 
	 */
	public static final String KEY_IS_MYCAR_LOCATION_CHANGED_DIALOG_SHOW_AVN ="is_mycar_location_changed_dialog_show_avn";
	/**
	 * if is not show togo notice
	 * 
	 */
	public static final String KEY_IS_TOGO_CHANGED_DIALOG_SHOW = "is_togo_changed_dialog_show";
	


	private Activity mActivity;
	
	private MyCarLocation mMyCarLocation;
	private JSONObject mTogoObject;

	private SharedPreferences mSharePreferences;

	
	/**
	 * 建構子
	 * @param activity
	 */
	public OtherDeviceChangeInfoDialogManager(Activity activity) {
		mActivity = activity;
		// These are the same default preferences MyLocation writes to, so keys must stay distinct.
		mSharePreferences = PreferenceManager
				.getDefaultSharedPreferences(mActivity.getApplicationContext());
	}
	
	//get value
	/**
	 * 是否提醒togo Dialog Notice
	 * @return
	 */
	public boolean isNotShowTogoNotice() {
	  return getDialogNoticeValue(KEY_IS_TOGO_CHANGED_DIALOG_SHOW);
	}

	/**
	 * 是否提醒mycar mobile Dialog Notice
	 * @return
	 */
	public boolean isNotShowMyCarMobileNotice() {
	   return getDialogNoticeValue(KEY_IS_MYCAR_LOCATION_CHANGED_DIALOG_SHOW_MOBILE);
	}
	
	/**
	 * 是否提醒mycar avn Dialog Notice
	 * @return
	 */
	public boolean isNotShowMyCarAVNNotice() {
		return getDialogNoticeValue(KEY_IS_MYCAR_LOCATION_CHANGED_DIALOG_SHOW_AVN);
	}
	
	//set value
	
	/**
	 * set Togo Dialog Notice
	 * @param isNotShow
	 */
	public void setIsNotShowTogoNotice(boolean isNotShow) {
		setDialogNoticeValue(KEY_IS_TOGO_CHANGED_DIALOG_SHOW, isNotShow);
	}

	/**
	 * set Mycar Mobile Dialog Notice
	 * @param isNotShow
	 */
	public void setIsNotShowMyCarMobileNotice(boolean isNotShow) {
		setDialogNoticeValue(KEY_IS_MYCAR_LOCATION_CHANGED_DIALOG_SHOW_MOBILE, isNotShow);
	}
	
	
	/**
	 * set Mycar Avn Dialog Notice
	 * @param isNotShow
	 */
	public void setIsNotShowMyCarAVNNotice(boolean isNotShow) {
		setDialogNoticeValue(KEY_IS_MYCAR_LOCATION_CHANGED_DIALOG_SHOW_AVN, isNotShow);
	}
	
	/**
	 * 設定dialog 顯示的狀態
	 * @param key
	 * @param value
	 */
	private void setDialogNoticeValue(String key,boolean value) {
		// commit writes synchronously, so the flag is stored before this returns.
		mSharePreferences.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * 取得dialog 顯示的狀態
	 * @param key
	 * @return
	 */
	private boolean getDialogNoticeValue(String key) {
		// An unset key reads as false, so each notice counts as not suppressed until its setter
		// stores true.
		return  mSharePreferences.getBoolean(key, false);
	}
	
	//-------------------------------------------------------------------------------
	/**
	 * 是否改變了mycar Location
	 */
	public boolean checkIsMyCarChanged(MyCarLocation compareMyCar) {
		// True only when a current location is set and the other one is null or has a strictly
		// later client creation time. Equal times count as unchanged, and with no current location
		// this is always false.
		boolean isChanged = false;
		if (mMyCarLocation != null) {
			if (compareMyCar == null) {
				isChanged = true;
			} else {
				// 比大小
				if (compareMyCar.getClientCreatedAt() > mMyCarLocation
						.getClientCreatedAt()) {
					isChanged = true;
				}
			}
		}
		return isChanged;
	}

	
	/**
	 * 是否改變了togo
	 * @param compareTogo
	 * @return
	 */
	public boolean checkIsTogoChanged(JSONObject compareTogo) {
		boolean isChanged = false;
		// Same rule as for the car location: true only when a current togo is set and the other
		// one is null or has a larger togo.serial.
		if (mTogoObject != null) {
			if (compareTogo == null) {
				isChanged = true;
			} else {
				// 比較 togo 序號

				long currentSerial = 0;
				long newSerial = 0;
				// A missing "togo" or "serial" leaves the unread serials at 0. The current serial
				// is read first, so if it fails both stay 0 and no change is reported; if only the
				// new one fails, e.g. current 5 against new 0, there is also no change.
				try {
					currentSerial = mTogoObject.getJSONObject("togo").getLong(
							"serial");
					newSerial = compareTogo.getJSONObject("togo").getLong(
							"serial");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if ((newSerial > currentSerial)) {
					isChanged = true;
				}
			}
		}
		return isChanged;
	}

	/**
	 * 設定當前的togo
	 * @param togoObj
	 */
	public void setCurrentTogo(JSONObject togoObj) {
		mTogoObject = togoObj;
	}
	
	/**
	 * 設定當前的MycarLocation
	 * @param mycarLocation
	 */
	public void setCurrentMyCarLocation(MyCarLocation mycarLocation) {
		mMyCarLocation= mycarLocation;
	}


	//GETTER
	
	/**
	 * 取得當前的togo
	 * @return
	 */
	public JSONObject getCurrentTogoObject() {
		return mTogoObject;
	}
	
	/**
	 * 取得當前的MycarLocation
	 * @return
	 */
	public MyCarLocation getCurrentMyCarLocation() {
		return mMyCarLocation;
	}

}
