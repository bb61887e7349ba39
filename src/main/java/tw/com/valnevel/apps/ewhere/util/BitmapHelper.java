package tw.com.valnevel.apps.ewhere.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import tw.com.valnevel.util.EZLog;

/**
 * Image file helpers.
 */
public class BitmapHelper {

	private static EZLog sLog = EZLog.newInstance(true);

	private BitmapHelper() {
	}

	/**
	 * Deletes the image: a content Uri through its provider; a file Uri as a file, together with
	 * any album row that points at it.
	 */
	public static void deleteImageWithUriIfExists(Uri uri, Context context) {
		ContentResolver resolver = context.getContentResolver();
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			int rows = resolver.delete(uri, null, null);
			sLog.d("deleted", uri, rows);
			return;
		}
		File file = new File(uri.getPath());
		if (file.exists()) {
			boolean deleted = file.delete();
			sLog.d("deleted", file, deleted);
		}
		resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[] { file.getPath() });
	}
}
