package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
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

public class VerifcationMailActivity extends TrackedActivity {
    private ViewWrapper mDialog;
    private ProgressDialog mProgress;
    /**
     * Null until onReady; the dialog and verify handlers dereference it.
     */
    private EWhereService mService = null;
    private UICallback mUICallback = null;

    private static EZLog Log = EZLog.newInstance(true);

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_verification_mail);





        mDialog = new ViewWrapper(this, R.id.relativeLayout_GoBackDialog);
        mDialog.gone();

        mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
        mProgress.setCancelable(false);

        // The address stays blank until initView fills it from SignUp.
        setEmail("");

        mUICallback = createUICallback();
    }

    private UICallback createUICallback() {

        UICallback ui = new UICallback() {

            @Override
            public void onReady(EWhereService service) {
                // A null service is ignored, so the buttons stay unwired until a non-null one
                // arrives.
                if (service != null) {
                    mService = service;
                    SignUp signup = SignUpLoginManager.getInstance().getSignUp();
                    initDialog(signup);
                    initView(signup);
                }
            }
        };
        ui.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        ui.setParent(this);
        return ui;
    }

    private void initDialog(final SignUp signup) {
        mDialog.setDispatchTocuhEvent(false);
        mDialog.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mDialog.gone();
            }
        });

        // Cancels the state machine before leaving for AccountSafetyMailActivity.
        // overridePendingTransition(0, 0) after finish turns off the transition animation.
        mDialog.findViewById(R.id.button_DialogYes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	mService.getStateMachine().cancel();
                Intent i = new Intent(getApplicationContext(), AccountSafetyMailActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }

    private void initView(final SignUp signup) {
        ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_VerifyCode), (ImageButton) findViewById(R.id.imageButton_clearButton));

        String email = signup.getEmail();
        setEmail(email);

        ((Button) findViewById(R.id.button_ResendButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mProgress.show();
                new Thread() {
                    @Override
                    public void run() {
                        // Sends again to the address SignUp holds. The failure message is shown
                        // before the progress dialog is dismissed, and success shows nothing
                        // extra.
                        SignUpResponse response = signup.sendRebindEmail(signup.getEmail());
                        if (!response.isOK()) {
                            signup.message().showFailForMail(
                                    VerifcationMailActivity.this, response);
                        }
                        mProgress.dismissProgress();
                    }
                }.start();
            }
        });

        ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_CancelButton);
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
                mProgress.show();
                new Thread() {
                    @Override
                    public void run() {
                        String codeToken = getCode();
                        String email = signup.getEmail();
                        // Verifies the trimmed code against the same address that was shown on
                        // screen.
                        SignUpResponse response = signup.verifyRebindEmail(email, codeToken);
                        if (response.isOK()) {
                        	// The state machine advances before the next screen opens. On success
                        	// the progress dialog is not dismissed here; onDestroy dismisses it
                        	// after finish.
                        	mService.getStateMachine().next();
                            Intent i = new Intent(getApplicationContext(), AccountSafetyPasswordActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            mProgress.dismissProgress();
                            signup.message().showFailForMail(VerifcationMailActivity.this, response);
                        }
                    }
                }.start();
            }
        });
    }

    public String getCode() {
        final EditText text = (EditText) findViewById(R.id.editText_VerifyCode);
        // Surrounding spaces are dropped, so " ab12 " is checked as "ab12".
        return text.getText().toString().trim();
    }

    /**
     * Writes whatever it receives to the mail label, whatever the parameter's name.
     */
    private void setEmail(String phoneNumber) {
        ((TextView) findViewById(R.id.textView_Mail)).setText(phoneNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // Closes the progress dialog, including the one left showing by a successful verify.
        mProgress.dismiss();
    }
}
