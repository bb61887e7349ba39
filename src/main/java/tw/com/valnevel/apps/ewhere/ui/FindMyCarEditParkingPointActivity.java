/*
 * Lets the user pick a new parking point for the car by panning a map, and saves the map centre as
 * the car location when they confirm. onCreate finds the views, wires the dialog buttons and
 * builds a CurrentLocationManager. The UICallback it creates is registered with EWhereService in
 * onResume and cleared in onPause. When the service reports onReady, the map is loaded with
 * markers for the car and the user's position, and the location buttons are enabled. Car-sync
 * notifications re-read the car location and may show a one-off notice about who changed it.
 * Confirming or going back both return to FindMyCarLocationInfoActivity and finish this screen.
 */
package tw.com.valnevel.apps.ewhere.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.ChangeIconView;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManager;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManagerCallback;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.UIPositioningStatusDetectorCallback;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.OtherDeviceChangeInfoDialogManager;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarStatus;

public class FindMyCarEditParkingPointActivity extends TrackedActivity {

	protected static EZLog sLog = EZLog.newInstance(true);
	private View mLayoutCurrentLocaionLocating;
	private CurrentLocationManager mCurrentLocationManager;

	/**
	 * Its checked state is read only when this dialog's confirm button is pressed; if ticked, the
	 * mobile notice is suppressed from then on.
	 */
	private CheckBox mCheckBoxFindMyCarUpdatedDialogMobile;// 汽車手機定位被更新提示
	private CheckBox mCheckBoxFindMyCarUpdatedDialogAVN;// 汽車ACC OFF後被更新提示
	/**
	 * Null until the UICallback's onReady runs; the sync callbacks check it before reading the car
	 * location.
	 */
	private EWhereService mEWhereService;
	private UICallback mUICallback;

	private ImageButton mCurrentLocaionImpresission;

	private ImageButton mCurrentLocationLocating;

	private View mCurrentLocationLocatingLoading;

	private View mRelativeLayoutGpsSettingDialog;

	private View mRelativeLayoutNetworkSettingDialog;

	private View mRelativeLayoutNoPrecissionLocatingDialog;

	private View mRelativeLayoutLocatingBottomStatusBar;

	Context mContext;

	private ChangeIconView mCurrentLocationChangeIconView;

	private ImageButton mCurrentLocationBtn;

	private View mRelativeLayoutFindmycarUpdatedDialogMobile;

	private View mRelativeLayoutFindmycarUpdatedDialogAvn;

	private OtherDeviceChangeInfoDialogManager mOtherDeviceChangeInfoDialogManager;

	private EZMap mEZMap;
	/**
	 * Replaced, not moved, on each update, so its icon always matches the locating status at the
	 * time it was drawn.
	 */
	EZMarker mCurrentLocationMarker;

	private EZMarker mMyCarMarker;

