package tw.com.valnevel.webapi.eleadrive;

import java.net.HttpURLConnection;

import org.json.JSONObject;

import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.util.net.WebOpreationConnection;

/**
 * The push-token calls of the account server.
 */
public class EpnsPush {

    private static final String PATH_UNREGISTER = "/v2/epns/unregister";

    private final EleaDriveWebAPI mApi;

    EpnsPush(EleaDriveWebAPI api) {
        mApi = api;
    }

    /**
     * Drops the push token of the logged-in user. The stored token is used, and renewed on 401 so
     * that an expired access token does not block a logout; tokenJSON is used when no token is
     * stored. True only for HTTP 200.
     */
    public boolean unregisteEPNS(String epnsToken, JSONObject tokenJSON) {
        Response response;
        ValnevelOauthClient client = mApi.createValnevelOauthClient(PATH_UNREGISTER);
        if (client.isAvailable()) {
            client.setPost(true);
            client.putValue("token", epnsToken);
            response = client.operate();
        } else {
            WebOpreationConnection connection = mApi.createConnection(PATH_UNREGISTER,
                    tokenJSON.optString("access_token"));
            connection.setPost(true);
            connection.putValueByURLEncode("token", epnsToken);
            response = EleaDriveWebAPI.operate(connection);
        }
        return response != null && response.getCode() == HttpURLConnection.HTTP_OK;
    }
}
