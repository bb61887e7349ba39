/*
 * Runs the screen where the user types the SMS code sent to their phone and decides where sign-up
 * goes next. onCreate hides three overlay dialogs and starts a 600-second countdown. The listeners
 * are wired later, in onReady: the UICallback is registered with EWhereService in onResume and
 * cleared in onPause, and onReady delivers the service. The resend and verify calls run on new
 * threads. The CountDownTimer listener methods switch between the countdown text and the resend
 * button. After a code is accepted, the next screen depends on whether the state machine is in its
 * SMS verification state and on the SignUp flags for a registered phone and a bound email.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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
 * Implementing CountDownTimer.Listener is how timer ticks reach onChange and expiry reaches
 * timeOut, once onResume sets this activity as the listener.
 */
public class VerifcationCodeActivity extends TrackedActivity implements CountDownTimer.Listener {
    private CountDownTimer mCountDownTimer;
    /**
     * Go-back confirmation overlay; its OK button calls back().
     */
    private ViewWrapper mDialog;
    /**
     * Shown when the verified phone is already registered and has a bound email; offers a new
     * account or recovery of the old one.
     */
    private ViewWrapper mDialogRegister;
    private ViewWrapper mDialogSignupConfirmDialog;
    private ProgressDialog mProgress;
    /**
     * Stays null until onReady supplies a non-null service. Every dialog and button handler that
     * reaches the state machine dereferences it.
     */
    private EWhereService mService = null;
    private UICallback mUICallback = null;

    private static EZLog sLog = EZLog.newInstance(true);

