/*
 * Lets the user pan and zoom a photo behind a masked window and uploads the part inside the window
 * as their profile icon. onResume waits for the first layout to measure the crop rectangle, paints
 * the mask overlay, then registers a service callback. That callback's onReady inflates the zoom
 * view, limits its movement to that rectangle and loads the EXIF-rotated photo. The send button
 * redraws the photo, using the zoom view's scale and offset, into a crop-sized bitmap, writes it
 * as a JPEG, uploads it on a worker thread, saves the returned icon into the stored user and
 * returns to the settings screen. The photo is held through a soft reference and released on every
 * pause, so each resume reloads it.
 */
package com.common.usericon.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.usericon.logical.BitmapResize;
import com.common.usericon.logical.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.SettingsFragment;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;

public class UserImageEditActivity extends TrackedActivity {
	public static final EZLog mLog = EZLog.newInstance(true);

    /**
     * Intent extra that names the activity to return to; topBarBackClick reads it and also writes
     * it when going back to SelectUserImageActivity.
     */
    public	static final    String        KEY_CALLER_CLASS_NAME           = "caller_class_name_id";

	
	private boolean backFlag = false;
	private UICallback mUICallback = null;
	/**
	 * JSON taken from the "image_data" extra; it supplies the photo path and the "_id".
	 */
	JSONObject message = null;
	
	private BitmapResize mBitmapResize = new BitmapResize();
	private boolean test =false;

    private ZoomImageView zoomImageView;	
	/**
	 * Crop rectangle in the mask view's pixels, set by the layout listener in onResume; until then
	 * every value is zero.
	 */
	private int cropX;
	private int cropY;
	private int cropHeight;
	private int cropWidth ;
	/**
	 * Full-size mask with a transparent window, built once per layout pass and recycled in
	 * onDestroy.
	 */
	private Bitmap overlayBitmap;
	/**
	 * The cropped result of the latest send; the worker thread reads it to write the JPEG.
	 */
	private Bitmap userIconBitmap;

	 private ProgressDialog mProgressDialog;
	 private EWhereService mTalkService;
	/**
	 * Holds the photo through a SoftReference, so the system may reclaim it under memory pressure
	 * and getBitmap can then return null.
	 */
	class ImageMember {
	    public	SoftReference<Bitmap>	mBitmap   = null;
	    public	String					path   = null;
	    public	long					id          = 0;
	    
	    public	static final    String        IMAGE_PATH    = "imageMember.path";

	    /**
	     * A null argument is ignored and leaves any earlier reference in place.
	     */
	    public	void	setBitmap(Bitmap map) {
	        if (map != null)
	            mBitmap = new SoftReference<Bitmap>(map);
	    }
	    public	Bitmap	getBitmap() {
	        if (mBitmap != null)
	            return mBitmap.get();
	        else
	            return null;
	    }

