/*
 * Runs the settings screen: profile name, phone, email and photo, the default navigation app, the
 * notification toggle, password and email setup, the policy pages and logout. onCreateView finds
 * the views and wires the handlers that need no service. All service-dependent work waits for the
 * UICallback's onReady, which stores the service, fills the navigation hint, refreshes the red dot
 * and builds the profile section. The callback is registered with EWhereService in onResume and
 * cleared in onPause, where the toggle is also written back to the "pref_notification" preference.
 * The fragment registers as the activity's key-down callback so that back closes an open setting
 * dialog first.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.common.usericon.activity.SelectUserImageActivity;
import com.common.usericon.activity.UserImageEditActivity;
import com.common.usericon.logical.UserIconCommand;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.ServiceQueue;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.settings.SetDefaultNaviAppActivity;
import tw.com.valnevel.apps.ewhere.util.CropCircleTransformation;
import tw.com.valnevel.apps.ewhere.util.DialogSettingView;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class SettingsFragment extends TrackedFragment implements FragmentBase<EWhereActivity> ,ActivityOnKeyDownCallback {

    /**
     * Static, so every instance of this fragment logs through the same logger.
     */
    protected static EZLog mLog = EZLog.newInstance(true);
    private Activity mActivity;
    private ToggleButton notifiBtn;
    private View mView;
    private UICallback mUICallback = null;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the media-store row that startCamera creates before the capture, so onActivityResult
     * can query the photo that was just taken.
     */
    private Uri uriMyImage;
    private String email = "";
    /**
     * Set by initProfile from the user's email. The logout button reads it to choose between the
     * logout and setup dialogs.
     */
    private boolean isSetting = false;
    /**
     * Null until onReady. initProfile creates it again on every call and binds it to one of two
     * dialog layouts.
     */
    private DialogSettingView mDialogSettingView;
    private View mLinearLayoutAccountContentNotSet, mFrameLayoutAccountSaftySectionNoSetEmail, mFrameLayoutNaviPreferencesSection;
    private TextView mTextViewAccountSaftyTitle, mTextViewAccountSaftyHint, mTextViewNaviPreferencesHint;
    /**
     * Null until the first onReady. The click handlers, onPause and onActivityResult check it
     * before they use the service.
     */
    private EWhereService mEWhereService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d("onCreate()");
        mActivity = getActivity();
        // While the progress dialog is up, back calls mUICallback.finish() and consumes the key.
        // Other keys are not consumed.
        mProgressDialog = new ProgressDialog(getActivity()){
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean result = false;
				if(keyCode == KeyEvent.KEYCODE_BACK){
					mUICallback.finish();
					result = true;
				}
				return result;
			}
        };
        mProgressDialog.setTimeOut(3, null);
		// 將此fragment設置給getMyParent()設定提供onKeyDown事件的callback
        getMyParent().setActivityOnKeyDownCallback(this);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Both registrations are cleared in onPause, so they must be set again each time the
    	// fragment comes back.
    	getMyParent().setActivityOnKeyDownCallback(this);
        EWhereService.setCallback(mUICallback);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Nothing is written before onReady has supplied the service, or when the service has no
    	// current user.
    	if(mEWhereService != null && mEWhereService.getCurrentUser()!=null){
            save(mEWhereService, notifiBtn.isChecked()); 
    	}
    	// Stops service events from reaching this fragment while it is paused.
    	EWhereService.setCallback(null);
    	// 移除fragment的callback
    	if(getMyParent() != null){
			getMyParent().setActivityOnKeyDownCallback(null);
    	}
    	//確保diaog不讓View洩漏出去
    	if (mDialogSettingView != null && mDialogSettingView.isShown()) {
			mDialogSettingView.gone();
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        mLog.d("into SettingsFragment onCreateView");
        mView = inflater.inflate(R.layout.setting, container, false);
        // initView looks up views through both its parameter and the mView field, so mView must be
        // assigned first.
        initView(mView);
        // The callback is created after the views exist because onReady and the share events write
        // into mView.
        mUICallback = createUICallback();
		return mView;
    }
    
	/**
	 * Shared by the change-password row and the safety row that shows when no email is set. Any
	 * exception from starting the activity is printed and dropped.
	 */
	private void gotoChangePassword() {
		try {
			// 變更密碼介面
			Intent intent = new Intent(getActivity(), ChangePasswordActivity.class); 
			intent.putExtra("caller_class_name", EWhereActivity.class.getName()); 
			startActivity(intent); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Wires only the handlers that need no service. Service-dependent wiring happens later in
	 * initViewEventWithService and initProfile.
	 */
	private void initView(View view) {
		mFrameLayoutNaviPreferencesSection = view.findViewById(R.id.frameLayout_navi_preferencesSection);
		mTextViewNaviPreferencesHint = (TextView) view.findViewById(R.id.textView_navi_preferences_Hint);
		
		mLinearLayoutAccountContentNotSet = view.findViewById(R.id.linearLayout_accountContent_NotSet);
		mFrameLayoutAccountSaftySectionNoSetEmail = view.findViewById(R.id.frameLayout_accountSaftySection_noSetEmail);
		mTextViewAccountSaftyTitle = (TextView) view.findViewById(R.id.textView_accountSaftyTitle);
		mTextViewAccountSaftyHint = (TextView) view.findViewById(R.id.textView_accountSaftyHint);
		// version
		TextView versionTextView = (TextView) mView.findViewById(R.id.textView_version);
        String version;
		try {
			// If the package lookup fails, the version text keeps whatever the layout set.
			version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
			versionTextView.setText(version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        // 開啟選單
        ViewGroup layout_actionbar = (ViewGroup)mView.findViewById(R.id.layout_actionbar);
		View relativeLayout_menu = layout_actionbar.findViewById(R.id.relativeLayout_menu);
		relativeLayout_menu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        getMyParent().openMenu();
			}
		});

		// nameLayout
		mView.findViewById(R.id.frameLayout_nameSection).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
	        	try {
					// Passes the current name as "old_name". If the user JSON has no "name", the
					// JSONException is printed and the activity is not started.
					JSONObject currentUser = mEWhereService.getCurrentUser();
					Intent intent = new Intent(getActivity(), ChangeUserNameActivity.class); 
					intent.putExtra("caller_class_name", EWhereActivity.class.getName()); 
					intent.putExtra("old_name", currentUser.getString("name"));
					startActivity(intent); 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// changePasswordLayout
		mView.findViewById(R.id.frameLayout_changePasswordSection).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				gotoChangePassword();
			}
		});
		mFrameLayoutAccountSaftySectionNoSetEmail.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				gotoChangePassword();
			}
		});
		
		// accountSaftyLayout
		mView.findViewById(R.id.frameLayout_accountSaftySection).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setup();
			}
		});

		// notification
		notifiBtn = (ToggleButton) mView.findViewById(R.id.toggleButton_settingToggleButton);
		
		// logoutButton
		Button logoutButton = (Button) mView.findViewById(R.id.button_logoutButton);
		logoutButton.setOnClickListener(mLogoutOnClickListener);
		
		
        //policyLayout
		mView.findViewById(R.id.frameLayout_policySection).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class); 
				intent.putExtra("caller_class_name", EWhereActivity.class.getName()); 
				Bundle bundle = new Bundle();
				bundle.putInt("name", R.string.privacy_policy);
				bundle.putString("url", Constants.getPrivcyUrl(mActivity));
				intent.putExtras(bundle);
				startActivity(intent); 
			}
        });
        
        
        
        //appPolicyLayout
		mView.findViewById(R.id.frameLayout_termSection).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class); 
				intent.putExtra("caller_class_name", EWhereActivity.class.getName()); 
				Bundle bundle = new Bundle();
				bundle.putInt("name", R.string.terms_of_use);
				bundle.putString("url", Constants.getTermsUrl(mActivity));
				intent.putExtras(bundle);
				startActivity(intent); 
			}
		});
	}

	/**
	 * Runs on every onReady. The hint shows the default app's display name when one is set,
	 * otherwise a prompt to choose one.
	 */
	private void initViewEventWithService(EWhereService service){
		if(service.getThirdPartyNaviManager().isDefaultNaviApp()){
			mTextViewNaviPreferencesHint.setText(service.getThirdPartyNaviManager().getDefaultNaviApp().getDisplayName());
		}else{
			mTextViewNaviPreferencesHint.setText(mActivity.getString(R.string.no_set_please_select_navi_app));
		}
		
		mFrameLayoutNaviPreferencesSection.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				changeToSetDefaultNaviActivity();
			}
		});
	}
	
	private void changeToSetDefaultNaviActivity(){
		Intent intent = new Intent(getActivity(), SetDefaultNaviAppActivity.class); 
		intent.putExtra("caller_class_name", EWhereActivity.class.getName()); 
		startActivity(intent);
	}
	
	/**
	 * onReady is the point where the service becomes usable. It stores the service, fills the
	 * navigation hint, clears any usertag filter, refreshes the red dot, and then rebuilds the
	 * profile section.
	 */
	private UICallback createUICallback(){
        UICallback callback = new UICallback(){
			@Override
			public void onReady(EWhereService service) {
				mLog.d("onReady ==>"+service);
				mEWhereService = service;
				
				initViewEventWithService(service);
				
				// The filter is cleared only when the parent reports it is not already empty.
				if(!getMyParent().isUsertagEmpty(service)){
					getMyParent().clearUsertagFilter(service);
				}
				showRedDot(true);
				//依登入、帳戶資料不同，個人、信箱...區塊需重新產生View
				try {
					// A failure while building the profile is only printed, so the rest of onReady
					// has already taken effect.
					initProfile(service, mView);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
			
			@Override
			public void onReceivedPlaceShare(long placeShareSid){
				// Both share events refresh the menu red dot and the parent's share count from the
				// store's unread total.
				mLog.d("收到使用者分享了景點，顯示紅點");
				showRedDot(true);
				getMyParent().showShareCount();
			}
			@Override
			public void onCompletedShares(){
				mLog.d("收到同步已分享景點完成，顯示紅點");
				showRedDot(true);
				getMyParent().showShareCount();
			}
        	
        };
        callback.setParent(mActivity);
        return callback;
	}

	/**
	 * Reads the unread received-share count from the store and always pushes it to the parent. The
	 * dot is shown only if isShow is true and the count is above zero, so a count of 0 hides it
	 * even for showRedDot(true). mEWhereService must already be set.
	 */
	public void showRedDot(boolean isShow) {
		int count = mEWhereService.getDBStoreManager().getEWhereStore().getReceivedsUnreadCount();
		getMyParent().setShareCount(count);
		View relativeLayoutMenu = ((ViewGroup)mView.findViewById(R.id.layout_actionbar)).findViewById(R.id.relativeLayout_menu);
		int visible = View.GONE;
		if(isShow && count>0){
			visible = View.VISIBLE;
		}
		relativeLayoutMenu.findViewById(R.id.imageView_redIndicator).setVisibility(visible);
	}
    
    private void initProfile(final EWhereService service, View v) {
		if(service != null && v != null){
			// phone
	        final TextView phone = (TextView) v.findViewById(R.id.textView_phone);
	        // Cleared first so an old number does not stay visible until the posted lookup runs.
	        phone.setText("");
	        // This is the default dialog. The branch with neither password nor email replaces it
	        // with the setup-safety layout.
	        mDialogSettingView = new DialogSettingView(getActivity(), v.findViewById(R.id.relativeLayout_DialogSettingView));
	        mDialogSettingView.setCallback(mDialogCallback);
	        // The new thread only posts back to the UI thread, so getCurrentUserPhone itself runs
	        // on the UI thread after the current work finishes.
	        new Thread(){
				public void run() {
			        mActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							String phone_num = service.getCurrentUserPhone();
					        // Both an empty value and the literal text "null" show as not set.
					        if(ToolUtils.isEmpty(phone_num) || "null".equals(phone_num.trim())){
					        	phone.setText(R.string.not_set);
							}else{
								phone.setText(phone_num);
							}
						}
			        });
				};
	        }.start();
	        
	        // email
			JSONObject currentUser = service.getCurrentUser();
	        mLog.v("currentUser==>"+currentUser);
	        TextView emailText = (TextView) v.findViewById(R.id.textView_email);
	        email = currentUser.optString("email");
	        // Only the literal text "null" counts as unset. optString returns an empty string for
	        // a missing key, and this line treats that as set.
	        isSetting = !email.equals("null");
	        if(isSetting){
	        	emailText.setText(email);
	        	
	        	v.findViewById(R.id.linearLayout_AccountSectionNotSet).setVisibility(View.GONE);
	        	v.findViewById(R.id.linearLayout_AccountSection).setVisibility(View.VISIBLE);
	        	v.findViewById(R.id.frameLayout_divider_changePW).setVisibility(View.VISIBLE);
			}else{
				v.findViewById(R.id.linearLayout_AccountSection).setVisibility(View.GONE);
				v.findViewById(R.id.linearLayout_AccountSectionNotSet).setVisibility(View.VISIBLE);
	        	v.findViewById(R.id.frameLayout_divider_changePW).setVisibility(View.GONE);
	        		
	        	// With no email, a user who has a password gets an extra row, a three-row
	        	// background and an email prompt. Without a password the extra row is hidden and
	        	// the title asks for account safety.
	        	if(service.isCurrentUserSetPassword()){
					// SET PASSWORD & NOT SET EMAIL
	    			mFrameLayoutAccountSaftySectionNoSetEmail.setVisibility(View.VISIBLE);
	    			mLinearLayoutAccountContentNotSet.setBackgroundResource(R.drawable.bg_setting_section_three_row);
	    			mTextViewAccountSaftyTitle.setText(R.string.email);
	    			mTextViewAccountSaftyHint.setText(R.string.settings_account_mailbox);
				}else{
					// NOT SET PASSWORD & NOT SET EMAIL
	    			mFrameLayoutAccountSaftySectionNoSetEmail.setVisibility(View.GONE);
	    			mLinearLayoutAccountContentNotSet.setBackgroundResource(R.drawable.bg_setting_section_two_row);
	    			mTextViewAccountSaftyTitle.setText(R.string.account_safty);
	    			mTextViewAccountSaftyHint.setText(R.string.password_and_email_hasnt_been_set_up);
			        // The logout button uses this layout through mDialogSettingView.setup() when
			        // neither email nor password is set.
			        mDialogSettingView = new DialogSettingView(getActivity(), v.findViewById(R.id.relativeLayout_SetupSaftyDialog));
			        mDialogSettingView.setCallback(mDialogCallback);
				}
	        }
	        
	        // name
	        TextView name = (TextView) v.findViewById(R.id.textView_name);
			ImageView icon = (ImageView) v.findViewById(R.id.imageView_profileImage);
			String prefIcon = currentUser.optString("icon");
			// sync icon
			Bundle bundle = getArguments();
			boolean isReloadHeadIcon = false;
			boolean isShowCompleted = false;
			mLog.d("bundle  >>> "+bundle);
			if(bundle != null){
	        	isReloadHeadIcon = bundle.getBoolean("is_upload_icon", false);
	        	bundle.remove("is_upload_icon");
	        	
	        	isShowCompleted = bundle.getBoolean("isSuccess", false);
	        	bundle.remove("isSuccess");
			}
			
			if(isShowCompleted && mActivity != null){
				LayoutInflater inflater = mActivity.getLayoutInflater();
				View view = inflater.inflate(R.layout.dialog_setup_notify, null, false); 
				ToolUtils.showViewToast(mActivity, view, 0);
			}
			
			final Activity activity = getActivity();
			// The order of these items must match the switch in getMutiItemDialog: index 0 opens
			// the camera and index 1 opens the picker.
			final String items[]={getString(R.string.camera),getString(R.string.select_image)};
			final AlertDialog mutiItemDialog = getMutiItemDialog(items, activity);
			// The icon is loaded, with a 1000 ms delay, and made clickable only when the user has
			// an icon string. The photo frame below is always clickable.
			if (!TextUtils.isEmpty(prefIcon)) {
				deleyShowIcon(1000, icon, prefIcon, isReloadHeadIcon);
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mutiItemDialog.show();
					}
				});
			}
			mView.findViewById(R.id.frameLayout_userImage).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mutiItemDialog.show();
				}
			});
			
	        name.setText(currentUser.optString("name"));
	        // Posted so setChecked runs on the toggle's UI queue. If the preference has never been
	        // saved, the toggle reads as enabled.
	        notifiBtn.post(new Runnable() {
				@Override
				public void run() {
				    boolean notifiEnable = service.getSharedPreferences().getBoolean("pref_notification", true);
				    mLog.d("into notifiEnable=>" + notifiEnable);
				    notifiBtn.setChecked(notifiEnable);
				}
	        });
        	
		}
    }
    
    /**
     * Thread.sleep takes milliseconds, so the 1000 passed by initProfile waits one second before
     * loading. The random UUID signature gives each load a new cache key, so Glide fetches the
     * image again instead of reusing a cached result for the same URL.
     */
    private void deleyShowIcon(final long delaySec, final ImageView icon, final String prefIcon, final boolean isSync){
    	new Thread(){ 
    		@Override 
    		public void run() { 
    			try { 
    				Thread.sleep(delaySec); 
    			} catch (InterruptedException e) { 
    				e.printStackTrace(); 
    			} 
    			Activity activity = getActivity();
					// Skips the load if the fragment is no longer attached when the delay ends.
					if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Glide.with(getActivity())
									.load(prefIcon)
									.asBitmap()
									.diskCacheStrategy(DiskCacheStrategy.ALL)
								    .signature(new StringSignature(UUID.randomUUID().toString()))
									.transform(new CropCircleTransformation(getActivity()))
									.fallback(R.drawable.icon_user_image_default)
									.placeholder(R.drawable.icon_user_image_default)
									.into(icon);
						}
					});
    			}
    		} 
       }.start();
    }
    
    /**
     * commit() writes synchronously, so the value is stored by the time onPause returns.
     */
    private void save(EWhereService service, boolean isChecked) {
		if (service != null) {
			service.getSharedPreferences().edit()
				.putBoolean("pref_notification", 
							isChecked)
				.commit();
		}
	}
	
	/**
	 * Without a network it only shows a toast. Otherwise it shows progress and queues the logout
	 * on ServiceQueue. On success it opens LoginActivity, reordered to the front, and finishes the
	 * host. Progress is dismissed whether or not the logout succeeds.
	 */
	private void logout() {
		final Activity activity = getActivity();
		if(activity != null && mEWhereService!=null){
        	if(!ToolUtils.isNetworkAvailable(activity)){
        		ToolUtils.makeTextToast(activity, getString(R.string.please_check_your_internet_connection_or_retry_later));
        	}else{
		       	mProgressDialog.showProgress();
        		ServiceQueue.getInstance().putOnStartCommand(new Runnable(){
        			@Override
        			public void run() {
			            if(mEWhereService.logoutHandler(true)){
			            	Intent intent = new Intent();
			            	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			            	// 登入介面
			            	intent.setClass(activity, LoginActivity.class);
			            	activity.startActivity(intent);
			            	activity.finish();
			            }
			            mProgressDialog.dismissProgress();
        			}
	        	});
        	}
        }
	}
	
	/**
	 * A user with a password goes to the screen for both password and mail. Otherwise the user
	 * goes to the mail-only screen.
	 */
	private void setup() {
		if(mEWhereService == null){
			return;
		}
		Intent intent = null;
		if(mEWhereService.isCurrentUserSetPassword()){
			intent = new Intent(getActivity(), SettingSafetyPasswordAndMailActivity.class); 
		}else{
			intent = new Intent(getActivity(), SettingSafetyMailActivity.class); 
		}
		intent.putExtra("caller_class_name", EWhereActivity.class.getName()); 
		startActivity(intent); 
	}
	

	/**
	 * The cast assumes the fragment is hosted by EWhereActivity. It returns null while the
	 * fragment is detached.
	 */
	@Override
	public EWhereActivity getMyParent() {
		return (EWhereActivity)getActivity();
	}
	
	@Override
	public void close() {
		
	}
	
	/**
	 * Makes the settings content unclickable, then opens the logout dialog when an email or a
	 * password exists. With neither set, it opens the setup dialog instead.
	 */
	private View.OnClickListener mLogoutOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(mEWhereService == null){
				return;
			}
			mView.findViewById(R.id.linearLayout_settingContent).setClickable(false);
			if(isSetting){//有設定email
				mDialogSettingView.logout();
			}else{//沒設定email
				if(mEWhereService.isCurrentUserSetPassword()){//有設定集中密碼
					mDialogSettingView.logout();
				}else{//沒設定集中密碼
					mDialogSettingView.setup();
				}
			}
		}
	};

	/**
	 * Each choice hides the dialog if it is showing, then runs logout or setup on a new thread.
	 */
	private DialogSettingView.Callback mDialogCallback = new DialogSettingView.Callback() {
		@Override
		public void onClickSessionLogout() {
			new Thread(){
				public void run() {
					if(mDialogSettingView.isShown()){
						mDialogSettingView.gone();
					}
					logout();
				}
			}.start();
		}
		
		@Override
		public void onClickSessionSetup() {
			new Thread(){
				public void run() {
					if(mDialogSettingView.isShown()){
						mDialogSettingView.gone();
					}
					setup();
				}
			}.start();
		}
		
	};
    
	/**
	 * Maps the chosen index to an action. Any index other than 0 or 1 does nothing.
	 */
	private AlertDialog getMutiItemDialog(final String[] items, final Activity activity){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
	    builder.setTitle(R.string.choose_a_photo_from); 
	    builder.setItems(items,  
	      new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int which) { 
	        	mLog.d("into you choose way=["+items[which]+"],which=["+which+"]");
		        switch (which) {
				case 0:
					startCamera();
					break;
				case 1:
					selectImage(activity);
					break;
				default:
					break;
				}
	        } 
	      });
		
		return builder.create(); 
	}

	private void startCamera(){
    	// Inserts an empty row into external images to get a URI for the camera to write to. That
    	// URI is kept for onActivityResult.
    	uriMyImage = mEWhereService.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,new ContentValues());
    	 
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriMyImage); 
		startActivityForResult(intent, UserIconCommand.TAKE_PICTURE);
    }
	
    /**
     * Finishes the host activity after starting the picker, so the picker returns to the app
     * without going back to this screen.
     */
    private void selectImage(Activity activity){
    	Intent intent = new Intent().setClass(activity, SelectUserImageActivity.class);
    	intent.putExtra("caller_class_name_id", EWhereActivity.class.getName()); 
    	startActivity(intent);
    	activity.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        mLog.d("into SettingFragment onActivityResult requestCode="+requestCode+" | resultCode="+resultCode+" | Intent="+data);
        
        // Results that arrive before onReady has supplied the service are ignored.
        if(mEWhereService != null){
            
	        if (requestCode == UserIconCommand.TAKE_PICTURE) {
	            // 檢查用戶是否取消或成功取得拍照的圖片
	        	if (resultCode == Activity.RESULT_OK) {
	                mLog.d("into TalkFragmentTabsActivity onActivityResult data=["+data+"]");
	    			Activity activity = getActivity();
	                // This queries the row that startCamera inserted for the photo just taken.
	                // Column 0 is the file path and column 1 is _id,
	                // following filePathColumn.
	                Uri selectedImage = uriMyImage;   
	                String[] filePathColumn = {MediaStore.Images.Media.DATA,MediaStore.Images.Media._ID};      
	                Cursor cursor = activity.getContentResolver().
	                               query(selectedImage,filePathColumn,null,null,null);
	                
	                if(cursor != null){
	                	if(cursor.getCount()>0){
		        			// Cursor to get image uri to display
		                    //將指標移到最新的位置
		        			cursor.moveToPosition(cursor.getCount()-1);
		                    mLog.d("into TalkFragmentTabsActivity cursor.getString OID=("+cursor.getString(1)+")="+cursor.getString(0));
		    		        JSONObject imageData = new JSONObject();
		    				try {
		    					// The _id and file path are wrapped in a JSONParcelable as
		    					// "image_data" for the edit screen. The host activity is then
		    					// finished.
		    					imageData.put("_id", cursor.getLong(1));
		    					imageData.put("imageMember.path", cursor.getString(0));
		    				} catch (JSONException e) {
		    					e.printStackTrace();
		    				}
							Intent intent = new Intent().setClass(activity, UserImageEditActivity.class);
							intent.putExtra("caller_class_name_id", EWhereActivity.class.getName()); 
							JSONParcelable obj2 = new JSONParcelable(imageData);
							intent.putExtra("image_data", obj2);
				        	startActivity(intent);
				        	getActivity().finish();
	                	}else{
	                		mLog.d("into UserImageChooseActivity onActivityResult TAKE_PICTURE cursor<=0");
	                	}
	                    cursor.close();
		            }
	            
	        	} else if (resultCode == Activity.RESULT_CANCELED) {
	        		mLog.d("into RESULT_CANCELED deleteAlbumPhotoWhenLengthZero");
	            	deleteAlbumPhotoWhenLengthZero();
	            }else{
	        		mLog.d("into else deleteAlbumPhotoWhenLengthZero");
	        		deleteAlbumPhotoWhenLengthZero();
	        	}
	        }
        }
    }
    
    /**
     * Runs ToolUtils.deleteAlbumPhotoWhenLengthZero on a new thread so it does not block the UI
     * thread.
     */
    public void deleteAlbumPhotoWhenLengthZero(){
    	new Thread(){
    		@Override
    		public void run() {
    			ToolUtils.deleteAlbumPhotoWhenLengthZero(getActivity());
    		}
    	}.start();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
		// Closes the progress dialog when the fragment is destroyed.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
    }

	/**
	 * Returns true, consuming the key, only when a setting dialog was showing and has been hidden.
	 * Otherwise the activity handles the key itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if(mDialogSettingView != null && mDialogSettingView.isShown()){
			mDialogSettingView.gone();
			result = true;
		}
		return result;
	}
}
