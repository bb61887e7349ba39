/*
 * Collects a country code and phone number for binding during sign-up, sends them, and moves on to
 * the SMS verification screen. The country starts from the device locale matched against a
 * resource list. A "country" extra overrides it when the country picker relaunches this screen.
 * Views are wired only in onReady, which runs after onResume registers the callback with
 * EWhereService. Verify shows the number in a confirmation overlay; its OK button sends the
 * sign-up request on a worker thread and, on success, advances the service's state machine and
 * opens the verification activity.
 */
package tw.com.valnevel.apps.ewhere.login.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import tw.com.valnevel.apps.ewhere.CountryListViewActivity;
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
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class LoginPhoneNumberBindingActivity extends TrackedActivity  {

	private static EZLog Log = EZLog.newInstance(true);
	
	private EWhereService mService =null;
	private UICallback mUICallback =null;
	
	/**
	 * Phone code that is shown and sent with the number. initSpinner sets it from the locale match
	 * or from the picker's extra, and both the Verify and the dialog OK handlers read it; a null
	 * or empty value stops either handler with a toast.
	 */
	private String 	mCountryCode = null;
	
    private ProgressDialog	mProgress;
    private ViewWrapper mDialog;
    
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_phone_number_binding);
		
        // Not cancelable, so the user cannot dismiss it while the sign-up request runs; the worker
        // thread's result branches dismiss it, and onDestroy dismisses it as well.
        mProgress=ProgressDialog.createProgressDialog(this, 10L,null);
        mProgress.setCancelable(false);
        
        mDialog = new ViewWrapper(this,R.id.relativeLayout_ConfirmationDialog);
        mDialog.gone();
        
        // The picker is given this class name so it can start this screen again. This instance
        // finishes, so the chosen country reaches a new instance as an intent extra, which
        // initSpinner reads.
        findViewById(R.id.frameLayout_CountryName).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), CountryListViewActivity.class);
				intent.putExtra("caller_class_name", LoginPhoneNumberBindingActivity.class.getName());
				startActivity(intent);
				finish();
			}
		});
		
		// Only created here; it takes effect when onResume registers it, so the init methods run
		// after onResume rather than during onCreate.
		mUICallback = createUICallback();
	}

	
	private UICallback createUICallback()
	{
		UICallback callback = new UICallback()
		{
		
			@Override
			public void onReady(EWhereService service)
			{
				// Stored even when null, while the cancel button and the dialog OK thread call
				// mService.getStateMachine() and so need a service.
				mService = service;
				if (service != null) {
					// Runs before initDialog, so the SignUp that initDialog captures is whatever
					// getSignUp returns after the release.
					SignUpLoginManager.getInstance().releaseSignUp();
				}
				
				// Each onReady call runs all three init methods again, setting the listeners on
				// the same views anew.
				initSpinner();
				initDialog();
				initView();
			}
			
		};
		callback.setParent(this);

		return callback;
	}
    
	private void initSpinner() 
	{
		String[] ary = getResources().getStringArray(R.array.phone_code_list);
		String[] countries = new String[ary.length];
		String[] countriesCode = new String[ary.length];
		String[] countriesShortCode = new String[ary.length];
		String[] countriesCompare = new String[ary.length];
		
		// Country of the default locale, for example "GB", compared with each entry's fourth
		// field.
		String currentCountry = getSystemShortCountryCode();
		// Stays 0 when no entry matches, so the first entry in the list is shown; when several
		// entries match, the last one wins because the loop does not stop.
		int position = 0;
		for (int i = 0 ; i < ary.length ; i ++) {
			// each entry holds compare key, name, phone code and short country code, separated by '#'
			String[] data = ary[i].split("[#]");
			countriesCompare[i] = data[0];
			countries[i] = data[1];
			countriesCode[i] = data[2];
			countriesShortCode[i] = data[3];
			
			if (currentCountry != null && currentCountry.equals(countriesShortCode[i].toString())) {
				position = i;
			}
		}
		if (position != -1) {
			// Example: name "United Kingdom" with code "+44" shows "United Kingdom ( +44 )".
			String CountryCodeContent = countries[position] + " ( " + countriesCode[position]  + " )";
			((TextView)findViewById(R.id.textView_CountryName)).setText(CountryCodeContent);

			mCountryCode = countriesCode[position];
		}

		// A country from the picker replaces the locale choice, updating both the label and
		// mCountryCode from its "code" and "name" fields.
		if (getIntent() != null) {
			JSONParcelable country = getIntent().getParcelableExtra("country");
			if (country != null) {
				mCountryCode = country.optString("code");
				String CountryCodeContent = country.optString("name") + " ( " + country.optString("code") + " )";
				((TextView)findViewById(R.id.textView_CountryName)).setText(CountryCodeContent);
			}
		}
	}

	private void initView(){
        ViewUtils.setClickClearTextEvent(
          		(EditText) findViewById(R.id.editText_PhoneNumber),
          		(ImageButton) findViewById(R.id.imageButton_clearButton));
        
        final EditText ConfirmPwd = (EditText) findViewById(R.id.editText_PhoneNumber);
        ConfirmPwd.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On key-down, Enter only hides the keyboard, and returning true consumes the
				// event. Every other key, and key-up, returns false so normal handling goes on.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_ENTER:
							ToolUtils.hideKeyboardNotAlways(LoginPhoneNumberBindingActivity.this ,ConfirmPwd);
							return true;
					}
				}
				return false;
			}
		});
        
		ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the service's state machine back before returning to the email login
				// screen; overridePendingTransition(0, 0) after finish turns off the transition
				// animation.
				mService.getStateMachine().cancel();
				Intent intent = new Intent(getApplicationContext(), LoginEmailActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		});
		
		ImageButton verify = (ImageButton) findViewById(R.id.imageButton_verifyButton);
		verify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String countryCode = mCountryCode;
				String phone = getPhone();
				// Checks run in this order: network, country code, phone. The first failure shows
				// a toast and returns, so the overlay only opens when all three pass.
				if (!ToolUtils.isNetworkAvailable(LoginPhoneNumberBindingActivity.this)) {
					ToolUtils.makeTextToast(LoginPhoneNumberBindingActivity.this,getString(R.string.please_check_your_internet_connection_or_retry_later));
					return;
				}
				if (TextUtils.isEmpty(countryCode)) {
					ToolUtils.makeTextToast(LoginPhoneNumberBindingActivity.this,getString(R.string.please_enter_country_code));
					return;
				}
				if (TextUtils.isEmpty(phone)) {
					ToolUtils.makeTextToast(LoginPhoneNumberBindingActivity.this,getString(R.string.please_enter_phone_number));
					return;
				}
				
				// The dialog OK handler formats the raw field again with the same call, so the
				// number shown here and the number sent come from the same formatting.
				phone = ToolUtils.phoneNumberFormat(countryCode, phone);
				
				TextView phoneName = (TextView) mDialog.findViewById(R.id.textView_DialogPhoneNumber);
				// Example: code "+44" and number "7000" give "+44 7000", before the formatter is
				// applied.
				phoneName.setText(countryCode + " "+phone);
				mDialog.visible();
			}
		});
		
    }

	private void initDialog() {
		mDialog.setDispatchTocuhEvent(false);

		// Captured once when the overlay is wired; every later OK press sends through this same
		// instance.
		final SignUp signup = SignUpLoginManager.getInstance().getSignUp();
		
		mDialog.findViewById(R.id.button_DialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				mDialog.gone();
			}
		});

		mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				Log.d("into Dialog_OK");
				// Reads the field again instead of reusing the overlay text, and checks both
				// values again before sending.
				final String countryCode = mCountryCode;
				final String phone = ToolUtils.phoneNumberFormat(countryCode,getPhone());
				if (TextUtils.isEmpty(countryCode)) {
					ToolUtils.makeTextToast(LoginPhoneNumberBindingActivity.this,getString(R.string.please_enter_country_code));
					return;
				}
				if (TextUtils.isEmpty(phone)) {
					ToolUtils.makeTextToast(LoginPhoneNumberBindingActivity.this,getString(R.string.please_enter_phone_number));
					return;
				}
				
				// Shown before the thread starts; each result branch dismisses it.
				mProgress.show();
				// The network call runs off the UI thread. Success moves the state machine
				// forward, then opens the verification screen with this class name so its back
				// action can return here. Failure lets the SignUp's message helper show the error.
				new Thread(){
					public void run(){
						SignUpResponse response = signup.signup(countryCode , phone);
						if (response.isOK()) {
							mProgress.dismissProgress();
							mService.getStateMachine().next();
							
							Intent intent = new Intent(getApplicationContext(), LoginPhoneVerifcationActivity.class);
							intent.putExtra("caller_class_name", LoginPhoneNumberBindingActivity.class.getName());
							startActivity(intent);
							finish();
				        }else {
				        	mProgress.dismissProgress();
							signup.message().showFailForVerifcationSmsCode(LoginPhoneNumberBindingActivity.this, response);
				        }
					}
				}.start();
			}
		});
	}
	
	private String getSystemShortCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
    public String getPhone()
	{
		EditText text = (EditText)findViewById(R.id.editText_PhoneNumber);
		return text.getText().toString();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Cleared again in onPause, so the callback is registered only while this screen is in the
		// foreground.
		EWhereService.setCallback(this.mUICallback);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		EWhereService.setCallback(null);
	}
    

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the activity's window.
        mProgress.dismiss();
    }
}
