/*
 * Activity that hosts the places tool layout and a loading dialog. It registers a UICallback with
 * EWhereService while resumed and clears it on pause; the callback's onReady stores the service,
 * so getService returns null until that call arrives. The back key is forwarded to the
 * PlacesToolFragment before default handling.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;

public class PlacesToolActivity extends Activity {
	protected static EZLog mLog = EZLog.newInstance(true);

	LinearLayout mSecondTabLayout;

	private ProgressDialog progress;

	private UICallback mUICallback = null;
	private EWhereService mEWhereService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built non-cancelable with the loading text; showProgess and dismissProgress toggle it,
		// and onDestroy dismisses it and drops the reference.
		progress = ProgressDialog.createProgressDialog(this, 10L, null);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));
		setContentView(R.layout.activity_places_tool);

		mUICallback = createUICallback();// 建立 UI callback 來跟 EWhereService 溝通
	}

	private UICallback createUICallback() {
		UICallback uiCallback = new UICallback() {

			@Override
			/**
			 * 在此時取得 EWhereService 物件, 代表已經可以呼叫 Service 物件
			 */
			public void onReady(EWhereService service) {
				// Runs when EWhereService delivers itself to the registered callback; from then on
				// getService returns it.
				mLog.d("onReady ==>" + service);
				mEWhereService = service;
			}
		};
		uiCallback.setParent(this);
		return uiCallback;
	}

	/**
	 * 取得 EWhereService 物件
	 *
	 */
	public EWhereService getService() {
		return mEWhereService;
	}

	public void setSecondTabVisibility(int visibility) {
		mSecondTabLayout.setVisibility(visibility);
	}

	public void showProgess() {
		if (progress != null)
			progress.showProgress();
	}

	public void dismissProgress() {
		if (progress != null)
			progress.dismissProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the null in onPause, so the callback is registered only while this activity
		// is resumed.
		EWhereService.setCallback(mUICallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		EWhereService.setCallback(null);
	}

	@Override
	public void onDestroy() {
		if (progress != null)
			progress.dismiss();
		progress = null;
		super.onDestroy();
	}

	/**
	 * 處理按下返回鍵的邏輯，只針對Android 內建的返回(實體與虛擬都會觸發，在畫面下方)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 動作: 按下back 鍵
			PlacesToolFragment placesToolFragment = (PlacesToolFragment) getFragmentManager().findFragmentById(R.id.fragment_placesTool);
			// Expects the layout to hold this fragment; the key event still reaches
			// super.onKeyDown afterward.
			placesToolFragment.myOnKeyDown(keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}

}
