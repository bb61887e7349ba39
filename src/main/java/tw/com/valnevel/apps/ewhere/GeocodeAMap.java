/*
 * Parses shared text through AMapParseIntent as soon as the object is constructed. On success it
 * opens AddPlaceActivity in a fresh task, filled with the place's name, address, coordinates and
 * phone. Parse failures and network exceptions are reported by toast.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ezmap.provider.amap.AMapParseIntent;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class GeocodeAMap {

	protected static EZLog Log = EZLog.newInstance(true);
	Context mContext;
	String mText;

	public GeocodeAMap(Context context, EWhereService ws, String text) {
		mContext = context;
		mText = text;
		init(ws);
	}

	private void init(EWhereService ws) {

		// When the service or the text is null, nothing happens, not even a toast. The service is
		// only checked here and not used further.
		if (ws == null || mText == null) {
			return;
		}
		Log.d("原始的資料[" + mText + "]");
		JSONObject json = AMapParseIntent.parse(mContext, mText);
		if (json == null) {
			Log.w("收到無法解析的地址!! text[" + mText + "]");
			ToolUtils.makeTextToast(mContext, mContext.getString(R.string.cannot_resolve_into_a_place));
			return;
		}
		Log.d("解析完的資料[" + json + "]");
		if (!json.isNull("exception")) {
			String excep = json.optString("exception");
			// Keeps only the simple class name, so java.net.UnknownHostException becomes
			// UnknownHostException. The three known network names are toasted as they are; any
			// other name gets the failure string plus the full exception text.
			excep = excep.substring(excep.lastIndexOf(".") + 1);
			if (excep.equals("UnknownHostException")) {
				excep = "UnknownHostException";
			} else if (excep.equals("SocketTimeoutException")) {
				excep = "SocketTimeoutException";
			} else if (excep.equals("ConnectException")) {
				excep = "ConnectException";
			} else {
				excep = mContext.getString(R.string.failure) + ":" + json.optString("exception");
			}
			ToolUtils.makeTextToast(mContext, excep);
			return;
		}

		startAddPlaceActivity(json);
	}

	public void startAddPlaceActivity(JSONObject json) {
		final Intent newIntent = new Intent(mContext, AddPlaceActivity.class);
		newIntent.putExtra("addplaceactivity_is_show_mobile_navi_btn", false);
		// CLEAR_TASK takes effect only together with NEW_TASK, and clears the existing task before
		// the activity starts.
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// optString yields an empty string for a missing key, so absent fields arrive as ""
		// extras.
		newIntent.putExtra("search", json.optString("name"));
		newIntent.putExtra("address", json.optString("address"));
		newIntent.putExtra("lat", json.optString("lat"));
		newIntent.putExtra("lng", json.optString("lng"));
		newIntent.putExtra("phone", json.optString("phone"));
		mContext.startActivity(newIntent);
	}
}
