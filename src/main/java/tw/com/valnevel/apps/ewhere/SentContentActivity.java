/*
 * Shows one share the user has already sent. The share's cid comes from the "id" extra, and once
 * the service reaches onReady the share record is loaded from the store. It fills the subject,
 * creation time, message, receiver list and place list, then wires up the bottom-bar buttons. A
 * share with at most one place gets a bar with navigation and to-go actions, and larger shares get
 * the multi bar. Both bars can collect every place into the user's places on a background thread,
 * or pass the checked places to the share screen. The callback is registered in onResume and
 * cleared in onPause, and both back paths return to EWhereActivity showing SentFragment.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.groupshare.SharePlaceFragmentActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.thirdpartynavimanager.ThirdPartyNaviUIManager;
import tw.com.valnevel.apps.ewhere.util.ExpandableListView;
import tw.com.valnevel.apps.ewhere.util.Utils;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.HUDProgress;
import tw.com.valnevel.util.LocationUtils;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

/** The activity for show share content. */
public class SentContentActivity extends TrackedActivity {
	protected static EZLog                   mLog = EZLog.newInstance(true);
	/**
	 * Created in onCreate as non-cancelable, shown while collect runs and dismissed from the
	 * worker thread.
	 */
	private ProgressDialog            progress;
	private ThirdPartyNaviUIManager   mThirdPartyNaviUIManager;

	/**
	 * Backs the POI list adapter, while placesAry holds the same place objects as a JSONArray for
	 * collect. setPlaces rebuilds both.
	 */
	private List<JSONObject>          places = null;
	private JSONArray                 placesAry = null;
	int mapHeight;
	int mapWidth = 0;
	/**
	 * The share cid read from the "id" extra, passed on to the edit-place and share screens.
	 */
	private long                      placeShareId = 0;
	private UICallback                mUICallback   = null;
	private EWhereService             mEWhereService            = null;
	private ShareListAdapter          sharelistAdapter = null;
	private View                      mLinarLayoutBottomBar;
	private View                      mLinarLayoutBottomBarMuti;
	/**
	 * True when the share has zero or one place; initViewPager uses it to pick which bottom bar is
	 * visible.
	 */
	private boolean                   showSinglePlaceOption = false;
	/**
	 * Number of places createPlace accepted during the latest collect(JSONArray) run.
	 */
	private int                       mCollectAdd = 0;

