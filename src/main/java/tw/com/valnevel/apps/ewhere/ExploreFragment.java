/*
 * Runs the main map screen. It shows markers for the current location, a searched place, a parked
 * car and a pending destination called togo, plus a place-search list and a destination panel.
 * Setup happens in stages: onCreateView binds views and a location manager, onResume registers a
 * service callback, that callback's onReady posts MSG_DO_MAP_INITIAL, and once the map loads
 * MSG_ON_MAP_INITIAL sets isMapReady and draws the markers. Most UI work goes through mHandler,
 * keyed by MessageWhat ordinals; place search runs on a worker thread and reports back through
 * MSG_ON_SEARCH_RESULT. Shared fields such as togo, isLockSearchList, mRotateStatus and the marker
 * references link search mode, the destination panel and two rotate modes, in which the map turns
 * between the current location and a target and draws a line between them.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.currentlocationmanager.ChangeIconView;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManager;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.CurrentLocationManagerCallback;
import tw.com.valnevel.apps.ewhere.currentlocationmanager.UIPositioningStatusDetectorCallback;
import tw.com.valnevel.apps.ewhere.findmycarmanager.FindMyCarManager;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.ui.FindMyCarLocationInfoActivity;
import tw.com.valnevel.apps.ewhere.util.OtherDeviceChangeInfoDialogManager;
import tw.com.valnevel.apps.ewhere.util.RotateStatus;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.EZMarker;
import tw.com.valnevel.apps.ezmap.listener.CompassListener;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.LocationUtils;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;

/**
 * The fragment lives inside EWhereActivity, since getMyParent casts getActivity to it. It receives
 * key presses through ActivityOnKeyDownCallback. That registration is renewed in onCreateView and
 * onResume and cleared in onPause.
 */
public class ExploreFragment extends TrackedFragment implements FragmentBase<EWhereActivity>, ActivityOnKeyDownCallback {
	protected static EZLog sLog = EZLog.newInstance(true);

	/**
	 * These cached values() arrays turn msg.what back into an enum. For example, a message built
	 * with MSG_DO_SEARCH.ordinal(), which is 4, is read back as MessageWhats[4]. Senders and the
	 * handler both go through ordinal(), so reordering the constants keeps them in step.
	 */
	public static MessageWhat[] MessageWhats = MessageWhat.values();
	public static MessageArg1[] MessageArg1s = MessageArg1.values();

	public enum MessageWhat {
		MSG_OPEN_PROGRESS_DIALOG,
		MSG_CLOSE_PROGRESS_DIALOG,
		MSG_DO_MAP_INITIAL,
		MSG_ON_MAP_INITIAL,
		MSG_DO_SEARCH,
		MSG_ON_SEARCH_RESULT,
		MSG_DO_MOVE_TO_LOCATION,
		MSG_DO_GET_LOCATION,
		MSG_ON_GET_LOCATION_RESULT,
		MSG_DO_MOVE_TO_MYCAR,
	}

	/**
	 * This enum selects what MSG_ON_GET_LOCATION_RESULT does with a reverse-geocoded point. The
	 * value travels as msg.arg1 of MSG_DO_GET_LOCATION, so an arg1 of 0 means MSG_ADD_PLACE.
	 */
	public enum MessageArg1 {
		MSG_ADD_PLACE,
	}

	private Activity mActivity;

	private EWhereService mEWhereService;
	private LayoutInflater mLayoutInflater;
	private ImageButton mCurrentLocationBtn;
	private ImageButton mCurrentLocaionImpresission;
	private View mLayoutCurrentLocaionLocating;
	private ImageButton mCurrentLocationLocating;
	private View mCurrentLocationLocatingLoading;
	private ChangeIconView mCurrentLocationChangeIconView;
	private View mRelativeLayoutGpsSettingDialog;
	private View mRelativeLayoutNetworkSettingDialog;
	private View mRelativeLayoutNoPrecissionLocatingDialog;
	private View mRelativeLayoutLocatingBottomStatusBar;
	private View mRelativeLayoutFindmycarUpdatedDialogMobile;
	private View mRelativeLayoutFindmycarUpdatedDialogAvn;
	private View mRelativeLayoutTogoUpdatedDialog;
	private CheckBox mCheckBoxFindMyCarUpdatedDialogMobile;
	private CheckBox mCheckBoxFindMyCarUpdatedDialogAVN;
	private CheckBox mCheckBoxTogoUpdatedDialog;
	private CurrentLocationManager mCurrentLocationManager;
	private OtherDeviceChangeInfoDialogManager mOtherDeviceChangeInfoDialogManager;
	private ImageButton mImageButtonInfoButton;
	private View mRelativeLayoutMapOptionSection;
	private View mLinearLayoutMapOptionSection;
	private Button mButtonCancelButton;
	private View mLinearLayoutMapOptionNormal;
	private View mLinearLayoutMapOptionLong;
	private View mLinearLayoutTogo;
	private Button mButtonTogoCancelButton;
	private Button mButtonTogoOkButton;
	View mView;
	private View mMaskView;
	private ExploreTopBarManager mExploreTopBarManager;
	private LinearLayout mLinearLayoutNoResult;
	private LinearLayout mLinearLayoutInitSearch;
	private ImageButton mImageButtonCarLocation;
	private ImageButton mImageButtonCarLocationChecked;
	private ImageButton mImageButtonTogoNormal;
	private ImageButton mImageButtonTogoChecked;
	private View mRelativeLayoutActionsheetParkOptions;
	private View mLinearLayoutActionsheetLocationInfoFunction;
	private View mLinearLayoutActionsheetNavigationFunction;
	private View mImageViewDialogBlocking;
	private View mRelativeLayoutMapBtnSection;
	GestureTogo mGestureTogoView;
	private ExploreInstructionView mExploreInstructionView;
	private boolean isUseOrginEnterMyCarLatlng = false;
	private View mRelativeLayoutInstructionMainTuto;
	private ProgressDialog progressDialog;

	/**
	 * Cleared in onResume and onPause and set only when MSG_ON_MAP_INITIAL runs. search and
	 * onTogoFetch refuse to act while it is false, because mEZMap may be missing or belong to an
	 * unloaded map.
	 */
	private volatile boolean isMapReady = false;

	private ListView searchResultListView;
	SearchResultListAdapter listAdapter;
	/**
	 * When true, the search list is hidden. setSearching shows searchResultListView only while
	 * this is false. showRedDot updates the indicator only while it is true. MSG_DO_SEARCH and
	 * MSG_ON_SEARCH_RESULT do nothing while it is true, and setTogoView hides the destination
	 * panel while it is false. onEditTouch clears it; picking a result, back and the clear actions
	 * set it again.
	 */
	private boolean isLockSearchList = true;

	/**
	 * Saved from MSG_DO_GET_LOCATION's arg1 because the reverse-geocode answer arrives later in a
	 * separate message that carries no arg1.
	 */
	private int jsMessageArg1 = 0;

	/**
	 * Adapter over a JSONArray of objects with name, address, lat and lng, in the shape that
	 * asyncSearchPlaceByGoogle builds.
	 */
	public class SearchResultListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		JSONArray array = new JSONArray();

