package tw.com.valnevel.apps.signupprogram.login;

import org.json.JSONObject;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/**
 * Logs in with an account (email or "countryCode-phone") and password, and fetches the account's
 * user with the token received.
 */
public class Login {

	private static EZLog sLog = EZLog.newInstance(true);

	private final EleaDriveWebAPI mWebAPI;
	private LoginListener mLoginListener;

	public Login(EleaDriveWebAPI webAPI) {
		mWebAPI = webAPI;
	}

	public void setLoginListener(LoginListener loginListener) {
		mLoginListener = loginListener;
	}

	/**
	 * Logs in on a new thread; the listener hears the result there.
	 */
	public void loginNonblocking(final String account, final String password) {
		new Thread() {
			@Override
			public void run() {
				login(account, password);
			}
		}.start();
	}

	/**
	 * A 200 answer whose "code" is above 400000 is a failure reported with status 200; a token
	 * without a user to fetch reports 20, no answer at all 30.
	 */
	private void login(String account, String password) {
		int statusCode;
		int code = 0;
		JSONObject tokenJson = null;
		JSONObject loginUser = null;
		Response response = mWebAPI.login(account, password);
		sLog.d(response);
		if (response == null) {
			statusCode = 30;
		} else {
			statusCode = response.getCode();
			tokenJson = response.getBody2JSONObject();
			if (tokenJson != null) {
				code = tokenJson.optInt("code");
			}
			if (statusCode == 200 && tokenJson != null && code <= 400000) {
				Response me = mWebAPI.getUser20().me(tokenJson.optString("access_token"));
				JSONObject body = me == null ? null : me.getBody2JSONObject();
				loginUser = body == null ? null : body.optJSONObject("user");
				if (loginUser == null) {
					statusCode = 20;
				}
			}
		}
		LoginListener listener = mLoginListener;
		if (listener == null) {
			return;
		}
		if (loginUser != null) {
			listener.onLoginSuccess(account, tokenJson, loginUser);
		} else {
			listener.onLoginFailure(account, statusCode, code);
		}
	}
}
