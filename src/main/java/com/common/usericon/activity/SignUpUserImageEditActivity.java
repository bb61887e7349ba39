/*
 * Lets a user place a photo under a fixed crop window during sign-up, then saves the covered
 * region as a JPEG icon and opens ProfileActivity with its path. onCreate reads the photo path
 * from the starting intent and wires the buttons. Each onResume waits for a layout pass to measure
 * the crop window and paint the mask, and only then registers a service callback. That callback's
 * onReady inflates the zoom view, bounds its movement by the crop rectangle and loads the photo
 * upright from its EXIF orientation. The confirm button redraws the photo with the zoom view's
 * scale and offset into a crop-sized bitmap, while back and cancel return to the caller named in
 * the intent.
 */
package com.common.usericon.activity;

import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.usericon.logical.BitmapResize;
import com.common.usericon.logical.UserIconCommand;
import com.common.usericon.logical.ZoomImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.signup.ProfileActivity;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;

public class SignUpUserImageEditActivity extends TrackedActivity {
	/**
	 * Intent extra carrying the fully qualified class name of the activity to return to on back or
	 * cancel.
	 */
	public static final String KEY_CALLER_CLASS_NAME = "caller_class_name_id";
	private ZoomImageView zoomImageView;
	private EWhereService mService;
	private boolean backFlag = false;
	private UICallback mUICallback = null;
	public static final EZLog 		    mLog = EZLog.newInstance(true);
	JSONObject message = null;
	/**
	 * Crop window in mask-view pixels, measured in onResume's layout listener; they stay zero
	 * until that listener has run.
	 */
	private int cropX,cropY,cropWidth,cropHeight;
	private BitmapResize mBitmapResize = new BitmapResize();
	private boolean test = false;
	/**
	 * Holds the photo path and id from the intent and a soft reference to the bitmap currently
	 * shown.
	 */
	private ImageMember mImageMember = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zoom_usericon_details_signup);

        mUICallback = createUICallback();

		// The starting intent must carry this extra; its JSON gives the photo path and _id.
		JSONParcelable messageParcelable = (JSONParcelable) getIntent().getParcelableExtra("image_data");
		backFlag = getIntent().getBooleanExtra("backFlag",false);
		mLog.d("into backFlag="+backFlag);
        message = messageParcelable.getJSONObject();

		getIntent().getBooleanExtra("isTestData", false);
		
        mImageMember = new ImageMember();
		mImageMember.path = message.optString(ImageMember.IMAGE_PATH);
        mImageMember.id = message.optLong("_id", 0);

		Button back = (Button) findViewById(R.id.button_BottomCancelButton);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				topBarBackClick();
			}
		});
		findViewById(R.id.imageButton_topBarNewTalkButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getUserIcon(mService);
				
			}
		});
	}

	public void getUserIcon(EWhereService service){
		File jpegFile  = null;
		// Nothing to crop until onReady has loaded the photo, which the pause released.
		if (mImageMember.getBitmap() == null) {
			return;
		}
			// The icon has exactly the crop window's size, so output pixel (0,0) is the window's
			// top-left corner.
			Bitmap userIcon =  Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888); 

		Canvas canvas = new Canvas(userIcon);
		// Black fills any part of the window that the moved or shrunk photo does not cover.
		canvas.drawColor(Color.BLACK);
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.postScale(zoomImageView.getTotalRatio(), zoomImageView.getTotalRatio());
		// Maps photo pixels to window pixels: scale and shift as the zoom view does, then subtract
		// the window origin. With ratio 2, translate (50,80) and the window at (100,200), photo
		// pixel (60,70) lands at view (170,220) and icon pixel (70,20).
		matrix.postTranslate(zoomImageView.getTotalTranslateX()-cropX, zoomImageView.getTotalTranslateY()-cropY);
		canvas.drawBitmap(mImageMember.getBitmap(), matrix, null);

		if(test){
			ImageView imageTest = (ImageView) findViewById(R.id.imageView_test);
			imageTest.setImageBitmap(userIcon);
		}
		String fileName = UserIconCommand.REG_FILE_NAME;
		jpegFile = writeJPEG(fileName, userIcon);
		mLog.d("into UserImageEditActivity jpegFile=["+jpegFile+"]");
		if(!test){
			BacktoTopPage(jpegFile);
		}
	}
	
	private File writeJPEG(String fileName, Bitmap bmp){
		return mBitmapResize.writeBitmapToJPEGFile(getApplicationContext(), bmp, fileName);

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;
        // Back is consumed and routed like the cancel button; any other key returns false without
        // reaching the superclass handler.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	topBarBackClick();
            result = true;
            break;
                default:
            result = false;
            break;
        }

        return result;
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls, such as the caller lookup on
		// back, read the newest extras.
		setIntent(intent);
	}
	
	private UICallback createUICallback() {
        UICallback callback = new UICallback() {

            @Override
            public void onReady(EWhereService service) {
                mService = service;
                refreshMessageList(mService);
            }
        };
        
        // The callback asks for a login check and is tied to this activity as parent; it is
        // registered with the service only from onResume's layout listener.
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }

	private void refreshMessageList(EWhereService talkService) {
		LayoutInflater inflater2 = LayoutInflater.from(this);
		View view = inflater2.inflate(R.layout.zoom_usericon_image_layout, null); 
		zoomImageView = (ZoomImageView) view.findViewById(R.id.zoom_image_view);		
		// The zoom view may move the photo only within the crop rectangle measured in onResume.
		zoomImageView.setMoveBoundary(cropX, cropY, cropX+cropWidth, cropY+cropHeight);
		// A placeholder is stored first; setImageBitmap recycles it once the photo is decoded.
		mImageMember.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.image_middle_no_photo_icon));
		setImageBitmap(mImageMember.path,view);
	}
	private void topBarBackClick(){
		Class<?> cName = null;
		Intent intent = null;
		String		className = getIntent().getStringExtra(SignUpUserImageEditActivity.KEY_CALLER_CLASS_NAME);
		try {
			 cName = Class.forName(className);	
			// Returning to the picker tags this activity as its caller, while ProfileActivity gets
			// no extra.
			if(cName.equals(SignUpSelectUserImageActivity.class)){
				mLog.d("into SelectImageActivity back to "+cName);
				intent = new Intent().setClass(getApplicationContext(), cName );
				intent.putExtra(KEY_CALLER_CLASS_NAME, SignUpUserImageEditActivity.class.getName());
			}else if(cName.equals(ProfileActivity.class)){
				mLog.d("into SelectImageActivity back to "+cName);
				intent = new Intent().setClass(getApplicationContext(), cName );
			}
			startActivity(intent);
	        finish();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
}
	
	private void BacktoTopPage(File fileJpeg){
		Intent intent = new Intent(this, ProfileActivity.class);
		// ProfileActivity receives the saved icon's path under the same key used for the photo
		// path.
		intent.putExtra(ImageMember.IMAGE_PATH, fileJpeg.getPath());
		startActivity(intent);
		finish();

	}

	@Override
    public void onResume() {
		super.onResume();
		final ImageView  maskView = (ImageView) findViewById(R.id.imageView_mask); 
		final ImageView rangeView = (ImageView) findViewById(R.id.imageView_editRange);
		final Bitmap maskBitmap = 
				((BitmapDrawable)maskView.getDrawable()).getBitmap(); 
		final Bitmap rangeBitmap = 
				((BitmapDrawable)rangeView.getDrawable()).getBitmap(); 

		maskView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removing itself makes the listener run once per resume, on the first layout
				// after it is added.
				maskView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// centre the crop range inside the mask
				cropX = (maskView.getWidth() - rangeView.getWidth()) / 2; 
		        cropY = (maskView.getHeight() - rangeView.getHeight()) / 2; 
		        
		        cropWidth = rangeView.getWidth();
		        cropHeight = rangeView.getHeight();
				Bitmap bitmap = Bitmap.createBitmap(maskView.getWidth(),
						maskView.getHeight(), Bitmap.Config.ARGB_8888); 
				Canvas canvas = new Canvas(bitmap); 
				// The mask fill is taken from the mask image's top-left pixel.
				canvas.drawColor(maskBitmap.getPixel(0, 0));
				Paint paint = new Paint(); 
				// SRC mode copies the range image's pixels, alpha included, over the fill, so its
				// transparent parts leave a see-through window at the crop position.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC)); 
				canvas.drawBitmap(rangeBitmap, cropX, cropY, paint); 
				maskView.setImageBitmap(bitmap); 
				// The range view serves only as a template; once its size is read and its image
				// drawn into the mask, it is hidden.
				rangeView.setVisibility(View.GONE); 
				// The service callback is set only after the crop fields hold measured values,
				// since onReady passes them to the zoom view.
				EWhereService.setCallback(mUICallback);
			}
		});
		
		// A resume brings no layout pass of its own, and the photo that onPause released is
		// loaded again only through the listener.
		maskView.requestLayout();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the callback keeps onReady from reaching a paused activity.
		EWhereService.setCallback(null);
        if(mImageMember!=null)
        {
        	// Recycles the photo on every pause; the next resume reloads it through the layout
        	// listener and onReady.
        	mImageMember.release();
        	System.gc();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if(mImageMember!=null)
        {
        	// After onPause the reference is already null or empty, so this release then does
        	// nothing.
        	mImageMember.release();
        	System.gc();
        }
	}
	
	private void setImageBitmap(String strImage,View view)
	{

		try {
			
			ExifInterface mExifInterface;
			mExifInterface = new ExifInterface(strImage);
			String strOrientation = mExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing orientation tag counts as undefined and takes the default branch, keeping
			// the bitmap as decoded.
			int nOrientation = strOrientation == null ? ExifInterface.ORIENTATION_UNDEFINED : Integer.valueOf(strOrientation);

			mLog.d("into TAG_ORIENTATION="+mExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
			
			Bitmap bOrientation = null;
			Bitmap bmp = mBitmapResize.pBitmap(strImage);
			// rotate the photo upright according to its EXIF orientation
			switch (nOrientation)
			{
				// Each mirrored orientation is grouped with the rotation it shares, and only that
				// rotation is applied.
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					bOrientation = turnPhoto(180,bmp );
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_TRANSPOSE:
					bOrientation = turnPhoto( 90, bmp );
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
				case ExifInterface.ORIENTATION_TRANSVERSE:
					bOrientation = turnPhoto( -90, bmp );
					break;
				default:
					bOrientation = bmp;
					break;
			}
			// Recycles the placeholder or the previous photo before the new bitmap takes its
			// place.
			mImageMember.release();
			mImageMember.setBitmap(bOrientation);
            zoomImageView.setImageBitmap(mImageMember.getBitmap());
    		RelativeLayout mRelativeLayout_imageContainer =  (RelativeLayout) this.findViewById(R.id.relativeLayout_imageContainer);
    		// Each onReady inflates a new zoom view; the one of an earlier resume goes.
    		mRelativeLayout_imageContainer.removeAllViews();
    		mRelativeLayout_imageContainer.addView(view);
		
		} catch (IOException e) {
			e.printStackTrace();

		}
		
	}
	
	private Bitmap turnPhoto(int degree,Bitmap bmp)
	{
		Matrix matrix = new Matrix();
			matrix.setRotate(degree);
		// With filtering on, the rotation yields a new bitmap; for 90 or -90 degrees its width and
		// height swap, so 400x300 becomes 300x400.
		Bitmap newBmp = Bitmap.createBitmap( bmp, 
				  0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true );
		
		return newBmp;
	}
	
    /**
     * Keeps the displayed bitmap behind a SoftReference, so the garbage collector may clear it
     * under memory pressure; callers must treat a null getBitmap as no photo.
     */
    class ImageMember
    {
    	static final String IMAGE_PATH = "imageMember.path";
        public SoftReference<Bitmap> mBitmap = null;
        public String path = null;
        public long id = 0;
        
        public void setBitmap(Bitmap bitmap)
        {
            // A null bitmap is ignored and the earlier reference kept.
            if(bitmap != null)
            {
                mBitmap = new SoftReference<Bitmap>(bitmap);
            }
        }
        
        public Bitmap getBitmap()
        {
            Bitmap b = null;
            if( mBitmap != null) b = mBitmap.get();
            return b;
        }
        
        public void release()
        {
            if( mBitmap != null)
            {
                // If the collector already cleared the bitmap, nothing is recycled and the emptied
                // reference stays in place.
                if( mBitmap.get() != null)
                {
                    mBitmap.get().recycle();
                    mBitmap.clear();
                    mBitmap = null;
                }
            }
        }
    }
}
