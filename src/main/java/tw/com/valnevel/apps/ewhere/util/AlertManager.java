package tw.com.valnevel.apps.ewhere.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.R;

/**
 * Alerts shown by the start screen.
 */
public class AlertManager {

	private AlertManager() {
	}

	/**
	 * Tells the user that the companion app has to be installed (or updated) first. OK opens its
	 * store page; Cancel closes the screen.
	 */
	public static void alertDownloadEleadrive(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.companion_app_required)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String id = Constants.PACKAGENAME_EZSERVICE;
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + id)));
						} catch (ActivityNotFoundException e) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				})
				.show();
	}
}
