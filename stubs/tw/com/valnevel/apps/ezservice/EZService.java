// Stand-in for the companion app's EZService (package tw.com.valnevel.apps.ezservice, another program that
// holds the account and the push channel): answers the app's CURRENT_ACCOUNT_REQUEST commands with the
// CURRENT_ACCOUNT_RESPONSE reply through the PendingIntent the request carries. It has no push channel, so a
// push restart command is only acknowledged.
package tw.com.valnevel.apps.ezservice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EZService extends Service {

	private static final String TAG = "EZService";

	private static final String ACTION_CURRENT_ACCOUNT_REQUEST = "tw.com.valnevel.eleadrive.CURRENT_ACCOUNT_REQUEST";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CURRENT_ACCOUNT_REQUEST.equals(intent.getAction())) {
			onCurrentAccountRequest(intent);
		}
		return START_NOT_STICKY;
	}

	/**
	 * The reply echoes the command and names the signed-in account ("com.eleadrive"), if any, in
	 * its "json_data" extra; the reply's action (CURRENT_ACCOUNT_RESPONSE) and target come from the
	 * requester's PendingIntent "requestLogin".
	 */
	private void onCurrentAccountRequest(Intent request) {
		PendingIntent reply = request.getParcelableExtra("requestLogin");
		try {
			JSONObject data = new JSONObject(request.getStringExtra("json_data"));
			JSONObject response = new JSONObject();
			response.put("command", data.optString("command"));
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.eleadrive");
			if (accounts.length > 0) {
				response.put("account", accounts[0].name);
			}
			Log.d(TAG, "request " + data + ", reply " + response);
			if (reply != null) {
				Intent fillIn = new Intent();
				fillIn.putExtra("json_data", response.toString());
				reply.send(this, 0, fillIn);
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad request data", e);
		} catch (PendingIntent.CanceledException e) {
			Log.w(TAG, "requester is gone", e);
		}
	}
}
