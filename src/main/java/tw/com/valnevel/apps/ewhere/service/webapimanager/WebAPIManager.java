/*
 * Holds the two web API client singletons, gives both the same OAuth2 listener and then applies
 * each one's configuration. Callers reach the clients through the getters. setEmailWithOldPassword
 * is a thin wrapper over the user update call.
 */
package tw.com.valnevel.apps.ewhere.service.webapimanager;

import android.content.Context;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.WebAPIConfigureManager;
import tw.com.valnevel.oauth2.ValnevelOauth2Listener;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;
import tw.com.valnevel.webapi.ewhere.EWhereWebAPI;

public class WebAPIManager {

	protected EleaDriveWebAPI mEleaDriveWebAPI;
	protected EWhereWebAPI mEWhereWebAPI;

	/**
	 * Both clients get the same listener instance, so OAuth2 events from either one reach a single
	 * handler.
	 */
	public WebAPIManager(Context context, ValnevelOauth2Listener<JSONObject> oauth2Listener) {
		mEleaDriveWebAPI = EleaDriveWebAPI.getInstance(context);
		mEleaDriveWebAPI.setOauth2Listener(oauth2Listener);

		mEWhereWebAPI = EWhereWebAPI.getInstance(context);
		mEWhereWebAPI.setOauth2Listener(oauth2Listener);

		WebAPIConfigureManager.setupEleaDriveWebAPIConfigure(mEleaDriveWebAPI);
		WebAPIConfigureManager.setupEWhereWebAPIConfigure(mEWhereWebAPI);
	}

	/**
	 * Passes only the email and the password to the user update call, leaves the other three
	 * arguments null, and returns that call's Response unchanged.
	 */
	public Response setEmailWithOldPassword(String email, String password) {
		Response response = getEleaDriveWebAPI().getUser20().userUpdateViaValnevelOauthClient(null, email, null, password,
				null);

		return response;
	}

	public EleaDriveWebAPI getEleaDriveWebAPI() {
		return mEleaDriveWebAPI;
	}

	public EWhereWebAPI getEWhereWebAPI() {
		return mEWhereWebAPI;
	}

}
