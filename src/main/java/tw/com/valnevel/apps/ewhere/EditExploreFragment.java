/*
 * Fragment that shows a map for editing one place and returns the chosen point to its parent
 * EditPlaceActivity. The constructor bundle supplies the initial lat, lng, name and address. Once
 * the service reports ready, every map step runs through mHandler as a message: load the map, then
 * set it up, then later reverse-geocode the map centre when the user applies.
 * CurrentLocationManager and its callbacks keep a separate marker for the phone's own position.
 * That marker's icon depends on the locating status, and the compass can rotate it. Fields such as
 * mEZMap, lat, lng, mName and mAddress are shared by the handler, the click listeners and the
 * callbacks.
 */
package tw.com.valnevel.apps.ewhere;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;

/**
 * The fragment has a constructor with arguments, which this lint suppression allows. When the
 * system re-creates the fragment it calls the no-argument constructor, so lat, lng, mName and
 * mAddress stay null in that case.
 */
@SuppressLint("ValidFragment")
public class EditExploreFragment extends TrackedFragment {

	protected static EZLog Log = EZLog.newInstance(true);
	/**
	 * 是否已經Map initial完畢
	 */
	private boolean isMapReady = false;
    /**
     * Set by setMapOptions. It is true only when the map reports exactly three supported types,
     * and it decides which map-type option layout is shown.
     */
    private  boolean isEZMapSupportHybirdMapType;
	private SharedPreferences mSharePreferences;
	private Activity mActivity;
	private View mView;
	/**
	 * The handler has no looper argument, so it runs on the looper of the thread that builds the
	 * fragment. Every map and dialog step is queued here as a MessageWhat ordinal, which keeps
	 * those steps in order on one thread.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what must be the ordinal of a MessageWhat, because it indexes MessageWhats
			// directly; any other value throws an index exception.
			Log.d("handleMessage(" + MessageWhats[msg.what] + ")");
			Bundle bundle = msg.getData();

			switch (MessageWhats[msg.what]) {
				case MSG_OPEN_PROGRESS_DIALOG:
					// The dialog text comes from the "message" entry of the bundle. The dialog
					// cannot be cancelled, so only MSG_CLOSE_PROGRESS_DIALOG removes it.
					progressDialog = new ProgressDialog(mActivity);
					progressDialog.setMessage(bundle.getString("message"));
					progressDialog.setCancelable(false);
					progressDialog.show();
					break;
				case MSG_CLOSE_PROGRESS_DIALOG:
					// The null check and the reset let a close message arrive when no dialog is
					// open, or arrive twice, without effect.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					break;
				case MSG_DO_MAP_INITIAL:
					EZLatLng initLatLng = null;
					// With no lat or lng, for example after the system re-creates the fragment,
					// initLatLng stays null and the map loads without a starting point.
					if( lat != null && lng != null )
						initLatLng = new EZLatLng(Double.parseDouble(lat), Double.parseDouble(lng));
					// The map is loaded into the linearLayout_map container. The listener below
					// runs once that map exists.
					EZMapManager.load(getActivity(), R.id.linearLayout_map, new EZMapManager.OnMapLoadedListener() {
						public void onMapLoaded(EZMap ezMap) {
							Log.d("onMapLoaded");
							mEZMap = ezMap;
							// Setup is queued as MSG_ON_MAP_INITIAL and not done inline, so it
							// runs as a later handler message after mEZMap has been assigned.
							mHandler.obtainMessage(MessageWhat.MSG_ON_MAP_INITIAL.ordinal()).sendToTarget();
							// The compass listener is unregistered again in onPause, before the
							// map is unloaded.
							mEZMap.registerCompassListener(mCompassListener);
							mEZMap.setListener(new EZMap.Listener() {

								public void onMapClick(EZLatLng latLng) {
									Log.d("EditExploreFragment","into EditExplreFragment onMapClick");
									// Map callbacks are not guaranteed to arrive on the UI thread,
									// so the view change is posted there. Passing two empty
									// strings makes setInfoWindow hide the info window.
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											try {
												setInfoWindow("", "");

											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}

								@Override
								public void onMapLongClick(EZLatLng latLng) {
                                    Log.d("PreviewPlaceActivity", "onMapLongClick");
								}
								@Override
								public boolean onMarkerClick(EZMarker marker) {
                                    Log.d("PreviewPlaceActivity", "onMarkerClick");
									return false;
								}

								public void onInfoWindowClick(EZMarker marker) {
									Log.d("EditExplreFragment","into EditExplreFragment onMapClick onInfoWindowClick");

								}

								public void onPositionChanged(EZLatLng latLng) {
									Log.d("EditExploreFragment","into EditExploreFragment onPositionChanged");
									// After the map position changes, the new point is
									// reverse-geocoded and its name and address are shown in the
									// info window on the UI thread.
									mEZMap.getAddressByLocation(latLng, new EZMap.OnGetAddressByLocationListener() {
										public void onGetAddressByLocation(EZLatLng latLng, final String name, final String address) {
											try {
												getActivity().runOnUiThread(new Runnable() {
													public void run() {
														try {
															setInfoWindow(name, address);
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});

								}
							});
						}
					}, initLatLng);
					break;
				case MSG_ON_MAP_INITIAL:
					// Setup order: choose the map-type layout, then enable the two
					// current-location buttons that initView disabled, then mark the map ready.
					// After that it drops the place pin, fills the info window with the initial
					// name and address, and places the phone marker if the service is known.
					setMapOptions(mEZMap.getSupportedMapTypes());
					mCurrentLocationBtn.setEnabled(true);
					mCurrentLocaionImpresission.setEnabled(true);
					isMapReady = true;
					// Unlike the loading step, this parses lat and lng without a null check, so it
					// expects both to have come from the constructor bundle.
					final EZLatLng latLng = new EZLatLng(Double.parseDouble(lat), Double.parseDouble(lng));
					mEZMap.addMarker(latLng, R.drawable.icon_pin);
					setInfoWindow(mName, mAddress);
					if(mEWhereService!=null){
						// Seeds the phone marker from the service's latest known location, before
						// any new fix arrives.
						setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
					}
					break;
				case MSG_DO_MOVE_TO_LOCATION:
					// Centres the map on the stored lat and lng strings, which are parsed again
					// here.
					mEZMap.moveTo(new EZLatLng(Double.parseDouble(lat), Double.parseDouble(lng)));
					break;
				case MSG_DO_GET_LOCATION:
					// The progress dialog is opened through its own message, not directly. It is
					// queued ahead of the result message and is shown before the geocoding result
					// can close it.
					Message openProgressDialogMessage = mHandler.obtainMessage(MessageWhat.MSG_OPEN_PROGRESS_DIALOG.ordinal());
					Bundle b = new Bundle();
					b.putString("message", mActivity.getString(R.string.searching));
					openProgressDialogMessage.setData(b);
					openProgressDialogMessage.sendToTarget();
					// Uses the current centre of the map, not the pin, so the returned point is
					// wherever the user has panned to.
					mEZMap.getAddressByLocation(mEZMap.getCenterPosition(), new EZMap.OnGetAddressByLocationListener() {
						@Override
						public void onGetAddressByLocation(EZLatLng latLng, String name, String address) {
							try {
								JSONObject result = new JSONObject();
								result.put("lat", latLng.lat);
								result.put("lng", latLng.lng);
								result.put("address", address);
								// The result is wrapped in a JSONParcelable inside a Bundle so
								// that it can travel back through the handler as message data.
								Message message = mHandler.obtainMessage(MessageWhat.MSG_ON_GET_LOCATION_RESULT.ordinal());
								Bundle bundle = new Bundle();
								bundle.putParcelable("data", new JSONParcelable(result));
								message.setData(bundle);
								message.sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;
				case MSG_ON_GET_LOCATION_RESULT:
					// The dialog is closed whether or not the result holds a usable point.
					mHandler.obtainMessage(MessageWhat.MSG_CLOSE_PROGRESS_DIALOG.ordinal()).sendToTarget();
					JSONParcelable place = (JSONParcelable) bundle.getParcelable("data");
					try {
						// Only a result with "lat" produces an Intent. The extras are an empty
						// "search", plus the address, lat and lng read back from the JSON built in
						// MSG_DO_GET_LOCATION.
						if (place.has("lat")) {
							Intent data = new Intent();
							data.putExtra("search", "");
							data.putExtra("address", place.getString("address"));
							data.putExtra("lat", place.getString("lat"));
							data.putExtra("lng", place.getString("lng"));
							// setResult hands the Intent to the parent and finishes it, but only
							// while myParent is set.
							setResult(data);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	protected void setMapOptions(List<EZMap.MapType> supportedMapTypes) {
		// Example: three supported types show the normal layout (standard, hybrid and satellite
		// buttons). Two types show the long layout, which has only standard and satellite buttons
		// wired below.
		isEZMapSupportHybirdMapType = supportedMapTypes.size() == 3 ? true : false;
		if(isEZMapSupportHybirdMapType){
			mView.findViewById(R.id.linearLayoutmapOption_normal).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.linearLayoutmapOption_long).setVisibility(View.GONE);
		}else{
			mView.findViewById(R.id.linearLayoutmapOption_long).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.linearLayoutmapOption_normal).setVisibility(View.GONE);
		}

	}

	/**
	 * Ordinals are sent as Message.what and mapped back through MessageWhats. Reordering the
	 * constants changes every ordinal, and the trailing number comments would no longer match.
	 */
	public enum MessageWhat {
		MSG_OPEN_PROGRESS_DIALOG, // 0
		MSG_CLOSE_PROGRESS_DIALOG, // 1
		MSG_DO_MAP_INITIAL, // 2
		MSG_ON_MAP_INITIAL, // 3
		MSG_DO_SEARCH, // 4
		MSG_ON_SEARCH_RESULT, // 5
		MSG_DO_MOVE_TO_LOCATION, // 6
		MSG_DO_GET_LOCATION, // 7
		MSG_ON_GET_LOCATION_RESULT
		// 8
	};

