package tw.com.valnevel.apps.signupprogram.login;

import org.json.JSONObject;

/**
 * Result of Login.loginNonblocking, delivered on the login thread.
 */
public interface LoginListener {

	/**
	 * @param tokenJson the login response body (the token)
	 * @param loginUser the "user" object of the account
	 */
	void onLoginSuccess(String account, JSONObject tokenJson, JSONObject loginUser);

	/**
	 * @param statusCode the HTTP status, or 30 without a response, 20 without a user
	 * @param code the "code" field of the login response body, 0 when absent
	 */
	void onLoginFailure(String account, int statusCode, int code);
}