	private ConnectivityManager cm = null;
	private NetworkInfo netInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share_record_sent);
		mLog.d("onCreate()");

		View titleView = findViewById(R.id.relativeLayout_navBar);
		TextView tv = (TextView) titleView.findViewById(R.id.textView_title);
		tv.setText(R.string.msg_content);
		titleView.findViewById(R.id.relativeLayout_back)
		.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoSentFragment();
			}}
		);

		places = new ArrayList<JSONObject>();
		placesAry = new JSONArray();
		progress = ProgressDialog.createProgressDialog(this, 10L, null);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));

		initConnectivityManager();

		mUICallback = createUICallback();
	}

	/** For internet checking. */
	private void initConnectivityManager() {
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
	}

	/** Check if internet is connected.
	 * @return true is connected. false is not.
	 * */
	private boolean isInternetConnected() {
		// Queried again on each call rather than relying on the value cached in
		// initConnectivityManager, because connectivity can change after onCreate.
		netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean processed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			gotoSentFragment();
			processed = true;
			break;
		}
		return processed;
	}

	private void createThirdPartyNaviUIManager(Activity activity, EWhereService eWhereService) {
		// Created on the first onReady and reused on later ones, so repeated service callbacks do
		// not replace the manager.
		if (null == mThirdPartyNaviUIManager) {
			mThirdPartyNaviUIManager = new ThirdPartyNaviUIManager(activity, eWhereService);
		}
	}

	private UICallback createUICallback() {
		UICallback callback = new UICallback() {
			@Override
			public void onReady(EWhereService eWhereService) {
				mLog.d("onReady ==>"+eWhereService);
				// Stored first because setReceiverUser and the button handlers read
				// mEWhereService.
				mEWhereService = eWhereService;

				createThirdPartyNaviUIManager(SentContentActivity.this, eWhereService);

				// With a null service nothing is loaded and initViewPager is not called.
				if (eWhereService != null){
					EWhereStoreInterface eWhereStore = eWhereService.getDBStoreManager().getEWhereStore();

					Intent it = getIntent();
					Bundle extras = it.getExtras();
					// Without extras the share is not loaded, but initViewPager still runs on the
					// empty places list.
					if (extras != null){
						try {
							// Bundle.getLong gives 0 when "id" is absent.
							long id = extras.getLong("id");
							// place share id
							placeShareId = id;
							JSONObject shareObj = eWhereStore.getShareByCid(id);
							if (shareObj != null) {
								JSONArray places = shareObj.getJSONArray("places");
								JSONArray receiver_users = shareObj.getJSONArray("receiver_users");
								String subject = shareObj.getString(eWhereStore.getShareSchema().SUBJECT.getName());

								// A subject stored as the literal text "null" counts as missing
								// and is replaced by the joined place names.
								if(TextUtils.isEmpty(subject) || "null".equals(subject)) {
									subject = getPlaceName(places);
								}

								// The stored creation time is treated as seconds and multiplied by
								// 1000 for formatting; optLong yields 0 if the column is absent.
								long created_at = shareObj.optLong(eWhereStore.getShareSchema().CREATED_AT.getName()) * 1000;
								setMessageSubject(eWhereService, subject, created_at);

								String message = shareObj.getString(eWhereStore.getShareSchema().MESSAGE.getName());
								if(TextUtils.isEmpty(message) || "null".equals(message)) {
									message = "";
								}
								setMessageText(message);

								setReceiverUser(receiver_users);

								// The first argument is the places field and the second is the
								// local JSONArray that shadows it.
								setPlaces(SentContentActivity.this.places, places);
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					initViewPager();
				}
			}
		};
		callback.setParent(this);

		return callback;
	}

	/** Get place name from places JSONArray. */
	public String getPlaceName(JSONArray places) {
		// Joins the "name" of each place with commas and drops the trailing comma. For example,
		// "Home" and "Office" build "Home,Office," and return "Home,Office". An empty array
		// returns "", and a place without a name adds an empty segment.
		String placeStr = "";
		for (int i = 0; i < places.length(); i++) {
			try {
				JSONObject o = (JSONObject) places.get(i);
				placeStr += o.optString("name");
				placeStr += ",";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return placeStr.isEmpty() ? placeStr : placeStr.substring(0, placeStr.lastIndexOf(","));
	}

	/** Set places. */
	public void setPlaces(List<JSONObject> jsonPlaces, JSONArray places_json) throws JSONException {
		// The list is cleared in place, while placesAry is replaced with a new array. A non-object
		// entry throws out of the loop and leaves both partly filled.
		jsonPlaces.clear();
		placesAry = new JSONArray();
		int len = places_json.length();
		// A length of 0 or 1 selects the single-place bar.
		showSinglePlaceOption = (len <= 1) ? true : false;
		for (int i = 0; i < len; i++) {
			JSONObject place = places_json.getJSONObject(i);
			jsonPlaces.add(place);
			placesAry.put(place);
		}
	}

	/** Set message subject. */
	public void setMessageSubject(EWhereService service, String subject, long created_at) {
		TextView messageTextView = (TextView)findViewById(R.id.textView_shareSubject);
		if (messageTextView != null) {
			messageTextView.setText(subject);
		}
		TextView timeTextView = (TextView)findViewById(R.id.textView_time);
		if (timeTextView != null) {
			timeTextView.setText(service.getCreatedDateTime(created_at, "",1));
		}
	}

	/**
	 * Sets message area text.
	 */
	public void setMessageText(String message) {
		TextView messageTextView = (TextView)findViewById(R.id.textView_Message);
		if (messageTextView != null) {
			// An empty message hides the view instead of showing a blank area.
			if (message.isEmpty()) {
				messageTextView.setVisibility(View.GONE);
			}else{
				messageTextView.setText(message);
			}
		}
	}

	/** Set message receiver(sent from). */
	public void setReceiverUser(JSONArray receiverAry) throws JSONException {
		mLog.d("setReceiverUser", receiverAry);
		TextView sendTitleTextView = (TextView)findViewById(R.id.textView_sendTitle);
		if (sendTitleTextView != null) {
			sendTitleTextView.setText(R.string.send_to);
		}
		List<JSONObject> users = new ArrayList<JSONObject>();
		for (int i = 0; i < receiverAry.length(); i++) {
			JSONObject user = receiverAry.getJSONObject(i);
			JSONObject userInfo = mEWhereService.getDBStoreManager().getEleaDriveStore().getUserBySid(user.optInt("id"));
			if (userInfo != null) {
				users.add(userInfo);
			}
			else {
				JSONObject noUserInfo = new JSONObject();
				noUserInfo.put("name", user.optString("email"));
				noUserInfo.put("icon", "");
				users.add(noUserInfo);
			}
		}
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView_User);
		TagListAdapter shareuserlistAdapter = new TagListAdapter(SentContentActivity.this, users);
		listView.setAdapter(shareuserlistAdapter);
	}

	/** Initialize the listview. */
	private void initViewPager(){
		// places is set in onCreate, so this holds unless onCreate did not run.
		if (places != null) {
			mLog.d("initViewPager", places);

			ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView_POIs);
			sharelistAdapter = new ShareListAdapter(SentContentActivity.this, places);
			listView.setAdapter(sharelistAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					mLog.d("onItemClick", id, sharelistAdapter.getItem(position));
					// The clicked row's id goes out as "id", next to the share cid as "shareId".
					long shareId = id;
					Intent intent = new Intent(SentContentActivity.this, ContentEditPlaceActivity.class);
					Bundle args = new Bundle();
					args.putString("sourceActivity", SentContentActivity.class.getSimpleName());
					args.putBoolean("isSent", true);
					args.putLong("shareId", placeShareId);
					args.putLong("id", shareId);
					intent.putExtras(args);
					startActivity(intent);
				}
			});

			// Both collect buttons pass all of placesAry, not only checked rows.
			ViewUtils.setImageViewClickEffect(findViewById(R.id.linarLayout_buttonCollect_muti), (ImageView)findViewById(R.id.imageButton_Collect_muti), new Runnable() {
				public void run() {
					collect(placesAry);
				}
			});

			ViewUtils.setImageViewClickEffect(findViewById(R.id.linarLayout_buttonCollect), (ImageView)findViewById(R.id.imageButton_Collect), new Runnable() {
				public void run() {
					collect(placesAry);
				}
			});

			mLinarLayoutBottomBar = findViewById(R.id.linarLayout_bottomBar);
			mLinarLayoutBottomBarMuti = findViewById(R.id.linarLayout_bottomBar_muti);
			if (showSinglePlaceOption) {
				ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonNavi), (ImageView)findViewById(R.id.imageView_navi), new Runnable() {
					public void run() {
						// Needed because showSinglePlaceOption is also true for a share with no
						// places.
						if (places.isEmpty()) {
							return;
						}
						JSONObject json = (JSONObject) places.get(0);
						mLog.d("linearLayout_buttonNavi", json);
						// Navigation needs network access; without it only a toast is shown.
						if (isInternetConnected() == false) {
							ToolUtils.makeTextToast(getApplicationContext(), R.string.not_connected_to_network);
						} else {
							LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
							Location cloc = LocationUtils.getCurrentLocation(mLocationManager);

							EZLatLng ezLatLng = null;
							// With no current location fix, the origin comes from
							// Utils.getEZLatLng instead.
							if (cloc == null) {
								ezLatLng = Utils.getEZLatLng(
										getApplicationContext(), mEWhereService);
							} else {
								ezLatLng = new EZLatLng(cloc.getLatitude(),
										cloc.getLongitude(), EZLatLng.Type.WGS84);
							}
							EZLatLng eZLatLngc = (EZLatLng) ezLatLng;
							// lat and lng are read as strings and parsed into a WGS84 destination,
							// the same type as the GPS-based origin.
							EZLatLng eZLatLngd = new EZLatLng(Double.parseDouble(json
									.optString("lat")), Double.parseDouble(json
									.optString("lng")), EZLatLng.Type.WGS84);
							mThirdPartyNaviUIManager.doThirdPartyNaviOperation(	null, json.optString("name"),
									json.optString("address"), eZLatLngc,
									eZLatLngd);
						}
					}
				});

				ViewUtils.setImageViewClickEffect(findViewById(R.id.linarLayout_buttonToGo), (ImageView)findViewById(R.id.imageButton_ToGo), new Runnable() {
					public void run() {
						// Creates a to-go entry from the first place and opens EWhereActivity with
						// its serial, clearing activities above it. Any exception is printed and
						// nothing opens.
						try {
							JSONObject json = (JSONObject) places.get(0);
							long serial = mEWhereService.createTogo(json.optString("name"),
									Double.parseDouble(json.optString("lat")),	Double.parseDouble(json.optString("lng")),
									json.optString("address"), json.optString("phone"));
							Intent intent = new Intent(SentContentActivity.this, EWhereActivity.class);
							intent.putExtra("togo", serial);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				// Single bar shown and multi bar gone; in the other branch the single bar is
				// INVISIBLE, so it still takes up layout space.
				mLinarLayoutBottomBarMuti.setVisibility(View.GONE);
				mLinarLayoutBottomBar.setVisibility(View.VISIBLE);
			} else {
				mLinarLayoutBottomBarMuti.setVisibility(View.VISIBLE);
				mLinarLayoutBottomBar.setVisibility(View.INVISIBLE);
			}

			ViewUtils.setImageViewClickEffect(findViewById(R.id.linarLayout_buttonShare), (ImageView)findViewById(R.id.imageButton_Share), new Runnable() {
				public void run() {
					// Only checked places are shared; with none checked the tap does nothing.
					// Otherwise this activity finishes after starting the share screen.
					ArrayList<String> sharePlaces = sharelistAdapter.getCheckedItemString();
					if (sharePlaces.size() > 0) {
						Intent i = new Intent(SentContentActivity.this, SharePlaceFragmentActivity.class);
						i.putStringArrayListExtra("places", sharePlaces);
						i.putExtra("placeShareId", placeShareId);
						i.putExtra("caller_class_name", SentContentActivity.class.getName());
						startActivity(i);
						finish();
					}
				}
			});

			ViewUtils.setImageViewClickEffect(findViewById(R.id.linarLayout_buttonShare_muti), (ImageView)findViewById(R.id.imageButton_Share_muti), new Runnable() {
				public void run() {
					// Same behavior as the single-bar share button.
					ArrayList<String> sharePlaces = sharelistAdapter.getCheckedItemString();
					if (sharePlaces.size() > 0) {
						Intent i = new Intent(SentContentActivity.this, SharePlaceFragmentActivity.class);
						i.putStringArrayListExtra("places", sharePlaces);
						i.putExtra("placeShareId", placeShareId);
						i.putExtra("caller_class_name", SentContentActivity.class.getName());
						startActivity(i);
						finish();
					}
				}
			});
		}
	}

	public void collect(final JSONArray placeAry){
		// Reset before the worker thread starts, which then counts each place with a positive
		// createPlace result.
		mCollectAdd = 0;
		// An empty array only logs; no dialog is shown.
		if (placeAry.length() > 0){
			final EWhereService service = mEWhereService;
			// Without a service the call does nothing.
			if (service != null) {
				progress.show();
				new Thread() {
					public void run() {
						for (int i = 0;i < placeAry.length(); i++){
							try {
								JSONObject place = placeAry.getJSONObject(i);
								int result = service.createPlace(place);
								if (result > 0) {
									mCollectAdd++;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// The added-POI HUD appears for 2000 ms and PlacesFragment opens only if
						// at least one place was created; the dialog is dismissed either way.
						if (mCollectAdd > 0) {
							new HUDProgress(getBaseContext()).show(2000, R.layout.alert_poi_added);
							gotoPlacesFragment();
						}
						progress.dismissProgress();
					}
				}.start();
			}
		} else {
			mLog.v("placeAry.length <= 0 !!");
		}
	}

	/** Collect the place JSONObject.
	 * @param place
	 * */
	@Deprecated
	public void collect(final JSONObject place) {
		final EWhereService service = mEWhereService;
		if (mEWhereService != null) {
			try {
				// The place is re-parsed from its text form, so the worker thread uses a separate
				// JSONObject.
				final JSONObject obj = new JSONObject(place.toString());
				mLog.i("collect", obj);
				progress.show();
				new Thread() {
					public void run() {
						int result = service.createPlace(obj);
						if (result > 0) {
							new HUDProgress(getBaseContext()).show(2000, R.layout.alert_poi_added);
							gotoPlacesFragment();
						}
						progress.dismissProgress();
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Goto PlacesFragment. */
	private void gotoPlacesFragment() {
		Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
		intent.putExtra("init_fragment",
		    PlacesFragment.class);
		// REORDER_TO_FRONT brings an existing EWhereActivity forward, and the "init_fragment"
		// extra names the fragment to show; this activity then finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	/** Goto SentFragment. */
	private void gotoSentFragment() {
		Intent intent = new Intent().setClass(getApplicationContext(),
		    EWhereActivity.class);
		intent.putExtra("init_fragment", SentFragment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mThirdPartyNaviUIManager != null){
			// Forwards lifecycle events to the navigation manager once it exists.
			mThirdPartyNaviUIManager.onResume();
		}
		EWhereService.setCallback(mUICallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mThirdPartyNaviUIManager != null){
			mThirdPartyNaviUIManager.onPause();
		}

		EWhereService.setCallback(null);
	}

	@Override
	public void onDestroy() {
		// Empties the list the POI adapter was built on.
		if (places != null)
			places.clear();

		if(mThirdPartyNaviUIManager != null){
			mThirdPartyNaviUIManager.onDestroy();
		}

		super.onDestroy();
	}

}