	/**
	 * Cached values() array, so that handleMessage can turn msg.what back into a constant by index
	 * without building a new array each time.
	 */
	public static MessageWhat[] MessageWhats = MessageWhat.values();

	private EditPlaceActivity myParent;
	private ProgressDialog progressDialog;
	private EZMap mEZMap;
	private View mInfoWindow; // 地標顯示infor用的layout
	private ImageButton mCurrentLocationBtn;
	private ImageButton mCurrentLocaionImpresission;
	private View mLayoutCurrentLocaionLocating;
	private ImageButton mCurrentLocationLocating;
	private View mCurrentLocationLocatingLoading;
	private TextView mInfoWindow_title;
	private TextView mInfoWindow_address;
	/**
	 * Kept as the strings from the bundle and parsed with Double.parseDouble each time a position
	 * is needed.
	 */
	private String lat;
	private String lng;
	private Button addPlaceBtn;
	private EditText search;
	private ImageButton searchResultBtn;
	//位置管理們
	private EZMarker mCurrentLocationMarker; // 手機當前的位置時所用到的marker
	private CurrentLocationManager mCurrentLocationManager;
	private ChangeIconView mCurrentLocationChangeIconView;
	private View mRelativeLayoutGpsSettingDialog;
	private View mRelativeLayoutNetworkSettingDialog;
	private View mRelativeLayoutNoPrecissionLocatingDialog;
	private View mRelativeLayoutLocatingBottomStatusBar; //定位中Dialog

