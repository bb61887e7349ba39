/*
 * Shows and edits a parked-car memo made of a photo, a map position with its address, and a
 * recorded voice note, all read from and written to the find-my-car manager of EWhereService. The
 * screen stays mostly empty until the service reports ready through the UICallback registered in
 * onResume; refreshUI then fills each section, preferring a server URL over a local file for the
 * photo and the voice. A new photo comes back from the camera activity and is rotated by its EXIF
 * tag, resized, saved as JPEG and stored with status SET before a sync. New recordings follow the
 * same store-then-sync path. Playback progress from the voice manager's listener drives an
 * animated progress bar, and each navigation away finishes this activity.
 */
package tw.com.valnevel.apps.ewhere.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.UUID;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.ExploreFragment;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.BitmapUtility;
import tw.com.valnevel.apps.ewhere.util.Utils;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.ilbcmanager.IlbcExceptionListener;
import tw.com.valnevel.util.ilbcmanager.IlbcVoicePlayerListener;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarImage;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarStatus;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarVoice;

public class FindMyCarLocationInfoActivity extends TrackedActivity {
	protected static EZLog sLog = EZLog.newInstance(true);
	/**
	 * Every captured picture is written under this one file name.
	 */
	public static final String FILENAME_DEFAULT = "mypicture.jpg";
	public static final String TAG_ORIENTATION = "Orientation";
	/**
	 * Duration in milliseconds of each progress-bar animation step in startAnimatorProgressBar.
	 */
	public static final long UPDATE_INTERVAL = 300L;
	/**
	 * Request code for the camera activity; onActivityResult handles only results that carry it.
	 */
	public static int TAKE_PICTURE = 2;
	Context mContext;

	private View mIncludeCarInfo;
	private View mRelativelayoutCarimageviewDate;
	private View mRelativelayoutCarLocationDate;
	private View mLinearRecordPlayContent;
	private View mLinearLayoutRecordContent;
	private View mFrameLayoutRecordProcessBar;
	private View mLinearLayoutBottomMenu;
	private View mRelativeLayoutCarLocationEdit;
	private View mRelativeLayoutCarRecordPlayDate;

	private ImageView mImageViewCameraBg;
	private ImageView mImageViewCameraBtn;
	private ImageView mImageViewRecordPlay;

	private TextView mTextViewRecordPlay;
	private TextView mTextViewCarRecordPlayDate;
	private TextView mTextViewCarRecordPlayDateTime;
	private TextView mTextViewCarLocation;
	private TextView mTextViewCarLocationDate;
	private TextView mTextViewCarLocationDateTime;
	private TextView mTextViewImageDate;
	private TextView mTextViewImageDateTime;

	private VoiceRecordView mVoiceRecordView;
	private ProgressDialog mProgressDialog;
	private ProgressBar mProgressBar;
	private ObjectAnimator mObjectAnimator;
	private EWhereService mEWhereService;
	private UICallback mUICallback;

	/**
	 * Path of the last captured picture, taken from the camera result and read by setImageBitmap.
	 */
	private String mStrImage = "";
	/**
	 * Set by the first onReady, so the screen is filled from the service only once.
	 */
	private boolean mIsInit = false;
	/**
	 * True between onResume and onPause; playRecordVoice does nothing while it is false.
	 */
	private boolean mIsFrontground = false;
	/**
	 * Length of the voice being played, in whole seconds; onProgress divides by it to get the bar
	 * position.
	 */
	private long mMaxSeconds = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sLog.d("onCreate");
		setContentView(R.layout.activity_carinfo_new);
		mContext = getApplicationContext();
		mVoiceRecordView = new VoiceRecordView(this);
		// A finished recording is stored and synced through changeUpdateMyCarVoice; a too-short
		// one is ignored.
		mVoiceRecordView.setVoiceRecordCallback(new VoiceRecordView.VoiceRecordCallback() {
			@Override
			public void onTooShortRecord() {
			}

			@Override
			public void onRecordFinish(Uri tempFile, long length) {
				changeUpdateMyCarVoice(tempFile, length);
			}
		});
		// The record panel is attached before init() and stays hidden until the record area is
		// tapped.
		mVoiceRecordView.setView(findViewById(R.id.relativeLayout_dialogRecordFunction));
		mVoiceRecordView.setRecordDialogGone();

