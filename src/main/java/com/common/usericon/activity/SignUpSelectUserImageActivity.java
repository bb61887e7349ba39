/*
 * Image picker for the sign-up flow. It lists external MediaStore images newest first in a 4 by 7
 * grid and sends the tapped image's id and path to SignUpUserImageEditActivity, then closes. The
 * bottom cancel button and the back key return to ProfileActivity. The UICallback is registered
 * while resumed and is configured to check login. When the service is ready, the callback counts
 * images to toggle the "no photo" panel and reads an integer mode from the launching intent.
 */
package com.common.usericon.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ImageThumbnailAdapter;
import tw.com.valnevel.apps.signup.ProfileActivity;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;

public class SignUpSelectUserImageActivity extends TrackedActivity{

    /**
     * Intent extra keys. Their string values are identical to those in SelectUserImageActivity, so
     * either picker reads the same keys.
     */
    public static final String IMAGE_PATH = "imageMember.path";
    public static final String KEY_CALLER_CLASS_NAME = "caller_class_name_id";
    public static final String MODE = "mode";
	public static final EZLog mLog = EZLog.newInstance(true);    
    private ImageThumbnailAdapter mAdapter;
    private TwoWayGridView grid;
    private Cursor mImageCursor;

    private EWhereService mService;
    private UICallback mUICallback = null;
    private LinearLayout mlinearLayout_NoPhoto;
    /**
     * Holds the MODE extra once onReady runs. It stays 0 when the extra or the bundle is missing.
     */
    private int imageMode = 0;
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the activity_image2 layout, which supplies button_BottomCancelButton rather than a
        // top-bar back button.
        setContentView(R.layout.activity_image2);
        mUICallback = createUICallback();        
        mlinearLayout_NoPhoto = (LinearLayout)findViewById(R.id.linearLayout_NoPhoto);
        mImageCursor = this.managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageThumbnailAdapter.IMAGE_PROJECTION, null, null, "date_added DESC");
        
         mAdapter = new GridViewItemAdapter(this, mImageCursor);

        
        grid = (TwoWayGridView)findViewById(R.id.gridview);
        grid.setNumColumns(4);
        grid.setNumRows(7);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {
            	// The cast expects the adapter to return its cursor positioned at the tapped row.
            	// Column 0 is the MediaStore id. An empty or null cursor ignores the tap.
            	Cursor cor = (Cursor) mAdapter.getItem(position);
            	if(cor != null && cor.getCount() > 0){
            		long _id = cor.getLong(0);
            		// column 2 of the image projection holds the file path
            		String path = cor.getString(2);
            		Intent intent = new Intent(SignUpSelectUserImageActivity.this, SignUpUserImageEditActivity.class);
            		JSONObject data = new JSONObject();
            		// A JSONException only prints a trace. The plain extras below still carry the
            		// id and path.
            		try {
            			data.put("_id", _id);
            			data.put(IMAGE_PATH, path);
            		} catch (JSONException e1) {
            			e1.printStackTrace();
            		}
            		intent.putExtra(IMAGE_PATH, path);
            		intent.putExtra("_id", _id);
            		intent.putExtra("image_data", new JSONParcelable(data));
            		intent.putExtra(KEY_CALLER_CLASS_NAME, SignUpSelectUserImageActivity.class.getName());
                    SignUpSelectUserImageActivity.this.startActivity(intent);
                    // Finishing removes the picker from the back stack once the editor is opened.
                    SignUpSelectUserImageActivity.this.finish();
            	}
            }
        });
        
        findViewById(R.id.button_BottomCancelButton).setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					topBarBackClick();				
				}
		});   
    }
    
    /**
     * A caller of ProfileActivity or SignUpUserImageEditActivity both lead to ProfileActivity. A
     * caller name that cannot be resolved only prints a trace, and the screen stays open.
     */
    private void topBarBackClick(){
    	String callerName = getIntent().getStringExtra(SignUpSelectUserImageActivity.KEY_CALLER_CLASS_NAME);
        Class<?> className;
        Intent intent = null;
        try {            
            className = Class.forName(callerName);
            if(className.equals(ProfileActivity.class)){
                 mLog.d("into SelectImageActivity back to "+className);
                 intent = new Intent().setClass(getApplicationContext(), className);
            }else if(className.equals(SignUpUserImageEditActivity.class)){
            	mLog.d("into SelectImageActivity back to UserImageChooseActivity");
            	intent = new Intent().setClass(getApplicationContext(), ProfileActivity.class);
            }
           
            startActivity(intent);
            finish();                    
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The back key is consumed and handled like the cancel button. Other keys report false.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			topBarBackClick();
			bResult = true;
		}
		return bResult;
	}
   
    /**
     * When this activity has been resumed again, set callback.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Registers through the static slot. onPause clears it, so this screen holds the slot only
        // while in front.
        EWhereService.setCallback(mUICallback);
    }
 
    @Override
    protected void onPause() {    
        super.onPause();
        EWhereService.setCallback(null);
    }

    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mAdapter.cleanup();
        System.gc();
    }

    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            /**
             * Callback while UI ready, means caller could use binding methods. See {@link UICallback#onReady(EWhereService)}
             *
             * @param talkService the binding {@link EWhereService}
             */
            @Override
            public void onReady(EWhereService talkService) {
            	// Order matters: initView and then refreshMessageList run before the mode is read
            	// from the intent.
            	mService = talkService;
                // Init other views
                initView(mService);
                // Refresh message list
                refreshMessageList(mService);
                
                // get mode
                Bundle bundle = getIntent().getExtras();
                if(bundle != null) {                	

                	if(bundle.containsKey(MODE)){
                		imageMode = bundle.getInt(MODE);
                	}            	
                }
                mLog.d("into SelectImageActivity onReady Mode="+imageMode);
            }
        };
        // The CHECK_LOGIN account check is set before the callback is registered in onResume.
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }
    
    private void initView(EWhereService service) {
        // Prepare UI
        if (service == null) {
            mLog.d("initView(), talkservice is null");
            return;
        }   

    }
    
    /**
     * Counts images with a separate DATA/_ID query. A count above 0 hides the "no photo" panel and
     * refreshes the adapter. A count of 0 shows the panel. A null cursor changes nothing. Only
     * this count cursor is closed.
     */
    private void refreshMessageList(EWhereService service) {               
    	Uri selectedImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	String[] filePathColumn = { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID };
    	Cursor cursor = getContentResolver().query(selectedImage,
                filePathColumn, null, null, null);
    	if(cursor != null){
	        cursor.moveToFirst();
	        if(cursor.getCount() > 0){
    			mlinearLayout_NoPhoto.setVisibility(LinearLayout.GONE);
	        	if(mAdapter != null){
	        		mAdapter.notifyDataSetChanged();
	        	}        		                        	
	        }else{
    			mlinearLayout_NoPhoto.setVisibility(LinearLayout.VISIBLE);
	        }    	
	        cursor.close();
    	}
    }
    
    /**
     * @return the image path key
     */
    public String getImagePath(){
        // Returns the extra key, not a selected image's path.
        return IMAGE_PATH;
    }
}
