/*
 * Builds the To-Go, To-Go set, To-Go delete and search URLs once, from the base URL, when the
 * object is made. Each method then gets a new OAuth client for its URL, fills it in, and returns
 * the Response, or null if the client is not available. togo and search make non-POST requests.
 * togoSet posts a JSON body, and togoDelete posts with nothing but the serial in its path.
 */
package tw.com.valnevel.webapi.ewhere;

import java.util.Locale;

import org.json.JSONObject;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;

/**
 * Wraps the v2 To-Go endpoints and the place search. Every URL is built once here from
 * getBaseUrl().
 */
public class Place20r1 {

    private BaseEWhereWebAPI mBaseEWhereWebAPI;
    private String URL_TOGO;
    private String URL_TOGO_SET;
    private String URL_TOGO_DELETE;
    private String URL_SEARCH;

    public Place20r1(BaseEWhereWebAPI aBaseEWhereWebAPI) {
        mBaseEWhereWebAPI = aBaseEWhereWebAPI;
        // These URLs never change afterwards. EWhereWebAPI drops this instance when the base URL
        // changes, so that a new one picks up the new address.
        URL_TOGO = mBaseEWhereWebAPI.getBaseUrl() + "/v2/place/togo";
        URL_TOGO_SET = mBaseEWhereWebAPI.getBaseUrl() + "/v2/place/togo/set";
        // The %d is filled with the togo serial in togoDelete().
        URL_TOGO_DELETE = mBaseEWhereWebAPI.getBaseUrl() + "/v2/place/togo/%d/delete";
        URL_SEARCH = mBaseEWhereWebAPI.getBaseUrl() + "/v2/place/search";
    }

    // 取得 To-Go
    public Response togo() {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TOGO);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(false);
        return aRequest.operate();
    }

    // 設定 To-Go, 以JSON送出
    public Response togoSet(JSONObject aTogo) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_TOGO_SET);
        if (!aRequest.isAvailable()) {
            return null;
        }
        // The body is aTogo.toString(), so a null aTogo fails with a NullPointerException before
        // anything is sent.
        aRequest.setPost(true);
        // The whole local togo {"togo":{...}} is sent unchanged.
        aRequest.putJSON(aTogo.toString());
        return aRequest.operate();
    }

    // 刪除 To-Go
    public Response togoDelete(long aSerial) {
        // Locale.ROOT keeps the serial in ASCII digits whatever the device locale is. For example,
        // serial 42 gives <base>/v2/place/togo/42/delete.
        String aUrl = String.format(Locale.ROOT, URL_TOGO_DELETE, aSerial);
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(aUrl);
        if (!aRequest.isAvailable()) {
            return null;
        }
        // The request is posted with no values; the serial in the path is the only data it
        // carries.
        aRequest.setPost(true);
        return aRequest.operate();
    }

    // 搜尋地點
    // aLocation "lat,lng", aRadius in metres
    public Response search(String aProvider, String aQuery, String aLocation, int aRadius, String aLanguage) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_SEARCH);
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(false);
        aRequest.putValue("provider", aProvider);
        aRequest.putValue("query", aQuery);
        aRequest.putValue("location", aLocation);
        aRequest.putValue("radius", aRadius);
        aRequest.putValue("language", aLanguage);
        return aRequest.operate();
    }
}
