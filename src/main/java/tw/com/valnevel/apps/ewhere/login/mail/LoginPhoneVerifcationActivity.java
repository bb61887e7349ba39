/*
 * Shows the phone number being verified, counts down the SMS wait, and sends the entered code to
 * finish sign-up. A CountDownTimer started at 600 seconds in onCreate reports ticks through
 * onChange and the end of time through timeOut. This activity is its listener only between
 * onResume and onPause; meanwhile mPausedListener records a timeout in mTimeOutPending, and
 * onResume replays it. On timeout the countdown is hidden and Resend appears, which sends the
 * number again and restarts the timer. A verified code opens the completion overlay, which leads
 * to EWhereActivity.
 */
package tw.com.valnevel.apps.ewhere.login.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signup.CountDownTimer;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class LoginPhoneVerifcationActivity extends TrackedActivity   implements CountDownTimer.Listener
{
	private static EZLog Log = EZLog.newInstance(true);

	private EWhereService mService =null;
	private UICallback mUICallback =null;

    private ProgressDialog	mProgress;

    private ViewWrapper mDialog;
	private ViewWrapper mDialogCompleted;
	
    private CountDownTimer mCountDownTimer;
    
    /**
     * Marked volatile because onChange and timeOut hand their UI work to runOnUiThread, which
     * suggests the timer may call back off the UI thread, while onResume reads and clears this
     * flag on the UI thread.
     */
    private volatile boolean mTimeOutPending = false;
    
    // Stands in for this activity while it is paused, so a timeOut is kept until onResume.
    private final CountDownTimer.Listener mPausedListener = new CountDownTimer.Listener() {
		@Override
		public void timeOut() {
			mTimeOutPending = true;
		}

		// Ticks are dropped while paused; the first tick after onResume refreshes the label.
		@Override
		public void onChange(long sec) {
		}
	};
    

	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_email_phone_verifcation_code);

		mDialog = new ViewWrapper(this,R.id.relativeLayout_GoBackDialog);
		mDialogCompleted = new ViewWrapper(this,R.id.relativeLayout_CompletedDialog);
		mDialog.gone();
		mDialogCompleted.gone();
		
        mProgress=ProgressDialog.createProgressDialog(this, 10L,null);
        mProgress.setCancelable(false);
        
		mCountDownTimer = new CountDownTimer();
        
		// Left blank until onReady fills it from the SignUp.
		setPhoneNumber("");
        initDialog();
        
        // Fills the label with the full 600 seconds before the first tick arrives.
        setSmsTimerText(600L);
        mCountDownTimer.startTimer(600);
        
		mUICallback = createUICallback();
	}
	
	private UICallback createUICallback()
	{
		UICallback callback = new UICallback()
		{
		
			@Override
			public void onReady(EWhereService service) {
				// Unlike the binding screen, a null service is not stored and no views are wired,
				// so the buttons keep no listeners until a non-null service arrives.
				if (service != null) {
					mService = service;
					initView();
				}
			}
			
		};
		callback.setParent(this);

		return callback;
	}
	
	private void initDialog(){
		mDialog.setDispatchTocuhEvent(false);
		
		mDialog.findViewById(R.id.button_DialogNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.gone();
			}
		});
		
		mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		
		mDialogCompleted.setDispatchTocuhEvent(false);
		mDialogCompleted.findViewById(R.id.button_DialogConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming completion opens the main activity and finishes this one.
				Intent intent = new Intent(getApplicationContext(), EWhereActivity.class);
				startActivity(intent);
				finish();
			}
		});
		
		
	}

	private void initView()
    {
        ViewUtils.setClickClearTextEvent(
          		(EditText) findViewById(R.id.editText_VerifyCode),
          		(ImageButton) findViewById(R.id.imageButton_clearButton));
        
        // Fetched once. Both the resend and the verify threads use it, and the number shown comes
        // from it rather than from the binding screen's fields.
        final SignUp signUp = SignUpLoginManager.getInstance().getSignUp();
        // Example: country code "+44" and number "7000" give "+44 7000", as on the binding
        // screen.
        final String phone = signUp.getCountryCode() + " " + signUp.getPhoneNumber();
        Log.d("into phone=["+phone+"]" );
        setPhoneNumber(phone);
        
    	final EditText VerifyCode = (EditText) findViewById(R.id.editText_VerifyCode);
    	VerifyCode.setOnKeyListener(new View.OnKeyListener() {
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			if (event.getAction() == KeyEvent.ACTION_DOWN) {
    				switch (keyCode) {
    				case KeyEvent.KEYCODE_ENTER:
    					ToolUtils.hideKeyboardNotAlways(LoginPhoneVerifcationActivity.this ,VerifyCode);
    					return true;
    				}
    			}
    			return false;
    		}
    	});
		
		((Button) findViewById(R.id.button_ResendButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Resend makes the same signup call as the binding screen, using the stored code
				// and number. On success, the UI thread shows the countdown and hides Resend, and
				// the timer restarts at 600. On failure the error is shown and Resend stays
				// visible.
				mProgress.show();
				new Thread(){
					public void run(){
						String countryCode = signUp.getCountryCode();
						String phone = signUp.getPhoneNumber();
						SignUpResponse response = signUp.signup(countryCode , phone);
						if (response.isOK()) {
							mProgress.dismissProgress();
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((TextView) findViewById(R.id.textView_CountingBackCount)).setVisibility(View.VISIBLE);
									((Button) findViewById(R.id.button_ResendButton)).setVisibility(View.GONE);
								}
							});
			
							mCountDownTimer.startTimer(600);
							
				        }else {
				        	
				        	mProgress.dismissProgress();
							signUp.message().showFailForVerifcationSmsCode(LoginPhoneVerifcationActivity.this, response);
				        }
					}}.start();
			}
		});

		// Only opens the go-back overlay; back() runs when its OK button is pressed.
		ImageButton cancel = (ImageButton) findViewById(R.id.imagebutton_BottomCancelButton);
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
					public void run() {
						// The entered code goes through signupToken. On success the timer is
						// stopped before the completion overlay appears, so no later timeOut
						// brings back Resend.
						final String smsToken = getSMS();
						SignUpResponse response = signUp.signupToken(smsToken);
						if (response.isOK()) {
								mCountDownTimer.stopoTimer();
								mProgress.dismissProgress();
								mDialogCompleted.visible();
						}else {
		        			mProgress.dismissProgress();
			        		signUp.message().showFailForVerifcationSmsCode(LoginPhoneVerifcationActivity.this, response);
						}
					}
				}.start();
			}
		});
	
	
	}
	

	public String getSMS()
	{
		EditText text = (EditText) findViewById(R.id.editText_VerifyCode);
		return text.getText().toString();
	}

	private void setPhoneNumber(String phoneNumber)
	{
		((TextView) findViewById(R.id.textView_PhoneNumber)).setText(phoneNumber);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reattaches this activity as the listener and replays a timeout missed while paused,
		// exactly once, so Resend appears even if time ran out in the background.
		mCountDownTimer.setListener(this);
		if (mTimeOutPending) {
			mTimeOutPending = false;
			timeOut();
		}
		EWhereService.setCallback(this.mUICallback);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Swapped for mPausedListener rather than cleared, so a timeout during the pause is
		// recorded instead of lost.
		mCountDownTimer.setListener(mPausedListener);
		EWhereService.setCallback(null);
	}
	

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		mCountDownTimer.setListener(null);
		mCountDownTimer.stopoTimer();
        mProgress.dismiss();
	}
	
	@Override
	public void timeOut() {
		// Posted to the UI thread because it changes view visibility.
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
		// The seconds fill the placeholder in the your_sms_should_arrive_in_seconds string; for
		// example, 45 puts 45 into that message.
		String msg = String.format(getString(R.string.your_sms_should_arrive_in_seconds), sec);
		countdown.setText(msg);
	}

	// ---------------------------------- UI action ------------------------------------------
	
	public void back()
	{
		// Moves the service's state machine back, then starts the activity named by the
		// caller_class_name extra, which the binding screen sets to its own class. The transition
		// animation is turned off.
		mService.getStateMachine().cancel();
		String className = getIntent().getStringExtra("caller_class_name");
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), className);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

}
