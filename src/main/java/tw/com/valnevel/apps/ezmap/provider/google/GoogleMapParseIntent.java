/*
 * Turns text shared from Google Maps into the same place JSON (name, lat, lng, address, phone,
 * description). parse splits the text into lines and first tries expandShortUrlInfo. That method
 * downloads each http line with GoogleMapInfoLoaderAlpha and scrapes its meta tags when the chain
 * visited a known Google Maps host. Otherwise parse joins the non-URL lines with appendAddress,
 * geocodes them through searchAddress, and takes the first match, removing the place name from its
 * formatted address. Network failures come back as an "exception" entry holding the exception
 * class name. Other failures give null.
 */
package tw.com.valnevel.apps.ezmap.provider.google;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.util.net.WebOpreationConnection;

public class GoogleMapParseIntent {

	public static final String DEFAULT_CHARSET = "UTF-8";
	/**
	 * Lower-case fallback used when no system locale is available.
	 */
	public static final String DEFAULT_LANGUAGE = "zh-tw";
	public static final String DEFAULT_SENSOR = "false";
	public static final double REQUEST_TIMEOUT = 5.0;
	/**
	 * Placeholders are, in order, the URL-encoded address, the sensor flag and the language.
	 */
	public static final String URL_GOOGLE_API_SEARCH_ADDRESS = "http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=%s&language=%s";
    public static final String URL_GOOGLE_API_URL_SHORTENER_EXPAND = "https://www.googleapis.com/urlshortener/v1/url?shortUrl=%s";

	protected static EZLog Log = EZLog.newInstance(true);

