/*
 * Shows one received share record and lets the user act on its places. The callback built in
 * onCreate is registered only between onResume and onPause, and its onReady stores the
 * EWhereService, reads the record id from the launching Intent, marks the record read and loads
 * its JSON from the store. That JSON fills the subject, time, message, sender and the places list.
 * initViewPager then wires the list and the bottom bars: a record with at most one place gets the
 * single bar with navigation and to-go actions, and larger ones get the multi bar. Collect copies
 * places into local storage on a worker thread, then returns to EWhereActivity.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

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

public class ReceivedContentActivity extends TrackedActivity{
	
	/**
	 * Holds the same place objects as placesAry; setPlaces refills both together, so the list
	 * adapter and collect see the same places.
	 */
	private List<JSONObject> places = null;
	private JSONArray placesAry=null;
	/**
	 * Id of the received record, taken from the launching extras; it is passed on to the edit and
	 * share screens.
	 */
	private long placeShareId =0;
	
	private UICallback mUICallback = null;
	private EWhereService mEWhereService = null;
	private ShareListAdapter sharelistAdapter =null;
	/**
	 * Set by setPlaces to true when the record has zero or one place; initViewPager reads it to
	 * choose which bottom bar to show.
	 */
	private boolean showSinglePlaceOption = false;
	private ProgressDialog progress;
	/**
	 * Count of places stored by the last collect(JSONArray) call; it is reset on the calling
	 * thread and incremented on the worker thread.
	 */
	private int mCollectAdd = 0;
	private View mLinarLayoutBottomBar;
	private View mLinarLayoutBottomBarMuti;
	protected static EZLog mLog = EZLog.newInstance(true);
	
	private ConnectivityManager cm = null;
	/**
	 * Snapshot of the active network; isInternetConnected replaces it on every check, so the value
	 * from init is never relied on.
	 */
	private android.net.NetworkInfo netInfo = null;
	
	private ThirdPartyNaviUIManager mThirdPartyNaviUIManager;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.share_record_received);
		
		/* customize title bar (navigation bar) */
		View layoutNavBar = findViewById(R.id.relativeLayout_navBar);
		TextView textViewNavBarTitle = (TextView) layoutNavBar.findViewById(R.id.textView_title);
		textViewNavBarTitle.setText(R.string.msg_content);
		
		// The on-screen back button runs the same two steps as the hardware back key in onKeyDown.
		layoutNavBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReceivedContentActivity.this.checkBackEwhere();
				gotoSentFragment();
				
			}
		});
		
		// Starting with empty containers means initViewPager and onDestroy find non-null values
		// even when no record loads.
		places = new ArrayList<JSONObject>();
		placesAry=new JSONArray();
		
		progress = ProgressDialog.createProgressDialog(ReceivedContentActivity.this, 10, null);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));
		
		initConnectivityManager();
		
		// The callback is only created here; onResume registers it with EWhereService and onPause
		// removes it.
		mUICallback = createUICallback();
	}
	
	private void initConnectivityManager() {
		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
	}

	/**
	 * Queries the active network again on each call, so a connection lost since onCreate is
	 * reported as not connected.
	 */
	private boolean isInternetConnected() {
		netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds the manager only once; if onReady runs again on a later resume, the first manager and
	 * service are kept.
	 */
	private void createThirdPartyNaviUIManager(Activity activity, final EWhereService service) {
		if (mThirdPartyNaviUIManager == null) {
			mThirdPartyNaviUIManager = new ThirdPartyNaviUIManager(activity, service);
		}
	}
	
	private UICallback createUICallback() {
		UICallback callback = new UICallback() {

			@Override
			public void onReady(final EWhereService service) {

				mLog.d("onReady ==>" + service);
				// This field must be set before setReceivedRead and setSenderUser below, because
				// both read mEWhereService rather than the parameter.
				mEWhereService = service;
				
				createThirdPartyNaviUIManager(ReceivedContentActivity.this, service);
				
				// With a null service nothing is loaded and initViewPager is not called, so the
				// list and buttons stay unwired.
				if(service !=null){
					final EWhereStoreInterface store = service.getDBStoreManager().getEWhereStore();
					
					Intent intent = getIntent();
					Bundle bundle = intent.getExtras();
					
					try {		
					
						if(bundle !=null){
							
							// The extra's key is the ID column name from the received schema; a
							// missing key gives 0.
							long id = bundle.getLong(store.getReceivedSchema().ID.getName());
							placeShareId=id;
				
							mLog.d("placeShareId ["+placeShareId+"]");
							
							/**
							 *設定為已讀取狀態
							 */
							setReceivedRead(placeShareId);
							
							JSONObject obj = service.getDBStoreManager().getEWhereStore()
									.getReceivedByCid(id);
	
							if(obj !=null){
								
								JSONArray places_json = obj.getJSONArray("places");
								JSONObject sender_user_json = obj.getJSONObject("sender_user");
								String subject = obj.getString(store.getShareSchema().SUBJECT.getName());	
								// Both an empty subject and the literal text "null" fall back to
								// the joined place names, so places A and B give "A,B".
								if (TextUtils.isEmpty(subject) || "null".equals(subject)) {
									subject = getPlaceName(places_json);
								}
								// The stored time is multiplied by 1000, so 1,700,000,000 becomes
								// 1,700,000,000,000; a missing field gives 0.
								long created_at = obj.optLong(store.getShareSchema().CREATED_AT.getName()) * 1000L;
								setMessageSubject(service, subject, created_at);
								
								String message = obj.getString(store.getShareSchema().MESSAGE.getName());
								if(TextUtils.isEmpty(message) || "null".equals(message)){
									message="";
								}
								
								setMessageText(message);
								
								setSenderUser(sender_user_json);
								// setPlaces must run before initViewPager, which reads places,
								// placesAry and showSinglePlaceOption.
								setPlaces(places, places_json);
	
							}
								
						}else{
							mLog.d("into ReceivedContentActivity bundle is null");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					initViewPager();
				}	
			}		
		};
		
		callback.setParent(this);
		
		return callback;
	}
	
	/**
	 * A place without a "name" adds an empty part, so names A, missing and B give "A,,B".
	 */
	public String getPlaceName(JSONArray places) {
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
		// For names A and B the buffer is "A,B," and the text up to the last comma gives "A,B"; no
		// places give "".
		return placeStr.isEmpty() ? "" : placeStr.substring(0, placeStr.lastIndexOf(","));
	}
	
	/**
	 * Clears the caller's list and replaces placesAry, so calling again does not add duplicates.
	 * For example, three places give the multi bar and one place gives the single bar.
	 */
	public void setPlaces(List<JSONObject> jsonPlaces,JSONArray places_json) throws JSONException {
		
		jsonPlaces.clear();
		placesAry = new JSONArray();
		int len = places_json.length();
		showSinglePlaceOption = (len <= 1) ? true : false;
		for(int i=0;i<len;i++){
			JSONObject place = places_json.getJSONObject(i);
			jsonPlaces.add(place);
			placesAry.put(place);
		}
	}

	/**
	 * Date formatting is left to the service; each view is updated only if it exists in the
	 * current layout.
	 */
	public void setMessageSubject(EWhereService service, String text, long created_at) {
		TextView messageTextView= (TextView)findViewById(R.id.textView_shareSubject);
		if (messageTextView != null) {
			messageTextView.setText(text);
		}
		TextView timeTextView = (TextView) findViewById(R.id.textView_time);
		if (timeTextView != null) {
			String dateStr = service.getCreatedDateTime(created_at, "", 1);
			timeTextView.setText(dateStr);
		}
	}
	
	/**
	 * An empty text hides the message view; nothing here makes that view visible again.
	 */
	public void setMessageText(String text) {
		TextView messageTextView= (TextView)findViewById(R.id.textView_Message);
		if (messageTextView != null) {
			if (text.isEmpty()) {
				messageTextView.setVisibility(View.GONE);
			} else {
				messageTextView.setText(text);
			}
		}
	}
	
	/**
	 * Looks up the sender in a separate store using the "id" field of the sender JSON, which gives
	 * 0 if absent. If no stored user is found, only the title label changes.
	 */
	public void setSenderUser(JSONObject senderJSON) throws JSONException {
		TextView titleView = (TextView)findViewById(R.id.textView_sendTitle);
		if (titleView != null) {
			titleView.setText(R.string.send_from);
		}
		JSONObject user = mEWhereService.getDBStoreManager().getEleaDriveStore()
				.getUserBySid(senderJSON.optLong("id"));
			
		if(user != null){
			String username = mEWhereService.getDisPlayNameWithUserOrContact(user);
			TextView userView = ((TextView) findViewById(R.id.textView_selectedUserName));
			userView.setText(username);
			
			ImageView userImgView = ((ImageView) findViewById(R.id.imageView_selectedUserImage));
			
			// Glide shows the sample image while loading, when the icon URL is null and when
			// loading fails.
			Glide.with(this)
				 .load(user.optString("icon"))
			 	 .diskCacheStrategy(DiskCacheStrategy.ALL)
			 	 .error(R.drawable.image_select_user_image_sample_big)
			 	 .fallback(R.drawable.image_select_user_image_sample_big)
			 	 .placeholder(R.drawable.image_select_user_image_sample_big)
			 	 .into(userImgView);
			
			findViewById(R.id.frameLayout_selectedEmail).setVisibility(View.GONE);
			
			// A stored user whose id is 1 has the name view hidden; any other id shows it.
			if(user.getLong("id")==1){
				userView.setVisibility(View.GONE);	
			}else{
				userView.setVisibility(View.VISIBLE);	
			}
		}
		
	}

	private void initViewPager() {
		
		if(places !=null){
			mLog.d("initViewPager",places);
			final ExpandableListView listView = (ExpandableListView) findViewById(R.id.listView_POIs);
			sharelistAdapter=new ShareListAdapter(this, places);
			listView.setAdapter(sharelistAdapter);
			
			// The item id from the adapter goes in "id", and the whole record id goes in
			// "shareId".
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long shareId) {
					mLog.d("onItemClick",shareId,sharelistAdapter.getItem(position));
					
					Intent intent = new Intent(ReceivedContentActivity.this, ContentEditPlaceActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("sourceActivity", ReceivedContentActivity.class.getSimpleName());
					bundle.putBoolean("isSent", false);
					bundle.putLong("shareId", placeShareId);
					bundle.putLong("id", shareId);
					intent.putExtras(bundle);
					startActivity(intent);
						
				}
			});
			
			// The collect buttons on both bars pass every place, not only the checked ones.
			ViewUtils.setImageViewClickEffect(
					this.findViewById(R.id.linarLayout_buttonCollect_muti)
					, (ImageView) this.findViewById(R.id.imageButton_Collect_muti)
					,new Runnable () {
						@Override
						public void run() {
							collect(placesAry);
						}
					}
			);
			ViewUtils.setImageViewClickEffect(
					this.findViewById(R.id.linarLayout_buttonCollect)
					, (ImageView) this.findViewById(R.id.imageButton_Collect)
					,new Runnable () {
						@Override
						public void run() {
							collect(placesAry);
						}
					}
			);
			mLinarLayoutBottomBar = findViewById(R.id.linarLayout_bottomBar);
			mLinarLayoutBottomBarMuti = findViewById(R.id.linarLayout_bottomBar_muti);
			if (showSinglePlaceOption) {
				ViewUtils.setImageViewClickEffect(
						this.findViewById(R.id.linearLayout_buttonNavi)
						, (ImageView) this.findViewById(R.id.imageView_navi)
						,new Runnable () {
							@Override
							public void run() {
								// Navigation uses only the first place, and an empty list makes
								// the tap do nothing.
								if (places.isEmpty()) {
									return;
								}
								final JSONObject json = places.get(0);
								mLog.d("linearLayout_buttonNavi", json);
								if (!isInternetConnected()) {
									ToolUtils.makeTextToast(getApplicationContext(), R.string.not_connected_to_network);
									return;
								}
									
								LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
								Location currentLocation = LocationUtils.getCurrentLocation(locationManager);
								EZLatLng currentLocationLatLng = null;
								// If the location manager gives no fix, a position from Utils and
								// the service is used instead.
								if (currentLocation == null) {
									currentLocationLatLng = Utils.getEZLatLng(getApplicationContext(), mEWhereService);
								}
								else {
									currentLocationLatLng = new EZLatLng(currentLocation.getLatitude(), currentLocation.getLongitude(), EZLatLng.Type.WGS84);
								}
						    	
								EZLatLng targetLatLng = new EZLatLng(
										Double.parseDouble(json.optString("lat"))
										, Double.parseDouble(json.optString("lng"))
										, EZLatLng.Type.WGS84
								);
								mThirdPartyNaviUIManager.doThirdPartyNaviOperation(null, json.optString("name")
										, json.optString("address"), currentLocationLatLng, targetLatLng);
							}
						}
				);
				ViewUtils.setImageViewClickEffect(
						this.findViewById(R.id.linarLayout_buttonToGo)
						, (ImageView) this.findViewById(R.id.imageButton_ToGo)
						,new Runnable () {
							@Override
							public void run() {
								// Creates a to-go entry for the first place and hands its serial
								// to EWhereActivity. Any exception, including one from an empty
								// list, is printed and the tap has no effect.
								try{
									JSONObject json = places.get(0);
									long serial = mEWhereService.createTogo(json.optString("name")
											,Double.parseDouble(json.optString("lat"))
											,Double.parseDouble(json.optString("lng"))
											,json.optString("address")
											,json.optString("phone"));
									Intent it = new Intent(ReceivedContentActivity.this,EWhereActivity.class);
									it.putExtra("togo", serial);
									it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(it);
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
						}
				);
				// The single case hides the multi bar completely, while the multi case makes the
				// single bar INVISIBLE, so it still takes up layout space.
				mLinarLayoutBottomBarMuti.setVisibility(View.GONE);
				mLinarLayoutBottomBar.setVisibility(View.VISIBLE);
			} else {
				mLinarLayoutBottomBarMuti.setVisibility(View.VISIBLE);
				mLinarLayoutBottomBar.setVisibility(View.INVISIBLE);
			}
			
			
			// Both share buttons send only the places checked in the adapter; with none checked
			// the tap does nothing, otherwise this activity finishes.
			ViewUtils.setImageViewClickEffect(
					this.findViewById(R.id.linarLayout_buttonShare_muti)
					, (ImageView) this.findViewById(R.id.imageButton_Share_muti)
					,new Runnable () {
						@Override
						public void run() {
							ArrayList<String> sharePlaces = sharelistAdapter.getCheckedItemString();
							if (sharePlaces.size() > 0) {
								Intent intent = new Intent(ReceivedContentActivity.this,SharePlaceFragmentActivity.class);
								intent.putStringArrayListExtra("places",sharePlaces);
								intent.putExtra("placeShareId",placeShareId);
								intent.putExtra("caller_class_name",ReceivedContentActivity.class.getName());
								startActivity(intent);
								finish();
							}
						}
					}
			);
			ViewUtils.setImageViewClickEffect(
					this.findViewById(R.id.linarLayout_buttonShare)
					, (ImageView) this.findViewById(R.id.imageButton_Share)
					,new Runnable () {
						@Override
						public void run() {
							ArrayList<String> sharePlaces = sharelistAdapter.getCheckedItemString();
							if (sharePlaces.size() > 0) {
								Intent intent = new Intent(ReceivedContentActivity.this,SharePlaceFragmentActivity.class);
								intent.putStringArrayListExtra("places",sharePlaces);
								intent.putExtra("placeShareId",placeShareId);
								intent.putExtra("caller_class_name",ReceivedContentActivity.class.getName());
								startActivity(intent);
								finish();
							}
						}
					}
			);
		}
		
	}	
    
    
	/**
	 * Does nothing if the array is empty or the service is null. Otherwise it shows the progress
	 * dialog and calls createPlace for each element on a new thread. A positive return counts as
	 * added, and an element that fails to parse is skipped.
	 */
	public void collect(final JSONArray placeAry) {
		
		mCollectAdd = 0;
		
		if (placeAry.length() > 0) {
			final EWhereService service = mEWhereService;
			if (service != null) {
				progress.show();
				
				new Thread(){
					public void run() {
						
						int placeCid ;
						for (int idx = 0; idx < placeAry.length(); idx++) {
							try {
								JSONObject obj = placeAry.getJSONObject(idx);
								placeCid = service.createPlace(obj);
								
								if(placeCid>0){
									mCollectAdd ++;
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// When at least one place was added, a two-second HUD is shown and the app
						// moves to the places screen. The dialog is dismissed whether or not
						// anything was added.
						if(mCollectAdd>0){
							Context context= getBaseContext();
							HUDProgress hudProgress=new HUDProgress(context);
							hudProgress.show(2000,R.layout.alert_poi_added);
							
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
    
	@Deprecated
	public void collect(JSONObject place){
		
		if(mEWhereService !=null){
			
			try{
				// Building the place again from its string makes a new object, so the worker
				// thread does not share the caller's JSONObject.
				final JSONObject obj = new JSONObject(place.toString());
				mLog.i("collect", obj);
				progress.show();
				
				new Thread(){
					
					public void run(){
						
						int placeCid = mEWhereService.createPlace(obj);
						
						if(placeCid>0){
							Context context= getBaseContext();
							HUDProgress hudProgress=new HUDProgress(context);
							hudProgress.show(2000,R.layout.alert_poi_added);
							
							gotoPlacesFragment();
						}
						
						progress.dismissProgress();
					}

				}.start();
								
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * REORDER_TO_FRONT brings an existing EWhereActivity forward with PlacesFragment as
	 * "init_fragment", and this activity then finishes.
	 */
	private void gotoPlacesFragment(){
		Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
		intent.putExtra("init_fragment", PlacesFragment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);	
		finish();
	}
	
	/**
	 * Needs mEWhereService to be set. A record already marked read is left alone; otherwise the
	 * service writes the read flag on a new thread.
	 */
	private void setReceivedRead(final long cid){

		if(mEWhereService !=null){

			final EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();
			
			final JSONObject obj = store.getReceivedByCid(cid);
			
			if(obj.optBoolean(store.getReceivedSchema().IS_READ.getName())){
				mLog.d("place["+cid+"] is read!!");
			}else{
				
				new Thread(){
					
					public void run(){
						mEWhereService.setReceivedRead(obj);
					}
					
				}.start();
				
			}
		
		}
		
		
	}
    /**
     * 實體按鈕功能
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			checkBackEwhere();
			gotoSentFragment();
			return true;
		}
		return false;
	}
	
	/**
	 * With no extras or no "sourceActivity" extra, starts EWhereActivity with "NotificationBack"
	 * set to true. Both callers then run gotoSentFragment.
	 */
	private void checkBackEwhere(){
		Intent it;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String sourceActivity = (bundle == null) ? null : bundle.getString("sourceActivity");
		if(sourceActivity == null ){
			it = new Intent(this, EWhereActivity.class);
			it.putExtra("NotificationBack", true);
			startActivity(it);
		}
	}
    
    /**
     * Opens EWhereActivity with ReceivedFragment as "init_fragment" and finishes this activity.
     */
    private void gotoSentFragment() {
    	Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
		intent.putExtra("init_fragment", ReceivedFragment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);	
		finish();
	}
	
    @Override
    public void onResume(){
    	super.onResume();
    	
    	if (mThirdPartyNaviUIManager != null) {
    		mThirdPartyNaviUIManager.onResume();
    	}
    	
    	// Registering here lets the service deliver onReady, which loads the record after each
    	// resume.
    	EWhereService.setCallback(mUICallback);		
    }    
    
    @Override
	public void onPause() {
    	super.onPause();
    	
    	if (mThirdPartyNaviUIManager != null) {
    		mThirdPartyNaviUIManager.onPause();
    	}
		
		// Unregistering stops the service from calling onReady while this activity is paused.
		EWhereService.setCallback(null);
	}
    
	@Override
	public void onDestroy(){
		// Empties the shared list before the navigation manager releases its resources.
		if(places!=null){
			places.clear();
		}
		
		if (mThirdPartyNaviUIManager != null) {
			mThirdPartyNaviUIManager.onDestroy();
		}
		
		super.onDestroy();
	}

}
