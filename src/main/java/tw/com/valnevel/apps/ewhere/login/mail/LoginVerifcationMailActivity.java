package tw.com.valnevel.apps.ewhere.login.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

/**
 * First step after email login asked for a verification mail: the code is mailed to the email
 * confirmed there (or to the one typed here), and the user types it back. The right code logs the
 * email's account in, as a login does, and the user goes on to binding a phone number in
 * LoginPhoneNumberBindingActivity; cancel returns to LoginEmailActivity.
 */
public class LoginVerifcationMailActivity extends TrackedActivity {

	private static EZLog Log = EZLog.newInstance(true);

	private EWhereService mService = null;
	private UICallback mUICallback = null;
	private ProgressDialog mProgress;
	private ViewWrapper mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_verification_mail);

		mDialog = new ViewWrapper(this, R.id.relativeLayout_GoBackDialog);
		mDialog.gone();

		mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
		mProgress.setCancelable(false);

		mUICallback = createUICallback();
	}

	private UICallback createUICallback() {
		UICallback callback = new UICallback() {
			@Override
			public void onReady(EWhereService service) {
				if (service != null && mService == null) {
					mService = service;
					// A session left from an earlier sign-up is dropped; only the email is kept.
					String email = SignUpLoginManager.getInstance().getSignUp().getEmail();
					SignUpLoginManager.getInstance().releaseSignUp();
					SignUp signup = SignUpLoginManager.getInstance().getSignUp();
					signup.setEmail(email);
					initDialog();
					initView(signup);
					if (!TextUtils.isEmpty(email)) {
						findViewById(R.id.button_ResendButton).performClick();
					}
				}
			}
		};
		callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
		callback.setParent(this);
		return callback;
	}

	private void initDialog() {
		mDialog.setDispatchTocuhEvent(false);
		mDialog.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.gone();
			}
		});
		mDialog.findViewById(R.id.button_DialogYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backClick();
			}
		});
	}

	private void initView(final SignUp signup) {
		ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_Email),
				(ImageButton) findViewById(R.id.imageButton_clearButton));
		ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_VerifyCode),
				(ImageButton) findViewById(R.id.imageButton_clearButton2));

		String email = signup.getEmail();
		if (!TextUtils.isEmpty(email)) {
			((EditText) findViewById(R.id.editText_Email)).setText(email);
		}

		// Mails a (new) code to the address in the field.
		findViewById(R.id.button_ResendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = getEmail();
				if (TextUtils.isEmpty(email) || !ToolUtils.isValidEmail(email)) {
					ToolUtils.makeTextToast(LoginVerifcationMailActivity.this, getString(R.string.please_enter_email_address));
					return;
				}
				ToolUtils.hideKeyboardNotAlways(LoginVerifcationMailActivity.this, findViewById(R.id.editText_Email));
				mProgress.show();
				new Thread() {
					@Override
					public void run() {
						signup.setEmail(email);
						SignUpResponse response = signup.sendRebindEmail(email);
						mProgress.dismissProgress();
						if (!response.isOK()) {
							signup.message().showFailForMail(LoginVerifcationMailActivity.this, response);
						}
					}
				}.start();
			}
		});

		ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.visible();
			}
		});

		ImageButton next = (ImageButton) findViewById(R.id.imageButton_verifyButton);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = getEmail();
				if (TextUtils.isEmpty(email) || !ToolUtils.isValidEmail(email)) {
					ToolUtils.makeTextToast(LoginVerifcationMailActivity.this, getString(R.string.please_enter_email_address));
					return;
				}
				mProgress.show();
				new Thread() {
					@Override
					public void run() {
						SignUpResponse response = signup.verifyRebindEmail(email, getCode());
						JSONObject user = response.getActivateUser();
						if (user != null) {
							Log.d("mail[" + email + "] verified");
							try {
								signup.newAccount(user);
							} catch (JSONException e) {
								Log.e("newAccount", e);
								mProgress.dismissProgress();
								signup.message().showFailForActivate(LoginVerifcationMailActivity.this, response);
								return;
							}
							mService.syncAll();
							mService.requestRestartEpnsPush();
							try {
								// Stored as a login stores it: the server id moves to "sid".
								user.put("sid", user.getLong("id"));
								user.put("id", 0);
								mService.getDBStoreManager().getEleaDriveStore().createOrUpdateUser(user);
							} catch (Exception e) {
								Log.e("store user", e);
							}
							mService.getStateMachine().next();
							Intent intent = new Intent(getApplicationContext(), LoginPhoneNumberBindingActivity.class);
							startActivity(intent);
							finish();
						} else {
							mProgress.dismissProgress();
							signup.message().showFailForMail(LoginVerifcationMailActivity.this, response);
						}
					}
				}.start();
			}
		});
	}

	public String getEmail() {
		return ((EditText) findViewById(R.id.editText_Email)).getText().toString().trim();
	}

	public String getCode() {
		return ((EditText) findViewById(R.id.editText_VerifyCode)).getText().toString().trim();
	}

	/**
	 * Back to email login, without a transition animation. The state machine took no step for this
	 * screen, so there is none to cancel.
	 */
	private void backClick() {
		Intent intent = new Intent(getApplicationContext(), LoginEmailActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks first, like the cancel button, once the service is ready.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mService != null && !mDialog.isShown()) {
				mDialog.visible();
			}
			return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		EWhereService.setCallback(mUICallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EWhereService.setCallback(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProgress.dismiss();
	}
}