	    /**
	     * Recycles the bitmap and drops the reference, so later getBitmap calls return null until
	     * setBitmap runs again.
	     */
	    public	void	release() {
	        if (mBitmap != null && mBitmap.get() != null) {
	            mBitmap.get().recycle();
	            mBitmap.clear();
	            mBitmap = null;
	        }
	    }
	}
	private  ImageMember    mImageMember =  null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zoom_usericon_details);
		
		mUICallback = createUICallback();
		
        // The "image_data" extra must be present, since its JSON is read directly. A missing path
        // gives an empty string and a missing "_id" gives 0.
        JSONParcelable  messageParcelable   = (JSONParcelable)getIntent().getParcelableExtra("image_data");
        backFlag = getIntent().getBooleanExtra("backFlag",false);
        mLog.d("into backFlag=" + backFlag);
     	message = messageParcelable.getJSONObject();
     	 
	     getIntent().getBooleanExtra("isTestData", false);
	     
	    
        mImageMember         = new ImageMember();
        mImageMember.path    = message.optString(ImageMember.IMAGE_PATH);
        mImageMember.id      = message.optLong("_id", 0);
		
        mLog.d("into UserImageEditActivity onCreate message=[" + message + "]");
        
        // Setup Buttons, these buttons are in the Header.
		ImageButton back = (ImageButton) findViewById(R.id.imageButton_topBarBackButton);
	    back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                topBarBackClick();
            }
	    });
	    

		findViewById(R.id.imageButton_topBarNewTalkButton).setOnClickListener(new View.OnClickListener() { 
		    public void onClick(View v) {
		    	mLog.d( "into UserImageEditActivity send Button trigger, Operation ON");
		    	getUserIcon(mTalkService);
		    }
		});
		 // Not cancelable, so the user cannot dismiss it while the upload runs.
		 mProgressDialog = ProgressDialog.createProgressDialog(this, 10, null);
		    mProgressDialog.setCancelable(false);
			       	}
	
		public void getUserIcon(final EWhereService talkService) {
		// Nothing to crop until onReady has loaded the photo, which the pause released.
		if (mImageMember.getBitmap() == null) {
			return;
		}
		// Output size equals the crop window. The black fill shows wherever the panned photo does
		// not cover the window.
		userIconBitmap = Bitmap.createBitmap( cropWidth, cropHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(userIconBitmap);
		canvas.drawColor(Color.BLACK);
		Matrix dstMatrix = new Matrix();
		dstMatrix.reset();
		// Maps photo pixels to crop-bitmap pixels: scale by the zoom ratio, then shift by the
		// view's translation minus the crop origin. With ratio 2, translateX 100 and cropX 240,
		// photo x 70 lands at 70*2+100-240 = 0, the crop's left edge, and photo x 50 lands at -40,
		// outside the bitmap.
		dstMatrix.postScale(zoomImageView.getTotalRatio(), zoomImageView.getTotalRatio());	// Step 1. postScale.
		dstMatrix.postTranslate(zoomImageView.getTotalTranslateX() - cropX,zoomImageView.getTotalTranslateY() - cropY);	// Step 2. postTranslate.
		
		canvas.drawBitmap(mImageMember.getBitmap(), dstMatrix, null);
		
		/*** Test ***/ 
		if( test ){
			ImageView imageTest = (ImageView)findViewById(R.id.imageView_test);
			imageTest.setImageBitmap(userIconBitmap);
		}
		/*** end ***/		
		
		if( !test && userIconBitmap != null){
		//showProgress
    	mProgressDialog.showProgress();
    	
		final UserImageEditActivity activity = this;
		// Writing the file and uploading happen off the main thread; the progress dialog stays up
		// until the activity leaves or an error dismisses it.
		Thread thread = new Thread( new Runnable(){
			@Override
			public void run() {
				try {
					long currentUserSid = talkService.getCurrentUserSid();
					String userSid = currentUserSid +"";
					JSONObject userObj = talkService.getCurrentUser();
					String fileName = userSid+".jpg";
					mLog.d("into UserImageEditActivity userObj=[" + userObj +"],userIcon=[" + userIconBitmap + "]");
					
					// The file is named after the current user's sid, for example 42.jpg.
					File jpegFile = writeJPEG(fileName , userIconBitmap);
					Response response = talkService.getWebAPIManager()
			        		.getEleaDriveWebAPI().getUser20().userIconUpload(jpegFile);
					mLog.d("into UserImageEditActivity response=[" + response + "],userSid=[" + userSid + "],fileName=["
					+ fileName + "],jpegFile path=[" + jpegFile.getPath() + "]");
					
					// Any non-null response takes this branch; the status code only decides the
					// flag that BacktoTopPage passes on.
					if (null != response) {
						mLog.d("into UserImageEditActivity getUserIcon Success response=[" + response + "]");								
		    				JSONObject mUser = talkService.getCurrentUser();
		    				mLog.d("into UserImageEditActivity mUser=[" + mUser + "]");
		    				
		    				// The new icon value comes from the response body's "user" object, and
		    				// an empty string is used if it is absent. It is then written into the
		    				// current user JSON and stored, so the local record matches the
		    				// server.
		    				String icon = response.getBody2JSONObject().getJSONObject("user").optString("icon");
		    				mLog.d("into UserImageEditActivity icon=[" + icon + "]");
		    				mUser.put("icon", icon);
			                
		    				int cid = talkService.getDBStoreManager().getEleaDriveStore().createOrUpdateUser(mUser);
		    				mLog.d("into UserImageEditActivity cid=[" + cid + "]");
			                BacktoTopPage((response.getCode() == 200));
					}else{
						mLog.d("into UserImageEditActivity getUserIcon Fail response=[" + response + "]");
						mProgressDialog.dismissProgress();
						ToolUtils.makeTextToast(activity,  talkService.getString(R.string.failure));
					}
					// The temporary JPEG is removed once the response is handled, whether or not
					// one came back.
					jpegFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
					mProgressDialog.dismissProgress();
				}
			}
		});
		thread.start();		
		}//end if( !test && userIconBitmap != null)
		}
	
	private File writeJPEG(String fileName ,Bitmap bmp){
		File jpegFile = mBitmapResize.writeBitmapToJPEGFile(getApplicationContext(), bmp, fileName);	
		return jpegFile;
	}

	/**
	 * "Back Button."
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back runs the same navigation as the header button. Every other key returns false
	    // without reaching super.
	    boolean handled = false;
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            topBarBackClick();
	            handled = true;
	                break;
	    }
	    return handled;
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets topBarBackClick read the caller extra of the latest
        // launch.
        this.setIntent(intent);
    }
    
    /**
     * Only onReady acts; the two message hooks are left empty.
     */
    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            @Override
            public void onReady(EWhereService service) {
                // The service is kept for the send button. The zoom view is built here because the
                // crop rectangle is known by the time this callback is registered.
                mTalkService = service;
                refreshMessageList(mTalkService);
            }

            @Override
            public void onMessage(String msgType, String type, String eMsg) {
        		//Nothing to do.
            }
            
            @Override
            public void onResponse(long cid, String msgType,
                    JSONObject jResponse) {
            	//Nothing to do.
            }
        };
        callback.setParent(this);
        return callback;
    }

    private void refreshMessageList(EWhereService service) {
    	View modelView = LayoutInflater.from(this).inflate(R.layout.zoom_usericon_image_layout, null);	
    	zoomImageView = (ZoomImageView) modelView.findViewById(R.id.zoom_image_view);
    	// The boundary is the crop window in the mask's coordinates (left, top, right, bottom),
    	// for example 240, 300, 840, 900 for a 600 by 600 window.
    	zoomImageView.setMoveBoundary( cropX, cropY, (cropX+cropWidth), (cropY+cropHeight) );
    	// A placeholder is loaded first, and setImageBitmap replaces it with the real photo when
    	// that loads.
    	mImageMember.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_middle_no_photo_icon));
    	setImageBitmap( mImageMember.path , modelView) ;    		
	}
        
    /**
     * Returns to SelectUserImageActivity when it was the caller, and otherwise opens the settings
     * fragment of EWhereActivity.
     */
    private void topBarBackClick() {
    	
    	// Get the caller class,
    	String 	className = getIntent().getStringExtra( KEY_CALLER_CLASS_NAME);
    	Intent	intent;
    	
		try {
			Class<?>	cls     = Class.forName( className);
			if ( cls.equals(SelectUserImageActivity.class) ) {
		    	mLog.d("into UserImageEditActivity back to " + cls);
				intent    = new Intent().setClass( getApplicationContext(), cls );
	        	// Pass the caller class so know where to go back.
	            intent.putExtra( KEY_CALLER_CLASS_NAME,    UserImageEditActivity.class.getName());
			} else {
				mLog.d("into SelectImageActivity back to SettingsFragment");
				intent	= new Intent().setClass(getApplicationContext(), EWhereActivity.class);
				intent.putExtra( "init_fragment",    SettingsFragment.class);
			}
			
		    startActivity(intent);
		    finish();
		    // Zero animations make the switch immediate.
		    overridePendingTransition( 0, 0);
		} catch ( ClassNotFoundException e) {
			e.printStackTrace();
		}    	
    }
    /**
     * Both bundle keys carry the same flag, which is true only for HTTP 200.
     */
    private void BacktoTopPage(final boolean isSuccess){
    	Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
		intent.putExtra( "init_fragment", SettingsFragment.class );
		// Brings an existing EWhereActivity instance to the front instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
		
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("is_upload_icon", isSuccess);
    	bundle.putBoolean("isSuccess", isSuccess);
    	intent.putExtra("init_fragment_bundle", bundle);
    	startActivity(intent);
    	finish();
    }
    
	@Override
	public void onResume() {
		super.onResume();
		final ImageView maskView = (ImageView)findViewById(R.id.imageView_mask);
		final ImageView rangeView = (ImageView)findViewById(R.id.imageView_editRange);
		
		// Both layout images must be BitmapDrawables, or these casts throw.
		final Bitmap maskBitmap = ((BitmapDrawable)maskView.getDrawable()).getBitmap();
		final Bitmap rangeBitmap = ((BitmapDrawable)rangeView.getDrawable()).getBitmap();

		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// We want to prevent firing this method multiple times
				maskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            // Now safe to initialize your View
				cropX = (maskView.getWidth() - rangeView.getWidth()) / 2;
				// Both offsets center the range inside the mask. A mask 1080 wide with a range 600
				// wide gives cropX (1080-600)/2 = 240.
				cropY = (maskView.getHeight() - rangeView.getHeight()) / 2;
				cropWidth = rangeView.getWidth();
				cropHeight = rangeView.getHeight();
				overlayBitmap = Bitmap.createBitmap(maskView.getWidth(), maskView.getHeight(), Config.ARGB_8888);
				Canvas canvas = new Canvas(overlayBitmap);
				// The mask's top-left pixel colour fills the whole overlay.
				canvas.drawColor(maskBitmap.getPixel(0, 0));
				Paint paint = new Paint();
				// SRC replaces the overlay pixels under the range image instead of blending, so
				// the transparent parts of the range image stay see-through.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
				canvas.drawBitmap(rangeBitmap, cropX, cropY, paint);
				maskView.setImageBitmap(overlayBitmap);		
		        rangeView.setVisibility(View.GONE);
		        // Registering here, after the crop values are set, means onReady computes the move
		        // boundary from measured numbers rather than zeros.
		        EWhereService.setCallback(mUICallback);				
			}
        };
		
		maskView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		// A resume brings no layout pass of its own, and the photo that onPause released is
		// loaded again only through the listener.
		maskView.requestLayout();
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();
		// With the callback cleared, no onReady reaches a paused activity.
		EWhereService.setCallback(null);
	    if (mProgressDialog != null) {
	        mProgressDialog.dismiss();
	    }
	    	    
	    if (mImageMember != null) {
	    	// The photo is freed on every pause; onResume's layout pass registers the callback
	    	// again, and onReady reloads the photo.
	    	mImageMember.release();
	    	System.gc();
	    }
	    
	}
	
	@Override
	protected void onDestroy() {
		// Also frees the crop result and the overlay, which onPause keeps.
		super.onDestroy();
		if (mImageMember != null)
	    	mImageMember.release();
		
		if (userIconBitmap != null) {
			userIconBitmap.recycle();
			userIconBitmap = null;
		}
		
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
			overlayBitmap = null;
		}

		System.gc();
	}
	
    /**
     * If the file cannot be read, the catch only logs, and the newly inflated zoom view is never
     * attached.
     */
    private	void	setImageBitmap(String strImage,View view) {
    	try {	

			ExifInterface mExifInterface = new ExifInterface(strImage);
			String orientationText = mExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
		    // Images without an orientation tag are shown as they are.
		    int orientation = orientationText != null ? Integer.valueOf(orientationText) : ExifInterface.ORIENTATION_NORMAL;
	         //正常1,旋轉90=6，旋轉180=3，旋轉270=8
	         mLog.d("into TAG_ORIENTATION=" + mExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
	          
	         Bitmap bmp = mBitmapResize.pBitmap(strImage);
	         Bitmap newBmp;
	         //判斷照片旋轉角度
	         if(orientation== ExifInterface.ORIENTATION_TRANSPOSE||orientation== ExifInterface.ORIENTATION_ROTATE_90){
	         newBmp=turnPhoto(90,bmp); 
	         }else if(orientation== ExifInterface.ORIENTATION_TRANSVERSE|| orientation== ExifInterface.ORIENTATION_ROTATE_270){
	          newBmp=turnPhoto(-90,bmp);  
	         }else if(orientation== ExifInterface.ORIENTATION_ROTATE_180|| orientation== ExifInterface.ORIENTATION_FLIP_VERTICAL){
	          newBmp=turnPhoto(180,bmp);   
	         }else{
	          newBmp=bmp;
	         } 

	        // Update the Bitmap.
	        mImageMember.release();
	        mImageMember.setBitmap(newBmp);
	        zoomImageView.setImageBitmap(mImageMember.getBitmap());
	        
			RelativeLayout mRelativeLayout_imageContainer = (RelativeLayout) findViewById(R.id.relativeLayout_imageContainer);	
			// Each onReady inflates a new zoom view; the one of an earlier resume goes.
			mRelativeLayout_imageContainer.removeAllViews();
			mRelativeLayout_imageContainer.addView(view);
	        
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Rotates about the origin with filtering. A quarter turn swaps the dimensions, so 4000x3000
     * becomes 3000x4000.
     */
    private Bitmap turnPhoto(int degree, Bitmap bmp){
        Matrix matrix = new Matrix();
	    matrix.setRotate(degree);
	    Bitmap newBmp = Bitmap.createBitmap(bmp,0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	     
	    return newBmp;
    }
}//end UserImageEditActivity
