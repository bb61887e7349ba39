/*
 * Takes a new password twice on a sign-up screen, checks it locally, and then on a background
 * thread uploads the pending sign-up's icon, updates the profile name and password, and activates
 * the account. Nothing is wired until the service arrives: onResume registers a callback whose
 * onReady stores the service and calls initView, and onPause clears that registration. After a
 * successful activation the activity builds the account from the returned user, syncs, releases
 * the sign-up, restarts push, finishes the state machine and opens EWhereActivity. A failure
 * dismisses the progress dialog and lets the sign-up's message helper report it.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class AccountSafetyPasswordActivity extends TrackedActivity {
    private static EZLog Log = EZLog.newInstance(true);
    private EWhereService mService = null;
    private UICallback mUICallback = null;
    private ProgressDialog mProgress;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_set_password);
        // Created once here and shown only while the background request runs; setCancelable(false)
        // keeps the user from dismissing it mid-request, and onDestroy dismisses it.
        mProgress = ProgressDialog.createProgressDialog(this, 10L  /* timeout */, null /* timeout handler*/);
        mProgress.setCancelable(false);
        // Built once, then registered in onResume and cleared in onPause, so onReady only arrives
        // while this screen is in the foreground.
        mUICallback = createUICallback();
    }

    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            @Override
            public void onReady(EWhereService service) {
                // The service is stored before initView so that the click handler's null check
                // passes from the moment the button is wired.
                mService = service;
                initView();
            }
        };
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }

    private void initView() {
        ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_Password1), 
                                         (ImageButton) findViewById(R.id.imageButton_clearButton1));
        ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_Password2), 
                                         (ImageButton) findViewById(R.id.imageButton_clearButton2));
        ImageButton apply = (ImageButton) findViewById(R.id.imageButton_loginButton);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A local final copy gives the worker thread one fixed service reference; while it
                // is null the click is silently ignored.
                final EWhereService service = mService;
                if(service != null) {
                    final String password = getPassword();
                    final String passwordConfirm = getPasswordConfirm();
                    // Checks run in order and only the first failing one shows a toast: empty
                    // password, empty confirmation, format of each, mismatch, then length.
                    if(TextUtils.isEmpty(password)) {
                        ToolUtils.makeTextToast(AccountSafetyPasswordActivity.this, 
                                                getString(R.string.enter_new_passwd));
                    } else if(TextUtils.isEmpty(passwordConfirm)) {
                        ToolUtils.makeTextToast(AccountSafetyPasswordActivity.this, 
                                                getString(R.string.confirm_new_passwd));
                    } else if (!ToolUtils.isValidPassword(password)) {
                        ToolUtils.makeTextToast(AccountSafetyPasswordActivity.this, 
                                                R.string.password_does_not_match_format);
                    } else if (!ToolUtils.isValidPassword(passwordConfirm)) {
                        ToolUtils.makeTextToast(AccountSafetyPasswordActivity.this, 
                                                R.string.password_does_not_match_format);
                    } else if(!passwordConfirm.equals(password)) {
                        ToolUtils.makeTextToast(AccountSafetyPasswordActivity.this, 
                                                getString(R.string.new_passwd_not_match));
                    } else if(! (password.length() >= 6 && password.length() <= 20)){
                        ToolUtils.makeTextToast(AccountSafetyPasswordActivity.this, 
                                                getString(R.string.password_require_six_unit_at_less));
                    } else {
                        // Shown on the UI thread before the worker starts, so the screen is
                        // blocked for the whole request sequence.
                        mProgress.show();
                        new Thread() {
                            public void run() {
                                SignUp signup = SignUpLoginManager.getInstance().getSignUp();
                                // The upload's outcome does not gate the profile update that
                                // follows.
                                signup.uploadIcon(signup.getIcon(), true);
                                SignUpResponse r = signup.update(signup.getProfileName(), password);
                                if(r.isOK()) {
                                    // r is reassigned, so the activation failure messages below
                                    // receive the activate response, not the update response.
                                    r = signup.activate();
                                    JSONObject user = r.getActivateUser();
                                    if(user != null) {
                                        try {
                                            // If a call in this block throws JSONException, the
                                            // remaining steps (sync, release, restart push,
                                            // finish, navigation) are skipped and the activation
                                            // failure is shown instead.
                                            signup.newAccount(user);
                                            service.syncAll();
                                            SignUpLoginManager.getInstance().releaseSignUp();
                                            service.requestRestartEpnsPush();
                                            service.getStateMachine().finish();
                                            Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
                                            startActivity(intent);
                                            finish();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            mProgress.dismissProgress();
                                            signup.message().showFailForActivate(AccountSafetyPasswordActivity.this, r);
                                        }
                                    } else {
                                        mProgress.dismissProgress();
                                        signup.message().showFailForActivate(AccountSafetyPasswordActivity.this, r);
                                    }
                                } else {
                                    mProgress.dismissProgress();
                                    signup.message().showFailForPassword(AccountSafetyPasswordActivity.this, r);
                                }
                            }
                        }.start();
                    }
                }
            }
        });
    }
    
    /**********************************************************************
     *
     * implement getter and setter
     *
     *********************************************************************/
    public String getPassword() {
        // Looked up on every call. EditText.getText().toString() gives an empty string rather than
        // null when the field is blank, which is what the TextUtils.isEmpty checks expect.
        EditText pw = (EditText) findViewById(R.id.editText_Password1);
        return pw.getText().toString();
    }

    public String getPasswordConfirm() {
        EditText pwconfirm = (EditText) findViewById(R.id.editText_Password2);
        return pwconfirm.getText().toString();
    }
    
    /**********************************************************************
     *
     * override common function
     *
     *********************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Neither branch calls super.onKeyDown, so the default Activity key handling is bypassed:
        // Back returns false and every other key is reported as consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Registered through a static setter, so the registration is not held by this instance;
        // onPause undoes it by passing null.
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
        // Dismisses the dialog so it does not outlive the activity's window.
        mProgress.dismiss();
    }    
}
