/*
 * Collects a country calling code and phone number to begin sign-up, then confirms them in an
 * overlay before the request is sent. onCreate builds the views that need no service and creates a
 * UICallback. onResume registers the callback with EWhereService and onPause clears it; its
 * onReady stores the service, calls releaseSignUp and then getSignUp, fills the country label and
 * wires the dialog and buttons. The chosen code lives in mCountryCode, taken from the system
 * locale or from a "country" intent extra. The dialog's OK runs signup.signup on a worker thread
 * and, on success, advances the service state machine and opens the verification-code screen.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.CountryListViewActivity;
import tw.com.valnevel.apps.ewhere.LoginActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class PhoneNumberActivity extends TrackedActivity {
	
	private static EZLog Log = EZLog.newInstance(true);
	
    private EWhereService mService = null;
    private UICallback mUICallback = null;
    /**
     * Non-cancelable progress shown while the sign-up request runs; it is dismissed on either
     * result and again in onDestroy.
     */
    private ProgressDialog mProgress;

    /**
     * Calling code from the third '#' field of a phone_code_list entry, or the "code" of the
     * intent's country. It stays null until onReady runs initSpinner, and both Next and OK refuse
     * to go on while it is empty.
     */
    private String mCountryCode = null;
    /**
     * Confirmation overlay inside the layout. It stays hidden until Next has validated the input.
     */
    private ViewWrapper   mDialog;
    
    @Override
     public boolean onTouchEvent(MotionEvent event) {
    	 // On ACTION_UP the keyboard is hidden and the event is consumed; any other action returns
    	 // false, so it is not consumed.
    	 boolean dispatchResult = true;
    	 if(event.getAction() == MotionEvent.ACTION_UP){
    		 ToolUtils.hideKeyboardNotAlways(this, findViewById(R.id.editText_PhoneNumber));
    	 }else{
    		 dispatchResult = false;
    	 }
    	 return dispatchResult;
    }
     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.signup_phone_number);
    	
        mProgress = ProgressDialog.createProgressDialog(this,10,null);
        mProgress.setCancelable(false);
        
        mDialog = new ViewWrapper(this,R.id.relativeLayout_ConfirmationDialog);
        mDialog.gone();
        
    	// Both link listeners open SignUpWebViewActivity with a title string id under "name" and a
    	// URL under "url". They differ only in the title and in which Constants URL they pass.
    	TextViewUtils.ClickListener terms =  new TextViewUtils.ClickListener() {
			@Override
			public void onClick() {
				Log.d("into PhoneNumberActivity terms !!!!!");
				Intent intent = new Intent(getApplicationContext(), SignUpWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("name", R.string.terms_of_use);
				bundle.putString("url", Constants.getTermsUrl(PhoneNumberActivity.this));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		};
    	
    	TextViewUtils.ClickListener privacy = new TextViewUtils.ClickListener() {
			@Override
			public void onClick() {
				Log.d("into PhoneNumberActivity terms !!!!!");
				Intent intent = new Intent(getApplicationContext(), SignUpWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("name", R.string.privacy_policy);
				bundle.putString("url", Constants.getPrivcyUrl(PhoneNumberActivity.this));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		};
    	
		// The listeners are passed as an array in terms-then-privacy order for the links in the
		// policy description.
		TextViewUtils.setTextViewHyperlinkClickListener((TextView)findViewById(R.id.textView_PolicyDescription),new TextViewUtils.ClickListener[]{
			terms,
			privacy
		});

        // This activity finishes after opening the country list. A chosen country can therefore
        // only come back in the intent of a new instance, which initSpinner reads as the "country"
        // extra.
        findViewById(R.id.frameLayout_CountryName).setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(getApplicationContext(),CountryListViewActivity.class);
                intent.putExtra("caller_class_name", PhoneNumberActivity.class.getName());
                startActivity(intent);
                finish();
            }
        });
        // The callback is only created here. It is registered in onResume, so everything that
        // needs the service or the SignUp is wired later in onReady.
        mUICallback = createUICallback();      
    }
    
    private UICallback createUICallback(){
        UICallback callback = new UICallback(){
            @Override
            public void onReady(EWhereService service){
                mService = service;
                
                // releaseSignUp runs only when a service was delivered. The getSignUp call below
                // then supplies the SignUp that the dialog's OK button will send.
                if(service != null){
                	SignUpLoginManager.getInstance().releaseSignUp();
                }
                
                initSpinner();
                
                SignUp signup = SignUpLoginManager.getInstance().getSignUp();
                
                initDialog(signup);
                initView(signup);
            }
        };
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }
	
    /**
     * Each array entry must split on '#' into at least four fields (compare key, display name,
     * calling code, short country code), or the index access throws. position starts at 0, so the
     * first entry is shown when no short code matches the locale. If entries share a short code,
     * the last match wins. Example: locale country "TW" and an entry at index 5 whose fourth field
     * is "TW" give position 5.
     */
    private void initSpinner(){

        // spinner
        String[] ary = this.getResources().getStringArray(R.array.phone_code_list);
        String[] countries = new String[ary.length];
        String[] countriesCode = new String[ary.length];
        String[] countriesShortCode = new String[ary.length];
        String[] countriesCompare = new String[ary.length];
        String currentCountry = getSystemShortCountryCode();
        int position = 0;
        for(int i=0;i<ary.length;i++){
            String[] data = ary[i].split("[#]");
            countriesCompare[i] = data[0];
            countries[i] = data[1];
            countriesCode[i] = data[2];
            countriesShortCode[i] = data[3];
            if((currentCountry != null) && (currentCountry.equals(countriesShortCode[i].toString()))){
                position = i;
            }
        }

        if(position != -1){
            // Label format: display name "X" and code "+1" give "X ( +1 )".
            String CountryCodeContent = countries[position] + " ( " + countriesCode[position] + " )";
            ((TextView)findViewById(R.id.textView_CountryName)).setText(CountryCodeContent);
            mCountryCode = countriesCode[position];
        }
        Intent intent = getIntent();
        if(intent != null){
            // A country passed back in the intent overrides both the locale-based label and
            // mCountryCode. It is read from the "name" and "code" keys.
            JSONParcelable  country = ( JSONParcelable )getIntent().getParcelableExtra("country");
            if(country != null) {
                mCountryCode = country.optString("code");
            	String CountryCodeContent = country.optString("name") + " ( " + country.optString("code") + " )";
            	((TextView)findViewById(R.id.textView_CountryName)).setText(CountryCodeContent);
            }
        }
    }
    
    private void initView(SignUp signup){
        ViewUtils.setClickClearTextEvent((EditText)findViewById(R.id.editText_PhoneNumber), (ImageButton)findViewById(R.id.imageButton_clearButton));
        final EditText VerifyCode = (EditText) findViewById(R.id.editText_PhoneNumber);
        VerifyCode.setOnKeyListener(new View.OnKeyListener() {
        @Override
            public boolean onKey(View v, int KeyCode, KeyEvent event) {
                // Enter is consumed on key-down and only hides the keyboard. Every other key, and
                // every key-up, returns false for normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (KeyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            ToolUtils.hideKeyboardNotAlways(PhoneNumberActivity.this, VerifyCode);
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        ImageButton cancel = (ImageButton)findViewById(R.id.imageButton_BottomCancelButton);
        cancel.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
            	// The Cancel button cancels the service state machine before going back to login.
            	// The hardware back key skips that step.
            	mService.getStateMachine().cancel();
                backClick();
            }
        });
            
        ImageButton next = (ImageButton)findViewById(R.id.imageButton_loginButton);
        next.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
            	// Checks run in this order: network, country code, phone. The first failure shows
            	// a toast and stops. Passing all of them only formats the number and shows the
            	// dialog; no request is sent here.
            	String countryCode = mCountryCode;
                String phone = getPhone();
                if (!ToolUtils.isNetworkAvailable(PhoneNumberActivity.this)) {
                    ToolUtils.makeTextToast(PhoneNumberActivity.this, getString(R.string.please_check_your_internet_connection_or_retry_later));
                }else if (TextUtils.isEmpty(countryCode)) {
                    ToolUtils.makeTextToast(PhoneNumberActivity.this, getString(R.string.please_enter_country_code));
                } else if (TextUtils.isEmpty(phone)) {
                    ToolUtils.makeTextToast(PhoneNumberActivity.this, getString(R.string.please_enter_phone_number));
                } else {
                    ToolUtils.hideKeyboardNotAlways(PhoneNumberActivity.this.getApplicationContext(), v);
                    // The formatted number is used only for display. OK formats it again from the
                    // current field text.
                    phone = ToolUtils.phoneNumberFormat(countryCode, phone);
                	TextView phoneName = (TextView)mDialog.findViewById(R.id.textView_DialogPhoneNumber);
                	phoneName.setText(countryCode + " " + phone);
                	mDialog.visible();
                }
            }
        });
    }
    
	    	
    private void initDialog(final SignUp signup){
    	mDialog.setDispatchTocuhEvent(false);
    	mDialog.findViewById(R.id.button_DialogCancel).setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View v){
				mDialog.gone();   			   	
			}
    	});
    	mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View v){ 
    			Log.d("into Dialog_OK");
    			final String countryCode = mCountryCode;
    			// The values are rebuilt from mCountryCode and the field at click time. Unlike
    			// Next, this path does not check the network.
    			final String phone = ToolUtils.phoneNumberFormat(countryCode, getPhone());
    			if(TextUtils.isEmpty(countryCode)){
                	ToolUtils.makeTextToast(PhoneNumberActivity.this, getString(R.string.please_enter_country_code));
                }else if(TextUtils.isEmpty(phone)){
                	ToolUtils.makeTextToast(PhoneNumberActivity.this, getString(R.string.please_enter_phone_number));
                }else{
                		mProgress.show();
                		// The sign-up call runs off the UI thread, with the progress shown before
                		// the thread starts. On success the state machine moves next and
                		// VerifcationCodeActivity opens with this class as caller. On failure the
                		// SignUp's message helper reports the response.
                		new Thread(){
    					 @Override
    		                public void run(){
               						SignUpResponse response = signup.signup(countryCode,phone);
        		                    if(response.isOK()){
        		                        mProgress.dismissProgress();
        		                        mService.getStateMachine().next();
        		                        Intent intent = new Intent(getApplicationContext(),VerifcationCodeActivity.class);
        		                        intent.putExtra("caller_class_name",PhoneNumberActivity.class.getName());
                                        startActivity(intent);
        		                        finish();
        		                    }else{
        	                            mProgress.dismissProgress();
        	                            signup.message().showFailForVerifcationSmsCode(PhoneNumberActivity.this, response);
        	                        }	                                
    					    }
    				    }.start();  
    				}
    		}
    	});
    }
    
    /**
     * Returns the default locale's country code, which is compared with the fourth field of each
     * phone_code_list entry.
     */
    private String getSystemShortCountryCode(){
        return Locale.getDefault().getCountry();
    }
    
    /**
     * Returns the raw field text, without trimming.
     */
    public String getPhone(){
    	EditText text = (EditText)findViewById(R.id.editText_PhoneNumber);
        return text.getText().toString();
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // The callback is registered only while this activity is in the foreground, so onReady
        // arrives after a resume.
        EWhereService.setCallback(mUICallback);
    }
    @Override
    protected void onPause(){
        super.onPause();
        EWhereService.setCallback(null);
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        mProgress.dismiss();
    }
    
    /**
     * Opens LoginActivity, finishes this screen and suppresses the transition animation.
     */
    private void backClick(){
        Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(0,0);
    }
    
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back goes to login and returns false. Any other key returns true.
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	backClick();
            return false;
        }
        return true;
    }
}
