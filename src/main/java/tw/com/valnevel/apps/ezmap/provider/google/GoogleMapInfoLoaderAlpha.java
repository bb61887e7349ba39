/*
 * Downloads a Google Maps page by following 301/302 redirects itself, up to LOCATION_COUNT
 * requests, and then scrapes place data from its meta tags. downloadMap sends browser-like headers
 * and the Host of each hop, and passes on the last Set-Cookie it received. It also records whether
 * any visited host is listed in GoogleMapsHosts; callers read that flag through
 * verifyGoogleMapHost after downloadMap returns. parseAddressData reads the itemprop meta tags:
 * name, description as the address, and the "center" query value of the image URL as lat/lng,
 * split out by splitQuery. The flag is per instance and reset at the start of each download.
 */
package tw.com.valnevel.apps.ezmap.provider.google;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.WebOpreationConnection;

public class GoogleMapInfoLoaderAlpha {
    public static final EZLog Log = EZLog.newInstance(true);
    /**
     * Upper bound on requests per downloadMap call. A chain still redirecting after the tenth
     * request yields null.
     */
    public static final int LOCATION_COUNT = 10;

    /**
     * Becomes true once any hop's host is found in GoogleMapsHosts, and stays true for the rest of
     * that chain.
     */
    private boolean isVerifyGoogleMapHost = false;

    protected static final String HTML_META = "META";
    protected static final String HTML_META_CONTENT = "content";
    protected static final String HTML_META_ITEMPROP = "itemprop";
    protected static final String HTML_META_ITEMPROP_IMAGE = "image";
    protected static final String HTML_META_ITEMPROP_NAME = "name";
    protected static final String HTML_META_ITEMPROP_DESCRIPTION = "description";
    protected static final String HTML_META_ITEMPROP_IMAGE_CENTER = "center";

    public String downloadMap(String url) {
        WebOpreationConnection con;
        String hostName;
        String mapHtml = null;
        // Reset, so a reused instance reports only on the current download.
        isVerifyGoogleMapHost = false;
        String urll = url;
        String cookie = null;
        // Each pass makes one request. A redirect continues with the new URL, and every other
        // outcome, including exceptions, ends the loop.
        for (int i = 0; i < LOCATION_COUNT; i++) {
            try {
                con = new WebOpreationConnection(new URI(urll));
                setDefaultHeader(con);
                con.setTimeOut(15.0);
                hostName = getHostName(urll);
                if (hostName != null && !hostName.isEmpty()) {
                    if (!isVerifyGoogleMapHost) {
                        // Checked only until the first match, so a later non-Google hop does not
                        // clear the flag.
                        isVerifyGoogleMapHost = GoogleMapsHosts.doesHostExist(hostName);
                    }
                    // Host header matches the current hop's host, not the first URL's.
                    con.putHeader("Host", hostName);
                }
                if (!TextUtils.isEmpty(cookie)) {
                    // Only the Set-Cookie of the latest redirect that had one is sent. Cookies are
                    // replaced, not merged.
                    con.putHeader("Cookie", cookie);
                }
                con.setPost(false);
                con.setRetryCount(1);
                con.operate();
                if (con.getResponse() == null) {
                    Log.w("into GoogleMapInfoLoader downloadMap(" + urll + ") con.getResponse() == null");
                    break;
                } else if (con.getResponse().getCode() == 301
                        || con.getResponse().getCode() == 302) {
                    Object locationObject = con.getResponse().getHeader("Location");
                    String location = locationObject.toString();
                    if (location != null) {
                        int begin = location.indexOf('[');
                        int end = location.indexOf(']');
                        if (begin != -1) {
                            location = location.substring(1);
                        }
                        if (end != -1) {
                            location = location.substring(0, location.length() - 1);
                        }
                        urll = location;
                        Object cookieObject = con.getResponse().getHeader("Set-Cookie");
                        if (cookieObject != null) {
                            cookie = cookieObject.toString();
                        }
                        continue;
                    }
                    break;
                } else {
                    // Any status other than 200, 301 or 302 ends the chain with null.
                    if (con.getResponse().getCode() == 200) {
                        mapHtml = con.getResponse().getBody();
                    }
                    break;
                }
            } catch (Exception e) {
                // Bad URIs, a missing Location header and connection failures all end the
                // download, and mapHtml stays null.
                e.printStackTrace();
                break;
            }
        }
        return mapHtml;
    }


