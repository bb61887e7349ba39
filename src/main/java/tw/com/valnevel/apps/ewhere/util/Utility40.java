/*
 * Copies text to the system clipboard as plain text, using the text itself as the clip's label.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Helpers on the Android 4.0 framework classes.
 */
public class Utility40 {

	private Utility40() {
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}
