/*
 * Drives a confirmation overlay inside an existing view for two actions, logout and setup.
 * logout() or setup() stores the action and calls visible(), which fills the description and
 * button texts for that action on the view's thread and then shows the view. The positive button
 * reports the stored action to the registered Callback. The negative button, and a background
 * touch when isCancelable is true, hide the view. Visibility changes are posted to the view, so
 * they can be requested from any thread.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tw.com.valnevel.apps.ewhere.R;

public class DialogSettingView {
	public static final byte NONE = 0; // 沒有任何動作
	public static final byte SESSION_LOGOUT = 10; // session logout
	public static final byte SESSION_SETUP = 20; // session setup
	
	private View mView;
	private Context mContext;
	
	private TextView mDialogDescription;
	private Callback mCallback;
	
	private Button mDialogNegative;
	private Button mDialogPositive;
	
	/**
	 * Chooses the texts in initDialog and which callback the positive button fires. NONE leaves
	 * the texts unchanged and makes the positive button do nothing.
	 */
	private byte dialotAction = NONE;
	/**
	 * Returned from the touch listener. With true, touches on the overlay are consumed and don't
	 * reach views underneath.
	 */
	private boolean isDispatchTouchEvent = true;
	private boolean isCancelable = false;
	
	public interface Callback {
		public void onClickSessionLogout();
		public void onClickSessionSetup();
	}
	
	public DialogSettingView(Context context, View view) {
		mView = view;
		mContext = context;
		
		mDialogDescription = (TextView) mView.findViewById(R.id.textView_DialogDescription);
		mDialogNegative = (Button) mView.findViewById(R.id.button_dialogNegative);
		mDialogPositive = (Button) mView.findViewById(R.id.button_dialogPositive);
		
		mView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 觸碰背景事件
				if(isCancelable) {
					gone();
				}
				
				return isDispatchTouchEvent;
			}
		});
		
		// 確認按鈕, 依目前的動作呼叫 callback
		mView.findViewById(R.id.button_dialogPositive).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The positive button doesn't hide the overlay itself. Closing is left to the
				// callback or a later gone() call.
				switch(dialotAction) {
					case SESSION_LOGOUT:
						if(mCallback != null) {
							mCallback.onClickSessionLogout();
						}
						break;
						
					case SESSION_SETUP:
						if(mCallback != null) {
							mCallback.onClickSessionSetup();
						}
						break;
						
				
				}
			}
		});
		
		// 只關閉事件
		mView.findViewById(R.id.button_dialogNegative).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				gone();
			}
		});
	}
	
	public View getView() {
		return mView;
	}
	
	public void gone() {
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				mView.setVisibility(View.GONE);
			}
		});
	}
	
	public void visible() {
		mView.post(new Runnable() {
			
			@Override
			public void run() {
				// initDialog reads dialotAction when this runnable runs, so an action set after
				// visible() but before the post executes decides the texts.
				initDialog();
				mView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public boolean isShown() {
		return mView.isShown();
	}
	
	/**
	 * Changing the action while the dialog is shown doesn't refresh its texts until the next
	 * visible().
	 */
	public void setDialotAction(byte action) {
		dialotAction = action;
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
	}
	
	public void logout() {
		dialotAction = SESSION_LOGOUT;
		visible();
	}
	
	public void setup() {
		dialotAction = SESSION_SETUP;
		visible();
	}
	
	private void initDialog() {
		switch(dialotAction) {
			case SESSION_LOGOUT:
				mDialogDescription.setText(mContext.getString(R.string.are_you_sure_you_want_to_logout));
				mDialogNegative.setText(mContext.getString(R.string.cancel));
				mDialogPositive.setText(mContext.getString(R.string.logout));
				break;
			case SESSION_SETUP:
				mDialogDescription.setText(mContext.getString(R.string.password_and_email_hasnt_been_set_up_1));
				mDialogNegative.setText(mContext.getString(R.string.cancel));
				mDialogPositive.setText(mContext.getString(R.string.setup));
				break;
		}
	}
	
}
