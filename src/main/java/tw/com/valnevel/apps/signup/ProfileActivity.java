/*
 * Collects a nickname and an optional profile picture as a later sign-up step. As on the phone
 * screen, a UICallback registered in onResume and cleared in onPause delivers the service to
 * onReady, which reads the "imageMember.path" extra into userIcon and wires the views. A photo
 * comes either from the camera, whose output URI is kept in uriMyImage across instance-state
 * saves, or from a picker activity; a captured photo is handed on to an edit activity. Next stores
 * the name and icon on the shared SignUp, finishes the state machine and opens
 * AccountSafetyMailActivity. Cancel shows an overlay that can restart at the phone-number screen.
 */
package tw.com.valnevel.apps.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.common.usericon.activity.SignUpSelectUserImageActivity;
import com.common.usericon.activity.SignUpUserImageEditActivity;
import com.common.usericon.logical.UserIconCommand;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.CropCircleTransformation;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ToolUtils;

public class ProfileActivity extends TrackedActivity {

	private static EZLog Log = EZLog.newInstance(true);
	
	private EWhereService mService = null;
	private UICallback    mUICallback = null;
	private ViewWrapper   mDialog;
	
	/**
	 * MediaStore row the camera writes into. It is saved in onSaveInstanceState and restored in
	 * onCreate, because the activity may be recreated while the camera app is in front.
	 */
	Uri uriMyImage;
	
	String DEFAULT_STRING_EMPTY = "";
	String strImage = DEFAULT_STRING_EMPTY;
	
