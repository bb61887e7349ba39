/*
 * Shows the stored photo of the parked car in a zoomable view once the background service is
 * ready. onCreate shows the loading panel and builds a UICallback. When onReady arrives, setImage
 * takes the car image from the find-my-car manager and loads it with Glide, swapping the loading
 * panel for the photo once a bitmap arrives. The back key, the close button and the onMyCarAvnSet
 * event each leave this screen by starting another activity and finishing this one.
 */
package tw.com.valnevel.apps.ewhere.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.ExploreFragment;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarImage;

import uk.co.senab.photoview.PhotoView;

public class FindMyCarViewImageActivity extends TrackedActivity {
    protected static EZLog sLog = EZLog.newInstance(true);
    Context mContext;
    private PhotoView mZoomUserImageView;
    private View mLoading;
    private EWhereService mEWhereService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_photos);
        mContext = getApplicationContext();
        initView();
        showLoadingText(true);
        mUICallback = createUICallback();

    }
    public void initView() {
        mLoading = findViewById(R.id.linearLayout_loadingParkingPhoto);
        mZoomUserImageView = (PhotoView) findViewById(R.id.zoom_image_view);
        // A loading picture is put in the photo view first, but it stays hidden while the loading
        // panel is shown.
        mZoomUserImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_middle_parking_photo_loading));
        findViewById(R.id.imageButton_closePreviewPhotos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }
    private UICallback mUICallback;
    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            public void onReady(EWhereService service) {
                sLog.d( "onReady");
                mEWhereService = service;
                setImage(service);
            }
            public void onMyCarAvnSet() {
                // Returns to EWhereActivity with ExploreFragment named as the fragment to open,
                // brings an existing instance to the front, finishes this screen and shows a
                // toast.
                Intent intent = new Intent().setClass(mContext, EWhereActivity.class);
                intent.putExtra("init_fragment", ExploreFragment.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                ToolUtils.makeTextToast(mContext, getString(R.string.ewhere_findmycar_searchlocation_avnlocation_updated), Toast.LENGTH_SHORT);
            }
        };
        callback.setParent(this);
        return callback;
    }
    private void setImage(EWhereService service) {
        MyCarImage myCarImage = service.getFindMyCarManager().getMyCarImage();
        if(myCarImage != null) {
            // A non-empty URL is loaded from the network with the application context. Otherwise
            // the local image file is loaded with Glide.with(this), which ties the request to this
            // activity's lifecycle.
            if(!ToolUtils.isEmpty(myCarImage.getUrl())) {
                Glide.with(mContext).load(myCarImage.getUrl()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_middle_no_photo_icon)
                        .error(R.drawable.image_middle_no_photo_icon)
                        .fallback(R.drawable.image_middle_no_photo_icon).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        showLoadingText(false);
                        mZoomUserImageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        ToolUtils.makeTextToast(mContext, getString(R.string.please_check_your_internet_connection_or_retry_later), Toast.LENGTH_SHORT);

                    }
                });
            } else {
                // This local load has no failure handler, so a failed load leaves the loading
                // panel on screen.
                Glide.with(this).load(myCarImage.getImageFile()).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.image_middle_no_photo_icon)
                        .error(R.drawable.image_middle_no_photo_icon)
                        .fallback(R.drawable.image_middle_no_photo_icon).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        showLoadingText(false);
                        mZoomUserImageView.setImageBitmap(resource);
                    }
                });
            }
        } else {
            // With no car image recorded, the loading picture is restored and the loading panel is
            // shown again.
            mZoomUserImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_middle_parking_photo_loading));
            showLoadingText(true);
        }
    }
    /**
     * Returns to FindMyCarLocationInfoActivity, bringing an existing instance forward, and
     * finishes with no transition animation.
     */
    public void back() {
        Intent intent = new Intent().setClass(getApplicationContext(), FindMyCarLocationInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean catched = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            catched = true;
        }
        return catched;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and clearing in onPause keeps the static service callback
        // pointing at this screen only while it is in the foreground.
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
    }
    /**
     * The loading panel and the photo view are always shown one at a time, never together.
     */
    private void showLoadingText(boolean show) {
        if (show) {
            mLoading.setVisibility(View.VISIBLE);
            mZoomUserImageView.setVisibility(View.GONE);
        } else {
            mLoading.setVisibility(View.GONE);
            mZoomUserImageView.setVisibility(View.VISIBLE);
        }
    }
}
