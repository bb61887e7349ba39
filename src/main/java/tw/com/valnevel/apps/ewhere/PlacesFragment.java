/*
 * Shows the user's saved places as a drag-sortable list or as numbered map markers, with a
 * slide-down tag panel for filtering places, creating tags and reordering them. Nothing loads
 * until EWhereService reports ready through the UICallback. Then the map is loaded, places are
 * read into mAllPlaces on an AsyncTask and copied into mListData for the list adapter, and a
 * second AsyncTask turns them into coordinates for the map markers. In order mode, drops rewrite
 * mAllPlaces or mAllTags through the service's sequence manager; Done uploads the sequence, and
 * Back restores the snapshot lists. onResume registers the service callback and onPause unloads
 * the map and unregisters it, while CurrentLocationManager drives a current-location marker that
 * the compass rotates.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.adapter.DragNDropListAdapter;
import tw.com.valnevel.apps.ewhere.adapter.DragNDropTagListAdapter;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.ChangeIconView;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManager;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManagerCallback;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.UIPositioningStatusDetectorCallback;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.PlaceItem;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.TagItem;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager.OnMapLoadedListener;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

/**
 * 主頁足跡Fragment
 *
 */
public class PlacesFragment extends TrackedFragment implements FragmentBase<EWhereActivity>,ActivityOnKeyDownCallback{

	private static EZLog Log = EZLog.newInstance(true);

	/**
	 * Captured in onCreate, which runs before onCreateView, so it is already set when views,
	 * popups and the location manager are built.
	 */
	private Activity mActivity;
	
	// Animate
	private final long animateTime = 200;
	
	// Current status
    private boolean mIsPlaceListMode = true; // true = List mode, false = Map mode
    /**
     * True while the tag list is in drag-reorder mode; set from the tag popup's order item and
     * cleared by Done, Back or the discard confirmation.
     */
    private boolean mIsTagOrderMode = false;
    /**
     * Same as mIsTagOrderMode but for the place list; entering it also forces list mode.
     */
    private boolean mIsOrderMode = false;
    /**
     * False while the map slide animation runs; both mode-switch methods do nothing until the
     * animation's end callback sets it back, so repeated taps cannot start overlapping slides.
     */
    private boolean mIsAnimationEnd = true;
	
    /**
     * Working list of places in the order currently shown. The async load, the sequence manager
     * and resetAllPlaces replace this reference rather than filling it, so any other holder of the
     * old list goes stale.
     */
    private ArrayList<PlaceItem> mAllPlaces = new ArrayList<PlaceItem>();
    /**
     * Shallow clone of mAllPlaces taken after each load and each successful upload; resetAllPlaces
     * restores from it when the user backs out of order mode.
     */
    private ArrayList<PlaceItem> mTempAllPlaces = new ArrayList<PlaceItem>();
    /**
     * Coordinates built from mAllPlaces in the same order; position plus one becomes the number
     * drawn on each marker.
     */
    private ArrayList<EZLatLng> mMapAllPlaces = new ArrayList<EZLatLng>();

    // List
    private ArrayList<PlaceItem> mListData;
	/**
	 * Built over mListData, which is only cleared and refilled, never reassigned, so
	 * notifyDataSetChanged is enough after every change.
	 */
	private DragNDropListAdapter mListAdapter = null;
	
    /**
     * Saved in onCreateView and reused to inflate both popup menus.
     */
    private LayoutInflater mLayoutInflater;

	/**
	 * Null until onReady; click handlers pass it on as is, so they rely on the service being ready
	 * before they are used.
	 */
	private EWhereService mEWhereService = null;
	/**
	 * Created once in onCreate, registered with EWhereService in onResume and unregistered in
	 * onPause.
	 */
	private UICallback mUICallback = null;
	/**
	 * Shown while a tag is created or a new order is uploaded on a background thread; not
	 * cancelable by the user.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Selected tag ids as strings. The LinkedHashSet drops duplicates and keeps insertion order,
	 * which fixes the order of ids sent as the filter.
	 */
	private Set<String> mSelectItems = new LinkedHashSet<String>();
	/**
	 * Working tag list in display order, rebuilt by refreshTagUI and replaced by the sequence
	 * manager on tag drops.
	 */
	private ArrayList<TagItem> mAllTags =  new ArrayList<TagItem>();  
	/**
	 * Shallow snapshot of mAllTags used by resetAllTags when tag reordering is abandoned.
	 */
	private ArrayList<TagItem> mTempAllTags = new ArrayList<TagItem>();
	/**
	 * Backing list of the tag adapter; refilled from mAllTags, never reassigned.
	 */
	private ArrayList<TagItem> mListTagData;
	private DragNDropTagListAdapter mTagItemAdapter;
	
    /**
     * 0 while the place view is in front, 1 while the tag panel is open; onReady and the Back key
     * branch on it.
     */
    private int choiceType = 0;
    /**
     * Selection size last recorded by setListViewArrow, used only to detect moves between no
     * selection and some selection.
     */
    private int selectItemsSize = 0;
    
	private View mView;

	private EditText mNewTagText;
	private FrameLayout mDialogAddTag;
	
	/**
	 * Both current-location buttons stay disabled until onMapLoaded enables them, since their
	 * handlers move the map camera.
	 */
	private ImageButton mCurrentLocationBtn;
	private ImageButton mCurrentLocaionImpresission;
	private View mRelativeLayoutListView;
	private RelativeLayout mFilterActionBar;
	private View mCurrentLocationLocatingLoading;
	private View mRelativeLayoutGpsSettingDialog;
	private View mRelativeLayoutNetworkSettingDialog;
	private View mRelativeLayoutNoPrecissionLocatingDialog;
	private View mRelativeLayoutLocatingBottomStatusBar;
	private LinearLayout mTagDisplayView;
	private View mRelativeLayoutPlaceSwitch;
	private View mLayoutCurrentLocaionLocating;
	private ImageButton mCurrentLocationLocating;
	private View mFrameLayoutTagFilterDesc;
	private View mLinearLayoutTagFilterTooltip;
	private View mLayoutActionBar;
	private View mLayoutActionBarTag;
	private FrameLayout mNavigationMenuAll;
	private FrameLayout mNavigationMenuFilter;
	private View mFrameLayoutOrderPOI;
	private RelativeLayout mRelativeLayoutFilterPlaceEmpty;
	/**
	 * Switches among the precise, locating and imprecise location icons, with the loading view
	 * animated while locating.
	 */
	private ChangeIconView mCurrentLocationChangeIconView;
	
	/**
	 * Built at the end of onCreateView; the lifecycle and location callbacks all go through it.
	 */
	private CurrentLocationManager mCurrentLocationManager;
	
	/**
	 * Dim layers faded in when a popup menu opens and faded out by that popup's dismiss listener.
	 */
	private ViewWrapper mPopupPlacesMoreBackGround;
	private ViewWrapper mPopupPlacesMoreTagBackGround;
	
	// Map
	EZMap mEZMap;
	/**
	 * Recreated on every position update; its position also serves as the last shown location when
	 * the map is cleared and redrawn.
	 */
	EZMarker mCurrentLocationMarker;
    
    /**
     * Set when EZMapManager reports the map loaded and cleared again in onPause.
     */
    private boolean mIsMapReady = false;
    /**
     * True once place markers are drawn on a ready map; onMapLoaded redraws only when this is
     * false, which covers places that loaded before the map.
     */
    private boolean mIsMapPointRefreshed = false;
    
    
    // UI
    private ViewWrapper mTitleWrapper;
    /**
     * Wraps the tag panel that slides down over the place view when filtering starts and slides up
     * when it closes.
     */
    private ViewWrapper mListWrapper;
    /**
     * Wraps the map container that slides in and out when list and map mode switch.
     */
    private ViewWrapper mMapWrapper;
	private ImageButton mButtonTagClear;
	private RelativeLayout mTagUnselectView;
	private RelativeLayout mTagSelectedView;
	private TextView mBarCount;
	private Button mButtonSegmentButtonLeft;
	private Button mButtonSegmentButtonRight;
    private View mLinearLayoutSegmentBar;
    
    
	/**
	 * One chip per applied filter tag, rebuilt by addNewTagItem each time a filter is applied.
	 */
	private TextView[] mTagView;
	
	private ImageButton mImageButtonInfoButton;
	/**
	 * Option panel opened by the info button; it receives the map once the map loads.
	 */
	MapOptionSectionView mMapOptionSectionView;
	
	private ImageView mSearchResultLoadingIcon;
	private View menuBG;
	private View menuBGTag;

	private View mLinearLayoutSwapDone;
	private View mLinearLayoutTagSwapDone;

	private View mSearchResultLoadingBar;
	
	private ViewWrapper mSearchResultLoadingView;
	private DragSortListView mDragSortListView;
	private DragSortController mDragSortController;
	private DragSortListView mTagListView;
	private DragSortController mTagDragSortController;
	

	/**
	 * Confirmation shown when leaving either order mode with unsent changes.
	 */
	public View mBackConfirmDialog;
    
	
	/**
	 * Saves each new location and redraws the marker. When the location becomes invalid, redraws
	 * at the marker's current position or the latest known location so the icon matches the new
	 * status. The map check matters because mEZMap is null before load and after onPause.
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
	 * Each task is cancelled before a replacement starts, and onPostExecute ignores cancelled
	 * tasks, so only the newest result is applied.
	 */
	private AsyncTask<Void, Void, ArrayList<EZLatLng>> mRefreshMapAllPlaceList;
	private AsyncTask<Void, Void, ArrayList<PlaceItem>> mRefreshAllPlaceList;


    /* sort */
    public int dragStartMode = DragSortController.ON_DOWN;
    /**
     * These four flags and dragStartMode configure both DragSortControllers in buildController.
     */
    public boolean removeEnabled = false;
    public int removeMode = DragSortController.CLICK_REMOVE;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
	/**
	 * Obtained once in onCreateView; isInternetConnected queries it again each time.
	 */
	private ConnectivityManager cm = null;
	private NetworkInfo netInfo = null;