    /**
     * The back key opens the go-back dialog and is consumed instead of leaving the screen. Other
     * keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mDialog.visible();
            result = true;
        }
        return result;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_verification_code);




        // All three overlays are layouts inside the same content view, hidden at start and shown
        // by setting them visible.
        mDialog = new ViewWrapper(this, R.id.relativeLayout_GoBackDialog);
        mDialogRegister = new ViewWrapper(this, R.id.relativeLayout_GetBackDataDialog);
        mDialogSignupConfirmDialog = new ViewWrapper(this, R.id.relativeLayout_SignupConfirmDialog);
        mDialog.gone();
        mDialogRegister.gone();
        mDialogSignupConfirmDialog.gone();

        mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
        // The progress dialog cannot be cancelled, so the user cannot dismiss it while a worker
        // thread is still running; the threads dismiss it themselves.
        mProgress.setCancelable(false);
        mCountDownTimer = new CountDownTimer();

        // Phone text stays blank until initView fills it from SignUp.
        setPhoneNumber("");
        initDialog();

        // The text is set to 600 before the timer starts so the label is correct before the first
        // tick arrives.
        setSmsTimerText(600L);
        mCountDownTimer.startTimer(600);

        // The callback is only built here; it starts receiving the service after onResume
        // registers it.
        mUICallback = createUICallback();
    }

    private UICallback createUICallback() {

        UICallback ui = new UICallback() {

            @Override
            public void onReady(EWhereService service) {
                // A null service is ignored, which leaves the inputs and buttons without
                // listeners.
                if (service != null) {
                    mService = service;
                    initView();
                }
            }
        };
        ui.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        ui.setParent(this);
        return ui;
    }

    /**
     * The dialog buttons use mService, so they work only after onReady has run.
     */
    private void initDialog() {
        mDialog.setDispatchTocuhEvent(false);
        mDialog.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.gone();
            }
        });

        mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        mDialogRegister.setDispatchTocuhEvent(false);

        // Register and the sign-up confirm button do the same thing: move the state machine to a
        // new account, then open ProfileActivity and close this screen.
        mDialogRegister.findViewById(R.id.button_DialogReister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	mService.getStateMachine().newAccount();
                Intent nextIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(nextIntent);
                finish();
            }
        });

        // Recovers the existing account instead, continuing in AccountDataFromMailActivity.
        mDialogRegister.findViewById(R.id.button_DialogYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	mService.getStateMachine().retrieveAccount();
                Intent nextIntent = new Intent(getApplicationContext(), AccountDataFromMailActivity.class);
                startActivity(nextIntent);
                finish();
            }
        });

        mDialogSignupConfirmDialog.setDispatchTocuhEvent(false);

        mDialogSignupConfirmDialog.findViewById(R.id.button_DialogCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mDialogSignupConfirmDialog.gone();
            }
        });

        mDialogSignupConfirmDialog.findViewById(R.id.button_DialogSignup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mService.getStateMachine().newAccount();
                Intent nextIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(nextIntent);
                finish();
            }
        });

    }

    private void initView() {
        // The SignUp shared through the SignUpLoginManager singleton holds the phone number and
        // makes every sign-up call below.
        final SignUp signup = SignUpLoginManager.getInstance().getSignUp();

        ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_VerifyCode), (ImageButton) findViewById(R.id.imageButton_clearButton));

        // Shown as country code, a space, then the number; for example "886" and "912345678" give
        // "886 912345678".
        String phone = signup.getCountryCode() + " " + signup.getPhoneNumber();
        setPhoneNumber(phone);

        final EditText VerifyCode = (EditText) findViewById(R.id.editText_VerifyCode);
        // Enter on key-down only hides the keyboard and is consumed; it does not submit the code.
        // The key-up event and all other keys fall through.
        VerifyCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                ToolUtils.hideKeyboardNotAlways(VerifcationCodeActivity.this, VerifyCode);
                                return true;
                        }
                }
                return false;
            }
        });

        ((Button) findViewById(R.id.button_ResendButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mProgress.show();

                // Resend asks SignUp to send the code again for the same country code and phone.
                // The progress dialog is dismissed in both outcomes.
                new Thread() {
                    @Override
                    public void run() {
                        String countryCode = signup.getCountryCode();
                        String phone = signup.getPhoneNumber();
                        SignUpResponse response = signup.signup(countryCode, phone);

                        // On success the countdown text replaces the resend button again, and the
                        // timer restarts at 600 seconds so the label counts down anew.
                        if (response.isOK()) {
                            mProgress.dismissProgress();
                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((TextView) findViewById(R.id.textView_CountingBackCount)).setVisibility(View.VISIBLE);
                                                    ((Button) findViewById(R.id.button_ResendButton)).setVisibility(View.GONE);
                                                }
                                            }
                            );
                            mCountDownTimer.startTimer(600);
                        } else {
                            mProgress.dismissProgress();
                            signup.message().showFailForActivate(
                                    VerifcationCodeActivity.this, response);
                        }
                    }
                }.start();
            }
        });

        ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolUtils.hideKeyboardNotAlways(VerifcationCodeActivity.this, findViewById(R.id.editText_VerifyCode));
                mDialog.visible();
            }
        });

        ImageButton next = (ImageButton) findViewById(R.id.imageButton_verifyButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgress.show();
                new Thread() {
                    @Override
                    public void run() {
                        // disable keyboard
                        ToolUtils.hideKeyboardNotAlways(VerifcationCodeActivity.this, findViewById(R.id.editText_VerifyCode));

                        // The code is sent trimmed, as getSMS returns it.
                        String smsToken = getSMS();
                        SignUpResponse response = signup.signupToken(smsToken);
                        if (response.isOK()) {
                            
                            // Stopping the timer once the code is accepted keeps timeOut from
                            // bringing the resend button back while navigation happens.
                            mCountDownTimer.stopoTimer();
                            mProgress.dismissProgress();

                            // In the SMS verification state, a registered phone with a bound email
                            // asks the user through a dialog. A phone without a bound email starts
                            // a new account. An unregistered phone with a bound email matches
                            // neither branch, so the screen stays as it is.
                            if (mService.getStateMachine().isVerifcationSmsState()) {
								if(signup.isPhoneRegistered() && signup.isBoundEmail()){
                                    mDialogRegister.visible();
                                }else if ((!signup.isPhoneRegistered() && !signup.isBoundEmail())
                                        || (signup.isPhoneRegistered() && !signup.isBoundEmail())
                                        ){
                                    
                                    mService.getStateMachine().newAccount();
                                    
                                    Intent nextIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                                    startActivity(nextIntent);
                                    finish();
                                }

                            } else {
                                // In any other state: a registered phone with a bound email
                                // recovers the account by mail, an unregistered unbound phone asks
                                // to confirm sign-up, and a registered unbound phone looks the
                                // account up by phone number. An unregistered phone with a bound
                                // email again matches no branch.
                                if(signup.isPhoneRegistered() && signup.isBoundEmail()) { 
                                    mService.getStateMachine().retrieveAccount();
                                    Intent nextIntent = new Intent(VerifcationCodeActivity.this, LoginVerifyMailActivity.class);
                                    startActivity(nextIntent);
                                    
                                    finish();
                                }else if(!signup.isPhoneRegistered() && !signup.isBoundEmail()){  //註冊
                                    mDialogSignupConfirmDialog.visible();
                                }else if(signup.isPhoneRegistered() && (!signup.isBoundEmail())){
                                    // This second call still runs on the worker thread. Only when
                                    // it succeeds does the state machine skip ahead to
                                    // ResetPasswordActivity; otherwise its failure is shown like a
                                    // wrong code.
                                    SignUpResponse responseAcount = signup.retrieveAccountByPhone(signup.getPhoneNumber());
                                    if (responseAcount.isOK()) {
                                    	mService.getStateMachine().skip();
                                        Intent nextIntent = new Intent(VerifcationCodeActivity.this, ResetPasswordActivity.class);
                                        startActivity(nextIntent);
                                        finish();
                                    }else {
                                        mProgress.dismissProgress();
                                        signup.message().showFailForVerifcationSmsCode(VerifcationCodeActivity.this, responseAcount);
                                    }
                                }
                            }
                            
                        } else {
                            // A rejected code leaves the timer running, so the user can retry or
                            // wait for the resend button.
                            mProgress.dismissProgress();
                            signup.message().showFailForVerifcationSmsCode(VerifcationCodeActivity.this, response);
                        }
                    }
                }.start();
            }
        });
    }

    public String getSMS() {
        final EditText text = (EditText) findViewById(R.id.editText_VerifyCode);
        // Surrounding spaces are dropped; " 1234 " becomes "1234".
        return text.getText().toString().trim();
    }

    /**
     * The same text goes both to the registered-phone dialog and to the main screen label.
     */
    private void setPhoneNumber(String phoneNumber) {
        ((TextView) mDialogRegister.findViewById(R.id.textView_DialogPhoneNumber)).setText(phoneNumber);
        ((TextView) findViewById(R.id.textView_PhoneNumber)).setText(phoneNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached here and removed only in onDestroy, so ticks keep updating the
        // label while the activity is paused.
        mCountDownTimer.setListener(this);
        EWhereService.setCallback(mUICallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the registration made in onResume.
        EWhereService.setCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is detached before the timer stops, so no tick or timeout reaches the
        // destroyed activity's views.
        mCountDownTimer.setListener(null);
        mCountDownTimer.stopoTimer();
        mProgress.dismiss();
    }

    @Override
    public void timeOut() {
        // The work is posted to the UI thread because it changes view visibility; it hides the
        // countdown and reveals resend.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.textView_CountingBackCount)).setVisibility(View.GONE);
                ((Button) findViewById(R.id.button_ResendButton)).setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onChange(final long sec) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSmsTimerText(sec);
            }
        });
    }

    private void setSmsTimerText(long sec) {
        TextView countdown = (TextView) findViewById(R.id.textView_CountingBackCount);
        // The string resource is used as a format pattern, with sec as its only argument; 600 puts
        // 600 into the message.
        String msg = String.format(getString(R.string.your_sms_should_arrive_in_seconds), sec);
        countdown.setText(msg);
    }

    /**
     * Cancels the state machine, then returns to the activity named in the "caller_class_name"
     * extra. Until onReady has set the service, it does nothing. overridePendingTransition(0, 0)
     * after finish() turns off the transition animation.
     */
    public void back() {

    	if (mService == null)
    		return;
    	mService.getStateMachine().cancel();
        String className = getIntent().getStringExtra("caller_class_name");

        Intent i = new Intent();
        i.setClassName(getApplicationContext(), className);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);

    }
}
