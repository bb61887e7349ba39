package tw.com.valnevel.apps.ewhere.service;

import org.json.JSONObject;

/**
 * Events the service sends to the current screen. BaseCallback answers each with nothing.
 */
public interface Listeners extends EPNSCallback {

	void onResponse(long messageCid, String msgType, JSONObject response);

	void onCompletedMyCarSyn();

	void onCompleteOperationMyCarJob();

	void onMyCarAvnSet();

	void onMyCarMobileSet();

	void onCompletedTogo(JSONObject togo);

	void onCompletedPlaces();

	void onCompletedTags();

	void onCompletedShares();

	void onCompletedReceived();

	void onReceivedPlaceShare(long place_share_sid);

	void onTogoFetch(JSONObject togo);

	void onCompletedSequenceSync();

	void onNetworkStatus(boolean isConnected);

	/**
	 * Ends the screen.
	 */
	void finish();
}
