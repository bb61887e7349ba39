package tw.com.valnevel.webapi.ewhere;

import android.content.Context;

import org.json.JSONObject;

import tw.com.valnevel.oauth2.ValnevelOauth2Listener;
import tw.com.valnevel.oauth2.ValnevelOauthClient;

/**
 * Base URL and OAuth2 listener shared by the place-server wrappers. The base URL has no trailing
 * slash and stays null until it is set.
 */
public class BaseEWhereWebAPI {

    /**
     * Refresh endpoint, under the same base URL.
     */
    private static final String PATH_OAUTH_TOKEN = "/oauth/token";

    private Context mContext;
    private String mBaseUrl;
    private ValnevelOauth2Listener<JSONObject> mOauth2Listener;

    public BaseEWhereWebAPI(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    void setContext(Context context) {
        mContext = context;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public void setOauth2Listener(ValnevelOauth2Listener<JSONObject> oauth2Listener) {
        mOauth2Listener = oauth2Listener;
    }

    public ValnevelOauthClient createValnevelOauthClient(String url) {
        return new ValnevelOauthClient(url, getBaseUrl() + PATH_OAUTH_TOKEN, mOauth2Listener);
    }
}