	public static JSONObject parse(Context context, String text) {
		// Locale-based language such as "zh-TW", passed to the geocoding request.
		String language = getLocaleLanguage(context);
		JSONObject json = null;
        String[] result = parseText(text);
        JSONObject obj;
        try {
            obj = new JSONObject();
            Log.d("into result=>["+result.toString()+"]");
            // Fills obj and returns true only after a scrape succeeds. A JSONException from that
            // scrape is caught below, so parse then returns null without trying geocoding.
            boolean success = expandShortUrlInfo(context, result, obj);
            if(success){
                return obj;
            }
            // address is only tested for null further down. The query itself is built from all
            // lines by appendAddress. A non-empty first line, or a non-URL second line of four or
            // third line of five, lets the search run.
            String address = null;
            if (result[0].length() > 0) {
                address = result[0];
            }
            if (result.length == 4 && result[1].indexOf("http") == -1) {
                address = result[1];
            }
            if (result.length == 5 && result[2].indexOf("http") == -1) {
                address = result[2];
            }

            if (address != null) {
                JSONObject googleJson = searchAddress(appendAddress(result), language);

                if (googleJson.opt("exception") == null) {
                    JSONArray results = googleJson.optJSONArray("results");
                    if (results.length() > 0) {
                        // With four lines, one of them a URL, the second line is the name.
                        // Otherwise it is the first line.
                        String name = getName(result);

                        // Only the top geocoding match is used, and the others are ignored.
                        JSONObject addressInfo = results.getJSONObject(0);
                        String formatted_address = addressInfo.optString("formatted_address");
                        JSONObject geometry = addressInfo.optJSONObject("geometry");
                        JSONObject location = geometry.optJSONObject("location");
                        double lat = location.optDouble("lat");
                        double lng = location.optDouble("lng");

                        // name is matched as literal text; its first occurrence is removed so the
                        // address does not repeat the place name.
                        if (name != null) formatted_address = formatted_address.replaceFirst(Pattern.quote(name), "");

                        json = new JSONObject();
                        json.put("name", name);
                        json.put("lat", lat);
                        json.put("lng", lng);
                        json.put("address", formatted_address);
                        json.put("phone", "");
                        json.put("description", "");
                    }
                } else {
                    // The network error is passed through on its own, with no place fields.
                    json = new JSONObject();
                    json.put("exception", googleJson.opt("exception"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
	}

	public static String appendAddress(String[] result) {
		StringBuilder address = new StringBuilder();
		for (String data : result) {
			if (data != null && data.trim().length() > 0) {
				if(data.indexOf("http") != -1) continue;
                if(data.indexOf("null") != -1) continue;

				if (address.length() > 0) address.append(' ');
				address.append(data);
			}
		}

		return address.toString();
	}

	/**
	 * For each URL line, asks the URL shortener API for the long URL, switches it to https, adds
	 * hl and output=json, and fetches it through chkRequest. It then reads the first marker of the
	 * JSON found after the first '{'. The first successful line returns true. An empty page, or
	 * one without '{', returns false at once without trying later lines. A failed expand request
	 * records the exception class and moves on.
	 */
	public static boolean expandShortUrlLocation(Context context, String[] result, JSONObject json) throws JSONException {
        String urlShortenerExpand;
        for (String url : result) {
			if (url != null && url.indexOf("http") != -1) {
				urlShortenerExpand = String.format(URL_GOOGLE_API_URL_SHORTENER_EXPAND, url);
				WebOpreationConnection request = new WebOpreationConnection(urlShortenerExpand);
				request.setTimeOut(REQUEST_TIMEOUT);
				request.setRetryCount(1);
				request.setPost(false);
				request.operate();
                String lang = ToolUtils.getLocaleLanguage(context);
				if (request.getStatusCode() == 200) {
					JSONObject shortUrlJson = request.getResultJSON();
					String longUrl = shortUrlJson.optString("longUrl");
                    // Only a leading "http:" is changed, so a URL that is already https is left as
                    // it is.
                    longUrl = longUrl.replaceFirst("^http:", "https:");

                    // Appended with '&', so the expanded URL must already carry a query string.
                    longUrl = longUrl + "&hl=" + lang;
                    longUrl = longUrl + "&output=json";

					// The timeout constant 5.0 doubles as the redirect budget: (int) 5.0 allows
					// five requests in chkRequest.
					String resultString = chkRequest(longUrl, (int) REQUEST_TIMEOUT);
                    if (TextUtils.isEmpty(resultString)) {
                        Log.d("resultString >>> " + null);
                        return false;
                    }
                    Log.d("resultString >>>" + resultString);

                    if (resultString.indexOf("{") == -1) {
                        return false;
                    }
                    // Drops any text before the first brace so the rest can be parsed as a JSON
                    // object.
                    resultString = resultString.substring(resultString.indexOf("{"));

					JSONObject jsonResult = new JSONObject(resultString);
					// A missing overlays, markers or latlng entry throws JSONException to the
					// caller.
					JSONObject marker = jsonResult.getJSONObject("overlays").getJSONArray("markers").getJSONObject(0);
					JSONObject latlng = marker.getJSONObject("latlng");
					json.put("lat", latlng.getDouble("lat"));
					json.put("lng", latlng.getDouble("lng"));

					String name = marker.optString("name");
                    String address;
					// A named marker takes its address from the first infoWindow addressLines
					// entry and its phone from sxph. An unnamed one uses laddr as both name and
					// address.
					if (!TextUtils.isEmpty(name)) {
						address = marker.getJSONObject("infoWindow").getJSONArray("addressLines").getString(0);
						String phone = marker.optString("sxph");
						if (phone != null) json.put("phone", phone);
					} else {
						address = marker.getString("laddr");
                        name = address;
					}
					// Html.fromHtml turns HTML entities and tags in the values into plain text.
					json.put("name", Html.fromHtml(name).toString());
					json.put("address", Html.fromHtml(address).toString());
                    return true;
				} else if (request.getException() != null) {
					// Stored under the key "exceptioin", spelled as written here, so readers must
					// use that key.
					json.put("exceptioin", request.getException().getClass().getName());
				}
            }
        }
        return false;
	}

    public static boolean expandShortUrlInfo(Context context, String[] result, JSONObject json) throws JSONException {
        String lang = ToolUtils.getLocaleLanguage(context);
        for (String url : result) {
            Log.d("into expandShortUrlInfo url=>["+url+"]");
            // A new loader per line gives each download its own host-verification flag.
            GoogleMapInfoLoaderAlpha mGoogleMapInfoLoader = new GoogleMapInfoLoaderAlpha();
            if (url == null || url.indexOf("http") == -1) {
                continue;
            }
            url = url+(url.indexOf('?') != -1 ? "&" : "?")+"hl="+lang;
            String mapHtml = mGoogleMapInfoLoader.downloadMap(url);
            Log.d("into expandShortUrlInfo url=>["+url+"],isVerifyGoogleMapHost =["+mGoogleMapInfoLoader.verifyGoogleMapHost()+"]");
            if (!TextUtils.isEmpty(mapHtml)) {
                Log.d("into expandShortUrlInfo mapHtml=["+mapHtml+"]");
                // A page from a chain that never reached a listed Google Maps host is ignored, and
                // the next line is tried.
                if(mGoogleMapInfoLoader.verifyGoogleMapHost()) {
                    JSONObject obj = mGoogleMapInfoLoader.parseAddressData(mapHtml);
                    // getString throws when parseAddressData left out any of these six keys, for
                    // example when no center was found.
                    json.put("name", obj.getString("name"));
                    json.put("lat", obj.getString("lat"));
                    json.put("lng", obj.getString("lng"));
                    json.put("address", obj.getString("address"));
                    json.put("phone", obj.getString("phone"));
                    json.put("description", obj.getString("description"));
                    return true;
                }
            }else{
                Log.d("into expandShortUrlInfo mapHtml = null, return false");
            }
        }
        return false;
    }

	/**
	 * Follows only 302 redirects, lowering limit on each hop. A 200 returns the body. Any other
	 * status, a null response, an empty Location or a limit of 0 returns null.
	 */
	private static String chkRequest(String longUrl, int limit) {
		if (limit <= 0) {
			return null;
		} else {
			WebOpreationConnection request = new WebOpreationConnection(longUrl);
			request.putHeader("User-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.94 Safari/537.36");
			request.setPost(false);
			request.setTimeOut(REQUEST_TIMEOUT);
			request.setRetryCount(1);
			request.operate();
			Response response = request.getResponse();
			if (response != null) {
				if (response.getCode() == 200) {
					return request.getResult();
				} else if (response.getCode() == 302) {
					String location = response.getHeaders().get("Location").get(0);
					if (!TextUtils.isEmpty(location)) {
						return chkRequest(location, limit - 1);
					}
				}
			}
		}
		return null;
	}


	private static String getName(String[] addressInfo) {
		// For four lines that include a URL, the second line is the name, on the layout "title,
		// name, address, link". Otherwise it is the first line.
		if (addressInfo.length == 4) {
			for (String text : addressInfo) {
				if (text != null && text.indexOf("http") != -1) {
					return addressInfo[1];
				}
			}
		}

		return addressInfo[0];
	}

	/**
	 * Splits on newlines only and turns whitespace-only lines into "". Java's split drops trailing
	 * empty strings, so trailing blank lines do not count toward the lengths of 4 and 5 tested in
	 * parse and getName. Null text gives four null entries.
	 */
	public static String[] parseText(String text) {
		String[] result = new String[4];
		if (text != null) {
			result = text.split("[\n]");

			for (int i = 0; i < result.length; i++) {
				String data = result[i];
				if (data == null || data.trim().length() == 0) {
					result[i] = "";
				}
			}
		}
		return result;
	}

	/**
	 * Uses the default sensor flag and language "zh-tw".
	 */
	public static JSONObject searchAddress(String address) {
		return searchAddress(address, DEFAULT_SENSOR, DEFAULT_LANGUAGE);
	}

	/**
	 * Uses the default sensor flag with the caller's language.
	 */
	public static JSONObject searchAddress(String address, String language) {
		return searchAddress(address, DEFAULT_SENSOR, language);
	}

	public static JSONObject searchAddress(String address, String sensor, String language) {
		JSONObject result = null;
		try {
			// If encoding fails, the address is sent as it was given.
			address = URLEncoder.encode(address, DEFAULT_CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url = String.format(URL_GOOGLE_API_SEARCH_ADDRESS, address, sensor, language);
		WebOpreationConnection request = new WebOpreationConnection(url);
		request.setTimeOut(REQUEST_TIMEOUT);
		request.setRetryCount(1);
		request.operate();

		// A request that raised an exception yields {"exception": class name}, which parse checks
		// with opt("exception").
		if (request.getException() == null) {
			result = request.getResultJSON();
		} else {
			try {
				result = new JSONObject();
				result.put("exception", request.getException().getClass().getName());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static HashMap<String, String> parseUrl(String url) {
		HashMap<String, String> keyValue = new HashMap<String, String>();
		if (url.indexOf("maps") != -1) {

			url = url.substring(url.indexOf('?') + 1);
			String[] splitAnd = url.split("[&]");
			for (String s : splitAnd) {
				String[] kvAry = s.split("[=]");

				keyValue.put(kvAry[0], kvAry[1]);

			}
		}
		return keyValue;
	}

	/**
	 * 取得langauage-country
	 */
	private static String getLocaleLanguage(Context context) {
		// The fallback applies only when getSysLang returns null. Otherwise the result is
		// "language-country", for example "zh-TW", or "en-" when the locale has no country.
		String language =  DEFAULT_LANGUAGE;
		Locale locale = ToolUtils.getSysLang(context);
		if (locale != null) {
			language = String.format("%s-%s", locale.getLanguage(), locale.getCountry());
		}
		return language;
	}

}