		// initView must run first, because initViewEvent uses mLinearLayoutBottomMenu, which
		// initView assigns.
		initView();
		initViewEvent();

		mVoiceRecordView.init();
		setPlayerListener();

		setIlbcException();

		// The callback is created here but is registered with the service only in onResume and
		// removed again in onPause.
		mUICallback = createUICallback();

		mProgressDialog = ProgressDialog.createProgressDialog(this, 10L, null);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * The back arrow returns to the explore screen with isSuccess false. The bottom menu starts
	 * disabled; refreshUI enables it once a location with both coordinates exists.
	 */
	public void initView(){
		View layoutActionBar = findViewById(R.id.relativeLayout_actionbar);
		((TextView) layoutActionBar.findViewById(R.id.textView_title))
				.setText(getString(R.string.ewhere_findmycar_title));
		layoutActionBar.findViewById(R.id.imageView_back)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						gotoExploreFragment(false, null);
					}
				});

		mLinearLayoutBottomMenu = findViewById(R.id.linearLayout_bottomMenu);

		initCameraArea();
		initCarLocation(findViewById(R.id.include_carInfo));
		initRecord(findViewById(R.id.include_record));

		setGotoExploreFragmentButtonEnable(false);
	}

	/**
	 * onReady is where mEWhereService is first set, and every method that reads the service relies
	 * on this having happened. Later onReady calls are ignored because of mIsInit. When the
	 * location is set from elsewhere, recording and playback are stopped before leaving for the
	 * explore screen with a toast. A location set from the phone reloads all sections.
	 */
	private UICallback createUICallback() {
		UICallback uiCallback = new UICallback() {
			@Override
			public void onReady(EWhereService ewhereService) {
				if (!mIsInit) {
					mIsInit = true;
					sLog.d("onReady");
					mEWhereService = ewhereService;
					refreshUI(ewhereService);
				}
			}

			@Override
			public void onMyCarAvnSet() {
				mVoiceRecordView.getIlbcManager().cancelRecord();
				mVoiceRecordView.getIlbcManager().stopRecord();
				mVoiceRecordView.getIlbcManager().stopPlay();
				gotoExploreFragment(false, null);

				ToolUtils.makeTextToast(mContext, getString(R.string.ewhere_findmycar_searchlocation_avnlocation_updated), Toast.LENGTH_SHORT);
			}

			@Override
			public void onMyCarMobileSet() {
				refreshUI(mEWhereService);
			}
		};

		uiCallback.setParent(this);
		return uiCallback;
	}

	private void initViewEvent() {
		// The bottom menu opens the explore screen in find-my-car rotate mode and leaves isSuccess
		// out of the bundle.
		mLinearLayoutBottomMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoExploreFragment(null, true);
			}
		});
	}


	/**
	 * The camera button always opens the camera; the background image gets its click action later,
	 * from refreshUI or setImage.
	 */
	private void initCameraArea() {
		mImageViewCameraBg = (ImageView) findViewById(R.id.imageView_cameraBg);
		mImageViewCameraBtn = (ImageView) findViewById(R.id.imageView_cameraBtn);
		mRelativelayoutCarimageviewDate = findViewById(R.id.relativelayout_carimageview_date);
		mTextViewImageDate = (TextView) findViewById(R.id.textView_image_date);
		mTextViewImageDateTime = (TextView) findViewById(R.id.textView_image_date_time);

		mImageViewCameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startCamera();
			}
		});
	}

	/**
	 * Starts with placeholder texts for no time and no location; tapping the card leaves for the
	 * parking-point editor.
	 */
	private void initCarLocation(View includeCarInfo) {
		mIncludeCarInfo = includeCarInfo;
		mTextViewCarLocation = (TextView) includeCarInfo.findViewById(R.id.textView_carLocation);
		mRelativeLayoutCarLocationEdit = includeCarInfo.findViewById(R.id.relativeLayout_carLocationEdit);
		mRelativelayoutCarLocationDate = includeCarInfo.findViewById(R.id.relativelayout_carLocation_date);
		mTextViewCarLocationDate = (TextView) findViewById(R.id.textView_carLocation_date);
		mTextViewCarLocationDateTime = (TextView) findViewById(R.id.textView_carLocation_date_time);

		mTextViewCarLocationDate.setText(R.string.ewhere_findmycar_memo_notime);
		mTextViewCarLocation.setText(R.string.ewhere_findmycar_memo_nolocation);
		mTextViewCarLocationDateTime.setText("");

		mIncludeCarInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startEditParkingPoint();
			}
		});
	}

	/**
	 * Tapping the record area opens the record panel, stopping any playing note first.
	 */
	private void initRecord(View includeRecordView) {
		mLinearRecordPlayContent = includeRecordView.findViewById(R.id.linearLayout_recordPlayContent);
		mLinearLayoutRecordContent = includeRecordView.findViewById(R.id.linearLayout_recordContent);
		mRelativeLayoutCarRecordPlayDate = includeRecordView.findViewById(R.id.relativeLayout_carRecordPlay_date);
		mTextViewCarRecordPlayDate = (TextView) findViewById(R.id.textView_carRecordPlay_date);
		mTextViewCarRecordPlayDateTime = (TextView) findViewById(R.id.textView_carRecordPlay_date_time);
		mTextViewCarRecordPlayDate.setText("");
		mTextViewCarRecordPlayDateTime.setText("");

		mTextViewRecordPlay = (TextView) includeRecordView.findViewById(R.id.textView_record_play);
		mImageViewRecordPlay = (ImageView) includeRecordView.findViewById(R.id.imageView_recordImagePlay);
		mFrameLayoutRecordProcessBar = includeRecordView.findViewById(R.id.frameLayout_recordProcessBar);
		mProgressBar = (ProgressBar) includeRecordView.findViewById(R.id.linearLayout_ProgressBarInner);
		// With a maximum of 100, the bar takes the percentage computed in onProgress directly.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		mLinearLayoutRecordContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mVoiceRecordView.getIlbcManager().isPlaying())
					mVoiceRecordView.getIlbcManager().stopPlay();
				mVoiceRecordView.showRecordView(true);
			}
		});
	}

	/**
	 * Fills the photo, location and voice sections from the service's stored memo. Any section
	 * whose object is null is skipped, so it keeps the state its init method gave it.
	 */
	private void refreshUI(final EWhereService ewhereService) {
		MyCarImage myCarImage = ewhereService.getFindMyCarManager().getMyCarImage();

		if(myCarImage != null){
			showView(mRelativelayoutCarimageviewDate);
			displayDateTime(mTextViewImageDate, mTextViewImageDateTime, myCarImage.getClientCreatedAt());

			// A server URL wins over a local file. The background becomes clickable only once the
			// bitmap has loaded; on failure a connection toast is shown and the placeholder
			// remains.
			if(!ToolUtils.isEmpty(myCarImage.getUrl())){
				Glide.with(mContext).load(myCarImage.getUrl())
						.asBitmap()
						.diskCacheStrategy(DiskCacheStrategy.ALL )
						.placeholder(R.drawable.image_middle_no_photo_icon)
						.error(R.drawable.image_middle_no_photo_icon)
						.fallback(R.drawable.image_middle_no_photo_icon)
						.into(new SimpleTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
								mImageViewCameraBg.setImageBitmap(bitmap);
								mImageViewCameraBg.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										startImageViewActivity();
									}
								});
							}

							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								ToolUtils.makeTextToast(mContext, getString(R.string.please_check_your_internet_connection_or_retry_later), Toast.LENGTH_SHORT);
							}
						});
			}else{
				File myCarImageFile = myCarImage.getImageFile();
				if (myCarImageFile != null){
					setImage(myCarImageFile);
				}
			}
		}

		// Becomes true only when both latitude and longitude are present, and it decides whether
		// the bottom menu is enabled.
		boolean isCarLocationExist = false;
		final MyCarLocation myCarLocation = ewhereService.getFindMyCarManager().getMyCarLocation();
		if (myCarLocation != null) {
			if(myCarLocation.getLat() != null && myCarLocation.getLng() != null){
				setCarLocation(myCarLocation.getAddress());
				isCarLocationExist = true;
			}

			// coordinates are shown until the address lookup finishes
			if (isCarLocationExist) {
				// Up to six decimals with trailing zeros dropped: 25.0330000 and 121.5654000 show
				// as (25.033,121.5654).
				DecimalFormat decimalFormat = new DecimalFormat("#.######");
				setCarLocation("(" + decimalFormat.format(myCarLocation.getLat()) + "," + decimalFormat.format(myCarLocation.getLng()) + ")");

				// The listener keeps the final myCarLocation and ewhereService references so the
				// result can be written back to both the local object and the manager.
				EZMapManager.getAddressByLocation(mContext, null, new EZLatLng(myCarLocation.getLat().doubleValue(), myCarLocation.getLng().doubleValue()), new EZMap.OnGetAddressByLocationListener() {
					@Override
					public void onGetAddressByLocation(EZLatLng latlng, String name, final String address) {
						if (address != null) {
							// The lookup result is applied through runOnUiThread. A null address
							// is dropped, and an empty one is only logged. The address is saved
							// into the stored location with its status kept, so a location still
							// waiting to be uploaded stays SET.
							post(new Runnable() {
								@Override
								public void run() {
									if (ToolUtils.isEmpty(address)) {
										sLog.i("address is empty!!");
									} else {
										setCarLocation(address);
										myCarLocation.setAddress(address);
										ewhereService.getFindMyCarManager().setMyCarAddress(address);
									}
								}
							});
						}
					}
				});
			}
		}

		setGotoExploreFragmentButtonEnable(isCarLocationExist);

		// Duration is in milliseconds. A URL takes precedence; otherwise the local file is used,
		// which setRecord treats as absent if it is null or the length is zero.
		MyCarVoice myCarVoice = ewhereService.getFindMyCarManager().getMyCarVoice();
		if (myCarVoice != null) {
			long length = myCarVoice.getDuration();

			if (!ToolUtils.isEmpty(myCarVoice.getUrl())) {
				String soundUrl = myCarVoice.getUrl();
				setRecordWithUrl(soundUrl, length);
			} else {
				File voiceFile = myCarVoice.getVoiceFile();
				setRecord(voiceFile, length);
			}
		}
	}

	/**
	 * A disabled menu is also drawn at half opacity.
	 */
	private void setGotoExploreFragmentButtonEnable(boolean isEnable){
		if (isEnable) {
			mLinearLayoutBottomMenu.setAlpha(1f);
			mLinearLayoutBottomMenu.setEnabled(true);
		} else {
			mLinearLayoutBottomMenu.setAlpha(0.5f);
			mLinearLayoutBottomMenu.setEnabled(false);
		}
	}

	// play record voice
	private void playRecordVoice() {
		// mMaxSeconds is refreshed first so onProgress divides by this voice's length; for
		// example, 12500 ms gives 12. Any current playback is stopped, and the local file is
		// preferred over the URL.
		if (mIsFrontground) {
			MyCarVoice myCarVoice = mEWhereService.getFindMyCarManager().getMyCarVoice();
			if (myCarVoice != null) {
				mMaxSeconds = myCarVoice.getDuration() / 1000;
				mVoiceRecordView.getIlbcManager().stopPlay();
				File voiceFile = myCarVoice.getVoiceFile();
				Uri voiceUri = voiceFile != null ? Uri.fromFile(voiceFile) : Uri.parse(myCarVoice.getUrl());
				mVoiceRecordView.getIlbcManager().startPlay(voiceUri, 1L);
			}
		}
	}

	// setImage
	private void setImage(File src) {
		// Reads the image's creation time from the manager, so the stored MyCarImage must already
		// be set, as sendImage does before calling here.
		if (src != null) {
			showView(mRelativelayoutCarimageviewDate);
			displayDateTime(mTextViewImageDate, mTextViewImageDateTime, mEWhereService.getFindMyCarManager().getMyCarImage().getClientCreatedAt());

			Glide.with(this).load(src)
					.asBitmap()
					.signature(new StringSignature(UUID.randomUUID().toString()))
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.image_middle_no_photo_icon)
					.error(R.drawable.image_middle_no_photo_icon)
					.fallback(R.drawable.image_middle_no_photo_icon)
					.centerCrop().into(new SimpleTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
					mImageViewCameraBg.setImageBitmap(resource);
				}
			});
			mImageViewCameraBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startImageViewActivity();
				}
			});
		} else {
			// With no file, the date row disappears and tapping the background opens the camera
			// instead of the viewer.
			hideView(mRelativelayoutCarimageviewDate);

			mImageViewCameraBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startCamera();
				}
			});
		}
	}

	/**
	 * A zero timestamp counts as not recorded, and the current time is shown instead. Today and
	 * yesterday are shown as words; other days use the formatted date.
	 */
	private void displayDateTime(TextView TextViewData, TextView TextViewDataTime, long clientCreatedAt){
		Utils.DateTime dateTime;
		if(clientCreatedAt == 0){
			dateTime = Utils.getConvertDateTime(System.currentTimeMillis());
		}else{
			dateTime = Utils.getConvertDateTime(clientCreatedAt);
		}

		TextViewDataTime.setText(dateTime.getCreateTime());
		if (dateTime.getDateCategory() == Utils.DateCategory.TODAY) {
			TextViewData.setText(getString(R.string.ewhere_findmycar_memo_today));
		} else if (dateTime.getDateCategory() == Utils.DateCategory.YESTERODAY) {
			TextViewData.setText(getString(R.string.ewhere_findmycar_memo_yesterday));
		} else {
			TextViewData.setText(dateTime.getDateTime());
		}
	}

	/**
	 * An empty text hides the date row and makes the edit marker invisible while keeping its
	 * space. Otherwise the date comes from the stored location, which must exist.
	 */
	private void setCarLocation(String carLocation){
		mTextViewCarLocation.setText(carLocation);
		if (!ToolUtils.isEmpty(carLocation)) {
			mRelativeLayoutCarLocationEdit.setVisibility(View.VISIBLE);
			showView(mRelativelayoutCarLocationDate);

			displayDateTime(mTextViewCarLocationDate, mTextViewCarLocationDateTime, mEWhereService.getFindMyCarManager().getMyCarLocation().getClientCreatedAt());
		} else {
			mRelativeLayoutCarLocationEdit.setVisibility(View.INVISIBLE);
			hideView(mRelativelayoutCarLocationDate);
		}
	}
	
	/**
	 * Toggles playback. When idle, it starts the voice and shows the stop icon and progress frame;
	 * otherwise it stops playback and restores the play icon.
	 */
	private View.OnClickListener RecordPlayOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (!mVoiceRecordView.getIlbcManager().isPlaying()) {
				playRecordVoice();
				mImageViewRecordPlay.setImageResource(R.drawable.icon_middle_cell_carinfo_stop);
				mFrameLayoutRecordProcessBar.setVisibility(View.VISIBLE);
			} else {
				mVoiceRecordView.getIlbcManager().stopPlay();
				mImageViewRecordPlay.setImageResource(R.drawable.icon_middle_cell_carinfo_play);
				mFrameLayoutRecordProcessBar.setVisibility(View.INVISIBLE);
			}
		}
	};

	// setRecord with Url
	private void setRecordWithUrl(String record, long recordLengh) {
		// Unlike setRecord, this does not check the length. The label uses whole seconds, so 4500
		// ms shows as 4 followed by the seconds text.
		mImageViewRecordPlay.setAlpha(1f);
		mImageViewRecordPlay.setImageResource(R.drawable.icon_middle_cell_carinfo_play);

		showView(mRelativeLayoutCarRecordPlayDate);
		displayDateTime(mTextViewCarRecordPlayDate, mTextViewCarRecordPlayDateTime, mEWhereService.getFindMyCarManager().getMyCarVoice().getClientCreatedAt());
		mLinearRecordPlayContent.setOnClickListener(RecordPlayOnClickListener);

		mTextViewRecordPlay.setText(recordLengh / 1000 + getString(R.string.ewhere_findmycar_recordvoice_time_sec));
	}

	// setRecord
	private void setRecord(File voiceFile, long recordLength) {
		// A voice counts as present only with a file and a positive length. Otherwise the date row
		// is hidden and the play icon dimmed, and no click action is attached here.
		if (voiceFile != null && recordLength > 0) {
			showView(mRelativeLayoutCarRecordPlayDate);
			displayDateTime(mTextViewCarRecordPlayDate, mTextViewCarRecordPlayDateTime, mEWhereService.getFindMyCarManager().getMyCarVoice().getClientCreatedAt());

			mImageViewRecordPlay.setAlpha(1f);
			mLinearRecordPlayContent.setOnClickListener(RecordPlayOnClickListener);

			mTextViewRecordPlay.setText(recordLength / 1000 + getString(R.string.ewhere_findmycar_recordvoice_time_sec));
		} else {
			hideView(mRelativeLayoutCarRecordPlayDate);
			mImageViewRecordPlay.setImageResource(R.drawable.icon_middle_cell_carinfo_play);
			mImageViewRecordPlay.setAlpha(0.5f);
		}
	}

	// start camera
	private void startCamera() {
		Intent intent = new Intent(this, StartCamaraActivity.class);
		startActivityForResult(intent, TAKE_PICTURE);
		// Passing 0 for both animations turns off the transition animation.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回照片拍摄结果
		if (requestCode == TAKE_PICTURE) {
			if (resultCode == Activity.RESULT_OK) {
				// The picture path comes from the imageMember.path extra of the result.
				mStrImage = data.getExtras().getString("imageMember.path");
				setImageBitmap();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				sLog.w("take picture canceled");
			} else {
				sLog.w("take picture failure");
			}
		}
	}

	private void setImageBitmap() {
		sLog.d("into setImageBitmap=" + mStrImage);
		try {
			ExifInterface mExifInterface = new ExifInterface(mStrImage);
			String orientation = mExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			// A missing tag falls back to ORIENTATION_UNDEFINED, which leaves the angle at 0.
			int orientationAsNumber = orientation != null ? Integer.valueOf(orientation) : ExifInterface.ORIENTATION_UNDEFINED;
			sLog.d("into TAG_ORIENTATION=" + mExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
			float rotate = 0;
			switch (orientationAsNumber) {
			case ExifInterface.ORIENTATION_UNDEFINED:
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				rotate = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				// -90 is the same turn as 270 degrees clockwise.
				rotate = -90;
				break;
			// Mirrored orientations are mapped only to the angle of their rotation part, since the
			// resize call below takes just an angle.
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				rotate = 0;
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				rotate = -90;
				break;
			default:
				break;
			}
			// Scaled to fit within 800 by 800, with the angle applied.
			Bitmap bmp = BitmapUtility.getInstance().resizeBitmapFile(mStrImage, 800, 800, rotate);
			sendImage(bmp, FILENAME_DEFAULT);
		} catch (IOException e) {
			// An IOException while reading the EXIF data skips sending; it is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * A null bitmap does nothing. The image is stored in the manager before setImage runs, because
	 * setImage reads its creation time back from there. Height and width are recorded as 800, the
	 * resize bounds. Size is the bitmap's in-memory byte count; for example, 800 by 600 at four
	 * bytes per pixel gives 1,920,000.
	 */
	public void sendImage(Bitmap bitmap, String fileName) {
		if (bitmap != null) {
			File myPictureFile = writeJPEG(fileName, bitmap);

			MyCarImage myCarImage = new MyCarImage();
			myCarImage.setHeight(800);
			myCarImage.setWidth(800);
			myCarImage.setSize(bitmap.getByteCount());
			myCarImage.setImageFile(myPictureFile);
			
			mEWhereService.getFindMyCarManager().setMyCarImage(myCarImage, MyCarStatus.SET);
			mEWhereService.syncOperationMyCar();

			setImage(myPictureFile);
		}
	}

	private File writeJPEG(String fileName, Bitmap bmp) {
		return BitmapUtility.getInstance().writeBitmapToJPEGFile(mContext, bmp, fileName);
	}

	private void startImageViewActivity() {
		// The viewer is brought forward if it already exists, and this activity finishes so it
		// does not stay below the viewer.
		Intent intent = new Intent().setClass(mContext, FindMyCarViewImageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	private void startEditParkingPoint() {
		Intent intent = new Intent().setClass(mContext, FindMyCarEditParkingPointActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Player callbacks change views only through post, which runs them on the UI thread.
	 */
	private void setPlayerListener() {
		mVoiceRecordView.getIlbcManager().setIlbcVoicePlayerListener(new IlbcVoicePlayerListener() {
			@Override
			public void onStart(Uri uri, Long cid) {
				sLog.d("play,onStart, uri[" + uri + "],cid[" + cid + "]");
			}

			@Override
			public void onStop(Uri uri, Long cid) {
				sLog.d("play,onStop, uri[" + uri + "],cid[" + cid + "]");
				post(new Runnable() {
					@Override
					public void run() {
						mImageViewRecordPlay.setImageResource(R.drawable.icon_middle_cell_carinfo_play);
						mProgressBar.setProgress(0);
						mFrameLayoutRecordProcessBar.setVisibility(View.INVISIBLE);

						// After stopping, the label shows the full voice length again instead of
						// the last progress second.
						long time = mEWhereService.getFindMyCarManager().getMyCarVoice().getDuration();
						mTextViewRecordPlay.setText(time / 1000 + getString(R.string.ewhere_findmycar_recordvoice_time_sec));
					}
				});
			}

			@Override
			public void onProgress(Uri uri, Long cid, final long seconds, long maxSecond) {
				sLog.d("play,onProgress, uri[" + uri + "],cid[" + cid + "]seconds[" + seconds + "],maxSeconds[" + mMaxSeconds + "]");
				post(new Runnable() {
					@Override
					public void run() {
						// For example, 3 seconds of a 10-second voice gives 0.3 and position 30 on
						// the 0 to 100 bar.
						float percentage = seconds / (float) mMaxSeconds;
						int iposition = (int) (percentage * 100);

						startAnimatorProgressBar(iposition);
						mTextViewRecordPlay.setText(seconds + getString(R.string.ewhere_findmycar_recordvoice_time_sec));
					}
				});
			}

		});
	}

	/**
	 * Only a changed position starts work, and a running animation is cancelled first. Zero is set
	 * at once; other values animate from the current progress over UPDATE_INTERVAL.
	 */
	protected void startAnimatorProgressBar(int iposition) {
		if (iposition != mProgressBar.getProgress()) {
			if (mObjectAnimator != null)
				mObjectAnimator.cancel();
			if (iposition == 0) {
				mProgressBar.setProgress(0);
			} else {
				mObjectAnimator = ObjectAnimator.ofInt(mProgressBar, "progress", new int[] { iposition });
				mObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					// end() reports one more update, so the flag stops the listener from calling
					// end() again from inside that update.
					private boolean isEnd = false;

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						// Once the player has gone idle, the animation jumps to its end value
						// instead of running its course.
						if (mVoiceRecordView.getIlbcManager().isIdle() && !isEnd) {
							isEnd = true;
							animation.end();
						}
					}
				});
				mObjectAnimator.setDuration(UPDATE_INTERVAL);
				mObjectAnimator.start();
			}
		}
	}

	/**
	 * A null argument leaves that key out of the bundle. The explore screen is chosen through the
	 * init_fragment extra, and this activity finishes.
	 */
	private void gotoExploreFragment(Boolean isSuccess, Boolean isFindMyCarRotateMode) {
		Intent intent = new Intent().setClass(mContext, EWhereActivity.class);
		intent.putExtra("init_fragment", ExploreFragment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Bundle bundle = new Bundle();
		if (isSuccess != null) {
			bundle.putBoolean("isSuccess", isSuccess);
		}

		if (isFindMyCarRotateMode != null) {
			bundle.putBoolean("is_find_my_car_rotate_mode", isFindMyCarRotateMode);
		}

		intent.putExtra("init_fragment_bundle", bundle);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	public long getMaxSeconds() {
		return mMaxSeconds;
	}

	public void setMaxSeconds(long maxSeconds) {
		this.mMaxSeconds = maxSeconds;
	}

	/**
	 * An existing MyCarVoice is reused, so only its file and duration change. The voice is stored
	 * with status SET and synced before the row is refreshed and the record panel closed.
	 */
	public void changeUpdateMyCarVoice(Uri tempFile, long length) {
		File voiceFile = new File(tempFile.getPath());
		MyCarVoice myCarVoice = mEWhereService.getFindMyCarManager().getMyCarVoice();

		if(myCarVoice == null){
			myCarVoice = new MyCarVoice();
		}
		myCarVoice.setVoiceFile(voiceFile);
		myCarVoice.setDuration(length);
		
		mEWhereService.getFindMyCarManager().setMyCarVoice(myCarVoice, MyCarStatus.SET);
		mEWhereService.syncOperationMyCar();

		setRecord(voiceFile, length);

		if (mVoiceRecordView.isShown())
			mVoiceRecordView.showRecordView(false);
	}

	public boolean isFrontground() {
		return mIsFrontground;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and goes to the explore screen with isSuccess false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoExploreFragment(false, null);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		sLog.d("onResume");
		mIsFrontground = true;
		// The callback is registered only while the activity is in the foreground.
		EWhereService.setCallback(mUICallback);
		mVoiceRecordView.getIlbcManager().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sLog.d("onPause");
		mIsFrontground = false;
		// Clearing the callback keeps service events from reaching a paused screen. Any ongoing
		// recording is cancelled, and the record panel is closed.
		EWhereService.setCallback(null);
		mVoiceRecordView.getIlbcManager().cancelRecord();
		mVoiceRecordView.getIlbcManager().onPause();
		if (mVoiceRecordView.isShown()) {
			mVoiceRecordView.showRecordView(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs the runnable on the UI thread; the listener code here uses it for view updates.
	 */
	public void post(Runnable runnable) {
		runOnUiThread(runnable);
	}

	/**
	 * compareTo ignores scale, so 1.0 and 1.00 count as equal here, unlike with equals.
	 */
	public boolean compareEqual(BigDecimal bd1, BigDecimal bd2) {
		return (bd1.compareTo(bd2) == 0);
	}

	/**
	 * A failed download stops playback and resets the play icon and bar on the UI thread, then
	 * shows a connection toast.
	 */
	public void setIlbcException() {
		mVoiceRecordView.getIlbcManager().setIlbcExceptionListener(new IlbcExceptionListener() {

			@Override
			public void onDownloadFailure(Exception e, String path, Long key) {
				if (mVoiceRecordView.getIlbcManager().isPlaying())
					mVoiceRecordView.getIlbcManager().stopPlay();
				post(new Runnable() {
					@Override
					public void run() {
						mImageViewRecordPlay.setImageResource(R.drawable.icon_middle_cell_carinfo_play);
						mProgressBar.setProgress(0);
						mFrameLayoutRecordProcessBar.setVisibility(View.INVISIBLE);
					}
				});

				ToolUtils.makeTextToast(mContext, getString(R.string.please_check_your_internet_connection_or_retry_later), Toast.LENGTH_SHORT);
			}

		});
	}

	/**
	 * GONE frees the view's space, unlike the INVISIBLE used for the edit marker and the progress
	 * frame.
	 */
	private void hideView(View view){
		view.setVisibility(View.GONE);
	}
	private void showView(View view){
		view.setVisibility(View.VISIBLE);
	}
}
