/*
 * Asks for an email to bind to the pending sign-up held by SignUpLoginManager, after the service
 * calls onReady on the callback registered in onResume. The login button validates the email and
 * checks on a worker thread whether it is already bound. Type 1 opens a dialog that can switch to
 * AccountDataFromPasswordActivity to recover the existing account. Type 0 stores the email and
 * opens AccountSafetyPasswordActivity, and any other type shows a mail failure. The skip link
 * opens a warning dialog whose remind button completes sign-up without an email: upload icon,
 * update profile, activate, create account, sync, skip the state machine step, then open
 * EWhereActivity.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
public class AccountSafetyMailActivity extends TrackedActivity {

    /**
     * One static logger is shared by all instances of this activity.
     */
    private static EZLog Log = EZLog.newInstance(true);
    private ProgressDialog mProgress;
    /**
     * Stays null until onReady supplies the service.
     */
    private EWhereService mService = null;
    private UICallback mUICallback = null;
    private ViewWrapper mDialog;
    private ViewWrapper mDialog2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signup_binding_mail);
        mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
        mProgress.setCancelable(false);
        // mDialog is the safety warning opened by the skip link; mDialog2 appears when the entered
        // email is already bound.
        mDialog = new ViewWrapper(this, R.id.relativeLayout_SafetyWarningDialog);
        mDialog2 = new ViewWrapper(this, R.id.relativeLayout_GetBackDataDialog);
        mDialog.gone();
        mDialog2.gone();

        // Built once here; onResume registers it and onPause removes it.
        mUICallback = createUICallback();
    }

    private UICallback createUICallback() {
        UICallback callback = new UICallback() {

            @Override
            public void onReady(EWhereService service) {
                mService = service;

                final SignUp signup = SignUpLoginManager.getInstance().getSignUp();

                initDialog(signup);

                initView(signup);
            }
        };
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }

    /**
     * Wires both overlays with the SignUp from onReady; mDialog2 can also be made visible by the
     * login button's worker thread.
     */
    private void initDialog(final SignUp signup) {
        mDialog.setDispatchTocuhEvent(false);
        mDialog.findViewById(R.id.button_DialogCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDialog.gone();
            }
        });

        mDialog.findViewById(R.id.button_DialogRemind).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mProgress.showProgress();
                // Copied into a final local so the worker thread uses the same service instance
                // that passed this null check.
                final EWhereService ezservice = mService;
                if (ezservice == null) {
                    Log.w("ezservice is null");
                    return;
                }
                ToolUtils.hideKeyboardNotAlways(AccountSafetyMailActivity.this,
                        findViewById(R.id.editText_Email));

                new Thread() {

                    @Override
                    public void run() {
                        // The upload result is ignored; only the update response decides whether
                        // activation is tried.
                        signup.uploadIcon(signup.getIcon(), true);
                        SignUpResponse response = signup.update(signup.getProfileName(), null);
                        if (!response.isOK()) {
                            mProgress.dismissProgress();
                            signup.message().showFailUploadUserInfo(
                                    AccountSafetyMailActivity.this, response);
                        } else {
                            response = signup.activate();
                            // A null user means activation failed and leads to the same message as
                            // a JSON error.
                            final JSONObject user = response.getActivateUser();
                            if (user != null) {
                                try {
                                    signup.newAccount(user);
                                    ezservice.syncAll();
                                    SignUpLoginManager.getInstance().releaseSignUp();
                                    ezservice.requestRestartEpnsPush();
                                    // This path advances with skip(), while the bind path below
                                    // uses next(), so the state machine can tell the two exits
                                    // apart.
                                    mService.getStateMachine().skip();

                                    Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
                                    startActivity(intent);
                                    finish();
                                } catch (JSONException e) {
                                    // On a JSONException the progress closes and the activate
                                    // failure message is shown.
                                    e.printStackTrace();
                                    mProgress.dismissProgress();
                                    signup.message().showFailForActivate(
                                            AccountSafetyMailActivity.this, response);
                                }
                            } else {
                                mProgress.dismissProgress();
                                signup.message().showFailForActivate(
                                        AccountSafetyMailActivity.this, response);
                            }
                        }
                    }
                }.start();
            }
        });

        mDialog2.setDispatchTocuhEvent(false);
        mDialog2.findViewById(R.id.button_DialogYes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reads the field again at click time, so an edit made after the check is what
                // gets stored.
                final String email = getEmail();
                if (TextUtils.isEmpty(email)) {
                    ToolUtils.makeTextToast(AccountSafetyMailActivity.this,
                            getString(R.string.please_enter_email_address));
                } else {
                    // Stores the email in the shared SignUp before switching, because the password
                    // screen reads it from there.
                    signup.setEmail(email);
                    mService.getStateMachine().retrieveAccount();
                    Intent intent = new Intent(getApplicationContext(), AccountDataFromPasswordActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        mDialog2.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDialog2.gone();
            }
        });
    }

    private void initView(final SignUp signup) {
        ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_Email),
                (ImageButton) findViewById(R.id.imageButton_clearButton));

        // Prefills the field when SignUp already holds an email, for example on return from the
        // password screen.
        String email = signup.getEmail();
        if (!TextUtils.isEmpty(email)) {
            EditText editText = (EditText)findViewById(R.id.editText_Email);
            editText.setText(email);
        }
        TextView skipMessage = (TextView) this.findViewById(R.id.textView_skipLink);
        skipMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mDialog.visible();
            }
        });

        ImageButton btnLogin = (ImageButton) this.findViewById(R.id.imageButton_loginButton);
        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final String email = getEmail();
                // An empty or badly formed address shows the same prompt, and no request is sent.
                if (TextUtils.isEmpty(email) || !ToolUtils.isValidEmail(email)) {
                    ToolUtils.makeTextToast(AccountSafetyMailActivity.this,
                            getString(R.string.please_enter_email_address));
                } else {
                    // Fills the dialog text before the request, so if the email turns out to be
                    // bound the dialog already shows it.
                    TextView textView =
                            (TextView) mDialog2.findViewById(R.id.textView_DialogMail);
                    textView.setText(email);
                    mProgress.show();
                    new Thread() {

                        @Override
                        public void run() {
                            SignUpResponse response = signup.checkBindingEmail(email);
                            // The result picks the branch: 1 means already bound and shows
                            // mDialog2; 0 means free and goes to the password step; any other
                            // value shows the mail failure.
                            int binding = response.getCheckBindingEmailType();
                            if (binding == 1) {
                                signup.setBindingMail(true);
                                Log.d("mail[" + email + "] is binding");
                                mDialog2.visible();
                                // In the 0 branch the progress is left up, because finish() leads
                                // to onDestroy, which dismisses it.
                                mProgress.dismissProgress();
                            } else if (binding == 0) {
                                signup.setBindingMail(false);
                                signup.setEmail(email);
                                mService.getStateMachine().next();

                                Intent intent = new Intent(getApplicationContext(), AccountSafetyPasswordActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                mProgress.dismissProgress();
                                signup.message().showFailForMail(AccountSafetyMailActivity.this, response);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Returns the current field text, never null, so callers only need to check for empty.
     */
    public String getEmail() {
        EditText editText = (EditText) findViewById(R.id.editText_Email);
        return editText.getText().toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        EWhereService.setCallback(mUICallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the callback here stops onReady from firing while another screen is in front.
        EWhereService.setCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the spinner so it does not outlive the activity after a worker thread calls
        // finish().
        mProgress.dismiss();
    }
}
