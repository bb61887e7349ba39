/*
 * Pulls a place (name, coordinates, address) out of shared text that holds an amap.com link. parse
 * splits the text with parseText and takes the first token containing "http". parseUrl requests
 * that link, and parseToken cuts the Location header of the response on commas and equals signs.
 * parse then finds the first pair of numbers as lat/lng and reads the name and address from the
 * tokens after it. When no address token exists, getAddress reverse-geocodes the coordinates. The
 * result is a JSONObject with name, lat, lng, address and empty phone and description, or null
 * when no link is found or a step throws before the object is built.
 */
package tw.com.valnevel.apps.ezmap.provider.amap;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.URLCodec;
import tw.com.valnevel.util.net.WebOpreationConnection;

/**
 * 識別地圖資訊
 */
public class AMapParseIntent {

    public static final String DEFAULT_CHARSET = "UTF-8";
    protected static EZLog mLog = EZLog.newInstance(true);

    public static boolean isSupported(String text) {
        // Plain substring test, so "amap.com" anywhere in the text counts, not only in a link.
        return text.indexOf("amap.com") != -1;
    }

    public static JSONObject parse(Context context, String text) {
        JSONObject json = null;
        // A null text gives a null array. Reading its length inside the try below throws, so parse
        // returns null.
        String[] result = parseText(text);
        try {
            double lat = 0;
            double lng = 0;
            String url = "";
            String name = "";
            String address = "";
            int i;
            for (i = 0; i < result.length; i++) {
                if (result[i].indexOf("http") != -1) {
                    url = result[i];
                    break;
                }
            }
            if (url.equals("")) {
                return json;
            }
            // Network round trip. If the response has no Location header, the exception lands in
            // the catch below and null is returned.
            result = AMapParseIntent.parseUrl(url);
            // With exactly three tokens, the middle one is URL-decoded and split again on commas,
            // so a value whose commas were percent-encoded becomes separate tokens.
            if (result.length == 3) {
                result = URLCodec.decode(result[1], DEFAULT_CHARSET).split(",");
            }
            i = 1;
            Pattern pattern = Pattern.compile("[0-9]*");
            Matcher isNum = pattern.matcher(result[0]);
            if (isNum.matches()) {
                i = 0;
            }
            for (; i < result.length; i++) {
                try {
                    lat = Double.parseDouble(result[i]);
                    lng = Double.parseDouble(result[i + 1]);
                    i += 2;
                    break;
                } catch (Exception e) {
                    continue;
                }
            }
            if (i < result.length) {
                name = (URLCodec.decode(result[i], DEFAULT_CHARSET));
                i++;
            }
            String removeStr = "&src";
            // Strips "&src" only when its first occurrence ends the string, so "Cafe&src" becomes
            // "Cafe".
            if (name.indexOf(removeStr) != -1 && name.indexOf(removeStr) == name.length() - removeStr.length()) {
                name = name.replace(removeStr, "");
            }
            if (i < result.length) {
                address = URLCodec.decode(result[i], DEFAULT_CHARSET);
                i++;
            }
            // Falls back to reverse geocoding, which runs even when no coordinates were found and
            // lat/lng are still 0.
            if (address.equals("")) {
                address = getAddress(context, lat, lng);
            }
            if (address.indexOf(removeStr) != -1 && address.indexOf(removeStr) == address.length() - removeStr.length()) {
                address = address.replace(removeStr, "");
            }
            json = new JSONObject();
            json.put("name", name);
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("address", address);
            json.put("phone", "");
            json.put("description", "");
            mLog.d(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String[] parseText(String text) {
        String[] result = null;
        if (text != null) {
            // Splits on newline, full-width colon or space. Whitespace-only tokens become "" so
            // callers can compare them with equals("").
            result = text.split("[\n： ]");

            for (int i = 0; i < result.length; i++) {
                String data = result[i];
                if (data == null || data.trim().length() == 0) {
                    result[i] = "";
                }

            }
        }
        return result;
    }

    public static String[] parseUrl(String url) {
        mLog.d("parseUrl", url);

        // Sends a GET and reads the first Location header value of the response directly, so this
        // method expects the short link to answer with a redirect.
        WebOpreationConnection request = new WebOpreationConnection(url);
        request.setPost(false);
        request.operate();
        String redirectUrl = request.getResponse().getHeaders().get("Location").get(0);
        mLog.d(redirectUrl);
        return parseToken(redirectUrl);
    }

    public static String[] parseToken(String text) {
        String[] result = null;
        if (text != null) {
            // Splitting on both ',' and '=' turns "k=a,b" into ["k","a","b"], separating query
            // keys from comma-joined values.
            result = text.split("[,=]");
            for (int i = 0; i < result.length; i++) {
                String data = result[i];
                if (data == null || data.trim().length() == 0) {
                    result[i] = "";
                }
            }
        }
        return result;
    }

    public static String getAddress(Context context, double lat, double lng) {
        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        // Searches within 200 of the point, with the input given as AMap coordinates. The call is
        // synchronous. On AMapException the method returns "".
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), 200, GeocodeSearch.AMAP);
        String address = "";
        RegeocodeAddress regeocodeAddress = null;
        try {
            regeocodeAddress = geocoderSearch.getFromLocation(query);
            mLog.d("getAddress", lat, lng, regeocodeAddress,
                    regeocodeAddress.getFormatAddress(), regeocodeAddress.getRoads(), regeocodeAddress.getStreetNumber());
            address = regeocodeAddress.getFormatAddress();
        } catch (com.amap.api.services.core.AMapException e) {
            e.printStackTrace();
        }
        return address;
    }
}
