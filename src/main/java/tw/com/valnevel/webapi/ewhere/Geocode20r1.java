/*
 * Sends the share-link decode request, with a provider and a link, through the OAuth client from
 * BaseEWhereWebAPI and returns the server's Response.
 */
package tw.com.valnevel.webapi.ewhere;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;

/**
 * Wraps the v2 geocode endpoint that turns a shared map link into a place.
 */
public class Geocode20r1 {

    private BaseEWhereWebAPI mBaseEWhereWebAPI;
    private String URL_SHARE_LINK_DECODE;

    public Geocode20r1(BaseEWhereWebAPI aBaseEWhereWebAPI) {
        mBaseEWhereWebAPI = aBaseEWhereWebAPI;
        URL_SHARE_LINK_DECODE = mBaseEWhereWebAPI.getBaseUrl() + "/v2/geocode/share-link/decode";
    }

    // 解析分享連結
    public Response shareLinkDecode(String aProvider, String aUrl) {
        ValnevelOauthClient aRequest = this.mBaseEWhereWebAPI.createValnevelOauthClient(URL_SHARE_LINK_DECODE);
        // Returns null when the client is not available, so callers must check for null before
        // reading a response.
        if (!aRequest.isAvailable()) {
            return null;
        }
        aRequest.setPost(false);
        aRequest.putValue("provider", aProvider);
        aRequest.putValue("url", aUrl);
        return aRequest.operate();
    }
}
