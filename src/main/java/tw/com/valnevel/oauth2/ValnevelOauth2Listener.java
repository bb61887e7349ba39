package tw.com.valnevel.oauth2;

/**
 * Supplies the stored token to ValnevelOauthClient and hears how a refresh after HTTP 401 ended.
 * T is the token form, the login answer with access_token and refresh_token.
 */
public interface ValnevelOauth2Listener<T> {

	/**
	 * The stored token, or null when nobody is logged in.
	 */
	T getAccesstoken();

	/**
	 * The refresh gave a new token; the listener should store it.
	 */
	void onAccessTokenRefreshed(String url, T newAccessToken);

	/**
	 * The stored token holds no refresh token, so no refresh was tried.
	 */
	void onRefreshTokenInvalid(String url, T oldAccessToken);

	/**
	 * The server refused the refresh token; the login can not be renewed.
	 */
	void onRefeshTokenExpired(String url, T oldAccessToken, Exception e);
}
