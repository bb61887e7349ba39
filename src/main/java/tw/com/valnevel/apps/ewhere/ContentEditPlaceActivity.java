/*
 * Shows one stored place for editing, then lets the user save it, navigate to it, make it a to-go
 * entry or share it. Nothing is loaded until the service calls onReady on the callback. That call
 * reads the intent extras and fetches a received or sent record, then fills the places list, wires
 * the views through initView, and copies the chosen place into the fields through reload. The map
 * preview comes from a background task that reads mapWidth and mapHeight, which a pre-draw
 * listener sets. The callback is registered with the service in onResume and cleared in onPause.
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
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

public class ContentEditPlaceActivity extends TrackedActivity{
	
	Context mContext;
	
	
	/**
	 * Request code for the map editor; onActivityResult acts only on results carrying this code.
	 */
	private static final int EDIT_MAP = 100;
	
	private ImageView mMapImage;
	/**
	 * mapWidth starts at 0 and the fetch task waits until the pre-draw listener sets it, so a
	 * preview can only be fetched once the layout has been measured.
	 */
	private int mapWidth = 0, mapHeight;
	/**
	 * lat and lng stay as strings and are parsed with Double.parseDouble only for navigation,
	 * to-go and the map fetch, so a non-numeric value fails there.
	 */
	private String search, address, lat, lng, phone;
	private List<JSONObject> places = null;
	private EditText mName, mPhone, mAddress;
	/**
	 * Both ids come from Bundle.getLong, which yields 0 when the extra is absent.
	 */
	private long placeShareId = 0;
	private long placeSubId = 0;
	private boolean isSent = false;
	private ProgressDialog progress;
	private int closePage = 20;
	
	
	private UICallback mUICallback = null;
	private EWhereService mEWhereService = null;
	
	
	private ConnectivityManager cm = null;
	private NetworkInfo netInfo = null;
	
	private ThirdPartyNaviUIManager mThirdPartyNaviUIManager;
	
	//log
	protected static EZLog mLog = EZLog.newInstance(true);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		setContentView(R.layout.activity_content_edit_place);
		View actionBarView = findViewById(R.id.layout_actionbar);
		
		((TextView) actionBarView.findViewById(R.id.textView_title)).setText(R.string.edit_poi);
		
		actionBarView.findViewById(R.id.relativeLayout_back)
		.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Must run before isInternetConnected, which dereferences cm.
		initConnectivityManager();
		
		// The list exists before onReady so setPlaces can clear and refill it.
		places = new ArrayList<JSONObject>();
		
		// Created here but handed to the service only in onResume.
		mUICallback = createUICallback();
		
	}//End OnCreate
	
	private void initConnectivityManager(){
		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		netInfo = cm.getActiveNetworkInfo();
	}
	
	/**
	 * Queries the active network on every call, so a connection lost since onCreate is detected.
	 */
	private boolean isInternetConnected(){
		netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
	
	private void createThirdPartyNaviUIManager(Activity activity, 
												EWhereService eWhereService){
		// onReady can arrive again after each resume; this check keeps a single manager for the
		// activity's lifetime.
		if (mThirdPartyNaviUIManager == null){
			mThirdPartyNaviUIManager = new ThirdPartyNaviUIManager(activity, eWhereService);
		}
	}
	
	private UICallback createUICallback(){
		UICallback uiCallback = new UICallback() {
			@Override
			public void onReady(EWhereService mEWhereService) {
				mLog.d("onReady ==>"+mEWhereService);
				ContentEditPlaceActivity.this.mEWhereService = mEWhereService;
				
				createThirdPartyNaviUIManager(ContentEditPlaceActivity.this, mEWhereService);
				
				// The place is loaded on the first onReady only, so a resume keeps the user's edits.
				if (mEWhereService != null && mName == null) {
					
					Intent myIntent = getIntent();
					Bundle myData = myIntent.getExtras();
					
					if (myData != null) {
						try {
							long id = myData.getLong("shareId");
							placeShareId = id;
							long subId = myData.getLong("id");
							placeSubId = subId;
							isSent = myData.getBoolean("isSent");
							
							mLog.d("into id [" + id + "]  isSent ["+isSent+"]");
							
							JSONObject obj = null;
							// isSent selects the lookup: received records when false, shared
							// records when true, both keyed by shareId.
							if (!isSent) {
								obj = mEWhereService.getDBStoreManager().getEWhereStore()
										.getReceivedByCid(id);
								
							} else {
								obj = mEWhereService.getDBStoreManager().getEWhereStore()
										.getShareByCid(id);
							}
							
							mLog.d("into obj=>[" + obj + "]");
							
							// 置入places物件內容
							if (obj != null) {
								JSONArray places_json = obj.getJSONArray("places");
								setPlaces(places, places_json);
								
								// initView must precede reload, which writes into the EditTexts
								// that initView looks up; it also makes mName non-null, which
								// blocks a second load.
								initView();
								reload();
							}
						} catch (Exception e) {
							// Any failure, such as a record without a "places" array, is only
							// printed and the fields stay empty.
							e.printStackTrace();
						}
					}
					
				}
				
			}
		};
		uiCallback.setParent(this);
		
		return uiCallback;
	}
	
	
	/**
	 * Replaces the list's contents with the array's objects in order; an empty array leaves it
	 * empty, and a non-object element throws JSONException after the earlier ones were added.
	 */
	public void setPlaces(List<JSONObject> places, JSONArray array) throws JSONException {
		places.clear();
		
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			places.add(obj);
		}

	}
	
	public void initView() throws RemoteException {
		
		mName = (EditText) findViewById(R.id.editText_locationName);
		mPhone = (EditText) findViewById(R.id.editText_locationPhone);
		mAddress = (EditText) findViewById(R.id.editText_locationAddress);
		mMapImage = (ImageView) findViewById(R.id.imageView_locationMapCapture);
		
		
		// Created once per view setup; collect shows it, the collect thread dismisses it and
		// onDestroy dismisses it again.
		progress = ProgressDialog.createProgressDialog(this, 10, null);  
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading)); 
		
		
		mMapImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					
					break;                
				// Only the finger lifting opens the map editor, seeded with the current lat/lng;
				// the chosen point returns through onActivityResult under EDIT_MAP.
				case MotionEvent.ACTION_UP:
					Intent intent = new Intent(ContentEditPlaceActivity.this, EditPlaceActivity.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("lat", lat);
		            bundle.putString("lng", lng);
		            intent.putExtras(bundle);
					startActivityForResult(intent, EDIT_MAP);
					break;
				}
				// 若將此事件return false會上下滑動事件會被攔截，若return true此事件會一直往下啟動
				return true;
			}

		});
		
		
		
		final ImageButton phoneCall = (ImageButton) findViewById(R.id.button_locationPhoneCall);
		
		
		// The field is normally still empty here; when reload later calls setText,
		// afterTextChanged rebinds the call button to the loaded number.
		String phoneNum = mPhone.getText().toString().trim();
		TextViewUtils.setPhoneCallEvent(ContentEditPlaceActivity.this, phoneNum, phoneCall);

		mPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable e) {
				String phoneNum = e.toString().trim();
				TextViewUtils.setPhoneCallEvent(ContentEditPlaceActivity.this, phoneNum, phoneCall);
			}
		});



		ViewTreeObserver vto = mMapImage.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {

				// The parent's measured size, not the ImageView's, becomes the static map size;
				// returning true lets each draw proceed, and the values are refreshed on every
				// pass.
				mapHeight = ((View) mMapImage.getParent())
						.getMeasuredHeight();
				mapWidth = ((View) mMapImage.getParent())
						.getMeasuredWidth();
				return true;
			}

		});
		
		ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonCollect),
										  (ImageView) findViewById(R.id.imageView_collect),
										  new Runnable() {
			
			@Override
			public void run() {
				

				// A name is required; an empty field shows a toast and nothing is saved.
				if(TextUtils.isEmpty(mName.getText().toString())){
					ToolUtils.makeTextToast(ContentEditPlaceActivity.this, getString(R.string.please_enter_the_place_name));
				}else{	  
					try {
						
						  // The saved record takes the current field values, status "private" and
						  // an empty description, plus the ids and the isSent flag from the
						  // intent.
						  JSONObject obj = new JSONObject();
						  obj.put("name", mName.getText().toString());
						  obj.put("lat", lat);
						  obj.put("lng", lng);
						  obj.put("status", "private");
						  obj.put("phone", mPhone.getText().toString());
						  obj.put("description", "");
						  obj.put("address", mAddress.getText().toString());
						  obj.put("placeShareId", placeShareId);
						  obj.put("placeSubId", placeSubId);
						  obj.put("isSent", isSent);
						  collect(obj);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonNavi),
										  (ImageView) findViewById(R.id.imageView_navi),
										  new Runnable() {
			
			@Override
			public void run() {
				
				mLog.d("linearLayout_buttonNavi, lat=["+lat+"],lng=["+lng+"]");
				
				// Navigation is refused without a connected network.
				if (!isInternetConnected()) {
					ToolUtils.makeTextToast(getApplicationContext(), 
											R.string.not_connected_to_network);
				} else {
					LocationManager locationManager =
						(LocationManager) getSystemService(Context.LOCATION_SERVICE);
					
					//取得目前地點
					Location currentLocation = LocationUtils.getCurrentLocation(locationManager);
					EZLatLng currentLocationLatLng;
					// When LocationUtils has no fix, the position comes from Utils.getEZLatLng
					// with the service instead.
					if (currentLocation == null) {
						currentLocationLatLng = Utils.getEZLatLng(getApplicationContext(),
																mEWhereService);
					} else {
						currentLocationLatLng =
							new EZLatLng(currentLocation.getLatitude(),
										  currentLocation.getLongitude(),
										  EZLatLng.Type.WGS84);
					}
					//取得終點			
					EZLatLng targetLatLng = new EZLatLng(Double.parseDouble(lat),
											  			  Double.parseDouble(lng),
											  			  EZLatLng.Type.WGS84);
					
					mThirdPartyNaviUIManager.doThirdPartyNaviOperation(
												null, //currentLocation name is null
												mName.getText().toString(),
												mAddress.getText().toString(),
												currentLocationLatLng, //current location
												targetLatLng); //target
									
				}
			}
		});
		
		ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonToGo),
										  (ImageView) findViewById(R.id.imageView_toGo),
										  new Runnable() {
			
			@Override
			public void run() {
				
				try {
					
					// The serial returned by createTogo is handed to EWhereActivity as "togo";
					// CLEAR_TOP reuses an existing instance and closes activities above it.
					long serial = mEWhereService.createTogo(
							mName.getText().toString(), 
							Double.parseDouble(lat),
							Double.parseDouble(lng), 
							mAddress.getText().toString(), 
							mPhone.getText().toString());
					
					Intent intent = new Intent(mContext, EWhereActivity.class);
					intent.putExtra("togo", serial);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		ViewUtils.setImageViewClickEffect(findViewById(R.id.linearLayout_buttonShare),
										  (ImageView) findViewById(R.id.imageView_share),
										  new Runnable() {
			
			@Override
			public void run() {

				try {
					JSONObject obj = new JSONObject();
					obj.put("name", mName.getText().toString());
					obj.put("lat", lat);
					obj.put("lng", lng);
					obj.put("phone", mPhone.getText().toString());
					obj.put("address", mAddress.getText().toString());
					obj.put("placeShareId", placeShareId);
					obj.put("placeSubId", placeSubId);
					obj.put("isSent", isSent);

					mLog.i("share=>" + obj);
					// The share screen takes a list of JSON strings; here it holds just this
					// place, and caller_class_name tells it which screen started it.
					ArrayList<String> array = new ArrayList<String>();
					array.add(obj.toString());
					
					Intent intent = 
					new Intent(mContext, SharePlaceFragmentActivity.class);
					intent.putStringArrayListExtra("places", array);					
					intent.putExtra("caller_class_name", ContentEditPlaceActivity.class.getName());
					startActivity(intent);
					// This editor closes once the share screen is started.
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	
	/**
	 * Does nothing when the service is not yet bound. The object is copied by re-parsing its text,
	 * so the worker thread gets its own instance.
	 */
	public void collect(JSONObject obj) {
		final EWhereService service = mEWhereService;

		if (mEWhereService != null) {
			try {
				final JSONObject collectPlace = new JSONObject(obj.toString());
				
				mLog.i("collect", collectPlace);
				final ProgressDialog dialog = this.progress;
				dialog.show();
	            new Thread(){  
	                @Override  
	                public void run() {  
	                	// A positive id from createPlace counts as success: a two-second
	                	// confirmation is shown and the places screen opened; the progress dialog
	                	// is dismissed either way.
	                	int placeId = service.createPlace(collectPlace);
	    				if (placeId > 0) {
	    					HUDProgress hud = new HUDProgress(mContext);
	    					hud.show(2000, R.layout.alert_poi_added);
	    					gotoPlacesFragment();
	    				}
	                    
	                	dialog.dismissProgress();
	                }  
	            }.start();  

				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * REORDER_TO_FRONT brings an existing EWhereActivity forward, and init_fragment names
	 * PlacesFragment as the page to show; this editor then finishes.
	 */
	private void gotoPlacesFragment() {
		Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
		intent.putExtra("init_fragment", PlacesFragment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * Picks the place whose "id" equals placeSubId. With ids [5, 9] and placeSubId 9 the second is
	 * used; with placeSubId 7 the loop runs out on the last element, so id 9 is still used. An
	 * empty list leaves obj null and the fields keep their earlier values.
	 */
	private void reload() {
		mLog.d(getIntent());
		
		if (places != null) {

			JSONObject obj  = null;
			
			for (int i = 0; i < places.size(); i++) {
				obj = places.get(i);
				if (placeSubId == obj.optInt("id")) {
					break;
				}
			}
            
            if (obj != null) {

				search = obj.optString("name");
				address = obj.optString("address");
				// With no address the name is shown in the address field.
				if (TextUtils.isEmpty(address)) {
					address = search;
				}
				lat = obj.optString("lat");
				lng = obj.optString("lng");
                phone = obj.optString("phone");
                // The literal text "null" is cleared just like an empty phone number.
                if (TextUtils.isEmpty(phone) || phone.equals("null")) {
                	phone = "";
                }
            }
		}
		
		mLog.d("reload,search="+search+", address="+address+", lat="+lat+", lng="+lng);
		mName.setText(search);
		mAddress.setText(address);
		mPhone.setText(phone);
		
		// The task is kept in mFetchMapImageTask and redrawn from the current lat/lng.
		mFetchMapImageTask = new fetchMapImageTask(mMapImage);
		mFetchMapImageTask.execute(lat, lng);
	}

	/**
	 * Takes the map editor's lat/lng and shows the map there.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled editor leaves the old coordinates; only the map preview is refreshed, and
		// the name, address and phone fields stay as typed.
		if (resultCode == Activity.RESULT_OK && requestCode == EDIT_MAP) {
			lat = data.getStringExtra("lat");
			lng = data.getStringExtra("lng");
			mFetchMapImageTask = new fetchMapImageTask(mMapImage);
			mFetchMapImageTask.execute(lat, lng);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (mThirdPartyNaviUIManager != null){
			mThirdPartyNaviUIManager.onResume();
		}
		
		// The service can reach this activity only while it is in the foreground; onPause
		// unregisters it.
		EWhereService.setCallback(mUICallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (mThirdPartyNaviUIManager != null){
			mThirdPartyNaviUIManager.onPause();
		}
		
		EWhereService.setCallback(null);
	}
	
	@Override
	public void onDestroy() {
	
		// The dialog exists only after initView ran, hence the null check.
		if (progress != null)
			progress.dismiss();
		progress = null;
		
		if (mThirdPartyNaviUIManager != null){
			mThirdPartyNaviUIManager.onDestroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only BACK is consumed and routed to topBarBackClick; for any other key false is
		// returned.
		boolean isKeyDownUsed = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: // 返回键
				topBarBackClick();
				isKeyDownUsed = true;
				break;
		}
		
		return isKeyDownUsed;
	}
	
	/**
	 * Without caller_class_name the screen just closes. Otherwise the name is resolved with
	 * Class.forName, and an unknown class is only printed, leaving the screen open. It picks the
	 * place as reload does, from the stored list rather than the edited fields, and passes it to
	 * EWhereActivity's ExploreFragment.
	 */
	private void topBarBackClick() {
		String className = getIntent().getStringExtra("caller_class_name");
		
		if (TextUtils.isEmpty(className)) {
			mLog.d("className is null!");
			finish();			
		} else {
			
			try {
				Class<?> classId = Class.forName(className);
				
				String search = null, address = null, lat = null, lng = null, phone = null;
				
				try {
					
					JSONObject obj  = null;
					
					for (int i = 0; i < places.size(); i++) {
						obj = places.get(i);
						if (placeSubId == obj.optInt("id")) {
							break;
						}
					}
					
	                
	                if (obj != null) {
	                
		       			search = obj.optString("name");
		       			address = obj.optString("address");
		       			phone = obj.optString("phone");
		       			lat = obj.optString("lat");
		       			lng = obj.optString("lng");
	                }
					
		       		JSONObject place = new JSONObject();
					place.put("name", search);
					place.put("lat", lat);
					place.put("lng", lng);
					place.put("status", "private");
					place.put("phone", phone);
					place.put("description", "");
					place.put("address", address);				
				
					Intent intent = null;
					
					// Both branches open EWhereActivity; the comparison decides only whether the
					// log line is written.
					if (classId.equals(EWhereActivity.class)) {
						mLog.d("into ContentEditPlaceActivity back to " + classId);
						intent = new Intent().setClass(getApplicationContext(), classId);
					}
					else {
						intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
					}						
						
					intent.putExtra("place", new JSONParcelable(place));
					intent.putExtra("init_fragment", ExploreFragment.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					
					finish();				
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Takes lat and lng strings and returns a static map bitmap. The ImageView is weakly held so a
	 * pending task does not keep a closed screen's view alive.
	 */
	private class fetchMapImageTask extends AsyncTask<String, String, Bitmap> {

		private final WeakReference<ImageView> imageViewRef;

		public fetchMapImageTask(ImageView imageView) {
			imageViewRef = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			mLog.d("into ContentEditPlaceActivity fetchMapImageTask doInBackground");
			
			// Busy-wait until the map view has been measured
			while (mapWidth == 0) {
				mLog.d("into ContentEditPlaceActivity fetchMapImageTask doInBackground mapWidth == 0");
			}
			
			mLog.d("into ContentEditPlaceActivity fetchMapImageTask doInBackground mapWidth = ["+mapWidth+"]");
			
			String lat = params[0].toString();
			String lng = params[1].toString();

			int newMapWidth = mapWidth;
			int newMapHeight = mapHeight;

			// The map is centred on the point at zoom 17 and sized to the parent's measured
			// dimensions.
			final Bitmap bitmap = EZMapManager.getStaticMap(mContext, newMapWidth, newMapHeight,
					Double.parseDouble(lat), Double.parseDouble(lng), 17f);
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap leaves whatever image was shown before, and a collected view is
			// skipped.
			if (bitmap != null) {
				ImageView imageView = imageViewRef.get();

				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				} // End of if(imageView != null)
			}// End of if (bitmap != null)
		}
	}
	
	//fetchMapImageTask
	private fetchMapImageTask mFetchMapImageTask;

}
