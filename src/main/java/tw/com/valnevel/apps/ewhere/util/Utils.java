/*
 * Static helpers for the app: building and parsing URL query strings and multipart form bodies
 * from Bundles, keeping a process-wide java.net cookie store, finding a starting map position from
 * saved preferences or a country record, shortening counts to a "K" form, and sorting a timestamp
 * into today, yesterday, earlier this year or an earlier year. The cookie methods share the
 * default CookieHandler, so getCookies and clearCookies see only the store that the last
 * setCookies installed. The date helpers share two static SimpleDateFormat instances.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.util.EZLog;

/**
 * 幫助物件
 */
public final class Utils {
	protected static EZLog mLog = EZLog.newInstance(true);	

	/**
	 * 編碼POST BODY
	 * @param parameters
	 * @param tag
	 * @return String
	 */
	public static String encodePostBody(Bundle parameters, String tag) {
		// Null yields an empty body. Only String values are written, and other values are skipped
		// without notice.
		if (parameters == null)
			return "";
		
		StringBuilder sb = new StringBuilder();
		for (String key : parameters.keySet()) {
			Object parameter = parameters.get(key);
			if (!(parameter instanceof String))
				continue;
			
			// Each part is a header, a blank line and the value, followed by a boundary line
			// "--tag". The result opens with a header, not a boundary, so this method writes no
			// boundary before the first part.
			sb.append("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n\r\n" + (String) parameter);
			sb.append("\r\n--" + tag + "\r\n");
		}
		return sb.toString();
	}

