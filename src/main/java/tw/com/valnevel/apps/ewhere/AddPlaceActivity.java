/*
 * A screen that shows one place's name, phone, address and a static map, and lets the user save
 * the place, start third-party navigation, add it as a to-go target, or share it. onCreate stores
 * the intent extras in bundle and picks one of two bottom bars, but views and data are set up only
 * when the service callback's onReady fires, running initView and then reload. The callback is
 * registered in onResume and cleared in onPause. reload fills the fields, either from a "place"
 * JSON parcelable or from separate extras, and starts a background task that waits for the map
 * view to be measured before fetching the map image. Back navigation rebuilds a place JSON from
 * bundle and opens EWhereActivity.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.groupshare.SharePlaceFragmentActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.thirdpartynavimanager.ThirdPartyNaviUIManager;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.apps.ewhere.util.Utils;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.HUDProgress;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.LocationUtils;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class AddPlaceActivity extends TrackedActivity {
	protected static EZLog Log = EZLog.newInstance(true);

	private String search;
	private String address;
	private String phone;
	private ProgressDialog progress;
	Context mContext;
	private EditText mName;
	private EditText mPhone;
	private EditText mAddress;
	private ImageView mMapImage;
	private String lat;
	private String lng;
	/**
	 * Written by the pre-draw listener on the UI thread and polled by fetchMapImageTask on a
	 * worker thread; 0 means the map area has not been measured yet. volatile makes the write
	 * visible to the polling thread.
	 */
	private volatile int mapWidth = 0;
	private int mapHeight;
	private int closePage = 20;
	/**
	 * Request code for EditPlaceActivity; a RESULT_OK reply with this code replaces bundle with
	 * the returned extras.
	 */
	private static final int EDIT_MAP=100;
	
	private EWhereService mEWhereService =null;
	private ThirdPartyNaviUIManager mThirdPartyNaviUIManager;
	private ConnectivityManager cm=null;
	private NetworkInfo netInfo=null;
	private LinearLayout mLinarLayoutBottomBar;
	private LinearLayout mLinarLayoutBottomBarNoMobileNavi;
	
	/**
	 * Intent extras (or the EditPlaceActivity result) that reload and topBarBackClick read place
	 * data from.
	 */
	private Bundle bundle;
	
    
    private JSONParcelable keywordPlaceJSONParcelable;
	
    
    /**
     * Boolean extra key; when the extra is absent the bar without the mobile-navigation button is
     * shown.
     */
    public static final String ADDPLACEACTIVITY_IS_SHOW_MOBILE_NAVI_BTN ="addplaceactivity_is_show_mobile_navi_btn";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		mContext = this;
		
		setContentView(R.layout.activity_add_place);

		View layoutActionBar = findViewById(R.id.layout_actionbar);
		TextView textView_title = (TextView) layoutActionBar.findViewById(R.id.textView_title);
		textView_title.setText(R.string.edit_poi);

		View RelativeLayout_back = (View) layoutActionBar.findViewById(R.id.relativeLayout_back);
		RelativeLayout_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				topBarBackClick();
			}
		});
		
		mLinarLayoutBottomBar	= (LinearLayout)findViewById(R.id.linarLayout_bottomBar); 
		mLinarLayoutBottomBarNoMobileNavi	= (LinearLayout)findViewById(R.id.linarLayout_bottomBar_noMobileNavi);
		
		Intent intent = getIntent();
		bundle = intent.getExtras();
		
		initConnectivityManager();
		
		
		
		// Both bars exist in the layout and both get click handlers in initView, but only one is
		// visible, chosen by the intent extra.
		if(isShowMobileNaviBtn()){
			mLinarLayoutBottomBar.setVisibility(View.VISIBLE);						//show  with mobile Navi btn
			mLinarLayoutBottomBarNoMobileNavi.setVisibility(View.GONE);		
		}else{
			mLinarLayoutBottomBar.setVisibility(View.GONE);							//show  without mobile Navi btn
			mLinarLayoutBottomBarNoMobileNavi.setVisibility(View.VISIBLE);			
			
		}
		
		// Created here but registered only in onResume, so onReady and the view setup it triggers
		// happen after the activity resumes.
		mUICallback = createUICallback();
		
	}
	
	
	/**
	 * Returns the stored boolean when the key is present and false when it is missing; the initial
	 * true is always overwritten.
	 */
	private boolean isShowMobileNaviBtn(){
		boolean ret = true;
		
		if(bundle.containsKey( ADDPLACEACTIVITY_IS_SHOW_MOBILE_NAVI_BTN)){
			Log.d("into AddPlaceActivity  bundle.containsKey(ADDPLACEACTIVITY_IS_SHOW_MOBILE_NAVI_BTN)");
			ret = bundle.getBoolean(ADDPLACEACTIVITY_IS_SHOW_MOBILE_NAVI_BTN);
		}else{
			ret = false;
		}
		
		
		return ret;
	}
	
	
	private void initConnectivityManager(){
		cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
	}
	
	/**
	 * Queries the active network again on each call, so the answer reflects the current state
	 * rather than the snapshot taken in initConnectivityManager.
	 */
	private boolean isInternetConnected(){
		
		netInfo = cm.getActiveNetworkInfo();
		if ( netInfo == null || !netInfo.isConnected() ){ 
			return false;
		}else{
			return true;
		}
	}
	
	