		public SearchResultListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A null array is replaced by an empty one so getCount never dereferences null.
		 * notifyDataSetChanged makes the ListView redraw its rows from the new array.
		 */
		public void setData(JSONArray array) {
			if (array == null) {
				this.array = new JSONArray();
			} else {
				this.array = array;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return array.length();
		}

		/**
		 * Returns the raw JSONObject, which onItemClick casts back. An out-of-range position makes
		 * JSONArray.get throw; the error is logged and null is returned.
		 */
		@Override
		public Object getItem(int position) {
			try {
				return array.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the ListView supplies one, otherwise inflates a new row. A
		 * result without a name shows its address in the name line and hides the address line;
		 * otherwise both lines show. Rows are recycled, so both branches must reset the address
		 * line's visibility.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_result_list_item, null);
			}
			try {
				JSONObject obj = (JSONObject)array.get(position);
				String name = obj.optString("name");
				String address = obj.optString("address");
				if (TextUtils.isEmpty(name)) {
					TextView nameTextView = (TextView) convertView.findViewById(R.id.textView_searchResultName);
					nameTextView.setText(address);
					TextView addressTextView = (TextView) convertView.findViewById(R.id.textView_searchResultAddress);
					addressTextView.setVisibility(View.GONE);
				} else {
					TextView nameTextView = (TextView) convertView.findViewById(R.id.textView_searchResultName);
					nameTextView.setText(name);
					TextView addressTextView = (TextView) convertView.findViewById(R.id.textView_searchResultAddress);
					addressTextView.setVisibility(View.VISIBLE);
					addressTextView.setText(address);
				}
				// Tags the row with its JSONObject so the row view carries the result it displays.
				convertView.setTag(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	EZMap mEZMap;
	private boolean isEZMapSupportHybirdMapType;
	EZMarker mTogoMarker;
	EZMarker mCurrentLocationMarker;
	EZMarker mSearchItemMarker;
	EZMarker mMyCarMarker;
	/**
	 * Point and labels for the floating info window used while editing. setInfoWindow writes them,
	 * and the info-window click listener turns them into AddPlaceActivity extras.
	 */
	private double infoWindowLat;
	private double infoWindowLng;
	private String infoWindowName;
	private String infoWindowAddress;
	/**
	 * Server destination record. hasTogo counts it as present only when it has a "togo" object
	 * that contains "status". setTogoView and moveToTogo read the first entry of togo.places.
	 */
	JSONObject togo;
	/**
	 * The search result picked from the list. onInfoWindowClick reads its name, address, lat and
	 * lng.
	 */
	protected JSONObject searchItem;
	ArrayList<HashMap<String, Object>> searchResultMapList = new ArrayList<HashMap<String, Object>>();
	EZLatLng mTestMyCarLocation = new EZLatLng(24.158957, 120.6807193);
	Boolean isTestMyCar = false;
	private UICallback mUICallback = null;
	/**
	 * The last map center reported by onPositionChanged. initMap loads the map there instead of
	 * the latest known fix, and changeMapPadding re-centers on it. onDestroyView clears it, so a
	 * new view starts from the fix.
	 */
	private EZLatLng mLastPosition = null;
	/**
	 * Bottom map padding in pixels, equal to the destination panel's header plus bar height.
	 * changeMapPadding applies it only while the panel is shown.
	 */
	private int mMapPadding = 0;

	/**
	 * On success the fix is stored and the current-location marker redrawn. On failure the
	 * relocating dialog is offered only when the network is up and the manager is not in silent
	 * mode.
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
	};

	/**
	 * onLocationChanged follows the same path as the success callback but skips the marker while
	 * no map exists.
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
			// On an invalid fix the marker is redrawn at its existing position, or at the latest
			// known location when there is no marker yet. setCurrentLocationMarker then picks the
			// icon that matches the manager's current status.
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
	 * Created on the fragment's thread, normally the main thread. Messages sent from the search
	 * worker thread or from map callbacks therefore run their UI work there. Every message is
	 * dropped once the fragment is detached.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// msg.what must be a MessageWhat ordinal, because it indexes MessageWhats directly in
			// this log line and in the switch.
			sLog.d("handleMessage(" + MessageWhats[msg.what] + ")");
			Bundle bundle = msg.getData();
			if (isDetached()) return;
			switch (MessageWhats[msg.what]) {
				// Shows the search spinner layout and starts its rotating animation.
				case MSG_OPEN_PROGRESS_DIALOG:
					ImageView progressDialogImageView = (ImageView)mView.findViewById(R.id.imageView_Search_loading);
					Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_togo_waiting);
					progressDialogImageView.startAnimation(operatingAnim);
					mView.findViewById(R.id.linearLayout_Search_loading).setVisibility(View.VISIBLE);
					break;
				case MSG_CLOSE_PROGRESS_DIALOG:
					// Closing is skipped when the layout is already gone, so repeated close
					// messages do no work.
					if (mView.findViewById(R.id.linearLayout_Search_loading).getVisibility() != View.GONE) {
						mView.findViewById(R.id.linearLayout_Search_loading).setVisibility(View.GONE);
						ImageView progressDialogImageView2 = (ImageView)mView.findViewById(R.id.imageView_Search_loading);
						progressDialogImageView2.clearAnimation();
					}
					break;
				// Second stage of map setup, posted by onReady: it loads the map starting near the
				// latest known location.
				case MSG_DO_MAP_INITIAL:
					initMap(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
					break;
				// Runs once the map has loaded; the current-location buttons stay disabled from
				// initView until now. Order matters: isMapReady and the togo and car markers come
				// first, then the current-location marker is created and the camera moved to it.
				// Only after that can a rotate mode restored from the arguments reopen, because
				// both rotate modes need those markers.
				case MSG_ON_MAP_INITIAL:
					setMapOptions(mEZMap.getSupportedMapTypes());
					mCurrentLocationBtn.setEnabled(true);
					mCurrentLocaionImpresission.setEnabled(true);
					isMapReady = true;
					checkTogo(mEWhereService);
					checkMyCar(mEWhereService, false);
					if (hasTogo()) {
						mImageButtonTogoNormal.setVisibility(View.VISIBLE);
					}
					if (mEWhereService != null) {
						sLog.d("into setCurrentLocation MSG_ON_MAP_INITIAL setCurrentLocationMarker()");
						setCurrentLocationMarker(mCurrentLocationManager.getLatestKnownLocation(mEWhereService));
						// mCurrentLocationMarker was just created by setCurrentLocationMarker, so
						// it is not null here.
						mEZMap.moveToWithHighestPriority(mCurrentLocationMarker.getPosition(), mEZMap.getCurrentZoom());
					}
					if (mRotateStatus.isFindMyCarRotateMode() && null != mMyCarMarker) {
						openFindMyCarRotateMode(mCurrentLocationMarker, mMyCarMarker);
					} else if (mRotateStatus.isTogoRotateMode() && null != mTogoMarker) {
						openTogoRotateMode(mCurrentLocationMarker, mTogoMarker);
					}
					if (null != mEWhereService) {
						// These checks compare against the last-seen togo and car state to decide
						// whether to show the "changed on another device" dialogs.
						checkIsShowTogoUpdatedDialog(mEWhereService.getTogo());
					}
					if (null != mEWhereService) {
						checkIsShowMyCarUpdatedDialog(getMyCarLocation());
					}
					break;
				case MSG_DO_SEARCH:
					sLog.d("into ExploreFragment MSG_DO_SEARCH, isLockSearchList=[" + isLockSearchList + "]");
					// Ignored while the list is locked, so a search queued just before the user
					// leaves search mode has no effect.
					if(!isLockSearchList) {
						String query = bundle.getString("address");
						if (query != null) {
							sLog.d("into searchTest query != null");
							// A blank or whitespace-only keyword is answered locally: the spinner
							// closes, the list empties and the no-result view shows, with no
							// network call. A null keyword skips this check and goes on to the
							// search.
							if (TextUtils.isEmpty(query.trim())) {
								mHandler.obtainMessage(MessageWhat.MSG_CLOSE_PROGRESS_DIALOG.ordinal()).sendToTarget();
								searchResultMapList.clear();
								listAdapter.setData(null);
								searchResultListView.setVisibility(View.VISIBLE);
								mLinearLayoutNoResult.setVisibility(View.VISIBLE);
								break;
							}
						} else {
							sLog.d("into searchTest query == null");
						}
						if (getMyParent().getKeywordPlace() != null) {
							mExploreTopBarManager.enableTextWatcher(true);
						}
						// Results are biased toward the current map center, passed as lat and lng.
						EZLatLng point = mEZMap.getCenterPosition();
						asyncSearchPlaceByGoogle(mActivity, query, point.lat, point.lng);
					}
					break;
				case MSG_ON_SEARCH_RESULT:
					// setSearching(true) reapplies the search-mode UI before the list is filled.
					// An empty or missing data string becomes an empty array, which brings up the
					// no-result view. Data that does not parse is logged and leaves the list
					// unchanged.
					if (!isLockSearchList) {
						setSearching(true);
						mHandler.obtainMessage(MessageWhat.MSG_CLOSE_PROGRESS_DIALOG.ordinal()).sendToTarget();
						String data = bundle.getString("data");
						try {
							JSONArray json = new JSONArray();
							if (!ToolUtils.isEmpty(data)) {
								json = new JSONArray(data);
							}
							searchResultMapList.clear();
							listAdapter.setData(json);
							searchResultListView.setVisibility(View.VISIBLE);
							if (json.length() == 0) {
								mLinearLayoutNoResult.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				// lat and lng arrive as decimal strings; moveToTogo writes them with
				// String.valueOf. A missing key makes parseDouble throw.
				case MSG_DO_MOVE_TO_LOCATION:
					sLog.d("MSG_DO_MOVE_TO_LOCATION bundle >>>  "+bundle);
					moveToMarkerWithZoom(new EZLatLng(Double.parseDouble(bundle.getString("lat")),
							Double.parseDouble(bundle.getString("lng"))));
					break;
				// Shows the spinner, remembers arg1, then reverse-geocodes the map center. The
				// listener packs lat, lng and address into a JSON string and posts
				// MSG_ON_GET_LOCATION_RESULT, so the result is handled back in this handler.
				case MSG_DO_GET_LOCATION:
					Message messageOpenProgressDialog = mHandler.obtainMessage(MessageWhat.MSG_OPEN_PROGRESS_DIALOG.ordinal());
					Bundle b = new Bundle();
					b.putString("message", mActivity.getString(R.string.searching));
					messageOpenProgressDialog.setData(b);
					messageOpenProgressDialog.sendToTarget();
					jsMessageArg1 = msg.arg1;
					mEZMap.getAddressByLocation(mEZMap.getCenterPosition(), new EZMap.OnGetAddressByLocationListener() {
						@Override
						public void onGetAddressByLocation(EZLatLng latLng, String name, String address) {
							try {
								JSONObject result = new JSONObject();
								result.put("lat", latLng.lat);
								result.put("lng", latLng.lng);
								result.put("address", address);
								Message msg = mHandler.obtainMessage(MessageWhat.MSG_ON_GET_LOCATION_RESULT.ordinal());
								Bundle b = new Bundle();
								b.putString("data", result.toString());
								msg.setData(b);
								msg.sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;
				// The place name comes from the search box, falling back to the geocoded address.
				// lat and lng are read back with getString, so AddPlaceActivity receives them as
				// strings. A result without "lat" opens nothing.
				case MSG_ON_GET_LOCATION_RESULT:
					mHandler.obtainMessage(MessageWhat.MSG_CLOSE_PROGRESS_DIALOG.ordinal()).sendToTarget();
					String placeData = bundle.getString("data");
					try {
						JSONObject place = new JSONObject(placeData);
						if (place.has("lat")) {
							switch (MessageArg1s[jsMessageArg1]) {
							case MSG_ADD_PLACE:
								Intent intent = new Intent(mActivity, AddPlaceActivity.class);
								intent.putExtra("addplaceactivity_is_show_mobile_navi_btn", true);
								intent.putExtra("caller_class_name", EWhereActivity.class.getName());
								String name = mExploreTopBarManager.getSearchText();
								if (TextUtils.isEmpty(name)) {
									name = place.getString("address");
								}
								intent.putExtra("search", name);
								intent.putExtra("address", place.getString("address"));
								intent.putExtra("lat", place.getString("lat"));
								intent.putExtra("lng", place.getString("lng"));
								if (getMyParent().getKeywordPlace() != null) {
									intent.putExtra("keywordPlace", new JSONParcelable(getMyParent().getKeywordPlace()));
								}
								startActivity(intent);
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case MSG_DO_MOVE_TO_MYCAR:
					sLog.d("MSG_DO_MOVE_TO_MYCAR bundle >>>  "+bundle);
					// Made final so the camera listener can read it. The parking-point hint check
					// runs only when the move finishes, not when it is cancelled.
					final boolean isOpenHint = bundle.getBoolean("isOpenHint");
					mEZMap.moveTo(
							new EZLatLng(Double.parseDouble(bundle.getString("lat")),
									Double.parseDouble(bundle.getString("lng"))),
									new EZMap.CancelableListener() {
										@Override
										public void onFinish() {
											if (isOpenHint) {
												checkParkingPointShow(mEWhereService);
											}
										}

										@Override
										public void onCancel() {
										}
									});
					break;
				default:
					break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sLog.d("onCreate()");
		// The host activity is captured here and used later by listeners and handler code.
		mActivity = getActivity();
		mOtherDeviceChangeInfoDialogManager = new OtherDeviceChangeInfoDialogManager(mActivity);
	}

	private void alertDialogLocationSetting() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_location_setting, null);
		final Dialog dialog = new Dialog(getActivity(), R.style.borderless_dialog);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		view.findViewById(R.id.button_dialogDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});
		view.findViewById(R.id.button_dialogCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * initLatLng only seeds the current-location marker. The camera starts at mLastPosition when
	 * an earlier session left one, otherwise at the latest known location.
	 */
	public void initMap(final EZLatLng initLatLng) {
		sLog.d("initMap", initLatLng);

		EZLatLng ezLatLngCurrentLocation;
		if (mLastPosition != null) {
			ezLatLngCurrentLocation = mLastPosition;
		} else {
			ezLatLngCurrentLocation = mCurrentLocationManager.getLatestKnownLocation(mEWhereService);
		}

		EZMapManager.load(getActivity(), R.id.linearLayout_map, new EZMapManager.OnMapLoadedListener() {
			public void onMapLoaded(EZMap ezmap) {
				sLog.d("onMapLoaded");
				mEZMap = ezmap;
				// Queues the map-ready stage; the listeners and the initial marker are set later
				// in this same callback.
				mHandler.obtainMessage(MessageWhat.MSG_ON_MAP_INITIAL.ordinal()).sendToTarget();
				mEZMap.registerCompassListener(mCompassListener);

				mEZMap.setListener(new EZMap.Listener() {
					@Override
					public void onPositionChanged(EZLatLng latLng) {
						sLog.d("onPositionChanged", latLng);
						// While editing, each camera stop is reverse-geocoded and the info window
						// refilled on the UI thread. The mode is checked again inside run because
						// editing may have ended while the lookup was running. Outside editing,
						// the center is stored as the service's find-my-car location record.
						if (mExploreTopBarManager.getTopBarAction() == TopBarAction.EDITING) {
							mEZMap.getAddressByLocation(latLng, new EZMap.OnGetAddressByLocationListener() {
								@Override
								public void onGetAddressByLocation(final EZLatLng latLng, final String name, final String address) {
									try {
										if (!isDetached()) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													try {
														if (mExploreTopBarManager.getTopBarAction() == TopBarAction.EDITING) {
															setInfoWindow(latLng.lat, latLng.lng, name, address);
															getTracker().send(new HitBuilders.EventBuilder()
																	.setCategory("map")
																	.setAction("long-press")
																	.build());
														}
													} catch(Exception e) {
														e.printStackTrace();
													}
												}
											});
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else {
							mEWhereService.setFindMyCarLocationRecord(latLng);
						}
						// Every camera stop updates mLastPosition, which initMap and
						// changeMapPadding later use.
						mLastPosition = latLng;
					}

					@Override
					public boolean onMarkerClick(EZMarker marker) {
						sLog.d("onMarkerClick", mMyCarMarker, marker);
						// Marker taps are matched by reference. The car marker opens the car info
						// screen unless car rotate mode is on. The search marker centers and shows
						// its window. The destination marker centers on the destination unless
						// destination rotate mode is on, and then shows the search marker's window
						// again.
						if (mMyCarMarker == marker) {
							if (!mRotateStatus.isFindMyCarRotateMode()) {
								moveToFindMyCar();
							}
						} else if (mSearchItemMarker != null && mSearchItemMarker == marker) {
							mEZMap.moveTo(mSearchItemMarker.getPosition());
							mSearchItemMarker.showInfoWindow();
						} else if (mTogoMarker != null && mTogoMarker == marker) {
							if (!getRotateStatus().isTogoRotateMode()) {
								moveToTogo();
							}

							if (null != mSearchItemMarker) {
								mSearchItemMarker.showInfoWindow();
							}
						}
						return true;
					}

					@Override
					public void onMapClick(EZLatLng point) {
						sLog.d("onMapClick", point);

						// A map tap brings back the search marker's window, except while editing,
						// when the floating info window is used instead.
						if (mSearchItemMarker != null && mExploreTopBarManager.getTopBarAction() != TopBarAction.EDITING) {
							mSearchItemMarker.showInfoWindow();
						}
					}

					@Override
					public void onMapLongClick(EZLatLng point) {
						sLog.d("onMapLongClick", point);
						// A long press always enters editing. In normal mode the camera moves to
						// the point; in a rotate mode that mode closes and rotates toward the
						// point. The info window starts empty, so setInfoWindow hides it until
						// onPositionChanged fills it.
						if (mRotateStatus.isNormalMode()) {
							mEZMap.moveTo(point);
						} else if (mRotateStatus.isFindMyCarRotateMode()) {
							closeFindMyCarRotateMode(true, point);
						} else if (mRotateStatus.isTogoRotateMode()) {
							closeTogoRotateMode(true, point);
						}

						setInfoWindow(point.lat, point.lng, "", "");
						setEditing(true);
					}

					@Override
					public void onInfoWindowClick(EZMarker marker) {
						// Opens AddPlaceActivity for the chosen search result. searchItem is set
						// by the list item click that also creates the search marker.
						sLog.d("onInfoWindowClick", marker, searchItem);
						Intent intent = new Intent(mActivity, AddPlaceActivity.class);
						intent.putExtra("addplaceactivity_is_show_mobile_navi_btn", true);
						intent.putExtra("caller_class_name", EWhereActivity.class.getName());
						String name = infoWindowName;
						if (TextUtils.isEmpty(name)) {
							name = infoWindowAddress;
						}
						intent.putExtra("search", searchItem.optString("name"));
						intent.putExtra("address", searchItem.optString("address"));
						intent.putExtra("lat", searchItem.optString("lat"));
						intent.putExtra("lng", searchItem.optString("lng"));
						if (getMyParent().getKeywordPlace() != null) {
							intent.putExtra("keywordPlace", new JSONParcelable(getMyParent().getKeywordPlace()));
						}
						startActivity(intent);
					}
				});

				// A null initial location leaves the marker to be created in MSG_ON_MAP_INITIAL.
				if (initLatLng != null) {
					setCurrentLocationMarker(initLatLng);
				}
			}
		}, ezLatLngCurrentLocation);
	}

	private EZLatLng getCenterPointLocation(EZLatLng initLatLng){
		EZLatLng ezLatLng = null;
		EZLatLng notificationEZLatLng = checkEnterFromMyCarNotification();
		if (notificationEZLatLng != null) {
			ezLatLng = notificationEZLatLng;
			sLog.d("into ExlporeFragment instructionAllVisible 01");
			instructionAllVisible();
		} else if (checkInstructionAllShow()) {
			MyCarLocation loc = getMyCarLocation();
			ezLatLng = new EZLatLng(loc.mLat, loc.mLng);
			if (!getEditParkingPointHintStatus()) {
				sLog.d("into ExlporeFragment instructionAllVisible 02");
				instructionAllVisible();
			}
		} else if (isUseOrginEnterMyCarLatlng) {
			ezLatLng = mEWhereService.getFindMyCarLocationRecord();
			if (ezLatLng == null) {
				ezLatLng = initLatLng;
			}
			isUseOrginEnterMyCarLatlng = false;
		} else if (mLastPosition != null) {
			ezLatLng = mLastPosition;
		} else {
			ezLatLng = initLatLng;
		}
		return ezLatLng;
	}

	/**
	 * Exactly three supported types selects the layout with standard, hybrid and satellite
	 * toggles. Any other count selects the long layout, which offers standard and satellite; for
	 * example, two types gives the long layout.
	 */
	protected void setMapOptions(List<EZMap.MapType> supportedMapTypes) {
		isEZMapSupportHybirdMapType = supportedMapTypes.size() == 3;
		if (isEZMapSupportHybirdMapType) {
			mLinearLayoutMapOptionNormal.setVisibility(View.VISIBLE);
			mLinearLayoutMapOptionLong.setVisibility(View.GONE);
		} else {
			mLinearLayoutMapOptionLong.setVisibility(View.VISIBLE);
			mLinearLayoutMapOptionNormal.setVisibility(View.GONE);
		}
	}

	/**
	 * The marker is replaced, not moved: the old one is removed first, so at most one
	 * current-location marker exists. PRECISE status gets the fix icon; any other status gets the
	 * gray arrow. In rotate mode the rotate center and line are redrawn to follow the new marker.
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

		if (mEZMap.isRotateMode()) {
			resetCurrentLocationToCenter();
		}
	}

	public void removeSearchItemMarker() {
		if (mSearchItemMarker != null) {
			mSearchItemMarker.remove();
			mSearchItemMarker = null;
		}
		updateClearSearchItemView();
	}

	/**
	 * The clear-place button shows only while a search marker exists and the list is hidden. The
	 * clear-text button shows only while the list is shown and the search box has text.
	 */
	private void updateClearSearchItemView() {
		if (mSearchItemMarker != null && !searchResultListView.isShown()) {
			mExploreTopBarManager.setImageButtonClear(true);
		} else {
			mExploreTopBarManager.setImageButtonClear(false);
		}

		if (searchResultListView.isShown() && !TextUtils.isEmpty(mExploreTopBarManager.getSearchText())) {
			mExploreTopBarManager.setImageButtonSearchClear(true);
		} else {
			mExploreTopBarManager.setImageButtonSearchClear(false);
		}
	}

	/**
	 * Replaces any previous search marker, inflates an info window with the result's name and
	 * address, shows it and centers the camera. A missing lat or lng becomes NaN through
	 * optDouble.
	 */
	protected void setSearchItemMarker(JSONObject obj) {
		removeSearchItemMarker();

		double lat = obj.optDouble("lat");
		double lng = obj.optDouble("lng");
		EZLatLng latLng = new EZLatLng(lat, lng);
		EZMarker marker = mEZMap.addMarker(latLng, R.drawable.icon_pin);
		mSearchItemMarker = marker;

		View view = mLayoutInflater.inflate(R.layout.location_infowindow, null);
		TextView nameTextView = (TextView) view.findViewById(R.id.textView_locationTooltipName);
		TextView addressTextView = (TextView) view.findViewById(R.id.textView_locationTooltipAddress);
		nameTextView.setText(obj.optString("name"));
		addressTextView.setText(obj.optString("address"));
		mEZMap.setInfoWindowView(view);
		marker.showInfoWindow();
		mEZMap.moveTo(latLng);
		updateClearSearchItemView();
	}

	public void removeTogoMarker() {
		if (mTogoMarker != null) {
			mTogoMarker.remove();
			mTogoMarker = null;
		}
	}

	/**
	 * Removes the old destination marker first, so only one exists at a time.
	 */
	protected void setTogoMarker(double lat, double lng) {
		removeTogoMarker();

		final EZLatLng latLng = new EZLatLng(lat, lng);
		EZMarker marker = mEZMap.addMarker(latLng, R.drawable.graphicsimg_map_togo);
		mTogoMarker = marker;
	}

	/**
	 * Editing shows the center pin and hides the search marker's window. Leaving editing hides the
	 * pin and the floating info window and restores the search marker's window.
	 */
	public void setEditing(boolean flag) {
		mExploreTopBarManager.setEditing(flag);
		if (flag) {
			mView.findViewById(R.id.imageView_pin).setVisibility(View.VISIBLE);
			if (mSearchItemMarker != null) {
				mSearchItemMarker.hideInfoWindow();
			}
		} else {
			mView.findViewById(R.id.imageView_pin).setVisibility(View.GONE);
			mView.findViewById(R.id.layout_infoWindow).setVisibility(View.GONE);
			if (mSearchItemMarker != null) {
				mSearchItemMarker.showInfoWindow();
			}
		}
	}

	/**
	 * The window is hidden when both name and address are empty, as right after a long press, and
	 * shown as soon as either has text.
	 */
	public void setInfoWindow(double lat, double lng, String name, String address) {
		infoWindowLat = lat;
		infoWindowLng = lng;
		infoWindowName = name;
		infoWindowAddress = address;
		((TextView)mView.findViewById(R.id.textView_locationTooltipName)).setText(infoWindowName);
		((TextView)mView.findViewById(R.id.textView_locationTooltipAddress)).setText(infoWindowAddress);
		boolean noInfo = TextUtils.isEmpty(infoWindowName) && TextUtils.isEmpty(infoWindowAddress);
		mView.findViewById(R.id.layout_infoWindow).setVisibility(noInfo ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reloads togo from the service. A nonzero "togo" long in the arguments marks a new
	 * destination, which becomes setTogoView's isMoveTo; "isExpand" defaults to true. Missing
	 * arguments leave isNew false and isExpand true. A status of exactly "togo" also triggers
	 * sendTogoViaLan.
	 */
	protected void checkTogo(EWhereService service) {
		if (service != null) {
			togo = service.getTogo();
			sLog.d("checkTogo", togo);
			sLog.d("into InvisibleActivityTest checkTogo togo=[" + togo + "]");
			if (hasTogo()) {
				boolean isNew = false;
				boolean isExpand = true;
				try {
					isNew = getArguments().getLong("togo", 0) != 0;
					sLog.d("into InvisibleActivityTest checkTogo togoSerial=[" + getArguments().getLong("togo", 0) + "] isNew=[" + isNew + "]");
					isExpand = getArguments().getBoolean("isExpand",true);
					sLog.d("into InvisibleActivityTest checkTogo isExpand=[" + isExpand + "]");
				} catch (Exception e) {
				}
				try {
					if("togo".equals(togo.getJSONObject("togo").getString("status"))){
						service.sendTogoViaLan(togo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					setTogoView(isNew, isExpand);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				sLog.d("into InvisibleActivityTest checkTogo No togo");
			}
		}
	}

	/**
	 * Compass readings turn the current-location marker only outside rotate mode.
	 */
	private CompassListener mCompassListener = new CompassListener() {

		@Override
		public void onSensorChanged(float northDegree) {
			if(!isRotateMode()) {
				rotateMarkerCompass(northDegree);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			sLog.d("into MainActivity mUICompassListener onAccuracyChanged");

		}
	};

	/**
	 * Reads the unread received-share count and passes it to the activity. The red indicator shows
	 * only when count > 0 and isShow is true, and is updated only while the search list is locked.
	 * For example, 3 unread with isShow true shows it, and 0 hides it.
	 */
	public void showRedDot(boolean isShow) {
		if (mEWhereService != null) {
			int count = mEWhereService.getDBStoreManager().getEWhereStore().getReceivedsUnreadCount();
			getMyParent().setShareCount(count);
			if (isLockSearchList) {
				mExploreTopBarManager.setImageViewRedIndicator((count > 0 && isShow) ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		mView = inflater.inflate(R.layout.fragment_explore, container, false);

		// Order matters: initView must bind the views before initViewEvent attaches listeners and
		// before initCurrentLocationManager hands the dialog views to the manager.
		mExploreInstructionView = new ExploreInstructionView(this);
		mExploreInstructionView.setViews(mView.findViewById(R.id.relativeLayout_instructionPageAll),
				mView.findViewById(R.id.relativeLayout_instructionPageCarInfo),
				mView.findViewById(R.id.relativeLayout_instructionEditCarInfo));

		initView(mView);
		initListView(mView);

		initViewEvent();

		initCurrentLocationManager(mActivity);

		getMyParent().setActivityOnKeyDownCallback(this);

		// The UI callback is only built here; onResume registers it with the service.
		mUICallback = createUICallback();

		return mView;
	}

	/**
	 * Builds the location manager with the four current-location views that ChangeIconView
	 * switches between. It then attaches both callbacks and the dialog and status-bar views the
	 * manager toggles.
	 */
	private void initCurrentLocationManager(Activity activity) {
		CurrentLocationManager.Builder builder = new CurrentLocationManager.Builder();
		builder.setActivity(activity);
		builder.setCurrentLocationChangeIconView(
				createCurrentLocationChangeIconView(mCurrentLocationBtn, mLayoutCurrentLocaionLocating, mCurrentLocaionImpresission, mCurrentLocationLocatingLoading));
		mCurrentLocationManager = builder.build();
		mCurrentLocationManager.setCurrentLocationManagerCallback(mCurrentLocationManagerCallback);
		mCurrentLocationManager.setUIPositioningStatusDetectorCallback(mUIPositioningStatusDetectorCallback);
		mCurrentLocationManager.setGpsDialogView(mRelativeLayoutGpsSettingDialog);
		mCurrentLocationManager.setNetWorkDialogView(mRelativeLayoutNetworkSettingDialog);
		mCurrentLocationManager.setLocatingStatusBarView(mRelativeLayoutLocatingBottomStatusBar);
		mCurrentLocationManager.setReLocatingDialogView(mRelativeLayoutNoPrecissionLocatingDialog);
	}

	private ChangeIconView createCurrentLocationChangeIconView(View preciseView, View locatingView, View impreciseView, View animationView) {
		mCurrentLocationChangeIconView = new ChangeIconView(mActivity, preciseView, locatingView, impreciseView, animationView, R.anim.animation_togo_waiting);
		return mCurrentLocationChangeIconView;
	}

	/**
	 * Locating starts only when the GPS check passes.
	 */
	private void doCheckGpsOrStartLocating(final EWhereService service) {
		if (mCurrentLocationManager.checkGpsStatus(service)) {
			mCurrentLocationManager.startLocating();
		}
	}

	private UICallback createUICallback() {
		UICallback callback = new UICallback() {
			@Override
			public void onReady(final EWhereService service) {
				// First stage once the service is available. It stores the service, wires the
				// location buttons, shows or hides the tutorial, restores rotate mode from the
				// arguments, resyncs togo for the share-location caller, shows any find-my-car
				// event toast and sets the car buttons. Only then is MSG_DO_MAP_INITIAL posted,
				// because map setup reads mEWhereService.
				sLog.w("onReady ==>" + service);
				mEWhereService = service;
				initViewEventWithService(service);
				setData(service);
				getRotateStatusByArguments();
				checkIsRefreshTogoFromEZTalk(service);
				checkFindMyCarEvent();
				checkParkingOrEditButton(service);

				if (!getMyParent().isUsertagEmpty(service)) {
					getMyParent().clearUsertagFilter(service);
				}

				mHandler.obtainMessage(MessageWhat.MSG_DO_MAP_INITIAL.ordinal()).sendToTarget();

				showRedDot(true);
			}

			@Override
			public void onTogoFetch(JSONObject obj) {
				sLog.d("into DeviceTest onTogoFetch==>" + obj);
				// Ignored until the map is ready, and after detach. With a destination, the panel
				// is refreshed without moving the camera, and an active destination rotate mode
				// closes toward the destination. Without one, the panel and button padding are
				// reset and that mode closes toward the current location.
				if (!isMapReady || isDetached()) return;
				togo = obj;
				checkIsShowTogoUpdatedDialog(obj);
				if (hasTogo()) {
					try {
						setTogoView(false);
						mImageButtonTogoChecked.setVisibility(View.GONE);
						mImageButtonTogoNormal.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (mRotateStatus.isTogoRotateMode()) {
						closeTogoRotateMode(true, mTogoMarker.getPosition());
					}
				} else {
					hideTogo();
					adjustMapBtReverseTogoHeight();
					if (mRotateStatus.isTogoRotateMode()) {
						closeTogoRotateMode(true, mCurrentLocationMarker.getPosition());
					}
					mImageButtonTogoNormal.setVisibility(View.GONE);
					mImageButtonTogoChecked.setVisibility(View.GONE);
				}
			}

			@Override
			public void onCompletedTogo(JSONObject obj) {
				sLog.d("into DeviceTest onCompletedTogo==>" + obj);
				// togo is stored even when the map is not ready, so the next MSG_ON_MAP_INITIAL
				// sees it.
				togo = obj;
				if (isMapReady && hasTogo()&& !isDetached()) {
					sLog.d("into DeviceTest onCompletedTogo hasTogo, isMapReady=[" + isMapReady + "],hasTogo()=[" + hasTogo() + "],isDetached=[" + isDetached() + "]");
					checkIsShowTogoUpdatedDialog(obj);
					try {
						setTogoView(false);
						mImageButtonTogoNormal.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					sLog.d("into DeviceTest onCompletedTogo noTogo, isMapReady=[" + isMapReady + "],hasTogo()=[" + hasTogo() + "],isDetached=[" + isDetached() + "]");
				}
			}

			@Override
			public void onReceivedPlaceShare(long placeShareSid) {
				sLog.d("收到使用者分享了景點，顯示紅點");
				showRedDot(true);
				getMyParent().showShareCount();
			}

			@Override
			public void onCompletedShares() {
				sLog.d("收到同步已分享景點完成，顯示紅點");
				showRedDot(true);
				getMyParent().showShareCount();
			}

			@Override
			public void onCompletedMyCarSyn() {
				sLog.d("收到同步MyCarSync完成");
				if (null != mEWhereService) {
					checkIsShowMyCarUpdatedDialog(getMyCarLocation());
				}
			}

			@Override
			public void onMyCarAvnSet() {
				sLog.d("收到onMyCarAvnSet");
				if (null != mEWhereService) {
					checkIsShowMyCarUpdatedDialog(getMyCarLocation());
				}
			}

			@Override
			public void onMyCarMobileSet() {
				sLog.d("收到onMyCarMobileSet");
				if (null != mEWhereService) {
					checkIsShowMyCarUpdatedDialog(getMyCarLocation());
				}
			}
		};
		callback.setParent(getActivity());
		return callback;
	}

	/**
	 * Both location buttons zoom to the current-location marker and start locating when GPS
	 * allows; the first one also sends an analytics event. The marker exists by then, because the
	 * buttons stay disabled until MSG_ON_MAP_INITIAL.
	 */
	private void initViewEventWithService(final EWhereService service) {
		mCurrentLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToMarkerWithZoom(mCurrentLocationMarker.getPosition());
				doCheckGpsOrStartLocating(service);
				getTracker().send(new HitBuilders.EventBuilder()
						.setCategory("map")
						.setAction("current-location")
						.build());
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
	 * The dialog shows only when the manager reports a change and the user has not opted out. The
	 * current togo is recorded every time, so the next check compares against it.
	 */
	private void checkIsShowTogoUpdatedDialog(JSONObject obj) {
		if (mOtherDeviceChangeInfoDialogManager.checkIsTogoChanged(obj)) {
			if (!mOtherDeviceChangeInfoDialogManager.isNotShowTogoNotice()) {
				showView(mRelativeLayoutTogoUpdatedDialog);
			}
		}
		mOtherDeviceChangeInfoDialogManager.setCurrentTogo(obj);
	}

	/**
	 * On a change, a location set from "mobile" shows the mobile dialog and redraws the marker
	 * with rotate mode closed. Otherwise status "acc_off" shows the car-device dialog and does the
	 * same, while status "move" only redraws. The mobile check comes first, so a mobile-set
	 * "acc_off" location shows the mobile dialog.
	 */
	private void checkIsShowMyCarUpdatedDialog(MyCarLocation mycarLocation) {
		if (mOtherDeviceChangeInfoDialogManager.checkIsMyCarChanged(mycarLocation)) {
			if (mycarLocation.getSetFrom().equals("mobile")) {
				if (!mOtherDeviceChangeInfoDialogManager.isNotShowMyCarMobileNotice()) {
					showView(mRelativeLayoutFindmycarUpdatedDialogMobile);
				}
				checkMyCar(mEWhereService, true);
			} else if (mycarLocation.getStatus().equals("acc_off")) {
				if (!mOtherDeviceChangeInfoDialogManager.isNotShowMyCarAVNNotice()) {
					showView(mRelativeLayoutFindmycarUpdatedDialogAvn);
				}
				checkMyCar(mEWhereService, true);
			} else if (mycarLocation.getStatus().equals("move")) {
				checkMyCar(mEWhereService, false);
			}
		}
		mOtherDeviceChangeInfoDialogManager.setCurrentMyCarLocation(mycarLocation);
	}

	@Override
	public void onResume() {
		super.onResume();
		sLog.d("onResume()");
		getMyParent().setActivityOnKeyDownCallback(this);
		// The key and service callbacks are registered again, and isMapReady is cleared because
		// onPause unloaded the map. It turns true again only after onReady leads to
		// MSG_ON_MAP_INITIAL.
		mCurrentLocationManager.onResume();
		EWhereService.setCallback(mUICallback);
		isMapReady = false;
	}

	@Override
	public void onPause() {
		sLog.i("onPause()");

		sLog.d("unload", mEZMap);
		// Rotate mode is closed and the compass listener removed before the map is unloaded, so no
		// compass update reaches a released map.
		if (mEZMap != null) {
			mEZMap.unRegisterCompassListener();
			if (mEZMap.isRotateMode()) {
				mEZMap.closeRotateMode();
			}
			EZMapManager.unload(getActivity(), mEZMap);
		}

		// Any failure here, including a null service before onReady, is ignored so the rest of
		// onPause still runs.
		try {
			mEWhereService.getEWhereEWMPP().cancel();
		} catch (Exception e) {
		}

		if (getMyParent() != null) {
			getMyParent().setActivityOnKeyDownCallback(null);
		}
		mCurrentLocationManager.onPause();

		// With the service callback cleared, togo and share events are not delivered while paused.
		EWhereService.setCallback(null);
		isMapReady = false;
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		sLog.d("onDestroyView()");
		// Clearing the saved center means the next view starts from the latest known fix instead.
		mCurrentLocationManager.onDestroy();
		mLastPosition = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The dialog is dismissed on stop and the reference dropped.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		sLog.d("onStop()");
	}

	private void setData(final EWhereService service) {// Home page setting change instruction
			sLog.d("into Instruction Test setData ");
			// The tutorial overlay stays up until it is tapped. The tap hides it and stores the
			// closed flag in the service, so later onReady calls keep it hidden.
			if (!service.isMainInstructionClosed()) {
				sLog.d("into Instruction Test setData isMainInstructionClosed = false");
				showMainInstruction();
			} else {
				sLog.d("into Instruction Test setData isMainInstructionClosed = true");
				hideMainInstruction();
			}

		mRelativeLayoutInstructionMainTuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sLog.d("into Instruction Test setData mRelativeLayoutInstructionMainTuto onClick");
				hideMainInstruction();
				service.setMainInstructionClosed(true);
			}
		});
	}

	private void hideMainInstruction() {
		sLog.d("into Instruction Test setData mRelativeLayoutInstructionMainTuto hide");
		mRelativeLayoutInstructionMainTuto.setVisibility(View.GONE);
	}

	private void showMainInstruction() {
		sLog.d("into Instruction Test setData mRelativeLayoutInstructionMainTuto show");
		mRelativeLayoutInstructionMainTuto.setVisibility(View.VISIBLE);
	}

	public void initView(View view) {
		mCurrentLocationBtn = (ImageButton) view.findViewById(R.id.imageButton_currentLocaion);
		// Both location buttons start disabled and are enabled in MSG_ON_MAP_INITIAL, once the map
		// and marker exist.
		mCurrentLocationBtn.setEnabled(false);
		mCurrentLocaionImpresission = (ImageButton) view.findViewById(R.id.imageButton_currentLocaion_impresission);
		mCurrentLocaionImpresission.setEnabled(false);
		mLayoutCurrentLocaionLocating = view.findViewById(R.id.layout_currentLocaion_locating);
		mCurrentLocationLocating = (ImageButton) view.findViewById(R.id.imageButton_currentLocaion_locating);
		mCurrentLocationLocatingLoading = view.findViewById(R.id.imageView_loading);
		mRelativeLayoutGpsSettingDialog = view.findViewById(R.id.relativeLayout_gps_setting_dialog);
		mRelativeLayoutNetworkSettingDialog = view.findViewById(R.id.relativeLayout_network_setting_dialog);
		mRelativeLayoutNoPrecissionLocatingDialog = view.findViewById(R.id.relativeLayout_no_precission_locating_dialog);
		mRelativeLayoutLocatingBottomStatusBar = view.findViewById(R.id.relativeLayout_locating_bottom_status_bar);
		mRelativeLayoutFindmycarUpdatedDialogMobile = view.findViewById(R.id.relativeLayout_findmycar_updated_dialog_mobile);
		mRelativeLayoutFindmycarUpdatedDialogAvn = view.findViewById(R.id.relativeLayout_findmycar_updated_dialog_avn);
		mRelativeLayoutTogoUpdatedDialog = view.findViewById(R.id.relativeLayout_togo_updated_dialog);
		mCheckBoxFindMyCarUpdatedDialogMobile = (CheckBox)mRelativeLayoutFindmycarUpdatedDialogMobile.findViewById(R.id.button_segmentButtonRight);
		mCheckBoxFindMyCarUpdatedDialogAVN = (CheckBox)mRelativeLayoutFindmycarUpdatedDialogAvn.findViewById(R.id.button_segmentButtonRight);
		mCheckBoxTogoUpdatedDialog = (CheckBox)mRelativeLayoutTogoUpdatedDialog.findViewById(R.id.button_segmentButtonRight);

		mImageButtonInfoButton = (ImageButton) view.findViewById(R.id.imageButton_infoButton);

		mRelativeLayoutMapOptionSection = view.findViewById(R.id.relativeLayout_mapOptionSection);
		mLinearLayoutMapOptionSection = view.findViewById(R.id.linearLayout_mapOptionSection);
		mButtonCancelButton = (Button) view.findViewById(R.id.button_cancelButton);
		mLinearLayoutMapOptionNormal = view.findViewById(R.id.linearLayoutmapOption_normal);
		mLinearLayoutMapOptionLong = view.findViewById(R.id.linearLayoutmapOption_long);

		mMaskView = view.findViewById(R.id.linearLayout_togo_mask);
		// The empty click listener makes the mask clickable, so taps on it are consumed instead of
		// reaching the map underneath.
		mMaskView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sLog.d("mMaskView onClick");
			}
		});
		setTogoMaskVisibility(View.GONE);

		mLinearLayoutTogo = view.findViewById(R.id.linearLayout_togo);
		mLinearLayoutTogo.setVisibility(View.VISIBLE);

		final ViewGroup decorView = (ViewGroup) mActivity.getWindow().getDecorView();
		ViewTreeObserver observer = decorView.getViewTreeObserver();
		// The decor view has no height until its first layout, so GestureTogo is built in a
		// one-shot pre-draw listener. The listener removes itself first, then records the usable
		// height as decor height minus status bar height, for example 1920 − 72 = 1848 px.
		// Returning true lets the frame draw. The null check keeps an existing panel when the view
		// is created again.
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				decorView.getViewTreeObserver().removeOnPreDrawListener(this);
				sLog.d("onPreDraw mGestureTogoView  [" + mGestureTogoView + "]");
				if(mGestureTogoView == null) {
					mGestureTogoView =
							new GestureTogo(mActivity, ExploreFragment.this, mLayoutInflater, mLinearLayoutTogo);
					mGestureTogoView.recordDisplaySize(decorView.getHeight() - ToolUtils.getStatusBarHeight(mActivity));
				}
				return true;
			}
		});
		mButtonTogoCancelButton = (Button) view.findViewById(R.id.button_togoCancelButton);
		mButtonTogoOkButton = (Button) view.findViewById(R.id.button_togoOKButton);

		// The top bar reports taps and text events back through mTopBarListener.
		mExploreTopBarManager = new ExploreTopBarManager(getMyParent().getApplicationContext(), view.findViewById(R.id.relativeLayout_actionbar), mTopBarListener);
		mLinearLayoutNoResult = (LinearLayout) view.findViewById(R.id.linearLayout_NoLocation);
		mLinearLayoutInitSearch = (LinearLayout) view.findViewById(R.id.linearLayout_initSearch);

		mImageButtonCarLocation = (ImageButton) view.findViewById(R.id.imageButton_carLocation);
		mImageButtonCarLocationChecked = (ImageButton) view.findViewById(R.id.imageButton_carLocation_checked);
		mImageButtonTogoNormal = (ImageButton) view.findViewById(R.id.imageButton_togo_normal);
		mImageButtonTogoChecked = (ImageButton) view.findViewById(R.id.imageButton_togo_checked);
		mImageButtonCarLocation.setVisibility(View.VISIBLE);
		mImageButtonCarLocationChecked.setVisibility(View.GONE);
		mImageButtonTogoNormal.setVisibility(View.GONE);
		mImageButtonTogoChecked.setVisibility(View.GONE);

		mRelativeLayoutActionsheetParkOptions = view.findViewById(R.id.relativeLayout_actionsheetParkOptions);
		mLinearLayoutActionsheetLocationInfoFunction = view.findViewById(R.id.linearLayout_actionsheetLocationInfoFunction);
		mLinearLayoutActionsheetNavigationFunction = view.findViewById(R.id.linearLayout_actionsheetNavigationFunction);
		mImageViewDialogBlocking = view.findViewById(R.id.imageView_dialogBlocking);

		mRelativeLayoutMapBtnSection = view.findViewById(R.id.relativeLayout_mapBtnSection);

		mRelativeLayoutInstructionMainTuto = view.findViewById(R.id.relativeLayout_instruction_main_tuto);

		// Starts with the pin and floating info window hidden.
		setEditing(false);
	}

	private void initListView(View v) {
		listAdapter = new SearchResultListAdapter(getMyParent());
		searchResultListView = (ListView) v.findViewById(R.id.listView_searchResult);
		searchResultListView.setAdapter(listAdapter);
		searchResultListView.setVisibility(View.GONE);
		// Picking a result hides the keyboard, places its marker, locks the list and leaves search
		// mode; setSearching(false) then hides the list because it is locked.
		searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ToolUtils.hideKeyboardNotAlways(mActivity, view);
				JSONObject obj = (JSONObject)searchResultListView.getItemAtPosition(position);
				searchItem = obj;
				setSearchItemMarker(searchItem);
				mExploreTopBarManager.setPreviousKeyWord();
				isLockSearchList = true;

				setSearching(false);
			}
		});
		// Back presses delivered to the list view itself are consumed here.
		searchResultListView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					EZLog.logDGlobal("BACK catched");
					return true; // consume this event
				} else {
					return false; // allow the event to propagate to others
				}
			}
		});
		searchResultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				ToolUtils.hideKeyboardNotAlways(mActivity, view);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Confirm hides the dialog, and a checked box stores the opt-out so
	 * checkIsShowMyCarUpdatedDialog stops showing it. The blocking frame's empty listener consumes
	 * taps behind the dialog. The two methods below follow the same pattern.
	 */
	private void initFindmycarUpdatedDialogMobileViewEvent() {
		mRelativeLayoutFindmycarUpdatedDialogMobile.findViewById(R.id.button_dialogConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCheckBoxFindMyCarUpdatedDialogMobile.isChecked()) {
					mOtherDeviceChangeInfoDialogManager.setIsNotShowMyCarMobileNotice(true);
				}
				dismissView(mRelativeLayoutFindmycarUpdatedDialogMobile);
			}
		});
		mRelativeLayoutFindmycarUpdatedDialogMobile.findViewById(R.id.frameLayout_blocking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void initFindmycarUpdatedDialogAVNViewEvent() {
		mRelativeLayoutFindmycarUpdatedDialogAvn.findViewById(R.id.button_dialogConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCheckBoxFindMyCarUpdatedDialogAVN.isChecked()) {
					mOtherDeviceChangeInfoDialogManager.setIsNotShowMyCarAVNNotice(true);
				}
				dismissView(mRelativeLayoutFindmycarUpdatedDialogAvn);
			}
		});
		mRelativeLayoutFindmycarUpdatedDialogAvn.findViewById(R.id.frameLayout_blocking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void initTogoUpdatedDialogViewEvent() {
		mRelativeLayoutTogoUpdatedDialog.findViewById(R.id.button_dialogConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCheckBoxTogoUpdatedDialog.isChecked()) {
					mOtherDeviceChangeInfoDialogManager.setIsNotShowTogoNotice(true);
				}
				dismissView(mRelativeLayoutTogoUpdatedDialog);
			}
		});
		mRelativeLayoutTogoUpdatedDialog.findViewById(R.id.frameLayout_blocking).setOnClickListener(new View.OnClickListener() {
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

	private TopBarListener mTopBarListener = new TopBarListener() {

		@Override
		public void onMenu(View v) {
			sLog.d("layoutActionBar", "imageButton_menu");
			getMyParent().openMenu();
		}

		@Override
		public void onSearchBack(View v, boolean isKeyWordEmpty) {
			sLog.d("layoutActionBar", "imageButton_back");
			// Back from search hides the start hint, empties the list only when the keyword is
			// empty, locks the list and closes the spinner.
			mLinearLayoutInitSearch.setVisibility(View.GONE);
			if(isKeyWordEmpty) {
				listAdapter.setData(null);
			}

			isLockSearchList = true;
			setSearching(false);
			mHandler.obtainMessage(MessageWhat.MSG_CLOSE_PROGRESS_DIALOG.ordinal()).sendToTarget();
		}

		@Override
		public void onClearSelectedPlace(View v) {
			// Clearing the selected place empties the list, removes the search marker and leaves
			// search mode with the list locked.
			listAdapter.setData(null);
			removeSearchItemMarker();

			isLockSearchList = true;
			setSearching(false);
		}

		@Override
		public void onClearSearchText(View v) {
			listAdapter.setData(null);
		}

		@Override
		public void onEditorAction() {
			// The enter key searches the keyword the top bar saved as the previous one.
			search(mExploreTopBarManager.getPreviousKeyWord());
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			sLog.i("search onFocusChange hasFocus ["+hasFocus+"]");
			// Focus enters search mode, unless the touch came from the destination panel's title.
			// In that case focus is dropped and the title flag reset.
			if (hasFocus && mGestureTogoView != null) {
				if(!mGestureTogoView.getTitleTouch()) {
					setSearching(true);
				}else {
					mExploreTopBarManager.clearFocus();
					mGestureTogoView.setTitleTouch(false);
				}
			}
		}

		@Override
		public void onEditTouch(View v) {
			// Touching the box unlocks the list and enters search mode. A previous keyword is
			// searched again at once; otherwise the start hint shows. mGestureTogoView must
			// already exist, since this log line reads it.
			sLog.i("search onTouch, titleTouch [" + mGestureTogoView.getTitleTouch() + "]");
			isLockSearchList = false;
			setSearching(true);
			if (!mExploreTopBarManager.isPreviousKeyWordEmpty()) {
				search(mExploreTopBarManager.getPreviousKeyWord());
			} else {
				mLinearLayoutInitSearch.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onEditClick(View v) {
			sLog.i("search onClick");
		}

		@Override
		public void onEditBack(View v) {
			setEditing(false);
		}

		@Override
		public void onAfterTextChanged() {
			// Any text edit drops the activity's keywordPlace, so later AddPlaceActivity launches
			// no longer carry it.
			if(getMyParent().getKeywordPlace() != null) {
				sLog.d("setKeywordPlace null");
				getMyParent().setKeywordPlace(null);
			}
		}
	};
	/**
	 * Tracks which rotate mode is active, if any, and whether the arguments were already read.
	 * MSG_ON_MAP_INITIAL reopens whichever mode it holds.
	 */
	private RotateStatus mRotateStatus = new RotateStatus();

	private void initViewEvent() {

		initFindmycarUpdatedDialogMobileViewEvent();
		initFindmycarUpdatedDialogAVNViewEvent();
		initTogoUpdatedDialogViewEvent();

		// Empty listeners on the blocking frames consume taps behind the GPS, network and
		// relocating dialogs.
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
		// Confirm closes the dialog and opens the system settings; cancel only closes it. The
		// network dialog below works the same way.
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
		// Confirm on the relocating dialog closes it and starts a new locating attempt.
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

		// The info button opens the map-options overlay; tapping the outer section or Cancel
		// closes it.
		mImageButtonInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRelativeLayoutMapOptionSection.setVisibility(View.VISIBLE);
			}
		});
		mRelativeLayoutMapOptionSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
			}
		});
		// The empty listener consumes taps on the inner section, so only taps outside it close the
		// overlay.
		mLinearLayoutMapOptionSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mButtonCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
			}
		});

		// Each map-type toggle sets the type, then walks the sibling buttons. The pressed one
		// becomes checked and unclickable so it cannot be unchecked; the others become unchecked
		// and clickable. A child that is not a ToggleButton throws ClassCastException, which is
		// logged for that child only. Nothing happens before the map loads.
		mLinearLayoutMapOptionNormal.findViewById(R.id.toggleButton_mapOptionStandard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_NORMAL);
					final int childCount = ((ViewGroup) v.getParent()).getChildCount();
					for (int i = 0; i < childCount; i++) {
						try {
							final ToggleButton childView = (ToggleButton) ((ViewGroup) v.getParent()).getChildAt(i);
							if (v.equals(childView)) {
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
					mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
				}
			}
		});
		// Same pattern for the hybrid type, followed by an analytics event labelled hybrid.
		mLinearLayoutMapOptionNormal.findViewById(R.id.toggleButton_mapOptionHybird).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_HYBRID);
					final int childCount = ((ViewGroup) v.getParent()).getChildCount();
					for (int i = 0; i < childCount; i++) {
						try {
							final ToggleButton childView = (ToggleButton) ((ViewGroup) v.getParent()).getChildAt(i);
							if (v.equals(childView)) {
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
					mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
					getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("map")
							.setAction("type")
							.setLabel("hybrid")
							.build());

				}
			}
		});
		// Same pattern for the satellite type, with an analytics event labelled satellite.
		mLinearLayoutMapOptionNormal.findViewById(R.id.toggleButton_mapOptionSatellite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_SATELLITE);
					final int childCount = ((ViewGroup) v.getParent()).getChildCount();
					for (int i = 0; i < childCount; i++) {
						try {
							final ToggleButton childView = (ToggleButton) ((ViewGroup) v.getParent()).getChildAt(i);
							if (v.equals(childView)) {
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
					mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
					getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("map")
							.setAction("type")
							.setLabel("satellite")
							.build());
				}
			}
		});
		// The long layout's standard toggle uses the same pattern and sends an event labelled
		// standard.
		mLinearLayoutMapOptionLong.findViewById(R.id.toggleButton_mapOptionStandard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_NORMAL);
					final int childCount = ((ViewGroup) v.getParent()).getChildCount();
					for (int i = 0; i < childCount; i++) {
						try {
							final ToggleButton childView = (ToggleButton) ((ViewGroup) v.getParent()).getChildAt(i);
							if (v.equals(childView)) {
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
					mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
					getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("map")
							.setAction("type")
							.setLabel("standard")
							.build());
				}
			}
		});
		// The long layout's satellite toggle uses the same pattern.
		mLinearLayoutMapOptionLong.findViewById(R.id.toggleButton_mapOptionSatellite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEZMap != null) {
					mEZMap.setMapType(EZMap.MapType.MAP_TYPE_SATELLITE);
					final int childCount = ((ViewGroup) v.getParent()).getChildCount();
					for (int i = 0; i < childCount; i++) {
						try {
							final ToggleButton childView = (ToggleButton) ((ViewGroup) v.getParent()).getChildAt(i);
							if (v.equals(childView)) {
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
					mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
				}
			}
		});

		// Taps are ignored while the mask is visible but not fully opaque. Cancel deletes the
		// destination, drops the map-button padding and closes a destination rotate mode toward
		// the current location.
		mButtonTogoCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMaskView.isShown() && mMaskView.getAlpha() < 1) {
					return;
				}
				setTogoMaskVisibility(View.GONE);
				adjustMapBtReverseTogoHeight();
				deleteTogo(mEWhereService);
				if (mRotateStatus.isTogoRotateMode()) {
					closeTogoRotateMode(true, mCurrentLocationMarker.getPosition());
					mImageButtonTogoNormal.setVisibility(View.GONE);
				} else {
					mImageButtonTogoNormal.setVisibility(View.GONE);
					mImageButtonTogoChecked.setVisibility(View.GONE);
				}
			}
		});

		// Under the same mask guard, OK collapses the destination panel to the bottom.
		mButtonTogoOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMaskView.isShown() && mMaskView.getAlpha() < 1) {
					return;
				}
				mGestureTogoView.getPanel().moveToBottom();
			}
		});

		// Opens AddPlaceActivity for the edited point. The search text is the name, or the address
		// when the name is empty, and the coordinates are passed as strings. The host activity is
		// then finished.
		mView.findViewById(R.id.layout_infoWindow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AddPlaceActivity.class);
				intent.putExtra("addplaceactivity_is_show_mobile_navi_btn", true);

				String name = infoWindowName;
				intent.putExtra("caller_class_name", EWhereActivity.class.getName());
				if (TextUtils.isEmpty(name)) {
					name = infoWindowAddress;
				}

				intent.putExtra("search", name);
				intent.putExtra("address", infoWindowAddress);
				intent.putExtra("lat", String.valueOf(infoWindowLat));
				intent.putExtra("lng", String.valueOf(infoWindowLng));
				if (getMyParent().getKeywordPlace() != null) {
					intent.putExtra("keywordPlace", new JSONParcelable(getMyParent().getKeywordPlace()));
				}
				startActivity(intent);
				getMyParent().finish();
			}
		});

		mImageButtonCarLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToFindMyCar();
			}
		});
		mImageButtonCarLocationChecked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mMyCarMarker) {
					closeFindMyCarRotateMode(true, mMyCarMarker.getPosition());
				}
			}
		});
		// Opening destination rotate mode first closes car rotate mode without rotating, so only
		// one mode is active. Both markers must exist.
		mImageButtonTogoNormal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mTogoMarker && null != mCurrentLocationMarker) {
					if (mRotateStatus.isFindMyCarRotateMode()) {
						closeFindMyCarRotateMode(false, null);
					}
					openTogoRotateMode(mCurrentLocationMarker, mTogoMarker);
				}
			}
		});
		mImageButtonTogoChecked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != mTogoMarker) {
					closeTogoRotateMode(true, mTogoMarker.getPosition());
				}
			}
		});

		// Both action-sheet entries close the sheet first, then open the car info screen or start
		// navigation; the blocking image only closes it.
		mLinearLayoutActionsheetLocationInfoFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionSheetParkOptions(false);
				moveToFindMyCar();
			}
		});
		mLinearLayoutActionsheetNavigationFunction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionSheetParkOptions(false);
				navigation();
			}
		});
		mImageViewDialogBlocking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionSheetParkOptions(false);
			}
		});
	}

	/**
	 * These three setters write instruction flags to the car store and do nothing before the
	 * service is ready.
	 */
	public void setInsturctionAllStatus(boolean status) {
		if (mEWhereService != null) {
			mEWhereService.getFindMyCarManager().getMyCarStore().setInstructionAllStatus(status);
		}
	}

	public void setInstructionParkingPointStatus(boolean status) {
		if (mEWhereService != null) {
			mEWhereService.getFindMyCarManager().getMyCarStore().setInstructionParkingPointStatus(status);
		}
	}

	public void setInstructionEditParkingPointStatus(boolean status) {
		if (mEWhereService != null) {
			mEWhereService.getFindMyCarManager().getMyCarStore().setInstructionEditParkingPointStatus(status);
		}
	}

	/**
	 * Setting an alpha also makes the mask visible.
	 */
	public void setTogoMaskAlpha(float alpha) {
		setTogoMaskVisibility(View.VISIBLE);
		mMaskView.setAlpha(alpha);
	}

	public void setTogoMaskVisibility(int visibility) {
		mMaskView.setVisibility(visibility);
	}

	/**
	 * Reads the first place of togo.places and posts MSG_DO_MOVE_TO_LOCATION with lat and lng as
	 * strings. A null togo returns early; a malformed one is logged.
	 */
	public void moveToTogo() {
		if (togo == null) return;
		
		try {
			JSONObject place = togo.getJSONObject("togo").getJSONArray("places").getJSONObject(0);
			double lat = place.getDouble("lat");
			double lng = place.getDouble("lng");
			Message msg = mHandler.obtainMessage(MessageWhat.MSG_DO_MOVE_TO_LOCATION.ordinal());
			Bundle b = new Bundle();
			b.putString("lat", String.valueOf(lat));
			b.putString("lng", String.valueOf(lng));
			msg.setData(b);
			msg.sendToTarget();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the car info screen with no transition animation. When both the map and a car location
	 * exist, it also requires the fragment to be added.
	 */
	public void moveToFindMyCar() {
		Intent intent = new Intent(mActivity, FindMyCarLocationInfoActivity.class);
		intent.putExtra("caller_class_name", EWhereActivity.class.getName());
		MyCarLocation myCarLocation = getMyCarLocation();

		if (null != mEZMap && null != myCarLocation) {
			if (isAdded()) {
				startActivity(intent);
				mActivity.overridePendingTransition(0, 0);
			}
		} else {
			startActivity(intent);
			mActivity.overridePendingTransition(0, 0);
		}
	}

	/**
	 * Search mode locks the side menu and passes both the mode and the list lock to the top bar.
	 * List visibility follows isLockSearchList, not flag. Leaving search mode hides the no-result
	 * view and the keyboard.
	 */
	protected void setSearching(boolean flag) {
		getMyParent().lockMenu(flag);
		mExploreTopBarManager.setSearching(flag, isLockSearchList);
		searchResultListView.setVisibility(isLockSearchList ? View.GONE : View.VISIBLE);
		showRedDot(true);
		if(!flag) {
			mLinearLayoutNoResult.setVisibility(View.GONE);
			ToolUtils.hideKeyboardNotAlways(mActivity, mExploreTopBarManager.getEditTextSearch());
		}

		updateClearSearchItemView();

		// Entering search mode closes any rotate mode toward its target and hides the destination
		// panel and mask; leaving it shows the panel again. The marker of an active mode must
		// exist. Without a destination, only car rotate mode is closed.
		if (hasTogo()) {
			if (flag) {
				if(mEZMap != null) {
					if (isRotateMode() && mRotateStatus.isTogoRotateMode()) {
						closeTogoRotateMode(true, mTogoMarker.getPosition());
					}
					if (isRotateMode() && mRotateStatus.isFindMyCarRotateMode()) {
						closeFindMyCarRotateMode(true, mMyCarMarker.getPosition());
					}
				}
				if (mGestureTogoView.getPanelVisiblility() == View.VISIBLE) {
					mGestureTogoView.setPanelVisibility(View.GONE);
					setTogoMaskVisibility(View.GONE);
				}
			} else {
				if (mGestureTogoView.getPanelVisiblility() == View.GONE) {
					mGestureTogoView.setPanelVisibility(View.VISIBLE);
				}
			}
		} else {
			if (null != mEZMap) {
				if (isRotateMode() && mRotateStatus.isFindMyCarRotateMode()) {
					closeFindMyCarRotateMode(true, mMyCarMarker.getPosition());
				}
			}
		}
	}

	/**
	 * Local state is cleared after the service deletes the destination. changeMapPadding then
	 * applies zero bottom padding because the panel is hidden.
	 */
	public void deleteTogo(EWhereService service) {
		if (service != null) {
			service.deleteTogo();
			togo = null;
			hideTogo();
			changeMapPadding();
		}
	}

	/**
	 * A null togo throws inside the try and yields false, as does one without a "togo" object.
	 * Only a "togo" object containing "status" counts.
	 */
	public boolean hasTogo() {
		try {
			if (togo.getJSONObject("togo").has("status")) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public void setTogoView(boolean isMoveTo) {
		setTogoView(isMoveTo, true);
	}
	/**
	 * Runs on the UI thread because service callbacks call it too. Any status other than "togo"
	 * counts as sent. For example, status "togo" gives Cancel/OK labels and a waiting or ready
	 * state depending on isTogoDirty, while any other status gives the sent labels. A missing
	 * field aborts the rest, and the error is logged.
	 */
	public void setTogoView(final boolean isMoveTo, final boolean isExpand) {
		getMyParent().runOnUiThread(new Runnable() {
			public void run() {
				try {
					View v = getMyParent().findViewById(R.id.layout_togo);
					String status = togo.getJSONObject("togo").getString("status");
					boolean isSent = !"togo".equals(status);
					boolean isDirty = mEWhereService.isTogoDirty(); 
					JSONArray places = togo.getJSONObject("togo").getJSONArray("places");
					JSONObject place = places.getJSONObject(0);
					double lat = place.getDouble("lat");
					double lng = place.getDouble("lng");
					String name = place.optString("name");
					String address = place.optString("address");
					place.optString("phone");
					if (isMoveTo) {
						moveToTogo();
					}
					if (TextUtils.isEmpty(name)) {
						((TextView)v.findViewById(R.id.textView_togoLocationName)).setText(address);
						((TextView)v.findViewById(R.id.textView_togoLocationAddress)).setVisibility(View.GONE);
						((TextView)v.findViewById(R.id.textView_togoDestinationName)).setText(address);
					} else {
						((TextView)v.findViewById(R.id.textView_togoLocationName)).setText(name);
						((TextView)v.findViewById(R.id.textView_togoLocationAddress)).setText(address);
						((TextView)v.findViewById(R.id.textView_togoDestinationName)).setText(name);
					}
					((TextView)v.findViewById(R.id.textView_togoDescription)).setText(isSent ? R.string.sent_successfully : R.string.not_connected_car_device_e_where_will_send_to_device_by_server);
					mButtonTogoCancelButton.setText(isSent ? R.string.archived : R.string.cancel);
					mButtonTogoOkButton.setText(isSent ? R.string.togo_check : R.string.ok);
					if (!isSent) {
						((TextView)v.findViewById(R.id.textView_togoLocationName)).setTextColor(Color.parseColor("#ffffff"));
						((TextView)v.findViewById(R.id.textView_togoLocationAddress)).setTextColor(Color.parseColor("#ffffff"));
						// A dirty destination shows the waiting icon and a running animation in
						// place of the description. A clean one stops the animation and shows the
						// ready state with its description.
						if (isDirty) {
							((ImageView)v.findViewById(R.id.imageView_togoStatus)).setImageResource(R.drawable.icon_togo_waiting_small_2);
							((TextView)v.findViewById(R.id.textView_togoStatus)).setText(R.string.waiting);
							v.findViewById(R.id.imageView_togoWaitingImage).setVisibility(View.VISIBLE);
							ImageView imageView = (ImageView)v.findViewById(R.id.imageView_togoWaitingImage);
							Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_togo_waiting);
							imageView.startAnimation(operatingAnim);
							v.findViewById(R.id.textView_togoDescription).setVisibility(View.GONE);
						} else {
							((ImageView)v.findViewById(R.id.imageView_togoStatus)).setImageResource(R.drawable.icon_togo_uploaded);
							((TextView)v.findViewById(R.id.textView_togoStatus)).setText(R.string.ready_to_go);
							v.findViewById(R.id.imageView_togoWaitingImage).setVisibility(View.GONE);
							((ImageView)v.findViewById(R.id.imageView_togoWaitingImage)).clearAnimation();
							v.findViewById(R.id.textView_togoDescription).setVisibility(View.VISIBLE);
							((TextView)v.findViewById(R.id.textView_togoDescription)).setText(R.string.not_connected_car_device_e_where_will_send_to_device_by_server);
						}
						((ImageView)v.findViewById(R.id.imageView_togoDestinationImage)).setImageResource(R.drawable.icon_upload_to_server);
					} else {
						((TextView)v.findViewById(R.id.textView_togoLocationName)).setTextColor(Color.parseColor("#30ffffff"));
						((TextView)v.findViewById(R.id.textView_togoLocationAddress)).setTextColor(Color.parseColor("#30ffffff"));
						((ImageView)v.findViewById(R.id.imageView_togoStatus)).setImageResource(R.drawable.icon_togo_success_small);
						((TextView)v.findViewById(R.id.textView_togoStatus)).setText(R.string.sent);
						v.findViewById(R.id.imageView_togoWaitingImage).setVisibility(View.GONE);
						((ImageView)v.findViewById(R.id.imageView_togoWaitingImage)).clearAnimation();
						((ImageView)v.findViewById(R.id.imageView_togoDestinationImage)).setImageResource(R.drawable.icon_set_destination_sucess);
						((TextView)v.findViewById(R.id.textView_togoDescription)).setText(R.string.sent_successfully);
					}
					// While the search list is open the panel stays hidden. Otherwise it is shown,
					// moved to the top only when both isMoveTo and isExpand are true, and the map
					// padding set to header plus bar height, for example 60 + 120 = 180 px.
					setTogoMarker(lat, lng);
					if (!isLockSearchList) {
						mGestureTogoView.setPanelVisibility(View.GONE);
						setTogoMaskVisibility(View.GONE);
					} else {
						if (isMoveTo && isExpand) {
							mGestureTogoView.getPanel().moveToTop();
						}
						mGestureTogoView.setPanelVisibility(View.VISIBLE);
						adjustMapBtAddTogoHeight(mGestureTogoView.mTogoViewValues.togoHeaderHeight
								+ mGestureTogoView.mTogoViewValues.togoBarHeight);
						mMapPadding = mGestureTogoView.mTogoViewValues.togoHeaderHeight
								+ mGestureTogoView.mTogoViewValues.togoBarHeight;
						changeMapPadding();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Stops the waiting animation, removes the marker and hides the panel and mask. togo itself is
	 * not cleared; deleteTogo does that separately.
	 */
	public void hideTogo() {
		((ImageView)mView.findViewById(R.id.imageView_togoWaitingImage)).clearAnimation();
		removeTogoMarker();
		mGestureTogoView.setPanelVisibility(View.GONE);
		setTogoMaskVisibility(View.GONE);
	}

	@Override
	public void close() {
		sLog.d("close()");
	}

	/**
	 * Refuses with a toast until the map is ready, since MSG_DO_SEARCH reads the map center. Does
	 * nothing once detached.
	 */
	public void search(String keyword) {
		if(!isMapReady) {
			ToolUtils.showTextToast(mActivity, R.string.the_map_is_not_loaded_yet_please_try_again_later);
			return;
		}
		if(isDetached()) {
			return;
		}
		doSearch(keyword);
	}

	private void doSearch(final String keyword) {
		getMyParent().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLinearLayoutNoResult.setVisibility(View.GONE);
				mLinearLayoutInitSearch.setVisibility(View.GONE);
			}
		});
		// The spinner opens only when the list is empty, so existing results stay in view while
		// new ones load.
		if(listAdapter.getCount() <= 0 ) {
			mHandler.obtainMessage(MessageWhat.MSG_OPEN_PROGRESS_DIALOG.ordinal()).sendToTarget();
		}
		sLog.d("str=" + keyword);
		Message msg = mHandler.obtainMessage(MessageWhat.MSG_DO_SEARCH.ordinal());
		Bundle b = new Bundle();
		b.putString("address", keyword);
		msg.setData(b);
		msg.sendToTarget();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled in this order. An open search list closes, restoring the previous
		// keyword when there is one, and returns true. Editing ends and returns false. An expanded
		// destination panel collapses, and an open map-options overlay closes; both return true.
		// All other cases return false.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (searchResultListView.getVisibility() != View.GONE) {
				isLockSearchList = true;
				mLinearLayoutInitSearch.setVisibility(View.GONE);
				setSearching(false);
				if(!mExploreTopBarManager.isPreviousKeyWordEmpty()){
					mExploreTopBarManager.setEditTextSearch();
				}
				return true;
			} else if (mExploreTopBarManager.getTopBarAction() == TopBarAction.EDITING) {
				setEditing(false);
			} else if (mGestureTogoView.isExpand()) {
				mGestureTogoView.getPanel().moveToBottom();
				return true;
			} else if (mRelativeLayoutMapOptionSection.isShown()) {
				mRelativeLayoutMapOptionSection.setVisibility(View.GONE);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true, and resyncs togo, only when the arguments name the fixed share-location caller
	 * class.
	 */
	private boolean checkIsRefreshTogoFromEZTalk(EWhereService service) {
		if (isIntentFromEZTalkShareLocation()) {
			sLog.d("into 是從EZTalkShareLocation進來,回傳true並進行TogoSync");
			reSyncTogo(service);
			return true;
		} else {
			sLog.d("into 不是從EZTalkShareLocation進來,回傳false");
			return false;
		}
	}

	private void reSyncTogo(EWhereService service) {
		service.syncTogo();
	}

	private boolean isIntentFromEZTalkShareLocation() {
		// Needs an exact match of "caller_class_name" against the fixed class name; missing
		// arguments or a missing key give false.
		if (getArguments() != null && getArguments().getString("caller_class_name") != null) {
			String className = getArguments().getString("caller_class_name");
			sLog.d("into test ExploreFragment className=[" + className + "]");
			if (className.equals("tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity")) {
				sLog.d("into ExploreFragment KEY_CALLER_CLASS_NAME正確,回傳true");
				return true;
			} else {
				sLog.d("into ExploreFragment KEY_CALLER_CLASS_NAME不屬於EZTalkShareLoation,回傳false");
				return false;
			}
		} else {
			sLog.d("into ExploreFragment 沒有KEY_CALLER_CLASS_NAME,回傳false");
			return false;
		}

	}

	/**
	 * Reads and removes "event" and "isSuccess" from the arguments, so a later onReady does not
	 * show the toast again. The toast appears only for a non-empty event with isSuccess true.
	 */
	private void checkFindMyCarEvent() {
		Bundle bundle = getArguments();
		sLog.d("checkFindMyCarEvent bundle  >>> "+bundle);
		String event = "";
		boolean isShowCompleted = false;
		if(bundle != null && bundle.containsKey("event")) {
			event = bundle.getString("event", "");
			bundle.remove("event");
			isShowCompleted = bundle.getBoolean("isSuccess", false);
			bundle.remove("isSuccess");
			isUseOrginEnterMyCarLatlng = true;
		}else {
			isUseOrginEnterMyCarLatlng = false;
		}

		if (!ToolUtils.isEmpty(event) && isShowCompleted && mActivity != null) {
			View toastView = mActivity.getLayoutInflater().inflate(R.layout.dialog_setup_notify, null, false);
			TextView textView = ((TextView) toastView.findViewById(R.id.textView_SetupCompleted));
			textView.setText(event);
			ToolUtils.showViewToast(mActivity, toastView, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public EWhereActivity getMyParent() {
		return (EWhereActivity) getActivity();
	}

	/**
	 * Runs on a new thread because the web call blocks. Every path ends in sendSearchResult,
	 * passing "" when offline, on a null response body or on any exception, so
	 * MSG_ON_SEARCH_RESULT always gets an answer. The query is biased by "lat,lng", the fixed
	 * radius 500000 and the device language.
	 */
	public void asyncSearchPlaceByGoogle(final Context context, final String query, final double lat, final double lng) {
		new Thread() {
			@Override
			public void run() {
				try {
					String language = ToolUtils.getLocaleLanguage(context);
					String locationString = String.valueOf(lat) + "," + String.valueOf(lng);
					int radius = 500000;
					if ( !ToolUtils.isNetworkAvailable(getActivity())){
						ToolUtils.makeTextToast(getActivity(), getString(R.string.please_check_your_internet_connection_or_retry_later));
						sendSearchResult("");
					}else{
						Response response = mEWhereService.getWebAPIManager().getEWhereWebAPI().place20().search("google", query, locationString, radius, language);
						sLog.v("placeSearch =>" + response);
						JSONObject json = null;
						if (response != null) {
							json = response.getBody2JSONObject();
						}
						if (json != null) {
							sLog.v("result", json);
							JSONArray places = json.getJSONArray("places");
							JSONArray results = new JSONArray();
							try {
								// Each place is flattened to name, formatted_address as address,
								// and geometry.location lat and lng. A place missing a field ends
								// the loop, but the places already converted are still sent.
								for (int i = 0; i < places.length(); i++) {
									JSONObject result = places.getJSONObject(i);


									JSONObject obj = new JSONObject();
									obj.put("name", result.getString("name"));
									obj.put("address", result.getString("formatted_address"));
									JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
									obj.put("lat", location.getDouble("lat"));
									obj.put("lng", location.getDouble("lng"));
									results.put(obj);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							sendSearchResult(results.toString());
						} else {
							sendSearchResult("");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendSearchResult("");
				}
			}
		}
		.start();
	}

	/** Hands the search's data, "" for none, to the handler as MSG_ON_SEARCH_RESULT. */
	private void sendSearchResult(String data) {
		Message msg = mHandler.obtainMessage(MessageWhat.MSG_ON_SEARCH_RESULT.ordinal());
		Bundle bb = new Bundle();
		bb.putString("data", data);
		msg.setData(bb);
		msg.sendToTarget();
	}

	/**
	 * Always removes the car marker first. With a parking point and a car location, the marker is
	 * drawn again once the map exists. Otherwise, unless the full instructions should show, the
	 * edit-parking hint is checked.
	 */
	private void checkMyCar(EWhereService service, boolean isCloseRotateMode) {
		removeMyCarMarker();
		if (isTestMyCar) {
			if (null != mEZMap) {
				setMyCarMarker(mTestMyCarLocation.lat, mTestMyCarLocation.lng, "acc_off", true);
				closeFirstEditParkingPointHint();
				if(checkInstructionAllShow()) {
					moveMyCar(false);
				}
			}
		} else {
			MyCarLocation myCarLocation = getMyCarLocation();
			if (isExistParkingPoint() && null != myCarLocation) {
				if (null != mEZMap) {
					setMyCarMarker(myCarLocation.getLat(), myCarLocation.getLng(), myCarLocation.getStatus(), isCloseRotateMode);
					closeFirstEditParkingPointHint();
				}
			} else {
				if(!checkInstructionAllShow()) {
					checkEditParkingPointShow(service);
				}
			}
		}
	}

	public void removeMyCarMarker() {
		if (mMyCarMarker != null) {
			mMyCarMarker.remove();
			mMyCarMarker = null;
		}
	}

	/**
	 * The icon depends on rotate mode and status: "acc_off" gets the colored pin, purple in rotate
	 * mode, and any other status a gray pin. A null status leaves no marker. In car rotate mode
	 * with status "move" and no close request, the line to the current location is drawn; a close
	 * request closes the mode toward the new marker.
	 */
	protected void setMyCarMarker(double lat, double lng, String status, boolean isCloseRotateMode) {
		removeMyCarMarker();

		final EZLatLng latLng = new EZLatLng(lat, lng);

		if (null != status) {
			EZMarker marker = null;

			if (mRotateStatus.isFindMyCarRotateMode()) {
				if (status.equals("acc_off")) {
					marker = mEZMap.addMarker(latLng, R.drawable.graphicsimg_map_fmc_pin_purple);
				} else {
					marker = mEZMap.addMarker(latLng, R.drawable.img_map_fmc_pin_gray);
				}
			} else {
				if (status.equals("acc_off")) {
					marker = mEZMap.addMarker(latLng, R.drawable.graphicsimg_map_fmc_pin);
				} else {
					marker = mEZMap.addMarker(latLng, R.drawable.graphicsimg_map_fmc_pin_gray);
				}
			}
			mMyCarMarker = marker;
			if (mEZMap != null && mRotateStatus.isFindMyCarRotateMode() && status.equals("move") && !isCloseRotateMode) {
				mEZMap.addPolylineByEZMarkers(getFindMyCarPolylinePoints(), 10, ViewUtils.getColor(getMyParent().mContext, R.color.map_poly_line));
			}

			if (isCloseRotateMode && mRotateStatus.isFindMyCarRotateMode()) {
				closeFindMyCarRotateMode(true, mMyCarMarker.getPosition());
			}

		}
	}

	public void showMyCarMarkerInfoWinows(boolean show) {
		if (null != mMyCarMarker) {
			if (show) {
				mMyCarMarker.showInfoWindow();
			} else {
				mMyCarMarker.hideInfoWindow();
			}
		}
	}

	/**
	 * Posts MSG_DO_MOVE_TO_MYCAR with the marker's position as strings and brings the marker to
	 * the top. Without a marker nothing happens.
	 */
	public void moveMyCar(final boolean isOpenHint) {
		if (null != mMyCarMarker) {
			double lat = mMyCarMarker.getPosition().lat;
			double lng = mMyCarMarker.getPosition().lng;
			Message msg = mHandler.obtainMessage(MessageWhat.MSG_DO_MOVE_TO_MYCAR.ordinal());
			Bundle b = new Bundle();
			b.putString("lat", String.valueOf(lat));
			b.putString("lng", String.valueOf(lng));
			b.putBoolean("isOpenHint", isOpenHint);
			msg.setData(b);
			msg.sendToTarget();
			mMyCarMarker.setToTop();

		}
	}

	/**
	 * Needs both markers and GPS enabled; otherwise a toast shows. The directions URL carries the
	 * source and destination as "lat,lng". The Google Maps app is tried first, then any handler
	 * for the URL, and a toast shows if none exists.
	 */
	private void navigation() {
		if (null != mMyCarMarker && null != mCurrentLocationMarker && LocationUtils.enableGPS(mActivity)) {
			String sLatLng = mCurrentLocationMarker.getPosition().lat + "," + mCurrentLocationMarker.getPosition().lng;
			String dLatLng = mMyCarMarker.getPosition().lat + "," + mMyCarMarker.getPosition().lng;
			Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + sLatLng + "&daddr=" + dLatLng + "&dirflg=w");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setPackage("com.google.android.apps.maps");
			try {
				startActivity(intent);
				mActivity.overridePendingTransition(0, 0);
			} catch (ActivityNotFoundException e) {
				try {
					Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(unrestrictedIntent);
				} catch (ActivityNotFoundException e1) {
					ToolUtils.makeTextToast(getActivity(), "Please install a maps application");
				}
			}
		}else {
				ToolUtils.makeTextToast(getActivity(), getString(R.string.ewhere_findmycar_parkinglocationinfo_currentlocation_unavailable));
		}
	}

	private void showActionSheetParkOptions(boolean isShow) {
		if (isShow) {
			mRelativeLayoutActionsheetParkOptions.setVisibility(View.VISIBLE);
		} else {
			mRelativeLayoutActionsheetParkOptions.setVisibility(View.GONE);
		}
	}

	private void checkEditParkingPointShow(EWhereService serivce) {
		if (null != serivce && getEditParkingPointHintStatus()) {
			mExploreInstructionView.setEditParkingPointVisible(false);
		}else if(!checkInstructionAllHasShown()){
			mExploreInstructionView.setEditParkingPointVisible(false);
		}
	}

	private void checkParkingPointShow(EWhereService serivce) {
		if (!checkInstructionAllHasShown() && isExistParkingPoint() && null != getMyCarLocation() && !serivce.getFindMyCarManager().getMyCarStore().getInstructionParkingPointStatus()) {
			mExploreInstructionView.setParkingPointVisible(false);
		} else {
			mExploreInstructionView.setParkingPointVisible(false);
		}
	}

	private void closeFirstEditParkingPointHint() {
		mExploreInstructionView.setEditParkingPointVisible(false);
	}

	private EZLatLng checkEnterFromMyCarNotification() {
		EZLatLng initMyCarLocationLatLng = null;
		MyCarLocation myCarLocation = getMyCarLocation();
		if (null != myCarLocation) {
			initMyCarLocationLatLng = new EZLatLng(myCarLocation.getLat(), myCarLocation.getLng());
			return initMyCarLocationLatLng;
		} else {
			return initMyCarLocationLatLng;
		}
	}

	/**
	 * Raises the map buttons by the panel height and passes the same padding to the instruction
	 * view; the reverse method resets both to zero.
	 */
	private void adjustMapBtAddTogoHeight(int bottomPadding) {
		sLog.d("into TogoView Adjust bottomPadding = [" + bottomPadding + "]");
		mRelativeLayoutMapBtnSection.setPadding(0, 0, 0, bottomPadding);
		mExploreInstructionView.adjustMapBtAddTogoHeight(bottomPadding);
	}

	private void adjustMapBtReverseTogoHeight() {
		mRelativeLayoutMapBtnSection.setPadding(0, 0, 0, 0);
		mExploreInstructionView.adjustMapBtReverseTogoHeight();
	}

	/**
	 * The checked car button shows only in car rotate mode when a parking point and car location
	 * both exist.
	 */
	private void checkParkingOrEditButton(EWhereService serivce) {
		if (isExistParkingPoint() && null != getMyCarLocation() && mRotateStatus.isFindMyCarRotateMode()) {
			mImageButtonCarLocation.setVisibility(View.GONE);
			mImageButtonCarLocationChecked.setVisibility(View.VISIBLE);
		} else {
			mImageButtonCarLocation.setVisibility(View.VISIBLE);
			mImageButtonCarLocationChecked.setVisibility(View.GONE);
		}
	}

	private void instructionAllVisible() {
		FindMyCarManager fmcManager = mEWhereService.getFindMyCarManager();
		if (checkInstructionAllShow() && !fmcManager.checkOtherInstructionsHasShown()) {
			sLog.d("into ExlporeFragment instructionAllVisible Show");
			mExploreInstructionView.setInstructionAllVisible(false);
		} else {
			sLog.d("into ExlporeFragment instructionAllVisible NoShow");
			mExploreInstructionView.setInstructionAllVisible(false);
		}
	}

	/**
	 * These helpers read through mEWhereService, so they need onReady to have run first.
	 */
	private boolean getEditParkingPointHintStatus() {
		return mEWhereService.getFindMyCarManager().getMyCarStore().getInstructionEditParkingPointStatus();
	}

	private boolean checkInstructionAllHasShown() {
		return mEWhereService.getFindMyCarManager().checkInstructionAllHasShown();
	}

	private boolean checkInstructionAllShow() {
		return mEWhereService.getFindMyCarManager().checkShowInstructionAll(getMyCarLocation());
	}

	private MyCarLocation getMyCarLocation() {
		return mEWhereService.getFindMyCarManager().getMyCarLocation();
	}

	private boolean isExistParkingPoint() {
		return mEWhereService.getFindMyCarManager().isExistParkingPoint();
	}

	private boolean isRotateMode() {
		return mEZMap.isRotateMode();
	}

	/**
	 * The line runs from the current-location marker to the target marker, so both must exist.
	 */
	private ArrayList<EZMarker> getFindMyCarPolylinePoints() {
		ArrayList<EZMarker> ary = new ArrayList<EZMarker>();
		ary.add(mCurrentLocationMarker);
		ary.add(mMyCarMarker);
		return ary;
	}

	private ArrayList<EZMarker> getTogoPolylinePoints() {
		ArrayList<EZMarker> ary = new ArrayList<EZMarker>();
		ary.add(mCurrentLocationMarker);
		ary.add(mTogoMarker);
		return ary;
	}

	/**
	 * Leaves editing first, records the mode, swaps the car buttons and shows the destination
	 * button when there is a destination. If the map is not rotating yet, the marker's compass
	 * rotation is reset to 360 before rotate mode opens between the two markers. The line is drawn
	 * either way; the car pin turns purple and the destination pin goes back to normal.
	 */
	private void openFindMyCarRotateMode(EZMarker currentLocationMarker, EZMarker myCarMarker) {
		if (mExploreTopBarManager.getTopBarAction() == TopBarAction.EDITING) {
			setEditing(false);
		}
		mRotateStatus.setFindMyCarRotateMode(true);
		mImageButtonCarLocation.setVisibility(View.GONE);
		mImageButtonCarLocationChecked.setVisibility(View.VISIBLE);
		if (hasTogo()) {
			mImageButtonTogoNormal.setVisibility(View.VISIBLE);
			mImageButtonTogoChecked.setVisibility(View.GONE);
		}
		if (!mEZMap.isRotateMode()) {
			setMarkerRotation(360);
			mEZMap.openRotateMode(currentLocationMarker, myCarMarker, 100);
		}
		mEZMap.addPolylineByEZMarkers(getFindMyCarPolylinePoints(), 10, ViewUtils.getColor(getMyParent().mContext, R.color.map_poly_line));
		changeFindMyCarMarkerIcon(R.drawable.graphicsimg_map_fmc_pin_purple);
		changeTOGOMarkerIcon(R.drawable.graphicsimg_map_togo);
	}

	/**
	 * Needs a car location, because its status picks the pin: "acc_off" gets the colored pin,
	 * anything else the gray one.
	 */
	public void closeFindMyCarRotateMode(boolean isRotateToTarget, EZLatLng targetLatLng) {
		mRotateStatus.setFindMyCarRotateMode(false);
		mEZMap.closeRotateMode(isRotateToTarget, targetLatLng);
		mEZMap.clearPolyline();
		if (getMyCarLocation().getStatus().equals("acc_off")) {
			changeFindMyCarMarkerIcon(R.drawable.graphicsimg_map_fmc_pin);
		}else {
			changeFindMyCarMarkerIcon(R.drawable.graphicsimg_map_fmc_pin_gray);
		}
		mImageButtonCarLocationChecked.setVisibility(View.GONE);
		mImageButtonCarLocation.setVisibility(View.VISIBLE);
	}

	/**
	 * Mirrors the car rotate mode with the destination as target: its pin turns purple and the car
	 * pin goes back to normal.
	 */
	private void openTogoRotateMode(EZMarker currentLocationMarker, EZMarker togoMarker) {
		if (mExploreTopBarManager.getTopBarAction() == TopBarAction.EDITING) {
			setEditing(false);
		}
		mRotateStatus.setTogoRotateMode(true);
		mImageButtonTogoChecked.setVisibility(View.VISIBLE);
		mImageButtonTogoNormal.setVisibility(View.GONE);
		if (!mEZMap.isRotateMode()) {
			setMarkerRotation(360);
			mEZMap.openRotateMode(currentLocationMarker, togoMarker, 100);
		}
		mEZMap.addPolylineByEZMarkers(getTogoPolylinePoints(), 10, ViewUtils.getColor(getMyParent().mContext, R.color.map_poly_line));
		changeTOGOMarkerIcon(R.drawable.graphicsimg_map_togo_purple);
		changeFindMyCarMarkerIcon(R.drawable.graphicsimg_map_fmc_pin);
	}

	/**
	 * The destination button comes back only while a destination still exists.
	 */
	public void closeTogoRotateMode(boolean isRotateToTarget, EZLatLng targetLatLng) {
		mRotateStatus.setTogoRotateMode(false);
		mEZMap.closeRotateMode(isRotateToTarget, targetLatLng);
		mEZMap.clearPolyline();
		changeTOGOMarkerIcon(R.drawable.graphicsimg_map_togo);
		if (hasTogo()) {
			mImageButtonTogoNormal.setVisibility(View.VISIBLE);
		} else {
			mImageButtonTogoNormal.setVisibility(View.GONE);
		}
		mImageButtonTogoChecked.setVisibility(View.GONE);
	}

	private void changeFindMyCarMarkerIcon(int id) {
		if (null != mMyCarMarker) {
			mMyCarMarker.setIconFromResource(id);
		}
	}

	private void changeTOGOMarkerIcon(int id) {
		if (null != mTogoMarker) {
			mTogoMarker.setIconFromResource(id);
		}
	}

	private void rotateMarkerCompass(float northDegree) {
		if (!isRotateMode() && mCurrentLocationMarker != null) {
			setMarkerRotation(northDegree);
		}
	}

	private void setMarkerRotation(float degree) {
		if (null != mCurrentLocationMarker) {
			mCurrentLocationMarker.setRotation(degree);
		}
	}

	/**
	 * Reads "is_find_my_car_rotate_mode" only on the first onReady, so later resumes keep whatever
	 * mode the user chose. Only a true value is applied.
	 */
	private void getRotateStatusByArguments() {
		if (mRotateStatus.isFirstInit()) {
			mRotateStatus.setIsFirstInit(false);
			Bundle bundle = getArguments();
			if (bundle != null && bundle.containsKey("is_find_my_car_rotate_mode")) {
				boolean isFindMyCareRotateMode = bundle.getBoolean("is_find_my_car_rotate_mode", false);
				sLog.d("into test ExploreFragment isFindMyCareRotateMode=[" + isFindMyCareRotateMode + "]");
				if (isFindMyCareRotateMode) {
					mRotateStatus.setFindMyCarRotateMode(isFindMyCareRotateMode);
					sLog.d("into ExploreFragment KEY_IS_FINDMYCAR_ROTATE_MODE回傳true");
				}
			}
		}
	}
	
	/**
	 * Zoom is held at 16.8 or more: at zoom 12 the camera goes to 16.8, and at 18 it stays at 18.
	 */
	private void moveToMarkerWithZoom(EZLatLng latLng) {
		float zoom = mEZMap.getCurrentZoom();
		if (zoom <= 16.8f) {
			zoom = 16.8f;
		}
		mEZMap.moveToWithHighestPriority(latLng, zoom);
	}

	public RotateStatus getRotateStatus() {
		return mRotateStatus;
	}

	/**
	 * Padding is passed together with the full screen size in pixels. The bottom value is
	 * mMapPadding while the panel shows, otherwise 0. Afterward the camera re-centers on
	 * mLastPosition when one is known.
	 */
	private void changeMapPadding(){
		sLog.d("into changeMapPadding mGestureTogoView.isPanelShown()=[" + mGestureTogoView.isPanelShown() + "]");
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;
		if (mGestureTogoView.isPanelShown()) {
			mEZMap.setPadding(0, 0, 0, mMapPadding, vWidth, vHeight);
		} else {
			mEZMap.setPadding(0, 0, 0, 0, vWidth, vHeight);
		}
		if(mLastPosition != null) {
			mEZMap.moveToWithHighestPriority(mLastPosition, mEZMap.getCurrentZoom());
		}
	}

	/**
	 * The line is cleared and redrawn for the active mode so it ends at the moved current-location
	 * marker, which then becomes the new rotate center.
	 */
	private void resetCurrentLocationToCenter() {
		mEZMap.clearPolyline();

		if (mRotateStatus.isFindMyCarRotateMode()) {
			mEZMap.addPolylineByEZMarkers(getFindMyCarPolylinePoints(), 10, ViewUtils.getColor(getMyParent().mContext, R.color.map_poly_line));
		} else if (mRotateStatus.isTogoRotateMode()) {
			mEZMap.addPolylineByEZMarkers(getTogoPolylinePoints(), 10, ViewUtils.getColor(getMyParent().mContext, R.color.map_poly_line));
		}
		EZLatLng point = mCurrentLocationMarker.getPosition();
		mEZMap.changeRotateModeCenterPoint(point);
	}
}
