/*
 * Lets the user pick a category for one place or a batch of places and then saves them through
 * EWhereService. onCreate sets up the action bar and keeps the intent extras. Once the service
 * reports ready, initView builds the category list and the progress dialog. Tapping a row passes
 * that row's id as the category id to collect (single "place" extra) or collects ("places" extra).
 * Each of these stamps place_category_id, calls createPlace on a worker thread and, on a positive
 * result, jumps to the places screen. The back key and the back icon both go to topBarBackClick,
 * which rebuilds extras for the screen named in "caller_class_name".
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.HUDProgress;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;

public class AddPlaceSelectCategoryActivity extends Activity{
	protected static EZLog mLog = EZLog.newInstance(true);
	
	/**
	 * Created in onCreate but handed to EWhereService only between onResume and onPause, so the
	 * service can reach this screen only while it is in front.
	 */
	private UICallback mUICallback = null;
	/**
	 * Stays null until onReady fires; collect and collects do nothing while it is null.
	 */
	private EWhereService mEWhereService = null;
	/**
	 * The same list object is given to listAdapter, so filling it in place and notifying the
	 * adapter is enough to refresh the rows.
	 */
	private ArrayList<JSONObject> listData;
	private ListAdapter listAdapter = null;
	private ArrayList<JSONObject> placeTags = new ArrayList<JSONObject>();
	/**
	 * Intent extras, read again on every row tap and on back; they carry the "place" or "places"
	 * JSONParcelable.
	 */
	private Bundle bundle;
	private int closePage = 20;
	private ProgressDialog progress;
	
	Context mContext;
	
   @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        setContentView(R.layout.choose_category_to_add);
        View layoutActionBar = findViewById(R.id.layout_actionbar);
        
		TextView title_textview = (TextView) layoutActionBar.findViewById(R.id.textView_title);
		title_textview.setText(R.string.select_a_category);
		View backIcon = layoutActionBar.findViewById(R.id.relativeLayout_back);
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		   		topBarBackClick();
			}
		});

        Intent intent = getIntent();
        bundle = intent.getExtras();
        // Only built here; registration waits for onResume.
        mUICallback = createUICallback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared again in onPause, so callbacks never target a paused screen.
        EWhereService.setCallback(mUICallback);
    }
    @Override
    public void onPause() {
        super.onPause();
        EWhereService.setCallback(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * onReady stores the service and only then builds the view, so every handler set up in
     * initView can rely on mEWhereService. A RemoteException is only logged.
     */
    private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            @Override
            public void onReady(EWhereService service) {
                mLog.d("onReady ==>" + service);
                mEWhereService = service;

                try {
					initView();
					reload(bundle);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
            }
        };
        callback.setParent(this);
        return callback;
    }
    
	public void initView() throws RemoteException {
		EWhereService service = mEWhereService;

		
		listData = new ArrayList<JSONObject>();
		// The adapter keeps the listData reference rather than a copy.
		listAdapter = new ListAdapter (mContext, listData);
		
		ListView placeTagsListView = (ListView) findViewById(R.id.listView_category);
		placeTagsListView.setAdapter(listAdapter);
		placeTagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {		    
				@Override
				public void onItemClick(AdapterView<?> a, View v, int i, long id) {
					mLog.d("setPlaceTags which="+id);
					

					// A single "place" extra wins; "places" is only checked when "place" is
					// absent.
					if(bundle.getParcelable("place")!=null){
						JSONObject place = ((JSONParcelable) bundle.getParcelable("place")).getJSONObject();
						collect(place, id);
				 	}else if(bundle.getParcelable("places")!=null){
				 		try {
				 			// The "places" extra wraps an object whose "places" key holds the
				 			// array of place objects.
				 			JSONArray ary = ((JSONParcelable) bundle.getParcelable("places")).getJSONObject().getJSONArray("places");
				 			collects(ary, id);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				 	}
				}
		 		
		});
		
	      // collect and collects show this dialog, so they depend on initView having run first.
	      progress = (ProgressDialog) ProgressDialog.createProgressDialog(this,10,null);
	      progress.setCancelable(false);
	      progress.setMessage(getString(R.string.loading));
		      
	}	
	
	/**
	 * Copies the items in order into listData and then notifies the adapter so the list redraws.
	 */
	private void setPlaceTags(ArrayList<JSONObject> ary) {
		mLog.d("setPlaceTags", ary);
		listData.clear();
		for(int i=0;i< ary.size();i++){
			
			JSONObject o = (JSONObject) ary.get(i);
			listData.add(o);
		}
		listAdapter.notifyDataSetChanged();
	}
	
	private void reload(Bundle obj) {
	}

    /**
     * The category id is put on each element of places itself, then the same objects are gathered
     * into new_places for the worker thread.
     */
    public void collects(final JSONArray places, long categoryId) {
        final  EWhereService service = mEWhereService;
        if (mEWhereService != null) {
        	try {
        		final JSONArray new_places = new JSONArray();
        		for(int i=0;i<places.length();i++){
        			JSONObject obj = places.getJSONObject(i);
                	obj.put("place_category_id", categoryId);
                	new_places.put(obj);
        		}
        		
				progress.show();

				// The createPlace calls run off the UI thread; a JSONException on one entry is
				// logged and the loop goes on with the next.
				new Thread(){
					public void run() {
				    	int placeCid = 0;
			    		for(int j=0;j<new_places.length();j++){
				    		try {
				        		JSONObject new_obj = new_places.getJSONObject(j);
				    			placeCid += service.createPlace(new_obj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
			    		}
		            	// The sum of all createPlace results decides success, e.g. results 3 and 0
		            	// give 3, so the screen navigates; if every call returns 0 it stays here
		            	// and only the dialog closes.
		            	if(placeCid>0){
		                	new HUDProgress(mContext).show(2000, R.layout.alert_poi_added);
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
    
    public void collect(JSONObject place, long categoryId) {
        final  EWhereService service = mEWhereService;
        if (mEWhereService != null) {
        	try {
				// Round-tripping through toString parses a fresh object, so adding the category id
				// leaves the caller's place untouched.
				final JSONObject obj = new JSONObject(place.toString());
				obj.put("place_category_id", categoryId);
				
				mLog.i("collect", obj);
				progress.show();
				new Thread(){
					public void run() {
				    	int placeCid = service.createPlace(obj);
		            	// A positive result from createPlace counts as saved, e.g. 0 keeps the
		            	// user on this screen.
		            	if(placeCid>0){
		                	new HUDProgress(mContext).show(2000, R.layout.alert_poi_added);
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
    
	/**
	 * REORDER_TO_FRONT brings an existing EWhereActivity forward with PlacesFragment selected, and
	 * finish removes this screen from the stack.
	 */
	private void gotoPlacesFragment() {
		Intent intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
		intent.putExtra("init_fragment", PlacesFragment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		this.finish();
		
	}
	
	/**
	 * Looks the place up by its cid and passes it as a JSON string, naming this class as the
	 * source.
	 */
	private void gotoPlaceDetailActivity(int placeCid, EWhereService service) {
		if(service!=null){
			
			JSONObject place = service.getDBStoreManager().getEWhereStore().getPlaceByCid(placeCid);
			Intent intent = new Intent(this, PlaceDetailActivity.class);
			Bundle boundle = new Bundle();
			boundle.putString("sourceActivity", AddPlaceSelectCategoryActivity.class.getSimpleName());
			boundle.putString("placeJsonObj", place.toString());
			intent.putExtras(boundle);
			AddPlaceSelectCategoryActivity.this.startActivity(intent);
			this.finish();
		}
	}
	
	/**
	 * Back is consumed (returns true) and routed to topBarBackClick; other keys return false
	 * without calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
	    	topBarBackClick();
		}
		
		return result;
	}
	
	/**
	 * Builds the extras the caller screen expects and restarts it. A class name that cannot be
	 * loaded is logged and nothing is started.
	 */
	private void topBarBackClick() {
		
		// get caller activity class name
		String className = getIntent().getStringExtra("caller_class_name");
		try {
			Class<?> cls = Class.forName(className);
			Intent intent = null;
			try{
				if (cls.equals(AddPlaceActivity.class) ) {
					mLog.d("into AddPlaceSelectCategoryActivity back to " + cls);
					intent = new Intent().setClass(getApplicationContext(), cls);
					JSONObject json;
					String search = null, phone = null, address = null, lat = null, lng = null;
					// Without a "place" extra these stay null, and JSONObject.put with a null
					// value removes the key, so the rebuilt place then carries only status and
					// description.
					if (bundle.containsKey("place")) {
						json = ((JSONParcelable) bundle.getParcelable("place")).getJSONObject();
						search = json.optString("name");
						address = json.optString("address");
						phone = json.optString("phone") ;
						lat = json.optString("lat") ;
						lng = json.optString("lng") ;
					}
					
					JSONObject obj = new JSONObject();
					obj.put("name", search);
					obj.put("lat", lat);
					obj.put("lng", lng);
					obj.put("status", "private");
					obj.put("phone", phone);
					obj.put("description", "");
					obj.put("address", address);
					intent.putExtra("place", new JSONParcelable(obj));
					intent.putExtra("addplaceactivity_is_show_mobile_navi_btn", true);
				}else if(cls.equals(ReceivedContentActivity.class)
						|| cls.equals(SentContentActivity.class)
						){
					mLog.d("into AddPlaceSelectCategoryActivity back to " + cls);
					// Falls back to 0 when the caller passed no share id.
					long shardId = getIntent().getLongExtra("placeShareId", 0L);
					intent = new Intent().setClass(getApplicationContext(), cls);
					// This local bundle shadows the field for the rest of the branch.
					Bundle bundle = new Bundle();
				 	bundle.putString("sourceActivity", getClass().getSimpleName());
				 	bundle.putLong("id", shardId);
				 	intent.putExtras(bundle);
				}else if(cls.equals(ContentEditPlaceActivity.class)){
					
					// These defaults are kept when there is no "place" extra; if it exists but
					// lacks one of these keys, getLong or getBoolean throws, the exception is
					// caught below and nothing is started.
					long placeShareId= 0, placeSubId= 0; boolean isSent = false;
					if (bundle.containsKey("place")) {
						JSONObject json = ((JSONParcelable) bundle.getParcelable("place")).getJSONObject();
						placeShareId = json.getLong("placeShareId");
						placeSubId = json.getLong("placeSubId");
						isSent = json.getBoolean("isSent");
					}
					intent = new Intent().setClass(getApplicationContext(), cls);
					Bundle bundle = new Bundle();
					bundle.putString("sourceActivity", this.getClass().getSimpleName());
					bundle.putLong("shareId", placeShareId);
					bundle.putLong("id", placeSubId);
					bundle.putBoolean("isSent", isSent);
					intent.putExtras(bundle);
				}
				
				// Tells the next screen which class to return to.
				intent.putExtra("caller_class_name", AddPlaceSelectCategoryActivity.class.getName());
				startActivity(intent);
				finish();
			}catch(JSONException e){
				e.printStackTrace();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}	
		
	}
	
	public class ListAdapter extends BaseAdapter {
	    LayoutInflater mInflater;
	    private List<JSONObject> mList;
	    
		public ListAdapter(Context context, List<JSONObject> list) {
			mInflater = LayoutInflater.from(context);
	    	mList = list;
	    }

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row without "sid" yields 0, which then becomes the category id on tap.
			long id = 0;
			try{
				id = mList.get(position).optLong("sid");
			}catch(Exception e){
				e.printStackTrace();
			}
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused; only the label is reset below.
            if(convertView == null){
            	convertView = mInflater.inflate(R.layout.list_item_select_a_category, null);
            }
            
            String categoryName =  mList.get(position).optString("name");
            // Known English category names are swapped for localized strings; any other name is
            // shown as stored.
            if("Quick Spot".equals(categoryName)){
            	categoryName = getString(R.string.quick_spot);
            }else if("Tour".equals(categoryName)){
            	categoryName = getString(R.string.tour);
            }else if("Collection".equals(categoryName)){
            	categoryName = getString(R.string.collection);
            }else if("Dispatch".equals(categoryName)){
            	categoryName = getString(R.string.dispatch);
            }else if("Business Trip".equals(categoryName)){
            	categoryName = getString(R.string.business_trip);
            }
            TextView nameTextView = (TextView) convertView.findViewById(R.id.textView_categoryName);
            nameTextView.setText(categoryName);
            
            
			return convertView;
	    	}
		}
	
	
}
