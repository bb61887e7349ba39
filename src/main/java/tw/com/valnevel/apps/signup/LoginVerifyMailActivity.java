/*
 * Handles a forgotten password. The user enters an email, which is checked locally and then sent
 * on a background thread to the sign-up's retrieveAccountByEmail. Success advances the state
 * machine and opens ResetPasswordActivity, and failure shows an in-layout incorrect-email overlay.
 * Three ViewWrapper overlays (go back, incorrect email, sign-up confirm) are built hidden in
 * onCreate, while the screen's buttons are wired only in initView after onReady delivers the
 * service. The Back key and the cancel button both open the go-back overlay, whose Yes cancels the
 * flow and returns to phone login. The sign-up overlay starts a new-account flow in
 * ProfileActivity.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import tw.com.valnevel.apps.ewhere.LoginPhoneNumberActivity;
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

public class LoginVerifyMailActivity extends TrackedActivity {
    private static EZLog Log = EZLog.newInstance(true);
    private EWhereService mService = null;
    private UICallback mUICallback = null;
    private ProgressDialog mProgress;
    private ViewWrapper mDialogGoBack;
    private ViewWrapper mDialogIncorrectEmailDialog;
    private ViewWrapper mDialogSignupConfirmDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_phone_number_forget_password_verify_email);
        // Same setup as the other signup screens: created once, not cancelable by the user, and
        // dismissed in onDestroy.
        mProgress = ProgressDialog.createProgressDialog(this, 10L  /* timeout */, null /* timeout handler*/);
        mProgress.setCancelable(false);
        
        // initDialog runs first in onCreate because the listeners set in initView and the
        // onKeyDown override use the wrappers it creates.
        initDialog();
        mUICallback = createUICallback();
    }

    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            @Override
            public void onReady(EWhereService service) {
                // The service is stored before initView, so next() and backClick see a non-null
                // service once the buttons are live.
                mService = service;
                initView();
            }
        };
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }

    private void initView() {
        final EditText emailEdit = (EditText) findViewById(R.id.editText_Email);
        ViewUtils.setClickClearTextEvent(emailEdit, findViewById(R.id.imageButton_clearButton));
        emailEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of Enter is consumed: it hides the keyboard and returns
                // true, so the field does not get that key. Every other key, and the ACTION_UP of
                // Enter, returns false and is handled normally.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch(keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        ToolUtils.hideKeyboardNotAlways(LoginVerifyMailActivity.this, emailEdit);
                        return true;
                    }
                }
                return false;
            }
        });
        ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancel does not leave directly; it only shows the go-back overlay, and that
                // overlay's Yes performs the exit.
                mDialogGoBack.visible();
            }
        });
        ImageButton next = (ImageButton) findViewById(R.id.imageButton_verifyButton);
        next.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                next();
            }
        });
        Button signup = (Button) findViewById(R.id.button_optionSignup);
        signup.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mDialogSignupConfirmDialog.visible();
            }
        });
    }

    private void initDialog() {
        // Each overlay starts gone and is toggled with visible() and gone() by its own buttons and
        // by the handlers in initView and onKeyDown.
        mDialogGoBack = new ViewWrapper(this, R.id.relativeLayout_GoBackDialog);
        mDialogGoBack.gone();
        mDialogGoBack.setDispatchTocuhEvent(false);
        mDialogGoBack.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogGoBack.gone();
            }
        });
        mDialogGoBack.findViewById(R.id.button_DialogYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClick();
            }
        });
        
        mDialogIncorrectEmailDialog = new ViewWrapper(this, R.id.relativeLayout_incorrectEmailDialog);
        mDialogIncorrectEmailDialog.gone();
        mDialogIncorrectEmailDialog.setDispatchTocuhEvent(false);
        mDialogIncorrectEmailDialog.findViewById(R.id.button_DialogOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogIncorrectEmailDialog.gone();
            }
        });
        
        mDialogSignupConfirmDialog =  new ViewWrapper(this, R.id.relativeLayout_SignupConfirmDialog);
        mDialogSignupConfirmDialog.gone();
        mDialogSignupConfirmDialog.setDispatchTocuhEvent(false);
        mDialogSignupConfirmDialog.findViewById(R.id.button_DialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogSignupConfirmDialog.gone();
            }
        });
        mDialogSignupConfirmDialog.findViewById(R.id.button_DialogSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the state machine to a new-account flow before opening ProfileActivity,
                // and finishes this screen so it does not stay in the back stack.
                mService.getStateMachine().newAccount();
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(intent);
                finish();
            }
        });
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
    
    /**********************************************************************
     *
     * implement click events of buttons and option list
     *
     *********************************************************************/
    private void next () {
        // A local final copy gives the worker one fixed service reference; until onReady has run,
        // the click does nothing.
        final EWhereService service = mService;
        if (service != null) {
            // The email is read on the UI thread before the worker starts, and the thread captures
            // it as a final local.
            final String email = getEmail();
            // The emptiness check runs first; an empty or badly formatted address gets a toast and
            // no request is made.
            if (!TextUtils.isEmpty(email) && ToolUtils.isValidEmail(email)) {
                mProgress.showProgress();
                new Thread() {
                    public void run() {
                        SignUp signup = SignUpLoginManager.getInstance().getSignUp();
                        SignUpResponse r = signup.retrieveAccountByEmail(email, null);
                        if (r.isOK()) {
                            // The progress dialog is dismissed in both branches before navigating
                            // or showing the overlay.
                            mProgress.dismissProgress();
                            service.getStateMachine().next();
                            Intent intent = new Intent(LoginVerifyMailActivity.this, ResetPasswordActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            mProgress.dismissProgress();
                            // On failure the user stays on this screen; the overlay's OK button
                            // hides it so another address can be tried.
                            mDialogIncorrectEmailDialog.visible();
                        }
                    }
                }.start();
            } else
                ToolUtils.makeTextToast(this, getString(R.string.please_enter_email_address));
        }
    }

    /**
     * Cancels the state machine's current flow and returns to phone login. Until onReady has set
     * the service, it does nothing. overridePendingTransition(0, 0) after finish removes the
     * transition animation.
     */
    private void backClick() {
        if (mService == null)
            return;
        mService.getStateMachine().cancel();
        Intent intent = new Intent(getApplicationContext(), LoginPhoneNumberActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**********************************************************************
     *
     * implement getter and setter
     *
     *********************************************************************/
    public String getEmail() {
        // Looked up on every call. It returns the current text as a String, which is empty rather
        // than null when the field is blank.
        final EditText emailEdit = (EditText) findViewById(R.id.editText_Email); 
        return emailEdit.getText().toString();
    }

    /**********************************************************************
     *
     * override common function
     *
     *********************************************************************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only opens the go-back overlay, if it is not already showing, and returns false
        // without calling super.onKeyDown. Every other key returns true and is treated as
        // consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(! mDialogGoBack.isShown())
                mDialogGoBack.visible();
            return false;
        } else
            return true;
    }

}
