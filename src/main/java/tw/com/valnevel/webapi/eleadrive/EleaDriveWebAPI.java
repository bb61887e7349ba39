package tw.com.valnevel.webapi.eleadrive;

import android.content.Context;

import org.json.JSONObject;

import tw.com.valnevel.oauth2.ValnevelOauth2Listener;
import tw.com.valnevel.oauth2.ValnevelOauthClient;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.util.net.WebOpreationConnection;

/**
 * The account server: login, the user, sign-up and push calls. URLs are built on each call from
 * the base URL, which has no trailing slash and stays null until it is set. Every call blocks and
 * gives null when the server could not be reached.
 */
public class EleaDriveWebAPI {

    static final String PATH_LOGIN = "/v2/oauth/login";
    static final String PATH_OAUTH_TOKEN = "/oauth/token";

    private static EleaDriveWebAPI sInstance;

    private Context mContext;
    private String mBaseUrl;
    private ValnevelOauth2Listener<JSONObject> mOauth2Listener;
    private final User20 mUser20 = new User20(this);
    private final UserSignup20 mUserSignup20 = new UserSignup20(this);
    private final EpnsPush mEpnsPush = new EpnsPush(this);

    private EleaDriveWebAPI(Context context) {
        mContext = context;
    }

    /**
     * The instance keeps the latest application context given, which WebAPIConfigureManager reads
     * its settings from.
     */
    public static synchronized EleaDriveWebAPI getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EleaDriveWebAPI(context.getApplicationContext());
        } else {
            sInstance.mContext = context.getApplicationContext();
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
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

    /**
     * account is an email address or "countryCode-phone", e.g. "+886-912345678". 200 gives the
     * token JSON (access_token, refresh_token, token_type, expires_in); a wrong account or password
     * gives 400 with a "code".
     */
    public Response login(String account, String password) {
        WebOpreationConnection connection = createConnection(PATH_LOGIN, null);
        connection.setPost(true);
        connection.putValueByURLEncode("account", account);
        connection.putValueByURLEncode("password", password);
        return operate(connection);
    }

    public User20 getUser20() {
        return mUser20;
    }

    public UserSignup20 getUserSignup20() {
        return mUserSignup20;
    }

    public EpnsPush getEpnsPush() {
        return mEpnsPush;
    }

    /**
     * A plain request; with a non-null access token it carries "Authorization: Bearer".
     */
    WebOpreationConnection createConnection(String path, String accessToken) {
        WebOpreationConnection connection = new WebOpreationConnection(mBaseUrl + path);
        connection.putHeader("Accept", "application/json");
        if (accessToken != null) {
            connection.putHeader("Authorization", "Bearer " + accessToken);
        }
        return connection;
    }

    /**
     * A request with the logged-in user's token, refreshed on 401.
     */
    ValnevelOauthClient createValnevelOauthClient(String path) {
        return new ValnevelOauthClient(mBaseUrl + path, mBaseUrl + PATH_OAUTH_TOKEN, mOauth2Listener);
    }

    static Response operate(WebOpreationConnection connection) {
        connection.operate();
        return connection.getResponse();
    }
}
