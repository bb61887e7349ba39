/*
 * Collects the password of an existing account registered under the email held in the shared
 * SignUp, then moves the pending sign-up data into that account. Nothing is wired until
 * EWhereService calls onReady on the UICallback, which is registered in onResume and cleared in
 * onPause; onReady stores the service and sets up the dialogs and views. The login button checks
 * the password and runs next() on a worker thread. next() retrieves the account, uploads the icon,
 * updates the profile, activates, creates the local account, syncs, advances the state machine and
 * opens EWhereActivity. A failure at any stage dismisses the progress and shows a message for that
 * stage. The back key and the cancel button open a go-back dialog, and a link in the description
 * opens a dialog that sends a rebind mail.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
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

@SuppressWarnings("Convert2Diamond")
public class AccountDataFromPasswordActivity extends TrackedActivity {

    /**
     * One static logger is shared by all instances of this activity.
     */
    private static EZLog Log = EZLog.newInstance(true);
    private ProgressDialog mProgress;
    /**
     * Stays null until onReady runs, so handlers created before then must not depend on it.
     */
    private EWhereService mService = null;
    /**
     * Built once in onCreate but only registered with the service while the activity is resumed.
     */
    private UICallback mUICallback = null;
    private ViewWrapper mDialog;
    private ViewWrapper mDialog2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_account_data_from_password);
        mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
        // Not cancelable, so the user cannot dismiss the spinner while a worker thread is still
        // making requests.
        mProgress.setCancelable(false);
        mDialog = new ViewWrapper(this, R.id.relativeLayout_GoBackDialog);
        mDialog2 = new ViewWrapper(this, R.id.relativeLayout_ConfirmationDialog);
        // Both overlay dialogs start hidden and are shown only by user actions: back, cancel, or
        // the description link.
        mDialog.gone();
        mDialog2.gone();

        mUICallback = createUICallback();
    }

    /**
     * Needs the SignUp passed in from onReady; the click handlers capture it for later requests.
     */
    private void initDialog(final SignUp signup) {
        // hyperlink in the description opens the confirmation dialog
        ViewUtils.ClickListener link = new ViewUtils.ClickListener() {

            @Override
            public void onClick() {
                // Before the service is ready, the link does nothing.
                if (mService != null) {
                    TextView phoneView = (TextView) mDialog2.findViewById(R.id.textView_DialogPhoneNumber);
                    // Fills the dialog with the email from SignUp, not with any typed value, so
                    // the user confirms the address the mail will go to.
                    phoneView.setText(signup.getEmail());
                    mDialog2.visible();
                }
            }
        };
        TextView phoneNumber = (TextView) this.findViewById(R.id.textView_DescriptionContent2);
        ViewUtils.setTextViewHyperlinkClickListener(phoneNumber, new ViewUtils.ClickListener[]{link});

        //go back to previous page
        mDialog.setDispatchTocuhEvent(false);
        mDialog.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDialog.gone();
            }
        });

        mDialog.findViewById(R.id.button_DialogYes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Cancels the current state machine step before returning to the mail screen, so
                // that screen starts from a cancelled state.
                mService.getStateMachine().cancel();

                Intent intent = new Intent(getApplicationContext(), AccountSafetyMailActivity.class);
                startActivity(intent);
                finish();
                // Called after finish() with zero animations, so the switch to the mail screen has
                // no transition.
                AccountDataFromPasswordActivity.this.overridePendingTransition(0, 0);
            }
        });

        mDialog2.setDispatchTocuhEvent(false);
        mDialog2.findViewById(R.id.button_DialogCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDialog2.gone();
            }
        });

        mDialog2.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                requestSendVerificationMail(signup);
            }
        });
    }

    /**
     * Returns early with a toast when SignUp has no email; otherwise the blocking send runs off
     * the UI thread.
     */
    private void requestSendVerificationMail(final SignUp signup) {
        final String email = signup.getEmail();
        if (TextUtils.isEmpty(email)) {
            ToolUtils.makeTextToast(this, getString(R.string.please_enter_email_address));
            return;
        }

        mProgress.show();
        new Thread() {

            @Override
            public void run() {

                // Blocking network call, which is why it runs on this worker thread.
                SignUpResponse response = signup.sendRebindEmail(email);
                if (response.isOK()) {
                    // On success, the progress is not dismissed here; finish() leads to onDestroy,
                    // which dismisses it.
                    mService.getStateMachine().retrieveAccount();
                    Intent intent = new Intent(getApplicationContext(), VerifcationMailActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    mProgress.dismissProgress();
                    signup.message().showFailForMail(AccountDataFromPasswordActivity.this, response);
                }
            }
        }.start();
    }

    private UICallback createUICallback() {
        UICallback callback = new UICallback() {

            @Override
            public void onReady(EWhereService ezservice) {
                mService = ezservice;
                final SignUp signup = SignUpLoginManager.getInstance().getSignUp();

                initDialog(signup);

                initView(signup);
            }
        };
        // Passes the CHECK_LOGIN account check and sets this activity as the callback's parent
        // before the callback is returned.
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }

    private void initView(final SignUp signup) {
        ViewUtils.setClickClearTextEvent((EditText) this.findViewById(R.id.editText_Email),
                                   (ImageButton) this.findViewById(R.id.imageButton_clearButton));

        ImageButton cancelButton = (ImageButton) this.findViewById(R.id.imageButton_BottomCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDialog.visible();
            }
        });

        ImageButton btnLogin = (ImageButton) this.findViewById(R.id.imageButton_loginButton);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A missing service is only logged; validation and the request still go ahead.
                EWhereService ezservice = mService;
                if (ezservice == null) {
                    Log.w("service is null");
                }
                final String password = getPassword();
                // An empty field shows the minimum-length message; a non-empty value rejected by
                // isValidPassword shows the format message instead.
                if (TextUtils.isEmpty(password)) {
                    ToolUtils.makeTextToast(getApplicationContext(), R.string.password_require_six_unit_at_less);
                } else if (!ToolUtils.isValidPassword(password)) {
                    ToolUtils.makeTextToast(AccountDataFromPasswordActivity.this, R.string.password_does_not_match_format);
                } else {

                    // Shown before the thread starts; each failure branch in next() dismisses it,
                    // and on success onDestroy does.
                    mProgress.show();

                    new Thread() {

                        @Override
                        public void run() {
                            next(signup, password);
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Runs on the worker thread. Each step runs only if the one before it succeeded, and the first
     * failure ends the chain with its own message.
     */
    private void next(SignUp signup, String password) {
        SignUpResponse response = signup.retrieveAccountByEmail(signup.getEmail(), password);
        // A user sid of 0 counts as failure even when the response is OK, so both must hold to go
        // on.
        if (response.isOK() && response.getUserSid() != 0L) {
            String userProfile = signup.getProfileName();
            // The upload result is not checked; only the update response decides whether the chain
            // continues.
            signup.uploadIcon(signup.getIcon(), true);
            response = signup.update(userProfile, null);
            if (!response.isOK()) {
                mProgress.dismissProgress();
                signup.message().showFailUploadUserInfo(AccountDataFromPasswordActivity.this, response);
            } else {
                // Activation succeeds only when the response carries a user object; a null user
                // takes the activation failure path.
                response = signup.activate();
                final JSONObject user = response.getActivateUser();
                if (user == null) {
                    mProgress.dismissProgress();
                    signup.message().showFailForActivate(
                            AccountDataFromPasswordActivity.this, response);
                } else {
                    try {
                        signup.newAccount(user);
                        // Syncing, releasing the SignUp and restarting push run only when the
                        // service is present.
                        EWhereService ezservice = mService;
                        if (ezservice != null) {
                            ezservice.syncAll();
                            SignUpLoginManager.getInstance().releaseSignUp();
                            ezservice.requestRestartEpnsPush();
                        }
                        // The state machine moves forward before the main screen opens and this
                        // activity finishes.
                        mService.getStateMachine().next();

                        Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        // On a JSONException the progress is dismissed and the activation failure
                        // is shown; there is no navigation.
                        e.printStackTrace();
                        mProgress.dismissProgress();
                        signup.message().showFailForActivate(
                                AccountDataFromPasswordActivity.this, response);
                    }
                }
            }
        } else {
            mProgress.dismissProgress();
            signup.message().showFailForMailAndPassword(this, response);
        }
    }

    /**
     * Returns the text of the editText_Email field, never null, because toString() is called on
     * the Editable.
     */
    public String getPassword() {
        EditText editText = (EditText) findViewById(R.id.editText_Email);
        return editText.getText().toString();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key except back returns true without calling super.
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The isShown check stops a second back press from showing the dialog again; back
            // always returns false.
            if (!mDialog.isShown()) {
                mDialog.visible();
            }
            ret = false;
            break;
        default:
            break;
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here means onReady can fire only while this activity is in front.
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
        // Dismisses the spinner so it does not outlive the activity, including after a finish()
        // called from a worker thread.
        mProgress.dismiss();
    }
}
