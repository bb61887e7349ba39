/*
 * Launches the camera when the screen is first created and turns the helper base class's outcome
 * callbacks into a result. When a photo is found, its leftover temporary copies are removed and
 * its file path is returned to the caller with RESULT_OK. A missing photo, an unmounted card or a
 * cancel sends the user back to FindMyCarLocationInfoActivity instead.
 */
package tw.com.valnevel.apps.ewhere.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.util.BitmapHelper;
import tw.com.valnevel.apps.ewhere.util.CameraIntentHelperActivity;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class StartCamaraActivity extends CameraIntentHelperActivity {

	private static EZLog Log = EZLog.newInstance(true);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_camara);

		// A screen the system recreated waits for the camera it had already opened.
		if (savedInstanceState == null) {
			startCameraIntent();
		}
	}

	@Override
	protected void onPhotoUriFound() {
		Log.d("photo uri: " + photoUri.toString());

        // The pre-defined camera URI is deleted only when it differs from photoUri, since
        // otherwise it is the very photo being returned.
        if(preDefinedCameraUri != null && !preDefinedCameraUri.equals(photoUri)) {
            // delete temp image in setting cameraUri
            BitmapHelper.deleteImageWithUriIfExists(preDefinedCameraUri, StartCamaraActivity.this);
        }
        if(photoUriIn3rdLocation != null) {
            // delete temp image in 3rd location
            BitmapHelper.deleteImageWithUriIfExists(photoUriIn3rdLocation, StartCamaraActivity.this);
        }
        success(photoUri);
	}


    @Override protected void onPhotoUriNotFound() {
        super.onPhotoUriNotFound();
        Log.w("photo uri: not found");
        back();
    }
	@Override
	protected void onSdCardNotMounted() {
        super.onPhotoUriNotFound();
		ToolUtils.makeTextToast(this, "error! sd card not mounted");
        back();
	}
	@Override
	protected void onCanceled() {
        // The album clean-up runs on its own thread, so back() proceeds without waiting for it.
        new Thread() {

            @Override
            public void run() {
                ToolUtils.deleteAlbumPhotoWhenLengthZero(StartCamaraActivity.this);
            }


        }.start();
        back();
	}
	private void success(Uri uri) {
		Intent intent = new Intent();
		// Wrapping the URI's path in a File normalizes it before it is stored under the
		// imageMember.path extra.
		String urlPath = new File(uri.getPath()).getPath();
        intent.putExtra("imageMember.path", urlPath);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	private void back() {
		Intent intent = new Intent().setClass(this, FindMyCarLocationInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
    @Override
    public void onResume() {
        super.onResume();
        Log.d("onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