/**
 * Builds the manager only once; a later onReady call keeps the existing instance.
 */
private void createThirdPartyNaviUIManager(Activity fromActivity, EWhereService eWhereService){
		
		if(mThirdPartyNaviUIManager==null){
			mThirdPartyNaviUIManager = new ThirdPartyNaviUIManager(fromActivity, eWhereService);
		}
	}
	
	
	private UICallback mUICallback = null;
	private UICallback createUICallback() {
		UICallback call = new UICallback() {

			@Override
			public void onReady(EWhereService service) {

				Log.d("onReady ==>" + service);
				mEWhereService = service;
				
				createThirdPartyNaviUIManager( AddPlaceActivity.this, service);
				
				try {
					initView();
					reload(bundle);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};

		call.setParent(this);

		return call;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onActivityResult,requestCode:"+requestCode+",resultCode:"+resultCode);
		// Only a successful EDIT_MAP reply is kept; cancelled or unknown requests leave bundle as
		// it was.
		if(resultCode == Activity.RESULT_OK){
	    	switch(requestCode){
	    	case EDIT_MAP:
	    		bundle = data.getExtras(); 
	    		break;
	    	}
	    }
	}
	

	public void initView() throws RemoteException {
		
		mName = (EditText) findViewById(R.id.editText_locationName);
		mPhone = (EditText) findViewById(R.id.editText_locationPhone);
		mAddress = (EditText) findViewById(R.id.editText_locationAddress);
		mMapImage = (ImageView) findViewById(R.id.imageView_locationMapCapture);
		
		// Shared with collect, which shows it while the place is saved; it is not cancelable, so
		// the user cannot dismiss it mid-save.
		progress = ProgressDialog.createProgressDialog(this, 10, null);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));
		
		
		
		final ImageButton phoneCall= (ImageButton) findViewById(R.id.button_locationPhoneCall);
		// initView runs before reload fills mPhone, so this first call uses the layout's initial
		// text; the watcher below updates the call button when reload or the user changes the
		// number.
		String phoneNum = mPhone.getText().toString().trim();
		TextViewUtils.setPhoneCallEvent(this, phoneNum, phoneCall);
		mPhone.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable e) {
				String num = e.toString().trim();
				TextViewUtils.setPhoneCallEvent(AddPlaceActivity.this, num, phoneCall);

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		
		
		
		// Records the parent's measured size before each draw, which releases the wait in
		// fetchMapImageTask; returning true lets the draw go ahead. The listener stays attached,
		// so the values are refreshed on every pre-draw.
		ViewTreeObserver vto = mMapImage.getViewTreeObserver();
	    vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
	        public boolean onPreDraw() {
	        	mapHeight = ((View) mMapImage.getParent()).getMeasuredHeight();
	        	mapWidth = ((View) mMapImage.getParent()).getMeasuredWidth();
	            return true;
	        }
	    });
	    
	    // Both bars are wired regardless of which one onCreate made visible.
	    initBottomMenuWithNaviBtn();
	    initBottomMenuWithOutNaviBtn();
	}

	
	private void initBottomMenuWithNaviBtn(){
		
		View linearLayout_buttonCollect = findViewById(R.id.linearLayout_buttonCollect);
		ImageView imageView_collect = (ImageView) findViewById(R.id.imageView_collect);
		ViewUtils.setImageViewClickEffect(linearLayout_buttonCollect, imageView_collect, new Runnable() {

			@Override
			public void run() {
				doCollect();
			}
		});
		
		View linearLayput_buttonNavi = findViewById(R.id.linearLayout_buttonNavi);
		ImageView imageView_navi= (ImageView) findViewById(R.id.imageView_navi);
		ViewUtils.setImageViewClickEffect(linearLayput_buttonNavi, imageView_navi, new Runnable() {
			@Override
			public void run() {
				doMobileNavi();
			}
		});

		View linearLayout_buttonToGo = findViewById(R.id.linearLayout_buttonToGo);
		ImageView imageView_toGo= (ImageView) findViewById(R.id.imageView_toGo);
		ViewUtils.setImageViewClickEffect(linearLayout_buttonToGo, imageView_toGo, new Runnable() {
			@Override
			public void run() {
				doTogo();
			}
		});
		
		View linearLayout_buttonShare = findViewById(R.id.linearLayout_buttonShare);
		ImageView imageView_share= (ImageView) findViewById(R.id.imageView_share);
		ViewUtils.setImageViewClickEffect(linearLayout_buttonShare, imageView_share, new Runnable() {
			@Override
			public void run() {
				doShare();
			}
			
		});
	}
	
	private void initBottomMenuWithOutNaviBtn(){
		View linearLayout_buttonCollect = findViewById(R.id.linearLayout_buttonCollect_noMobileNavi);
		ImageView imageView_collect = (ImageView) findViewById(R.id.imageView_collect_noMobileNavi);
		ViewUtils.setImageViewClickEffect(linearLayout_buttonCollect, imageView_collect, new Runnable() {

			@Override
			public void run() {
				doCollect();
			}
		});
		
		View linearLayout_buttonToGo = findViewById(R.id.linearLayout_buttonToGo_noMobileNavi);
		ImageView imageView_toGo= (ImageView) findViewById(R.id.imageView_toGo_noMobileNavi);
		ViewUtils.setImageViewClickEffect(linearLayout_buttonToGo, imageView_toGo, new Runnable() {
			@Override
			public void run() {
				doTogo();
			}
		});
		
		View linearLayout_buttonShare = findViewById(R.id.linearLayout_buttonShare_noMobileNavi);
		ImageView imageView_share= (ImageView) findViewById(R.id.imageView_share_noMobileNavi);
		ViewUtils.setImageViewClickEffect(linearLayout_buttonShare, imageView_share, new Runnable() {
			@Override
			public void run() {
				doShare();
			}
			
		});
		
	}
	
	/**
	 * The place name is required; lat and lng are the strings set by reload, status is fixed to
	 * "private" and description is empty.
	 */
	private void doCollect(){
		//Check Name
		if(TextUtils.isEmpty(mName.getText().toString())){
        	ToolUtils.makeTextToast(AddPlaceActivity.this, getString(R.string.please_enter_the_place_name));
        	return;
        }
		
		JSONObject obj = new JSONObject();
        try {
			obj.put("name", mName.getText().toString());
			obj.put("lat", lat);
			obj.put("lng", lng);
			obj.put("status", "private");
			obj.put("phone", mPhone.getText().toString());
			obj.put("description", "");
			obj.put("address", mAddress.getText().toString());
			collect(obj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs a network connection; the start point is the device's current location, or
	 * Utils.getEZLatLng when none is available, and the target is built from lat and lng, which
	 * must hold numeric text for parseDouble.
	 */
	private void doMobileNavi(){
		
		Log.d("linearLayout_buttonNavi, lat=["+lat+"],lng=["+lng+"]");
		
		if(isInternetConnected()==false){
			ToolUtils.makeTextToast(getApplicationContext(),  R.string.not_connected_to_network);
			return;
		}
		
		EZLatLng currentLocationLatLng;
		
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location currLocation = LocationUtils.getCurrentLocation(locationManager);		
		if(currLocation == null){
			currentLocationLatLng = Utils.getEZLatLng(getApplicationContext(), mEWhereService);
		}else{
			currentLocationLatLng = new EZLatLng(currLocation.getLatitude(), currLocation.getLongitude(), EZLatLng.Type.WGS84);
		}
		
		EZLatLng targetLatLng = new EZLatLng( Double.parseDouble(lat) , Double.parseDouble(lng) , EZLatLng.Type.WGS84);
		
		mThirdPartyNaviUIManager.doThirdPartyNaviOperation(null,
				mName.getText().toString(),mAddress.getText().toString(),
				currentLocationLatLng,targetLatLng);
	}
	
	/**
	 * createTogo returns a serial that is passed to EWhereActivity as the "togo" extra;
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing EWhereActivity forward and closes the activities
	 * above it. Any exception, including a number parse failure, is only printed and no screen
	 * opens.
	 */
	private void doTogo(){
		try {
			long serial = mEWhereService.createTogo(mName.getText().toString(),
					Double.parseDouble(lat), Double.parseDouble(lng),
					mAddress.getText().toString(), mPhone.getText().toString());

			Intent intent = new Intent(mContext, EWhereActivity.class);
			intent.putExtra("togo", serial);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The place is sent twice, as a JSON string inside the "places" list and as a JSONParcelable
	 * under "place", along with this class name as the caller; this screen then finishes.
	 */
	private void doShare(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("name", mName.getText().toString());
			obj.put("lat", lat);
			obj.put("lng", lng);
			obj.put("phone", mPhone.getText().toString());
			obj.put("address", mAddress.getText().toString());
			Log.i("share=>" + obj);
			ArrayList<String> places = new ArrayList<String>();
			places.add(obj.toString());
			Intent intent = new Intent(mContext, SharePlaceFragmentActivity.class);
			intent.putStringArrayListExtra("places", places);
			intent.putExtra("place", new JSONParcelable(obj));
			intent.putExtra("caller_class_name", AddPlaceActivity.class.getName() );
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads place data from bundle into the fields, sets up the map tap, fills the text fields and
	 * starts the map fetch; it needs initView to have run first.
	 */
	private void reload(Bundle b) {	
		
		Log.d(getIntent());
		Log.d("into AddPlaceActivity = ["+b.toString()+"]");
		
		// In this branch optString returns "" for missing keys, and phone is not read, so phone
		// keeps its previous value.
		if(bundle.containsKey("place")){
			Log.d("into AddPlaceActivity  bundle.containsKey(place)");
			
				JSONParcelable pa = (JSONParcelable) bundle.getParcelable("place");
				JSONObject json  = pa.getJSONObject();
				search = json.optString("name");
				address = json.optString("address");
				lat = json.optString("lat");
				lng = json.optString("lng");
			
		}else{
			
			Log.d("into AddPlaceActivity  bundle.containsKey(search)");
			// getString returns null for a missing key; an empty search leaves the previous search
			// value in place.
			String tmpSearch = bundle.getString("search");
			if (tmpSearch.length()>0) {
				search = tmpSearch;
			}
			
			address = bundle.getString("address");
			lat = bundle.getString("lat");
			lng = bundle.getString("lng");
			
			phone = bundle.getString("phone", "");
		}
	
		
		Log.d("reload,search="+search+", address="+address+", lat="+lat+", lng="+lng+", phone="+phone);
		
		
		
		
		// Read from the extras and logged; nothing else in this class uses it.
		keywordPlaceJSONParcelable = (JSONParcelable) bundle.getParcelable("keywordPlace");
		Log.d("keywordPlace", keywordPlaceJSONParcelable);
		
		
		mMapImage.setOnTouchListener(new View.OnTouchListener() {  
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the release opens EditPlaceActivity, with the current name, address and
				// coordinates; returning true consumes every touch event on the map image.
				if(event.getAction() == MotionEvent.ACTION_UP){ //when user touch up
					Intent intent = new Intent(AddPlaceActivity.this, EditPlaceActivity.class);
					Bundle b = new Bundle();
					b.putString("name", search);
					b.putString("address", address);
					b.putString("lat", lat);
					b.putString("lng", lng);
					intent.putExtras(b);
					startActivityForResult(intent,EDIT_MAP);
				}
				return true;
			}
		});
		
		// Empty values and the literal text "null" are skipped. For example, search "Central
		// Station" with an empty address sets both the name and address fields to "Central
		// Station".
		if (!TextUtils.isEmpty(search) && !search.equals("null")) {
			mName.setText(search);
			//set as search if address is empty
			if(TextUtils.isEmpty(address)){
				address = search;
			}
		}
		if (!TextUtils.isEmpty(address) && !address.equals("null")) {
			mAddress.setText(address);
		}
		if (!TextUtils.isEmpty(phone) && !phone.equals("null")) {
			mPhone.setText(phone);
		}
		
		
		// Starts the map fetch with the coordinates just read; the task blocks until the map area
		// has been measured.
		new fetchMapImageTask().execute(lat, lng);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(mThirdPartyNaviUIManager!=null){
			mThirdPartyNaviUIManager.onResume();
		}
		
		// onReady is delivered only while this callback is registered; onPause clears it.
		EWhereService.setCallback(mUICallback);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		
		if(mThirdPartyNaviUIManager!=null){
			mThirdPartyNaviUIManager.onPause();
		}
		
		
		EWhereService.setCallback(null);
	}
	
	@Override
	public void onDestroy() {

		// Dismissing here keeps the dialog from outliving the activity window.
		if (progress != null)
			progress.dismiss();
		
		progress = null;
		
		
		if(mThirdPartyNaviUIManager!=null){
			mThirdPartyNaviUIManager.onDestroy();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The back key goes through topBarBackClick; other keys return false and are not passed to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			topBarBackClick();

			handled = true;
		}

		return handled;
	}
	
	/**
	 * With no caller class the screen just finishes. Otherwise the name must resolve to a class,
	 * or ClassNotFoundException stops the navigation. Both branches open EWhereActivity with the
	 * place and ExploreFragment as the initial fragment.
	 */
	private void topBarBackClick() {
		String className = getIntent().getStringExtra("caller_class_name");
		if (TextUtils.isEmpty(className)) {
			Log.w("className is null!");
			finish();
			return;
		} else {
			try {
				Class<?> cls = Class.forName(className);
				
				
				// These locals shadow the fields, so text edited on screen is not used; values
				// come only from bundle.
				String search = null;
				String address = null;
				String lat = null;
				String lng = null;
				String phone = null;
				try {
					
					if(bundle.containsKey("place")){
						
						JSONParcelable pa = (JSONParcelable) bundle.getParcelable("place");
						JSONObject json  = pa.getJSONObject();
						
						
						search = json.optString("name");
						address = json.optString("address");
						phone = json.optString("phone");
						lat = json.optString("lat");
						lng = json.optString("lng");
						
					}
					
					// org.json's put with a null value leaves the key out, so without a "place"
					// extra this object holds only status and description.
					JSONObject obj = new JSONObject();
			        obj.put("name", search);
			        obj.put("lat", lat);
			        obj.put("lng", lng);
			        obj.put("status", "private");
			        obj.put("phone", phone);
					obj.put("description", "");
					obj.put("address", address);
					Intent intent = null;
					if (cls.equals(EWhereActivity.class)) {
						Log.d("into AddPlaceActivity back to "+cls);
						intent = new Intent().setClass(getApplicationContext(),
								cls);
					} else {
						intent = new Intent().setClass(getApplicationContext(),
								EWhereActivity.class);
					}

					intent.putExtra("place", new JSONParcelable(obj));
					intent.putExtra("init_fragment", ExploreFragment.class);

					startActivity(intent);
					finish();
					// Passing zero for both animations turns off the transition.
					overridePendingTransition(0, 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when the service is not connected yet. The dialog is shown on the calling
	 * thread, while createPlace runs on a new thread; a positive id means the place was created,
	 * which shows the confirmation and goes to the places list.
	 */
	public void collect (final JSONObject place){
		final EWhereService service = this.mEWhereService;
		if (service != null) {
			try {
				Log.d("into collect=>[" + place + "]");
				final ProgressDialog dialog = progress;
				dialog.show();
				new Thread(){

					@Override
					public void run() {
						int placeCid =  service.createPlace(place);
						if (placeCid > 0) {
							new HUDProgress(mContext).show(2000,
									R.layout.alert_poi_added);
							// go to places page
							gotoPlacesFragment();
						}
						// Runs whether or not the save succeeded, so the dialog is always
						// dismissed.
						dialog.dismissProgress();
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing EWhereActivity forward instead of creating
	 * another, "init_fragment" selects PlacesFragment, and this screen finishes.
	 */
	private void gotoPlacesFragment()
	{
		Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
    	intent.putExtra("init_fragment", PlacesFragment.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(intent);
    	finish();
	}
	

	/**
	 * Fetches a static map image for the given lat and lng strings, sized to the measured map area
	 * at zoom 17, and shows it with the pin overlay.
	 */
	private class fetchMapImageTask extends AsyncTask<String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Busy-waits on the worker thread until the pre-draw listener stores a width. Because
			// onPreDraw writes mapHeight before the volatile mapWidth, seeing a non-zero width
			// also makes that height visible here.
			while (mapWidth == 0) {}

			String lat = params[0].toString();
			String lng = params[1].toString();
			
			// Copies the size once so the request uses a single width and height pair even if the
			// listener updates them during the fetch.
			int newMapWidth = mapWidth;
			int newMapHeight = mapHeight;
			
			Bitmap bitmap = EZMapManager.getStaticMap(mContext,
					newMapWidth, newMapHeight,
					Double.parseDouble(lat), Double.parseDouble(lng), 17.0F);
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null bitmap leaves the image empty and the pin hidden; the pin appears only
			// together with a map.
			if (result != null){
				mMapImage.setImageBitmap(result);
				findViewById(R.id.imageView_locationPinImage).setVisibility(View.VISIBLE);
			}
		}
	}
	
}