	/**
	 * Resets the mode flags to list mode with no reordering and no running animation.
	 */
	public PlacesFragment() {
		this.mIsPlaceListMode = true;
		this.mIsTagOrderMode = false;
		this.mIsOrderMode = false;
		this.mIsAnimationEnd = true; 
	}
	
	/**
	 * Runs before onCreateView, so the backing lists exist when setListAdapter wraps them. The
	 * Back-key callback registered here is cleared in onPause and registered again in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mActivity = getActivity(); 
		
		mListData  = new ArrayList<PlaceItem>();
		mListTagData = new ArrayList<TagItem>();
		
    	//註冊activity onKeyDown callback
    	getMyParent().setActivityOnKeyDownCallback(this);
		
		setHasOptionsMenu(true);
		mUICallback = createUICallback();
	}
	
	/**
	 * Success stores the location and redraws the marker. Failure offers the relocating dialog
	 * only when the network check passes and silent mode is off; list mode and the tag panel turn
	 * silent mode on. An interrupted fix falls back to the latest known location, but only when
	 * the service and map exist.
	 */
	private CurrentLocationManagerCallback mCurrentLocationManagerCallback = new CurrentLocationManagerCallback() {
		
		@Override
		public void onLocatingSuccess(EZLatLng currentLatLng) {
			mCurrentLocationManager.saveLocation(currentLatLng);
			setCurrentLocationMarker(currentLatLng);
		}

		@Override
		public void onLocatingFailed() {
			if (mCurrentLocationManager.checkNetWorkStatus() && !mCurrentLocationManager.isSlientMode()) {
				mCurrentLocationManager.showRelocatingDialog();
			}
		}
		
		@Override
		public void onLocatingInterrupted() {
			if (mEWhereService != null && mEZMap != null)
				setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
			
		}

	};
	
	
	/**
	 * Caches the ConnectivityManager; the NetworkInfo read here is replaced on each connectivity
	 * check.
	 */
	private void initConnectivityManager() {
		cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
	}
	
