/*
 * Shows every image in the device's external MediaStore, newest first, in a grid of 4 columns by 7
 * rows. Tapping a thumbnail opens UserImageEditActivity with that image's id and path and closes
 * this picker. The top-bar back button and the hardware back key both lead to EWhereActivity,
 * asking it to open SettingsFragment. While the screen is resumed, a UICallback is registered with
 * EWhereService. When the service reports ready, the callback blanks the session title and counts
 * the images again to show or hide the "no photo" panel. One managedQuery cursor is shared by the
 * adapter and the click handler.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.SettingsFragment;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ImageThumbnailAdapter;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;

/**
 * Title: 自訂頭貼 <br>
 * Description: 選擇要上傳的圖案 <br>
 */
public class SelectUserImageActivity extends TrackedActivity{
    /* intent independent constants */
    /** the image path key */
    public static final String IMAGE_PATH = "imageMember.path";
    /** the caller_class_name_id */
    public static final String KEY_CALLER_CLASS_NAME = "caller_class_name_id";
    /** the image mode */
    public static final String MODE = "mode";
    public static final EZLog mLog = EZLog.newInstance(true);    
    private ImageThumbnailAdapter mAdapter;
    private TwoWayGridView grid;
    private Cursor mImageCursor;

    private EWhereService mTalkService;
    private UICallback mUICallback = null;
    private LinearLayout mlinearLayout_NoPhoto;

    /**
     * Replacing the stored intent matters because topBarBackClick reads the caller class from
     * getIntent(), so a reused instance follows the newest caller.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image);
        mUICallback = createUICallback();        
        mlinearLayout_NoPhoto = (LinearLayout)findViewById(R.id.linearLayout_NoPhoto);
        // A managed cursor is tied to this activity's lifecycle. Sorting by date_added DESC puts
        // the newest image at position 0. The click handler depends on the column order of
        // IMAGE_PROJECTION: it reads column 0 as the id and column 2 as the path.
        mImageCursor = this.managedQuery(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ImageThumbnailAdapter.IMAGE_PROJECTION, null, null, "date_added DESC");
        
         // The field is typed as ImageThumbnailAdapter, so GridViewItemAdapter must be a subtype
         // of it. It wraps the same cursor the click handler reads through getItem.
         mAdapter = new GridViewItemAdapter(this, mImageCursor);
        
        grid = (TwoWayGridView)findViewById(R.id.gridview);
        grid.setNumColumns(4);
        grid.setNumRows(7);
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {        
            	Intent intent = new Intent(SelectUserImageActivity.this, UserImageEditActivity.class);
            	intent.putExtra(KEY_CALLER_CLASS_NAME, SelectUserImageActivity.class.getName());
            	// The cast expects the adapter to hand back its cursor already moved to the tapped
            	// row. A null cursor or an empty store falls through, and nothing happens.
            	Cursor cor = (Cursor) mAdapter.getItem(position);
            	if(cor != null && cor.getCount() > 0){
            		long _id = cor.getLong(0);
            		// column 2 of the image projection holds the file path
            		String path = cor.getString(2);

            		// The id and path are sent three ways: as plain extras, and inside a JSON
            		// object under image_data. If a put throws, the trace is printed and the
            		// intent still goes out, possibly with an incomplete JSON object.
            		JSONObject data = new JSONObject();
            		try {
            			data.put("_id", _id);
            			data.put(IMAGE_PATH, path);
            		} catch (JSONException e1) {
            			e1.printStackTrace();
            		}
            		intent.putExtra(IMAGE_PATH, path);
            		intent.putExtra("_id", _id);
            		intent.putExtra("image_data", new JSONParcelable(data));
                    SelectUserImageActivity.this.startActivity(intent);
                    // Finishing here means that backing out of the editor does not return to this
                    // picker.
                    SelectUserImageActivity.this.finish();
            	}
            }
        });
        
        final ImageButton imageButton_topBarBackButton = (ImageButton) findViewById(R.id.imageButton_topBarBackButton); 
        imageButton_topBarBackButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				topBarBackClick();
			}
		});
    }
    
    /**
     * Both branches open EWhereActivity: directly when that was the caller, and by default for any
     * other caller. The SettingsFragment class is passed as the init_fragment extra.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing EWhereActivity forward instead of stacking
     * a new one. If the caller name cannot be resolved to a class, only the stack trace is printed
     * and this screen stays open.
     */
    private void topBarBackClick(){
    	String callerName = getIntent().getStringExtra(SelectUserImageActivity.KEY_CALLER_CLASS_NAME);
        Class<?> className;
        Intent intent = null;
        try {            
            className = Class.forName(callerName);
            if(className.equals(EWhereActivity.class)){
                 mLog.d("into SelectUserImageActivity back to "+className);
                 intent = new Intent().setClass(getApplicationContext(), className);
            }else{
                 mLog.d("into SelectUserImageActivity back to UserImageEditActivity");
                 intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
            }
            intent.putExtra("init_fragment", SettingsFragment.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();                    
            // Called after finish() so that neither the closing nor the opening screen is
            // animated.
            overridePendingTransition(0, 0);
       } catch (ClassNotFoundException e) {
            e.printStackTrace();
       }
    }

        
    /**
     * The back key is consumed and routed to the same navigation as the top-bar button. Every
     * other key returns false without calling super.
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
        // setCallback is static, so this screen occupies the service's callback slot only from
        // resume until the matching null in onPause.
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
    	// The adapter is cleaned up before the activity is gone, and a collection is then
    	// requested.
    	mAdapter.cleanup();
        System.gc();
    }

    /**
     * onReady stores the service, then runs initView and refreshMessageList in that order.
     * onMessage and onResponse are empty, so service messages and responses have no effect on this
     * screen.
     */
    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            /**
             * Callback while UI ready, means caller could use binding methods. See {@link UICallback#onReady(EWhereService)}
             *
             * @param talkService the binding {@link EWhereService}
             */
            @Override
            public void onReady(EWhereService talkService) {
                mTalkService = talkService;
                // Init other views
                initView(mTalkService);
                // Refresh message list
                refreshMessageList(mTalkService);
            }
            /**
             * Callback for action, event & message receivers. See {@link UICallback#onMessage(String action, String event, String msg)}
             *
             * @param action the action of the receiver
             * @param event the event
             * @param msg the message
             */
            @Override
            public void onMessage(String action, String event, String msg) {
                                
            }
            @Override
            public void onResponse(long key, String event, JSONObject data) {
                
            }
                      
        };
        callback.setParent(this);
        return callback;
    }
    
    /**
     * A null service is logged and ignored. Otherwise the session title is blanked, since this
     * screen shows no session.
     */
    private void initView(EWhereService talkService) {
        // Prepare UI
        if (talkService == null) {
            mLog.d("initView(), talkservice is null");
            return;
        }   
        // Set session name
    	TextView textView_sessionName = (TextView)findViewById(R.id.textView_sessionName);
    	textView_sessionName.setText("");
    }
    
    /**
     * Runs a separate query with only DATA and _ID columns, used just to count images. A count
     * above 0 hides the "no photo" panel and tells the adapter to redraw. A count of 0 shows the
     * panel. A null cursor leaves the panel as it was. The count cursor is closed here, but the
     * adapter's managed cursor is not.
     */
    private void refreshMessageList(EWhereService talkService) {               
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
        // Returns the extra key constant, not the path of any chosen image.
        return IMAGE_PATH;
    }
}