	/**
	 * 編碼URL
	 * @param parameters
	 * @return String
	 */
	public static String encodeUrl(Bundle parameters) {
		if (parameters == null)
			return "";
		
		StringBuilder sb = new StringBuilder();
		// first puts '&' only between written pairs, so skipped non-String values leave no stray
		// separator. For example, {a:"1", n:5, b:"x y"} gives "a=1&b=x+y", with the order
		// following the Bundle's key iteration.
		boolean first = true;
		
		for (String key : parameters.keySet()) {
			Object parameter = parameters.get(key);
			if (!(parameter instanceof String))
				continue;
			
			if (first) {
				first = false;
			} else {
				sb.append("&");
			}
			
			try {
				sb.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(parameters.getString(key), "UTF-8"));
			} catch (UnsupportedEncodingException e) {/* do nothing*/}
		}
		return sb.toString();
	}
	
	/**
	 * 解碼URL
	 * @param s
	 * @return Bundle
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				// Only pieces that split into exactly two parts are kept. For "a=1&b&c=1=2" only a
				// survives, because "b" has no '=' and "c=1=2" splits into three.
				String v[] = parameter.split("=");
				if (v.length == 2) {
					try {
						params.putString(URLDecoder.decode(v[0], "UTF-8"), URLDecoder.decode(v[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {/* do nothing*/}
				}
			}
		}
		return params;
	}

	/**
	 * 解析URL
	 * @param url
	 * @return Bundle
	 */
	public static Bundle parseUrl(String url) {
		try {
			URL u = new URL(url);
			// The query and the fragment are both parsed, and putAll lets a fragment key replace a
			// query key of the same name. A malformed URL gives an empty Bundle.
			Bundle bundle = decodeUrl(u.getQuery());
			bundle.putAll(decodeUrl(u.getRef()));
			return bundle;
		} catch (MalformedURLException e) {
			return new Bundle();
		}
	}
	
	/**
	 * 讀取資料
	 * @param in
	 * @return String
	 * @throws IOException
	 */
	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		
		// Lines are joined with their line breaks dropped, so "a\nb" reads as "ab". The stream is
		// closed only after a full read, not when readLine throws.
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		in.close();
		return sb.toString();
	}
	
	/**
	 * 設定Cookies
	 * @param uri
	 * @param cookies
	 */
	public static void setCookies(URI uri, List<HttpCookie> cookies) {
		// Each call installs a fresh CookieManager as the JVM-wide default, so cookies added by
		// earlier calls can no longer be reached through getCookies.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
		for (HttpCookie cookie : cookies) {
			cookieManager.getCookieStore().add(uri, cookie);
		}
		mLog.i("setCookies() size=" + cookies.size());
	}
	
	/**
	 * 取得Cookies
	 * @param uri
	 * @return List<HttpCookie>
	 */
	public static List<HttpCookie> getCookies(URI uri) {
		// Returns null, not an empty list, when no default handler is installed. The cast assumes
		// that whatever is installed is a CookieManager.
		CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
		List<HttpCookie> cookies = null;
		if (cookieManager != null) {
			CookieStore cookieStore = cookieManager.getCookieStore();
			cookies = cookieStore.get(uri);
		}
		mLog.i("getCookies() size=" + (cookies != null ? cookies.size() : 0));
		return cookies;
	}
	
	/**
	 * 清除Cookies
	 */
	public static void clearCookies() {
		CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
		if (cookieManager != null) {
			CookieStore cookieStore = cookieManager.getCookieStore();
			cookieStore.removeAll();
		}
		mLog.i("clearCookies()");
	}
	
	/**
	 * 取得目前位置
	 * @param context
	 * @return EZLatLng
	 */
	public static EZLatLng getCurrentLocation(Context context){
		EZLatLng initLatLng = null;
		
		// The last position is stored as two strings. If either is missing or empty the result is
		// null, and a non-numeric string makes parseDouble throw NumberFormatException.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String lastLat = sp.getString("lastLat", "");
		String lastLng = sp.getString("lastLng", "");
		if(lastLat.length() > 0 && lastLng.length() > 0){
			initLatLng = new EZLatLng(Double.parseDouble(lastLat), Double.parseDouble(lastLng), EZLatLng.Type.WGS84);
		}
		return initLatLng;
	}
	
	/**
	 * 取得EZLatLng
	 * @param context
	 * @param service
	 * @return EZLatLng
	 */
	public static EZLatLng getEZLatLng(Context context, EWhereService service) {
		EZLatLng initLatLng = Utils.getCurrentLocation(context);
		
		// Fallback order: first the saved position, then the country matching the device locale's
		// country code, then Constants.DEFAULT_COUNTRY. With no service or no country found, null
		// is returned. optDouble gives NaN for a missing lat or lng.
		if(initLatLng == null && service != null) {			
			JSONObject country = service.getDBStoreManager().getEWhereStore().getCountryByISO(getSystemCountryCode(context));
			if(country == null) {
				country = service.getDBStoreManager().getEWhereStore().getCountryByISO(Constants.DEFAULT_COUNTRY);
			}
			if(country != null) {
				initLatLng = new EZLatLng(country.optDouble("lat"), country.optDouble("lng"));
			}			
		}
		return initLatLng;
	}	
	
	/**
	 * 取得國別代碼
	 * @param context
	 * @return String
	 */
	private static String getSystemCountryCode(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;

		String result = locale.getCountry();
		return result;
	}
	
	/**
	 * 轉換數值
	 * @param num
	 * @return String
	 */
	public static String convertNumber(int num) {
		StringBuffer numStr = new StringBuffer();
		// Counts from 1000 up are truncated to whole thousands: 999 gives "999", 1000 gives "1K",
		// 1999 gives "1K" and 25400 gives "25K". Negative values fall into this first branch
		// unchanged.
		if (num < 1000) {
			numStr.append(num);
		} else if (num == 1000){
			numStr.append("1K");
		} else {
			numStr.append(num / 1000);
			numStr.append("K");
		}
		return numStr.toString();
	}
	
	/**
	 * Both formatters use the default locale and time zone and are shared by every call to
	 * getConvertDateTime.
	 */
	private static SimpleDateFormat sSdfDate = new SimpleDateFormat("yyyy/MM/dd");
	private static SimpleDateFormat sSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");	
	
	/**
	 * Holds the result of getConvertDateTime. The category decides whether mDateTime holds the
	 * full date, a month/day string, or stays empty.
	 */
	public static class DateTime {
		private DateCategory mDateCategory;
		//format: yyyy/MM/dd or M/d
		private String mDateTime;
		//format: HH:mm
		private String mCreateTime;
		public DateTime(DateCategory dateCategory) {
			this.mDateCategory = dateCategory;
			this.mDateTime = "";
		}
		public DateCategory getDateCategory() {
			return mDateCategory;
		}
		public void setDateTime(String dateTime) {
			this.mDateTime = dateTime;
		}
		public String getDateTime() {
			return mDateTime;
		}
		public void setCreateTime(String createTime) {
			this.mCreateTime = createTime;
		}
		public String getCreateTime() {
			return mCreateTime;
		}
	}
	
	public static DateTime getConvertDateTime(long datetime) {
		Date dt = new Date(datetime);
		String myDateTime = sSdf.format(dt);
		Date dt1 = new Date();
		String today = sSdfDate.format(dt1);
		
		// sSdf's pattern puts a single space between date and time, so ary[0] is "yyyy/MM/dd" and
		// ary[1] is "HH:mm".
		String[] ary = myDateTime.split(" ");
		String createDate = ary[0];
		String createTime = ary[1];
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		
		DateTime findMyCarDateTime;
		// Any year up to and including last year keeps the full "yyyy/MM/dd" date under
		// BEFORE_THE_YEAR_BEFORE. For example, in year Y a timestamp from Y-1 or earlier lands
		// here.
		if(year <= getPreviousYear()) {
			findMyCarDateTime = new DateTime(DateCategory.BEFORE_THE_YEAR_BEFORE);
			findMyCarDateTime.setDateTime(createDate);
		} else {
			String yesterday = sSdfDate.format(getYesterday());
			
			// Today and yesterday are matched by comparing formatted date strings, so only the
			// calendar date counts. Other dates get "M/d" without padding, so March 5 becomes
			// "3/5". Timestamps later than today also fall into that last branch.
			if(today.equals(createDate)) {
				findMyCarDateTime = new DateTime(DateCategory.TODAY);
			} else if(yesterday.equals(createDate)) {
				findMyCarDateTime = new DateTime(DateCategory.YESTERODAY);
			} else {
				findMyCarDateTime = new DateTime(DateCategory.BEFORE_YESTERODAY);
				// Calendar.MONTH is zero-based
				findMyCarDateTime.setDateTime( (month + 1)+"/"+day);
			}			
		}
		
		// createTime is set in every branch. The two older categories also set a date string,
		// while for TODAY and YESTERODAY getDateTime stays "".
		findMyCarDateTime.setCreateTime(createTime);	
		
		return findMyCarDateTime;
	}
	
	private static Date getYesterday() {
        // Exactly 24 hours before now, not the previous calendar midnight.
        return new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000);
    }
    
    private static int getPreviousYear() {
    	Calendar prevYear = Calendar.getInstance();
    	prevYear.add(Calendar.YEAR, -1);
    	return prevYear.get(Calendar.YEAR);
    }

	
	/**
	 * The buckets that getConvertDateTime assigns, listed from most recent to oldest.
	 */
	public enum DateCategory {
        TODAY,
        YESTERODAY,
        BEFORE_YESTERODAY,
        BEFORE_THE_YEAR_BEFORE
    }
	
	
}