    /**
     * Presents a desktop browser profile with zh-TW as the preferred language, and sets the
     * request charset to utf-8.
     */
    private void setDefaultHeader(WebOpreationConnection request) {
        if (request != null) {
            request.setCharset("utf-8");
            request.putHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            request.putHeader("Accept-Encoding", "gzip, deflate");
            request.putHeader("Accept-Language", "zh-TW,zh;q=0.8,en-US;q=0.6,en;q=0.4");
            request.putHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/44.0.2403.61 Safari/537.36");
        }
    }

    /**
     * Returns null for a URI with no host part. Malformed input throws URISyntaxException, which
     * downloadMap catches.
     */
    public static String getHostName(String url) throws URISyntaxException {
        URI uri = new URI(url);
        return uri.getHost();
    }

    public boolean verifyGoogleMapHost() {
        return isVerifyGoogleMapHost;
    }

    public JSONObject parseAddressData(String mapHtml) {
        JSONObject json = new JSONObject();
        // All meta tags are read in document order. Later tags with the same itemprop overwrite
        // earlier values.
        Document doc = Jsoup.parse(mapHtml);
        Elements eMETAs = doc.select(HTML_META);
        try {
            for (Element eMETA : eMETAs) {
                String content = eMETA.attr(HTML_META_CONTENT);
                String itemprop = eMETA.attr(HTML_META_ITEMPROP);
                // For example, an image content of "…?center=25.03%2C121.56&zoom=15" gives lat
                // "25.03" and lng "121.56", stored as strings. A missing center, or a value with
                // fewer than two parts, stops the whole scan, so name and description tags after
                // it are skipped.
                if (itemprop.equals(HTML_META_ITEMPROP_IMAGE)) {
                    URL url = new URL(content);
                    Map<String, List<String>> latlng = splitQuery(url);
                    if (!latlng.containsKey(HTML_META_ITEMPROP_IMAGE_CENTER)) {
                        break;
                    }
                    String values = latlng.get(HTML_META_ITEMPROP_IMAGE_CENTER).get(0);
                    String[] data = values.split(",");
                    if (data.length < 2) {
                        break;
                    }
                    json.put("lat", data[0]);
                    json.put("lng", data[1]);
                } else if (itemprop.equals(HTML_META_ITEMPROP_NAME)) {
                    json.put("name", content);
                } else if (itemprop.equals(HTML_META_ITEMPROP_DESCRIPTION)) {
                    json.put("address", content);
                }
            }
            // phone and description are added only with both coordinates present. Callers that
            // read all six keys with getString, such as expandShortUrlInfo, throw JSONException
            // otherwise.
            if (!json.isNull("lat") && !json.isNull("lng")) {//正確取到lat & lon，給default電話和描述
                json.put("phone", "");
                json.put("description", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            // An image content that is not a URL aborts the scan, and the fields filled so far are
            // returned.
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Builds an ordered map from each key to all its values. Keys are URL-decoded when the pair
     * has '=' after its first character. A pair with no '=' keeps its raw text as the key with a
     * null value, as does one ending in '='. For example, "a=1&a=2&b" gives {a:["1","2"],
     * b:[null]}. The URL must have a query string, because getQuery returns null without one.
     */
    public static Map<String, List<String>> splitQuery(URL url) throws UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<>();
        final String[] pairs = url.getQuery().split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            String s = idx > 0 && pair.length() > idx + 1 ? URLDecoder
                    .decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(s);
        }
        return query_pairs;
    }

    public static void main(String[] args) {
        // Runs one download of a fixed short link and discards the HTML.
        new GoogleMapInfoLoaderAlpha().downloadMap("http://goo.gl/maps/fKd6b");
    }
}
