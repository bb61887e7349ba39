/*
 * Drives the phone-number login screen: the user picks a country, types a number and password, and
 * either logs in against the web API or starts a verification-code signup through a confirmation
 * dialog. Most of the screen stays inert until the EWhereService hands itself to the UICallback
 * registered in onResume. Its onReady stores mService and mLogin, then loads the country and wires
 * the input views. Login and signup requests each run on a new Thread and show the shared loading
 * dialog while they wait. On success they store the account, advance the service state machine and
 * finish this screen. Every navigation to another screen finishes this activity after starting the
 * next one.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.countrieslistview.CountryJSONObject;
import tw.com.valnevel.apps.ewhere.login.mail.LoginEmailActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.LoginFail;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signup.PhoneNumberActivity;
import tw.com.valnevel.apps.signup.VerifcationCodeActivity;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.login.Login;
import tw.com.valnevel.apps.signupprogram.login.LoginListener;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

public class LoginPhoneNumberActivity extends TrackedActivity {
    private static EZLog Log = EZLog.newInstance(true);

    /**
     * Taken from SignUpLoginManager in onReady; registerLoginListener attaches the success and
     * failure handlers to it.
     */
    private Login mLogin;
    private ProgressDialog mDialogLoading;
    /**
     * Null until onReady. Click handlers and login() check it before use, and the preference
     * helpers silently do nothing while it is null.
     */
    private EWhereService mService;
    /**
     * Built once in onCreate, handed to EWhereService in each onResume and cleared again in
     * onPause.
     */
    private UICallback mUICallback = null;
    /**
     * Wraps the in-layout confirmation overlay that shows the formatted number before a signup
     * request is sent.
     */
    private ViewWrapper mDialog;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a finger lift that reached the activity itself, meaning no child view consumed it,
        // hides the keyboard and counts as handled; every other action returns false.
        boolean consume = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                ToolUtils.hideKeyboardNotAlways(this, findViewById(R.id.editText_PhoneNumber));
                consume = true;
                break;
        }
        return consume;
    }

    /**
     * Dialing code of the selected country, set by initCountryData. The signup link, the dialog OK
     * button and login() read it to build the account.
     */
    private String mCountryCode = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_phone_number);
        // The overlay starts hidden and is shown only by the signup link, after both the country
        // code and the number pass the empty checks.
        mDialog = new ViewWrapper(this, R.id.relativeLayout_ConfirmationDialog);
        mDialog.gone();
        // Must run before onReady calls initView, since it creates mDialogLoading, whose message
        // initView then sets.
        initDialog();
        TextViewUtils.ClickListener link = new TextViewUtils.ClickListener() {
            @Override
            public void onClick() {
                String countryCode = mCountryCode;
                String phone = getPhone();

                if (TextUtils.isEmpty(countryCode)) {
                    ToolUtils.makeTextToast(LoginPhoneNumberActivity.this, getString(R.string.please_enter_country_code));
                } else if (TextUtils.isEmpty(phone)) {
                    ToolUtils.makeTextToast(LoginPhoneNumberActivity.this, getString(R.string.please_enter_phone_number));
                } else {
                    ToolUtils.hideKeyboardNotAlways(LoginPhoneNumberActivity.this, findViewById(R.id.editText_PhoneNumber));
                    // The dialog shows the code, a space, then the number as
                    // ToolUtils.phoneNumberFormat returns it.
                    phone = ToolUtils.phoneNumberFormat(countryCode, phone);
                    TextView phoneName = (TextView) mDialog.findViewById(R.id.textView_DialogPhoneNumber);
                    phoneName.setText(countryCode + " " + phone);
                    mDialog.visible();
                }
            }
        };

        TextViewUtils.setTextViewHyperlinkClickListener((TextView) findViewById(R.id.textView1),
                new TextViewUtils.ClickListener[]{link});

        TextViewUtils.ClickListener reSignup = new TextViewUtils.ClickListener() {
            @Override
            public void onClick() {
                // Ignored until the service is ready, since the state machine is needed to switch
                // into signup.
                if (mService == null) {
                    return;
                }
                // The state machine is switched to signup before the phone-number screen opens.
                mService.getStateMachine().signUp();
                Intent intent = new Intent(getApplicationContext(), PhoneNumberActivity.class);
                startActivity(intent);
                finish();
            }
        };
        TextViewUtils.setTextViewHyperlinkClickListener((TextView) findViewById(R.id.textView2),
                new TextViewUtils.ClickListener[]{reSignup});
        ImageButton loginEMail = (ImageButton) findViewById(R.id.imageButton_emailLoginButton);
        loginEMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoginEmailActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.frameLayout_CountryName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CountryListViewActivity.class);
                // The caller class name travels with the intent, and this activity finishes after
                // starting the picker; initCountryData later reads a "country" extra from whatever
                // intent launches this screen.
                intent.putExtra("caller_class_name", LoginPhoneNumberActivity.class.getName());
                startActivity(intent);
                finish();
            }
        });
        // Only created here; registration with the service waits for onResume.
        mUICallback = createUICallback();
    }

    private UICallback createUICallback() {
        final UICallback callback = new UICallback() {
            @Override
            public void onReady(EWhereService service) {
                // Order matters: mService must be set before initCountryData, because the
                // preference read and write it relies on do nothing while mService is null.
                mService = service;
                mLogin = SignUpLoginManager.getInstance().getLogin();
                registerLoginListener();
                initCountryData();
                initView();
            }
        };
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        EWhereService.setCallback(mUICallback);
    }

    /**
     * Chooses the country in priority order: a JSONParcelable in the launching intent's "country"
     * extra, then the JSON saved in preferences, then the entry matching the device locale. An
     * extra is also persisted, so it becomes the saved default for later launches. The result is
     * shown as "name ( code )", e.g. name Taiwan and code +886 display as "Taiwan ( +886 )".
     */
    private void initCountryData() {
        String CountryCodeContent;
        JSONParcelable country = null;
        if (getIntent() != null) {
            country = (JSONParcelable) getIntent().getParcelableExtra("country");
            Log.d("into LoginPhoneNumberActivity country=[" + country + "] read3");
            if (country != null) {
                mCountryCode = country.optString("code");
                CountryCodeContent = country.optString("name") + " ( " + country.optString("code") + " )";
                ((TextView) findViewById(R.id.textView_CountryName)).setText(CountryCodeContent);
                CountryJSONObject countryJSON = new CountryJSONObject(country.getJSONObject());
                setcountryCodeData(countryJSON);
            } else {
                try {
                    country = getcountryCodeData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mCountryCode = country.optString("code");
                CountryCodeContent = country.optString("name") + " ( " + country.optString("code") + " )";
                ((TextView) findViewById(R.id.textView_CountryName)).setText(CountryCodeContent);
                Log.d("into LoginPhoneNumberActivity country=[" + country + "],mCountryCode=[" + mCountryCode + "] read2");
            }

        } else {
            try {
                country = getcountryCodeData();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCountryCode = country.optString("code");
            CountryCodeContent = country.optString("name") + " ( " + country.optString("code") + " )";
            ((TextView) findViewById(R.id.textView_CountryName)).setText(CountryCodeContent);
            Log.d("into LoginPhoneNumberActivity country=[" + country + "],mCountryCode=[" + mCountryCode + "] read2");
        }

    }

    private void initDialog() {
        mDialog.setDispatchTocuhEvent(false);
        mDialog.findViewById(R.id.button_DialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.gone();
            }
        });
        mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String countryCode = mCountryCode;
                // Formatting happens before the empty checks here, unlike in the link handler, so
                // the number tested for emptiness is the value ToolUtils.phoneNumberFormat
                // returned.
                String phone = ToolUtils.phoneNumberFormat(countryCode, getPhone());
                if (TextUtils.isEmpty(countryCode)) {
                    ToolUtils.makeTextToast(LoginPhoneNumberActivity.this, getString(R.string.please_enter_country_code));
                } else if (TextUtils.isEmpty(phone)) {
                    ToolUtils.makeTextToast(LoginPhoneNumberActivity.this, getString(R.string.please_enter_phone_number));
                } else {
                    mDialogLoading.show();
                    new Thread() {
                        @Override
                        public void run() {
                            SignUpLoginManager.getInstance().releaseSignUp();

                            final SignUp signup = SignUpLoginManager.getInstance().getSignUp();
                            // Network request made on this worker thread rather than in the click
                            // handler; countryCode and phone are captured from the enclosing
                            // handler.
                            final SignUpResponse response = signup.signup(countryCode, phone);
                            if (response.isOK()) {
                                mDialogLoading.dismiss();
                                // On success the state machine moves to account retrieval, then
                                // the verification-code screen starts with this class as
                                // caller_class_name and this activity finishes.
                                mService.getStateMachine().retrieveAccount();
                                Intent intent = new Intent(getApplicationContext(), VerifcationCodeActivity.class);
                                intent.putExtra("caller_class_name", LoginPhoneNumberActivity.class.getName());
                                startActivity(intent);
                                finish();
                            } else {
                                mDialogLoading.dismiss();
                                // On failure the confirmation overlay stays visible and the
                                // SignUp's message helper reports the response.
                                signup.message().showFailForActivate(LoginPhoneNumberActivity.this, response);
                            }
                        }
                    }.start();

                }
            }
        });

        // Not cancelable, so the user cannot close it while a request runs; each request path
        // dismisses it itself.
        mDialogLoading = new ProgressDialog(this);
        mDialogLoading.setCancelable(false);
    }

    private void initView() {
        ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_PhoneNumber),
                (ImageButton) findViewById(R.id.imageButton_clearButton1));

        ViewUtils.setClickClearTextEvent((EditText) findViewById(R.id.editText_password),
                (ImageButton) findViewById(R.id.imageButton_clearButton2));

        mDialogLoading.setMessage(getString(R.string.loading));
        // Returning false leaves the touch unconsumed, so the EditText still handles focus and
        // cursor placement as usual.
        findViewById(R.id.editText_PhoneNumber).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        findViewById(R.id.editText_password).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Starts login(), which validates the input and sends the request.
        ImageButton button_LineLoginButton = (ImageButton) findViewById(R.id.imageButton_loginButton);
        button_LineLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        ImageButton button_BottomCancelButton = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
        button_BottomCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClick();
            }
        });

    }

    /**
     * Stores the country as JSON text under "countryCodeJSON" with a synchronous commit. Does
     * nothing while mService is null, so nothing is saved before onReady.
     */
    private void setcountryCodeData(CountryJSONObject country) {
        if (mService != null) {
            Log.d("into LoginPhoneNumberActivity position=[" + country + "] wirte");
            mService.getSharedPreferences()
                    .edit().putString("countryCodeJSON", country.toString()).commit();
        }
    }

    /**
     * Returns the saved country, or the locale default when the "noData" sentinel shows nothing
     * has been saved yet. Returns null if mService is null or the stored text fails to parse; the
     * parse error is only printed.
     */
    private CountryJSONObject getcountryCodeData() throws JSONException {
        CountryJSONObject country = null;
        if (mService != null) {
            String temp = mService.getSharedPreferences()
                    .getString("countryCodeJSON", "noData");
            if (temp.equals("noData")) {
                country = getSystemCountryCodeData();
                Log.d("into LoginPhoneNumberActivity position2=[" + country + "] wirte");
            } else {
                try {
                    country = new CountryJSONObject(new JSONObject(temp));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d("into LoginPhoneNumberActivity position3=[" + country + "] wirte");
        return country;
    }

    private CountryJSONObject getSystemCountryCodeData() throws JSONException {
        // Each entry must have at least four '#'-separated fields: compare name, display name,
        // dialing code and short country code, stored under those JSON keys.
        String[] ary = getResources().getStringArray(R.array.phone_code_list);
        CountryJSONObject countryJSON = null;

        String currentCountry = Locale.getDefault().getCountry();
        String[] countries = new String[ary.length];
        String[] countriesCode = new String[ary.length];
        String[] countriesShortCode = new String[ary.length];
        String[] countriesCompare = new String[ary.length];

        // Entry 0 is the fallback, and every entry whose short code equals the locale country
        // replaces it, so the last match wins. With Locale country "TW", the entry whose fourth
        // field is "TW" is returned; with no match, entry 0 is.
        for (int i = 0; i < ary.length; i++) {

            String[] data = ary[i].split("[#]");
            countriesCompare[i] = data[0];
            countries[i] = data[1];
            countriesCode[i] = data[2];
            countriesShortCode[i] = data[3];
            if (i == 0) {
                JSONObject country = new JSONObject();
                country.put("compare_name", data[0]);
                country.put("name", data[1]);
                country.put("code", data[2]);
                country.put("short_code", data[3]);
                countryJSON = new CountryJSONObject(country);
            }
            if (currentCountry != null && currentCountry.equals(countriesShortCode[i].toString())) {
                JSONObject country = new JSONObject();
                country.put("compare_name", data[0]);
                country.put("name", data[1]);
                country.put("code", data[2]);
                country.put("short_code", data[3]);
                countryJSON = new CountryJSONObject(country);
            }

        }
        return countryJSON;
    }

    /**
     * Returns the field text as typed, untrimmed, so input of only spaces passes the empty checks.
     */
    public String getPhone() {
        EditText text = (EditText) findViewById(R.id.editText_PhoneNumber);
        return text.getText().toString();
    }

    public String getPassword() {
        EditText text = (EditText) findViewById(R.id.editText_password);
        return text.getText().toString();
    }

    /**
     * Does nothing until the service is ready. Checks run in order: empty phone, empty password,
     * length outside 6 to 20, then the account and isValidPassword checks. Each failure shows a
     * toast and sends nothing.
     */
    private void login() {
        final EWhereService service = mService;
        Log.d("click login, EWhereService[" + service + "]");
        if (service != null) {
            final EleaDriveWebAPI eleaDriveWebAPI = service.getWebAPIManager().getEleaDriveWebAPI();
            final String countryCode = mCountryCode;
            String phone = getPhone();
            final String password = getPassword();

            if (TextUtils.isEmpty(phone)) {
                String msg = getString(R.string.please_enter_phone_number);
                ToolUtils.makeTextToast(this, msg);
            } else if (TextUtils.isEmpty(password)) {
                String msg = getString(R.string.please_enter_password);
                ToolUtils.makeTextToast(this, msg);
            } else if (password.length()<=5 || password.length()>20) {
                String msg = getString(R.string.your_password_must_be_6_to_20_characters_please_try_again);
                ToolUtils.makeTextToast(this, msg);
            } else {
                // Input containing '@' is sent unchanged as the account. Otherwise the account is
                // the country code, a hyphen and the formatted number: code +886 with 912345678
                // gives "+886-" followed by what phoneNumberFormat returns.
                String account = phone;
                if (phone.toString().indexOf("@") == -1) {
                    phone = ToolUtils.phoneNumberFormat(countryCode, phone);
                    account = countryCode + "-" + phone;
                }
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    String msg = getString(R.string.phone_or_password_error);
                    ToolUtils.makeTextToast(this, msg);
                } else if (!ToolUtils.isValidPassword(password)) {
                    ToolUtils.makeTextToast(this, R.string.password_does_not_match_format);
                } else {
                    // Progress is shown and the keyboard hidden before the request thread starts.
                    mDialogLoading.showProgress();
                    ToolUtils.hideKeyboardNotAlways(this, findViewById(R.id.editText_PhoneNumber));

                    // Copied to a final local because account is reassigned above and the
                    // anonymous Runnable can only capture final values.
                    final String s = account;
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Response response;
                            JSONObject tokenJson;
                            // statusCode ends up as the HTTP code or as one of the local markers
                            // 20, 30 or 40 set below, and is passed with the body's code to
                            // LoginFail.loginFail.
                            int statusCode = 0;
                            int code = 0;

                            response = eleaDriveWebAPI.login(s, password);
                            Log.d(response);
                            if (response != null) {
                                statusCode = response.getCode();
                                tokenJson = response.getBody2JSONObject();
                                if (tokenJson != null) {
                                    // optInt yields 0 when the body has no "code", which passes
                                    // the check below.
                                    code = tokenJson.optInt("code");
                                }
                                if (statusCode == 200) {
                                	Log.d("tokenJson code[" + code + "]");
                                    JSONObject loginUser = null;
                                    // The user lookup runs only with a parsed body whose code is
                                    // at most 400000; otherwise nothing is set and statusCode
                                    // stays 200.
                                    if (tokenJson != null && code <= 400000) {
                                        String accessTokenString = tokenJson.optString("access_token");
                                        // The access_token from the login body authorises the
                                        // profile request, whose response body must hold a "user"
                                        // object.
                                        Response r = eleaDriveWebAPI.getUser20().me(accessTokenString);
                                        JSONObject obj = null;
                                        if (r != null) {
                                            obj = r.getBody2JSONObject();
                                        }
                                        Log.d("loginUser[" + loginUser + "]");
                                        if (obj != null) {
                                            try {
                                                loginUser = obj.getJSONObject("user");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (loginUser != null) {
                                            // 存入帳號
                                            long userSid = loginUser.optLong("id");
                                            String name = loginUser.optString("name");
                                            Log.d("loginUser->" + loginUser);
                                            // A profile without a name counts as a failure with
                                            // marker 40, and no account is stored.
                                            if (TextUtils.isEmpty(name)) {
                                                statusCode = 40;
                                            } else {
                                                Bundle userdata = new Bundle();
                                                userdata.putString("login_user_sid", String.valueOf(userSid));
                                                userdata.putString("login_user_email", s);
                                                String p = loginUser.optString("phone");
                                                userdata.putString("login_user_phone", p);

                                                // Stores the account with the full token JSON.
                                                // userdata records the server id, the account string
                                                // as login_user_email even for a phone account, and
                                                // the profile phone.
                                                ValnevelAccountForPhone.addAccount(getApplicationContext(),
                                                        name, userdata, tokenJson.toString());
                                                // 同步資料
                                                service.syncAll();
                                                // 重新啟動 EPNS 推播
                                                service.requestRestartEpnsPush();
                                                // 寫DB
                                                try {
                                                    // The server id moves to "sid" and "id" is set to 0
                                                    // before createOrUpdateUser; a failure here is
                                                    // printed and does not stop the login.
                                                    loginUser.put("id", 0);
                                                    loginUser.put("sid", userSid);
                                                    service.getDBStoreManager().getEleaDriveStore().createOrUpdateUser(loginUser);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // 更改路由狀態
                                                mService.getStateMachine().next();
                                                // EWhereActivity is started only after the state
                                                // machine advances.
                                                Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        } else {
                                            statusCode = 20; // 有可能loginUser 是 null
                                        }
                                    }
                                } else {
                                    statusCode = response.getCode();
                                }
                            } else {
                                statusCode = 30; // response 是 null
                            }

                            // Reached on every path out of the request, so the loading dialog is
                            // dismissed here in every case.
                            LoginFail.loginFail(getApplicationContext(), statusCode, code);
                            mDialogLoading.dismissProgress();
                        }
                    })).start();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the callback set in onResume.
        EWhereService.setCallback(null);
    }

    @Override
    protected void onDestroy() {
        // Dismissed so the loading dialog does not remain on screen after the activity is gone.
        if (mDialogLoading != null) {
            mDialogLoading.dismiss();
        }

        super.onDestroy();
    }

    private void backClick() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(intent);
        finish();
        // Zero resources turn off the enter and exit animations for this switch.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs backClick and returns false; every other key returns true without
        // reaching super.onKeyDown.
        boolean consume = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backClick();
            consume = false;
        }

        return consume;
    }

    /**
     * Success repeats the inline login path: store the account, sync, restart push, write the user
     * to the database, advance the state machine and open EWhereActivity. It does nothing if
     * mService is null. Failure reports through LoginFail and dismisses the progress view.
     */
    private void registerLoginListener() {
        mLogin.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(String account, JSONObject tokenJson,
                                       JSONObject loginUser) {

                if (mService != null) {
                    // 存入帳號
                    long userSid = loginUser.optLong("id");
                    String name = loginUser.optString("name");
                    Bundle userdata = new Bundle();
                    userdata.putString("login_user_sid", String.valueOf(userSid));
                    userdata.putString("login_user_email", account);
                    String p = loginUser.optString("phone");
                    userdata.putString("login_user_phone", p);

                    ValnevelAccountForPhone.addAccount(getApplicationContext(), name, userdata, tokenJson.toString());
                    // 同步資料
                    mService.syncAll();
                    // 重新啟動 EPNS 推播
                    mService.requestRestartEpnsPush();
                    // 寫DB
                    try {
                        loginUser.put("id", 0);
                        loginUser.put("sid", userSid);
                        mService.getDBStoreManager().getEleaDriveStore().createOrUpdateUser(loginUser);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 更改路由狀態
                    mService.getStateMachine().next();
                    Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onLoginFailure(String account, int statusCode, int code) {
                LoginFail.loginFail(LoginPhoneNumberActivity.this.getApplicationContext(), statusCode, code);
                mDialogLoading.dismissProgress();
            }
        });
    }
}
