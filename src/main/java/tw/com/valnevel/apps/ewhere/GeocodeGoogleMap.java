/*
 * Resolves shared Google Maps text on construction. It splits the text into candidates, sends each
 * one containing http to the web API's share-link decoder, and opens AddPlaceActivity for every
 * 200 response with a JSON body. Unlike the AMap path, decoding goes through the EWhereService,
 * and coordinates are read from geometry.location in the response.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ezmap.provider.google.GoogleMapParseIntent;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;

public class GeocodeGoogleMap {

	protected static EZLog Log = EZLog.newInstance(true);
	Context mContext;
	String mText;

	public GeocodeGoogleMap(Context context, EWhereService ws, String text) {
		mContext = context;
		mText = text;
		init(ws);
	}

	private void init(EWhereService ws) {

		if (ws == null || mText == null) {
			return;
		}
		Log.d("原始的資料[" + mText + "]");
		String[] result = GoogleMapParseIntent.parseText(mText);
		Log.d("into result=>[" + result.toString() + "]");
		Response response = null;
		// Every matching URL is decoded in turn, so text with two links can start AddPlaceActivity
		// twice. The loop does not stop at the first success.
		for (String url : result) {
			// 透過 Web API 解析分享連結
			Log.d("into expandShortUrlInfo url=>[" + url + "]");
			// indexOf accepts http anywhere in the string, not only at its start.
			if (url != null && url.indexOf("http") != -1) {
				response = ws.getWebAPIManager().getEWhereWebAPI().geocode20().shareLinkDecode("googlemaps", url);
				if (!processShareLink_Decode(response)) {
					Log.w("收到無法解析的地址!! text[" + mText + "]");
				}
			}
		}
	}

	private boolean processShareLink_Decode(Response response) {
		boolean isResolve = false;
		// Non-200 codes are only logged, with no toast. A 200 with no JSON body shows a toast and
		// returns false.
		if (response.getCode() == 200) {
			JSONObject json = response.getBody2JSONObject();
			Log.d("解析完的資料[" + json + "]");
			if (json != null) {
				try {
					startAddPlaceActivity(json);
					// The catch handles the JSONException that getJSONObject throws when geometry
					// or location is missing.
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
					ToolUtils.makeTextToast(mContext, mContext.getString(R.string.cannot_resolve_into_a_place));
					return false;
				}
			} else {
				ToolUtils.makeTextToast(mContext, mContext.getString(R.string.cannot_resolve_into_a_place));
			}
		} else {
			Log.w("response is [" + response + "]");
		}
		return isResolve;
	}

	public void startAddPlaceActivity(JSONObject json) throws JSONException {
		final Intent newIntent = new Intent(mContext, AddPlaceActivity.class);
		newIntent.putExtra("addplaceactivity_is_show_mobile_navi_btn", false);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		newIntent.putExtra("search", json.optString("name"));
		newIntent.putExtra("address", json.optString("formatted_address"));
		// getJSONObject throws rather than returning an empty object, so a reply without
		// geometry.location stops before startActivity.
		JSONObject loca = json.getJSONObject("geometry").getJSONObject("location");
		newIntent.putExtra("lat", loca.optString("lat"));
		newIntent.putExtra("lng", loca.optString("lng"));
		// isNull is true for a missing key or a JSON null, and either case sends an empty string.
		newIntent.putExtra("phone", json.isNull("formatted_phone_number")?"":json.optString("formatted_phone_number"));
		mContext.startActivity(newIntent);
	}
}
