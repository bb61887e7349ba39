package tw.com.valnevel.oauth2;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.util.net.WebOpreationConnection;

/**
 * One request sent with "Authorization: Bearer access_token" from the listener's token. Keys are
 * sent exactly as put, so bracket keys such as tags[0] or location[lat] reach the server as they
 * are. On HTTP 401 the token is refreshed once through the refresh URL (grant_type=refresh_token)
 * and the request is sent again with the new token.
 */
public class ValnevelOauthClient {

	private static final EZLog sLog = EZLog.newInstance(true);

	/**
	 * One refresh at a time, so parallel requests that all got 401 reuse the first new token.
	 */
	private static final Object sRefreshLock = new Object();

	private final String mUrl;
	private final String mRefreshUrl;
	private final ValnevelOauth2Listener<JSONObject> mListener;
	private final JSONObject mToken;
	private boolean mPost;
	private final List<String[]> mValues = new ArrayList<String[]>();
	private final List<Object[]> mFiles = new ArrayList<Object[]>();
	private String mJSON;

	public ValnevelOauthClient(String url, String refreshUrl, ValnevelOauth2Listener<JSONObject> listener) {
		mUrl = url;
		mRefreshUrl = refreshUrl;
		mListener = listener;
		mToken = listener == null ? null : listener.getAccesstoken();
	}

	/**
	 * False when there is no stored token with an access_token, that is, nobody is logged in.
	 */
	public boolean isAvailable() {
		return hasAccessToken(mToken);
	}

	public void setPost(boolean post) {
		mPost = post;
	}

	/**
	 * The value is sent as its String.valueOf text.
	 */
	public void putValue(String key, Object value) {
		mValues.add(new String[] { key, String.valueOf(value) });
	}

	/**
	 * Makes a POST a multipart/form-data request.
	 */
	public void putFile(String key, File file) {
		mFiles.add(new Object[] { key, file });
	}

	/**
	 * Sends the text as an application/json body of a POST.
	 */
	public void putJSON(String json) {
		mJSON = json;
	}

	/**
	 * Null when unavailable or when the server could not be reached.
	 */
	public Response operate() {
		if (!isAvailable()) {
			return null;
		}
		Response response = send(mToken);
		if (response == null || response.getCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
			return response;
		}
		JSONObject newToken = refresh(mToken);
		if (newToken == null) {
			return response;
		}
		return send(newToken);
	}

	private Response send(JSONObject token) {
		WebOpreationConnection connection = new WebOpreationConnection(mUrl);
		connection.setPost(mPost);
		connection.putHeader("Authorization", "Bearer " + token.optString("access_token"));
		connection.putHeader("Accept", "application/json");
		for (String[] value : mValues) {
			connection.putValueByURLEncode(value[0], value[1]);
		}
		for (Object[] file : mFiles) {
			connection.putFile((String) file[0], (File) file[1]);
		}
		if (mJSON != null) {
			connection.putJSON(mJSON);
		}
		connection.operate();
		if (connection.getException() != null) {
			sLog.w("url[" + mUrl + "] " + connection.getException());
		}
		return connection.getResponse();
	}

	/**
	 * Returns the token to retry with, or null when there is none.
	 */
	private JSONObject refresh(JSONObject usedToken) {
		synchronized (sRefreshLock) {
			JSONObject current = mListener.getAccesstoken();
			if (!hasAccessToken(current)) {
				// Logged out meanwhile.
				return null;
			}
			if (!current.optString("access_token").equals(usedToken.optString("access_token"))) {
				// Another request has already refreshed it.
				return current;
			}
			String refreshToken = usedToken.optString("refresh_token", "");
			if (refreshToken.length() == 0) {
				mListener.onRefreshTokenInvalid(mUrl, usedToken);
				return null;
			}
			WebOpreationConnection connection = new WebOpreationConnection(mRefreshUrl);
			connection.setPost(true);
			connection.putHeader("Accept", "application/json");
			connection.putValueByURLEncode("grant_type", "refresh_token");
			connection.putValueByURLEncode("refresh_token", refreshToken);
			connection.operate();
			Response response = connection.getResponse();
			if (response == null) {
				sLog.w("refresh failed, " + connection.getException());
				return null;
			}
			JSONObject newToken = response.getBody2JSONObject();
			if (response.getCode() == HttpURLConnection.HTTP_OK && hasAccessToken(newToken)) {
				mListener.onAccessTokenRefreshed(mUrl, newToken);
				return newToken;
			}
			if (response.getCode() == HttpURLConnection.HTTP_BAD_REQUEST
					|| response.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				mListener.onRefeshTokenExpired(mUrl, usedToken,
						new IOException("refresh refused: " + response.getCode() + " " + response.getBody()));
			} else {
				sLog.w("refresh failed, " + response);
			}
			return null;
		}
	}

	private static boolean hasAccessToken(JSONObject token) {
		return token != null && token.optString("access_token", "").length() > 0;
	}
}
