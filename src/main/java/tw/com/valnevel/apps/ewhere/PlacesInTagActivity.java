/*
 * Shows the places attached to one user tag, either as a drag-sortable list or as a map with
 * numbered markers, and lets the user reorder, rename, share, remove, or move places in and out of
 * the tag. onCreate only builds views, the location manager and a UI callback. Data arrives after
 * the service hands itself in through that callback, which is registered in onResume: onReady
 * stores the service, loads the tag and its places, loads the map and wires the location buttons.
 * Places are loaded by two chained AsyncTasks: one turns stored JSON into PlaceItem objects in
 * mPlaces, the other derives coordinates into mMapAllPlaces and redraws the markers. Order mode
 * keeps a snapshot of the last loaded or applied order in mTempPlaces, so leaving without applying
 * restores it, while applying sends the sequence to the service on a worker thread. onPause
 * unloads the map, cancels the place load and clears the callback and the map flags, so the next
 * resume rebuilds map state.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.adapter.DragNDropPlacesInTagListAdapter;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.ChangeIconView;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManager;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManagerCallback;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.UIPositioningStatusDetectorCallback;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.PlaceItem;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class PlacesInTagActivity extends TrackedActivity {
	private static EZLog sLog = EZLog.newInstance(true);

	/**
	 * Overlay shown when leaving order mode with unapplied changes; its confirm button leaves
	 * order mode and restores mTempPlaces, its cancel button only hides it.
	 */
	public View mBackConfirmDialog;
	private Button mButtonSegmentButtonLeft;
	private Button mButtonSegmentButtonRight;

	Context mContext;

	// 置放「目前位置」的 Button
	private ImageButton mCurrentLocationBtn;

	// 置放「目前位置」定位中的 圖、文
	private View mLayoutCurrentLocaionLocating;
	// 置放「目前位置」非精確 的 圖、文
	private ImageButton mCurrentLocaionImpresission;
	// 置放「目前位置」定位中 的 按鈕
	private ImageButton mCurrentLocationLocating;

	// 置放「目前位置」定位中 的 圖示
	private View mCurrentLocationLocatingLoading;

	/**
	 * Rename panel views: mRelativeLayoutTagEdit is opened from the popup menu and closed either
	 * by cancel or by a successful rename in edit().
	 */
	private FrameLayout mDialogEdit;
	private DragSortController mDragSortController;
	private EditText mEditTagName;
	private Button mEditFinishButton;
	private Button mEditCancelButton;

	EZMarker mCurrentLocationMarker;

	/**
	 * Each reload cancels the previous task of the same kind before starting a new one, so a
	 * slower earlier result is not applied over a newer one.
	 */
	private AsyncTask<Void, Void, ArrayList<PlaceItem>> mRefreshAllPlaceList;
	private AsyncTask<Void, Void, ArrayList<EZLatLng>> mRefreshMapAllPlaceList;

	EZMap mEZMap;

	private EWhereService mEWhereService;

	MapOptionSectionView mMapOptionSectionView;

	private ChangeIconView mCurrentLocationChangeIconView;

	// 置放 GPS 關閉時的 Dialog
	private View mRelativeLayoutGpsSettingDialog;
	// 置放 Network 關閉時的 Dialog
	private View mRelativeLayoutNetworkSettingDialog;
	// 置放 非精確 定位的 Dialog
	private View mRelativeLayoutNoPrecissionLocatingDialog;

	//Main View
	private View mRelativeLayoutTagEdit;
	private ViewWrapper mPopupTagsMoreBackGround;
	private ViewWrapper mMapWrapper;
	private View mRelativeLayoutListView;
	private View mLinearLayoutPoiListEmpty;

	private View mLinearLayoutSegmentBar;

	//Top View
	// 「更多標籤設定」彈出視窗的 ImageButton
	private ImageButton mImageButtonMoreMenu;
	private View mLinearLayoutSwapDone;
	private View menuBG;

	// 置放 目前位置 定位中 的 Bottom Status Bar
	private View mRelativeLayoutLocatingBottomStatusBar;
	// 開啟地圖選項的按鈕
	private ImageButton mImageButtonInfoButton;

	private UICallback mUICallback = null;
	// ProgressDialog
	private ProgressDialog mProgressDialog = null;

	/**
	 * Working order of the tag's places, sorted by sequence value in refreshList. It is replaced
	 * wholesale by each load and by the sequence manager after each drop.
	 */
	private ArrayList<PlaceItem> mPlaces = new ArrayList<PlaceItem>();
	/**
	 * Snapshot of the last loaded or applied order. ArrayList.clone is shallow, so it shares
	 * PlaceItem objects with mPlaces, which is why resetPlaces must also reset each item's
	 * sequence value.
	 */
	private ArrayList<PlaceItem> mTempPlaces = new ArrayList<PlaceItem>(); 
	/**
	 * Coordinates built from mPlaces in the same order, so a coordinate's position plus one is the
	 * number drawn on its marker.
	 */
	private ArrayList<EZLatLng> mMapAllPlaces = new ArrayList<EZLatLng>();

	/**
	 * mIsMapReady is set when the map finishes loading. mIsMapPointRefreshed records whether
	 * markers were drawn while it was ready, so onMapLoaded reloads coordinates only when they
	 * were not.
	 */
	private boolean mIsMapReady = false;
	private boolean mIsMapPointRefreshed = false;

	private LayoutInflater mLayoutInflater;

	/**
	 * Drag controller settings, read once in buildController; dragEnabled is only the starting
	 * value, because setPlaceOrder later enables dragging exactly while order mode is on.
	 */
	public int dragStartMode = DragSortController.ON_DOWN;
	public boolean removeEnabled = false;
	public int removeMode = DragSortController.FLING_REMOVE;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;

	private DragSortListView mPlaceListView;
	/**
	 * Backing list handed to the adapter; it is refilled from mPlaces (refreshList, doOrderApply)
	 * or from mTempPlaces (resetPlaces) before the adapter is notified.
	 */
	private ArrayList<PlaceItem> mListData;

	private DragNDropPlacesInTagListAdapter mPlaceItemAdapter;

	/**
	 * mIsAnimationEnd is false while the 200 ms map slide runs, so segment taps during a slide are
	 * ignored instead of starting a second animation.
	 */
	private boolean mIsPlaceListMode = true;
	private boolean mIsOrderMode = false;

	private boolean mIsAnimationEnd = true;

	private final long animateTime = 200L; 

	/**
	 * Tag sid parsed in onCreate from the "tag" extra and used for every store query and every
	 * intent this screen sends.
	 */
	private long usertagId;

	SequenceComparator mSequenceComparator = new SequenceComparator();

	//CurrentLocationManager
	private CurrentLocationManager mCurrentLocationManager;

	/**
	 * Receives position updates from the location manager: a new fix is saved and drawn, while an
	 * invalid one redraws the marker at its previous spot (or at the last known location), so the
	 * icon follows the current precision status.
	 */
	private UIPositioningStatusDetectorCallback mUIPositioningStatusDetectorCallback = new UIPositioningStatusDetectorCallback() {
		@Override
		public void onLocationChanged(EZLatLng currentLatLng) {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationChanged(" + currentLatLng + ")");
			mCurrentLocationManager.saveLocation(currentLatLng);
			if (mEZMap != null) {
				setCurrentLocationMarker(currentLatLng);
			}
		}

		@Override
		public void onLocationInvaild() {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationInvaild()");
			if (mEZMap != null) {
				if (mCurrentLocationMarker != null) {
					setCurrentLocationMarker(mCurrentLocationMarker.getPosition());
				} else if (mEWhereService != null) {
					setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
				}
			}
		}
	};
	/**
	 * Outcome of an explicit locating run started by startLocating.
	 */
	private CurrentLocationManagerCallback mCurrentLocationManagerCallback = new CurrentLocationManagerCallback() {
		@Override
		public void onLocatingSuccess(EZLatLng currentLatLng) {
			mCurrentLocationManager.saveLocation(currentLatLng);
			setCurrentLocationMarker(currentLatLng);
		}

		@Override
		public void onLocatingFailed() {
			// 非靜默模式下才顯示重新定位的 Dialog
			if (mCurrentLocationManager.checkNetWorkStatus() && !mCurrentLocationManager.isSlientMode()) {
				mCurrentLocationManager.showRelocatingDialog();
			}
		}

		// When locating is interrupted, the marker falls back to the last known location, but only
		// once both the service and the map exist.
		@Override
		public void onLocatingInterrupted() {
			if (mEWhereService != null && mEZMap != null) {
				setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
			}
		}
	};

	// 網路連線狀態
	private ConnectivityManager cm = null;
	private NetworkInfo netInfo = null;

	/**
	 * The init order matters: initView finds the views that initListView, initViewEvent and
	 * initCurrentLocationManager then use; the builder in particular needs the location button
	 * views already looked up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set global context
		mContext = this;

		// get view inflater
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.tag_content_detail);

		// get tag sid from bundle
		usertagId = Long.parseLong(getIntent().getExtras().getString("tag"));

		initConnectivityManager();

		// init all element and it's view in this page.
		initView();

		initListView();

		initViewEvent();

		initCurrentLocationManager(this);

		// create global UICallback Object.
		mUICallback = createUICallback();
	}

	/**
	 * Keeps the ConnectivityManager for isInternetConnected, which re-queries the active network
	 * on every call instead of trusting this first reading.
	 */
	private void initConnectivityManager() {
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
	}

	// 檢查網路是否已連線並未斷網
	private boolean isInternetConnected() {
		// 刷新
		netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	/**
	 * Builds the location manager with the four icon views that show precise, locating, imprecise
	 * and loading states, then attaches both callbacks and the three dialogs plus the status bar
	 * it shows or hides.
	 */
	private void initCurrentLocationManager(Activity activity) {
		CurrentLocationManager.Builder builder = new CurrentLocationManager.Builder();
		builder.setActivity(activity);
		builder.setCurrentLocationChangeIconView(
				createCurrentLocationChangeIconView(mCurrentLocationBtn, mLayoutCurrentLocaionLocating,
						mCurrentLocaionImpresission,
						mCurrentLocationLocatingLoading));
		mCurrentLocationManager = builder.build();

		mCurrentLocationManager
		.setCurrentLocationManagerCallback(mCurrentLocationManagerCallback);
		mCurrentLocationManager
		.setUIPositioningStatusDetectorCallback(mUIPositioningStatusDetectorCallback);
		mCurrentLocationManager.setGpsDialogView(mRelativeLayoutGpsSettingDialog);
		mCurrentLocationManager
		.setNetWorkDialogView(mRelativeLayoutNetworkSettingDialog);
		mCurrentLocationManager
		.setLocatingStatusBarView(mRelativeLayoutLocatingBottomStatusBar);
		mCurrentLocationManager.setReLocatingDialogView(mRelativeLayoutNoPrecissionLocatingDialog);
	}

	private ChangeIconView createCurrentLocationChangeIconView(View preciseView,
			View locatingView, View impreciseView, View animationView) {
		mCurrentLocationChangeIconView = new ChangeIconView(this, preciseView, locatingView,
				impreciseView, animationView,
				R.anim.animation_togo_waiting);
		return mCurrentLocationChangeIconView;
	}

	/**
	 * Starts locating only when checkGpsStatus reports true; otherwise nothing more happens here,
	 * and the manager, which was given the GPS dialog view, handles the disabled case.
	 */
	private void doCheckGpsOrStartLocating(EWhereService eWhereService) {
		if (mCurrentLocationManager.checkGpsStatus(eWhereService)) {
			mCurrentLocationManager
			.startLocating();
		}
	}

	/**
	 * Finds and prepares every view the screen switches between; the two location buttons start
	 * disabled and are enabled only in onMapLoaded, because their handlers move the map.
	 */
	private void initView() {
		// menu background
		menuBG = findViewById(R.id.imageView_bg);
		mPopupTagsMoreBackGround = new ViewWrapper(this, menuBG);
		mPopupTagsMoreBackGround.gone();
		//Initialize current location ImageButton
		mCurrentLocationBtn = (ImageButton) findViewById(R.id.imageButton_currentLocaion);
		mCurrentLocationBtn.setEnabled(false);
		mCurrentLocaionImpresission = (ImageButton) findViewById(R.id.imageButton_currentLocaion_impresission);
		mCurrentLocaionImpresission.setEnabled(false);
		mLayoutCurrentLocaionLocating = findViewById(R.id.layout_currentLocaion_locating);
		mCurrentLocationLocating = (ImageButton) findViewById(R.id.imageButton_currentLocaion_locating);
		mCurrentLocationLocatingLoading = findViewById(R.id.imageView_loading);
		// Initialize Status bar
		mRelativeLayoutGpsSettingDialog = findViewById(R.id.relativeLayout_gps_setting_dialog);
		mRelativeLayoutNetworkSettingDialog = findViewById(R.id.relativeLayout_network_setting_dialog);
		mRelativeLayoutNoPrecissionLocatingDialog = findViewById(R.id.relativeLayout_no_precission_locating_dialog);
		mRelativeLayoutLocatingBottomStatusBar = findViewById(R.id.relativeLayout_locating_bottom_status_bar);
		//progress dialog
		mProgressDialog = ProgressDialog.createProgressDialog(
				this
				/* context */, 10
				/* timeout */,
				null);
		// Not cancelable, so the user cannot dismiss it while a rename or an order apply is still
		// running on a worker thread.
		mProgressDialog.setCancelable(false);
		//初始化右邊地圖menu
		mMapOptionSectionView = new MapOptionSectionView(mContext, findViewById(R.id.relativeLayout_map_option_section));

		mRelativeLayoutListView = findViewById(R.id.relativeLayout_listView);
		mLinearLayoutPoiListEmpty = findViewById(R.id.linearLayout_poiListEmpty);
		mButtonSegmentButtonLeft = (Button)findViewById(R.id.button_segmentButtonLeft);
		mButtonSegmentButtonRight = (Button)findViewById(R.id.button_segmentButtonRight);
		// The screen starts in list mode; this styles the segment buttons to match
		// mIsPlaceListMode's initial true.
		setIsPlaceListMode(true);

		mLinearLayoutSegmentBar = findViewById(R.id.linearLayout_segmentBar);

		//Top bar
		findViewById(R.id.imageButton_drawer).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOrderMode) {
					if (checkSequenceChanged()) {
						showBackConfirmDialog(true);
					} else {
						setSwapDoneVisible(false);
						resetPlaces();
					}
				} else {
					finish();
				}
				
			}
		});
		mImageButtonInfoButton = (ImageButton) findViewById(R.id.imageButton_infoButton);
		mRelativeLayoutTagEdit = findViewById(R.id.relativeLayout_tag_edit);
		mDialogEdit = (FrameLayout) findViewById(R.id.frameLayout_dialogEditTag);
		mEditTagName = (EditText) findViewById(R.id.editText_inputboxEditTag);
		mEditFinishButton = (Button) findViewById(R.id.button_dialogEdit);
		mEditCancelButton = (Button) findViewById(R.id.button_dialogCancel);
		mBackConfirmDialog = findViewById(R.id.backConfirm_dialog);
		/* animation wrapper */
		mMapWrapper = new ViewWrapper(this, findViewById(R.id.relativeLayout_mapView));
	}

	/**
	 * Attaches click handlers to views found in initView; the empty listeners on the blocking
	 * frames consume taps so they do not fall through to views under the overlays.
	 */
	private void initViewEvent() {
		/* 用於攔截背景觸發 */
		mRelativeLayoutGpsSettingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		/* 用於攔截背景觸發 */
		mRelativeLayoutNetworkSettingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		/* 用於攔截背景觸發 */
		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentLocationManager.dismissGpsInvaildDialog();
				// change to setting
				mCurrentLocationManager.changeToSystemSetting();
			}
		});
		mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentLocationManager.dismissGpsInvaildDialog();
			}
		});
		mRelativeLayoutNetworkSettingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentLocationManager.dismissNetWorkInvaildDialog();
				// change to setting
				mCurrentLocationManager.changeToSystemSetting();
			}
		});
		mRelativeLayoutNetworkSettingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentLocationManager.dismissNetWorkInvaildDialog();
			}
		});
		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentLocationManager.dismissReLocatingDialog();
				mCurrentLocationManager.startLocating();
			}
		});
		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCurrentLocationManager.dismissReLocatingDialog();
			}
		});

		//Initialize more menu
		mImageButtonMoreMenu = (ImageButton) findViewById(R.id.toggleButton_moreMenu);
		// Must run after mImageButtonMoreMenu is found, because it installs the button's click
		// handler that opens the popup.
		doMoreTagOperaton(mImageButtonMoreMenu);

		mLinearLayoutSwapDone = findViewById(R.id.linearLayout_swapDone);
		mLinearLayoutSwapDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Applying needs the network: without a connection only a toast is shown and order
				// mode stays on, so the user can retry.
				sLog.d("into Net isNetWorkConnected=[" + isInternetConnected() + "]");
				if (!isInternetConnected()) {
					ToolUtils.makeTextToast(PlacesInTagActivity.this, R.string.not_connected_to_network);
					return;
				}
				setSwapDoneVisible(false);
				doOrderApply();
			}
		});

		mButtonSegmentButtonLeft.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changePlacesToListMode();
			}
		});

		mButtonSegmentButtonRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changePlacesToMapMode();
			}
		});

		//Initialize Information Button
		mImageButtonInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMapOptionSectionView != null) {
					mMapOptionSectionView.setVisibility(View.VISIBLE);
				}
			}
		});

		mDialogEdit.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			}

		});
		// edit() itself checks the stored service field, so a tap before onReady does nothing.
		mEditFinishButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				edit(mEWhereService);
			}
		});
		mEditCancelButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mRelativeLayoutTagEdit.setVisibility(View.GONE);
				ToolUtils.hideKeyboardNotAlways(PlacesInTagActivity.this, mEditTagName);
			}
		});

		mBackConfirmDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showBackConfirmDialog(false);
			}
		});

		mBackConfirmDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSwapDoneVisible(false);
				resetPlaces();
				showBackConfirmDialog(false);
			}
		});
	}

	/**
	 * Silent mode is set even when no switch happens. The list becomes visible only in the slide's
	 * end callback, after the map has moved away, which also re-enables segment taps.
	 */
	private void changePlacesToListMode() {
		mCurrentLocationManager.setIsSlientMode(true);
		if (mIsAnimationEnd) {
			if (!mIsPlaceListMode) {
				setIsPlaceListMode(true);
				mLinearLayoutSegmentBar.setBackgroundResource(R.drawable.bg_middle_tag_select_display);
				if (mPlaces != null && mPlaces.size() > 0) {
					mLinearLayoutPoiListEmpty.setVisibility(View.GONE);
				} else {
					mLinearLayoutPoiListEmpty.setVisibility(View.VISIBLE);
				}
				mIsAnimationEnd = false;
				mMapWrapper.startSlideOutUpper(animateTime, new Runnable() {
					public void run() {
						mRelativeLayoutListView.setVisibility(View.VISIBLE);
						mIsAnimationEnd = true;
					}
				});
			}
		}
	}

	/**
	 * Hides the list at once and slides the map in; the camera is fitted to the places only on the
	 * first map-mode entry after each map load, through checkFirstMapMoveAnimation.
	 */
	private void changePlacesToMapMode() {
		mCurrentLocationManager.setIsSlientMode(false);
		if (mIsAnimationEnd) {
			if (mIsPlaceListMode) {
				setIsPlaceListMode(false);
				if (mEZMap != null && mMapAllPlaces != null && mMapAllPlaces.size() > 0) {
					checkFirstMapMoveAnimation(mMapAllPlaces);
				}
				mRelativeLayoutListView.setVisibility(View.GONE);
				mLinearLayoutSegmentBar.setBackgroundResource(0);
				mLinearLayoutPoiListEmpty.setVisibility(View.GONE);
				mIsAnimationEnd = false;
				mMapWrapper.startSlideInUnder(animateTime, new Runnable() {
					public void run() {
						mIsAnimationEnd = true;
					}
				});
			}
		}
	}

	/**
	 * Replaces rather than moves the marker so its icon matches the current precision status: a
	 * precise fix gets the fixed icon, any other status the grey arrow. Callers must ensure mEZMap
	 * is not null.
	 */
	protected void setCurrentLocationMarker(EZLatLng ezLatLng) {
		if (mCurrentLocationMarker != null) {
			mCurrentLocationMarker.remove();
			mCurrentLocationMarker = null;
		}

		if (mCurrentLocationManager.getStatus() == PrecissionLocatingStatus.PRECISE) {
			mCurrentLocationMarker = mEZMap.addMarker(ezLatLng, R.drawable.graphicsimg_map_location_fix);
		} else {
			mCurrentLocationMarker = mEZMap.addMarker(ezLatLng, R.drawable.map_location_fix_arrow_gray);
		}
	}

	/**
	 * Keeps the current zoom when it is already closer than 16.8, otherwise zooms in to 16.8:
	 * current 12 becomes 16.8, current 18 stays 18.
	 */
	private void moveToMarkerWithZoom(EZLatLng EZLatLng) {
		float zoom = mEZMap.getCurrentZoom();
		if (zoom <= 16.8f) {
			zoom = 16.8f;
		}

		mEZMap.moveToWithHighestPriority(EZLatLng, zoom);
	}

	/**
	 * Redraws every place marker once the map is ready; if not, it only clears
	 * mIsMapPointRefreshed so that onMapLoaded triggers another coordinate load.
	 */
	private void refreshPOIMapPoint() {
		if (mIsMapReady) {
			if (mPlaces.size() > 0) {
				if (mEZMap != null) {
					int seq = 0;
					mEZMap.clear();
					for (EZLatLng latLng : mMapAllPlaces) {
						// seq is counted for every coordinate, even ones skipped by the check
						// below, so marker numbers keep matching list positions: for coordinates
						// A, (0,0), B the markers read 1 and 3.
						seq = seq + 1;
						if (latLng.lat > 0 && latLng.lng > 0) {
							mEZMap.addMarker(latLng, ViewUtils.getOrderMarker(mContext, seq));
						}
					}
				}
			}
			mIsMapPointRefreshed = true;
			// The map was cleared above, so the current-location marker is drawn again at its own
			// position.
			setCurrentLocationMarker(mCurrentLocationMarker.getPosition());
		} else {
			mIsMapPointRefreshed = false;
		}

	}

	/**
	 * Makes the camera fit all places only once per map load; initRefreshFlag sets it back to true
	 * in onPause.
	 */
	private boolean isFirst = true;

	private void checkFirstMapMoveAnimation(ArrayList<EZLatLng> ary) {
		if (isFirst) {
			mEZMap.moveTo(ary, 100, null);
			isFirst = false;
		}
	}

	/**
	 * Only restyles the two segment buttons and stores the flag; the view switching itself is done
	 * by changePlacesToListMode and changePlacesToMapMode.
	 */
	private void setIsPlaceListMode(boolean isFlag) {
		mIsPlaceListMode = isFlag;
		if (isFlag) {
			mButtonSegmentButtonLeft.setBackgroundResource(R.drawable.btn_segment_received_pressed);
			mButtonSegmentButtonLeft.setTextColor(ViewUtils.getColor(this, R.color.text_segment_checked));
			mButtonSegmentButtonRight.setBackgroundResource(R.drawable.button_share_segment_right);
			mButtonSegmentButtonRight.setTextColor(ViewUtils.getColor(this, R.color.text_segment_unchecked));
		} else {
			mButtonSegmentButtonLeft.setBackgroundResource(R.drawable.button_share_segment_left);
			mButtonSegmentButtonLeft.setTextColor(ViewUtils.getColor(this, R.color.text_segment_unchecked));
			mButtonSegmentButtonRight.setBackgroundResource(R.drawable.btn_segment_sent_pressed);
			mButtonSegmentButtonRight.setTextColor(ViewUtils.getColor(this, R.color.text_segment_checked));
		}
	}

	/**
	 * The order flag is set before checkSequenceChanged and setPlaceOrder because both read it:
	 * entering order mode sets the done button's enabled state and turns on dragging, leaving it
	 * turns dragging off.
	 */
	private void setSwapDoneVisible(boolean isVisible) {
		if (isVisible) {
			mImageButtonMoreMenu.setVisibility(View.GONE);
			mLinearLayoutSwapDone.setVisibility(View.VISIBLE);
			mIsOrderMode = true;
			checkSequenceChanged();
		} else {
			mImageButtonMoreMenu.setVisibility(View.VISIBLE);
			mLinearLayoutSwapDone.setVisibility(View.GONE);
			mIsOrderMode = false;
		}
		setPlaceOrder();
	}

	/**
	 * Builds the "more" popup once. It is focusable with a background drawable so that outside
	 * touches dismiss it, and its dismiss listener fades the dimmed backdrop out again.
	 */
	private void doMoreTagOperaton(final View v) {
		final android.widget.PopupWindow popupWindow;
		View layout = mLayoutInflater.inflate(R.layout.popup_places_more_tags, null);
		popupWindow = new android.widget.PopupWindow(this.getApplication());
		popupWindow.setContentView(layout);

		popupWindow.setWidth(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				/* FADE OUT menu background */
				mPopupTagsMoreBackGround.goneFadeOut(animateTime);
			}
		});

		/* button */
		// 「更多標籤設定」彈出視窗的 Button
		mImageButtonMoreMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.showAsDropDown(v);
				/* FADE IN menu background */
				mPopupTagsMoreBackGround.visibleFadeIn(animateTime);
			}
		});

		// 每個POI可以同時掛到很多Tag，可將其他POI移入此Tag
		layout.findViewById(R.id.frameLayout_importPOI).setOnClickListener(new OnClickListener() {
			// Opens the move-in picker only when at least one place lies outside this tag;
			// otherwise a toast explains there is nothing to add.
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				if (mEWhereService == null) {
					return;
				}
				JSONArray ary = mEWhereService.getDBStoreManager()
						.getEWhereStore()
						.getPlaceByExcludeTagSid(usertagId);
				if (ary.length() > 0) {
					moveIn();
				} else {
					ToolUtils.makeTextToast(mContext, getString(R.string.no_poi_you_can_move_in));
				}
			}
		});

		// Opens the move-out picker only when the tag holds at least one place.
		layout.findViewById(R.id.frameLayout_exportPOI).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View  v) {
				popupWindow.dismiss();
				if (mEWhereService == null) {
					return;
				}
				JSONArray ary = mEWhereService.getDBStoreManager()
						.getEWhereStore()
						.getPlacesByTagSids(new long[]{usertagId});
				if (ary.length() > 0) {
					moveOut();
				} else {
					ToolUtils.makeTextToast(mContext, getString(R.string.no_poi_you_can_move_out));
				}
			}
		});

		// 呼叫下一個頁面分享此Tag裡的POI（排除關鍵字地點）
		ViewUtils.setImageViewClickEffect(layout.findViewById(R.id.frameLayout_sharePOI),
			(ImageView) layout.findViewById(R.id.imageView_sharePOIIcon), new Runnable() {

				// Collects every place in the tag except those whose sid equals
				// Constants.PLACE_SID_KEYWORD, skipping entries that fail to parse, then hands the
				// list to PlacesToolActivity for sharing and closes this screen.
				@Override
				public void run() {
				popupWindow.dismiss();
				if (mEWhereService != null) {
					EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();

					ArrayList<JSONParcelable> list = new ArrayList<JSONParcelable>();
					JSONArray listData = store.getPlacesByTagSids(new long[]{usertagId});
					for (int i = 0; i < listData.length(); i++) {
						try {
							JSONObject place = listData.getJSONObject(i);
							if (place.optInt(store.getPlaceSchema().SID.getName()) != Constants.PLACE_SID_KEYWORD) {
								list.add(new JSONParcelable(place));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (list.size() == 0) { //如果可分享的POI的count為0個時
						ToolUtils.makeTextToast(PlacesInTagActivity.this, getString(R.string.no_poi_you_can_share));
						return;
					}

					Intent intent = new Intent(PlacesInTagActivity.this,PlacesToolActivity.class);
					intent.setAction("ACTION_SHARE");
					Bundle bundle = new Bundle();

					intent.putParcelableArrayListExtra("places", list);
					bundle.putString("tag", "" + usertagId);

					intent.putExtra("caller_class_name", PlacesInTagActivity.class.getName()); //for PlacesToolActivity 回來時要回哪一個activity
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			}
		});

		ViewUtils.setImageViewClickEffect(layout.findViewById(R.id.linearLayout_editTagContent),
			(ImageView) layout.findViewById(R.id.imageView_editTagIcon), new Runnable() {

				@Override
				public void run() {
				popupWindow.dismiss();
				mRelativeLayoutTagEdit.setVisibility(View.VISIBLE);
			}
		});

		ViewUtils.setImageViewClickEffect(layout.findViewById(R.id.linearLayout_orderPOIContent),
				(ImageView) layout.findViewById(R.id.imageView_orderPOIIcon), new Runnable() {

			// Ordering happens only in the list, so the view switches to list mode before order
			// mode is turned on.
			@Override
			public void run() {
				popupWindow.dismiss();
				changePlacesToListMode();
				setSwapDoneVisible(true);

				// update adapter to refresh view of dragging anchor
				mPlaceItemAdapter.notifyDataSetChanged();

			}
		});



		// 呼叫下一個頁面移除此Tag裡的POI
		ViewUtils.setImageViewClickEffect(layout.findViewById(R.id.frameLayout_removePOI),
				(ImageView) layout.findViewById(R.id.imageView_removePOIIcon), new Runnable() {

			// Same flow as sharing but with no keyword filter: every parseable place in the tag is
			// offered to PlacesToolActivity for deletion.
			@Override
			public void run() {
				popupWindow.dismiss();
				if (mEWhereService !=null) {
					EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();

					ArrayList<JSONParcelable> list = new ArrayList<JSONParcelable>();
					JSONArray listData = store.getPlacesByTagSids(new long[]{usertagId});
					for (int i = 0; i < listData.length(); i++) {
						try {
							JSONObject place = listData.getJSONObject(i);
							list.add(new JSONParcelable(place));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (list.size() == 0) { //如果可移除的POI的count為0個時
						ToolUtils.makeTextToast(PlacesInTagActivity.this, getString(R.string.no_poi_you_can_delete));
						return;
					}

					Intent intent = new Intent(PlacesInTagActivity.this,PlacesToolActivity.class);
					intent.setAction("ACTION_DELETE");
					Bundle bundle = new Bundle();

					intent.putParcelableArrayListExtra("places", list);
					bundle.putString("tag", "" + usertagId);
					intent.putExtra("caller_class_name", PlacesInTagActivity.class.getName()); //for PlacesToolActivity 回來時要回哪一個activity
					intent.putExtras(bundle);
					startActivity(intent);

					finish();
				}
			}
		});
	}

	/**
	 * The drag controller serves as both the float view manager and the touch listener; dragging
	 * starts on the R.id.imageView_swap handle and ends in onDrop.
	 */
	private void initListView() {

		mListData = new ArrayList<PlaceItem>();

		mPlaceListView = (DragSortListView) findViewById(R.id.listView_places);
		mDragSortController = buildController(mPlaceListView);

		mPlaceListView.setFloatViewManager(mDragSortController);
		mPlaceListView.setOnTouchListener(mDragSortController);

		setPlaceListDragEnabled(dragEnabled);

		mPlaceListView.setDropListener(onDrop);

		setListAdapter();

	}

	private void setPlaceListDragEnabled(boolean isEnable) {
		if (mPlaceListView !=null) {
			mPlaceListView.setDragEnabled(isEnable);
		}
	}

	/**
	 * An empty name only shows a toast and sends no request. The service field, not the parameter,
	 * is what is checked and used.
	 */
	public void edit(EWhereService eWhereService) {
		if (mEWhereService !=null) {
			final String editTagText = mEditTagName.getText().toString();
			if (TextUtils.isEmpty(editTagText)) {
				Toast.makeText(getApplicationContext(), getString(R.string.enter_a_tag_name), Toast.LENGTH_SHORT).show();
			} else {
				// The rename runs on a worker thread. The title and input box take the name
				// returned by the server. If that name cannot be read, or the rename was refused
				// (null), the edit panel stays open.
				mProgressDialog.show();
				ToolUtils.hideKeyboardNotAlways(PlacesInTagActivity.this, mEditTagName);
				new Thread(){
					public void run() {
						JSONObject object = mEWhereService.usertagUpdate(usertagId, editTagText);
						final String name;
						try {
							name = object.getString("name");
							runOnUiThread(new Runnable(){
								public void run() {
									((TextView) findViewById(R.id.textView_navBarTitleTag)).setText(name);
									mEditTagName.setText(name);
									mRelativeLayoutTagEdit.setVisibility(View.GONE);
								}
							});
						} catch (JSONException | NullPointerException e) {
							e.printStackTrace();
						}
						mProgressDialog.dismiss();
					}
				}.start();
			}
		}
	}

	/**
	 * On a drop, the list item moves from its old row to its new one, the PlaceItem at the old
	 * index of mPlaces gets its target index, and the sequence manager returns the new mPlaces.
	 * The done button state is then re-evaluated and coordinates reloaded so marker numbers follow
	 * the new order.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			sLog.d("from "+" [" + from +"]"+", to " + " [" + to + "]");
			if (from != to) {
				PlaceItem item = mPlaceItemAdapter.getItem(from);
				mPlaceItemAdapter.remove(item);
				mPlaceItemAdapter.insert(item, to);
				// mPlaces is read at the pre-drop index, which matches the list row as long as
				// mPlaces keeps the order the list was built from in refreshList.
				PlaceItem place = mPlaces.get(from);
				place.setPurposeIndex(to);

				mPlaces = mEWhereService.getSequenceManager().dichotomyCollisionPlaces(mPlaces, from);
				checkSequenceChanged();

				if (mEWhereService != null) {
					doReloadMapAllPlace(mEWhereService);
				}
			} 
		}
	};

	/**
	 * Builds the drag controller from the public drag fields; with removal off, rows can only be
	 * reordered, not flung away.
	 */
	private DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.imageView_swap);
		controller.setRemoveEnabled(removeEnabled);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);
		return controller;
	}


	/**
	 * The adapter gets mListData itself, so callers refill that list and then call
	 * notifyDataSetChanged instead of creating a new adapter.
	 */
	private void setListAdapter() {
		if (mListData != null) {
			mPlaceItemAdapter = new DragNDropPlacesInTagListAdapter(this, R.layout.places_list_item, R.id.textView_locationFavoriteName, mListData);
			mPlaceListView.setAdapter(mPlaceItemAdapter);
		}
	}

	/**
	 * Shows the tag's stored name in the title and in the rename box, then reloads its places.
	 * optString yields an empty string when the tag JSON has no name.
	 */
	private void setData(EWhereService eWhereService) {

		if (eWhereService == null) {
			sLog.d("setData(), EWhereService is null.");
		} else {
			EWhereStoreInterface store = eWhereService.getDBStoreManager().getEWhereStore();

			JSONObject tagJSON =
					store.getTagBySid(usertagId);
			sLog.d("into PlacesInTagActivity setData tagJSON=[" + tagJSON + "]");
			
			String userTagName = tagJSON.optString("name");
			((TextView) findViewById(R.id.textView_navBarTitleTag)).setText(userTagName);

			mEditTagName.setText(userTagName);
			doReloadAllPlace(eWhereService);
		}
	}

	/**
	 * Runs on the UI thread because it touches views. It sorts mPlaces in place before copying it,
	 * so list rows and mPlaces indices line up for the next drop. An empty result shows the
	 * empty-list view instead.
	 */
	private void refreshList(final int position) {
		runOnUiThread(new Runnable() {
			public void run() {
				mListData.clear();
				if (mPlaces != null && mPlaces.size() > 0) {
					mLinearLayoutPoiListEmpty.setVisibility(View.GONE);
					Collections.sort(mPlaces, mSequenceComparator);
					mListData.addAll(mPlaces);
					mPlaceItemAdapter.notifyDataSetChanged();
				} else {
					mPlaces.clear();
					if (mPlaceItemAdapter != null) {
						mPlaceItemAdapter.notifyDataSetChanged();
					}
					mLinearLayoutPoiListEmpty.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Loads the tag's places off the UI thread. Each item's purpose index is its position in the
	 * store result, so a row that fails to parse still uses up its index.
	 */
	private void doReloadAllPlace(final EWhereService eWhereService) {
		if (mRefreshAllPlaceList != null) {
			mRefreshAllPlaceList.cancel(false);
		}
		mRefreshAllPlaceList = new AsyncTask<Void, Void, ArrayList<PlaceItem>>() {
			@Override
			protected ArrayList<PlaceItem> doInBackground(Void... params) {

				ArrayList<PlaceItem> list;
				if (isCancelled()) {
					list = null;
				} else {
					EWhereStoreInterface store = eWhereService.getDBStoreManager().getEWhereStore();

					list = new ArrayList<PlaceItem>();
					JSONArray placeAry = store.getPlacesByTagSids(new long[]{usertagId});

					sLog.d("into PlacesInTagActivity setData placeAry(size/" + placeAry.length() + ")=[" + placeAry + "]");

					int count = placeAry.length();
					if (count > 0) {
						for (int i = 0; i < placeAry.length(); i++) {
							try {
								PlaceItem item = new PlaceItem(usertagId, placeAry.getJSONObject(i));
								item.setPurposeIndex(i);
								list.add(item);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return list;
			}

			// A cancelled task or a null list changes nothing. Otherwise the result becomes
			// mPlaces, a fresh snapshot is taken, the count is shown in the title and the list is
			// redrawn; coordinates are reloaded here only while in list mode.
			@Override
			protected void onPostExecute(ArrayList<PlaceItem> result) {
				super.onPostExecute(result);
				if (!isCancelled()) {
					if (result != null) {
						mPlaces.clear();
						mPlaces = result;

						// 為了記錄更動前的狀態
						mTempPlaces = (ArrayList<PlaceItem>) mPlaces.clone();

						((TextView) findViewById(R.id.textView_navBarTitleCount)).setText(mPlaces.size() + "");

						refreshList(0);

						if (mIsPlaceListMode) {
							if (mMapAllPlaces != null) {
								doReloadMapAllPlace(eWhereService);
							}
						}
					}
				}
			}
		};
		mRefreshAllPlaceList.execute();

	}

	/**
	 * Builds WGS84 coordinates from mPlaces, in list order, for the map markers and for the camera
	 * fit.
	 */
	private void doReloadMapAllPlace(final EWhereService eWhereService) {
		if (mRefreshMapAllPlaceList != null) {
			mRefreshMapAllPlaceList.cancel(false);
		}

		mRefreshMapAllPlaceList = new AsyncTask<Void, Void, ArrayList<EZLatLng>>() {
			@Override
			protected ArrayList<EZLatLng> doInBackground(Void... params) {

				ArrayList<EZLatLng> list;
				if (isCancelled()) {
					list = null;
				} else {
					list = new ArrayList<EZLatLng>();
					if (mPlaces.size() > 0) {
						EZLatLng ezLatLng;
						String lat = "";
						String lng = "";

						for (PlaceItem item : mPlaces) {
							lat = String.valueOf(item.getLat());
							lng = String.valueOf(item.getLng());

							// 無經緯度的地點不打點、或加入座標中
							if (lat.length() > 0 && lng.length() > 0) {
								ezLatLng = new EZLatLng(Double.parseDouble(lat), Double.parseDouble(lng), EZLatLng.Type.WGS84);
								list.add(ezLatLng);
							}
						}

					}

				}
				return list;
			}

			// Replaces mMapAllPlaces, redraws the markers, and in map mode fits the camera on the
			// first load after the map appears.
			protected void onPostExecute(ArrayList<EZLatLng> result) {
				super.onPostExecute(result);
				if (!isCancelled()) {
					if (result != null) {
						mMapAllPlaces.clear();
						mMapAllPlaces = result;

						refreshPOIMapPoint();
						if (!mIsPlaceListMode) {
							if (mMapAllPlaces != null && mMapAllPlaces.size() > 0) {
								checkFirstMapMoveAnimation(mMapAllPlaces);
							}
						}
					}
				}

			}
		};
		mRefreshMapAllPlaceList.execute();
	}

	/**
	 * onReady is the only place the service is stored; it loads the data, the map and the location
	 * button handlers. The three completion events reload the tag and places only once a service
	 * has been received.
	 */
	private UICallback createUICallback() {
		UICallback callback = new UICallback() {
			@Override
			public void onReady(EWhereService service) {
				sLog.w("onReady ==>" + service);
				mEWhereService = service;

				setData(service);
				initMap();

				initViewEventWithService(service);

			}

			@Override
			public void onCompletedPlaces() {
				if (mEWhereService != null) {
					setData(mEWhereService);
				}
			}

			@Override
			public void onCompletedTags() {
				if (mEWhereService != null) {
					setData(mEWhereService);
				}
			}

			@Override
			public void onCompletedSequenceSync() {
				if (mEWhereService != null) {
					setData(mEWhereService);
				}
			}
		};
		callback.setParent(this);
		return callback;
	}

	/**
	 * Both location buttons move the camera to the current-location marker, then check GPS and
	 * start locating. Since they are enabled only in onMapLoaded, the map exists when they are
	 * tapped.
	 */
	private void initViewEventWithService(final EWhereService eWhereService) {
		// move to current location and start locating
		mCurrentLocationBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
				doCheckGpsOrStartLocating(eWhereService);
			}
		});

		// move to current location and start locating
		mCurrentLocaionImpresission.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
				doCheckGpsOrStartLocating(eWhereService);
			}
		});

	}

	/**
	 * Starts the map at the last known location. When the map is loaded, it enables the location
	 * buttons, draws the location marker if that location is known, starts compass rotation, and
	 * reloads coordinates if markers were not yet drawn, for example when places finished loading
	 * before the map was ready.
	 */
	private void initMap() {
		if (mEWhereService == null) {
			sLog.w("EWhereService is null");
		} else {
			// Map Initialization
			final EZLatLng initLatLng = mCurrentLocationManager.getLatestKnownLocation(mEWhereService);
			final int mapResId = R.id.linearLayout_map;


			EZMapManager.load(this, mapResId, new EZMapManager.OnMapLoadedListener() {
				@Override
				public void onMapLoaded(EZMap ez) {
					mEZMap = ez;
					mIsMapReady = true;

					mCurrentLocationBtn.setEnabled(true);
					mCurrentLocaionImpresission.setEnabled(true);

					// Set EZMap for OptionSectionView
					mMapOptionSectionView.setEZMap(ez);

					if (initLatLng != null) {
						setCurrentLocationMarker(initLatLng);
					}

					mEZMap.registerCompassListener(mCompassListener);

					if (!mIsMapPointRefreshed) {
						doReloadMapAllPlace(mEWhereService);
					}

				}
			}, initLatLng);
		}
	}
	/**
	 * Rotates the current-location marker to the compass heading; accuracy changes are only
	 * logged.
	 */
	private CompassListener mCompassListener = new CompassListener() {

		@Override
		public void onSensorChanged(float northDegree) {
			setMarkerRotation(northDegree);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			sLog.d("into PlacesInTagActivity mUICompassListener onAccuracyChanged");
		}
	};

	/**
	 * Dragging is allowed exactly while order mode is on, and the order title bar replaces the
	 * normal one, so rows cannot be moved outside order mode.
	 */
	private void setPlaceOrder() {
		setPlaceListDragEnabled(mIsOrderMode);
		if (mIsOrderMode) {
			findViewById(R.id.linearLayout_navBarTitle).setVisibility(View.GONE);
			findViewById(R.id.linearLayout_navBarTitleOrder).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.linearLayout_navBarTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayout_navBarTitleOrder).setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the tag id and the "movein" or "moveout" action to TagApplyPlaceActivity and closes
	 * this screen instead of waiting for a result.
	 */
	private void moveIn(){
		Intent intent = new Intent(PlacesInTagActivity.this,TagApplyPlaceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("action","movein");
		bundle.putString("tag","" + usertagId);
		intent.putExtras(bundle);
		intent.putExtra("caller_class_name", PlacesInTagActivity.class.getName()); //for TagApplyPlaceActivity 回來時要回哪一個activity
		startActivity(intent);

		finish();
	}
	private void moveOut(){
		Intent intent = new Intent(PlacesInTagActivity.this,TagApplyPlaceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("action","moveout");
		bundle.putString("tag",""+usertagId);
		intent.putExtras(bundle);
		intent.putExtra("caller_class_name", PlacesInTagActivity.class.getName()); //for TagApplyPlaceActivity 回來時要回哪一個activity
		startActivity(intent);

		finish();
	}

	/**
	 * Restores the snapshot into both the list and mPlaces. Because the snapshot shares item
	 * objects with the dropped-on list, each item's sequence value is also reset from its stored
	 * order.
	 */
	private void resetPlaces() {
		mListData.clear();
		mListData.addAll(mTempPlaces);
		mPlaces.clear();
		mPlaces = (ArrayList<PlaceItem>) mTempPlaces.clone();

		resetSequenceValue(mPlaces);

		mPlaceItemAdapter.notifyDataSetChanged();
		if (mEWhereService != null) {
			doReloadMapAllPlace(mEWhereService);
		}
	}

	/**
	 * Undoes in-place sequence edits: each item's sequence value is set back to the value getOrder
	 * returns.
	 */
	private void resetSequenceValue(ArrayList<PlaceItem> places) {
		for (PlaceItem item : places) {
			item.setSequenceValue(item.getOrder());
		}
	}

	/**
	 * An empty tag only logs and returns, so no progress dialog is shown. Otherwise the service
	 * receives the whole current order on a worker thread.
	 */
	private void doOrderApply() {
		if (mPlaces.size() <= 0) {
			sLog.w("places size <= 0");
			return;
		}

		mProgressDialog.show();
		new Thread() {
			public void run() {
				JSONArray response = mEWhereService.applySequence(placeItemAryToSequenceInterfaceAry(mPlaces));
				// A null response leaves mTempPlaces at the previous order. A non-null one
				// refreshes the list from mPlaces on the UI thread and makes mPlaces the new
				// snapshot.
				if (response != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							mListData.clear();
							mListData.addAll(mPlaces);
							mPlaceItemAdapter.notifyDataSetChanged();
						}
					});

					mTempPlaces.clear();
					mTempPlaces = (ArrayList<PlaceItem>) mPlaces.clone();

				}
				mProgressDialog.dismiss();
			}
		}.start();
	}

	/**
	 * Returns true when any place reports a changed sequence while in order mode, and always false
	 * outside it. The done button is enabled at full opacity or disabled at 0.3 to match.
	 */
	private boolean checkSequenceChanged() {
		boolean isCanSend = false;

		if (mIsOrderMode) {
			if (mPlaces.size() > 0) {
				for (PlaceItem place : mPlaces) {
					if (place.isSequenceChanged()) {
						isCanSend = true;
						break;
					}
				}
			}

			if (isCanSend) {
				mLinearLayoutSwapDone.setEnabled(true);
				mLinearLayoutSwapDone.setAlpha(1.0f);
			} else {
				mLinearLayoutSwapDone.setEnabled(false);
				mLinearLayoutSwapDone.setAlpha(0.3f);
			}
		}

		return isCanSend;
	}

	/**
	 * Each PlaceItem is used as a SequenceInterface; the loop only retypes the elements into the
	 * list type applySequence takes.
	 */
	private ArrayList<SequenceInterface> placeItemAryToSequenceInterfaceAry(ArrayList<PlaceItem> source) {
		ArrayList<SequenceInterface> inputAry = new ArrayList<SequenceInterface>();
		for (SequenceInterface srouceData : source) {
			inputAry.add(srouceData);
		}

		return inputAry;
	}

	/**
	 * Opens PlaceDetailActivity with the place as a JSON string and PlacesFragment's simple name
	 * as the source, without closing this screen.
	 */
	public void onPlaceItemClick(PlaceItem item) {
		Intent intent = new Intent(PlacesInTagActivity.this,PlaceDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("sourceActivity", PlacesFragment.class.getSimpleName());
		bundle.putString("placeJsonObj",item.toJSONObject().toString());
		intent.putExtras(bundle);
		//for PlaceDetailActivity 回來時要回哪一個activity
		intent.putExtra("caller_class_name", PlacesInTagActivity.class.getName());

		startActivity(intent);
	}

	public boolean getIsOrderMode() {
		return mIsOrderMode;
	}

	/**
	 * Back in order mode is consumed (returns true) and handled like the top-left button. Outside
	 * order mode it finishes and still passes the key on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mIsOrderMode) {
				if (checkSequenceChanged()) {
					showBackConfirmDialog(true);
				} else {
					setSwapDoneVisible(false);
					resetPlaces();
				}
				return true;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Resumes the location manager and registers the UI callback, so service events reach this
	 * screen again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// current location manager onResume...
		mCurrentLocationManager.onResume();

		EWhereService.setCallback(mUICallback);

	}

	/**
	 * The map is unloaded and the map flags are reset here. Since initMap runs only from onReady,
	 * a new map is obtained only when the service calls onReady again.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// current location manager onPause...
		mCurrentLocationManager.onPause();

		// remove compass listener and unload map
		if (mEZMap != null) {
			mEZMap.unRegisterCompassListener();
			EZMapManager.unload(this, mEZMap);
		}

		// cancel place list async task
		if (mRefreshAllPlaceList != null) {
			mRefreshAllPlaceList.cancel(false);
		}

		initRefreshFlag();
		// reset uiCallback
		EWhereService.setCallback(null);

	}

	/**
	 * Sets the map flags back so the next map load draws markers and fits the camera again.
	 */
	private void initRefreshFlag() {
		mIsMapReady = false;
		mIsMapPointRefreshed = false;
		isFirst = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// current location manager onDestroy...
		mCurrentLocationManager.onDestroy();
	}

	public void showBackConfirmDialog(boolean isShow) {
		if (isShow) {
			mBackConfirmDialog.setVisibility(View.VISIBLE);
		} else {
			mBackConfirmDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * Skipped while no location marker exists, since compass events can arrive before the first
	 * fix is drawn.
	 */
	private void setMarkerRotation(float degree) {
		if (mCurrentLocationMarker != null) {
			mCurrentLocationMarker.setRotation(degree);
		}
	}

	/**
	 * Sorts by sequence value in descending order: values 10, 30, 20 become 30, 20, 10. It
	 * compares explicitly instead of subtracting, so two long values never overflow into a wrong
	 * int result.
	 */
	class SequenceComparator implements Comparator<PlaceItem> {

		@Override
		public int compare(PlaceItem p1, PlaceItem p2) {
			long sequence1 = p1.getSequenceValue();
			long sequence2 = p2.getSequenceValue();
			return sequence1 > sequence2 ? -1 : (sequence1 < sequence2 ? 1 : 0);
		}
	}

}
