/*
 * Lets the user change the account password from three fields (current, new, confirm).
 * changePassword checks them locally and flags bad fields in red on an in-layout alert overlay. It
 * then calls the user-update web API through EWhereService on a worker thread. The service arrives
 * through the UI callback, which is registered only while the screen is resumed. The outcome is
 * kept in isSuccess and msg. backToFront hands isSuccess to EWhereActivity for SettingsFragment.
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

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;

public class ChangePasswordActivity extends TrackedActivity{
	protected static EZLog mLog = EZLog.newInstance(true);
	
	private UICallback mUICallback = null;
	private EWhereService mEWhereService = null;
	/**
	 * Index 0 is the current password, 1 the new one and 2 the confirmation; showErrorText and
	 * changePassword both depend on this order.
	 */
	private EditTextWrapper editObject[] = new EditTextWrapper[3];
	private ProgressDialog mProgress;
	Context mContext;
	/**
	 * Written by the worker thread in changePassword and passed on by backToFront as "isSuccess".
	 */
	boolean isSuccess = false;
	private Response mResponse;
	/**
	 * Error text set by updatePassword and shown by changePassword on the UI thread; it stays null
	 * when only a toast should appear.
	 */
	private String msg;
	   @Override
	    public void onCreate(Bundle savedInstanceState)  {
	        super.onCreate(savedInstanceState);
	        mContext = this;
	        
	        
	        setContentView(R.layout.change_password);
	        
	        // Created before initView so changePassword can always show it.
	        mProgress = ProgressDialog.createProgressDialog(this, 10, null);
	        mProgress.setCancelable(false);

	        initView();
	        
	        mUICallback = createUICallback();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        EWhereService.setCallback(mUICallback);
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        EWhereService.setCallback(null);
	    }

	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Dismissing here keeps the dialog from outliving the activity if it is destroyed
	        // while a request is running.
	        mProgress.dismiss();
	    }

	    private UICallback createUICallback() {
	        UICallback callback = new UICallback() {
	            @Override
	            public void onReady(EWhereService service) {
	                mLog.d("onReady ==>" + service);
	                mEWhereService = service;
	            }
	        };
	        callback.setParent(this);
	        return callback;
	    }

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean result = false;
			
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back is consumed, the keyboard is hidden and the user is sent to settings
				// instead of the default back behavior.
				result = true;
				editObject[0].hideKeyboardNotAlways();
				backToFront();
				
			}
			
			return result;
		}
		
		public void initView(){
	       View layoutActionBar = findViewById(R.id.relativeLayout_navBar);

	        TextView title_textview = (TextView) layoutActionBar.findViewById(R.id.textView_title);
	        title_textview.setText(R.string.change_passwd);
	        View backBtn = layoutActionBar.findViewById(R.id.relativeLayout_back);
	        backBtn.setOnClickListener(new View.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
	  		 		editObject[0].hideKeyboardNotAlways();
	   				backToFront();
	  			}
	  		});
	        
	        Button changeBtn = (Button) findViewById(R.id.button_changeButton);
	        changeBtn.setOnClickListener(new View.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
	  				editObject[0].hideKeyboardNotAlways();
	  				// Passes whatever service onReady stored; before onReady this is null.
	  				changePassword(mEWhereService);
	  			}
	  		});
	        
	        Button reConfirmBtn = (Button) findViewById(R.id.button_DialogOk);
	        reConfirmBtn.setOnClickListener(new View.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
	  				findViewById(R.id.relativeLayout_Alert).setVisibility(View.GONE);
	  			}
	  		});
	        
	        // An empty listener makes the overlay clickable, so taps on it are absorbed instead of
	        // reaching the form behind it.
	        findViewById(R.id.relativeLayout_Alert).setOnClickListener(new View.OnClickListener() {
	  			@Override
	  			public void onClick(View v) {
	  			}
	  		});
	        
	    	editObject[0] = new EditTextWrapper((EditText) findViewById(R.id.editText_currentPassword));
	    	editObject[1] = new EditTextWrapper((EditText) findViewById(R.id.editText_newPassword));
	    	editObject[2] = new EditTextWrapper((EditText) findViewById(R.id.editText_confirmPassword));

	    	// set text_box and btn_clear with clear function
	        editObject[0].setClickClearButton(findViewById(R.id.imageButton_clearButton1));
	        editObject[1].setClickClearButton(findViewById(R.id.imageButton_clearButton2));
	        editObject[2].setClickClearButton(findViewById(R.id.imageButton_clearButton3));
		}
		
	    /**
	     * Restores the normal background on all three fields before a new round of checks.
	     */
	    private void resetAllErrorText(){
			for(EditTextWrapper wrapper: editObject){
				wrapper.setBackgroundResource(R.drawable.edittext_poi_edit);
			}
		}
		
		/**
		 * Indexes 3 and up are ignored so callers cannot run past the array.
		 */
		private void showErrorText(int editNum){
			if(editNum<3){
				editObject[editNum].setBackgroundResource(R.drawable.editbox_middle_setting_error);
			}
		}		
	    
		/**
		 * Every field, including the current password, must be 6 to 20 chars and pass
		 * isValidPassword, e.g. a 5-char entry is flagged red and the format alert is shown. Only
		 * then are the new and confirm fields compared, and only when both checks pass is the
		 * request sent.
		 */
		public void changePassword(EWhereService service) {
			resetAllErrorText();
			
			boolean isShowErrorAlert = false;
			int i = 0;
			for(EditTextWrapper edit: editObject){
				int len = edit.getTextLength();
				if(len<6||len>20||!ToolUtils.isValidPassword(edit.getText())){
					isShowErrorAlert = true;
					showErrorText(i);
				}
				i++;
			}
			
			
			if(isShowErrorAlert){
				showErrorAlert(getString(R.string.password_does_not_match_format));
			}else if(!TextUtils.equals(editObject[1].getText(), editObject[2].getText())){
				showErrorAlert(getString(R.string.new_passwd_not_match));
				showErrorText(1);
				showErrorText(2);
			}else{
		        mProgress.show();
				// The request runs off the UI thread. On success it goes straight back to
				// settings; on failure a non-empty msg is shown through runOnUiThread.
				new Thread() {
					public void run() {
						isSuccess = updatePassword(editObject[1].getText(), editObject[0].getText());
						if(isSuccess){
							backToFront();
						}else{
							runOnUiThread(new Runnable() {
								public void run() {
									if(!ToolUtils.isEmpty(msg))
										showErrorAlert(msg);
								}
							});
						}
						mProgress.dismiss();
					}
				}.start();
			}
	    }
		
		/**
		 * Status 200 returns true. A 400 sets the incorrect-password message and marks the
		 * current-password field. Other codes show a toast built from the code and response body
		 * and leave msg null. A null response sets a connectivity message. All non-200 paths
		 * return false.
		 */
		public boolean updatePassword(String new_password, String old_password) {
			Response res = mEWhereService.getWebAPIManager().getEleaDriveWebAPI().getUser20()
					.userUpdateViaValnevelOauthClient(null, null, new_password, old_password, null);
			mResponse = res;
			msg = null;
			
			if (res != null && res.getCode() == 200) {
				return true;					
			} else {
				if (res != null){
					if (res.getCode() == 400){
						msg = getString(R.string.incorrect_passwd);
						runOnUiThread(new Runnable() {
							public void run() {
								resetAllErrorText();
								showErrorText(0);
							}
						});
					}else{			
						String m = getString(R.string.unexpected_failure_error_code) + " " + ToolUtils.getUnexpectedError(res.getCode(), res.getBody2JSONObject());
						ToolUtils.makeTextToast(this, m );
					}
				}else{
					msg = getString(R.string.please_check_your_internet_connection_or_retry_later);
				}
				return false;
			}

		}
		
		/**
		 * Hides the keyboard first so the overlay is not covered, then shows it with the given
		 * text.
		 */
		public void showErrorAlert(String string){
	    	editObject[0].hideKeyboardNotAlways();
	    	
	        ((TextView) findViewById(R.id.textView_DialogDescription)).setText(string);
	        findViewById(R.id.relativeLayout_Alert).setVisibility(View.VISIBLE);

		}

		
		/**
		 * Both branches target EWhereActivity; the caller name only matters because an unknown
		 * name throws ClassNotFoundException, which is logged and leaves this screen open.
		 */
		private void backToFront() {
			String className = getIntent().getStringExtra("caller_class_name");
			try {
				
				Class<?> cls = Class.forName(className);
				Intent intent = null;
				if(cls.equals(EWhereActivity.class)){
					intent = new Intent().setClass(getApplicationContext(), cls);
				}else{
					intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
				}
				

				// SettingsFragment is opened with a bundle carrying isSuccess so it can react to
				// the result.
				intent.putExtra("init_fragment", SettingsFragment.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle boundle = new Bundle();
				boundle.putBoolean("isSuccess", isSuccess);
				intent.putExtra("init_fragment_bundle", boundle);
				startActivity(intent);
				finish();
				// Passing 0 and 0 turns off the switch animation.
				overridePendingTransition(0,0);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}		

		/**
		 * Wraps one EditText so the form code can treat all three fields the same way through
		 * editObject.
		 */
		class EditTextWrapper {

			private EditText mEditText;
			
			EditTextWrapper(EditText edit) {
				mEditText = edit;
			}
			
			public void setClickClearButton(View btn) {
				ViewUtils.setClickClearTextEvent(mEditText, btn);
			}
			
			public void hideKeyboardNotAlways() {
				ToolUtils.hideKeyboardNotAlways(mContext, mEditText);
			}
			
			public void setBackgroundResource(int resid) {
				mEditText.setBackgroundResource(resid);
			}
			
			public String getText() {
				return mEditText.getText().toString();
			}
			
			public boolean isEmpty() {
				return TextUtils.isEmpty(getText());
			}
			
			public int getTextLength() {
				return getText().length();
			}
		}
}
