package tw.com.valnevel.ezaccountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in account, kept in Android's AccountManager as the one account of type
 * "com.eleadrive". Its auth token is the login response (token JSON); its user data holds
 * "login_user_sid", "login_user_email" and "login_user_phone".
 */
public class ValnevelAccountForPhone {

	private static final String ACCOUNT_TYPE = "com.eleadrive";

	private static final String AUTH_TOKEN_TYPE = "token_json";

	private static final String KEY_LOGIN_USER_SID = "login_user_sid";

	/**
	 * Signs in: the account is added with its user data and token JSON. If it is already there,
	 * its user data and token are replaced.
	 */
	public static void addAccount(Context context, String name, Bundle userData, String authToken) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = new Account(name, ACCOUNT_TYPE);
		if (!accountManager.addAccountExplicitly(account, null, userData)) {
			for (String key : userData.keySet()) {
				accountManager.setUserData(account, key, userData.getString(key));
			}
		}
		setAuthToken(context, account, authToken);
	}

	/**
	 * Signs out: every account of the type is removed.
	 */
	public static void removeAccount(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
			accountManager.removeAccountExplicitly(account);
		}
	}

	/**
	 * @return the signed-in account, null when signed out
	 */
	public static Account getAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	public static boolean isLogin(Context context) {
		return getAccount(context) != null;
	}

	public static void setAuthToken(Context context, Account account, String authToken) {
		AccountManager.get(context).setAuthToken(account, AUTH_TOKEN_TYPE, authToken);
	}

	/**
	 * @return the stored token JSON, null when signed out or none is stored
	 */
	public static JSONObject getTokenJSONObject(Context context) {
		Account account = getAccount(context);
		if (account == null) {
			return null;
		}
		String token = AccountManager.get(context).peekAuthToken(account, AUTH_TOKEN_TYPE);
		if (TextUtils.isEmpty(token)) {
			return null;
		}
		try {
			return new JSONObject(token);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return the "access_token" of the stored token JSON, null when there is none
	 */
	public static String getAccessTokenString(Context context) {
		JSONObject token = getTokenJSONObject(context);
		return token == null ? null : token.optString("access_token", null);
	}

	/**
	 * @return the account's user data for the key, null when signed out or not set
	 */
	public static String getUserData(Context context, String key) {
		Account account = getAccount(context);
		return account == null ? null : AccountManager.get(context).getUserData(account, key);
	}

	/**
	 * @return the signed-in user's server id, 0 when signed out
	 */
	public static long getLoginUserId(Context context) {
		String sid = getUserData(context, KEY_LOGIN_USER_SID);
		return TextUtils.isEmpty(sid) ? 0 : Long.parseLong(sid);
	}

	/**
	 * The listener is called on the main thread whenever accounts are added or removed.
	 */
	public static void addOnAccountsUpdatedListener(Context context, OnAccountsUpdateListener listener) {
		AccountManager.get(context).addOnAccountsUpdatedListener(listener, null, false);
	}
}
