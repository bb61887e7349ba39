/*
 * Email-and-password login screen. Once the service reports it is ready through the UICallback,
 * which is registered in onResume and cleared in onPause, the screen fetches the shared Login
 * object, attaches a listener and wires up its views. The login button checks the input on the UI
 * thread, then calls the web API's login and "me" lookup on a background thread. On success it
 * stores the account, starts sync and push, saves the user locally, advances the service state
 * machine and opens EWhereActivity. Every other outcome is reported through LoginFail. A hyperlink
 * opens a confirmation dialog that leads to the verification-mail screen, and back or cancel
 * returns to LoginPhoneNumberActivity.
 */
package tw.com.valnevel.apps.ewhere.login.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.LoginPhoneNumberActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.LoginFail;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.login.Login;
import tw.com.valnevel.apps.signupprogram.login.LoginListener;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

public class LoginEmailActivity extends TrackedActivity {

	private static EZLog Log = EZLog.newInstance(true);
	private EWhereService mService;
	private Login mLogin;
	private ViewWrapper mDialog;
	private ProgressDialog mDialogLoading;
	private UICallback mUICallback = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_email);
		// The confirmation dialog starts hidden. initDialog also creates mDialogLoading, which
		// initView, login and the listeners dereference later, so this must run first.
		mDialog = new ViewWrapper(this, R.id.relativeLayout_ConfirmationDialog);
		mDialog.gone();
		initDialog();

		TextViewUtils.ClickListener link = new TextViewUtils.ClickListener() {
			@Override
			public void onClick() {
				String mail = getMail();

				// The dialog opens only when an email has been typed, and it shows that address
				// for the user to confirm.
				if (TextUtils.isEmpty(mail)) {
					ToolUtils.makeTextToast(LoginEmailActivity.this,
							getString(R.string.please_enter_email_address));
				} else {
					ToolUtils.hideKeyboardNotAlways(LoginEmailActivity.this,
							findViewById(R.id.editText_Email));
					TextView mailAddress = (TextView) mDialog
							.findViewById(R.id.textView_DialogEmail);
					mailAddress.setText(mail);
					mDialog.visible();
				}
			}
		};

		TextViewUtils.setTextViewHyperlinkClickListener(
				(TextView) findViewById(R.id.textView1), link);

		// The callback is only created here. It is registered in onResume, so onReady and
		// everything it sets up cannot happen before the first resume.
		mUICallback = createUICallback();
	}

	private UICallback createUICallback() {

		UICallback uiCallback = new UICallback() {

			@Override
			public void onReady(EWhereService service) {
				// mService stays null until this runs, and login() does nothing while it is null.
				mService = service;
				mLogin = SignUpLoginManager.getInstance().getLogin();

				registerLoginListener();
				initView();
			}

		};
		uiCallback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
		uiCallback.setParent(this);
		return uiCallback;
	}

	protected void registerLoginListener() {
		// Success handling here mirrors the inline path in login(). It is ignored while the
		// service is unset, and it counts as success only when the user has a non-empty name.
		mLogin.setLoginListener(new LoginListener() {

			@Override
			public void onLoginSuccess(String account, JSONObject tokenJson,
					JSONObject loginUser) {
				if (mService == null)
					return;
				int userSid = loginUser.optInt("id");
				String name = loginUser.optString("name");

				if (!TextUtils.isEmpty(name))// 登入成功
				{
					Bundle b = new Bundle();
					b.putString("login_user_sid", String.valueOf(userSid));
					b.putString("login_user_email", account);
					b.putString("login_user_phone", loginUser.optString("phone"));
					ValnevelAccountForPhone.addAccount(getApplicationContext(), name, b,
							tokenJson.toString());

					mService.syncAll();
					mService.requestRestartEpnsPush();
					
					try {
						// The server's user id moves to "sid" and "id" is set to 0 before the
						// local store is updated. For example, server id 42 is stored as sid 42,
						// id 0.
						loginUser.put("id", 0);
						loginUser.put("sid", userSid);
						
						mService.getDBStoreManager().getEleaDriveStore().createOrUpdateUser(loginUser);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// The service state machine advances before EWhereActivity is started.
					mService.getStateMachine().next();
					
					Intent intent = new Intent(getApplicationContext(),
							EWhereActivity.class);
					startActivity(intent);
					LoginEmailActivity.this.finish();
				}

			}

			@Override
			public void onLoginFailure(String account, int statusCode,
					int errorCode) {
				LoginFail.loginFail(getApplicationContext(), statusCode, errorCode);
				// Failure clears the loading dialog, so the user can try again.
				mDialogLoading.dismissProgress();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Attaching on resume means onReady can fire again after each pause/resume cycle, which
		// re-registers the listener and re-wires the views.
		EWhereService.setCallback(mUICallback);
	}

	private void initDialog() {
		mDialog.setDispatchTocuhEvent(false);
		mDialog.findViewById(R.id.button_DialogCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.gone();
					}
				});
		mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						requestSendVerificationMail();
					}

				});
		mDialogLoading = new ProgressDialog(this);
		mDialogLoading.setCancelable(false);
	}

	private void requestSendVerificationMail() {
		// The email is stored on the shared SignUp object even when it is empty, before the empty
		// check runs.
		String email = getMail();
		SignUpLoginManager.getInstance().getSignUp().setEmail(email);
		if (TextUtils.isEmpty(email))// Email為空
		{
			ToolUtils.makeTextToast(this,
					getString(R.string.please_enter_email_address));

		} else {
			mDialogLoading.show();

			(new Thread() {
				public void run() {
					Intent intent = new Intent(getApplicationContext(),
							LoginVerifcationMailActivity.class);
					startActivity(intent);
					LoginEmailActivity.this.finish();
					overridePendingTransition(0, 0);
				};
			}).start();
		}
	}

	private void initView() {
		ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_Email),
				(ImageButton) findViewById(R.id.imageButton_clearButton1));

		ViewUtils.setClickClearTextEvent(
				(EditText) findViewById(R.id.editText_password),
				(ImageButton) findViewById(R.id.imageButton_clearButton2));

		mDialogLoading.setCancelable(false);
		mDialogLoading.setMessage(getString(R.string.loading));

		// Returning false leaves each touch to the EditText's own handling, so focus and the
		// cursor behave normally.
		findViewById(R.id.editText_Email).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});

		findViewById(R.id.editText_password).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
		ImageButton login = (ImageButton) findViewById(R.id.imageButton_loginButton);
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			
	 @Override
	 public void onClick(View view) {
	  backClick();
	 }
		});
	}

	public String getMail() {
		EditText mail = (EditText) findViewById(R.id.editText_Email);
		return mail.getText().toString();
	}

	public String getPassword() {

		EditText password = (EditText) findViewById(R.id.editText_password);
		return password.getText().toString();
	}

	private void login() {
		// The service is copied into a final local so the background thread uses the instance that
		// was set when the button was clicked.
		final EWhereService mService = this.mService;
		Log.d("click login, EWhereService["+mService+"]");
		if (mService != null) {
			final EleaDriveWebAPI EleaDriveWebAPI = mService.getWebAPIManager()
					.getEleaDriveWebAPI();

			String account = getMail();
			final String password = getPassword();

			// Checks run in this order: empty email, empty password, length, email format,
			// password format. The length check accepts 6 to 20 characters, so 5 is rejected, 20
			// is accepted and 21 is rejected.
			if (TextUtils.isEmpty(account)) {

				String msg = getString(R.string.please_enter_email_address);
				ToolUtils.makeTextToast(this, msg);

			} else if (TextUtils.isEmpty(password)) {

				String msg = getString(R.string.please_enter_password);
				ToolUtils.makeTextToast(this, msg);

			} else if (!(password.length() > 5 && password.length() <= 20)) {
				String msg = getString(R.string.your_password_must_be_6_to_20_characters_please_try_again);
				ToolUtils.makeTextToast(this, msg);

			} else if (!ToolUtils.isValidEmail(account)) {
				String msg = getString(R.string.email_format_errors_please_re_enter_and_confirm_your_email);
				ToolUtils.makeTextToast(this, msg);

			} else if (!ToolUtils.isValidPassword(password)) {
				String msg = getString(R.string.password_does_not_match_format);
				ToolUtils.makeTextToast(this, msg);
			} else if (!TextUtils.isEmpty(account)
					&& !TextUtils.isEmpty(password)) {// 輸入正確 等待回覆

				mDialogLoading.show();
				ToolUtils.hideKeyboardNotAlways(this,
						findViewById(R.id.editText_Email));

				final String accountF = account;

				(new Thread(new Runnable() {
					public void run() {

						// How loginStatusCode is set: a null response gives 30. HTTP 200 with an
						// accepted body code but no "user" object gives 20. A user with an empty
						// name gives 40. Any other HTTP code is kept as received.
						int loginStatusCode = 0;
						int errorCode = 0;

						Response response = EleaDriveWebAPI.login(accountF,
								password);
						Log.d(response);
						if (response != null) {
							loginStatusCode = response.getCode();
							JSONObject tokenJson = response
									.getBody2JSONObject();
							
							if (tokenJson != null) {
								// The body's "code" field; it is 0 when the field is absent.
								errorCode = tokenJson.optInt("code");
							}

							if (loginStatusCode == 200) {

								Log.d("tokenJson code[" + errorCode + "]");

								// A body code above 400000 skips the user lookup. For example,
								// HTTP 200 with body code 400001 goes straight to loginFail(200,
								// 400001).
								if (tokenJson != null && errorCode <= 400000) {
									final String accessToken = tokenJson
											.optString("access_token");

									Response responseMe = EleaDriveWebAPI
											.getUser20().me(accessToken);

									JSONObject loginUser = null;
									JSONObject userJSON = null;

									if (responseMe != null) {
										userJSON = responseMe
												.getBody2JSONObject();
									}

									Log.d("loginUser[" + loginUser + "]");

									try {
										if (userJSON != null) {
											// getJSONObject throws when "user" is missing; the
											// catch leaves loginUser null, which leads to status
											// 20.
											loginUser = userJSON
													.getJSONObject("user");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if (loginUser!=null) {
										final int userSid = loginUser.optInt("id");
										final String name = loginUser.optString("name");
										
										Log.d("loginUser->" + loginUser);

										// 登入成功
										if (!TextUtils.isEmpty(name))
										{
											Bundle b = new Bundle();
											b.putString("login_user_sid",
													String.valueOf(userSid));
											b.putString("login_user_email",
													accountF);
											b.putString("login_user_phone",
													loginUser.optString("phone"));
											ValnevelAccountForPhone.addAccount(
													getApplicationContext(), name,
													b, tokenJson.toString());

											mService.syncAll();
											mService.requestRestartEpnsPush();

											try {
												loginUser.put("id", 0);
												loginUser.put("sid", userSid);
												mService.getDBStoreManager().getEleaDriveStore().createOrUpdateUser(loginUser);
											} catch (Exception e) {
												e.printStackTrace();
											}
											
											LoginEmailActivity.this.mService.getStateMachine().next();
											
											Intent intent = new Intent(
													getApplicationContext(),
													EWhereActivity.class);
											startActivity(intent);
											LoginEmailActivity.this.finish();
										}else
										{
											loginStatusCode = 40;
										}
									}else
									{
										loginStatusCode = 20;
									}
								}
							}
						}else
						{
							loginStatusCode = 30;
						}
						// Every path reaches this call and dismisses the progress dialog,
						// including a successful login, which arrives here with status 200.
						LoginFail.loginFail(getApplicationContext(), loginStatusCode, errorCode);
						mDialogLoading.dismissProgress();
					}
				})).start();
			} else {
				String msg = getString(R.string.phone_or_password_error);
				ToolUtils.makeTextToast(this, msg);
			}
		}
	}
	
	@Override protected void onPause()
	{
		super.onPause();
		EWhereService.setCallback(null);
	}
	
	@Override protected void onDestroy()
	{
		// Dismissing the dialog here keeps it from outliving the activity's window.
		if(mDialogLoading != null)
		{
			mDialogLoading.dismiss();
		}
		super.onDestroy();		
	}
	
	 private void backClick()
	 {
	  // Goes back to the phone-number login screen, finishes this one and suppresses the
	  // transition animation.
	  Intent intent = new Intent(getApplicationContext(),LoginPhoneNumberActivity.class);
	  startActivity(intent);
	  this.finish();
	  overridePendingTransition(0, 0);
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK runs backClick and returns false. Every other key returns true without calling
		// super, so it is reported as handled.
		boolean result = true;
		switch (keyCode) {
		case android.view.KeyEvent.KEYCODE_BACK: {
			result = false;
			backClick();
			break;
		}
		default:
			break;
		}
		return result;
	}
}
