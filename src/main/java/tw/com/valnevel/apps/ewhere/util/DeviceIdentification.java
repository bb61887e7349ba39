/*
 * Classifies a hardware string into one of the STYLE_ device categories by case-insensitive
 * substring matching against fixed model-name lists. getDeviceStyle tries each is method in turn,
 * and each one delegates to hardwareInArray.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.text.TextUtils;

/*
 * 檢測目前的 android 設備屬性類型
 */
public class DeviceIdentification {

	private DeviceIdentification() {
	}

	public static final int STYLE_UNKNOW = 0;
	public static final int STYLE_HUD = 100;
	public static final int STYLE_AVN = 200;
	public static final int STYLE_DVR = 300;
	public static final int STYLE_RES = 400;

	// ======= model name ========
	// HUD
	private static final String[] hudList = new String[]{"EL-1", "EL-3"};	
	
	private static final String[] dvrList = new String[]{"EL-6"};
	
	private static final String[] resList = new String[]{"EL-7"};
	
	// AVN
	private static final String[] avnList = new String[]{"EL-8", "EL-9"};
	
	/*
	 * 依照傳入的 Hardware 判斷是不是 HUD
	 */
	public static boolean isHUD(String hardware) {
		return hardwareInArray(hardware, hudList);
	}
	
	/*
	 * 依照傳入的 Hardware 判斷是不是 DVR
	 */
	public static boolean isDVR(String hardware) {
		return hardwareInArray(hardware, dvrList);
	}
	
	/*
	 * 依照傳入的 Hardware 判斷是不是 RES
	 */
	public static boolean isRES(String hardware) {
		return hardwareInArray(hardware, resList);
	}
	
	/*
	 * 依照傳入的 Hardware 判斷是不是 AVN
	 */
	public static boolean isAVN(String hardware) {
		return hardwareInArray(hardware, avnList);
	}
	
	/*
	 * 依照傳入的 Hardware 判斷操作裝置的類型
	 */
	public static int getDeviceStyle(String hardware) {
		// Checks in the order HUD, AVN, DVR, RES and keeps the first match, so a string containing
		// names from two lists gets the earlier category. No match, null or empty input leaves
		// STYLE_UNKNOW.
		int ret = STYLE_UNKNOW;
		
		if(isHUD(hardware)) {
			ret = STYLE_HUD;
		} else if(isAVN(hardware)) {
			ret = STYLE_AVN;
		}else if(isDVR(hardware)){
			ret = STYLE_DVR;
		}else if(isRES(hardware)){
			ret = STYLE_RES;
		}		
		return ret;
	}
	
	private static boolean hardwareInArray(String hardware, String[] ary) {
		boolean ret = false;
		
		if(!TextUtils.isEmpty(hardware)) {
			// The input is upper-cased before matching and any list entry found anywhere inside it
			// counts. For example, "board-el-8" becomes "BOARD-EL-8", contains "EL-8" and is an
			// AVN.
			final String hware = hardware.toUpperCase();
			
			for(int i = 0; i < ary.length; i++) {
				if(hware.indexOf(ary[i]) != -1) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
}
