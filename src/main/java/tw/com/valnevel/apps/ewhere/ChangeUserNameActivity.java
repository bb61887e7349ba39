/*
 * Lets the user rename their account. It fills a text field with the current name passed in the
 * launching intent and checks the edited value. It then sends the name to the server on a worker
 * thread and, on success, writes the returned user record to the local store before going back to
 * the settings screen. The service reference arrives through a UI callback that is registered only
 * between onResume and onPause, and saveName uses the service that onReady delivered. mResponse,
 * msg and isSuccess are written on the worker thread and read back on the UI thread once
 * updateName returns.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;

public class ChangeUserNameActivity extends TrackedActivity {
    protected static EZLog mLog = EZLog.newInstance(true);
    private UICallback mUICallback = null;
    private EWhereService mEWhereService = null;
    /**
     * Built in onCreate with Constants.LOADING_TIMEOUT and made non-cancelable, so the user cannot
     * leave the screen mid-request; it is dismissed when the worker finishes and again in
     * onDestroy.
     */
    private ProgressDialog mProgress;
    /**
     * Result of the last update request, set by updateName on the worker thread and parsed by the
     * UI-thread runnable in saveName.
     */
    private Response mResponse;
    /**
     * Error text for the alert overlay; updateName resets it to null before each request.
     */
    private String msg;
    private String oldName;
    private EditText edittext_currentName;
    /**
     * Outcome of the last update, also forwarded to EWhereActivity by backToFront, so leaving
     * before any save sends false.
     */
    private boolean isSuccess = false;
    Context mContext;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.change_user_name);
        mProgress = ProgressDialog.createProgressDialog(this, Constants.LOADING_TIMEOUT, null);
        mProgress.setCancelable(false);
        initView();
        mUICallback = createUICallback();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The service can reach this screen only while it is in the foreground; onReady then
        // stores the service for saveName.
        EWhereService.setCallback(mUICallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the callback stops the service from calling into a paused activity.
        EWhereService.setCallback(null);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        mProgress.dismiss();
        if(mResponse != null){
            mResponse = null;
        }
    }
    
    private UICallback createUICallback() {
        UICallback uiCallback = new UICallback() {
            @Override
            public void onReady(EWhereService service){
                mLog.d("onReady ==>" + service);
                // saveName hands this field to the UI-thread code, which calls getDBStoreManager
                // on it after a successful update.
                mEWhereService = service;
            }
        };
        uiCallback.setParent(this);
        return uiCallback;
    }
    
    public void initView() {
        oldName = getIntent().getStringExtra(Constants.KEY_SET_OLD_NAME);
        View layoutActionBar = findViewById(R.id.relativeLayout_navBar);
        ((TextView) layoutActionBar.findViewById(R.id.textView_title)).setText(R.string.setting_name);
        edittext_currentName = (EditText) findViewById(R.id.editText_currentName);
        edittext_currentName.setText(oldName);
        TextViewUtils.setClickClearTextEvent(edittext_currentName, findViewById(R.id.imageButton_clearButton));
        layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(edittext_currentName);
                backToFront();
            }
        });
        ((Button) findViewById(R.id.button_changeButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput(edittext_currentName);
                saveName(mEWhereService);
            }
        });
        ((Button) findViewById(R.id.button_DialogOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button only hides the overlay; the form keeps the typed name for another
                // try.
                findViewById(R.id.relativeLayout_Alert).setVisibility(View.GONE);
            }
        });
        // The empty listener makes the overlay consume taps, so touches on it do not reach the
        // form underneath.
        findViewById(R.id.relativeLayout_Alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back goes through the same path as the nav-bar back button; other keys return false
        // without calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            hideSoftInput(edittext_currentName);
            backToFront();
            return true;
        }
        return false;
    }
    
    private void hideSoftInput(View view) {
        ToolUtils.hideKeyboardNotAlways(mContext, view);
    }
    
    public void saveName(final EWhereService service) {
        boolean isError = false;
        // Trimmed, so " Ann " is handled as "Ann"; oldName is compared untrimmed, so an old name
        // with surrounding spaces counts as changed.
        final String newName = String.valueOf(edittext_currentName.getText()).trim();
        if(TextUtils.isEmpty(newName)){
            isError = true;
        }
        // An unchanged name returns without any request, ahead of the empty check; an empty field
        // that differs from the old name falls through to the "enter your name" alert.
        if(TextUtils.equals(oldName, newName)){
            backToFront();
        }else{
            if(isError){
                showErrorAlert(getString(R.string.enter_your_name));
            }else{
                // Hides any earlier alert before the new attempt.
                findViewById(R.id.relativeLayout_Alert).setVisibility(View.GONE);
                mProgress.show();
                new Thread() {
                    @Override
                    public void run() {
                        // The network call runs off the UI thread; its results come back through
                        // fields, and the view work is posted with runOnUiThread.
                        isSuccess = updateName(newName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSuccess) {
                                    // The server id is moved into "sid" and "id" is zeroed before
                                    // createOrUpdateUser, whose returned local id is then put back
                                    // into the object.
                                    JSONObject bodyJSON = mResponse.getBody2JSONObject();
                                    try {
                                        JSONObject user = bodyJSON.getJSONObject("user");
                                        long id = user.getLong("id");
                                        user.put("sid", id);
                                        user.put("id", 0);
                                        int cid = service.getDBStoreManager().getEleaDriveStore().createOrUpdateUser(user);
                                        // user 本人
                                        user.put("id", cid);
                                    } catch (JSONException e) {
                                        // A malformed body is only logged; the screen still closes
                                        // below.
                                        e.printStackTrace();
                                    }
                                    backToFront();
                                }else{
                                    // msg stays null for unexpected status codes, which updateName
                                    // already reported with a toast, so no alert opens in that
                                    // case.
                                    if(!ToolUtils.isEmpty(msg)){
                                        showErrorAlert(msg);
                                    }
                                }
                                // Runs on both outcomes, so the dialog never stays up after the
                                // request ends.
                                mProgress.dismissProgress();
                            }
                        });
                    }
                }.start();
            }
        }
    }
    
    public boolean updateName(String newName) {
        // Example: "A" measures 1, below USER_NAME_MIN_LIMIT (2), so no request is made and msg
        // gets the limitation text; "Ann" measures 3 and is sent. Both bounds are inclusive.
        int nameLimt = calculateLength(newName);
        if(nameLimt >= Constants.USER_NAME_MIN_LIMIT && nameLimt <= Constants.USER_NAME_MAX_LIMIT){
            // Blocking network call, so it stays on the worker thread started by saveName; only
            // the name is given, the other arguments are null.
            mResponse = mEWhereService.getWebAPIManager().getEleaDriveWebAPI().getUser20().userUpdateViaValnevelOauthClient(newName, null, null, null, null);
            msg = null;
            // 200 means success; 400 sets the limitation message; any other code shows a toast
            // with the error details; a null response sets the connection message.
            if (mResponse != null && mResponse.getCode() == 200){// ok
                return true;
            }else if(mResponse != null && mResponse.getCode() == 400){
                msg = getString(R.string.username_require_limitation);
            }else if(mResponse != null) {
                String error = getString(R.string.unexpected_failure_error_code) + " " + ToolUtils.getUnexpectedError(mResponse.getCode(), mResponse.getBody2JSONObject());
                ToolUtils.makeTextToast(this, error);
            } else{
                msg = getString(R.string.please_check_your_internet_connection_or_retry_later);
            }
        }else{
            msg = getString(R.string.username_require_limitation);
        }
        return false;
    }
    
    public void showErrorAlert(String message) {
        hideSoftInput(edittext_currentName);
        ((TextView) findViewById(R.id.textView_DialogDescription)).setText(message);
        findViewById(R.id.relativeLayout_Alert).setVisibility(View.VISIBLE);
    }
    
    private void backToFront() {
        Intent intent;
        // Class name of the launching screen, supplied by the caller in the intent.
        String name = getIntent().getStringExtra(Constants.KEY_CALLER_CLASS_NAME);
        Class<?> clazz;
        try {
            clazz = Class.forName(name);
            // Both branches target EWhereActivity; on ClassNotFoundException nothing is started
            // and this screen stays open.
            if(clazz.equals(EWhereActivity.class)){
                intent = new Intent().setClass(getApplicationContext(), clazz);
            }else{
                intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
            }
            // Tells EWhereActivity to open SettingsFragment; REORDER_TO_FRONT brings an existing
            // instance forward instead of stacking a new one.
            intent.putExtra(Constants.EXTAR_INIT_FRAGMENT, SettingsFragment.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isSuccess", isSuccess);
            intent.putExtra(Constants.EXTAR_INIT_FRAGMENT_BUNDLE, bundle);
            startActivity(intent);
            finish();
            // Zero animations make the switch back appear instant.
            overridePendingTransition(0, 0);
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
    }
    
    /**
     * 計算字串長度 每個字元(中文或英文)皆為一個長度
     * @return 字串長度
     */
    public int calculateLength(CharSequence c) {
        // Both branches add 1, so the result equals c.length(); "王小明" and "Ann" both give 3.
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = (int) c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 1;
            } else {
                len += 1;
            }
        }
        return (int) len;
    }
}
