/*
 * Shows one place record held as JSON, lets the user edit it, and offers navigation, sharing,
 * tagging and copying of its fields. onCreate builds the static views and reads the launch flags.
 * onResume waits for the map container to be measured and only then registers a UICallback with
 * EWhereService. That callback's onReady loads the place through initView, and setData fills the
 * views and starts the static-map download. The fields place, lat, lng, mapWidth and isEditMode
 * are shared by all of these steps. setEditMode switches between the read-only and edit layouts,
 * and back navigation depends on the caller_class_name extra.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.groupshare.SharePlaceFragmentActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.thirdpartynavimanager.ThirdPartyNaviUIManager;
import tw.com.valnevel.apps.ewhere.util.AutoNewLineLinearLayout;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.apps.ewhere.util.Utility40;
import tw.com.valnevel.apps.ewhere.util.Utils;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.HUDProgress;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.JSONUtils;
import tw.com.valnevel.util.LocationUtils;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class PlaceDetailActivity extends TrackedActivity {
	protected static EZLog	Log	= EZLog.newInstance(true);
	Context					mContext;

	/**
	 * The place currently on screen. setData replaces it on each reload, and the click handlers,
	 * edit mode, sharing and tagging all read whatever object is stored here at that moment.
	 */
	private JSONObject		place;

	private ImageView		mapImage;
	/**
	 * Zero means the map container has not been measured yet. fetchMapImageTask waits until
	 * onPreDraw stores a nonzero width here.
	 */
	private int				mapWidth	= 0;
	private int				mapHeight;

	private TextView		categoryText;

	private LinearLayout	mLinearLayoutName;
	private LinearLayout	mLinearLyaoutAddress;
	private LinearLayout	mLinearLayoutPhoneNumber;

	private CopyTextView	mNameCopyTextView;
	private CopyTextView	mAddressCopyTextView;
	private CopyTextView	mPhoneCopyTextView;

	/**
	 * isEditable and isCollectable are always opposites. With no sourceActivity, or a
	 * sourceActivity other than ReceivedDetailActivity or SentDetailActivity, the place is
	 * editable. With either of those two names it is only collectable.
	 */
	private boolean			isEditMode		= false;
	private boolean			isEditable		= true;
	private boolean			isCollectable	= false;

	private TextView		mTextView_Title;

	private ProgressDialog	progress;

	private String			categoryName;
	/**
	 * The coordinates used for the last map fetch. setData compares new values against them to
	 * decide whether to download again, and updatePlace and the collect button send them with the
	 * record.
	 */
	private String			lat;
	private String			lng;

	/**
	 * Passed to startActivityForResult when the category picker is opened.
	 */
	static int				REQUEST_CODE_SELECT_CATEGORY	= 1;
	static int				REQUEST_CODE_REVIEW_POI			= 2;

	/**
	 * Created in onCreate, registered with EWhereService in the onResume pre-draw listener, and
	 * cleared in onPause.
	 */
	private UICallback		mUICallback						= null;
	private EWhereService	mEWhereService					= null;

	private ThirdPartyNaviUIManager	mThirdPartyNaviUIManager;

	private AutoNewLineLinearLayout	mAutoNewLineLinearLayout;
	/**
	 * One TextView per tag of the current place. It is rebuilt by addNewTagItem on every
	 * setPlaceTag call that finds tags.
	 */
	private TextView[]				mTagView;
	private boolean					isTag							= false;
	private View					menuBG;
	private ViewWrapper				mPopupTagsMoreBackGround;
	private LayoutInflater			mLayoutInflater;

	private ConnectivityManager		cm								= null;
	private NetworkInfo				netInfo							= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setContentView(R.layout.activity_place_detail);

		mapImage = (ImageView) findViewById(R.id.imageView_locationMapCapture);

		View layoutActionBar = findViewById(R.id.layout_actionbar);

		mTextView_Title = (TextView) layoutActionBar.findViewById(R.id.textView_title);
		mTextView_Title.setText(R.string.poi_detail);

		layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEditMode) {
					setEditMode(false);
				}
				else {
					topBarBackClick();
				}
			}
		});

		mAutoNewLineLinearLayout = (AutoNewLineLinearLayout) findViewById(R.id.linearLayout_locationTag);

		// Non-cancelable loading dialog shared by the update and collect actions. Each action
		// shows it before starting a worker thread.
		progress = ProgressDialog.createProgressDialog(PlaceDetailActivity.this, 10L, null);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));

		// Both flags must be computed before initEditButton, because it builds the more menu only
		// for editable places.
		isEditable = isEditable();
		isCollectable = isCollectable();

		Log.d("onCreate()");

		menuBG = findViewById(R.id.imageView_bg);

		// Dimmed backdrop behind the more popup. It starts hidden and fades in and out with the
		// popup.
		mPopupTagsMoreBackGround = new ViewWrapper(PlaceDetailActivity.this, menuBG);
		mPopupTagsMoreBackGround.gone();

		initEditButton();

		// Empty until something assigns it. setData and setEditMode write it into the category
		// views.
		categoryName = "";

		initConnectivityManager();
		// The callback is only created here. It starts receiving events once onResume registers
		// it.
		mUICallback = createUICallback();
	}

	private void initConnectivityManager() {
		// Cached once. isInternetConnected reads the active network again on every call, so a
		// connection that changes later is still seen.
		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
	}

	/**
	 * True only when there is an active network and it reports connected. No active network gives
	 * null and therefore false.
	 */
	private boolean isInternetConnected() {
		netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A map fetch cancelled in onStop is started again for the stored coordinates.
		if (mFetchMapImageTask != null && mFetchMapImageTask.isCancelled()) {
			mFetchMapImageTask = new fetchMapImageTask(mapImage);
			mFetchMapImageTask.execute(lat, lng);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Only a task that is still running is cancelled. cancel(true) marks it cancelled, and
		// onStart uses that mark to restart the fetch.
		if (mFetchMapImageTask != null && mFetchMapImageTask.getStatus() == AsyncTask.Status.RUNNING) {
			mFetchMapImageTask.cancel(true);
		}
	}

	private void createThirdPartyNaviUIManager(Activity activity, EWhereService service) {
		// Built only once, on the first onReady. Later onReady calls reuse the same manager.
		if (mThirdPartyNaviUIManager == null) {
			mThirdPartyNaviUIManager = new ThirdPartyNaviUIManager(activity, service);
		}
	}

	/**
	 * onReady runs when the service becomes available and loads the place. onCompletedPlaces runs
	 * when the service reports changed places and reloads the current place from the store.
	 */
	private UICallback createUICallback() {
		UICallback callback = new UICallback() {
			@Override
			public void onReady(EWhereService service) {
				Log.d("onReady ==>" + service);
				mEWhereService = service;

				// for third party navi begin
				createThirdPartyNaviUIManager(PlaceDetailActivity.this, service);
				// for third party navi end

				Intent intent = getIntent();
				Bundle bundle = intent.getExtras();
				try {
					// While the user is editing, initView and setEditMode(false) are skipped. This
					// keeps the edit layout and any typed values when onReady is delivered again,
					// for example after onResume.
					if (!isEditMode) {
						initView(bundle, service);
						setEditMode(false);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Editable places are reread from the local store by their "id", so the screen
					// shows the stored version rather than the one passed in the intent. Received
					// or sent places keep the intent data.
					if (isEditable && place != null && mEWhereService != null) {
						JSONObject json = null;
						json = mEWhereService.getDBStoreManager().getEWhereStore().getPlaceByCid(place.getLong("id"));
						Log.d("into PlaceDetailActivity onReady ", "into PlaceDetailActivity onReady place=>[" + String.valueOf(place) + "],json=>[" + json + "]");
						setData(mEWhereService, json, "onReady isEditable");
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onCompletedPlaces() {
				Log.d("into 收到使用者更新了景點資訊，刷新UI");
				try {
					if (isEditable && place != null && mEWhereService != null) {
						JSONObject json = null;
						// This refresh looks the place up by "sid", not by "id", and it redraws
						// the tag row as well.
						json = mEWhereService.getDBStoreManager().getEWhereStore().getPlaceBySid(place.getLong("sid"));
						Log.d("into onCompletedPlaces", "into onCompletedPlaces,new place json=>" + json);
						setData(mEWhereService, json, "onCompletedPlaces");
						setPlaceTag(mEWhereService, json);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// setParent is given this activity before the callback is handed to the service.
		callback.setParent(PlaceDetailActivity.this);
		return callback;

	}

	@Override
	public void onResume() {
		super.onResume();

		if (mThirdPartyNaviUIManager != null) {
			mThirdPartyNaviUIManager.onResume();
		}

		final View mapViewContainer = findViewById(R.id.frameLayout_locationMapSection);
		// Each onResume adds a one-shot pre-draw listener. The listener records the container's
		// measured size and only then registers the callback, so mapWidth is normally set before
		// onReady starts a map fetch.
		final ViewTreeObserver vto = mapViewContainer.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener removes itself first, so it runs only once for each onResume.
				mapViewContainer.getViewTreeObserver().removeOnPreDrawListener(this);
				mapHeight = mapViewContainer.getMeasuredHeight();
				mapWidth = mapViewContainer.getMeasuredWidth();

				Log.d("map size", mapWidth, mapHeight, mapViewContainer.getWidth(), mapViewContainer.getHeight());

				EWhereService.setCallback(mUICallback);

				return true;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mThirdPartyNaviUIManager != null) {
			mThirdPartyNaviUIManager.onPause();
		}
		// Unregistering stops service events from reaching this activity while it is not in the
		// foreground.
		EWhereService.setCallback(null);
	}

	private void initEditButton() {
		Log.d("initEditButton", isEditable);
		// The more popup, with its edit and apply-tags entries, exists only for editable places.
		// Non-editable places get no listeners here.
		if (isEditable) {
			final View layout = mLayoutInflater.inflate(R.layout.popup_tags_more, null);

			final PopupWindow popupWindow = new PopupWindow(getApplication());

			popupWindow.setContentView(layout);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			// A background drawable lets a focusable PopupWindow be dismissed by an outside touch
			// or by the back key.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mPopupTagsMoreBackGround.goneFadeOut(200L);
				}
			});

			// A tap on the dimmed backdrop dismisses the popup, and the dismiss listener then
			// fades the backdrop out.
			menuBG.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

			layout.findViewById(R.id.frameLayout_editPOI).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					mPopupTagsMoreBackGround.goneFadeOut(200L);
					// Inverts the current mode. In practice this enters edit mode, because the
					// more button is hidden while editing.
					setEditMode(!isEditMode);
				}
			});

			layout.findViewById(R.id.frameLayout_applyTags).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					Log.d("frameLayout_applyTags");
					applyTags();

				}
			});

			// Anchors the popup below the more button and fades the backdrop in at the same time.
			findViewById(R.id.toggleButton_more).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					popupWindow.showAsDropDown(v);
					mPopupTagsMoreBackGround.visibleFadeIn(200L);
				}
			});
		}
	}

	/**
	 * 進行套用標籤
	 */
	private void applyTags() {
		// Opens the tag picker for this single place, sending {"place":[sid]} wrapped in a
		// JSONParcelable. It forwards caller_class_name unchanged only when the caller is the
		// share-location screen; any other caller, or none, is replaced by this class. This
		// activity then finishes.
		Intent intent = new Intent(PlaceDetailActivity.this, PlaceApplyTagActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("type", "single");
		JSONObject obj = new JSONObject();
		JSONArray ary = new JSONArray();
		ary.put(place.optString("sid"));
		try {
			obj.put("place", ary);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		bundle.putParcelable("place", new JSONParcelable(obj));

		intent.putExtras(bundle);

		if (getIntent().getStringExtra("caller_class_name") != null) {
			String className = getIntent().getStringExtra("caller_class_name");
			Log.d("into test PlaceDetailActivity className=[" + className + "], => PlaceApplyTagActivity");
			if (className.equals("tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity")) {
				intent.putExtra("caller_class_name", className);
			}
			else {
				intent.putExtra("caller_class_name", PlaceDetailActivity.class.getName());
			}
		}
		else {
			Log.d("into test PlaceDetailActivity className is Null, => PlaceApplyTagActivity");
			intent.putExtra("caller_class_name", PlaceDetailActivity.class.getName());
		}
		startActivity(intent);

		finish();
	}

	/**
	 * The regex must match the whole name. For example, "SentDetailActivity" gives true and
	 * "PlacesFragment" gives false. The launching intent must carry an extras bundle.
	 */
	private boolean isCollectable() {
		Intent intent = getIntent();
		String sourceActivity = intent.getExtras().getString("sourceActivity");
		return sourceActivity != null && sourceActivity.matches("(ReceivedDetailActivity)|(SentDetailActivity)");
	}

	private boolean isEditable() {
		Intent intent = getIntent();
		String sourceActivity = intent.getExtras().getString("sourceActivity");
		Log.d("isEditable", sourceActivity);
		// A missing sourceActivity counts as editable.
		return sourceActivity == null || !sourceActivity.matches("(ReceivedDetailActivity)|(SentDetailActivity)");
	}

	/**
	 * Saves the edit fields. It first makes an independent copy of place through a toString round
	 * trip, then overwrites name, trimmed phone, address and the stored lat/lng, and blanks the
	 * description. The store call runs on a worker thread. On success the place is reread by its
	 * cid, setData runs on the UI thread, a confirmation HUD is shown, and edit mode is left.
	 */
	private void updatePlace(final EWhereService service, View v) {
		ToolUtils.hideKeyboardNotAlways(PlaceDetailActivity.this, v);

		if (service != null) {
			progress.show();
			try {
				JSONObject obj = new JSONObject(place.toString());
				// The cid is read before the thread starts, so the later lookup does not depend on
				// place, which setData may replace in the meantime. A missing "id" ends in the
				// JSONException handler and no update is sent.
				final int placeCid = obj.getInt("id");
				obj.put("name", ((EditText) findViewById(R.id.editText_locationName)).getText().toString());
				obj.put("lat", lat);
				obj.put("lng", lng);
				obj.put("phone", ((EditText) findViewById(R.id.editText_locationPhone)).getText().toString().trim());
				obj.put("description", "");
				obj.put("address", ((EditText) findViewById(R.id.editText_locationAddress)).getText().toString());

				final JSONObject fObj = obj;

				EZLog.dGlobal(obj);

				new Thread() {
					@Override
					public void run() {
						try {
							if (service.updatePlace(fObj)) {
								final JSONObject json = service.getDBStoreManager().getEWhereStore().getPlaceByCid(placeCid);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setData(service, json, "updatePlace");
									}
								});
								new HUDProgress(mContext).show(2000, R.layout.alert_poi_edited);
								// toggleEditMode posts to the UI thread. Since saving starts from
								// edit mode, this flip returns the screen to the read-only layout.
								toggleEditMode();
							}
							else {
								// show error message
								ToolUtils.makeTextToast(PlaceDetailActivity.this, getString(R.string.save_fail));
							}
							progress.dismiss();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the flip on the UI thread because updatePlace calls it from its worker thread.
	 */
	private void toggleEditMode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					setEditMode(!isEditMode);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sets isEditMode and then every dependent visibility. The more button appears only when
	 * editable and not editing. The bottom bar and the edit bar swap. The collect button follows
	 * isCollectable in both modes. Entering edit mode also copies place's category, name, phone
	 * and address into the edit fields.
	 */
	private void setEditMode(boolean flag) {
		isEditMode = flag;

		final ImageButton phoneCall = (ImageButton) findViewById(R.id.imageButton_editPhoneCall);
		// The edit-mode call button starts hidden. TextViewUtils.setPhoneCallEvent receives the
		// button together with the current number.
		phoneCall.setVisibility(View.GONE);

		findViewById(R.id.toggleButton_more).setVisibility((isEditable && isEditMode == false) ? View.VISIBLE : View.GONE);

		findViewById(R.id.linarLayout_bottomBar).setVisibility((isEditMode == false) ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearLayout_buttonCollect).setVisibility(isCollectable ? View.VISIBLE : View.GONE);
		Log.d("into PlaceDetailActivity collect button isCollectable = [" + isCollectable + "]");

		findViewById(R.id.linarLayout_bottomBar_edit).setVisibility((isEditMode) ? View.VISIBLE : View.GONE);
		findViewById(R.id.linearLayout_normal).setVisibility((isEditMode) ? View.GONE : View.VISIBLE);
		findViewById(R.id.linearLayout_edit).setVisibility((isEditMode == false) ? View.GONE : View.VISIBLE);

		mTextView_Title.setText(R.string.poi_detail);

		if (isEditMode) {
			mTextView_Title.setText(R.string.edit_poi);

			try {
				((TextView) findViewById(R.id.textView_category)).setText(categoryName);
				((EditText) findViewById(R.id.editText_locationName)).setText(place.get("name").toString());
				String placePhone = place.getString("phone");

				// getString returns the text "null" for a JSON null value, so both that text and
				// an empty value become an empty field.
				if (TextUtils.isEmpty(placePhone) || "null".equals(placePhone)) {
					placePhone = "";
				}

				TextViewUtils.setPhoneCallEvent(this, placePhone, phoneCall);

				EditText mPhone = (EditText) findViewById(R.id.editText_locationPhone);
				// The watcher is attached before setText. This way the initial number also goes
				// through afterTextChanged, and the call button keeps tracking the trimmed text as
				// the user types.
				mPhone.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence c, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable e) {
						String phoneNumber = e.toString().trim();
						TextViewUtils.setPhoneCallEvent(PlaceDetailActivity.this, phoneNumber, phoneCall);
					}
				});

				mPhone.setText(placePhone);

				((EditText) findViewById(R.id.editText_locationAddress)).setText(place.get("address").toString());
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the place in this order: the "placeJsonObj" string extra, otherwise a stored place
	 * looked up by a positive "place_cid". If neither gives a place, no views are bound and
	 * nothing is shown. Otherwise it binds the row views that setData needs, fills the data and
	 * tags, and wires the category, map and action buttons.
	 */
	public void initView(Bundle bundle, EWhereService service) throws JSONException {

		JSONObject placeJsonObj = null;
		String placeJsonObjStr = bundle.getString("placeJsonObj");

		Log.d("placeJsonObjStr>>>" + placeJsonObjStr);

		if (TextUtils.isEmpty(placeJsonObjStr)) {
			long placeCid = bundle.getLong("place_cid");
			if (placeCid > 0) {
				placeJsonObj = service.getDBStoreManager().getEWhereStore().getPlaceByCid(placeCid);
			}
		}
		else {
			placeJsonObj = new JSONObject(placeJsonObjStr);
		}

		if (placeJsonObj != null) {
			categoryText = (TextView) findViewById(R.id.textView_locationCategoryContent);
			mLinearLayoutName = (LinearLayout) findViewById(R.id.linearLayout_name);
			mLinearLyaoutAddress = (LinearLayout) findViewById(R.id.linearLayout_address);
			mLinearLayoutPhoneNumber = (LinearLayout) findViewById(R.id.linearLayout_phone_number);

			// Opens the category picker preselected with the place's "place_category_id". If that
			// key is missing, the picker opens with no preselection.
			findViewById(R.id.linearLayout_locationCategory).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, SelectCategoryActivity.class);
					try {
						long categoryId = place.getLong("place_category_id");
						intent.putExtra(Constants.EXTRA_CATEGORY_SID, categoryId);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					startActivityForResult(intent, REQUEST_CODE_SELECT_CATEGORY);
				}
			});

			// setData reads the mEWhereService field, which onReady assigns before it calls
			// initView.
			setData(mEWhereService, placeJsonObj, "initView");
			setPlaceTag(mEWhereService, placeJsonObj);
			findViewById(R.id.linearLayout_buttonCollect).setVisibility(isCollectable ? View.VISIBLE : View.GONE);

			// The preview receives the current edit-mode flag as "isEditable", along with the
			// whole place and the stored coordinates.
			mapImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PlaceDetailActivity.this, PreviewPlaceActivity.class);
					Bundle boundle = new Bundle();
					boundle.putBoolean("isEditable", isEditMode);
					boundle.putParcelable("place", new JSONParcelable(place));
					boundle.putString("lat", lat);
					boundle.putString("lng", lng);

					intent.putExtras(boundle);

					startActivity(intent);
				}
			});

			// 導航
			ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonNavi), (ImageView) findViewById(R.id.imageView_navi), new Runnable() {
				@Override
				public void run() {
					Log.d("linearLayout_buttonNavi", PlaceDetailActivity.this.place);

					// With no connection, only a toast is shown. Otherwise the start point is the
					// device's current fix, falling back to Utils.getEZLatLng when there is no
					// fix, and the target is place's lat/lng treated as WGS84.
					if (!isInternetConnected()) {
						ToolUtils.makeTextToast(getApplicationContext(), R.string.not_connected_to_network);
					}
					else {
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						Location currentLocation = LocationUtils.getCurrentLocation(locationManager);

						EZLatLng currentLocationLatLng;
						if (currentLocation == null) {
							currentLocationLatLng = Utils.getEZLatLng(getApplicationContext(), mEWhereService);
						}
						else {
							currentLocationLatLng = new EZLatLng(currentLocation.getLatitude(), currentLocation.getLongitude(), EZLatLng.Type.WGS84);
						}

						EZLatLng targetLatLng = new EZLatLng(PlaceDetailActivity.this.place.optDouble("lat"), PlaceDetailActivity.this.place.optDouble("lng"), EZLatLng.Type.WGS84);

						mThirdPartyNaviUIManager.doThirdPartyNaviOperation(null, JSONUtils.optString(PlaceDetailActivity.this.place, "name"),
								JSONUtils.optString(PlaceDetailActivity.this.place, "address").toString(), currentLocationLatLng, targetLatLng);
					}
				}
			});

			// 出發
			ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonToGo), (ImageView) findViewById(R.id.imageView_toGo), new Runnable() {
				@Override
				public void run() {
					Log.d("linearLayout_buttonToGo", PlaceDetailActivity.this.place);
					// createTogo returns a serial. EWhereActivity receives it as "togo" and is
					// brought to the front instead of being stacked again.
					long serial = mEWhereService.createTogo(JSONUtils.optString(PlaceDetailActivity.this.place, "name"), PlaceDetailActivity.this.place.optDouble("lat"),
							PlaceDetailActivity.this.place.optDouble("lng"), JSONUtils.optString(PlaceDetailActivity.this.place, "address"), JSONUtils.optString(PlaceDetailActivity.this.place, "phone"));

					Intent intent = new Intent(PlaceDetailActivity.this, EWhereActivity.class);
					intent.putExtra("togo", serial);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});

			// 分享
			ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonShare), (ImageView) findViewById(R.id.imageView_share), new Runnable() {
				@Override
				public void run() {
					Log.d("shareBtn onClick()");

					// Passes the place as a one-element list of JSON strings. caller_class_name
					// follows the same forwarding rule as applyTags, and this activity finishes
					// after starting the share screen.
					if (place != null) {
						Intent intent = new Intent().setClass(PlaceDetailActivity.this, SharePlaceFragmentActivity.class);

						Bundle boundle = new Bundle();
						boundle.putString("sourceActivity", getClass().getSimpleName());

						ArrayList<String> places = new ArrayList<String>();
						places.add(place.toString());

						intent.putStringArrayListExtra("places", places);
						if (getIntent().getStringExtra("caller_class_name") != null) {
							String className = getIntent().getStringExtra("caller_class_name");
							Log.d("into test PlaceDetailActivity className=[" + className + "], => SharePlaceFragmentActivity");
							if (className.equals("tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity")) {
								intent.putExtra("caller_class_name", className);
							}
							else {
								intent.putExtra("caller_class_name", PlaceDetailActivity.class.getName());
							}
						}
						else {
							Log.d("into test PlaceDetailActivity className is Null, => SharePlaceFragmentActivity");
							intent.putExtra("caller_class_name", PlaceDetailActivity.class.getName());
						}
						intent.putExtras(boundle);
						startActivity(intent);
						finish();
					}

				}
			});

			ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonApply), (ImageView) findViewById(R.id.imageView_apply), new Runnable() {
				@Override
				public void run() {
					// The apply button lives in the edit bottom bar, so this save only runs while
					// editing.
					updatePlace(mEWhereService, findViewById(R.id.linearLayout_buttonApply));
				}
			});
		}
	}

	/**
	 * Holds at most one tracked map download. setData and onStart replace it, and onStop cancels
	 * it.
	 */
	private fetchMapImageTask	mFetchMapImageTask;

	/**
	 * Wraps one read-only TextView that can copy its shown text to the clipboard. Whether it has
	 * no data is decided by a NoDataCheckRule when one is given, otherwise by whether the text is
	 * empty.
	 */
	public class CopyTextView {
		private TextView			mTextView;
		private NoDataCheckRule		mNoDataCheckRule;

		public CopyTextView(int id, NoDataCheckRule mNoDataCheckRule) {
			this.mTextView = (TextView) findViewById(id);
			this.mNoDataCheckRule = mNoDataCheckRule;
		}

		public TextView getTextView() {
			return this.mTextView;
		}

		public void copyToClipboard() {
			Utility40.copyToClipboard(PlaceDetailActivity.this.mContext, this.mTextView.getText().toString());
		}

		/**
		 * The rule, when present, decides instead of the displayed text. This matters because the
		 * displayed text may be the no_data placeholder, which is not empty.
		 */
		public boolean isNoData() {
			boolean noData = true;
			if (mNoDataCheckRule != null) {
				noData = mNoDataCheckRule.isNoData();
			}
			else {
				String text = this.mTextView.getText().toString();
				noData = TextUtils.isEmpty(text) ? true : false;
			}

			return noData;
		}
	}

	/**
	 * Supplies a field-specific test that decides whether a field has no data. The three rules
	 * built in setData check the current place, not the TextView.
	 */
	public interface NoDataCheckRule {
		public boolean isNoData();
	}

	private void sendToast(String msg) {
		ToolUtils.makeTextToast(this, msg);
	}

	/**
	 * Does nothing but log when service is null. Otherwise it replaces place with data, shows
	 * name, phone and address with the no_data placeholder for missing values, and decides whether
	 * the map must be downloaded again. Copy-on-long-press listeners and the collect button are
	 * attached even when reading data fails part way.
	 */
	public void setData(EWhereService service, JSONObject data, String whoCall) {
		Log.d("into setData whoCall [" + whoCall + "]");
		if (service == null) {
			Log.w("setData() EWhereService == null");
		}
		else {
			try {
				place = data;
				Log.d("into PlaceDetailActivity initView bundle=[" + data.toString() + "]");

				// These reads throw when lat or lng is missing. The catch below then skips the
				// rest of the view filling, but the listeners are still attached.
				String nowLat = place.get("lat").toString();
				String nowLng = place.get("lng").toString();

				categoryText.setText(categoryName);

				NoDataCheckRule nameNoDataRule = new NoDataCheckRule() {

					@Override
					public boolean isNoData() {
						String name = null;
						try {
							name = place.get("name").toString();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						// Treats the placeholder text itself as missing, so a place stored with
						// that text is never copied.
						return name == null || TextUtils.isEmpty(name) || name.equals(getString(R.string.no_data));
					}
				};

				NoDataCheckRule addressNoDataRule = new NoDataCheckRule() {

					@Override
					public boolean isNoData() {
						String address = null;
						try {
							address = place.get("address").toString();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						// No data when the key is absent, empty, JSON null or the placeholder. For
						// example, a JSON null address gives the non-empty text "null" from
						// toString, but isNull makes it count as no data.
						return !(place.has("address") && !TextUtils.isEmpty(address) && !place.isNull("address") && !address.equals(getString(R.string.no_data)));
					}
				};

				NoDataCheckRule phoneNoDataRule = new NoDataCheckRule() {

					@Override
					public boolean isNoData() {
						String placePhone = null;
						try {
							placePhone = place.get("phone").toString();
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						// The literal text "null" counts as empty, matching what getString returns
						// for a JSON null phone.
						return TextUtils.isEmpty(placePhone) || "null".equals(placePhone) || placePhone.equals(getString(R.string.no_data));
					}
				};

				// Fresh wrappers are built on each call so that the rules read the place just
				// stored.
				mNameCopyTextView = new CopyTextView(R.id.textView_locationNameContent, nameNoDataRule);
				mAddressCopyTextView = new CopyTextView(R.id.textView_locationAddressContent, addressNoDataRule);
				mPhoneCopyTextView = new CopyTextView(R.id.textView_locationPhoneContent, phoneNoDataRule);

				// Placeholders that remain whenever the matching rule reports no data.
				String name = getString(R.string.no_data);
				String placePhone = getString(R.string.no_data);
				String address = getString(R.string.no_data);

				if (!mNameCopyTextView.isNoData()) {
					name = place.get("name").toString();
				}

				mNameCopyTextView.getTextView().setText(name);

				final ImageButton phoneCall = (ImageButton) findViewById(R.id.imageButton_locationPhoneCall);
				// With no phone the call button is hidden and the placeholder is shown. Otherwise
				// the trimmed number is given to the call button.
				if (mPhoneCopyTextView.isNoData()) {
					phoneCall.setVisibility(View.GONE);
				}
				else {
					placePhone = place.getString("phone");
					phoneCall.setVisibility(View.VISIBLE);
					TextViewUtils.setPhoneCallEvent(this, placePhone.trim(), phoneCall);
				}

				mPhoneCopyTextView.getTextView().setText(placePhone);

				if (!mAddressCopyTextView.isNoData()) {
					address = place.get("address").toString();
				}

				mAddressCopyTextView.getTextView().setText(address);

				Log.d("lat[" + lat + "] , lng [" + lng + "]");

				// On the first call lat and lng are still unset. They take the place's values, and
				// a fetch starts unless one is already running.
				if (ToolUtils.isEmpty(lat) && ToolUtils.isEmpty(lng)) {
					Log.d("第一次執行!!");
					lat = nowLat;
					lng = nowLng;
					if ((mFetchMapImageTask == null) || (mFetchMapImageTask.getStatus() != AsyncTask.Status.RUNNING)) {

						mFetchMapImageTask = new fetchMapImageTask(mapImage);
						mFetchMapImageTask.execute(lat, lng);
					}
				}
				else if (lat.equals(nowLat) && lng.equals(nowLng)) {
					Log.d("lat or lng 無任何變動!!");
				}
				else {
					Log.d("lat or lng 有變動!!");
					lat = nowLat;
					lng = nowLng;

					if ((mFetchMapImageTask != null) || (mFetchMapImageTask.getStatus() == AsyncTask.Status.RUNNING)) {
						mFetchMapImageTask.cancel(true);
					}
					// New coordinates, for example lat "25.03" becoming "25.04", start a download
					// for the new point after the old task has been cancelled.
					mFetchMapImageTask = new fetchMapImageTask(mapImage);
					mFetchMapImageTask.execute(lat, lng);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// The row and its text both copy on long press. Returning false leaves the event
			// unconsumed, so other long-click handling still runs. Fields with no data are never
			// copied.
			mLinearLayoutName.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.d("into setOnLongClick Name");
					if (!mNameCopyTextView.isNoData()) {
						Log.d("into setOnLongClick Name doCopy");
						mNameCopyTextView.copyToClipboard();
						sendToast(getString(R.string.poi_name_alrady_copy));
					}
					else {
						Log.d("into setOnLongClick Name no Copy");

					}

					return false;
				}
			});

			mNameCopyTextView.getTextView().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.d("into setOnLongClick NameText");
					if (!mNameCopyTextView.isNoData()) {
						Log.d("into setOnLongClick NameText doCopy");
						mNameCopyTextView.copyToClipboard();
						sendToast(getString(R.string.poi_name_alrady_copy));
					}
					else {
						Log.d("into setOnLongClick NameText no Copy");
					}

					return false;
				}
			});

			mLinearLyaoutAddress.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.d("into setOnLongClick Address");
					if (!mAddressCopyTextView.isNoData()) {
						Log.d("into setOnLongClick Address doCopy");
						mAddressCopyTextView.copyToClipboard();
						sendToast(getString(R.string.poi_address_alrady_copy));
					}
					else {
						Log.d("into setOnLongClick Address no Copy");
					}

					return false;
				}
			});

			mAddressCopyTextView.getTextView().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.d("into setOnLongClick AddressText");
					if (!mAddressCopyTextView.isNoData()) {
						Log.d("into setOnLongClick AddressText doCopy");
						mAddressCopyTextView.copyToClipboard();
						sendToast(getString(R.string.poi_address_alrady_copy));
					}
					else {
						Log.d("into setOnLongClick AddressText no Copy");
					}

					return false;
				}
			});

			mLinearLayoutPhoneNumber.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.d("into setOnLongClick PhoneNumber");
					if (!mPhoneCopyTextView.isNoData()) {
						Log.d("into setOnLongClick PhoneNumber doCopy, phoneNumber=[" + mPhoneCopyTextView.getTextView().getText().toString() + "]");
						mPhoneCopyTextView.copyToClipboard();
						sendToast(getString(R.string.poi_phone_alrady_copy));
					}
					else {
						Log.d("into setOnLongClick PhoneNumber no Copy");
					}

					return false;
				}
			});

			mPhoneCopyTextView.getTextView().setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					Log.d("into setOnLongClick PhoneNumberText");
					if (!mPhoneCopyTextView.isNoData()) {
						Log.d("into setOnLongClick PhoneNumberText doCopy, phoneNumber=[" + mPhoneCopyTextView.getTextView().getText().toString() + "]");
						mPhoneCopyTextView.copyToClipboard();
						sendToast(getString(R.string.poi_phone_alrady_copy));
					}
					else {
						Log.d("into setOnLongClick PhoneNumberText no Copy");
					}

					return false;
				}
			});

			// collect

			ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonCollect), (ImageView) findViewById(R.id.imageView_collect), new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject obj = new JSONObject();
						obj.put("name", mNameCopyTextView.getTextView().getText().toString());
						obj.put("lat", lat);
						obj.put("lng", lng);
						obj.put("status", "private");
						obj.put("place_category_id", 1);
						obj.put("phone", mPhoneCopyTextView.getTextView().getText().toString());
						obj.put("description", "");
						obj.put("address", mAddressCopyTextView.getTextView().getText().toString());

						final JSONObject fObj = obj;
						Log.i("mAddPlaceOnClickListener=>" + obj);

						progress.show();

						new Thread() {
							@Override
							public void run() {
								int placeCid = mEWhereService.createPlace(fObj);
								if (placeCid > 0) {
									new HUDProgress(mContext).show(2000, R.layout.alert_poi_added);
									JSONObject place = mEWhereService.getDBStoreManager().getEWhereStore().getPlaceByCid(placeCid);

									Intent intent = new Intent(mContext, PlaceDetailActivity.class);
									Bundle boundle = new Bundle();
									boundle.putString("sourceActivity", PlacesFragment.class.getSimpleName());
									boundle.putString("placeJsonObj", place.toString());
									intent.putExtras(boundle);

									startActivity(intent);

									finish();
								}
								// Dismisses the dialog whether or not createPlace succeeded.
								progress.dismissProgress();
							}
						}.start();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back while editing only leaves edit mode and consumes the key. Otherwise it
			// navigates as the top-bar back button does, and the event is still passed to the
			// superclass.
			if (isEditMode) {
				setEditMode(false);
				return true;
			}
			topBarBackClick();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		if (mThirdPartyNaviUIManager != null) {
			mThirdPartyNaviUIManager.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Chooses where back leads. The share-location caller simply finishes this screen.
	 * EWhereActivity or PlacesInTagActivity callers are reopened. Any other loadable class, or a
	 * missing extra, goes to EWhereActivity with PlacesFragment as "init_fragment". A name that
	 * Class.forName cannot load is caught, and the screen stays open.
	 */
	private void topBarBackClick() {
		if (getIntent().getStringExtra("caller_class_name") != null) {
			String className = getIntent().getStringExtra("caller_class_name");
			Log.d("into test PlaceDetailActivity className=[" + className + "]");
			try {
				if (className.equals("tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity")) {
					finish();
				}
				else {
					Intent intent;
					Class<?> cls = Class.forName(className);
					if (cls.equals(EWhereActivity.class)) {
						Log.d("into PlaceDetailActivity back to " + cls);
						intent = new Intent().setClass(getApplicationContext(), cls);

					}
					else if (cls.equals(PlacesInTagActivity.class)) {
						Log.d("into PlaceDetailActivity back to " + cls);
						intent = new Intent().setClass(getApplicationContext(), cls);
					}
					else {
						intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
					}
					intent.putExtra("init_fragment", PlacesFragment.class);
					// Reuses an existing instance of the target activity instead of creating a new
					// one.
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					finish();

				}
			}
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		else {
			Log.d("into PlaceDetailActivity 沒有指定KEY_CALLER_CLASS_NAME 說要回去哪裡，回到PlacesFragment頁面");
			Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
			intent.putExtra("init_fragment", PlacesFragment.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Clears the tag row and adds arraySize blank TextViews. setPlaceTag fills them by index, so
	 * the array length must match the tags array.
	 */
	private void addNewTagItem(int arraySize) {
		mAutoNewLineLinearLayout.removeAllViews();
		mTagView = new TextView[arraySize];
		for (int i = 0; i < arraySize; i++) {
			mTagView[i] = new TextView(PlaceDetailActivity.this);
			mAutoNewLineLinearLayout.addView(mTagView[i]);
		}
		return;
	}

	/**
	 * 設定套用標籤時，將已套用標籤顯的繫結上去
	 * 
	 * @param service
	 * @param data 已關聯到place的tags
	 */
	private void setPlaceTag(EWhereService service, JSONObject data) {
		Log.d("into PlaceDetailActivity setPlaceTag data=>[" + data + "]");
		try {
			JSONArray jsonArray = data.getJSONArray("tags");
			Log.d("into PlaceDetailActivity Tag jsonArray=>[" + jsonArray.toString() + "]");
			if (jsonArray.length() > 0) {
				addNewTagItem(jsonArray.length());
				isTag = true;
				Log.d("into PlaceDetailActivity setPlaceTag jsonArray.length()=>[" + jsonArray.length() + "]");
				for (int i = 0; i < jsonArray.length(); i++) {
					long sid = jsonArray.getJSONObject(i).optLong("id");
					final JSONObject json = service.getDBStoreManager().getEWhereStore().getTagBySid(sid);
					Log.d("into PlaceDetailActivity setPlaceTag sid=>[" + sid + "],json=>[" + json + "]");

					new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					mTagView[i].setText(json.getString("name"));
					mTagView[i].setTextColor(Color.parseColor("#FFFFFF"));
					mTagView[i].setBackgroundResource(R.drawable.bg_middle_tag_body);

					mTagView[i].setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("into mTagView onClick Event tagId=[" + String.valueOf(json) + "]");
							startActivity(new Intent(PlaceDetailActivity.this, PlacesInTagActivity.class).putExtra("tag", String.valueOf(sid)));
						}
					});
				}
				findViewById(R.id.linearLayout_usertag).setVisibility(View.VISIBLE);
			}
			else {
				findViewById(R.id.linearLayout_usertag).setVisibility(View.INVISIBLE);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads a static map image at zoom 17 sized to the measured container, then sets it on the
	 * ImageView. The view is held through a WeakReference, so a finished activity's view can still
	 * be collected.
	 */
	private class fetchMapImageTask extends AsyncTask<String, String, Bitmap> {
		private final WeakReference<ImageView>	imageViewRef;
		public PlaceDetailActivity				mPlaceDetailActivity;

		public fetchMapImageTask(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// wait until the map container has been measured
			while (mapWidth == 0) {
				Log.d("into PlaceDetailActivity fetchMapImageTask doInBackground mapWidth == 0");
			}

			// The coordinates arrive as the strings stored in lat and lng, for example "25.0330".
			// They are parsed to doubles for the map call.
			String lat = params[0].toString();
			String lng = params[1].toString();

			int newMapWidth = mapWidth;
			int newMapHeight = mapHeight;

			Bitmap bitmap;
			bitmap = EZMapManager.getStaticMap(mContext, newMapWidth, newMapHeight, Double.parseDouble(lat), Double.parseDouble(lng), 17.0F);

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap leaves the previous image in place. A cancelled task gets onCancelled
			// instead of this method, so it never sets an image.
			if (result != null) {
				if (imageViewRef != null) {
					ImageView imageView = imageViewRef.get();
					if (imageView != null) {
						imageView.setImageBitmap(result);
					}
				}
			}
		}
	}
}
