/*
 * Lets the user set a new password for the account whose email arrives in the launching intent's
 * "email" extra. The service callback is registered in onResume and cleared in onPause, and its
 * onReady sets mService and wires the views. Apply checks that both fields hold 6 to 20 characters
 * that ToolUtils.isValidPassword accepts, and that the two match. It then sends the update on a
 * worker thread and hands the result back to the UI thread. On success the returned user is saved
 * to the local store and the screen returns to EWhereActivity.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;

public class SettingSafetyPasswordActivity extends TrackedActivity {

	private static EZLog mLog = EZLog.newInstance(true);

	private ProgressDialog mProgress;

	private Response mResponse;
	private String msg;
	private EWhereService mService = null;
	private UICallback mUICallback = null;
	/**
	 * Index 0 holds the new-password field and index 1 the confirmation field; showErrorText and
	 * resetAllErrorText rely on these two slots.
	 */
	private Object[] mInputViews = new Object[2];

	/**
	 * Written by the worker thread in changePassword, then read on the UI thread and passed to the
	 * settings screen by backToFront.
	 */
	boolean isSuccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_set_password);
		// Made non-cancelable so the user cannot dismiss it while the update request is running.
		mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
		mProgress.setCancelable(false);
		
		// Only created here; registered in onResume, so initView waits until the service reports
		// ready.
		mUICallback = createUICallback();
	}

	private UICallback createUICallback() {
		UICallback uiCallback = new UICallback() {

			public void onReady(EWhereService service) {
				mService = service;
				initView();
			}
		};
		uiCallback.setParent(this);
		return uiCallback;
	}

	private void initView() {

		mInputViews[0] = findViewById(R.id.editText_setPassword);
		mInputViews[1] = findViewById(R.id.editText_confirmPassword);

		TextViewUtils.setClickClearTextEvent(((EditText) mInputViews[0]),
				(ImageButton) findViewById(R.id.imageButton_clearButton1));
		TextViewUtils.setClickClearTextEvent(((EditText) mInputViews[1]),
				(ImageButton) findViewById(R.id.imageButton_clearButton2));

		// The empty listener makes the alert overlay clickable, so taps on it are consumed instead
		// of reaching the form underneath.
		findViewById(R.id.relativeLayout_Alert).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
					}
				});

		findViewById(R.id.button_DialogOk).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						findViewById(R.id.relativeLayout_Alert).setVisibility(
								View.GONE);
					}
				});

		findViewById(R.id.imageButton_drawer).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						topBarBackClick();
					}
				});

		findViewById(R.id.button_applyButton).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						changePassword();
					}
				});
	}

	/**
	 * Does nothing until onReady has stored the service.
	 */
	private void changePassword() {
		resetAllErrorText();

		hideSoftInput((EditText) mInputViews[0]);

		final EWhereService service = mService;

		if (service != null) {
			final String password = getPassword();
			String repassword = getPasswordConfirm();
			boolean isShowErrorAlert = false;

			// Each field is validated separately so both can be highlighted at once; for example,
			// a 5-character entry in field 0 marks that field and leads to the format alert.
			if ((password.length() >= 6 && password.length() <= 20)
					&& ToolUtils.isValidPassword(password)) {

			} else {
				isShowErrorAlert = true;
				showErrorText(0);
			}

			if (repassword.length() >= 6 && repassword.length() <= 20
					&& ToolUtils.isValidPassword(repassword)) {

			} else {
				isShowErrorAlert = true;
				showErrorText(1);
			}

			// A format error takes priority; the mismatch check runs only when both entries are
			// well-formed.
			if (isShowErrorAlert) {
				showErrorAlert(getString(R.string.password_does_not_match_format));
			} else if (!repassword.equals(password)) {

				showErrorAlert(getString(R.string.new_passwd_not_match));
				showErrorText(1);

			} else {
				// update password
				final String email = this.getIntent().getStringExtra("email");
				mProgress.show();
				new Thread() {

					@Override
					public void run() {
						// The network call runs off the UI thread, and its outcome is read back
						// through isSuccess and mResponse inside runOnUiThread.
						isSuccess = updateEmailPassword(email, password);
						runOnUiThread(new Runnable() {
							public void run() {
								if (isSuccess) {
									JSONObject jo = mResponse.getBody2JSONObject();
									try {
										// The server's user id is kept as "sid", and "id" is
										// zeroed before createOrUpdateUser; the local id it
										// returns then replaces it, so server id 42 gives sid 42
										// and id equal to cid.
										JSONObject user = jo.getJSONObject("user");
										long sid = user.getLong("id");
										user.put("sid", sid);
										user.put("id", 0);
										int cid = service.getDBStoreManager().getEleaDriveStore()
												.createOrUpdateUser(user);
										user.put("id", cid);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									backToFront();

								} else {
									// msg is set only when no response arrived; for a non-200
									// answer the toast has already been shown and msg stays null,
									// so no alert appears.
									if (!ToolUtils.isEmpty(msg)) {
										showErrorAlert(msg);
									}
								}
							}
						});

						// Runs after the UI runnable is posted, so the progress dialog closes on
						// both success and failure.
						mProgress.dismissProgress();
					}
				}.start();
			}
		}
	}

	public boolean updateEmailPassword(String email, String password) {

		boolean ret = true;
		// Cleared on every call so that text from an earlier attempt is not shown again.
		msg = null;

		Response response = mService.getWebAPIManager()
				.getEleaDriveWebAPI()
				.getUser20()
				.userUpdateViaValnevelOauthClient(
						null, email, password, null, null);

		mResponse = response;

		// Only an HTTP 200 counts as success.
		if (response == null || response.getCode() != 200) {
			ret = false;
			if (response != null) {
				String errorMsg = getString(R.string.unexpected_failure_error_code)
						+ " "
						+ ToolUtils.getUnexpectedError(response.getCode(),
								response.getBody2JSONObject());
				ToolUtils.makeTextToast(this, errorMsg);
			} else {
				msg = getString(R.string.please_check_your_internet_connection_or_retry_later);
			}
		}

		return ret;
	}

	private void resetAllErrorText() {
		for (Object img : mInputViews) {
			((EditText) img).setBackgroundResource(R.drawable.edittext_poi_edit);
		}

	}

	private void showErrorText(int editNum) {
		// Indexes outside the two input slots are ignored.
		if (editNum < 2) {
			((EditText) mInputViews[editNum])
					.setBackgroundResource(R.drawable.editbox_middle_setting_error);
		}
	}

	public String getPassword() {
		EditText edit = (EditText) findViewById(R.id.editText_setPassword);
		return edit.getText().toString();
	}

	public String getPasswordConfirm() {
		EditText edit = (EditText) findViewById(R.id.editText_confirmPassword);

		return edit.getText().toString();
	}

	public void showErrorAlert(String errorString) {
		// hide soft panel
		hideSoftInput((EditText) mInputViews[0]);

		((TextView) findViewById(R.id.textView_DialogDescription))
				.setText(errorString);
		findViewById(R.id.relativeLayout_Alert).setVisibility(View.VISIBLE);
	}

	/**
	 * Back acts like the top-bar back button and is consumed by returning true; every other key
	 * returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			topBarBackClick();
			ret = true;
			break;
		}

		return ret;
	}

	private void hideSoftInput(View v) {
		ToolUtils.hideKeyboardNotAlways(this, v);
	}

	/**
	 * Returns to SettingSafetyMailActivity if that screen launched this one, and to EWhereActivity
	 * otherwise. It tags itself as the caller for the next screen. An unknown class name is only
	 * logged, and the activity stays open.
	 */
	private void topBarBackClick() {
		hideSoftInput(findViewById(R.id.editText_setPassword));

		String className = this.getIntent().getStringExtra("caller_class_name");

		try {
			Class<?> cls = Class.forName(className);
			Intent intent;
			if (cls.equals(SettingSafetyMailActivity.class)) {
				intent = new Intent().setClass(getApplicationContext(), cls);
			} else {
				intent = new Intent().setClass(getApplicationContext(),
						EWhereActivity.class);
			}
			intent.putExtra("caller_class_name",
					SettingSafetyPasswordActivity.class.getName());
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both branches resolve to EWhereActivity. The intent reopens the SettingsFragment and passes
	 * isSuccess in a bundle.
	 */
	private void backToFront() {
		String className = this.getIntent().getStringExtra("caller_class_name");
		try {
			Class<?> cls = Class.forName(className);
			Intent intent;

			if (cls.equals(EWhereActivity.class)) {
				intent = new Intent().setClass(getApplicationContext(), cls);
			} else {
				intent = new Intent().setClass(getApplicationContext(),
						EWhereActivity.class);
			}

			// Brings an existing EWhereActivity instance forward instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("init_fragment", SettingsFragment.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSuccess", isSuccess);
			intent.putExtra("init_fragment_bundle", bundle);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EWhereService.setCallback(mUICallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the callback keeps the service from calling back into this screen while it is
		// not in the foreground.
		EWhereService.setCallback(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog does not outlive the activity window.
		mProgress.dismiss();
	}
}