    public EditExploreFragment(){

    }
    private String mName,mAddress;
	/**
	 * Reads the initial point and label from the caller's bundle. Missing keys leave the matching
	 * field null.
	 */
	public EditExploreFragment(Bundle bundle) {
		lat = bundle.getString("lat");
		lng = bundle.getString("lng");
		mName = bundle.getString("name");
		mAddress = bundle.getString("address");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate()");
		setHasOptionsMenu(true);
		mActivity = getActivity();
		mSharePreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Sets RESULT_OK with the given data and finishes the parent. Once close() has cleared
	 * myParent, the call does nothing.
	 */
	public void setResult(Intent data) {
		if (myParent != null) {
			myParent.setResult(EditPlaceActivity.RESULT_OK, data);
			myParent.finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("onCreateView()");
		// Each new view needs a new map, so readiness is reset here and set to true again only in
		// MSG_ON_MAP_INITIAL.
		isMapReady = false;
		mView = inflater.inflate(R.layout.fragment_edit_place, container, false);
		initView(mView);
		initViewEvent(mView);
		// Must follow initView, because the manager is given button and overlay views that
		// initView looks up.
		initCurrentLocationManager(mActivity);
		// Only built here. It is registered with the service in onResume, which runs after
		// onCreateView.
		mUICallback=createUICallback();
		return mView;
	}

	/**
	 * 當前位置管理
	 * @param activity
	 */
	private void initCurrentLocationManager(Context activity) {
		// The builder uses mActivity from onCreate and the icon view over the current-location
		// buttons. The callbacks and the four overlay views are attached after build.
		CurrentLocationManager.Builder builder = new CurrentLocationManager.Builder();
		builder.setActivity(mActivity);
		builder.setCurrentLocationChangeIconView(
				createCurrentLocationChangeIconView(mCurrentLocationBtn, mLayoutCurrentLocaionLocating, mCurrentLocaionImpresission,mCurrentLocationLocatingLoading));
		mCurrentLocationManager = builder.build();
		mCurrentLocationManager.setCurrentLocationManagerCallback(mCurrentLocationManagerCallback);
		mCurrentLocationManager.setUIPositioningStatusDetectorCallback(mUIPositioningStatusDetectorCallback);
		mCurrentLocationManager.setGpsDialogView(mRelativeLayoutGpsSettingDialog);
		mCurrentLocationManager.setNetWorkDialogView(mRelativeLayoutNetworkSettingDialog);
		mCurrentLocationManager.setLocatingStatusBarView(mRelativeLayoutLocatingBottomStatusBar);
		mCurrentLocationManager.setReLocatingDialogView(mRelativeLayoutNoPrecissionLocatingDialog);
	}

	/**
	 * The four views are passed in the order the ChangeIconView constructor takes them, together
	 * with the waiting animation resource. The result is also kept in
	 * mCurrentLocationChangeIconView.
	 */
	private ChangeIconView createCurrentLocationChangeIconView(
			View correctLocationImageView, View noLocationImageView,
			View preciseLocationImageView,View loadingImageView) {
		mCurrentLocationChangeIconView = new ChangeIconView(mActivity,
				correctLocationImageView, noLocationImageView,
				preciseLocationImageView, loadingImageView,
				R.anim.animation_togo_waiting);
		return mCurrentLocationChangeIconView;
	}
	/**
	 * Field initialisers run when the fragment is constructed, so this callback exists before
	 * initCurrentLocationManager attaches it.
	 */
	private CurrentLocationManagerCallback mCurrentLocationManagerCallback = new CurrentLocationManagerCallback() {

		@Override
		public void onLocatingSuccess(EZLatLng currentLatLng) {
			setCurrentLocationMarker(currentLatLng);
		}
		/**
		 * 定位後的回傳
		 */
		@Override
		public void onLocatingFailed() {
			// 網路正常且非靜默模式時, 顯示重新定位對話框
			if (mCurrentLocationManager
					.checkNetWorkStatus() && !mCurrentLocationManager.isSlientMode()) {
					mCurrentLocationManager.showRelocatingDialog();
			}
		}
	};

	/**
	 * Locating starts only when the GPS check on the service returns true. On false, nothing more
	 * happens here.
	 */
	private void doCheckGpsOrStartLocating(EWhereService mEWhereService) {
		boolean gpsStatus = mCurrentLocationManager.checkGpsStatus(mEWhereService);
		if (gpsStatus) {
			mCurrentLocationManager.startLocating();
		}
	}

	/**
	 * When the service is ready, the callback stores it, wires the location buttons that need it,
	 * and queues MSG_DO_MAP_INITIAL. Map loading therefore waits for the service.
	 */
	private UICallback createUICallback() {
        UICallback callBack = new UICallback() {
			@Override
            public void onReady(EWhereService mEWhereService) {
                Log.d("onReady ==>"+mEWhereService);
                // The service is stored on the fragment so that MSG_ON_MAP_INITIAL and
                // onLocationInvaild can ask it for the latest known location.
                EditExploreFragment.this.mEWhereService=mEWhereService;
				initViewEventWithService(mEWhereService);
                mHandler.obtainMessage(MessageWhat.MSG_DO_MAP_INITIAL.ordinal()).sendToTarget();
            }
        };
        callBack.setParent(getActivity());
        return callBack;
	}
    /**
     * Both current-location buttons get the same action. They stay disabled until
     * MSG_ON_MAP_INITIAL, so this wiring only takes effect once the map is ready.
     */
    private void initViewEventWithService(final EWhereService mEWhereService) {
        //現在位置按鈕
        mCurrentLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the phone marker's position, so it relies on a current-location marker
                // having been placed. Centring comes first, then the GPS check or a new locating
                // run.
                moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
                doCheckGpsOrStartLocating(mEWhereService);
            }
        });
        //現在位置按鈕
        mCurrentLocaionImpresission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
                doCheckGpsOrStartLocating(mEWhereService);
            }
        });
    }

	public void setMyParent(EditPlaceActivity parent) {
		myParent = parent;
	}

	/**
	 * The name and address are stored as well, so that MSG_ON_MAP_INITIAL shows the latest values.
	 */
	public void setInfoWindow(String name, String address) {
		this.mName=name;
		this.mAddress=address;
		// The tooltip arrow is hidden on every update.
		mView.findViewById(R.id.imageView_locationTooltipArrow).setVisibility(View.GONE);
		mInfoWindow_title.setText(name);
		mInfoWindow_address.setText(address);
		// Example: ("", "") hides the window, as a map click does. ("", "some address") shows it,
		// because only one of the two needs text.
		boolean noInfo = TextUtils.isEmpty(name) && TextUtils.isEmpty(address);
		mInfoWindow.setVisibility(noInfo ? View.GONE : View.VISIBLE);
	}

	public void initView(View v) {
		View layout_actionBar = v.findViewById(R.id.layout_actionbar);
		TextView textView_title = (TextView) layout_actionBar.findViewById(R.id.textView_title);
		textView_title.setText(R.string.edit_poi);

		// Back closes the activity without calling setResult, so no place data is returned.
		View.OnClickListener backClickLitner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		};
		View relativeLayout_back = layout_actionBar.findViewById(R.id.relativeLayout_back);
		relativeLayout_back.setOnClickListener(backClickLitner);
		mInfoWindow = v.findViewById(R.id.layout_infoWindow);
		mInfoWindow_title = (TextView) mInfoWindow.findViewById(R.id.textView_locationTooltipName);
		mInfoWindow_address = (TextView) mInfoWindow.findViewById(R.id.textView_locationTooltipAddress);

		mCurrentLocaionImpresission = (ImageButton) v.findViewById(R.id.imageButton_currentLocaion_impresission);
		// Disabled until the map finishes setup, so a tap cannot reach a map that does not exist
		// yet.
		mCurrentLocaionImpresission.setEnabled(false);//預設為disable

		mLayoutCurrentLocaionLocating = v.findViewById(R.id.layout_currentLocaion_locating);
		mCurrentLocationLocating = (ImageButton) v.findViewById(R.id.imageButton_currentLocaion_locating);
		mCurrentLocationLocatingLoading = v.findViewById(R.id.imageView_loading);
		mRelativeLayoutGpsSettingDialog = v.findViewById(R.id.relativeLayout_gps_setting_dialog);
		mRelativeLayoutNetworkSettingDialog = v.findViewById(R.id.relativeLayout_network_setting_dialog);
		mRelativeLayoutNoPrecissionLocatingDialog = v.findViewById(R.id.relativeLayout_no_precission_locating_dialog);
		mRelativeLayoutLocatingBottomStatusBar = v.findViewById(R.id.relativeLayout_locating_bottom_status_bar);

		mCurrentLocationBtn = (ImageButton) v
				.findViewById(R.id.imageButton_currentLocaion);
		mCurrentLocationBtn.setEnabled(false);	//預設為disable
		
		
		// The info button opens the map-type sheet. A tap on the sheet's backdrop or on its cancel
		// button closes it again.
		ImageButton mayTypeBtn=(ImageButton) v.findViewById(R.id.imageButton_infoButton);
		mayTypeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.VISIBLE);
			}
		});

		v.findViewById(R.id.relativeLayout_mapOptionSection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
			}
		});
		// The empty listener consumes taps inside the panel, so they do not reach the backdrop's
		// listener and close the sheet.
		v.findViewById(R.id.linearLayout_mapOptionSection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		v.findViewById(R.id.button_cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
			}
		});

		// The toggles for the normal layout. setMapOptions decides whether this layout or the long
		// one is visible.
		v.findViewById(R.id.linearLayoutmapOption_normal).findViewById(R.id.toggleButton_mapOptionStandard).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						// Before the map loads, a tap does nothing and the sheet stays open.
						if (mEZMap != null) {
							mEZMap.setMapType(EZMap.MapType.MAP_TYPE_NORMAL);
							ViewGroup vg = (ViewGroup) v1.getParent();

							// Acts as a radio group over the sibling toggles. The chosen one is
							// checked and made unclickable, so a second tap cannot uncheck it; the
							// others are unchecked and clickable. A child that is not a
							// ToggleButton fails the cast and is skipped, and the loop continues.
							for (int i = 0; i < vg.getChildCount(); i++) {
								try {
									ToggleButton childView = (ToggleButton) vg.getChildAt(i);
									if (v1.equals(childView)) {
										childView.setClickable(false);
										childView.setChecked(true);
									} else {
										childView.setClickable(true);
										childView.setChecked(false);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// The sheet closes only after the type has changed.
							mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
						}
					}
				});

		v.findViewById(R.id.linearLayoutmapOption_normal).findViewById(R.id.toggleButton_mapOptionHybird).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						if (mEZMap != null) {
							mEZMap.setMapType(EZMap.MapType.MAP_TYPE_HYBRID);
							ViewGroup vg = (ViewGroup) v1.getParent();

							for (int i = 0; i < vg.getChildCount(); i++) {
								try {
									ToggleButton childView = (ToggleButton) vg.getChildAt(i);
									if (v1.equals(childView)) {
										childView.setClickable(false);
										childView.setChecked(true);
									} else {
										childView.setClickable(true);
										childView.setChecked(false);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
						}
					}
				});
		v.findViewById(R.id.linearLayoutmapOption_normal).findViewById(R.id.toggleButton_mapOptionSatellite).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						if (mEZMap != null) {
							mEZMap.setMapType(EZMap.MapType.MAP_TYPE_SATELLITE);
							ViewGroup vg = (ViewGroup) v1.getParent();

							for (int i = 0; i < vg.getChildCount(); i++) {
								try {
									ToggleButton childView = (ToggleButton) vg.getChildAt(i);
									if (v1.equals(childView)) {
										childView.setClickable(false);
										childView.setChecked(true);
									} else {
										childView.setClickable(true);
										childView.setChecked(false);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
						}
					}
				});



		// The long layout has standard and satellite toggles wired with the same radio logic as
		// the normal layout.
		v.findViewById(R.id.linearLayoutmapOption_long).findViewById(R.id.toggleButton_mapOptionStandard).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						if (mEZMap != null) {
							mEZMap.setMapType(EZMap.MapType.MAP_TYPE_NORMAL);
							ViewGroup vg = (ViewGroup) v1.getParent();

							for (int i = 0; i < vg.getChildCount(); i++) {
								try {
									ToggleButton childView = (ToggleButton) vg.getChildAt(i);
									if (v1.equals(childView)) {
										childView.setClickable(false);
										childView.setChecked(true);
									} else {
										childView.setClickable(true);
										childView.setChecked(false);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
						}
					}
				});



		v.findViewById(R.id.linearLayoutmapOption_long).findViewById(R.id.toggleButton_mapOptionSatellite).
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v1) {
						if (mEZMap != null) {
							mEZMap.setMapType(EZMap.MapType.MAP_TYPE_SATELLITE);
							ViewGroup vg = (ViewGroup) v1.getParent();

							for (int i = 0; i < vg.getChildCount(); i++) {
								try {
									ToggleButton childView = (ToggleButton) vg.getChildAt(i);
									if (v1.equals(childView)) {
										childView.setClickable(false);
										childView.setChecked(true);
									} else {
										childView.setClickable(true);
										childView.setChecked(false);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							mView.findViewById(R.id.relativeLayout_mapOptionSection).setVisibility(View.GONE);
						}
					}
				});

		// Apply starts the reverse-geocode-and-return flow. Without a map it only logs a warning.
		View buttonSubmit = v.findViewById(R.id.linearLayout_apply);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mHandler.obtainMessage(MessageWhat.MSG_DO_GET_LOCATION.ordinal()).sendToTarget();
				} else {
					Log.w("MessageWhat.MSG_DO_GET_LOCATION, mEZMap == null!!");
				}
			}
		});
	}
	
	/**
	 * Wires the three overlay dialogs that initCurrentLocationManager handed to the manager, so it
	 * must run after initView.
	 */
	private void initViewEvent(View mView) {

		// Empty listeners on each blocking layer consume taps, so views under an open overlay do
		// not react to them.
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

		// Confirm dismisses the dialog first and then opens the system settings. Cancel only
		// dismisses it.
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
		// Confirm on the no-precise-location dialog dismisses it and starts a new locating run.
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

	@Override
	public void onResume() {
		super.onResume();
		// The manager resumes first. The UI callback is then registered, and its onReady queues
		// the map load.
		mCurrentLocationManager.onResume();
		EWhereService.setCallback(mUICallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing also drops the compass listener and unloads any loaded map, then clears the
		// service callback so that onReady cannot arrive while paused.
		mCurrentLocationManager.onPause();
		if(mEZMap!=null) {
			mEZMap.unRegisterCompassListener();
			EZMapManager.unload(getActivity(), mEZMap);
		}
			EWhereService.setCallback(null);
	}
	private  UICallback mUICallback =null;
	private EWhereService mEWhereService =null;
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The manager is released when the fragment is destroyed.
		mCurrentLocationManager.onDestroy();
	}

	/**
	 * Detaching the parent makes later setResult calls do nothing.
	 */
	public void close() {
		myParent = null;
	}

	/** 記錄上次的position */
	public void saveLocation(Location location) {
		// A null location only logs. Otherwise both coordinates are stored as strings under
		// "lastLat" and "lastLng" in the default preferences, and commit writes them
		// synchronously.
		if(location==null){
			Log.d("location is null");
		}else{
			String lastLat = String.valueOf(location.getLatitude());
			String lastLng = String.valueOf(location.getLongitude());
			mSharePreferences.edit().putString("lastLat", lastLat)
					.putString("lastLng", lastLng).commit();
		}
	}
	/**
	 * GPS定位後的LatLng
	 *
	 * @param ezLatLng
	 */
	protected void setCurrentLocationMarker(EZLatLng ezLatLng) {

		// The old phone marker is always removed before a new one is added, so at most one exists.
		if (mCurrentLocationMarker != null) {
			mCurrentLocationMarker.remove();
			mCurrentLocationMarker = null;
		}

		// The icon follows the manager's status at call time: the fix icon when PRECISE, the grey
		// arrow otherwise. Calling again at the same point therefore refreshes only the icon.
		if (mCurrentLocationManager.getStatus() == PrecissionLocatingStatus.PRECISE) {
			mCurrentLocationMarker = mEZMap.addMarker(ezLatLng,
					R.drawable.graphicsimg_map_location_fix);
		} else {
			mCurrentLocationMarker = mEZMap.addMarker(ezLatLng,
					R.drawable.map_location_fix_arrow_gray);
		}
	}
	private void moveToMarkerWithZoom(EZLatLng markerObject) {
		float zoom = mEZMap.getCurrentZoom();
		// Zoom is raised to at least 16.8. Example: 12.0 becomes 16.8, while 18.0 stays 18.0.
		if (zoom <= 16.8f) {
			zoom = 16.8f;
		}
		mEZMap.moveToWithHighestPriority(markerObject, zoom);
	}
	private void rotateMarkerCompass(float degree) {
		// The marker is not rotated while the map itself is in rotate mode, or when there is no
		// phone marker yet.
		if (isRotateMode() || mCurrentLocationMarker == null)
			return;

		setMarkerRotation(degree);
	}
	private boolean isRotateMode() {

		return mEZMap.isRotateMode();
	}
	/**
	 * 指定定位點旋轉的角度
	 * @param degree
	 */
	private void setMarkerRotation(float degree) {
		// Guards the marker here as well, since this method can be called on its own.
		if( mCurrentLocationMarker != null )
			mCurrentLocationMarker.setRotation(degree);
	}
	/** 獲取手機指南針的數值, 更新到marker上. */
	private CompassListener mCompassListener = new CompassListener() {

		// Accuracy changes are only logged.
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.d("into MainActivity mUICompassListener onAccuracyChanged");
		}

		@Override
		public void onSensorChanged(float degree) {
			// Compass degrees reach the marker only outside rotate mode. rotateMarkerCompass
			// checks this again.
			if (!isRotateMode()) {
				rotateMarkerCompass(degree);
			}
		}
	};
	private UIPositioningStatusDetectorCallback mUIPositioningStatusDetectorCallback = new UIPositioningStatusDetectorCallback() {
		
		@Override
		public void onLocationChanged(EZLatLng currentLatLng) {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationChanged(" + currentLatLng + ")");
			// The manager keeps every new location, even before the map exists.
			mCurrentLocationManager.saveLocation(currentLatLng);
			// setCurrentLocationMarker uses mEZMap, so the marker is placed only after the map has
			// loaded.
			if (mEZMap != null) {

				setCurrentLocationMarker(currentLatLng);
			}
		}

		@Override
		public void onLocationInvaild() {
			sLog.d("into CurrentLocatingTest UIPositioningStatusDetectorCallback onLocationInvaild()");
			if (mEZMap != null) {
				// With an existing marker, it is re-added at the same point so that the icon
				// reflects the current status. Without one, it falls back to the service's latest
				// known location, if the service is known.
				if (mCurrentLocationMarker != null) {
					setCurrentLocationMarker(mCurrentLocationMarker
							.getPosition());
				} else {
					if(mEWhereService!=null) {
						setCurrentLocationMarker(mCurrentLocationManager
								.getLatestKnownLocation(mEWhereService));
					}
				}
			}
		}
	};
}
