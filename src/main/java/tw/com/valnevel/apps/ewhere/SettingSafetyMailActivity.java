/*
 * Lets the user enter an email address to link to the account and asks the server whether that
 * address is already linked. Views are wired only in the callback's onReady, because the check
 * uses the service's web API. Submitting validates the input locally, then runs checkBindingEmail
 * on a worker thread and turns its status into an alert, a toast, or a move to
 * SettingSafetyPasswordActivity carrying the email. Back and the drawer button return to
 * EWhereActivity opened at the settings screen.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;

public class SettingSafetyMailActivity extends TrackedActivity {

    private static EZLog mLog = EZLog.newInstance(true);
    private EWhereService mService = null;
    private UICallback mUICallback = null;
    /**
     * Progress dialog for the network check. It is shown on submit and dismissed in every outcome
     * except success, where the activity finishes and onDestroy dismisses it.
     */
    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_binding_email);
        mProgress = ProgressDialog.createProgressDialog(this, 10L, null);
        // Not cancelable, so it stays up until code dismisses it.
        mProgress.setCancelable(false);
        mUICallback = createUICallback();
    }

    /**
     * Registered in onResume. Since initView runs in onReady, no button has a listener until the
     * service is available.
     */
    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            @Override
            public void onReady(EWhereService service) {
              mService = service;
              initView();
            }
       };

       callback.setParent(this);
       return callback;
    }

    private void initView() {

        TextViewUtils.setClickClearTextEvent(
                (EditText)findViewById(R.id.editText_linkedEmail),
                (ImageButton)findViewById(R.id.imageButton_clearButton));

        // Swallow clicks on the alert overlay
        findViewById(R.id.relativeLayout_Alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // OK hides the alert overlay again.
        findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.relativeLayout_Alert).setVisibility(View.GONE);
            }
        });
        // The drawer button behaves like Back.
        findViewById(R.id.imageButton_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(findViewById(R.id.editText_linkedEmail));
                backToFront();
            }
        });
        findViewById(R.id.button_nextButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftInput(findViewById(R.id.editText_linkedEmail));
                // Empty input and a malformed address are caught before any network call.
                String email = getEmail();
                if (TextUtils.isEmpty(email)) {
                    showErrorAlert(getString(R.string.please_enter_email_address));
                } else if (!ToolUtils.isValidEmail(email)) {
                    showErrorAlert(getString(R.string.the_email_format_error));
                } else {
                    mProgress.show();
                    // The check runs off the UI thread because it calls the web API, and every
                    // view change is posted back with runOnUiThread.
                    new Thread(){
                        @Override
                        public void run() {
                            String accesstoken = ValnevelAccountForPhone.getAccessTokenString(getApplication());
                            // Status codes: 1 means already linked, 0 means free, -1 means the
                            // server replied with an error or an unreadable body, and -2 means no
                            // response.
                            Object[] obj = checkBindingEmail(accesstoken, getEmail());
                            int isBinding = (Integer)obj[0];
                            if (isBinding == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showErrorAlert(getString(R.string.email_has_been_linked));
                                    }
                                });
                                mProgress.dismissProgress();
                            } else if (isBinding == 0) {
                                // A free address moves on to the password step with the email, and
                                // finishing removes this screen from the back stack.
                                Intent intent = new Intent(getApplicationContext(), SettingSafetyPasswordActivity.class);
                                intent.putExtra("caller_class_name", SettingSafetyMailActivity.class.getName());
                                intent.putExtra("email", getEmail());
                                startActivity(intent);
                                finish();
                            } else if (isBinding == -1) {
                                final Response mResponse = (Response)obj[1];
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        String msg;
                                        // A 400 reply is shown as a format error in the alert; any
                                        // other code is shown as a toast with the code and the
                                        // server's detail.
                                        if (mResponse.getCode() == 400) {
                                            msg = getString(R.string.the_email_format_error);
                                            showErrorAlert(msg);
                                        } else {
                                            msg = getString(R.string.unexpected_failure_error_code) + " " +
                                                    ToolUtils.getUnexpectedError(mResponse.getCode(), mResponse.getBody2JSONObject());
                                            ToolUtils.makeTextToast(SettingSafetyMailActivity.this, msg);
                                        }
                                    }
                                });
                                mProgress.dismissProgress();
                            } else {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        showErrorAlert(getString(R.string.please_check_your_internet_connection_or_retry_later));
                                    }
                                });
                                mProgress.dismissProgress();
                            }
                        }
                    }.start();
                }
            }
        });
    }

    /**
     * Returns a pair: [0] is the status code and [1] is the Response, null when the call returned
     * none. A 200 with is_binding true gives 1, and false or absent gives 0. A 200 without a JSON
     * body, or any other code, gives -1, and a null response gives -2. Needs mService, so onReady
     * must have run.
     */
    public Object[] checkBindingEmail(String accesstoken, String email) {
        Object[] obj = new Object[2];
        if (TextUtils.isEmpty(accesstoken)) {
            mLog.w("accesstoken is empty");
            obj[0] = -1;
        }
        Response response = mService.getWebAPIManager().getEleaDriveWebAPI().getUserSignup20().userCheckBindingEmail(accesstoken, email);
        obj[1] = response;
        mLog.d(response);
        if (response != null && response.getCode() == 200) {
            JSONObject ret = response.getBody2JSONObject();
            if (ret != null) {
                if (ret.optBoolean("is_binding")) {
                    obj[0] = 1;
                } else {
                    obj[0] = 0;
                }
            } else {
                obj[0] = -1;
            }
        } else if (response != null) {
            obj[0] = -1;
        } else {
            obj[0] = -2;
        }
        return obj;
    }

    public String getEmail() {
        EditText editText = (EditText)findViewById(R.id.editText_linkedEmail);
        // Returns the raw field text without trimming.
        return editText.getText().toString();
    }

    public void showErrorAlert(String string) {
        // Hides the keyboard first so the alert overlay is not covered.
        hideSoftInput(findViewById(R.id.editText_linkedEmail));
        ((TextView)findViewById(R.id.textView_DialogDescription)).setText(string);
        findViewById(R.id.relativeLayout_Alert).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is consumed; every other key returns false.
        boolean isCunsume = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideSoftInput(findViewById(R.id.editText_linkedEmail));
            backToFront();
            isCunsume = true;
        }
        return isCunsume;
    }

    private void hideSoftInput(View view) {
        ToolUtils.hideKeyboardNotAlways(this, view);
    }

    /**
     * Resolves the caller_class_name extra to a class, but in either branch EWhereActivity is
     * started, brought forward if it is already running, and told to show SettingsFragment. An
     * unknown class name is printed and the screen stays open.
     */
    private void backToFront() {
        String className = getIntent().getStringExtra("caller_class_name");
        Class<?> className_Class;
        try {
            className_Class = Class.forName(className);
            Intent intent;
            if (className_Class.equals(EWhereActivity.class)) {
                intent = new Intent().setClass(getApplicationContext(), className_Class);

            } else {
                intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("init_fragment", SettingsFragment.class);
            startActivity(intent);
            finish();
            // Called after finish with zero animations so that no transition animation plays.
            overridePendingTransition(0, 0);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared in onPause, so service events reach this screen only while it is resumed.
        EWhereService.setCallback(mUICallback);
    }

    @Override protected void onPause() {
        super.onPause();
        EWhereService.setCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog together with the activity, including on the success path, which
        // finishes without dismissing it.
        mProgress.dismiss();
    }

}