	/**
	 * Asks for the active network every time, so the answer reflects the current state rather than
	 * the one seen at creation; both Done buttons depend on it before uploading.
	 */
	private boolean isInternetConnected() {
		netInfo = cm.getActiveNetworkInfo();
		
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
    
	
	
    /**
     * onReady must store the service first, because initMap and the handlers bound after it read
     * mEWhereService. It then prunes deleted tags from the selection, updates the badge, and
     * either reloads places with the filter tooltip (choiceType 0) or rebuilds the tag list with
     * its description (choiceType 1). The sync callbacks reload whichever data changed.
     */
    private UICallback createUICallback(){
        UICallback callback = new UICallback() {
            @Override
            public void onReady(final EWhereService service) {
            	Log.d("onReady ==>" + service);
                mEWhereService = service;
                initMap();
                initViewEventWithService(service);
                checkSelectTagState(service);
                
                showRedDot(true);
                if(service!=null){
                    if (choiceType == 0) {
                    	reloadData(service);
                        if(!service.isTouchFilterTipClosed()){
                            mLinearLayoutTagFilterTooltip.setVisibility(View.VISIBLE);
                        }
                    } else if (choiceType == 1) {
                    	refreshTagUI(service);
                        if (!service.isTouchFilterMsgClosed()) {
                            mFrameLayoutTagFilterDesc.setVisibility(View.VISIBLE);
                        }                            
                    }
                }
            }

    		
            @Override
            public void onReceivedPlaceShare(long placeShareSid) {
                Log.d("收到使用者分享了景點，顯示紅點");
                showRedDot(true);
                getMyParent().showShareCount();
            }

            @Override
            public void onCompletedShares() {
                Log.d("收到同步已分享景點完成，顯示紅點");
                showRedDot(true);
                getMyParent().showShareCount();
            }

            // A completed place sync reloads both places and tags, since tag place counts come
            // from the same store.
            @Override
            public void onCompletedPlaces() {
            	EWhereService service = mEWhereService;
            	if (service != null){
                	reloadData(service);
                	refreshTagUI(service);
            	}
            }

            @Override
            public void onCompletedTags() {
            	Log.d("into 收到同步Tag完成，刷新Tag new");
            	
            }
            
            // Calls doReloadAllPlace directly, skipping reloadData's null check because the guard
            // is done here.
            @Override
            public void onCompletedSequenceSync() {
            	Log.d("into 收到同步Sequence完成，刷新Place跟Tag");
                if(mEWhereService != null){
                	doReloadAllPlace(mEWhereService);
                	refreshTagUI(mEWhereService);
                }
            }

        };
        callback.setParent(getActivity());
        return callback;
    }
    
    /**
     * Both location buttons behave the same way: they move the camera to the current marker, then
     * check GPS and start locating. The service is captured once at onReady.
     */
    private void initViewEventWithService(EWhereService service) {
    	final EWhereService finalService = service;
    	mCurrentLocationBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (mEZMap != null)
					moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
                doCheckGpsOrStartLocating(finalService);
			}
		});
    	
    	mCurrentLocaionImpresission.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEZMap != null)
					moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
                doCheckGpsOrStartLocating(finalService);
				
			}
		});
	}

	/** 初始化地圖，取得服務取得上次定位位置*/
	private void initMap() {
		if (mEWhereService == null) {
			Log.w("EWhereService is null");
			return;
		}
		final EZLatLng initLatLng = mCurrentLocationManager.getLatestKnownLocation(mEWhereService);
		EZMapManager.load(mActivity, R.id.linearLayout_map, new OnMapLoadedListener() {
			@Override
			public void onMapLoaded(EZMap ezMap) {
				mEZMap = ezMap;
				mIsMapReady = true;
				mCurrentLocationBtn.setEnabled(true);
				mCurrentLocaionImpresission.setEnabled(true);
				mMapOptionSectionView.setEZMap(ezMap);
				if (initLatLng != null) {
					setCurrentLocationMarker(initLatLng);
					
				}
				mEZMap.registerCompassListener(mCompassListener);
				if(!mIsMapPointRefreshed) doReloadMapAllPlace(mEWhereService);
			}
		}, initLatLng);
	}

	/**
	 * Order matters: initView must locate views before initViewEvent binds them,
	 * initDragSortListView builds the adapters over lists created in onCreate, and
	 * initCurrentLocationManager needs dialog and icon views found by initView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mLayoutInflater = inflater;
		mView = inflater.inflate(R.layout.fragment_places, container, false);		
		
		initConnectivityManager();
		initView();
		initListView();
		initViewEvent();
	    initDragSortListView();
	    initCurrentLocationManager(mActivity);
		return mView;
	}
	
	/**
	 * Hands the manager its icon views and the dialog and status bar views it toggles, plus both
	 * callbacks defined in this class.
	 */
	private void initCurrentLocationManager(Activity activity) {
		CurrentLocationManager.Builder builder = new CurrentLocationManager.Builder();

		
		builder.setActivity(activity);	
		
		builder.setCurrentLocationChangeIconView(createCurrentLocationChangeIconView(mCurrentLocationBtn, mLayoutCurrentLocaionLocating, 
															mCurrentLocaionImpresission, mCurrentLocationLocatingLoading));
		
		mCurrentLocationManager = builder.build();
		
		mCurrentLocationManager.setCurrentLocationManagerCallback(mCurrentLocationManagerCallback);
		mCurrentLocationManager.setUIPositioningStatusDetectorCallback(mUIPositioningStatusDetectorCallback);
		
		mCurrentLocationManager.setGpsDialogView(mRelativeLayoutGpsSettingDialog);
		mCurrentLocationManager.setNetWorkDialogView(mRelativeLayoutNetworkSettingDialog);
		mCurrentLocationManager.setLocatingStatusBarView(mRelativeLayoutLocatingBottomStatusBar);
		mCurrentLocationManager.setReLocatingDialogView(mRelativeLayoutNoPrecissionLocatingDialog);
	}
	
    /**
     * Keeps the created view in a field as well as returning it to the builder.
     */
    private ChangeIconView createCurrentLocationChangeIconView(View preciseView,  View locatingView, View impreciseView, View animationView ) {
              
    	mCurrentLocationChangeIconView = new ChangeIconView(mActivity,preciseView, locatingView, impreciseView, animationView, R.anim.animation_togo_waiting);
    	
        return mCurrentLocationChangeIconView;
    }
    
    /**
     * Locating starts only when checkGpsStatus returns true; otherwise this method does nothing
     * further.
     */
    private void doCheckGpsOrStartLocating(EWhereService service) {
        if (mCurrentLocationManager.checkGpsStatus(service)) {
        	mCurrentLocationManager.startLocating();
        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread; the icon animation starts
     * together with the bar being shown.
     */
    private void showLoadingBar(){
		getMyParent().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSearchResultLoadingIcon.startAnimation(AnimationUtils.loadAnimation(getMyParent(), R.anim.animation_togo_waiting));
				mSearchResultLoadingBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
    /**
     * Also posted to the UI thread; the icon animation is cleared after the bar is hidden.
     */
    private void dismissLoadingBar(){
		getMyParent().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSearchResultLoadingBar.setVisibility(View.GONE);
            mSearchResultLoadingIcon.clearAnimation();
        }
    });
    }
	
	/**
	 * Finds and caches every view used later. Location buttons start disabled until the map loads,
	 * the segment is styled for list mode, and the tag panel wrappers start invisible so the place
	 * view is in front.
	 */
	private void initView() {
		mSearchResultLoadingBar = mView.findViewById(R.id.relativeLayout_loadingBar);
		mSearchResultLoadingIcon = (ImageView) mView.findViewById(R.id.imageView_list_loading);

		menuBG = mView.findViewById(R.id.imageView_bg);
		menuBGTag = mView.findViewById(R.id.imageView_bg_tag);
		mPopupPlacesMoreBackGround = new ViewWrapper(mActivity, menuBG);
		mPopupPlacesMoreBackGround.gone();
		mPopupPlacesMoreTagBackGround = new ViewWrapper(mActivity, menuBGTag);
		mPopupPlacesMoreTagBackGround.gone();

		mCurrentLocationBtn = (ImageButton) mView.findViewById(R.id.imageButton_currentLocaion);
		mCurrentLocationBtn.setEnabled(false);
		mCurrentLocaionImpresission = (ImageButton) mView.findViewById(R.id.imageButton_currentLocaion_impresission);
		mCurrentLocaionImpresission.setEnabled(false);
		
		mLayoutCurrentLocaionLocating = mView.findViewById(R.id.layout_currentLocaion_locating);
		mCurrentLocationLocating = (ImageButton) mView.findViewById(R.id.imageButton_currentLocaion_locating);
		
		mCurrentLocationLocatingLoading = mView.findViewById(R.id.imageView_loading);
		mRelativeLayoutGpsSettingDialog = mView.findViewById(R.id.relativeLayout_gps_setting_dialog);
		mRelativeLayoutNetworkSettingDialog = mView.findViewById(R.id.relativeLayout_network_setting_dialog);
		mRelativeLayoutNoPrecissionLocatingDialog = mView.findViewById(R.id.relativeLayout_no_precission_locating_dialog);
		mRelativeLayoutLocatingBottomStatusBar = mView.findViewById(R.id.relativeLayout_locating_bottom_status_bar);
		
		// MapOptionSection
		mMapOptionSectionView = new MapOptionSectionView(mActivity, mView.findViewById(R.id.relativeLayout_map_option_section));

		mDialogAddTag = (FrameLayout) mView.findViewById(R.id.frameLayout_dialogAddTag);

		mProgressDialog = ProgressDialog.createProgressDialog(getActivity(), 10L, null);
		mProgressDialog.setCancelable(false);

		mNewTagText = (EditText) mView.findViewById(R.id.editText_inputboxAddTag);

		mFilterActionBar = (RelativeLayout) mView
				.findViewById(R.id.layout_actionbar_tag_filter);
		mRelativeLayoutPlaceSwitch = mView.findViewById(R.id.relativeLayout_place_switch);
		mRelativeLayoutPlaceSwitch.setVisibility(View.VISIBLE);
		mButtonSegmentButtonLeft = (Button) mView.findViewById(R.id.button_segmentButtonLeft);
		mButtonSegmentButtonRight = (Button) mView.findViewById(R.id.button_segmentButtonRight);
		setIsPlaceListMode(true);
		
		mRelativeLayoutFilterPlaceEmpty = (RelativeLayout) mView.findViewById(R.id.relativeLayout_poiListEmptyContent);

		mTagDisplayView = (LinearLayout) mView.findViewById(R.id.linearLayout_tagDisplay);

		mLinearLayoutTagFilterTooltip = mView.findViewById(R.id.linearLayout_tagFilterTooltip);
		mLinearLayoutTagFilterTooltip.setVisibility(View.GONE);
        mFrameLayoutTagFilterDesc = mView.findViewById(R.id.frameLayout_tagFilterDescription);
        mFrameLayoutTagFilterDesc.setVisibility(View.GONE);
		
        mLayoutActionBarTag = mView.findViewById(R.id.layout_actionbar_tag);
        mTitleWrapper = new ViewWrapper(mActivity, mLayoutActionBarTag);
        mTitleWrapper.invisible();
        mListWrapper = new ViewWrapper(mActivity, mView.findViewById(R.id.relativeLayout_listView_tag));
        mListWrapper.invisible();
        mMapWrapper = new ViewWrapper(mActivity, mView.findViewById(R.id.relativeLayout_mapView));
        mRelativeLayoutListView = mView.findViewById(R.id.relativeLayout_listView);
        mLinearLayoutSegmentBar = mView.findViewById(R.id.linearLayout_segmentBar); 
		mLayoutActionBar = mView.findViewById(R.id.layout_actionbar);
		mNavigationMenuAll = (FrameLayout) mLayoutActionBar.findViewById(R.id.frameLayout_navigationMenu_All);
		mNavigationMenuFilter = (FrameLayout) mLayoutActionBar.findViewById(R.id.frameLayout_navigationMenu_Filter);
		mFrameLayoutOrderPOI = mLayoutActionBar.findViewById(R.id.frameLayout_orderPOI);
		
		mTagUnselectView = (RelativeLayout)mTitleWrapper.findViewById(R.id.relativeLayout_navBarUnselectTag);
		mTagSelectedView = (RelativeLayout)mTitleWrapper.findViewById(R.id.relativeLayout_navBarSelected);
		mBarCount = (TextView)mTitleWrapper.findViewById(R.id.textView_navBarSelected);
		mButtonTagClear = (ImageButton)mTitleWrapper.findViewById(R.id.imageButton_clear);
		mImageButtonInfoButton = (ImageButton)mView.findViewById(R.id.imageButton_infoButton);
		mLinearLayoutSwapDone = mLayoutActionBar.findViewById(R.id.linearLayout_swapDone);
		mLinearLayoutTagSwapDone = mTitleWrapper.findViewById(R.id.linearLayout_swapDone);
        mBackConfirmDialog = mView.findViewById(R.id.backConfirm_dialog);
	}
	
	/**
	 * Left without a body; list setup is done in initDragSortListView.
	 */
	private void initListView() {
	}
	
	/**
	 * The tag list and place list each get their own controller, which serves as both the
	 * float-view manager and the touch listener. Dragging starts enabled from dragEnabled, and
	 * setOrderTitle and setTagOrderTitle change it afterwards.
	 */
	private void initDragSortListView() {    
		// Tag Display
        mTagListView = (DragSortListView) mView.findViewById(R.id.listView_tag);
        mTagDragSortController = buildController(mTagListView);
        mTagListView.setFloatViewManager(mTagDragSortController);
        mTagListView.setOnTouchListener(mTagDragSortController);
        setTagListDragEnabled(dragEnabled);
        mTagListView.setDropListener(onTagDrop);
        
        // POI List
        mDragSortListView = (DragSortListView) mView.findViewById(R.id.dragSortlist);
        mDragSortController = buildController(mDragSortListView);
        mDragSortListView.setFloatViewManager(mDragSortController);
        mDragSortListView.setOnTouchListener(mDragSortController);
        setPlaceListDragEnabled(dragEnabled);
        mDragSortListView.setDropListener(onDrop);
        setListAdapter();
	}

	/**
	 * The adapter and mAllPlaces share the same order because refreshList copies one into the
	 * other, so index from names the same place in both. For example, dragging row 2 to row 0
	 * moves the adapter item, marks mAllPlaces[2] with purpose index 0, lets the sequence manager
	 * return the reordered list, updates the Done button, and renumbers the map markers.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Log.d("from  [" + from + "], to [" + to +"]");
				if (from !=to) {
					PlaceItem item = (PlaceItem)mListAdapter.getItem(from);
					mListAdapter.remove(item);
					mListAdapter.insert(item, to);
					// 更新mAllPlace 
					
					PlaceItem place = mAllPlaces.get(from);		// 有異動的項目
					place.setPurposeIndex(to); 					// 此異動的新排序位置
					mAllPlaces = mEWhereService.getSequenceManager().dichotomyCollisionPlaces(mAllPlaces, from); // 二分更新排序值
					
					checkSequenceChanged();
		            if (mEWhereService != null) doReloadMapAllPlace(mEWhereService);
				}
		}
	};
	
	/**
	 * Same scheme for tags: the adapter item is moved, the tag at from gets purpose index to, and
	 * mAllTags is replaced by the sequence manager's result. No map work is needed.
	 */
	private DragSortListView.DropListener onTagDrop = new DragSortListView.DropListener()
    {
        @Override
        public void drop(int from, int to)
        {
			Log.d("from  [" + from + "], to [" + to +"]");
  			if (from != to) {
				TagItem item = (TagItem)mTagItemAdapter.getItem(from);
				mTagItemAdapter.remove(item);
				mTagItemAdapter.insert(item, to);
				// 更新mAllTag 
				
				TagItem tag = mAllTags.get(from);		// 有異動的項目
				tag.setPurposeIndex(to); 					// 此異動的新排序位置
				mAllTags = mEWhereService.getSequenceManager().dichotomyCollisionTag(mAllTags, from); // 二分更新排序值
				
				checkSequenceChanged();
  			}
        }
    };
	
	    
    /**
     * Null-guarded because the setters can run before the list views are found.
     */
    private void setPlaceListDragEnabled(boolean isEnable) {
		if (mDragSortListView != null) 
			mDragSortListView.setDragEnabled(isEnable);
	}
    
    private void setTagListDragEnabled(boolean isEnable) {
		if (mTagListView != null)
			mTagListView.setDragEnabled(isEnable);
	}
    
    /**
     * Dragging starts only from each row's swap handle; removal and sort settings come from the
     * public flags.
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
	 * True until the camera has fitted all places once; reset in onResume and onPause so each
	 * visible session fits once.
	 */
	private boolean isFirst = true;

	/**
	 * Rotates the current-location marker to the reported north heading; accuracy changes are only
	 * logged.
	 */
	private CompassListener mCompassListener = new CompassListener() {
		
		@Override
		public void onSensorChanged(float northDegree) {
			setMarkerRotation(northDegree);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.d("into PlaceFragment mUICompassListener onAccuracyChanged");
		}
	};

	/**
	 * The empty listeners on the blocking frames consume taps, so touches on a dialog's background
	 * never reach the views beneath it. The rest wires dialog buttons, action bar items, segment
	 * buttons and both popups.
	 */
	private void initViewEvent() {
		// 攔截對話框背景的點擊事件
		mRelativeLayoutGpsSettingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		mRelativeLayoutNetworkSettingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
        // Dismisses the dialog before sending the user to system settings, so it is not still
        // shown on return.
        mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mCurrentLocationManager.dismissGpsInvaildDialog();
                    	mCurrentLocationManager.changeToSystemSetting();
                    	
                    }
                });
        
        mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mCurrentLocationManager.dismissGpsInvaildDialog();
                    }
                });
        
        mRelativeLayoutNetworkSettingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mCurrentLocationManager.dismissNetWorkInvaildDialog();
                    	mCurrentLocationManager.changeToSystemSetting();
                    }
                });
        
        mRelativeLayoutNetworkSettingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mCurrentLocationManager.dismissNetWorkInvaildDialog();
                    }
                });
        
        // Retrying dismisses the relocating dialog and starts a new locating attempt.
        mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mCurrentLocationManager.dismissReLocatingDialog();
                    	mCurrentLocationManager.startLocating();
                    }
                });
        
        mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	mCurrentLocationManager.dismissReLocatingDialog();
                    }
                });

		mDialogAddTag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("into you can only touch me, without over.");
			}
		});
		
		mView.findViewById(R.id.button_dialogAdd).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doAddTag(mEWhereService);
			}
		});
		
		mView.findViewById(R.id.button_dialogCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAddTag();
			}
		});
		
		// Only empties the selection and rebuilds the list; the service filter keeps its old value
		// until Apply calls doTagApply.
		mButtonTagClear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSelectItems.clear();
				refreshTagUI(mEWhereService);
			}
		});
		mLayoutActionBar.findViewById(R.id.frameLayout_menu).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMyParent().openMenu();
			}
		});
		
		// Builds the place popup once here. Whether its order item shows is decided by the filter
		// menu's visibility at this moment, not each time the popup opens.
		doMoreOperation(mLayoutActionBar.findViewById(R.id.toggleButton_more));	
		// Upload needs a connection; order mode and its title are left before the background
		// upload starts.
		mLinearLayoutSwapDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isInternetConnected()) {
					ToolUtils.makeTextToast(getActivity(), R.string.not_connected_to_network);
				} else {
					mIsOrderMode = false;
					setOrderTitle();
					doOrderApply();
				}
			}
		});
		// Unsent changes need the confirmation dialog; with none, order mode is left and the
		// snapshot restored at once.
		mLayoutActionBar.findViewById(R.id.imageButton_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkSequenceChanged()) {
					showmBackConfirmDialog(true);
				} else {
					mIsOrderMode = false;
					setOrderTitle();
					resetAllPlaces();
				}
			}
		});
		// Opening the tag panel from the All menu also closes the filter tooltip for good through
		// the service flag.
		mNavigationMenuAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doFilterTag(mEWhereService);
				setFilterToolTipClosed(mEWhereService);
			}
		});
		mNavigationMenuFilter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doFilterTag(mEWhereService);
			}
		});
		
		mLinearLayoutTagFilterTooltip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setFilterToolTipClosed(mEWhereService);
			}
		});
		
        mLinearLayoutTagFilterTooltip.findViewById(R.id.imageButton_tagFilterTooltipClose).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	setFilterToolTipClosed(mEWhereService);
                    }
                });
        
        mFrameLayoutTagFilterDesc.findViewById(R.id.imageView_tagFilterDescriptionClose).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	setFilterDescriptionClosed(mEWhereService);
                    }
                });

		doMoreTagOperation(mLayoutActionBarTag.findViewById(R.id.toggleButton_more));
		mLinearLayoutTagSwapDone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isInternetConnected()) {
					ToolUtils.makeTextToast(getActivity(), R.string.not_connected_to_network);
				} else {
					mIsTagOrderMode = false;
					setTagOrderTitle();
					doOrderTagApply();
				}
			}
		});
		
		mTitleWrapper.getView().setOnClickListener(null);
		// Applies the selection as the filter and returns to the place view. With any tag
		// selected, list mode is forced with no animation; with none, map mode gets locating
		// prompts back by turning silent mode off.
		mTitleWrapper.findViewById(R.id.imageButton_apply).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doTagApply(mEWhereService);
				choiceType = 0;
				if (mSelectItems.size()>0) {
					changePlacesToListMode(0L);
				} else {
					if (!mIsPlaceListMode) {
						mCurrentLocationManager.setIsSlientMode(false);
					}
				}
                mTitleWrapper.goneFadeOut(animateTime);
				mListWrapper.startSlideUp(animateTime,null);
			}
		});
		// Mirrors the place order Back handler for tag reordering.
		mTitleWrapper.findViewById(R.id.imageButton_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkSequenceChanged()) {
					showmBackConfirmDialog(true);
				} else {
					mIsTagOrderMode = false;
					setTagOrderTitle();
					resetAllTags();
				}
			}
		});

		
		mButtonSegmentButtonLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePlacesToListMode(animateTime);
			}
		});
		mButtonSegmentButtonRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				changePlacesToMapMode();
			}
		});		
		
		mImageButtonInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMapOptionSectionView != null) 
					mMapOptionSectionView.setVisibility(View.VISIBLE);
			}
		});
		

		// Closes the confirmation and stays in order mode with the changes kept.
		mBackConfirmDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            showmBackConfirmDialog(false);
			}
		});

		// Discards changes for whichever order mode is active, restoring its snapshot, then closes
		// the dialog.
		mBackConfirmDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsOrderMode) {
					mIsOrderMode = false;
					setOrderTitle();
					resetAllPlaces();

					showmBackConfirmDialog(false);
				}
				if (mIsTagOrderMode){
					mIsTagOrderMode = false;
					setTagOrderTitle();
					resetAllTags();

					showmBackConfirmDialog(false);
				}
			}
		});
		
	}
	
	/**
	 * Silent mode is set on every call, even when already in list mode. The switch runs only when
	 * no slide is running and the map is showing. A finished place load decides the empty view by
	 * list size; a running one shows the loading bar instead. The list becomes visible only when
	 * the slide ends.
	 */
	private void changePlacesToListMode(long animateTime) {
		// 點選List Mode按鈕
		mCurrentLocationManager.setIsSlientMode(true);
		if (mIsAnimationEnd && !mIsPlaceListMode) {
			setIsPlaceListMode(true);
			mLinearLayoutSegmentBar.setBackgroundResource(R.drawable.bg_middle_tag_select_display);
			if (mRefreshAllPlaceList != null && mRefreshAllPlaceList.getStatus() == AsyncTask.Status.FINISHED) {
				if (mAllPlaces != null && mAllPlaces.size()>0) {
					mRelativeLayoutFilterPlaceEmpty.setVisibility(View.GONE);
				} else {
					mRelativeLayoutFilterPlaceEmpty.setVisibility(View.VISIBLE);
				}
			} else if(mRefreshAllPlaceList != null && mRefreshAllPlaceList.getStatus() == AsyncTask.Status.RUNNING){
				showLoadingBar();
			}
            mIsAnimationEnd = false;
            mMapWrapper.startSlideOutUpper(animateTime, new Runnable() {
				@Override
				public void run() {
					mRelativeLayoutListView.setVisibility(View.VISIBLE);
					mIsAnimationEnd = true;
				}
			});
		}
	}

	/**
	 * Turns silent mode off so locating failures may show dialogs. The first switch after resume
	 * fits the camera to all places. The list and empty view are hidden before the map slides in.
	 */
	private void changePlacesToMapMode() {
		// 點選Map Mode按鈕
		mCurrentLocationManager.setIsSlientMode(false);
		if (mIsAnimationEnd && mIsPlaceListMode) {
			setIsPlaceListMode(false);
			dismissLoadingBar();
	            if (mEZMap != null && mMapAllPlaces != null && mMapAllPlaces.size()>0) {
				checkFirstMapMoveAnimation(mMapAllPlaces);
			}
			mRelativeLayoutListView.setVisibility(View.GONE);
			mLinearLayoutSegmentBar.setBackgroundResource(0);
			mRelativeLayoutFilterPlaceEmpty.setVisibility(View.GONE);
            mIsAnimationEnd = false;
            mMapWrapper.startSlideInUnder(animateTime, new Runnable() {
				@Override
				public void run() {
					mIsAnimationEnd = true;
				}
			});
		}
	}
	
	/**
	 * Both adapters wrap mListTagData and mListData directly, so later clear and addAll on those
	 * lists plus notify update the rows.
	 */
	private void setListAdapter() {
		if (mListTagData != null) {
			mTagItemAdapter = new DragNDropTagListAdapter(this, mTagListListener, mActivity, 
                    R.layout.component_usertag_list_item, R.id.textView_tagFilterItemName, mListTagData);
			mTagListView.setAdapter(mTagItemAdapter);
		}
		
		if (mListData != null) {
			mListAdapter = new DragNDropListAdapter(this, mActivity, 
				R.layout.places_list_item, R.id.textView_locationFavoriteName, mListData);
			mDragSortListView.setAdapter(mListAdapter);
		}
	}
	
	/**
	 * Dereferences mEZMap, so callers must ensure the map is loaded. The old marker is removed
	 * first so only one exists; a precise status uses the fix icon, any other status the gray
	 * arrow.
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
	 * Keeps the current zoom when it is above 16.8 and raises it to 16.8 otherwise: from zoom 12
	 * the camera moves at 16.8, from 18 it stays at 18.
	 */
	private void moveToMarkerWithZoom(EZLatLng latLng) {		
		float zoom = 0f;
		zoom = mEZMap.getCurrentZoom();
		
		if ( zoom <= 16.8f ) zoom = 16.8f;
		mEZMap.moveToWithHighestPriority(latLng , zoom);
	}

	/**
	 * Rebuilds mAllTags and mListTagData from the store, giving each tag its position as purpose
	 * index and snapshotting the result. No tags shows the no-content view instead of the list. A
	 * JSON error is printed and the adapter is still notified with the tags read so far.
	 */
	private void refreshTagUI(EWhereService service) {
		if (service == null) {
			Log.d("refreshUI(), talkService is null.");
			return;
		}	
		mAllTags.clear();
		mListTagData.clear();
		try {
			JSONArray userTags = service.getDBStoreManager().getEWhereStore().getUsertagsWithPlaceCount();
			if(userTags!=null && userTags.length() > 0){
				mListWrapper.findViewById(R.id.linearLayout_tagListNoContent).setVisibility(View.GONE);
				mListWrapper.findViewById(R.id.listView_tag).setVisibility(View.VISIBLE);
				
				
				for (int i = 0; i < userTags.length(); i++) {
					TagItem item = new TagItem(userTags.getJSONObject(i));
					item.setPurposeIndex(i);
					mAllTags.add(item);
				}
				mListTagData.addAll(mAllTags); 
				mTempAllTags = (ArrayList<TagItem>) mAllTags.clone();  
			} else{
        		mListWrapper.findViewById(R.id.linearLayout_tagListNoContent).setVisibility(View.VISIBLE);
        		mListWrapper.findViewById(R.id.listView_tag).setVisibility(View.GONE);
			}
			if(!service.isTouchFilterMsgClosed()){
                mFrameLayoutTagFilterDesc.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mTagItemAdapter != null) {
			mTagItemAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * If the map is not ready, the refreshed flag is cleared so onMapLoaded draws later. The map
	 * is cleared and redrawn only when mAllPlaces has entries. seq advances for every coordinate,
	 * so a skipped one still uses its number: if the third place has zero coordinates, the markers
	 * read 1, 2, 4. The current-location marker is redrawn because clear removes it too.
	 */
	private void refreshPOIMapPoint() {
		// 重繪地圖標記
		if(mIsMapReady == false) {
			mIsMapPointRefreshed = false;
			return;
		}
		int seq = 0;
		if (mAllPlaces.size()>0) {
			mEZMap.clear();
			for (EZLatLng latlng :  mMapAllPlaces ) {
				seq++;
				if (latlng.lat>0.0 && latlng.lng>0.0)
				mEZMap.addMarker(latlng, ViewUtils.getOrderMarker(mActivity, seq));
			}
		}
		mIsMapPointRefreshed = true;
		// 解決每次Sequence改變後CurrentLocation Icon也會被清除
		setCurrentLocationMarker(mCurrentLocationMarker.getPosition());
	}
	
	/**
	 * Fits the camera to the given points only while isFirst is set, then clears it.
	 */
	private void checkFirstMapMoveAnimation(ArrayList<EZLatLng> ary ) {
		if (isFirst) {
			mEZMap.moveTo(ary, 100, null);
			isFirst = false;
		}
	}
	  
	/**
	 * Stores the mode and styles the segment: the active side gets the pressed background and the
	 * checked text colour, the other side the plain ones.
	 */
	private void setIsPlaceListMode(boolean isFlag) {
		mIsPlaceListMode = isFlag;
        if (mIsPlaceListMode) {
        	mButtonSegmentButtonLeft.setBackgroundResource(R.drawable.btn_segment_received_pressed);
        	mButtonSegmentButtonLeft.setTextColor(ViewUtils.getColor(getMyParent().mContext, R.color.text_segment_checked));
        	mButtonSegmentButtonRight.setBackgroundResource(R.drawable.button_share_segment_right);
    		mButtonSegmentButtonRight.setTextColor(ViewUtils.getColor(getMyParent().mContext, R.color.text_segment_unchecked));
        } else {
        	mButtonSegmentButtonLeft.setBackgroundResource(R.drawable.button_share_segment_left);
        	mButtonSegmentButtonLeft.setTextColor(ViewUtils.getColor(getMyParent().mContext, R.color.text_segment_unchecked));
        	mButtonSegmentButtonRight.setBackgroundResource(R.drawable.btn_segment_sent_pressed);
    		mButtonSegmentButtonRight.setTextColor(ViewUtils.getColor(getMyParent().mContext, R.color.text_segment_checked));
        }
	}
	
    /**
     * Hides the tooltip and records through the service that it was closed, which stops onReady
     * showing it again.
     */
    private void setFilterToolTipClosed(EWhereService service) {
        mLinearLayoutTagFilterTooltip.setVisibility(View.GONE);
        service.setTouchFilterTipClosed(true);
    }

    /**
     * Same as the tooltip, for the tag filter description panel.
     */
    private void setFilterDescriptionClosed(EWhereService service) {
        mFrameLayoutTagFilterDesc.setVisibility(View.GONE);
        service.setTouchFilterMsgClosed(true);
    }
	
	/**
	 * Replaces all chips with arraySize empty TextViews; setFilterData fills them by index.
	 */
	private void addNewTagItem(int arraySize) {
		mTagDisplayView.removeAllViews();
		mTagView = new TextView[arraySize];
        for (int i = 0; i < arraySize; i++) {
        	mTagView[i] = new TextView(getActivity());
        	mTagDisplayView.addView(mTagView[i]);
        }
    }
	
	/**
	 * Silent mode suppresses locating dialogs while the panel covers the map. The empty view is
	 * hidden so it does not show through, and the tags are reloaded before the panel fades in.
	 */
	private void doFilterTag(EWhereService service) {
		mCurrentLocationManager.setIsSlientMode(true);
		// 取得新建的 userTags 後，再更新到 UI中
		mRelativeLayoutFilterPlaceEmpty.setVisibility(View.GONE);
		refreshTagUI(service);
    	choiceType = 1;
    	mTitleWrapper.visibleFadeIn(animateTime);
    	mListWrapper.startSlideDown(animateTime,null);
	}
	
	/**
	 * Converts the selected ids in set order: {"12", "5"} gives [12, 5]. An id that is not numeric
	 * makes Long.valueOf throw.
	 */
	private long[] getSelectedUserTagtoLongArray() {
        long[] userTagIds = new long[mSelectItems.size()];
        Iterator<String> iterator = mSelectItems.iterator();
        int x = 0;
        while(iterator.hasNext()){
            userTagIds[x] = Long.valueOf(iterator.next().toString());
            x++;
        }
        return userTagIds;		
	}

    /**
     * Title, filter and chips are updated before the async reload; refreshList then shows the
     * current mAllPlaces until the reload finishes and refreshes the list again.
     */
    private void doTagApply(EWhereService service) {
    	setActionBarTitle();
        service.setTagsFilterParameter(getSelectedUserTagtoLongArray());
        setFilterData(service);
		reloadData(service);
        refreshList(0);
    }

	/**
	 * No selection shows the All menu and the list/map switch; any selection shows the Filter menu
	 * and chip bar and hides the switch.
	 */
	private void setActionBarTitle() {
		if (mSelectItems.size()<=0) {
			mNavigationMenuAll.setVisibility(View.VISIBLE);
			mNavigationMenuFilter.setVisibility(View.GONE);
			mFilterActionBar.setVisibility(View.GONE);
			mRelativeLayoutPlaceSwitch.setVisibility(View.VISIBLE);
		} else {
			mNavigationMenuAll.setVisibility(View.GONE);
			mNavigationMenuFilter.setVisibility(View.VISIBLE);
			mFilterActionBar.setVisibility(View.VISIBLE);
			mRelativeLayoutPlaceSwitch.setVisibility(View.GONE);
		}
	}

    /**
     * Builds one chip per id in the service's stored filter, named from the store, so it shows
     * what was applied rather than the live selection.
     */
    private void setFilterData(EWhereService service){
        long[] userTagIds = service.getTagsFilterParameter();
        this.addNewTagItem(userTagIds.length);
        for(int i=0; i<userTagIds.length;i++){
			final JSONObject json = service.getDBStoreManager().getEWhereStore().getTagBySid(userTagIds[i]);
			Log.d("into PlacesFragment setFilterData json=>["+ json.toString() + "]");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.setMargins(10, 0, 10, 0);
			mTagView[i].setText(json.optString("name"));
			mTagView[i].setLayoutParams(params);
			mTagView[i].setTextColor(Color.parseColor("#FFFFFF"));
			mTagView[i].setBackgroundResource(R.drawable.bg_middle_tag_body);
			mTagView[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("into mTagView onClick Event tagId=["+json+"]");
				}
			});
        }
    }
	
	/**
	 * Drops selected ids whose tags no longer exist, checking both the stored filter and the local
	 * selection; the stored filter array itself is not changed.
	 */
	private void checkSelectTagState(EWhereService service) {
		checkSelectedUserTag(service);
        checkSelectUserTag(service);
	}
	
    /**
     * Iterates an array copy of the set, so removing ids from mSelectItems does not disturb the
     * loop.
     */
    private void checkSelectUserTag(EWhereService service) {
        long[] items = getSelectedUserTagtoLongArray();
        if(items!=null&&items.length>0){
            
            for(int i=0; i<items.length; i++){
                if(!isUserTagExist(service,items[i])){
                    mSelectItems.remove(""+items[i]);
                }
            }
        }
    }
    private void checkSelectedUserTag(EWhereService service) {
    	long[] selectedItems = service.getTagsFilterParameter();
    	if(selectedItems!=null&&selectedItems.length>0){
    		
    		for(int i=0; i<selectedItems.length; i++){
    			if(!isUserTagExist(service, selectedItems[i])){
    				mSelectItems.remove(""+selectedItems[i]);
    			}
    		}
    	}
    }
    /**
     * A tag counts as existing when the store returns any object for its id.
     */
    private boolean isUserTagExist(EWhereService service, long userTagId){
        final JSONObject jSONObject = service.getDBStoreManager().getEWhereStore().getTagBySid(userTagId);
        if(jSONObject!=null)
            return true;
        return false;

    }
	
	
	/**
	 * Given to the tag adapter so it can change the selection, update the panel title and count,
	 * and open a tag's places.
	 */
	private TagListListener mTagListListener = new TagListListener() {
		
		@Override
		public void addSelectItem(String userTagId) {
			mSelectItems.add(userTagId);
		}
		
		@Override
		public void removeSelectItem(String userTagId) {
			mSelectItems.remove(userTagId);
		}
		
        // Refreshes the tag list only when the selection crosses between empty and non-empty: 0 to
        // 1 refreshes and records 1, 1 to 2 does nothing, 2 to 0 refreshes and records 0.
        @Override
        public void setListViewArrow() {
            if(selectItemsSize>0){
                if(mSelectItems.size()==0){
                    selectItemsSize = mSelectItems.size();
                    refreshTagUI(mEWhereService);
                }
            }else{
                if(mSelectItems.size()>0){
                    selectItemsSize = mSelectItems.size();
                    refreshTagUI(mEWhereService);
                }
            }
        }

		@Override
		public void setViewTitle() {
			if (mSelectItems.size() > 0) {
				mTagSelectedView.setVisibility(View.VISIBLE);
				mTagUnselectView.setVisibility(View.GONE);
				
			} else {
				mTagUnselectView.setVisibility(View.VISIBLE);
				mTagSelectedView.setVisibility(View.GONE);
			}
		}

		// The count is placed into the filter_some_tags format string.
		@Override
		public void setBarCount(int count) {
			String txt = getString(R.string.filter_some_tags);
			mBarCount.setText(String.format(txt, count));			
		}
		
		// Opens the tag's place list, naming this fragment as the source and the tag id as a
		// string extra.
		@Override
		public void selectTag(String userTagId) {
			
			Intent intent = new Intent(mActivity,PlacesInTagActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("sourceActivity", PlacesFragment.class.getSimpleName());
			bundle.putString("tag", userTagId);
			intent.putExtras(bundle);
        	intent.putExtra("caller_class_name", EWhereActivity.class.getName());
			startActivity(intent);
        	
		}

	};
	
	
	
	/**
	 * Dragging is enabled only in tag order mode, which swaps Apply and More for Back and Done and
	 * changes the title; the adapter is notified so rows redraw for the mode.
	 */
	private void setTagOrderTitle() {
		setTagListDragEnabled(mIsTagOrderMode);
		if (mIsTagOrderMode) {
			mTitleWrapper.findViewById(R.id.imageButton_apply).setVisibility(View.GONE);
			mTitleWrapper.findViewById(R.id.imageButton_back).setVisibility(View.VISIBLE);
			mTitleWrapper.findViewById(R.id.toggleButton_more).setVisibility(View.GONE);
			mLinearLayoutTagSwapDone.setVisibility(View.VISIBLE);
			TextView t1 = (TextView)mTitleWrapper.findViewById(R.id.textView_navBarTitle) ;
			t1.setText(R.string.ewhere_sort_tag_poi);
		} else {
			mTitleWrapper.findViewById(R.id.imageButton_apply).setVisibility(View.VISIBLE);
			mTitleWrapper.findViewById(R.id.imageButton_back).setVisibility(View.GONE);
			mTitleWrapper.findViewById(R.id.toggleButton_more).setVisibility(View.VISIBLE);
			mLinearLayoutTagSwapDone.setVisibility(View.GONE);
			TextView t1 = (TextView)mTitleWrapper.findViewById(R.id.textView_navBarTitle) ;
			
			t1.setText(R.string.tags);
		}

		mTagItemAdapter.notifyDataSetChanged();
	}
	
	
	
	/**
	 * PlaceList排序景點 Title UI _狀態update
	 */
	private void setOrderTitle() {
		// Drag follows order mode. Leaving it makes both menu items visible, then
		// setActionBarTitle hides the one that does not match the selection.
		setPlaceListDragEnabled(mIsOrderMode);
		if (mIsOrderMode) {
			mLayoutActionBar.findViewById(R.id.frameLayout_menu).setVisibility(View.GONE);
			mLayoutActionBar.findViewById(R.id.imageButton_back).setVisibility(View.VISIBLE);
			mFrameLayoutOrderPOI.setVisibility(View.VISIBLE);
			mNavigationMenuAll.setVisibility(View.GONE);
			mNavigationMenuFilter.setVisibility(View.GONE);
			mLayoutActionBar.findViewById(R.id.toggleButton_more).setVisibility(View.GONE);
			mLinearLayoutSwapDone.setVisibility(View.VISIBLE);
		} else {
			mLayoutActionBar.findViewById(R.id.frameLayout_menu).setVisibility(View.VISIBLE);
			mLayoutActionBar.findViewById(R.id.imageButton_back).setVisibility(View.GONE);
			mFrameLayoutOrderPOI.setVisibility(View.GONE);
			mNavigationMenuAll.setVisibility(View.VISIBLE);
			mNavigationMenuFilter.setVisibility(View.VISIBLE);
			mLayoutActionBar.findViewById(R.id.toggleButton_more).setVisibility(View.VISIBLE);
			mLinearLayoutSwapDone.setVisibility(View.GONE);
			setActionBarTitle();
		}
	}
	
	/**
	 * Builds the place popup and its handlers once; the More button shows it below the given view.
	 * Share and apply-tag skip items whose id is PLACE_SID_KEYWORD, while remove sends every item.
	 * Each action toasts when nothing is left to send.
	 */
	private void doMoreOperation(final View view) {
		View layout = mLayoutInflater.inflate(R.layout.popup_places_more, null);
		if (mNavigationMenuFilter.getVisibility()==View.VISIBLE) {
			layout.findViewById(R.id.frameLayout_orderPOI).setVisibility(View.GONE);
			layout.findViewById(R.id.linearLayout_dividerMoreMenu_orderPOI).setVisibility(View.GONE);
		} else {
			layout.findViewById(R.id.frameLayout_orderPOI).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.linearLayout_dividerMoreMenu_orderPOI).setVisibility(View.VISIBLE);
		}
		final PopupWindow popupWindow = new PopupWindow(mActivity); 
		popupWindow.setContentView(layout); 
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
			       mPopupPlacesMoreBackGround.goneFadeOut(animateTime);
			}
		});
	    mLayoutActionBar.findViewById(R.id.toggleButton_more).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		       popupWindow.showAsDropDown(view);
		       mPopupPlacesMoreBackGround.visibleFadeIn(animateTime);
			}
		});		
	    // Replaces the tab content with the add-place fragment and adds it to the back stack so
	    // Back returns here.
	    layout.findViewById(R.id.frameLayout_addPOI).setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	popupWindow.dismiss();
		        try {
		            FragmentTransaction transaction = getFragmentManager().beginTransaction();
		            Fragment frag = AddPOIFragment.newInstance();
		            transaction.replace(R.id.realtabcontent, frag);
		            transaction.addToBackStack(null);
		            transaction.commit();
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		});
        ViewUtils.setImageViewClickEffect(layout
                .findViewById(R.id.frameLayout_sharePOI),
                (ImageView) layout
                        .findViewById(R.id.imageview_shareItemButton),
                new Runnable() {
					@Override
					public void run() {
				    	popupWindow.dismiss();
			            if (mEWhereService != null) {
			               
			                mEWhereService.getDBStoreManager().getEWhereStore();
			                
			                ArrayList<JSONParcelable> list = new ArrayList<JSONParcelable>();
			                for (PlaceItem place : mListData) {
			                    if(place.getPlaceId()!=Constants.PLACE_SID_KEYWORD)
			                        list.add(new JSONParcelable(place.toJSONObject()));
			                }
			                if(list.size()!=0){
			                    Intent intent = new Intent(mActivity,PlacesToolActivity.class);
					        	intent.setAction("ACTION_SHARE");
					        	Bundle bundle = new Bundle();
			                    intent.putParcelableArrayListExtra("places",list);
			                    intent.putExtra("caller_class_name", EWhereActivity.class.getName());
				            	intent.putExtras(bundle);
			                    startActivity(intent);
			                }else{
			                    ToolUtils.makeTextToast(mActivity, mActivity.getString(R.string.no_available_poi));
			                }
			            }
					}
				});

        // Switches to list mode before entering order mode; checkSequenceChanged then disables
        // Done until a drop changes something.
        ViewUtils.setImageViewClickEffect(layout
                .findViewById(R.id.frameLayout_orderPOI),
                (ImageView) layout
                        .findViewById(R.id.imageview_orderItemButton),
                new Runnable() {
            @Override
            public void run() {
		    	popupWindow.dismiss();
            	changePlacesToListMode(animateTime);
		    	mIsOrderMode = true;
		    	setOrderTitle();
		    	mListAdapter.notifyDataSetChanged();
		    	checkSequenceChanged();
		    }
		});
	    
	    ViewUtils.setImageViewClickEffect(layout
                 .findViewById(R.id.frameLayout_removePOI),
                 (ImageView) layout
                         .findViewById(R.id.imageview_removeItemButton),
                 new Runnable() {
            @Override
            public void run() {
            	popupWindow.dismiss();
                ArrayList<JSONParcelable> list = new ArrayList<JSONParcelable>();
                for (PlaceItem place : mListData) {
                    list.add(new JSONParcelable(place.toJSONObject()));
                }
                if(list.size()!=0){
                    Intent intent = new Intent(mActivity,PlacesToolActivity.class);
		        	intent.setAction("ACTION_DELETE");
		        	Bundle bundle = new Bundle();
                    intent.putParcelableArrayListExtra("places",list);
                    intent.putExtra("caller_class_name", EWhereActivity.class.getName());
	            	intent.putExtras(bundle);
                    startActivity(intent);
                }else{
                    ToolUtils.makeTextToast(mActivity, mActivity.getString(R.string.no_available_poi));
                }
            }
        });
	    
		ViewUtils.setImageViewClickEffect(layout
                .findViewById(R.id.frameLayout_applyTagPOI),
                (ImageView) layout
                        .findViewById(R.id.imageButton_moreMenuItemButton),
                new Runnable() {
            @Override
            public void run() {
		    	popupWindow.dismiss();
		        ArrayList<JSONParcelable> list = new ArrayList<JSONParcelable>();
		        for (PlaceItem place : mListData) {
		            if(place.getPlaceId()!=Constants.PLACE_SID_KEYWORD)
		                list.add(new JSONParcelable(place.toJSONObject()));
		        }
		        if(list.size()!=0){
		            Intent intent = new Intent(mActivity,PlacesToolActivity.class);
		        	intent.setAction("ACTION_APPLY_TAG");
		        	Bundle bundle = new Bundle();
		            intent.putParcelableArrayListExtra("places",list);
		            intent.putExtra("caller_class_name", EWhereActivity.class.getName());
	            	intent.putExtras(bundle);
		            startActivity(intent);
		        }else{
		        	ToolUtils.makeTextToast(mActivity, mActivity.getString(R.string.no_available_poi));
		        }
		    }
		});
		

	}
	
	/**
	 * Same popup pattern for the tag panel: add opens the inline dialog, order enters tag order
	 * mode with Done disabled, and delete opens the delete activity.
	 */
	private void doMoreTagOperation(final View view) {
		View layout = mLayoutInflater.inflate(R.layout.popup_places_more_tag, null);
		
		final PopupWindow popupWindow = new PopupWindow(mActivity); 
		popupWindow.setContentView(layout); 
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
	    popupWindow.setBackgroundDrawable(new BitmapDrawable());
	    popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
			       mPopupPlacesMoreTagBackGround.goneFadeOut(animateTime);
			}
		});
	    mLayoutActionBarTag.findViewById(R.id.toggleButton_more).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		       popupWindow.showAsDropDown(view);
		       mPopupPlacesMoreTagBackGround.visibleFadeIn(animateTime);
			}
		});
	    

		ViewUtils.setImageViewClickEffect(layout
				.findViewById(R.id.linearLayout_addTagContent),
				(ImageView) layout
						.findViewById(R.id.imageView_addTagIcon),
				new Runnable() {
            @Override
            public void run() {
		    	popupWindow.dismiss();
            	ShowAddTagDialog();
				}
		});
        
		ViewUtils.setImageViewClickEffect(layout
				.findViewById(R.id.linearLayout_orderTagContent),
				(ImageView) layout
						.findViewById(R.id.imageView_orderTagIcon),
				new Runnable() {
            @Override
            public void run() {
		    	popupWindow.dismiss();
            	
            	mIsTagOrderMode = true;
            	setTagOrderTitle();
            	checkSequenceChanged();
			}
		});
		
		ViewUtils.setImageViewClickEffect(layout
				.findViewById(R.id.linearLayout_deleteTagContent),
				(ImageView) layout
						.findViewById(R.id.imageView_deleteTagIcon),
				new Runnable() {
            @Override
            public void run() {
		    	popupWindow.dismiss();
		    	doDeleteTag();
		    }
		});
	}
		
	

	/**
	 * Clears the input, focuses it and raises the soft keyboard before showing the dialog.
	 */
	private void ShowAddTagDialog() {
		mNewTagText.setText("");
		mNewTagText.requestFocus();
		ToolUtils.setSoftInput(mActivity, mNewTagText);
		mDialogAddTag.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the dialog, empties the input and hides the keyboard.
	 */
	private void cancelAddTag() {
		mDialogAddTag.setVisibility(View.GONE);
		mNewTagText.setText("");
        ToolUtils.setSoftInputMode(mActivity, WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //隐藏默认键盘
        ToolUtils.hideKeyboardNotAlways(mActivity, mNewTagText);
	}
	
	/**
	 * Empty text only shows a toast. Otherwise the tag is created off the UI thread, and the list
	 * refresh and dialog close are posted back to the parent after usertagCreate returns.
	 */
	private void doAddTag(EWhereService service) {
		if (service != null) {
			final String newTagText = mNewTagText.getText().toString();
			if(TextUtils.isEmpty(newTagText)){
				final String error = "userTag can not be empty";
				Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
			}else{
				final EWhereService whereService = service;
                mProgressDialog.show();
                new Thread(){
                    public void run() {	
                    	whereService.usertagCreate(newTagText);
						getMyParent().post(new Runnable() {
							@Override
							public void run() {
								refreshTagUI(whereService);
								mNewTagText.setText("");
								mDialogAddTag.setVisibility(View.GONE);
						        ToolUtils.setSoftInputMode(mActivity, WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); //隐藏默认键盘
						        ToolUtils.hideKeyboardNotAlways(getActivity(), mNewTagText);
							}
						});
                        mProgressDialog.dismiss();
                    }
                }.start();
			}
		}

		
	}
	
	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the delete activity forward
	 * instead of stacking another.
	 */
	private void doDeleteTag(){
		Intent intent = new Intent().setClass(mActivity, TagsToolDeleteActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);				
		startActivity(intent);	
	}
	
	/**
	 * Registers the key callback again after onPause cleared it, resets the map flags so the first
	 * map view fits again, forces list mode without animation, and registers the UI callback last
	 * so service events reach the fragment only while it is resumed.
	 */
	@Override
	public void onResume() {
        super.onResume();
        EZLog.logDGlobal("onResume");
    	getMyParent().setActivityOnKeyDownCallback(this);  //註冊activity onKeyDown callback
        mCurrentLocationManager.onResume();
    	isFirst = true;
    	mIsMapPointRefreshed = false;
        changePlacesToListMode(0L);
        EWhereService.setCallback(mUICallback);
	}
	
	/**
	 * Passes the unread received count to the parent badge; the menu red dot shows only when
	 * isShow is true and that count is above zero.
	 */
	public void showRedDot(boolean isShow){
		EWhereService service = mEWhereService;
        if(service==null){
            Log.w("EWhereService == null!");
            return;
        }
        
		int count = service.getDBStoreManager().getEWhereStore().getReceivedsUnreadCount();
		getMyParent().setShareCount(count);
		ViewGroup layout = (ViewGroup)mView.findViewById(R.id.layout_actionbar);
		layout.findViewById(R.id.relativeLayout_menu).findViewById(R.id.imageView_redIndicator).setVisibility(isShow&&count>0?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Runs on the UI thread and copies mAllPlaces into the adapter's own list, so the adapter
	 * never holds mAllPlaces itself; an empty result shows the empty view instead.
	 */
	private void refreshList(final int position) {
		if (getMyParent() != null) {
			getMyParent().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mListData.clear();
	                if (mAllPlaces != null && mAllPlaces.size() > 0) {
	                	mRelativeLayoutFilterPlaceEmpty.setVisibility(View.GONE);
	                	
	                	mListData.addAll(mAllPlaces);
	                	mListAdapter.notifyDataSetChanged();
					} else {
						mRelativeLayoutFilterPlaceEmpty.setVisibility(View.VISIBLE);
						mListAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	
    /**
     * Restores the list and mAllPlaces from the snapshot. The clone keeps the snapshot list from
     * being reordered by later drops, but the items are shared, so each sequence value is set back
     * from getOrder. Map markers are then renumbered.
     */
    private void resetAllPlaces() {
    	mListData.clear();
    	mListData.addAll(mTempAllPlaces);
    	mAllPlaces.clear();
    	mAllPlaces =  (ArrayList<PlaceItem>) mTempAllPlaces.clone();
    	resetSequenceValue(mAllPlaces);
    	mListAdapter.notifyDataSetChanged();
        if (mEWhereService != null) doReloadMapAllPlace(mEWhereService);
    }
    
    /**
     * Puts each item's sequence value back to its stored order.
     */
    private void resetSequenceValue(ArrayList<PlaceItem> places) {
    	for (PlaceItem item : places) {
    		item.setSequenceValue(item.getOrder());
    	}
    }
    
    private void resetTagSequenceValue(ArrayList<TagItem> allTags) {
    	for (TagItem tag : allTags) {
    		tag.setSequenceValue(tag.getOrder());
    	}
    }
    /**
     * Tag version of resetAllPlaces, with no map work.
     */
    private void resetAllTags() {
    	mListTagData.clear();
    	mListTagData.addAll(mTempAllTags);
    	mAllTags.clear();
    	mAllTags = (ArrayList<TagItem>) mTempAllTags.clone();
    	resetTagSequenceValue(mAllTags);
    	mTagItemAdapter.notifyDataSetChanged();
    }
    
    /** Activity callback */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is handled in this order: close the add-tag dialog, leave place order mode, leave
    	// tag order mode, close the tag panel. Order modes with unsent changes ask for
    	// confirmation first. Returning true consumes the key; false lets the activity handle it.
    	if(keyCode== KeyEvent.KEYCODE_BACK){
    		// 點選Add Tag的Back鍵
			if (mDialogAddTag.getVisibility() == View.VISIBLE) {
		    	cancelAddTag();
		    	
				return true;
			}
			if (mIsOrderMode) {
				if (checkSequenceChanged()) {
					showmBackConfirmDialog(true);
				} else {
					mIsOrderMode = false;
					setOrderTitle();
					resetAllPlaces();
				}
				return true;
			}
			if (mIsTagOrderMode) {
				if (checkSequenceChanged()) {
					showmBackConfirmDialog(true);
				} else {
					mIsTagOrderMode = false;
					setTagOrderTitle();
					resetAllTags();
				}
				return true;
			}
			if (choiceType == 1) {
				choiceType = 0;
                mTitleWrapper.goneFadeOut(animateTime);
                mListWrapper.startSlideUp(animateTime,null);
				return true;
			}
    	}
    	return false;
    }

	/**
	 * Unloads the map and nulls mEZMap so later callbacks skip map work, clears the key callback,
	 * cancels any place load, resets the map flags, and stops service callbacks.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mCurrentLocationManager.onPause();
		if(mEZMap != null) {
			mEZMap.unRegisterCompassListener();
			EZMapManager.unload(getActivity(), mEZMap);
			mEZMap = null;
		}
		if(getMyParent()!= null) 
			getMyParent().setActivityOnKeyDownCallback(null);
		if (mRefreshAllPlaceList != null) mRefreshAllPlaceList.cancel(false);
		initRefreshFlag();
		EWhereService.setCallback(null);
		 
	}
	
	/**
	 * Puts map readiness, marker refresh and first-fit back to their initial state so the next map
	 * load redraws everything.
	 */
	private void initRefreshFlag() {
		mIsMapReady = false;
		mIsMapPointRefreshed = false;
		isFirst = true;
	}
	
	/**
	 * position indexes mListData, the list shown in the adapter; the place's JSON is passed whole
	 * to the detail screen. Any failure is printed and nothing opens.
	 */
	public void onPlaceItemClick(int position, long id) {
		try {
			PlaceItem obj = (PlaceItem)mListData.get(position);
			final Intent intent = new Intent(mActivity,PlaceDetailActivity.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("sourceActivity", PlacesFragment.class.getSimpleName());
        	bundle.putString("placeJsonObj", obj.toJSONObject().toString());
        	intent.putExtras(bundle);
        	intent.putExtra("caller_class_name", EWhereActivity.class.getName());
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace(); 
		}	
	}
	  
	private void reloadData(EWhereService service) {
		if (service!=null) {
			doReloadAllPlace(service);
		}
	}
	
	/**
	 * Cancels an earlier load. The loading bar shows only when no places are held yet, so
	 * refreshing an existing list stays quiet. A null or empty filter loads all places, otherwise
	 * only those with the filtered tags. Each item gets its position as purpose index, and rows
	 * that fail JSON parsing are skipped. The result replaces mAllPlaces, is snapshotted and
	 * shown, and map coordinates are rebuilt only in list mode.
	 */
	private void doReloadAllPlace(final EWhereService service) {
		if (mRefreshAllPlaceList != null) 
			mRefreshAllPlaceList.cancel(false);
		mRelativeLayoutFilterPlaceEmpty.setVisibility(View.GONE);
		if (mAllPlaces != null && mAllPlaces.size()<=0) showLoadingBar();
		
		mRefreshAllPlaceList = new AsyncTask<Void, Void, ArrayList<PlaceItem>>() {
			@Override
			protected ArrayList<PlaceItem> doInBackground(Void... params) {
				ArrayList<PlaceItem> list = null;
				if (!this.isCancelled()) {
					list = new ArrayList<PlaceItem>();
					
					JSONArray places = null;
					if (service.getTagsFilterParameter() == null) {
						places = service.getDBStoreManager().getEWhereStore().getPlaces();
					} else {
						if (service.getTagsFilterParameter().length>0)
							places = service.getDBStoreManager().getEWhereStore().getPlacesByTagSids(service.getTagsFilterParameter());
						else
							places = service.getDBStoreManager().getEWhereStore().getPlaces();
					}
	
					for (int i = 0; i < places.length(); i++) {
						try {
							PlaceItem p = new PlaceItem(places.getJSONObject(i));
							p.setPurposeIndex(i); 
							list.add(p);		
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<PlaceItem> result) {
				super.onPostExecute(result);
				if(!this.isCancelled()&&result!=null) {
					mAllPlaces.clear();
					mAllPlaces = result;
					mTempAllPlaces = (ArrayList<PlaceItem>) mAllPlaces.clone();
					dismissLoadingBar();
					refreshList(0);

					if(mIsPlaceListMode)
						doReloadMapAllPlace(service);
				}
			}
		}.execute();
	}
	
	/**
	 * Reads mAllPlaces on the background thread and builds WGS84 coordinates in list order. The
	 * result replaces mMapAllPlaces and redraws markers; in map mode the first result after resume
	 * also fits the camera.
	 */
	private void doReloadMapAllPlace(EWhereService service) {
		if (mRefreshMapAllPlaceList != null) 
			mRefreshMapAllPlaceList.cancel(false);
		
		mRefreshMapAllPlaceList = new AsyncTask<Void, Void, ArrayList<EZLatLng>>() {
			@Override
			protected ArrayList<EZLatLng> doInBackground(Void... params) {
				ArrayList<EZLatLng> list = null;
				if (!this.isCancelled()) {
					list = new ArrayList<EZLatLng>();
					if (mAllPlaces.size()>0)
						for (PlaceItem item : mAllPlaces) {
							String lat = String.valueOf(item.getLat());
							String lng = String.valueOf(item.getLng());
							if(lat.length()>0 && lng.length()>0){
								EZLatLng ezLatLng = new EZLatLng(Double.parseDouble(lat), Double.parseDouble(lng), EZLatLng.Type.WGS84);
								list.add(ezLatLng);
							}
						}
				}	
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<EZLatLng> result) {
				super.onPostExecute(result);
				if(!this.isCancelled()&&result!=null) {
					mMapAllPlaces.clear();
					mMapAllPlaces = result;
					refreshPOIMapPoint();
					if (!mIsPlaceListMode) {
						if(mMapAllPlaces != null && mMapAllPlaces.size()>0)
							checkFirstMapMoveAnimation(mMapAllPlaces);
					}
				}		
			}
		}.execute();
	}
	
	/**
	 * PlaceList排序景點 UI _狀態update _完成
	 */
	private void doOrderApply() {
		// Nothing is sent when there are no places. Otherwise the whole order is uploaded off the
		// UI thread; a non-null response refreshes the list and makes the sent order the new
		// snapshot, while a null response leaves the old snapshot in place.
		if (mAllPlaces.size() <= 0) {
			Log.w("places size <= 0");
		} else {
			mProgressDialog.show();
    		new Thread(){
    			 public void run() {
    	            JSONArray response = mEWhereService.applySequence(placeItemAryToSequenceInterfaceAry(mAllPlaces));
    	            if(response != null) {
    	            	getMyParent().post(new Runnable() {
    						@Override
    						public void run() {
    							mListData.clear();
    							mListData.addAll(mAllPlaces);
    							mListAdapter.notifyDataSetChanged();
    						}
    					});
    	            	
    	            	mTempAllPlaces.clear();
    	            	mTempAllPlaces = (ArrayList<PlaceItem>) mAllPlaces.clone();
    	    	   	}
    	           

    	            mProgressDialog.dismiss();
    	        }	
    		}.start();
		}
	}
	
	/**
	 * TagList排序景點 UI _狀態update
	 */
	private void doOrderTagApply() {
		// Tag version of doOrderApply; a non-null response makes the uploaded tag order the new
		// snapshot.
		if (mAllTags.size() <= 0) {
			Log.w("tags size <= 0");
		} else {
			mProgressDialog.show();
    		new Thread(){
    			 public void run() {
    	            JSONArray response = mEWhereService.applySequence(TagItemAryToSequenceInterfaceAry(mAllTags));
    	            if(response != null) {
    	            	getMyParent().post(new Runnable() {
    						@Override
    						public void run() {
    							mListAdapter.notifyDataSetChanged();
    						}
    					});
    	            	
    	            	mTempAllTags.clear();
    	            	mTempAllTags = (ArrayList<TagItem>) mAllTags.clone();
    	    	   	}
    	           

    	            mProgressDialog.dismiss();
    	        }	
    		}.start();
		}
	}
	
	/**
	 * Returns true when any item in the active order mode reports a changed sequence, and enables
	 * Done at full opacity or disables it at 0.3. Outside both order modes it returns false and
	 * leaves both buttons alone. Callers use the result to choose between the confirmation dialog
	 * and an immediate reset.
	 */
	private boolean checkSequenceChanged() {
		boolean isCanSend = false;		
		if (mIsOrderMode) {
			if (mAllPlaces.size() > 0) {
				for (PlaceItem place : mAllPlaces) {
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
			
		} else if (mIsTagOrderMode) {
			if (mAllTags.size() > 0) {
				for (TagItem tag : mAllTags) {
					if (tag.isSequenceChanged()) {
						isCanSend = true;
						break;
					}
				}
			}
			
			if (isCanSend) {
				mLinearLayoutTagSwapDone.setEnabled(true);
				mLinearLayoutTagSwapDone.setAlpha(1.0f);
			} else {
				mLinearLayoutTagSwapDone.setEnabled(false);
				mLinearLayoutTagSwapDone.setAlpha(0.3f);
			}
		}
		return isCanSend;
	}
	
	/**
	 * Each element is cast to SequenceInterface, so an element that does not implement it makes
	 * the cast throw ClassCastException.
	 */
	private ArrayList<SequenceInterface> placeItemAryToSequenceInterfaceAry(ArrayList<PlaceItem> source) {
		ArrayList<SequenceInterface> inputAry = new ArrayList<SequenceInterface>();
		for (PlaceItem srouceData : source) {
			inputAry.add((SequenceInterface)srouceData);
		}
		return inputAry;
	}

	private ArrayList<SequenceInterface> TagItemAryToSequenceInterfaceAry(ArrayList<TagItem> source) {
		ArrayList<SequenceInterface> inputAry = new ArrayList<SequenceInterface>();
		for (TagItem srouceData : source) {
			inputAry.add((SequenceInterface)srouceData);
		}
		return inputAry;
	}
	

	/**
	 * Casts the host activity; getActivity returns null while detached, which is why refreshList
	 * checks the result.
	 */
	@Override
	public EWhereActivity getMyParent() {
		return (EWhereActivity)getActivity();
	}

	
	/**
	 * Empties the place and tag lists and their snapshots; the adapter lists are not touched.
	 */
	@Override
	public void close() {
		if (mAllPlaces != null)  mAllPlaces.clear();
		if (mTempAllPlaces != null) mTempAllPlaces.clear();
		if (mAllTags != null) mAllTags.clear();
		if (mTempAllTags != null) mTempAllTags.clear();
	}
	
	public boolean getIsOrderMode() {
		return mIsOrderMode;
	}
	
	public boolean getIsTagOrderMode() {
		return mIsTagOrderMode;
	}
    
	/**
	 * Returns the live set, so callers' changes alter the selection directly.
	 */
	public Set<String> getSelectItem(){
	    return mSelectItems;
	}

	public boolean getIsUserTagEmpty(){
	    return getMyParent().isUsertagEmpty(mEWhereService);
	}
	
    /**
     * Only shows or hides the dialog; its buttons decide what happens next.
     */
    public void showmBackConfirmDialog(boolean isShow) {
    	if (isShow) {
    		mBackConfirmDialog.setVisibility(View.VISIBLE);
    	} else {
    		mBackConfirmDialog.setVisibility(View.GONE);
    	}
    }

	/**
	 * Ignored when no marker exists, which is the case before the map loads.
	 */
	private void setMarkerRotation(float degree) {
		if (mCurrentLocationMarker != null) {
			mCurrentLocationMarker.setRotation(degree);
		}
	}
}
