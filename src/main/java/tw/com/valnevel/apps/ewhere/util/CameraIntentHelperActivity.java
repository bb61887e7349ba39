package tw.com.valnevel.apps.ewhere.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import tw.com.valnevel.util.EZLog;

/**
 * Takes one photo with the camera app. startCameraIntent asks the camera to write into a new
 * file (preDefinedCameraUri). When the camera returns, the photo is looked for there, then at the
 * Uri the camera returned, then as the newest album image added since the camera started, and
 * the subclass hears onPhotoUriFound (photoUri: a file Uri) or onPhotoUriNotFound. Some cameras
 * also put a copy into the album; that copy is photoUriIn3rdLocation.
 */
public abstract class CameraIntentHelperActivity extends Activity {

	private static EZLog sLog = EZLog.newInstance(true);

	private static final int REQUEST_IMAGE_CAPTURE = 0x4341;

	/** Where the camera was asked to write the photo (a file Uri). */
	protected Uri preDefinedCameraUri;
	/** Where the photo was found (a file Uri). */
	protected Uri photoUri;
	/** An album copy of the photo the camera made elsewhere, or null. */
	protected Uri photoUriIn3rdLocation;

	/** When the camera was started, in seconds as the album's date_added. */
	private long mCameraStartedSeconds;

	protected abstract void onPhotoUriFound();

	protected abstract void onSdCardNotMounted();

	protected abstract void onCanceled();

	protected void onPhotoUriNotFound() {
		sLog.w("photo not found, expected at", preDefinedCameraUri);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("preDefinedCameraUri", preDefinedCameraUri);
		outState.putLong("cameraStartedSeconds", mCameraStartedSeconds);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		preDefinedCameraUri = savedInstanceState.getParcelable("preDefinedCameraUri");
		mCameraStartedSeconds = savedInstanceState.getLong("cameraStartedSeconds");
	}

	protected void startCameraIntent() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			onSdCardNotMounted();
			return;
		}
		File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (folder == null) {
			onSdCardNotMounted();
			return;
		}
		folder.mkdirs();
		File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
		preDefinedCameraUri = Uri.fromFile(file);
		photoUri = null;
		photoUriIn3rdLocation = null;
		mCameraStartedSeconds = System.currentTimeMillis() / 1000;

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, preDefinedCameraUri);
		try {
			startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
			sLog.w("no camera app", e);
			onPhotoUriNotFound();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_IMAGE_CAPTURE) {
			return;
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			onCanceled();
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			onPhotoUriNotFound();
			return;
		}

		File expected = preDefinedCameraUri == null ? null : new File(preDefinedCameraUri.getPath());
		if (expected != null && expected.length() > 0) {
			photoUri = preDefinedCameraUri;
			// A copy the camera put into the album as well.
			String[] newest = findNewestAlbumImage(expected.getPath());
			if (newest != null) {
				photoUriIn3rdLocation = ContentUris.withAppendedId(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(newest[0]));
			}
		} else {
			String path = null;
			if (data != null && data.getData() != null) {
				path = getFilePath(data.getData());
			}
			if (path == null) {
				String[] newest = findNewestAlbumImage(null);
				if (newest != null) {
					path = newest[1];
				}
			}
			if (path != null && new File(path).length() > 0) {
				photoUri = Uri.fromFile(new File(path));
			}
		}

		if (photoUri != null) {
			onPhotoUriFound();
		} else {
			onPhotoUriNotFound();
		}
	}

	/**
	 * The newest album image added since the camera started, other than excludedPath.
	 *
	 * @return { id, path } or null
	 */
	private String[] findNewestAlbumImage(String excludedPath) {
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATE_ADDED + ">=?", new String[] { String.valueOf(mCameraStartedSeconds) },
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return null;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				if (path != null && !path.equals(excludedPath)) {
					return new String[] { String.valueOf(cursor.getLong(0)), path };
				}
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The file path of a file Uri, or of an album content Uri.
	 */
	private String getFilePath(Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
