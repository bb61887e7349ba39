package tw.com.valnevel.apps.ewhere.service;

import android.content.Context;
import android.preference.PreferenceManager;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;
import tw.com.valnevel.webapi.ewhere.EWhereWebAPI;

/**
 * Points both web APIs at the server named by the default shared preference
 * PREF_SERVER_BASE_URL (e.g. "http://127.0.0.1:8080"), or at Constants.BASE_URL when it is not set.
 */
public class WebAPIConfigureManager {

	public static final String PREF_SERVER_BASE_URL = "pref_server_base_url";

	private WebAPIConfigureManager() {
	}

	public static void setupEleaDriveWebAPIConfigure(EleaDriveWebAPI api) {
		api.setBaseUrl(getServerBaseUrl(api.getContext()));
	}

	public static void setupEWhereWebAPIConfigure(EWhereWebAPI api) {
		api.setBaseUrl(getServerBaseUrl(api.getContext()));
	}

	private static String getServerBaseUrl(Context context) {
		String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER_BASE_URL,
				Constants.BASE_URL);
		// The wrappers append paths that start with '/'.
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
}
