package tw.com.valnevel.apps.ewhere;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import stubserver.LocalServer;
import tw.com.valnevel.apps.ewhere.service.WebAPIConfigureManager;
import tw.com.valnevel.oauth2.ValnevelOauth2Listener;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;
import tw.com.valnevel.webapi.ewhere.BaseEWhereWebAPI;
import tw.com.valnevel.webapi.ewhere.PlaceData;
import tw.com.valnevel.webapi.ewhere.Place20r1;
import tw.com.valnevel.webapi.ewhere.Place22r1;
import tw.com.valnevel.webapi.ewhere.Place23r1;
import tw.com.valnevel.webapi.ewhere.PlaceShare22r1;

/**
 * Another device signed in to the loopback server (the user's second phone, or a friend's): the
 * app's own place-server wrappers, holding that login's token.
 */
class OtherDevice implements ValnevelOauth2Listener<JSONObject> {

	final long userId;
	JSONObject token;
	int refreshed;
	boolean refreshRefused;
	final Place20r1 place20;
	final Place22r1 place22;
	final Place23r1 place23;
	final PlaceShare22r1 shares;

	/** A new account on the sign-in stand-in, logged in on this device. */
	static OtherDevice newAccount(Context context, String name, String phone) throws Exception {
		return new OtherDevice(context, LocalServer.addAccount(name, "+886", phone, null, "secret1"), "+886-" + phone, "secret1");
	}

	OtherDevice(Context context, long userId, String account, String password) throws Exception {
		this.userId = userId;
		EleaDriveWebAPI accounts = EleaDriveWebAPI.getInstance(context);
		WebAPIConfigureManager.setupEleaDriveWebAPIConfigure(accounts);
		token = accounts.login(account, password).getBody2JSONObject();
		BaseEWhereWebAPI api = new BaseEWhereWebAPI(context);
		api.setBaseUrl("http://127.0.0.1:" + Phone.serverPort());
		api.setOauth2Listener(this);
		place20 = new Place20r1(api);
		place22 = new Place22r1(api);
		place23 = new Place23r1(api);
		shares = new PlaceShare22r1(api);
	}

	/** Creates a place (v2.3, as the app does) and returns its server id. */
	long createPlace(String name, Long... tags) throws Exception {
		return place23.create(name, 25.03, 121.56, "Road 1", "", "", new ArrayList<Long>(Arrays.asList(tags)))
				.getBody2JSONObject().getJSONObject("place").getLong("id");
	}

	long createTag(String name) throws Exception {
		return place23.tagCreate(name).getBody2JSONObject().getJSONObject("tag").getLong("id");
	}

	/** Shares a new place with the user and returns the share's id. */
	long share(long receiverId, String placeName) throws Exception {
		PlaceData place = new PlaceData();
		place.name = placeName;
		place.address = "Road 2";
		place.lat = 25.04;
		place.lng = 121.55;
		return shares.share(new ArrayList<Long>(Arrays.asList(receiverId)), new ArrayList<String>(), new ArrayList<Long>(),
				new ArrayList<PlaceData>(Arrays.asList(place)), "s", "m").getBody2JSONObject().getJSONObject("share").getLong("id");
	}

	@Override
	public JSONObject getAccesstoken() {
		return token;
	}

	@Override
	public void onAccessTokenRefreshed(String url, JSONObject newAccessToken) {
		token = newAccessToken;
		refreshed++;
	}

	@Override
	public void onRefreshTokenInvalid(String url, JSONObject oldAccessToken) {
	}

	@Override
	public void onRefeshTokenExpired(String url, JSONObject oldAccessToken, Exception e) {
		refreshRefused = true;
	}
}
