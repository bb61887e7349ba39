/*
 * Shows one saved place on a map, either read-only with a tooltip on the pin or, when the intent's
 * isEditable extra is true, as a map the user pans so that its center becomes the place's new
 * location. Setup runs as a fixed chain: onCreate wires the views and the location manager, the
 * service's onReady callback reads the target coordinates and posts MSG_DO_MAP_INITIAL, the
 * map-loaded listener posts MSG_ON_MAP_INITIAL, and that handler case draws the target pin and the
 * user's marker and restores rotate mode. The user's marker is kept current by the
 * location-manager callbacks and the compass listener, and rotate mode joins it to the target pin
 * with a polyline. In edit mode, Apply reverse-geocodes the map center through the handler and
 * saves the updated place on a background thread.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.currentlocationmanager.ChangeIconView;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManager;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManagerCallback;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.UIPositioningStatusDetectorCallback;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.HUDProgress;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class PreviewPlaceActivity extends TrackedActivity {
	protected static EZLog sLog = EZLog.newInstance(true);
	private LayoutInflater mLayoutInflater;
	/**
	 * Starting camera position passed to EZMapManager.load; it is set from the target coordinates
	 * only when shared preferences were obtained in onReady, otherwise null is passed.
	 */
	EZLatLng initLatLng = null;
    private JSONObject place;
    /**
     * Target coordinates as strings from the intent extras "lat" and "lng", read in onReady and
     * parsed with Double.parseDouble both when the map loads and when the pin is drawn.
     */
    private String targetLat;
    private String targetLng;
    Context mContext;
	private ProgressDialog progress;
	private EZMap mEZMap;
	/**
	 * Set once from the intent in onCreate; it picks the title, the fixed center pin and bottom
	 * bar, the status bar view, whether the rotate button shows, the info-window style and whether
	 * map moves trigger reverse geocoding.
	 */
	private boolean isEditable = false;
	private UICallback mUICallback = null;
	private EWhereService mEWhereService = null;
	private View mFrameLayoutRotateButton;
	private ImageButton mImageButtonRotateNormal;
	private ImageButton mImageButtonRotateChecked;
	private ImageButton mImageButtonTestButton;
	private ImageButton mCurrentLocationBtn;
	private ImageButton mCurrentLocaionImpresission;
	private View mLayoutCurrentLocaionLocating;
	private ImageButton mCurrentLocationLocating;
	private View mCurrentLocationLocatingLoading;
	private View mRelativeLayoutLocatingBottomStatusBar;
	private View mRelativeLayoutGpsSettingDialog;
	private View mRelativeLayoutNetworkSettingDialog;
	private View mRelativeLayoutNoPrecissionLocatingDialog;
	private CurrentLocationManager mCurrentLocationManager;	
	private ChangeIconView mCurrentLocationChangeIconView;
	private SharedPreferences mSharePreferences;
	/**
	 * Rotate state recorded in onPause, because the map is unloaded there; MSG_ON_MAP_INITIAL
	 * reopens rotate mode when this is true and the new map is not already rotating.
	 */
	private boolean isPreviousRotateMode = false;
	EZMarker mCurrentLocationMarker;//目前使用者位置
	EZMarker mTargetLocationMarker;//目標位置
	EZMarker mChangeLocationMarker;
	public static enum MessageWhat {
		MSG_ON_MAP_INITIAL,
		MSG_DO_MAP_INITIAL,
		MSG_DO_GET_LOCATION,
		MSG_ON_GET_LOCATION_RESULT
	}
	/**
	 * Cached values() so handleMessage can turn msg.what, which this class always sends as an
	 * ordinal, back into the constant; e.g. MSG_DO_GET_LOCATION has ordinal 2 and MessageWhats[2]
	 * returns it.
	 */
	public static MessageWhat MessageWhats[] = MessageWhat.values();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mContext = this;
        setContentView(R.layout.activity_review_place);
		mLayoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // place stays null when the extra holds no parcelable; MSG_ON_MAP_INITIAL and save both
        // read from it.
        JSONParcelable obj = getIntent().getExtras().getParcelable("place");
        if(obj != null){
        	place = obj.getJSONObject();
        	sLog.d(place);
        }

		// If reading the flag throws, isEditable keeps its default of false and the screen opens
		// read-only.
		try{
	        isEditable = getIntent().getExtras().getBoolean("isEditable", false);
		}catch (Exception e) {e.printStackTrace();}
		
        View layoutActionBar = findViewById(R.id.layout_actionbar);
		((TextView)layoutActionBar.findViewById(R.id.textView_title)).setText(isEditable ? R.string.edit_poi : R.string.review_poi);
		
		
        layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				finish();
            }
        });
        
		// Must run before initView, which reads isEditable to choose the status bar view and the
		// rotate button visibility.
		setEditMode(isEditable);		
		
		progress  = ProgressDialog.createProgressDialog(this, 10, null);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));
		
        // Order matters: initView finds the views that initViewEvent and
        // initCurrentLocationManager then use, so moving it later would hand them null views.
        initView();
        initViewEvent();
        initCurrentLocationManager(mContext);		
        // Only created here; onResume registers it with EWhereService and onPause clears it again.
        mUICallback = createUICallback();
	}

	/**
	 * Builds the location manager with the four current-location views as its icon set, then gives
	 * it the two callbacks below and the GPS, network, status bar and relocating dialog views
	 * found in initView.
	 */
	private void initCurrentLocationManager(Context context) {
		CurrentLocationManager.Builder currentLocationManagerBuilder =  new CurrentLocationManager.Builder();
		currentLocationManagerBuilder.setActivity(this);	
		currentLocationManagerBuilder.setCurrentLocationChangeIconView(createCurrentLocationChangeIconView(mCurrentLocationBtn, 
				mLayoutCurrentLocaionLocating, mCurrentLocaionImpresission, mCurrentLocationLocatingLoading));
		mCurrentLocationManager = currentLocationManagerBuilder.build();
		mCurrentLocationManager.setCurrentLocationManagerCallback(mCurrentLocationManagerCallback);
		mCurrentLocationManager.setUIPositioningStatusDetectorCallback(mUIPositioningStatusDetectorCallback);
		mCurrentLocationManager.setGpsDialogView(mRelativeLayoutGpsSettingDialog);
		mCurrentLocationManager.setNetWorkDialogView(mRelativeLayoutNetworkSettingDialog);
		mCurrentLocationManager.setLocatingStatusBarView(mRelativeLayoutLocatingBottomStatusBar);
		mCurrentLocationManager.setReLocatingDialogView(mRelativeLayoutNoPrecissionLocatingDialog);				
	}

	private CurrentLocationManagerCallback mCurrentLocationManagerCallback = new CurrentLocationManagerCallback() {

		// Redraws the user's marker at the located position; setCurrentLocationMarker picks the
		// icon from the manager's precision status.
		@Override
		public void onLocatingSuccess(EZLatLng currentLatLng) {
			sLog.d("into CurrentLocatingTest onLocatingSuccess,currentLatLng=["+currentLatLng+"]");
			setCurrentLocationMarker(currentLatLng);
		}

		@Override
		public void onLocatingFailed() {
			sLog.d("into CurrentLocatingTest onLocatingFailed");
			// The relocating dialog is offered only when the network check passes and the manager
			// is not in silent mode; otherwise the failure is just logged.
			if(mCurrentLocationManager.checkNetWorkStatus() && !mCurrentLocationManager.isSlientMode()){
				mCurrentLocationManager.showRelocatingDialog();
			}				
		}
	};
	private UIPositioningStatusDetectorCallback mUIPositioningStatusDetectorCallback = new UIPositioningStatusDetectorCallback() {

		@Override
		public void onLocationChanged(EZLatLng currentLatLng) {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationChanged("+currentLatLng+")");
			// The position is saved even before the map exists; only the marker step waits for
			// mEZMap.
			mCurrentLocationManager.saveLocation(currentLatLng);
			if (mEZMap != null) {
				setCurrentLocationMarker(currentLatLng);
			}					
		}

		// Redraws the marker where it already is, so its icon is chosen again from the current
		// precision status; with no marker yet it falls back to the service's latest known
		// location, and does nothing while the service is not ready.
		@Override
		public void onLocationInvaild() {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationInvaild()");
			if (mEZMap != null) {
				if(mCurrentLocationMarker != null){
					setCurrentLocationMarker(mCurrentLocationMarker.getPosition());
				}else if(mEWhereService != null){
					setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
				}
			}				
		}
	};
	
	/**
	 * Keeps the created view in mCurrentLocationChangeIconView as well as returning it to the
	 * builder, together with the animation resource.
	 */
	private ChangeIconView createCurrentLocationChangeIconView(View preciseView,View locatingView,View impreciseView,View animationView){
		mCurrentLocationChangeIconView = new ChangeIconView(this,preciseView,locatingView,impreciseView,animationView,
				R.anim.animation_togo_waiting);
		return mCurrentLocationChangeIconView;		
	}
	
	/**
	 * Starts locating only when the manager's GPS check for this service passes; a failed check
	 * starts nothing here.
	 */
	private void doCheckGpsOrStartLocating(EWhereService service){
		if (mCurrentLocationManager.checkGpsStatus(service)) {
			mCurrentLocationManager.startLocating();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mCurrentLocationManager.onResume();
		// Registering here and clearing in onPause means the service only calls back while the
		// activity is in the foreground.
		EWhereService.setCallback(mUICallback);	
	}
	@Override
	public void onPause() {
		super.onPause();
		mCurrentLocationManager.onPause();
		if(mEZMap != null){
			// Captured before rotate mode is closed below, so the state from before the pause is
			// what MSG_ON_MAP_INITIAL restores.
			isPreviousRotateMode = mEZMap.isRotateMode();
			mEZMap.unRegisterCompassListener();
			if(mEZMap.isRotateMode()){
				mEZMap.closeRotateMode();
			}
			// The map is unloaded on every pause; mEZMap keeps its reference until a later
			// onMapLoaded replaces it.
			EZMapManager.unload(this, mEZMap);			
		}
		EWhereService.setCallback(null);
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mCurrentLocationManager.onDestroy();
	}
	
	private UICallback createUICallback(){
		UICallback uiCallback = new UICallback() {
			
			// Runs once the service is available: stores it and its preferences, reads the target
			// coordinates from the intent and posts MSG_DO_MAP_INITIAL so the map loads from the
			// handler; the location buttons are wired only now because their clicks need the
			// service.
			@Override
			public void onReady(EWhereService service) {
				sLog.d("onReady ==>"+service);
				mEWhereService = service;
				mSharePreferences = service.getSharedPreferences();
				final Intent intent = getIntent();
		        Bundle bundle = intent.getExtras();
		        targetLat = bundle.getString("lat");
		        targetLng = bundle.getString("lng");
				mHandler.obtainMessage(MessageWhat.MSG_DO_MAP_INITIAL.ordinal()).sendToTarget();
				initViewEventWithService(service);
			}
		};
		uiCallback.setParent(this);
		return uiCallback;
	}
	
	/**
	 * Both current-location buttons do the same: center on the user's marker at street zoom, then
	 * check GPS and start locating. They stay disabled until MSG_ON_MAP_INITIAL enables them.
	 */
	private void initViewEventWithService(final EWhereService service){
		mCurrentLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
				doCheckGpsOrStartLocating(service);
			}
		});
		
		mCurrentLocaionImpresission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
				doCheckGpsOrStartLocating(service);
			}
		});
		
	}
	
	/**
	 * Edit mode shows the fixed center pin and the Apply bottom bar, since the map center is what
	 * gets saved; read-only mode hides both.
	 */
	private void setEditMode(boolean e){
		sLog.d("setEditMode",e);
		isEditable = e;
		findViewById(R.id.imageView_pin).setVisibility((isEditable)? View.VISIBLE:View.GONE);
		findViewById(R.id.linarLayout_bottomBar).setVisibility((!isEditable)? View.GONE:View.VISIBLE);
	}
	
	private boolean isEZMapSupportHybirdMapType;
	protected void setMapOptions(List<EZMap.MapType> list) {
		// Exactly three supported types means hybrid is available, so the three-button row is
		// shown; any other count shows the two-button row. A list of normal, hybrid and satellite
		// selects linearLayoutmapOption_normal.
		isEZMapSupportHybirdMapType = (list.size() == 3);
		if(isEZMapSupportHybirdMapType){
			findViewById(R.id.linearLayoutmapOption_normal).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutmapOption_long).setVisibility(View.GONE);				
		}else{
			findViewById(R.id.linearLayoutmapOption_long).setVisibility(View.VISIBLE);
			findViewById(R.id.linearLayoutmapOption_normal).setVisibility(View.GONE);
		}
	}

	/**
	 * Removes any earlier target pin before adding one at the parsed target coordinates, so
	 * repeated calls leave a single pin.
	 */
	public void setInitLocationRedPin(String name,String address){
		if(mTargetLocationMarker != null){
			mTargetLocationMarker.remove();
			mTargetLocationMarker = null;
		}
		mTargetLocationMarker = mEZMap.addMarker(new EZLatLng(
					Double.parseDouble(targetLat),
					Double.parseDouble(targetLng)
				), R.drawable.graphicsimg_map_pin);
		
		// Read-only mode gives the pin an inflated info window with the name and address and its
		// arrow hidden; edit mode sets no custom view here and shows the text in a fixed layout
		// instead, see setInfoWindow.
		if(!isEditable){
			View view = mLayoutInflater.inflate(R.layout.location_infowindow, null);
			TextView titleText = (TextView) view.findViewById(R.id.textView_locationTooltipName);
			TextView addressText = (TextView) view.findViewById(R.id.textView_locationTooltipAddress);
			view.findViewById(R.id.imageView_locationTooltipArrow).setVisibility(View.GONE);
	
			titleText.setText(name);
			addressText.setText(address);
	
			mEZMap.setInfoWindowView(view);					
		}
		mTargetLocationMarker.showInfoWindow();
	}
	
	/**
	 * Always redraws the target pin first; in edit mode the name and address then go into the
	 * on-screen info box, which is hidden when both are empty. onMapClick passes two empty
	 * strings, so a tap on the map hides the box.
	 */
	public void setInfoWindow(String name,String address){
		setInitLocationRedPin(name, address);
		if(isEditable){
			TextView titleText = (TextView) findViewById(R.id.textView_locationTooltipName);
			TextView addressText = (TextView) findViewById(R.id.textView_locationTooltipAddress);
			findViewById(R.id.imageView_locationTooltipArrow).setVisibility(View.GONE);
	
			titleText.setText(name);
			addressText.setText(address);
	
			findViewById(R.id.layout_infoWindow).setVisibility( (TextUtils.isEmpty(name) && TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE));				
		}
	}
	
	public void initView() {
		mFrameLayoutRotateButton = findViewById(R.id.frameLayout_rotateButton);
		mImageButtonRotateNormal = (ImageButton) findViewById(R.id.imageButton_rotateButton_normal);
		mImageButtonRotateChecked = (ImageButton) findViewById(R.id.imageButton_rotateButton_checked);
		mImageButtonTestButton = (ImageButton) findViewById(R.id.imageButton_testButton);
		mCurrentLocationBtn = (ImageButton) findViewById(R.id.imageButton_currentLocaion);
		mCurrentLocaionImpresission = (ImageButton) findViewById(R.id.imageButton_currentLocaion_impresission);
		mLayoutCurrentLocaionLocating = findViewById(R.id.layout_currentLocaion_locating);
		mCurrentLocationLocating = (ImageButton) findViewById(R.id.imageButton_currentLocaion_locating);
		mCurrentLocationLocatingLoading = findViewById(R.id.imageView_loading);
		// enabled once the map has loaded
		mCurrentLocationBtn.setEnabled(false);
		mCurrentLocaionImpresission.setEnabled(false);
	
		mRelativeLayoutGpsSettingDialog = findViewById(R.id.relativeLayout_gps_setting_dialog);
		mRelativeLayoutNetworkSettingDialog = findViewById(R.id.relativeLayout_network_setting_dialog);
		mRelativeLayoutNoPrecissionLocatingDialog = findViewById(R.id.relativeLayout_no_precission_locating_dialog);
		
		// Edit mode uses its own locating status bar and hides the rotate button, so rotation
		// between the user and the target is offered only when viewing.
		if(isEditable){
			mRelativeLayoutLocatingBottomStatusBar = findViewById(R.id.relativeLayout_locating_bottom_status_bar_edit);
			mFrameLayoutRotateButton.setVisibility(View.GONE);			
		}else{
			mRelativeLayoutLocatingBottomStatusBar = findViewById(R.id.relativeLayout_locating_bottom_status_bar);
			mFrameLayoutRotateButton.setVisibility(View.VISIBLE);
		}
		
		mImageButtonTestButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});		
		
		mImageButtonRotateNormal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rotate mode needs both endpoints, so the tap is ignored until the user's marker
				// and the target pin exist and rotation is off.
				if(mCurrentLocationMarker != null && mTargetLocationMarker != null && !isRotateMode()){
					openRotateMode(mCurrentLocationMarker, mTargetLocationMarker);
				}
			}
		});
		mImageButtonRotateChecked.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isRotateMode()){
					// Passes true and the target position to the map's close call, then restores
					// the red pin and drops the polyline.
					closeRotateMode(true,mTargetLocationMarker.getPosition());
				}
			}
		});		
		ImageButton mayTypeBtn = ((ImageButton)findViewById(R.id.imageButton_infoButton));
		mayTypeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.VISIBLE);
			}
		});
		
		// Tapping the dimmed backdrop closes the map-type sheet.
		findViewById(R.id.relativeLayout_mapOptionSection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
			}
		});
		
		// The empty listener consumes taps on the sheet itself so they do not reach the backdrop
		// and close it.
		findViewById(R.id.linearLayout_mapOptionSection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});	
		findViewById(R.id.button_cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
			}
		});			
		
		// Each map-type button sets the type, then walks its row: the tapped button becomes
		// checked and unclickable so it cannot be toggled off, the others unchecked and clickable.
		// A child that is not a ToggleButton throws a ClassCastException, which is caught, so it
		// is skipped. Before the map loads the tap does nothing.
		findViewById(R.id.linearLayoutmapOption_normal).findViewById(R.id.toggleButton_mapOptionStandard).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(mEZMap != null){
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_NORMAL);
					ViewGroup vg = (ViewGroup) v.getParent();
					for(int i = 0; i < vg.getChildCount(); ++i){
						try{
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							if(v.equals(childView)){
								childView.setClickable(false);
								childView.setChecked(true);
							}else{
								childView.setClickable(true);
								childView.setChecked(false);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
				}
			}
		});	
		
		// Hybrid only exists in the three-button row that setMapOptions shows when three types are
		// supported.
		findViewById(R.id.linearLayoutmapOption_normal).findViewById(R.id.toggleButton_mapOptionHybird).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(mEZMap != null){
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_HYBRID);
					ViewGroup vg = (ViewGroup) v.getParent();
					for(int i = 0; i < vg.getChildCount(); ++i){
						try{
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							if(v.equals(childView)){
								childView.setClickable(false);
								childView.setChecked(true);
							}else{
								childView.setClickable(true);
								childView.setChecked(false);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
				}
			}
		});			

		findViewById(R.id.linearLayoutmapOption_normal).findViewById(R.id.toggleButton_mapOptionSatellite).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mEZMap != null){
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_SATELLITE);
					ViewGroup vg = (ViewGroup) v.getParent();
					for(int i = 0; i < vg.getChildCount(); ++i){
						try{
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							if(v.equals(childView)){
								childView.setClickable(false);
								childView.setChecked(true);
							}else{
								childView.setClickable(true);
								childView.setChecked(false);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
				}
			}
		});	

		// Same toggle handling for the two-button row used when hybrid is not supported.
		findViewById(R.id.linearLayoutmapOption_long).findViewById(R.id.toggleButton_mapOptionStandard).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(mEZMap != null){
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_NORMAL);
					ViewGroup vg = (ViewGroup) v.getParent();
					for(int i = 0; i < vg.getChildCount(); ++i){
						try{
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							if(v.equals(childView)){
								childView.setClickable(false);
								childView.setChecked(true);
							}else{
								childView.setClickable(true);
								childView.setChecked(false);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
				}
			}
		});	
	
		findViewById(R.id.linearLayoutmapOption_long).findViewById(R.id.toggleButton_mapOptionSatellite).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mEZMap != null){		
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_SATELLITE);
					ViewGroup vg = (ViewGroup) v.getParent();
					for(int i = 0; i < vg.getChildCount(); ++i){
						try{
							ToggleButton childView = (ToggleButton) vg.getChildAt(i);
							if(v.equals(childView)){
								childView.setClickable(false);
								childView.setChecked(true);
							}else{
								childView.setClickable(true);
								childView.setChecked(false);
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
				}
			}
		});	
		
	
		// Apply is wired only in edit mode; the save then runs through MSG_DO_GET_LOCATION and
		// MSG_ON_GET_LOCATION_RESULT on the handler.
		if(isEditable){
			findViewById(R.id.linearLayout_apply).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mHandler.obtainMessage(MessageWhat.MSG_DO_GET_LOCATION.ordinal()).sendToTarget();
				}
			});		
		}
	}
	private void initViewEvent(){
		// The empty listeners on each dialog's blocking layer consume taps so they do not fall
		// through to the map and buttons underneath while a dialog is shown.
		mRelativeLayoutGpsSettingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
			}
		});			
		mRelativeLayoutNetworkSettingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
			}
		});
		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
			}
		});		
		
		// Confirm closes the GPS dialog before opening the system settings; cancel only closes it.
		mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				mCurrentLocationManager.dismissGpsInvaildDialog();
				mCurrentLocationManager.changeToSystemSetting();
			}
		});	
		mRelativeLayoutGpsSettingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				mCurrentLocationManager.dismissGpsInvaildDialog();
			}
		});
		
		mRelativeLayoutNetworkSettingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				mCurrentLocationManager.dismissNetWorkInvaildDialog();
				mCurrentLocationManager.changeToSystemSetting();
			}
		});	
		mRelativeLayoutNetworkSettingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				mCurrentLocationManager.dismissNetWorkInvaildDialog();
			}
		});
		
		// Confirming the relocating dialog starts a new locating attempt; cancel only closes it.
		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {		
				mCurrentLocationManager.dismissReLocatingDialog();
				mCurrentLocationManager.startLocating();
			}
		});	
		mRelativeLayoutNoPrecissionLocatingDialog.findViewById(R.id.button_dialogNoCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				mCurrentLocationManager.dismissReLocatingDialog();
			}
		});		
	}
	
    private EZMapManager.OnMapLoadedListener callback = new EZMapManager.OnMapLoadedListener() {
				
		// Stores the map and posts MSG_ON_MAP_INITIAL instead of setting up directly, so setup
		// runs from the handler after this callback returns; the compass and map listeners are
		// attached here.
		@Override
		public void onMapLoaded(EZMap ezMap) {
			sLog.d("onMapLoaded");
	        mEZMap = ezMap;
	        mHandler.obtainMessage(MessageWhat.MSG_ON_MAP_INITIAL.ordinal()).sendToTarget();
	        
	        mEZMap.registerCompassListener(mCompassListener);
	        
			mEZMap.setListener(new EZMap.Listener() {
				
				@Override
				public void onPositionChanged(EZLatLng latLng) {
			        // Only edit mode reverse-geocodes each new map position; the result updates
			        // the info box on the UI thread, and isEditable is checked again when the
			        // address arrives.
			        if(isEditable){
			        	mEZMap.getAddressByLocation(latLng, new EZMap.OnGetAddressByLocationListener() {
							
							@Override
							public void onGetAddressByLocation(EZLatLng latLng, final String name,
									final String address) {
								if(isEditable){
									try{
										runOnUiThread(new Runnable() {
											public void run() {
												try{
													setInfoWindow(name, address);
												}catch(Exception e){
													e.printStackTrace();
												}
											}
										});
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						});
			        }					
				}
				
				@Override
				public boolean onMarkerClick(EZMarker marker) {
					sLog.d("PreviewPlaceActivity", "onMarkerClick");
					return false;
				}
				
				@Override
				public void onMapLongClick(EZLatLng latLng) {
					sLog.d("PreviewPlaceActivity", "onMapLongClick");
				}
				
				@Override
				public void onMapClick(EZLatLng latLng) {
					sLog.d("PreviewPlaceActivity", "onMapClick");
			        // In edit mode a tap clears the info box by passing empty strings, which
			        // setInfoWindow turns into a hidden box.
			        if(isEditable){
						runOnUiThread(new Runnable() {
							public void run() {
								try{
									setInfoWindow("", "");
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
			        }					
				}
				
				@Override
				public void onInfoWindowClick(EZMarker marker) {
					sLog.d("PreviewPlaceActivity", "onInfoWindowClick");
				}
			});	        
		}
	};
	private CompassListener mCompassListener = new CompassListener() {

		@Override
		public void onSensorChanged( float degree) {
			// The compass turns the user's marker only outside rotate mode; openRotateMode sets
			// its rotation to 360 instead.
			if (!isRotateMode()) {
				rotateMarkerCompass(degree);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			sLog.d("into MainActivity mUICompassListener onAccuracyChanged");

		}
	};	
	
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message this class sends uses an enum ordinal for what, so indexing
			// MessageWhats stays in range for them.
			sLog.i("handleMessage(" + MessageWhats[msg.what] + ")");
			
			final Bundle bundle = msg.getData();
			switch(MessageWhats[msg.what]){
				case MSG_DO_MAP_INITIAL:
					
					// The target coordinates become the starting camera only once shared
					// preferences exist; otherwise initLatLng keeps its earlier value, null on the
					// first load.
					if(mSharePreferences != null){
						initLatLng = new EZLatLng(
								Double.parseDouble(targetLat),
								Double.parseDouble(targetLng)
							);
					}
					EZMapManager.load(PreviewPlaceActivity.this, R.id.linearLayout_map,callback, initLatLng);
					break;
				// After the map loads: pick the map-type row, enable the location buttons, draw
				// the target pin with the place's name and address, draw the user's marker from
				// the latest known location, reopen rotate mode if it was on before the pause,
				// then match the rotate buttons to the map's actual state.
				case MSG_ON_MAP_INITIAL:
					setMapOptions(mEZMap.getSupportedMapTypes());
					mCurrentLocationBtn.setEnabled(true);
					mCurrentLocaionImpresission.setEnabled(true);					
					setInfoWindow(place.optString("name"), place.optString("address"));
					if(mEWhereService != null){
						setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
					}					
					sLog.d("into Test isPreviousRotateMode=["+isPreviousRotateMode+"],isRotateMode()=["+isRotateMode()+"]");
					if(isPreviousRotateMode && !isRotateMode()){
						openRotateMode(mCurrentLocationMarker, mTargetLocationMarker);	
					}
					if(mEZMap.isRotateMode()){
						mImageButtonRotateNormal.setVisibility(View.GONE);
						mImageButtonRotateChecked.setVisibility(View.VISIBLE);
					}else{
						mImageButtonRotateNormal.setVisibility(View.VISIBLE);
						mImageButtonRotateChecked.setVisibility(View.GONE);
					}
					break;
				// Reverse-geocodes the current map center, the spot under the fixed pin, and packs
				// lat, lng and address as a JSON string into a new message handled by
				// MSG_ON_GET_LOCATION_RESULT; the progress dialog stays up until then.
				case MSG_DO_GET_LOCATION:
					progress.show();
					mEZMap.getAddressByLocation(mEZMap.getCenterPosition(), new EZMap.OnGetAddressByLocationListener() {
						
						@Override
						public void onGetAddressByLocation(EZLatLng latLng, String title, String address) {
							try{
								JSONObject result = new JSONObject();
								result.put("lat", latLng.lat);
								result.put("lng", latLng.lng);
								result.put("address", address);
								Message msg = mHandler.obtainMessage(MessageWhat.MSG_ON_GET_LOCATION_RESULT.ordinal());
								Bundle b = new Bundle();
								b.putString("data", result.toString());
								msg.setData(b);
								msg.sendToTarget();
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					});					
					break;
				// Dismisses the progress dialog, parses the JSON back and saves only when it has a
				// lat key; a parse failure is logged and nothing is saved.
				case MSG_ON_GET_LOCATION_RESULT:
					 progress.dismiss();
					 String placeData = bundle.getString("data");
					 try {
						JSONObject result = new JSONObject(placeData);
						sLog.d(result);
				        if(result.has("lat")){
				    	    save(mEWhereService,result);
				        }
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};
    
	/**
	 * Copies place through its string form so the edit goes into a new object, then overwrites
	 * lat, lng and address with the geocoded values. updatePlace runs on a new thread; on success
	 * a HUD is shown with 2000 and the activity finishes, otherwise a failure toast appears. A
	 * null service skips the save.
	 */
	protected void save(EWhereService service,final JSONObject result) {
    	if(service != null){
	    	try {
		    	JSONObject obj = new JSONObject(place.toString());
				obj.put("lat", result.getDouble("lat"));
				obj.put("lng", result.getDouble("lng"));
				obj.put("address", result.getString("address"));
				sLog.d(obj);
					
				progress.show();
				final EWhereService finalService = service;
				final JSONObject finalObj = obj; 
			    new Thread(){
			    	public void run(){
			    		try{
							boolean isSuccess = finalService
												.updatePlace(
														finalObj
														);
							sLog.d("updatePlace "+isSuccess);
							if(isSuccess){
								new HUDProgress(mContext).show(2000,R.layout.alert_poi_edited);
								finish();
							}else{
								ToolUtils.makeTextToast(PreviewPlaceActivity.this, getString(R.string.save_fail));
							}							
							progress.dismiss();
							
			    		}catch(Exception e){
			    			e.printStackTrace();
			    		}
			    	}
			    }.start();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
    	}
    }
    /**
     * Reads the state from the map each time rather than from a field, so it reflects the last
     * open or close call.
     */
    private boolean isRotateMode(){
    	return mEZMap.isRotateMode();
    }	
    
    /**
     * Current position first, then target; openRotateMode and resetCurrentLocationToCenter draw
     * the polyline from this list.
     */
    private ArrayList<EZMarker> getPolylinePoints(){
    	ArrayList<EZMarker> ary = new ArrayList<EZMarker>();
    	ary.add(mCurrentLocationMarker);
    	ary.add(mTargetLocationMarker);
    	return ary;
    }
    
    /**
     * Swaps the rotate buttons, sets the user's marker rotation to 360, switches the target to the
     * purple pin, then opens rotate mode on the map with both markers and draws the connecting
     * polyline.
     */
    private void openRotateMode(EZMarker currentLocationMarker,EZMarker targetLocationMarker){
    			mImageButtonRotateNormal.setVisibility(View.GONE);
    			mImageButtonRotateChecked.setVisibility(View.VISIBLE);
    			setMarkerRotation(360);
    			changeTargetMarkerIcon(R.drawable.graphicsimg_map_pin_purple);
    			mEZMap.openRotateMode(currentLocationMarker, targetLocationMarker, 100);
    			mEZMap.addPolylineByEZMarkers(getPolylinePoints(), 10, ViewUtils.getColor(this, R.color.map_poly_line));
	}
    
    /**
     * Undoes openRotateMode: map mode, polyline, pin icon, then the buttons back to their normal
     * state.
     */
    private void closeRotateMode(boolean isMoveTo,EZLatLng targetLatLng){
			mEZMap.closeRotateMode(isMoveTo, targetLatLng);
			mEZMap.clearPolyline();
			changeTargetMarkerIcon(R.drawable.graphicsimg_map_pin);
			mImageButtonRotateNormal.setVisibility(View.VISIBLE);
			mImageButtonRotateChecked.setVisibility(View.GONE);
    }
    
    private void changeTargetMarkerIcon(int resId){
    	if(mTargetLocationMarker != null){
    		mTargetLocationMarker.setIconFromResource(resId);
    	}
    }    
	/**
	 * Markers are replaced, not moved: the old one is removed and a new one added with the precise
	 * icon or the gray arrow, depending on the manager's status. Because the marker object
	 * changes, rotate mode has to be re-centered and its polyline rebuilt.
	 */
	protected void setCurrentLocationMarker(EZLatLng ezLatLng) {
	    if(mCurrentLocationMarker != null){
           mCurrentLocationMarker.remove();
           mCurrentLocationMarker = null; 
	    }
	    if(mCurrentLocationManager.getStatus() == PrecissionLocatingStatus.PRECISE){
		    mCurrentLocationMarker = mEZMap.addMarker(ezLatLng,R.drawable.graphicsimg_map_location_fix);
	    }else{
	    	mCurrentLocationMarker = mEZMap.addMarker(ezLatLng,R.drawable.map_location_fix_arrow_gray);
	    }
	    if(mEZMap.isRotateMode()){
	    	resetCurrentLocationToCenter();
	    }
	}
	
	private void rotateMarkerCompass(float degree){
		if(!isRotateMode() 
				&& mCurrentLocationMarker != null){
			setMarkerRotation(degree);
		}
	}	
	private void setMarkerRotation(float rotation){
		if(mCurrentLocationMarker != null){
			mCurrentLocationMarker.setRotation(rotation);	
		}
	}
	
	/**
	 * Raises the zoom to at least 16.8 but never zooms out: at zoom 12 the camera moves to 16.8,
	 * at 18 it stays at 18.
	 */
	private void moveToMarkerWithZoom(EZLatLng currentLatLng){
		float maxStreetZoom = (float)16.8;
		float zoom = mEZMap.getCurrentZoom();
		if(zoom <= maxStreetZoom){
			zoom = maxStreetZoom;				
		} 
		mEZMap.moveToWithHighestPriority(currentLatLng, zoom);
	}
	/**
	 * Rebuilds the polyline and moves the rotate center to the user's position, since
	 * setCurrentLocationMarker replaced the marker the line was drawn from.
	 */
	private void resetCurrentLocationToCenter(){
		mEZMap.clearPolyline();
		mEZMap.addPolylineByEZMarkers(getPolylinePoints(), 10, ViewUtils.getColor(this, R.color.map_poly_line));
		mEZMap.changeRotateModeCenterPoint(mCurrentLocationMarker.getPosition());
	}    
}
