/*
 * Forwards selected system and push broadcasts to EWhereService as startService calls. Boot
 * completion starts the service with no action. A place-share push, an epns event, or the install
 * or replacement of a package whose name ends with Constants.PACKAGENAME_EZSERVICE starts it with
 * the same action and the relevant extras copied. Any other action is only logged.
 */
package tw.com.valnevel.apps.ewhere.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;

public class EWhereReceiver extends BroadcastReceiver {

	public static final String ACTION_LAUNCH_EWHERE = "launchEWhere";
	private EZLog Log = EZLog.newInstance(true);

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		Log.v(action);

		try {

			// BOOT_COMPLETED ACTION
			if ("android.intent.action.BOOT_COMPLETED".equals(action)) {

				if (context != null)
					context.startService(new Intent(context, EWhereService.class));
			}
			// 共享地點
			else if (intent.getAction()
					.equals(Constants.ACTION_PLACESHARE_SERVERPUSH)) {

				try {
					Bundle b = intent.getExtras();
					// getLong yields 0 when the extra is absent; a null extras bundle throws, and
					// the inner catch then skips starting the service.
					long place_share_id = b.getLong("place_share_id");
					Log.v("place_share_id" + place_share_id);
					Intent it = new Intent(context, EWhereService.class);
					it.putExtra("place_share_id", place_share_id);
					it.setAction(Constants.ACTION_PLACESHARE_SERVERPUSH);
					context.startService(it);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else if ("tw.com.valnevel.epns.EVENT".equals(action)) {
				String event = intent
						.getStringExtra("event");
				String message = intent
						.getStringExtra("message");

				Log.d("收到epns狀態改變 event[" + event + "],message[" + message + "]");

				if (context != null) {
					Intent it = new Intent(context, EWhereService.class);
					// The service receives the same action string and both extras, which are null
					// if the sender omitted them.
					it.setAction(action);
					it.putExtra("event", event);
					it.putExtra("message", message);
					context.startService(it);
				}

			} else // 安裝EZ-Service
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)
					|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {

				if (context != null) {
					Uri uri = intent.getData();
					if (uri != null) {
						// For package broadcasts the data URI has the form package:<name>, so the
						// scheme-specific part is the package name.
						String pname = uri.getSchemeSpecificPart();
						if (pname != null) {
							if (pname.endsWith(Constants.PACKAGENAME_EZSERVICE)) {

								Intent it = new Intent(context,
										EWhereService.class);
								it.setAction(action);
								context.startService(it);

							}
						}
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