	/**
	 * Image path from the "imageMember.path" extra. getStringExtra returns null when that extra is
	 * absent, and a null value skips the image load.
	 */
	String userIcon = DEFAULT_STRING_EMPTY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			uriMyImage = savedInstanceState.getParcelable("uriMyImage");
		}
		setContentView(R.layout.signup_profile);
		
		mDialog = new ViewWrapper(this, R.id.relativeLayout_VerifyAgainDialog);
		mDialog.gone();
		
		initDialog();
		
		mUICallback = createUICallback();
	}
	
	private void initDialog(){
    	mDialog.setDispatchTocuhEvent(false);
    	mDialog.findViewById(R.id.button_DialogNo).setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View v){
				mDialog.gone();   			   	
			}
    	});
    	// Confirming cancels the state machine, starts PhoneNumberActivity with no transition
    	// animation and finishes this screen.
    	mDialog.findViewById(R.id.button_DialogOk).setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View v){
					mService.getStateMachine().cancel();
    				Intent intent = new Intent(getApplicationContext(),PhoneNumberActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(0,0);
    		}
    	});
	}
	
	/**
	 * Replacing the intent lets a later onReady read the newest "imageMember.path" extra through
	 * getIntent.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		this.setIntent(intent);
	}
	
	private UICallback createUICallback(){
		UICallback callback = new UICallback(){
			@Override
			public void onReady(EWhereService service){
				mService = service;
				if(getIntent() != null) {
					userIcon = getIntent().getStringExtra("imageMember.path");
				}
				initView();
			}
		};
		callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
		callback.setParent(this);
		return callback;
	}
	
	private void initView() {
        final EditText nicknameEditText = (EditText) findViewById(R.id.editText_Nickname);
        ViewUtils.setClickClearTextEvent(nicknameEditText, findViewById(R.id.imageButton_clearButton));
        
		ImageButton cancel = (ImageButton) findViewById(R.id.imageButton_BottomCancelButton);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ToolUtils.hideKeyboardNotAlways(ProfileActivity.this,
						findViewById(R.id.editText_Nickname));
				mDialog.visible();
			}
		});

		ImageButton next = (ImageButton) findViewById(R.id.imageButton_loginButton);
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String profileName = getProfileName();
				if (TextUtils.isEmpty(profileName)) {
					ToolUtils.makeTextToast(ProfileActivity.this,
							getString(R.string.name_is_empty));
				} else{
					// The trimmed name must measure 2 to 40 inclusive: "Al" is accepted and "A"
					// gets the limitation toast.
					final int length = calculateLength(profileName);
					if(length >= 2 && length <= 40){
						// The name and icon go onto the SignUp held by SignUpLoginManager before
						// the state machine is finished and the mail step opens.
						SignUp signup = SignUpLoginManager.getInstance().getSignUp();
						signup.setProfileName(profileName); 
						signup.setIcon(userIcon);
						mService.getStateMachine().finish();
						Intent intent = new Intent(getApplicationContext(),AccountSafetyMailActivity.class);
						startActivity(intent);
						finish();
					}else {
						ToolUtils.makeTextToast(ProfileActivity.this,
								getString(R.string.username_require_limitation));
					}

				}
			}
		});
		
		final ImageView maskImage = (ImageView) findViewById(R.id.imageView_profileImage);
		// Glide gets a fresh random signature on every load, so its cache key never repeats and
		// the current file at userIcon is fetched each time. The image is cropped to a circle,
		// with the default icon as placeholder and fallback.
		if (userIcon != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Glide.with(ProfileActivity.this).load(userIcon).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .signature(new StringSignature(UUID.randomUUID().toString())).transform(new CropCircleTransformation(ProfileActivity.this))
                            .fallback(R.drawable.icon_user_image_default).placeholder(R.drawable.icon_user_image_default).into(maskImage);
                }
            });

        }

        // The dialog is built once per initView. Item order fixes the mapping in the click
        // handler: index 0 is the camera, index 1 the image picker.
        final AlertDialog mutiItemDialog = getMutiItemDialog(new String[] {
            getString(R.string.camera), getString(R.string.select_image)},this);

        maskImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mutiItemDialog.show();
            }
        });
    }

    public AlertDialog getMutiItemDialog(final String[] items, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.choose_a_photo_from);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("into you choose way=[" + items[which] + "],which=[" + which + "]");
                switch (which) {
                    case 0:
                        startCamera();
                        break;
                    case 1:
                        selectImage(activity);
                        break;
                }
            }
        });
        return builder.create();
    }
    
    private void startCamera(){
    	// Inserting empty ContentValues creates a MediaStore row whose URI is passed as
    	// EXTRA_OUTPUT, so the camera writes there. onActivityResult later queries that same URI.
    	uriMyImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());     
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriMyImage);
        startActivityForResult(intent, UserIconCommand.TAKE_PICTURE);
    }

    private void selectImage(Activity activity) {
        Log.d("into ProfileActivity selectImage");
        // The picker is started with startActivity rather than for a result. Its choice therefore
        // cannot arrive in onActivityResult, only through a later intent.
        Intent intent = new Intent().setClass(activity, SignUpSelectUserImageActivity.class);
        intent.putExtra("caller_class_name_id", ProfileActivity.class.getName());
        startActivity(intent);
    }

	public String getProfileName() {
		EditText text = (EditText) findViewById(R.id.editText_Nickname);
		return text.getText().toString().trim();
	}

	@Override
	public void onResume() {
		super.onResume();
		EWhereService.setCallback(mUICallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EWhereService.setCallback(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("uriMyImage", uriMyImage);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("into SettingFragment onActivityResult requestCode=" + requestCode + " | resultCode="+ resultCode + " | Intent=" + data);
        // 回呼得值為拍照的 request code
        if (requestCode == UserIconCommand.TAKE_PICTURE) {
            // 回呼的 resultCode 是否為 OK
            if (resultCode == RESULT_OK) {
                Log.d("into TalkFragmentTabsActivity onActivityResult data=[" + data + "]");
                String[] filePathColumn = { MediaStore.Images.Media.DATA,
                		MediaStore.Images.ImageColumns._ID,};
                Cursor cursor = getContentResolver().query(uriMyImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToPosition(cursor.getCount() - 1);
                            Log.d("into TalkFragmentTabsActivity cursor.getString OID=("+ cursor.getString(1) + ")=" + cursor.getString(0)); 
                            JSONObject imageData = new JSONObject();
                            try {
                                imageData.put("_id", cursor.getLong(1));
                                imageData.put("imageMember.path", cursor.getString(0));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent().setClass(this, SignUpUserImageEditActivity.class);
                            intent.putExtra("caller_class_name_id", ProfileActivity.class.getName());
                            JSONParcelable obj2 = new JSONParcelable(imageData);
                            intent.putExtra("image_data", obj2);
                            startActivity(intent);
                        } else {
                            Log.d("into UserImageChooseActivity onActivityResult TAKE_PICTURE cursor<=0");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    cursor.close();
                }
            } else if (resultCode == RESULT_CANCELED) {
                deleteAlbumPhotoWhenLengthZero();
            } else {
                deleteAlbumPhotoWhenLengthZero();
            }
        }
    }

    public void deleteAlbumPhotoWhenLengthZero(){
        // The cleanup runs on a new thread, so this method returns at once.
        new Thread(){
            @Override
            public void run(){
                ToolUtils.deleteAlbumPhotoWhenLengthZero(ProfileActivity.this);
            }
        }.start();
    }
    
    /**
     * Each char adds exactly one, so "Bob" measures 3.
     */
    public int calculateLength(CharSequence c) {
    	int len = 0;
	  	for (int i = 0; i < c.length(); i++) {
	   		int tmp = (int) c.charAt(i);
	   		if (tmp > 0 && tmp < 127) {
	    		len += 1;
	   		} else {
	  			len++;
	   		}
	  	}
	  	return len;
	}
}
