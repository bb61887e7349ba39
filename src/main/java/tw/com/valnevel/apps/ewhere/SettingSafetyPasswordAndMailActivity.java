/*
 * Links an email to the account after the user confirms the current password. The service callback
 * is registered in onResume and cleared in onPause, and its onReady stores the service, finds the
 * two fields and wires the listeners. Apply checks the password for 6 to 20 characters that
 * ToolUtils.isValidPassword accepts, then checks that the email is present and well-formed. It
 * then calls setEmailWithOldPassword on a worker thread and maps the server's error codes to a
 * message and a highlighted field. On success the returned user is stored locally and the screen
 * returns to the settings page of EWhereActivity.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;

public class SettingSafetyPasswordAndMailActivity extends TrackedActivity {

	private static EZLog sLog = EZLog.newInstance(true);

	private ProgressDialog mProgress;

	/**
	 * Holds the last response; set on the worker thread and read on the UI thread once the request
	 * succeeds.
	 */
	private Response mResponse;

	private EWhereService mService = null;
	private UICallback mUICallback = null;

	private EditText mEditTextCurrentPassword;
	private EditText mEditTextEmail;

	/**
	 * Message for the alert shown after a failed request; null means nothing is shown as an alert.
	 */
	private String mMsg;

	boolean mIsSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sLog.v("onCreate");
		setContentView(R.layout.setting_set_password_email);
		mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
		mProgress.setCancelable(false);
		mUICallback = createUICallback();
		
	}

	private UICallback createUICallback() {
		UICallback uiCallback = new UICallback() {
			@Override
			public void onReady(EWhereService service) {
				mService = service;
				initView();
				initViewEvent();
			}
		};
		uiCallback.setParent(this);
		return uiCallback;
	}

	private void initView() {
		mEditTextCurrentPassword = (EditText) findViewById(R.id.editText_setPassword);
		mEditTextEmail = (EditText) findViewById(R.id.editText_email);
		
	}

	private void initViewEvent() {
		
		ViewUtils.setClickClearTextEvent(mEditTextCurrentPassword,
				findViewById(R.id.imageButton_clearButton1));
		ViewUtils.setClickClearTextEvent(mEditTextEmail,
				findViewById(R.id.imageButton_clearButton2));

		// The empty listener makes the overlay clickable, so taps on it do not reach the form
		// behind it.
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

		// Leaves without saving; the bundle carries mIsSuccess, which stays false until a request
		// succeeds.
		findViewById(R.id.imageButton_drawer).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						backToFront();
					}
				});

		findViewById(R.id.button_applyButton).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						hideSoftInput(mEditTextCurrentPassword);// 預防鍵盤沒收回
						saveEmail();
					}
				});
	}

	/**
	 * showErrorText uses 1 for the password field and 2 for the email field.
	 */
	private void saveEmail() {
		resetAllErrorText();

		boolean isShowErrorAlert = false;
		final String password = mEditTextCurrentPassword.getText().toString();

		//驗證密碼
		int passwordLen = password.length();
		// For example, a 21-character password fails the length test and marks field 1 before the
		// email is checked.
		if (passwordLen < 6 || passwordLen > 20
				|| !ToolUtils.isValidPassword(password)) {
			isShowErrorAlert = true;
			showErrorText(1);
		}

		if (isShowErrorAlert) {
			showErrorAlert(getString(R.string.password_does_not_match_format));
		} else {
			final String email = mEditTextEmail.getText().toString();
			// The email is checked only once the password has passed, and the method returns
			// before any request is made.
			if (TextUtils.isEmpty(email) || !ToolUtils.isValidEmail(email)) {
				showErrorAlert(getString(R.string.the_email_format_error));
				showErrorText(2);
				return;
			}
			// update mail
			mProgress.show();
			new Thread() {

				@Override
				public void run() {
					// The request runs off the UI thread, and its outcome is handed to the UI
					// thread through mIsSuccess and mResponse.
					mIsSuccess = updateEmailPassword(email, password);
					runOnUiThread(new Runnable() {
						public void run() {
							if (mIsSuccess) {
								JSONObject jo = mResponse.getBody2JSONObject();
								try {
									// The server's id is moved to "sid", and "id" is zeroed before
									// createOrUpdateUser; the local id it returns is then written
									// back into "id".
									JSONObject user = jo.getJSONObject("user");
									long sid = user.getLong("id");
									user.put("sid", sid);
									user.put("id", 0);
									int cid = mService.getDBStoreManager()
											.getEleaDriveStore()
											.createOrUpdateUser(user);
									user.put("id", cid);
								} catch (JSONException e) {
									// A malformed body is only logged; backToFront still runs
									// afterward.
									e.printStackTrace();
								}
								backToFront();

							} else {
								// mMsg stays null for unrecognised codes, so those cases show only
								// the toast.
								if (!ToolUtils.isEmpty(mMsg)) {
									showErrorAlert(mMsg);
								}
							}
						}
					});

					// Runs on every outcome, so the progress dialog closes whether the request
					// succeeds or fails.
					mProgress.dismissProgress();
				}
			}.start();

		}

	}

	public boolean updateEmailPassword(String email, String password) {

		boolean ret = true;

		Response response = mService.getWebAPIManager()
				.setEmailWithOldPassword(email, password);

		mResponse = response;
		sLog.d("mResponse =====>>>>[" + mResponse + "]");
		// Only HTTP 200 counts as success; any other code, or a missing response, falls into the
		// error mapping below.
		if (response != null && response.getCode() == 200) {
			// ok
		} else {
			ret = false;
			if (response != null) {
				JSONObject bodyObj = response.getBody2JSONObject();
				// optInt returns 0 when the body has no "code" entry, so such responses reach the
				// final else branch.
				int errCode = bodyObj.optInt("code");
				if (errCode == 400200) {
					// wrong current password
					mMsg = getString(R.string.incorrect_passwd);
					// This method runs on the worker thread, so showErrorText posts the background
					// change to the UI thread.
					showErrorText(1);
					
				} else if (errCode == 400700) {
					// email already linked
					mMsg = getString(R.string.email_has_been_linked);
					showErrorText(2);
					
				} else if (errCode == 400701) {
					// invalid email
					mMsg = getString(R.string.the_email_format_error);
					showErrorText(2);
					
				} else {
					// For unrecognised codes the error is shown as a toast, and mMsg is cleared.
					mMsg = null;
					String errorMsg = getString(R.string.unexpected_failure_error_code)
							+ " "
							+ ToolUtils.getUnexpectedError(response.getCode(),
									response.getBody2JSONObject());
					ToolUtils.makeTextToast(this, errorMsg);
				}
			} else {
				mMsg = getString(R.string.please_check_your_internet_connection_or_retry_later);
			}
		}
		return ret;
	}

	private void resetAllErrorText() {
		mEditTextCurrentPassword
				.setBackgroundResource(R.drawable.edittext_poi_edit);
		mEditTextEmail.setBackgroundResource(R.drawable.edittext_poi_edit);
	}

	/**
	 * Wraps the change in runOnUiThread because it is called both from the UI thread and from
	 * updateEmailPassword on the worker thread.
	 */
	private void showErrorText(final int editNum) {
		runOnUiThread(new Runnable() {
			public void run() {
				switch (editNum) {
				case 1:
					mEditTextCurrentPassword
							.setBackgroundResource(R.drawable.editbox_middle_setting_error);
					break;
				case 2:
					mEditTextEmail
							.setBackgroundResource(R.drawable.editbox_middle_setting_error);
					break;
				default:
					break;
				}
			}
		});
	}

	public void showErrorAlert(String errorString) {
		// hide soft panel
		hideSoftInput(mEditTextCurrentPassword);

		((TextView) findViewById(R.id.textView_DialogDescription))
				.setText(errorString);
		findViewById(R.id.relativeLayout_Alert).setVisibility(View.VISIBLE);
	}

	private void hideSoftInput(View v) {
		ToolUtils.hideKeyboardNotAlways(this, v);
	}

	/**
	 * Always ends at EWhereActivity, since both branches pick that class. It brings the activity
	 * to the front and asks it to open SettingsFragment with the success flag.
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

			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("init_fragment", SettingsFragment.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSuccess", mIsSuccess);
			intent.putExtra("init_fragment_bundle", bundle);
			startActivity(intent);

			finish();
			overridePendingTransition(0, 0);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Back goes straight to backToFront and is consumed; every other key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backToFront();
			ret = true;
			break;
		}
		
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		EWhereService.setCallback(mUICallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		// With the callback cleared, the service cannot reach this screen while it is paused.
		EWhereService.setCallback(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the progress dialog does not outlive the activity.
		mProgress.dismiss();
		
	}

	
}
