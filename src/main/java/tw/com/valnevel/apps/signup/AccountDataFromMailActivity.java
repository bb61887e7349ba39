/*
 * Sign-up screen where the user enters an email to retrieve an existing account. On a match it
 * activates the account, stores it as a new local account, syncs, and opens EWhereActivity. The
 * controls are wired only once the EWhereService callback delivers the service through onReady,
 * and that callback is registered in onResume and cleared in onPause. The cancel button opens a
 * confirm dialog whose OK action moves on to PhoneNumberActivity. The lookup and activation run on
 * a background thread while a progress dialog is shown.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

    public class AccountDataFromMailActivity extends TrackedActivity
    {
        private static EZLog Log = EZLog.newInstance(true);

        /**
         * Stays null until onReady supplies the service, and the next button does nothing while it
         * is null.
         */
        private EWhereService mService = null;
        private UICallback mUICallback = null;
        private ProgressDialog mProgress;
        private ViewWrapper mDialog;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.signup_account_data_from_mail);
            mDialog = new ViewWrapper(this, R.id.relativeLayout_GoBackDialog);
            mDialog.gone();
            mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
            // Made non-cancelable so the back key cannot close it while the background request
            // runs. It is dismissed on each failure path and in onDestroy.
            mProgress.setCancelable(false);
            initDialog();
            // Created here but registered with EWhereService only in onResume.
            mUICallback = createUICallback();
        }

        private UICallback createUICallback()
        {
            UICallback callback = new UICallback() {
                @Override
                public void onReady(EWhereService epnsService)
                {
                    mService = epnsService;
                    initView();
                }
            };
            callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
            callback.setParent(this);
            return callback;
        }

        private void initDialog()
        {
            mDialog.setDispatchTocuhEvent(false);
            mDialog.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    mDialog.gone();
                }
            });
            mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Confirming the dialog replaces this screen with PhoneNumberActivity, and
                    // finish removes this screen from the back stack.
                    Intent intent = new Intent(getApplicationContext(), PhoneNumberActivity.class);
                    AccountDataFromMailActivity.this.startActivity(intent);
                    AccountDataFromMailActivity.this.finish();
                }
            });
        }

        private void initView()
        {
            // Marked final so the background thread below can use the same SignUp. Its stored
            // email pre-fills the field.
            final SignUp signup = SignUpLoginManager.getInstance().getSignUp();
            ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_Email), (ImageButton) findViewById(R.id.imageButton_clearButton));
            String email = signup.getEmail();
            if (!TextUtils.isEmpty(email))
            {
                ((EditText) findViewById(R.id.editText_Email)).setText(email);
            }
            ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    ToolUtils.hideKeyboardNotAlways(AccountDataFromMailActivity.this, findViewById(R.id.editText_Email));
                    mDialog.visible();
                }
            });
            ImageButton next = (ImageButton) findViewById(R.id.imageButton_loginButton);
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Copied to a local final so the thread uses the service seen at click time,
                    // even if mService changes later.
                    final EWhereService service = mService;
                    if (service == null)
                    {
                        return;
                    }
                    final String email = getEmail();
                    // An empty or malformed email only shows a toast, and no request is made.
                    if (TextUtils.isEmpty(email) || !ToolUtils.isValidEmail(email))
                    {
                        ToolUtils.makeTextToast(AccountDataFromMailActivity.this, getString(R.string.please_enter_email_address));
                        return;
                    }
                    mProgress.showProgress();
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            ToolUtils.hideKeyboardNotAlways(AccountDataFromMailActivity.this, findViewById(R.id.editText_Email));
                            SignUpResponse response = signup.retrieveAccountByEmail(email, null);
                            // A user sid of 0 is treated as "no account for this email", and the
                            // failure message is shown from the lookup response.
                            if (response.getUserSid() == 0L)
                            {
                                mProgress.dismissProgress();
                                signup.message().showFailForMail(AccountDataFromMailActivity.this, response);
                            } else
                            {
                                // Activation replaces the response, so the failure messages below
                                // report the activation result, not the lookup.
                                response = signup.activate();
                                JSONObject user = response.getActivateUser();
                                if (user != null)
                                {
                                    try
                                    {
                                        // The account is stored, then synced, then the shared
                                        // SignUp is released, then push is restarted, and then the
                                        // main screen opens. The progress dialog is not dismissed
                                        // on this path and is closed in onDestroy after finish.
                                        signup.newAccount(user);
                                        service.syncAll();
                                        SignUpLoginManager.getInstance().releaseSignUp();
                                        service.requestRestartEpnsPush();
                                        Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
                                        AccountDataFromMailActivity.this.startActivity(intent);
                                        AccountDataFromMailActivity.this.finish();
                                    } catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        mProgress.dismissProgress();
                                        signup.message().showFailForMail(AccountDataFromMailActivity.this, response);
                                    }
                                } else
                                {
                                    mProgress.dismissProgress();
                                    signup.message().showFailForMail(AccountDataFromMailActivity.this, response);
                                }
                            }
                        }
                    }.start();
                }
            });
        }

        public String getEmail()
        {
            EditText text = (EditText) findViewById(R.id.editText_Email);
            // Returns the raw, untrimmed text, and validity is left to ToolUtils.isValidEmail.
            return text.getText().toString();
        }

        /**
         * 恢復畫面時，設定 EWhereService回呼介面。
         */
        @Override
        public void onResume()
        {
            super.onResume();
            EWhereService.setCallback(mUICallback);
        }

        @Override
        protected void onPause()
        {
            super.onPause();
            // The service callback is registered only between onResume and onPause, so onReady is
            // delivered only to a resumed screen.
            EWhereService.setCallback(null);
        }

        @Override
        protected void onDestroy()
        {
            super.onDestroy();
            // Also closes the progress dialog left showing after a successful sign-up.
            mProgress.dismiss();
        }
    }