	/**
	 * Must be assigned before setButtonOkEnable is first called, because that method dereferences
	 * it.
	 */
	private View mLinearLayoutOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before initViewEvent and initCurrentLocationManager, since both read
		// the view fields it fills. The callback is only created here; it takes effect once
		// onResume registers it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_move_car_poi);
		mContext = getApplicationContext();
		mOtherDeviceChangeInfoDialogManager = new OtherDeviceChangeInfoDialogManager(
				this);
		initView();
		initViewEvent();
		initCurrentLocationManager(this);
		mUICallback = createUICallback();

	}

	/**
	 * Both update dialogs contain a view with the id button_segmentButtonRight, so each checkbox
	 * is looked up inside its own dialog layout rather than across the activity.
	 */
	private void initView() {
		mRelativeLayoutFindmycarUpdatedDialogMobile = findViewById(R.id.relativeLayout_findmycar_updated_dialog_mobile);
		mRelativeLayoutFindmycarUpdatedDialogAvn = findViewById(R.id.relativeLayout_findmycar_updated_dialog_avn);
		mCheckBoxFindMyCarUpdatedDialogMobile = (CheckBox) mRelativeLayoutFindmycarUpdatedDialogMobile
				.findViewById(R.id.button_segmentButtonRight);
		mCheckBoxFindMyCarUpdatedDialogAVN = (CheckBox) mRelativeLayoutFindmycarUpdatedDialogAvn
				.findViewById(R.id.button_segmentButtonRight);

		mCurrentLocationBtn = (ImageButton) findViewById(R.id.imageButton_currentLocaion);
		// Both location buttons stay disabled until the map has loaded, because their click
		// handlers need the map and the current location marker; initMap enables them.
		mCurrentLocationBtn.setEnabled(false);
		mCurrentLocaionImpresission = (ImageButton) findViewById(R.id.imageButton_currentLocaion_impresission);
		mCurrentLocaionImpresission.setEnabled(false);
		mLayoutCurrentLocaionLocating = findViewById(R.id.layout_currentLocaion_locating);
		mCurrentLocationLocating = (ImageButton) findViewById(R.id.imageButton_currentLocaion_locating);

		mCurrentLocationLocatingLoading = findViewById(R.id.imageView_loading);

		mRelativeLayoutGpsSettingDialog = findViewById(R.id.relativeLayout_gps_setting_dialog);
		mRelativeLayoutNetworkSettingDialog = findViewById(R.id.relativeLayout_network_setting_dialog);
		mRelativeLayoutNoPrecissionLocatingDialog = findViewById(R.id.relativeLayout_no_precission_locating_dialog);
		mRelativeLayoutLocatingBottomStatusBar = findViewById(R.id.relativeLayout_locating_bottom_status_bar);

		// back btn
		View backBtn = findViewById(R.id.imageView_backBtn);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				back();

			}
		});

		// 儲存 btn
		mLinearLayoutOk = findViewById(R.id.linearLayout_ok);
		setButtonOkEnable(true);
		ImageView imageViewSave = (ImageView) findViewById(R.id.imageView2);
		// Tapping the save area runs setParkingPointConfirm, which stores the current map centre.
		ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_ok),
				imageViewSave, new Runnable() {

					@Override
					public void run() {
						setParkingPointConfirm();
					}
				});

	}

	/**
	 * The GPS and network dialogs send the user to system settings on confirm. The "no precise
	 * location" dialog restarts locating on confirm. These listeners use mCurrentLocationManager,
	 * which is assigned later in onCreate, but clicks can only arrive after onCreate has finished.
	 */
	private void initViewEvent() {
		initFindmycarUpdatedDialogMobileViewEvent();
		initFindmycarUpdatedDialogAVNViewEvent();

		mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogConfirm)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentLocationManager.dismissGpsInvaildDialog();
						mCurrentLocationManager.changeToSystemSetting();
					}
				});

		mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogNoCancel)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentLocationManager.dismissGpsInvaildDialog();
					}
				});

		mRelativeLayoutNetworkSettingDialog.findViewById(
				R.id.button_dialogConfirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentLocationManager.dismissNetWorkInvaildDialog();
						mCurrentLocationManager.changeToSystemSetting();
					}
				});

		mRelativeLayoutNetworkSettingDialog.findViewById(
				R.id.button_dialogNoCancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentLocationManager.dismissNetWorkInvaildDialog();
					}
				});

		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(
				R.id.button_dialogConfirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentLocationManager.dismissReLocatingDialog();
						mCurrentLocationManager.startLocating();
					}
				});

		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(
				R.id.button_dialogNoCancel).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrentLocationManager.dismissReLocatingDialog();
					}
				});

	}

	/**
	 * Ticking the checkbox before confirming tells the dialog manager not to show the mobile
	 * notice again; the dialog is hidden either way.
	 */
	private void initFindmycarUpdatedDialogMobileViewEvent() {
		mRelativeLayoutFindmycarUpdatedDialogMobile.findViewById(
				R.id.button_dialogConfirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCheckBoxFindMyCarUpdatedDialogMobile.isChecked()) {
							mOtherDeviceChangeInfoDialogManager
									.setIsNotShowMyCarMobileNotice(true);
						}
						dismissView(mRelativeLayoutFindmycarUpdatedDialogMobile);
					}
				});

		// Registering an empty listener makes the overlay clickable, so taps on it are consumed
		// instead of reaching the views underneath.
		mRelativeLayoutFindmycarUpdatedDialogMobile.findViewById(
				R.id.frameLayout_blocking).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
	}

	private void initFindmycarUpdatedDialogAVNViewEvent() {
		// Same pattern as the mobile dialog, but for the notice shown after the car's ACC turns
		// off.
		mRelativeLayoutFindmycarUpdatedDialogAvn.findViewById(
				R.id.button_dialogConfirm).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCheckBoxFindMyCarUpdatedDialogAVN.isChecked()) {
							mOtherDeviceChangeInfoDialogManager
									.setIsNotShowMyCarAVNNotice(true);
						}
						dismissView(mRelativeLayoutFindmycarUpdatedDialogAvn);
					}
				});

		mRelativeLayoutFindmycarUpdatedDialogAvn.findViewById(
				R.id.frameLayout_blocking).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
	}

	private void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	private void dismissView(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * The same layouts wired in initViewEvent are handed to the manager here, so it can show and
	 * hide them itself.
	 */
	private void initCurrentLocationManager(Activity activity) {
		CurrentLocationManager.Builder builder = new CurrentLocationManager.Builder();
		builder.setActivity(activity);
		builder.setCurrentLocationChangeIconView(createCurrentLocationChangeIconView(
				mCurrentLocationBtn, mLayoutCurrentLocaionLocating,
				mCurrentLocaionImpresission, mCurrentLocationLocatingLoading));

		mCurrentLocationManager = builder.build();
		mCurrentLocationManager.setCurrentLocationManagerCallback(mCurrentLocationManagerCallback);
		mCurrentLocationManager.setUIPositioningStatusDetectorCallback(mUIPositioningStatusDetectorCallback);

		// 設定gps dialog 顯示區塊
		mCurrentLocationManager.setGpsDialogView(mRelativeLayoutGpsSettingDialog);
		// 設定網路 dialog 顯示區塊
		mCurrentLocationManager
				.setNetWorkDialogView(mRelativeLayoutNetworkSettingDialog);
		// 設定狀態欄 定位中.. 顯示區塊
		mCurrentLocationManager
				.setLocatingStatusBarView(mRelativeLayoutLocatingBottomStatusBar);
		// 設定 重新定位Dialog 顯示區塊
		mCurrentLocationManager
				.setReLocatingDialogView(mRelativeLayoutNoPrecissionLocatingDialog);

	}

	/**
	 * 建立 ChangeIconView物件
	 * 
	 * @param preciseView
	 *            圖示view
	 * @param locatingView
	 *            圖示+文字view
	 * @param impreciseView
	 *            圖示view
	 * @param animationView
	 *            圖示view 動畫用 (旋轉)
	 */
	private ChangeIconView createCurrentLocationChangeIconView(View preciseView, View locatingView, View impreciseView, View animationView) {

		// The four views and the rotation animation resource are handed to ChangeIconView, which
		// CurrentLocationManager receives through the builder.
		mCurrentLocationChangeIconView = new ChangeIconView(this, 
				preciseView, 
				locatingView, 
				impreciseView, 
				animationView, 
				R.anim.animation_togo_waiting);

		return mCurrentLocationChangeIconView;

	}

	/*
	 * checkGpsOrStartLocating
	 */
	private void doCheckGpsOrStartLocating(EWhereService service) {
		// If the GPS check fails, no locating is started from here.
		if (mCurrentLocationManager.checkGpsStatus(service)) {
			mCurrentLocationManager.startLocating();
		}

	}


	/**
	 * 設定 工具列 OK btn enable
	 */
	private void setButtonOkEnable(boolean isEnable) {
		// Disabled looks are shown by dropping the icon and label to 40% opacity; enabled restores
		// full opacity.
		ImageView imageViewSave = (ImageView) findViewById(R.id.imageView2);
		TextView textViewSave = (TextView) findViewById(R.id.textView);
		if (isEnable) {
			mLinearLayoutOk.setEnabled(true);
			imageViewSave.setEnabled(true);
			imageViewSave.setAlpha(1.0f);
			textViewSave.setAlpha(1.0f);
		} else {
			mLinearLayoutOk.setEnabled(false);
			imageViewSave.setEnabled(false);
			imageViewSave.setAlpha(0.4f);
			textViewSave.setAlpha(0.4f);
		}
	}

	private UICallback createUICallback() {
		// onReady stores the service first, because the map listener and the sync handlers below
		// read mEWhereService. The three sync events all re-read the car location and run the same
		// change check.
		UICallback callback = new UICallback() {

			@Override
			public void onReady(EWhereService service){
				mEWhereService = service;
				// 初始化 map
				doInitMap(service);
				initViewEventWithService(service);

			}
			
			@Override
			public void onCompletedMyCarSyn() {
				sLog.d("收到同步MyCarSync完成");
				// 1. 收到 同步完成的 callback
				// 2. 取得 mycar 現在的資料
				if(mEWhereService!=null){
					checkIsShowMyCarUpdatedDialog(getMyCarLocation());
				}
			}

			@Override
			public void onMyCarAvnSet() {
				
				sLog.d("收到onMyCarAvnSet");
				// 取得 mycar 現在的資料
				if(mEWhereService!=null){
					checkIsShowMyCarUpdatedDialog(getMyCarLocation());
				}
				
			}

			@Override
			public void onMyCarMobileSet() {
				sLog.d("收到onMyCarMobileSet");
				// 取得 mycar 現在的資料
				if(mEWhereService!=null){
					checkIsShowMyCarUpdatedDialog(getMyCarLocation());
				}
			}
			
		};
		
		callback.setParent(this);
		return callback;
	}

	/**
	 * Both buttons behave the same: centre on the current marker at a zoom of at least 16.8, then
	 * check GPS and, if it passes, locate again.
	 */
	private void initViewEventWithService(final EWhereService service) {
		// 定位圖示 按鈕 點擊事件
		mCurrentLocationBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
				doCheckGpsOrStartLocating(service);
			}
		});

		// 精準度 按鈕 點擊事件
		mCurrentLocaionImpresission.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳到當前位置
				moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
				doCheckGpsOrStartLocating(service);
			}
		});
	}

	private CurrentLocationManagerCallback mCurrentLocationManagerCallback = new CurrentLocationManagerCallback() {

		// Saves the fix in the manager and redraws the marker, which also picks the icon for the
		// new status.
		@Override
		public void onLocatingSuccess(EZLatLng currentLatLng) {
			
			sLog.d("into CurrentLocatingTest onLocatingSuccess,currentLatLng=["
					+ currentLatLng + "]");
			mCurrentLocationManager.saveLocation(currentLatLng);
			
			setCurrentLocationMarker(currentLatLng);
		
		}

		@Override
		public void onLocatingFailed() {
			sLog.d("into CurrentLocatingTest onLocatingFailed");
			// The relocating dialog appears only when the network check passes and the manager is
			// not in silent mode.
			if (mCurrentLocationManager.checkNetWorkStatus() && !mCurrentLocationManager.isSlientMode()) {
				
				mCurrentLocationManager.showRelocatingDialog();
			}
		}
	};

	private UIPositioningStatusDetectorCallback mUIPositioningStatusDetectorCallback = new UIPositioningStatusDetectorCallback() {
		
		@Override
		public void onLocationChanged(EZLatLng currentLatLng) {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationChanged("
					+ currentLatLng + ")");
			mCurrentLocationManager.saveLocation(currentLatLng);
			if (mEZMap != null) {
				// 精準中
				// 不精準
				setCurrentLocationMarker(currentLatLng);
			}
		}

		@Override
		public void onLocationInvaild() {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationInvaild()");
			// 不精準
			if (mEZMap != null) {

				if (mCurrentLocationMarker != null) {
					// 精準中
					// 不精準
					setCurrentLocationMarker(mCurrentLocationMarker.getPosition());
					
				} else if (mEWhereService != null) {
					
					setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
				}
			}
		}
	};


	/**
	 * Callers must make sure mEWhereService is set; this dereferences it directly.
	 */
	private MyCarLocation getMyCarLocation() {
		return mEWhereService.getFindMyCarManager().getMyCarLocation();
	}

	/**
	 * Acts only when the dialog manager reports that the car location has changed. A location set
	 * from "mobile" takes precedence: even with status acc_off it shows the mobile notice, not the
	 * AVN one. Other sources show the AVN notice for "acc_off", only redraw the pin for "move",
	 * and do nothing for any other status, so the old pin stays.
	 */
	private void checkIsShowMyCarUpdatedDialog(MyCarLocation mycarLocation) {
		
		if (mOtherDeviceChangeInfoDialogManager
				.checkIsMyCarChanged(mycarLocation)) {

			if (mycarLocation.getSetFrom().equals("mobile")) {
				if (!mOtherDeviceChangeInfoDialogManager
						.isNotShowMyCarMobileNotice()) {
					showView(mRelativeLayoutFindmycarUpdatedDialogMobile);
				}

				setMyCarMarker(mycarLocation.getLat(), mycarLocation.getLng(),
						mycarLocation.getStatus());
			} else if (mycarLocation.getStatus().equals("acc_off")) {// car
				if (!mOtherDeviceChangeInfoDialogManager
						.isNotShowMyCarAVNNotice()) {
					showView(mRelativeLayoutFindmycarUpdatedDialogAvn);
				}
				setMyCarMarker(mycarLocation.getLat(), mycarLocation.getLng(),
						mycarLocation.getStatus());

			} else if(mycarLocation.getStatus().equals("move") ){//car
				setMyCarMarker(mycarLocation.getLat(), mycarLocation.getLng(),
						mycarLocation.getStatus());
			}

		}

		// Runs whether or not a change was found, so the next sync is compared against this
		// location.
		mOtherDeviceChangeInfoDialogManager
				.setCurrentMyCarLocation(mycarLocation);
	}
	
	private void doInitMap(EWhereService service) {

		// The map is first opened at the manager's latest known location.
		initMap(mCurrentLocationManager.getLatestKnownLocation(service), service);

	}

	public void initMap(final EZLatLng initLatLng,
			final EWhereService service) {

		sLog.d("initMap", initLatLng);

		// initLatLng is passed both to the loader and to the first current-location marker.
		EZMapManager.load(this,
				R.id.linearLayout_map,
				new EZMapManager.OnMapLoadedListener() {
					@Override
					public void onMapLoaded(EZMap ezMap) {
						sLog.d("onMapLoaded");
						mEZMap = ezMap;

						// 加入 mycar 的 marker
						MyCarLocation myCarLocation = service
								.getFindMyCarManager().getMyCarLocation();

						// Recording the loaded car location as current means a later sync shows a
						// notice only if the location really differs from what is on screen.
						if (myCarLocation != null) {
							setMyCarMarker(myCarLocation.getLat(),
									myCarLocation.getLng(),
									myCarLocation.getStatus());
							mOtherDeviceChangeInfoDialogManager
									.setCurrentMyCarLocation(myCarLocation);
						}

						// 加入 使用者現在位置 的 marker
						setCurrentLocationMarker(initLatLng);

						// Enabled only now, after setCurrentLocationMarker has created the marker
						// their handlers read.
						mCurrentLocationBtn.setEnabled(true);
						mCurrentLocaionImpresission.setEnabled(true);

						mEZMap.registerCompassListener(mCompassListener);

						mEZMap.setListener(new EZMap.Listener() {

							@Override
							public boolean onMarkerClick(EZMarker marker) {
								sLog.d("onMarkerClick", marker);
								return true;
							}

							@Override
							public void onMapLongClick(EZLatLng point) {
								sLog.d("onMapLongClick", point);
								// A long press pans the map to that point; since the map centre is
								// what gets saved on confirm, this is one way to choose the
								// parking spot.
								mEZMap.moveTo(point);
							}

							@Override
							public void onMapClick(EZLatLng point) {
								sLog.d("onMapClick", point);
							}

							@Override
							public void onInfoWindowClick(EZMarker marker) {
								sLog.d("onInfoWindowClick", marker);
							}

							@Override
							public void onPositionChanged(EZLatLng latLng) {
								sLog.d("onPositionChanged", latLng);
								// Each new map position is passed to the service as a location
								// record.
								mEWhereService.setFindMyCarLocationRecord(latLng);
							}
						});
					}
				}, initLatLng);

	}

	/**
	 * Needs mEZMap to be loaded. The icon depends on the manager's status at call time: PRECISE
	 * gets the fix icon, and any other status gets the gray arrow.
	 */
	protected void setCurrentLocationMarker(EZLatLng ezLatLng) {

		// 如果之前有定位成功的 marker 先拿掉
		if (mCurrentLocationMarker != null) {
			mCurrentLocationMarker.remove();
			mCurrentLocationMarker = null;
		}

		// 根據 定位狀態 放定位圓圈圖示
		if (mCurrentLocationManager.getStatus() == PrecissionLocatingStatus.PRECISE) {
			mCurrentLocationMarker = mEZMap.addMarker(ezLatLng,
					R.drawable.graphicsimg_map_location_fix);
		} else {
			mCurrentLocationMarker = mEZMap.addMarker(
					ezLatLng,
					R.drawable.map_location_fix_arrow_gray);
		}

	}

	/**
	 * 將地圖移到指定座標
	 */
	private void moveToMarkerWithZoom(EZLatLng latLng) {
		// The zoom is never lowered below 16.8 but a closer zoom is kept, e.g. a current zoom of
		// 14 becomes 16.8, while 18 stays 18.
		float minZoom = 16.8f;

		float zoom = mEZMap.getCurrentZoom();

		if (zoom <= minZoom) {
			zoom = minZoom;
		}
		mEZMap.moveToWithHighestPriority(latLng, zoom);
	}
	


	/**
	 * 停車位置 設定回到停車資訊
	 */
	public void setParkingPointConfirm() {
		// REORDER_TO_FRONT brings an existing instance of the info activity forward instead of
		// stacking a new one.
		Intent intent = new Intent()
				.setClass(getApplicationContext(),
						FindMyCarLocationInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// If the map never loaded, nothing is saved and the screen stays open.
		if (mEZMap != null) {
			EZLatLng latlng = mEZMap.getCenterPosition();

			sLog.d("tester.latlng=" + latlng.lat + "," + latlng.lng);

			// Only the coordinates are set, with an empty address; the location is stored with
			// status SET and then synced before leaving.
			MyCarLocation center = new MyCarLocation();

			center.setLat(latlng.lat);
			center.setLng(latlng.lng);
			center.setAddress("");

			mEWhereService.getFindMyCarManager().setMyCarLocation(center, MyCarStatus.SET);

			mEWhereService.syncOperationMyCar();
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 按下返回鍵
	 */
	private void back() {

		// Leaves without saving; the zero transition passed after finish removes the switch
		// animation.
		Intent intent = new Intent()
				.setClass(getApplicationContext(),
						FindMyCarLocationInfoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();

		this.overridePendingTransition(0, 0);
	}
	
	private void alertDialogLocationSetting() {

		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View viewLocationSettting = layoutInflater.inflate(
				R.layout.dialog_location_setting, null);

		// Touching outside does not cancel it, so only its two buttons close it; the
		// delete-labelled button opens the system location source settings.
		final Dialog dialog = new Dialog(this, R.style.borderless_dialog);
		dialog.setContentView(viewLocationSettting);
		dialog.setCanceledOnTouchOutside(false);

		viewLocationSettting.findViewById(R.id.button_dialogDelete)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		viewLocationSettting.findViewById(R.id.button_dialogCancel)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.show();
	}
	
	/**
	 * 按下返回鍵時回到停車資訊
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean processed = false;

		// The back key is routed through back() so it returns to the info screen; other keys
		// return false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			processed = true;

			back();
		}
		return processed;
	}
	
	@Override
	public void onResume() {

		super.onResume();

		// The callback is registered on every resume and cleared in onPause, so service events
		// reach this screen only while it is in the foreground.
		mCurrentLocationManager.onResume();
		
		// register UI callback
		EWhereService.setCallback(mUICallback);
	}
	
	// [s] compass
	private CompassListener mCompassListener = new CompassListener() {

		@Override
		public void onSensorChanged(float northDegree) {

			setMarkerRotation(northDegree);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

			sLog.d("into FindMyCarEditParkingPointActivity mUICompassListener onAccuracyChanged");

		}
	};

	private void setMarkerRotation(float degree) {

		// Compass readings that arrive before the first marker is drawn are ignored.
		if (mCurrentLocationMarker != null) {
			mCurrentLocationMarker.setRotation(degree);
		}
	}

	/**
	 * 拿掉MyCarmarker
	 */
	public void removeMyCarMarker() {
		if (mMyCarMarker != null) {
			mMyCarMarker.remove();
			mMyCarMarker = null;
		}
	}

	/**
	 * Always removes the old pin first. A new pin is added only when status is non-null and the
	 * map is loaded, so a null status just clears it. "acc_off" gets the coloured pin and any
	 * other status gets the gray one, e.g. "move".
	 */
	protected void setMyCarMarker(
			final double lat, final double lng, String status) {

		removeMyCarMarker();

		EZLatLng ezLatLng = new EZLatLng(lat, lng);

		if (status != null && mEZMap != null) {
			mMyCarMarker = status.equals("acc_off") ? mEZMap.addMarker(ezLatLng,
					R.drawable.graphicsimg_map_fmc_pin) : mEZMap.addMarker(ezLatLng,
					R.drawable.graphicsimg_map_fmc_pin_gray);

		}

	}
	
	@Override
	protected void onPause() {
		super.onPause();

		mCurrentLocationManager.onPause();

		// The map is unloaded only if it was loaded; the service callback is then cleared.
		if (mEZMap != null) {
			EZMapManager.unload(this, mEZMap);
		}
		EWhereService.setCallback(null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Lets the location manager finish its own work when the activity is destroyed.
		mCurrentLocationManager.onDestroy();
	}
}
