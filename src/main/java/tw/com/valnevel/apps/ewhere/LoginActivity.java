/*
 * Start screen with login and register buttons; each one tells the service's state machine to sign
 * in or sign up, opens the matching phone-number screen and finishes this activity. The service
 * reference arrives through the UICallback's onReady, and the callback is registered with the
 * service in onResume and removed in onPause.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.signup.PhoneNumberActivity;
import tw.com.valnevel.util.EZLog;

public class LoginActivity extends TrackedActivity {

	protected static EZLog mLog = EZLog.newInstance(true);
	private EWhereService mEWhereService;
	private UICallback	mUICallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		mUICallback = createUICallback();
	}



	@Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it instead of the launching one.
        setIntent(intent);
     }	
	
	private void initView(){
		Button loginBtn = (Button) findViewById(R.id.button_mainLogin);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mEWhereService is set only in onReady, so a tap before that call dereferences
				// null.
				mEWhereService.getStateMachine().signIn();
				Intent intent = new Intent(getApplicationContext(), LoginPhoneNumberActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack.
				finish();
			}
		});
		
		Button registerBtn = (Button) findViewById(R.id.button_mainRegister);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEWhereService.getStateMachine().signUp();
				Intent intent = new Intent(getApplicationContext(), PhoneNumberActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	private UICallback createUICallback() {
		final UICallback callback = new UICallback(){
			@Override
			public void onReady(EWhereService ewhere) {
				mLog.d("onReady ==>" + ewhere);
				mEWhereService =ewhere;
				// The state machine is reset every time the service reports ready.
				mEWhereService.getStateMachine().reset();
			}	
		};
		callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
		callback.setParent(this);
		return callback;
	}	

	@Override
	public void onResume() {
		super.onResume();
		mLog.d("onResume");
		EWhereService.setCallback(mUICallback);
	}
	
 	@Override
 	protected void onPause(){
 		super.onPause();
 		mLog.d("onPause");
 		// From pause until the next resume no callback is registered with the service.
 		EWhereService.setCallback(null);
 	}	

 	@Override
 	protected void onDestroy(){
 		super.onDestroy();
 	}

}
