/*
 * A screen where the user picks recipients and sends one or more selected places as a share. Place
 * data arrives in the launching intent's extras and is parsed once the service callback reports
 * readiness. Selected contacts, subject, message and typed email rows live in the parent
 * activity's ContactsManager, so they survive a switch to the contact list screen and back.
 * Contacts appear in a table capped at five until "more" is pressed. Sending merges contact emails
 * with validated typed emails and user sids into one JSON request, which runs on a worker thread.
 * Back navigation rebuilds an intent for the caller named in the launching intent.
 */
package tw.com.valnevel.apps.ewhere.groupshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.ActivityOnKeyDownCallback;
import tw.com.valnevel.apps.ewhere.AddPlaceActivity;
import tw.com.valnevel.apps.ewhere.ContentEditPlaceActivity;
import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.FragmentBase;
import tw.com.valnevel.apps.ewhere.PlaceDetailActivity;
import tw.com.valnevel.apps.ewhere.PlacesFragment;
import tw.com.valnevel.apps.ewhere.PlacesToolActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.ReceivedContentActivity;
import tw.com.valnevel.apps.ewhere.SentContentActivity;
import tw.com.valnevel.apps.ewhere.SentFragment;
import tw.com.valnevel.apps.ewhere.TrackedFragment;
import tw.com.valnevel.apps.ewhere.contactsmanager.ContactsManager;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.apps.ewhere.view.ShareContactTableViewContactJSONObject;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class ShareToFragment extends TrackedFragment implements FragmentBase<SharePlaceFragmentActivity>, ActivityOnKeyDownCallback{
	/**
	 * Static, so one logger is shared by every instance of this fragment.
	 */
	protected static EZLog mLog = EZLog.newInstance(true);
	private LinearLayout mViewGroup;
	private View mView;
	// 去得到當下的EWhereService
	private EWhereService mEWhereService;
	// 用於當切割成兩個 Activity 時，指到正確的 Activity 來顯示或是資料的處理
	private Activity mActivity;
	private Bundle bundle;
	private View mFrameLayout_moreContacts;
	private View mLinearLayout_more;
	private View mLayoutActionBar;
	private ShareContactTableViewContactJSONObject tableView;
	// 此段用來接收前頁的所選POI資訊 FOR enter data
	private ArrayList<JSONParcelable> mList;
	// 此段用來接收前頁的所選POI資訊 FOR onRespose()
	private List<JSONObject> mPlaces;
	// 用來接收來自 Web service 的相關資訊
	private UICallback mUICallback = null;
	private ProgressDialog mProgress;
	int mapHeight;
	int mapWidth = 0;
	private ProgressDialog mProgressDialog;
	/**
	 * Once set by either "more" control, nothing here resets it. It switches
	 * initialSelectedContactInfo into full-list mode and keeps the "more" frame hidden.
	 */
	private boolean isMoreAlreadyUsed = false;
	private ContactsSortComparator mContactsSortComparator = new ContactsSortComparator();
	/**
	 * Local sorted copy of the manager's selected contacts. It feeds the table, getEmails and
	 * getUserSids.
	 */
	private ArrayList<ContactJSONObject> mSelectItems = new ArrayList<ContactJSONObject>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d("onCreate()");
		// Captured here because the UI callback and getParent read it later.
		mActivity = getMyParent();
		// While this dialog is showing, the back key ends the UI callback, and returning true
		// consumes the key.
		mProgressDialog = new ProgressDialog(getActivity()) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean bRet = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                	mUICallback.finish();
                    bRet = true;
                }
                return bRet;
            }
        };
        mProgressDialog.setTimeOut(3L, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_share_to, container, false);
		initView(mView);
		// Routes hardware keys from the activity to onKeyDown, so back goes through back().
		this.getMyParent().setActivityOnKeyDownCallback(this);
		// Built after inflation because onReady touches views found in initView. It is installed
		// on the service in onResume.
		mUICallback = createUICallback();
		return mView;
	}
	
    private UICallback createUICallback() {
        UICallback callback = new UICallback() {

            @Override
            public void onReady(EWhereService eWhereService) {
                mLog.d("onReady ==>" + eWhereService);
                mEWhereService = eWhereService;
                // 接收前頁的所選POI資料
				bundle = getMyParent().getIntent().getExtras();
				// "placeslist" is only needed by back() for the places tool. With neither extra
				// the activity finishes. "places" is read whenever this branch does not return.
				if(bundle.containsKey("placeslist")){
					mList = bundle.getParcelableArrayList("placeslist");
				} else if(!bundle.containsKey("places")){
					getMyParent().finish();
					return;
				}
				
				ArrayList<String> placesList = bundle.getStringArrayList("places");
				
				mLog.d("onCreate() places="  + (placesList.size()));
				
				mPlaces = new ArrayList<JSONObject>();
				
				JSONObject obj;
				// Unparsable entries are logged and skipped, so mPlaces can be shorter than the
				// extra list.
				for(String jsonStr : placesList) {					
					try {
						obj=new JSONObject(jsonStr);
						mPlaces.add(obj);	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				tableView = new ShareContactTableViewContactJSONObject(mActivity);
				// Removing a row from the table also drops the contact from the manager and from
				// mSelectItems, keeping the three in step.
				ShareContactTableViewContactJSONObject.Listener listener = new ShareContactTableViewContactJSONObject.Listener() {
					
					@Override
					public void onRemoved(ContactJSONObject contactDetail) {
						removeItems(contactDetail, mSelectItems);
					}
				};
				tableView.setListener(listener);
				setData(eWhereService);
				// The table is filled only when the manager already holds selected contacts.
				if(getSelectedItems()) {
					initialSelectedContactInfo(eWhereService,isMoreAlreadyUsed);					
				}
            }
        };
        callback.setParent(mActivity);
        return callback;
    }
    
    /**
     * Appends the manager's selected contacts (the get(0, 0) entry) to mSelectItems, sorts them
     * with the comparator, and returns whether there were any.
     */
    private boolean getSelectedItems() {
    	boolean isAnyItems = false;
    	LongSparseArray<ContactJSONObject> items = getMyParent().getContactsManager().getSelectedItems().get(0, 0);
    	if(items.size() > 0) {
    		for(int i = 0; i < items.size(); i++) {
    			mSelectItems.add(items.valueAt(i));
    		}
    		Collections.sort(mSelectItems, mContactsSortComparator);
    		isAnyItems = true;
    	}
    	return isAnyItems;
    }
    
    /**
     * Drops the contact from the manager, then from the local list by matching userSid.
     */
    private void removeItems(ContactJSONObject contactDetail,ArrayList<ContactJSONObject> allItems) {
    	getMyParent().getContactsManager().getSelectedItems().remove(contactDetail);
    	long targetSid  = contactDetail.getUserSid();
    	for(int i = 0;i < allItems.size(); i++) {
    		long sid = allItems.get(i).getUserSid();
    		if(targetSid == sid) {
    			allItems.remove(i);
    		}
    	}
    	// Remove mode adds at most one contact missing from the table, so the next hidden contact
    	// moves up to refill the visible five.
    	refreshList(tableView, mSelectItems, true);
    	// Once the manager reports five or fewer selections, every contact fits, so the "more"
    	// frame is hidden.
    	if(getMyParent().getContactsManager().getSelectedItems().size() <= 5) {
			mFrameLayout_moreContacts.setVisibility(View.GONE);
		}
    }
	
	/**
	 * mViewGroup must be found before refreshInputEmailView re-adds the saved email rows. The
	 * "more" frame starts hidden until more than five contacts are shown.
	 */
	private void initView(View view) {
		mViewGroup = (LinearLayout)mView.findViewById(R.id.linearLayout_inputUsers);
		mFrameLayout_moreContacts = view.findViewById(R.id.frameLayout_moreContacts);
		mFrameLayout_moreContacts.setVisibility(View.GONE);
		mLinearLayout_more = view.findViewById(R.id.linearLayout_more);
		mLayoutActionBar = view.findViewById(R.id.layout_actionbar);
		TextView action_title  = (TextView)mLayoutActionBar.findViewById(R.id.textView_title);
		action_title.setText(R.string.share_poi);
		// Non-cancelable loading dialog, shown while the share request runs.
		mProgress = ProgressDialog.createProgressDialog(getMyParent(), 10L, null);
		mProgress.setCancelable(false);
		mProgress.setMessage(getString(R.string.loading));
		refreshInputEmailView();
	}
	
	private void setData(EWhereService eWhereService) {
		// Restores text saved by the manager before a trip to the contact list.
		setShareSubjectText(getMyParent().getContactsManager().getShareSubject());
		setShareMessageText(getMyParent().getContactsManager().getShareContent());
		mFrameLayout_moreContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isMoreAlreadyUsed = true;
				initialSelectedContactInfo(eWhereService,isMoreAlreadyUsed);
			}
		});
		mLinearLayout_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isMoreAlreadyUsed = true;
				initialSelectedContactInfo(eWhereService,isMoreAlreadyUsed);
			}
		});
		
		mLayoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});
        ViewUtils.setImageViewClickEffect(mView.findViewById(R.id.linearLayout_chooseContact), (ImageView) mView.findViewById(R.id.imageView_selectContact), new Runnable() {
			
			@Override
			public void run() {
				// Before switching screens, subject and message are saved. The current selection
				// is copied into the temp items so the list screen edits a copy.
				ToolUtils.hideKeyboardNotAlways(getMyParent(), mView);
				ContactsManager manager = getMyParent().getContactsManager();
				manager.setShareSubject(getShareSubjectText());
				manager.setShareContent(getShareMessageText());
				manager.getTempSelectItems().cloneAll(getMyParent().getContactsManager().getSelectedItems().get(0, 0));
				// Passing true detaches the email rows from this layout. An Android View can have
				// only one parent, so the next instance can only re-add them after this.
				updateInputEmailArray(true);
				getMyParent().changeFragment(ContactListFragment.class);
			}
		});
		
        ViewUtils.setImageViewClickEffect(mView.findViewById(R.id.linearLayout_addEmail), (ImageView) mView.findViewById(R.id.imageButton1), new Runnable() {
			
			@Override
			public void run() {
				// A new email row is allowed only while the manager reports a free slot; otherwise
				// a toast explains the limit.
				if(getMyParent().getContactsManager().getVacancy() > 0) {
					addInputEmail();
				} else {
					makeText(getMyParent(), getString(R.string.reach_maximum_number_of_contacts_you_can_share));
				}
			}
		});
		
        ViewUtils.setImageViewClickEffect(mView.findViewById(R.id.linarLayout_buttonSend), (ImageView) mView.findViewById(R.id.imageButton_send), new Runnable() {
			
			@Override
			public void run() {
				sendPOIshare(mView.findViewById(R.id.linarLayout_buttonSend));
			}
		});
	}
	
	@Override
	public SharePlaceFragmentActivity getMyParent() {
        // Returns null when the fragment is detached, which is why onPause checks it.
        return (SharePlaceFragmentActivity) this.getActivity();
	}

	@Override
	public void close() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// The callback is installed on the service only between onResume and onPause, and onPause
		// clears it again.
		EWhereService.setCallback(mUICallback);
		this.getMyParent().setActivityOnKeyDownCallback(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mEWhereService != null && mEWhereService.getCurrentUser() != null) {
			save(mEWhereService);
		}
		EWhereService.setCallback(null);
		if (this.getMyParent() != null)
			this.getMyParent().setActivityOnKeyDownCallback(null);
	}
	
	private void save(EWhereService eWhereService) {
		
	}
	
    private void back()
    {
    	// The shared contact state is released before leaving, whichever caller is matched.
    	this.getMyParent().releaseContactsManager();
        if (this.getMyParent().getIntent().getStringExtra("caller_class_name") != null) {
            String className = this.getMyParent().getIntent().getStringExtra("caller_class_name");
            mLog.d("into test ShareToFragment className=["+className+"]");
            Intent intent = null;
            try {
				// This caller name gets the place detail screen for the first place, with the
				// caller name passed on unchanged.
				if(className.equals("tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity")){
					intent = new Intent().setClass(this.getMyParent().getApplicationContext(), PlaceDetailActivity.class);
					Bundle b = new Bundle();
					b.putString("placeJsonObj", mPlaces.get(0).toString());
					intent.putExtras(b);
					intent.putExtra("place", new JSONParcelable(mPlaces.get(0)));
					intent.putExtra("caller_class_name", className);
                    startActivity(intent);
                    getMyParent().finish();
				} else {
    	            // Other callers are resolved by reflection. An unknown name throws
    	            // ClassNotFoundException, which is logged, and no navigation happens.
    	            Class<?> c = Class.forName(className);
    	            try {
    		            if (c.equals(AddPlaceActivity.class)) {
    		            	mLog.d("into ShareToFragment back to " + c);
    	                    intent = new Intent().setClass(this.getMyParent().getApplicationContext(), c);
    						String place_name = null;
    						String place_phone = null;
    						String place_address = null;
    						String lat = null;
    						String lng = null;
    						// Without a "place" extra the fields stay null. JSONObject.put with a
    						// null value removes the key, so those keys are simply absent.
    						if (bundle.containsKey("place")) {
    							JSONParcelable p = bundle.getParcelable("place");
    							JSONObject json = p.getJSONObject();
    							mLog.d("into json=[" + json + "]");
    							place_name = json.optString("name");
    							place_address = json.optString("address");
    							place_phone = json.optString("phone");
    							lat = json.optString("lat");
    							lng = json.optString("lng");
    						}
    						
    						String place_status = "private";
    						JSONObject participant = new JSONObject();
    						participant.put("name", place_name);
    						participant.put("lat", lat);
    						participant.put("lng", lng);
    						participant.put("status", place_status);
    						participant.put("phone", place_phone);
    						participant.put("description", "");
    						participant.put("address", place_address);
    	                    intent.putExtra("place", new JSONParcelable(participant));
    	                    intent.putExtra("addplaceactivity_is_show_mobile_navi_btn", true);
    	                    intent.putExtra("caller_class_name", SharePlaceFragmentActivity.class.getName());
    	                    
    		            } else if(c.equals(PlaceDetailActivity.class)) {
    		            	intent = new Intent().setClass(this.getMyParent().getApplicationContext(), c);
    	                    Bundle b = new Bundle();
    	                    b.putString("sourceActivity", PlacesFragment.class.getSimpleName());
    	                    b.putString("placeJsonObj", mPlaces.get(0).toString());
    	                    intent.putExtras(b);
    	                    intent.putExtra("place", new JSONParcelable(mPlaces.get(0)));
    	                    intent.putExtra("caller_class_name", SharePlaceFragmentActivity.class.getName());
    		            } else if(c.equals(PlacesToolActivity.class)){
    		            	intent = new Intent().setClass(this.getMyParent().getApplicationContext(), c);
    		            	intent.setAction("ACTION_SHARE");
    	                    intent.putParcelableArrayListExtra("places", mList);
    	                    intent.putExtra("caller_class_name", SharePlaceFragmentActivity.class.getName());
    
    		            } else if (c.equals(ReceivedContentActivity.class) || c.equals(SentContentActivity.class)) {
    						// The share id defaults to 0 when the launching intent did not carry
    						// one.
    						long shardId = this.getMyParent().getIntent().getLongExtra("placeShareId", 0);
    	                    intent = new Intent().setClass(this.getMyParent().getApplicationContext(), c);
    	                    Bundle b = new Bundle();
    	                    b.putString("sourceActivity", this.getClass().getSimpleName());
    	                    b.putLong("id", shardId);
    	                    intent.putExtras(b);
    	                    intent.putExtra("caller_class_name", SharePlaceFragmentActivity.class.getName());
    	                    
    		            } else if (c.equals(ContentEditPlaceActivity.class)){
    		            	// Needs placeShareId, placeSubId and isSent on the first place. A
    		            	// missing key throws JSONException, caught below, and navigation is
    		            	// skipped.
    		            	JSONObject json = mPlaces.get(0);
    		            	mLog.d(" json   >>>> " + json);
    						intent = new Intent().setClass(this.getMyParent().getApplicationContext(), c);
    	                    Bundle b = new Bundle();
    	                    b.putString("sourceActivity", this.getClass().getSimpleName());
    	                    b.putLong("shareId", json.getLong("placeShareId"));
    	                    b.putLong("id", json.getLong("placeSubId"));
    					    b.putBoolean("isSent", json.getBoolean("isSent"));
    	                    intent.putExtras(b);
    	                    intent.putExtra("caller_class_name", SharePlaceFragmentActivity.class.getName());
    	                    
    		            }
    	                // The target is launched and this activity finished, so it is not left
    	                // behind the caller on the back stack.
    	                startActivity(intent);
    	                getMyParent().finish();
    		            
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    
    			}
            } catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

        }
        else {
            mLog.d("into PlaceApplyTagActivity 沒有指定KEY_CALLER_CLASS_NAME 說要回去哪裡");
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            bRet = true;
        }
        return bRet;
	}
	
	/**
	 * The parameter shadows the field of the same name. The inner visibility check reads the field
	 * itself.
	 */
	protected void initialSelectedContactInfo(EWhereService eWhereService,boolean isMoreAlreadyUsed) {
		// First pass example: with 8 selected contacts, indices 0 to 4 are added. At i = 5 the
		// "more" frame is shown and the loop stops, so the table holds 5.
		if(!isMoreAlreadyUsed) {
			if(mSelectItems.size() > 0 && tableView != null) {
				tableView.clear();
				// 最多先顯示五位聯絡人，其餘透過「更多」顯示
				for(int i = 0;i < mSelectItems.size();i++) {
					if(i <= 4) {
						tableView.add(mSelectItems.get(i));
					} else {
						if(!this.isMoreAlreadyUsed)
							mFrameLayout_moreContacts.setVisibility(View.VISIBLE);
						break;
					}
				}
				mLog.d("into ShareToFragment tableView.getUserSids=[" + tableView.getUserSids() + "]");
			}
		} else {
			mFrameLayout_moreContacts.setVisibility(View.GONE);
			refreshList(tableView, mSelectItems, false);
		}
		// Both branches end with a reload so the table redraws its current rows.
		tableView.reload();
	}
	
	/**
	 * Builds a lookup of sids already in the table, then adds each selected contact whose sid is
	 * missing. In remove mode it stops after the first addition, for example refilling 4 visible
	 * rows back to 5.
	 */
	private void refreshList(ShareContactTableViewContactJSONObject tableView,ArrayList<ContactJSONObject> selectItems,boolean isRemoveMode) {
		if(selectItems.size() > 0 && tableView != null) {
			JSONArray tableViewSids = tableView.getUserSids();
			HashMap<Object,Object> map = new HashMap<Object,Object>();
			for(int y = 0;y < tableViewSids.length();y++) {
				try {
					map.put(tableViewSids.get(y),tableViewSids.get(y));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			for(int i = 0;i < selectItems.size();i++) {
				boolean isAdd = false;
				long itemSid = selectItems.get(i).getUserSid();
				if(map.containsKey(itemSid)) {
					isAdd = true;
				}
				if(!isAdd) {
					tableView.add(selectItems.get(i));
					if(isRemoveMode) {
						return;
					}
				}
			}
		}
	}
	
    /**
     * Opens the main activity with the sent list as its first fragment, after releasing the shared
     * contact state.
     */
    private void gotoSentFragment(){
		if(getMyParent() != null){
			getMyParent().releaseContactsManager();
		}
		Intent intent = new Intent().setClass(this.getMyParent().getApplicationContext(), EWhereActivity.class);
		intent.putExtra("init_fragment", SentFragment.class);
		// 若該 Activity 已存在則移到前景
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        getMyParent().finish();
    }
	
	/**
	 * Collects each place's "sid" string; places without one are logged and skipped. A null list
	 * gives an empty array.
	 */
	public JSONArray getPlaceSids(List<JSONObject> placesList) 
	{
		JSONArray ary=new JSONArray();
		if(placesList!=null)
		{
			for(JSONObject o:placesList)
			{
				if(o.has("sid"))
					try {
						ary.put(o.getString("sid"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				else
					mLog.d("into ShareToFragment,getPlaceSids placeslist=>[isNull]");
			}
		}
		return ary;
	}
	
	public String getShareSubjectText()
	{
		EditText subjectText = (EditText)mView.findViewById(R.id.editText_shareSubjectInputBox);
		// Returns an empty string when the input box is not in the inflated layout.
		return (subjectText != null)?subjectText.getText().toString():"";
	}
	
	public String getShareMessageText()
	{
		EditText messageText = (EditText)mView.findViewById(R.id.editText_shareMessageInputBox);
		return (messageText != null)?messageText.getText().toString():"";
	}
	
	public void setShareSubjectText(String subject)
	{
		EditText subjectText = (EditText)mView.findViewById(R.id.editText_shareSubjectInputBox);
		subjectText.setText(subject);
	}
	
	public void setShareMessageText(String message)
	{
		EditText messageText = (EditText)mView.findViewById(R.id.editText_shareMessageInputBox);
		messageText.setText(message);
	}
	
	public void addInputEmail(){
		LayoutInflater inflater = LayoutInflater.from(getMyParent());
        // Each typed-email row is inflated without attaching, then inserted at index 0 so the
        // newest row sits on top.
        final View view = inflater.inflate(R.layout.list_item_email_contact, mViewGroup, false);
        view.findViewById(R.id.FrameLayout_emailRemove).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mViewGroup.removeView(view);
				updateInputEmailArray(false);
			}
		});
		mViewGroup.addView(view, 0);
		EditText email = (EditText)view.findViewById(R.id.editText_emailInputBox);
		email.requestFocus();
		InputMethodManager imm = (InputMethodManager)getMyParent().getSystemService( Context.INPUT_METHOD_SERVICE );
		imm.showSoftInput( email, InputMethodManager.SHOW_IMPLICIT);
		// Mirrors the rows into the manager so its list matches the view group after the addition.
		updateInputEmailArray(false);
	}
	
	private void refreshInputEmailView() {
		ArrayList<View> inputEmail = getMyParent().getContactsManager().getInputEMailItems().getData();
        // Walking backwards while inserting at index 0 keeps the stored order. Stored A, B, C
        // gives C, then B before it, then A, ending as A, B, C.
        for(int i = inputEmail.size() - 1; i >= 0 ; i--){
			final View view = inputEmail.get(i);
			// Remove listeners are attached again so they refer to this instance's mViewGroup.
			view.findViewById(R.id.FrameLayout_emailRemove).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewGroup.removeView(view);
					updateInputEmailArray(false);
				}
			});
			mViewGroup.addView(view, 0);
		}
	}
	
	/**
	 * Texts of the rows in view order, skipping empty ones. Every child is expected to contain the
	 * email input box.
	 */
	public JSONArray getInputEmails(){
		JSONArray array = new JSONArray();
		for(int i = 0; i < mViewGroup.getChildCount(); i++){
			EditText email = (EditText)mViewGroup.getChildAt(i).findViewById(R.id.editText_emailInputBox);
			if(!TextUtils.isEmpty(email.getText().toString())){
				array.put(email.getText().toString());
			}
			
		}
		return array;
	}
	
	public SharePlaceFragmentActivity getParent() {
		// Uses the activity captured in onCreate, not the current getActivity().
		return (SharePlaceFragmentActivity)mActivity;
	}

    /**
     * Rebuilds the manager's row list from the current children in order. With isLeave true the
     * rows are detached so a later instance can re-add them.
     */
    public void updateInputEmailArray(boolean isLeave){
    	getParent().getContactsManager().getInputEMailItems().clear();
        for(int i = 0; i < mViewGroup.getChildCount(); i++){
    		View view = mViewGroup.getChildAt(i);
    		getParent().getContactsManager().getInputEMailItems().add(view);
    	}
        if(isLeave){
        	mViewGroup.removeAllViews();
        }
    }
    
    private JSONArray getEmails()
    {
    	JSONArray ary = new JSONArray();
    	for (ContactJSONObject contact:mSelectItems)
    	{
    		// 2: email contact
    		if (contact.getContactType() == 2)
    		{
    			// Contact type 2 counts only with a real address; null, empty and the literal text
    			// "null" are rejected.
    			String email = contact.getEMail();
    			if ((email != null) && (!TextUtils.isEmpty(email)) && (!"null".equals(email)))
    			{
    				ary.put(email);
    			} 
    		}
    	}
		return ary; 
    }
    
    private JSONArray getUserSids()
    {
    	JSONArray ary = new JSONArray();
    	for (ContactJSONObject detail : mSelectItems)
    	{
    		// Only positive sids are sent as receiver ids.
    		if (detail.getUserSid() > 0)
    			ary.put(detail.getUserSid());
    	}
		return ary; 
    }
    
    private void sendPOIshare(View v) {
	  ToolUtils.hideKeyboardNotAlways(getMyParent(), v);
	  mLog.d("into ShareToFragment sendPOIShare");
		// Proceeds when any contact is selected or any email row exists; empty rows are caught
		// later by the zero-recipient check.
		if(mSelectItems.size() > 0 || getMyParent().getContactsManager().getInputEMailItems().size() > 0) {
			JSONArray emails = getEmails();
			JSONArray userSids = getUserSids();
			JSONArray inputEmails = getInputEmails();
			
			// 檢查輸入的 email，格式正確且未重複者才加入 emails
			JSONArray errorEmails = new JSONArray();
			// The loop stops at the first bad entry, so only that one is reported. Because
			// getInputEmails drops empty texts, the else branch here is reached by the literal
			// text "null".
			for(int i = 0;i < inputEmails.length(); i++) {
				boolean isContains = false;
				String inputEmail = inputEmails.optString(i);
				if(!"null".equals(inputEmail) && !TextUtils.isEmpty(inputEmail)) {
					boolean isValid = ToolUtils.isValidEmail(inputEmail);
					if(!isValid) {
						errorEmails.put(inputEmail);
						break;
					}else {
						for(int j = 0;j < emails.length(); j++) {
							String email  = emails.optString(j);
							// Duplicates are skipped. A typed address equal to a contact's email
							// is not added twice, and a second identical typed address matches the
							// first one already appended.
							if(email.equals(inputEmail)) {
								isContains = true;
								break;
							}
						}
						if(!isContains) {								
							emails.put(inputEmail);
						}
					}
				} else {
					errorEmails.put(inputEmail);
					break;
				}
			}
			if(errorEmails.length() > 0) {
				String errorString = "";
				for(int i = 0; i < errorEmails.length(); i++) {
					try {
						errorString+=errorEmails.getString(i);
						errorString+="\n";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The bad entries are listed one per line ahead of the format message, and nothing
				// is sent.
				makeText(this.getMyParent(), errorString + getString(R.string.the_email_format_error));
				return;
			}
			
			// Example: only empty email rows and no contacts gives zero recipients, so the user is
			// asked to pick friends.
			if(emails.length() + userSids.length() == 0) {
				makeText(this.getMyParent(), getString(R.string.please_select_friends));
				return; 
			}
			
			String subject = getShareSubjectText().trim();
			String message = getShareMessageText();
			JSONArray place_sids = getPlaceSids(mPlaces);
			// When no place has a sid, the full place objects go in "places" with empty place ids.
			// Otherwise only sids are sent, and places without a sid are left out.
			if(place_sids.length()==0)
			{
				JSONArray fuck = new JSONArray();
				for(JSONObject obj:mPlaces)
				{
					fuck.put(obj);
				}
				createPlaceShare(mEWhereService, emails, userSids, subject, message, new JSONArray(), fuck);
			}
			else
			createPlaceShare(mEWhereService, emails, userSids, subject, message, place_sids, new JSONArray());
		}
		else {
			mLog.d("into ShareToFragment sendPOIShare no contacts" );
			makeText(this.getMyParent(), getString(R.string.please_select_contacts));
		}
	}
    
    /**
     * Posts the toast to the UI thread, so the worker thread in createPlaceShare can call it.
     */
    private void makeText(final Context context,final CharSequence text){
    	getMyParent().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
    }
    
	private void createPlaceShare(final EWhereService service,JSONArray emails, JSONArray userSids,String subject,String message,
			JSONArray place_sids, JSONArray places){
		try{
			// A missing service, no recipients or no places logs a warning and returns before the
			// dialog is shown.
			if(service == null || (emails.length() + userSids.length() == 0) || ((place_sids.length() + places.length()) == 0)){
				mLog.w("placesList, shareContactsList is null");
				return;
			}
			final JSONObject obj = new JSONObject();
			obj.put("receiver_emails", emails);
			obj.put("receiver_ids", userSids);
			obj.put("subject", subject);
			obj.put("message", message);
			obj.put("place_ids", place_sids);
			obj.put("places", places);
			mProgress.show();
			// The service call runs off the UI thread. Results are reported through makeText,
			// which posts back to the UI thread.
			new Thread(){
				@Override
				public void run() {
					if(!service.createPlaceShare(obj)){
						JSONObject error = service.getShareResult();
						if(error != null){
							// optString returns an empty string when the key is absent. Otherwise
							// the service's English hostname phrase is replaced with the localized
							// format message.
							String msg = error.optString("emailAddressInvalidHostname");
							msg = msg.replace("is not a valid hostname for email address", getString(R.string.the_email_format_error));
							makeText(getMyParent(), msg);
						}else{
							makeText(getMyParent(), getString(R.string.share_fail));
						}
					}else{
						makeText(getMyParent(), getString(R.string.share_success));
						gotoSentFragment();
					}
					// The loading dialog is dismissed on both success and failure paths.
					mProgress.dismissProgress();
				}
			}.start();
			
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Orders by contact type ascending, then by display name using String.compareTo, which is
	 * case-sensitive. For example, type 1 "Bob" sorts before type 2 "Amy".
	 */
	private class ContactsSortComparator  implements Comparator<ContactJSONObject> {
		@Override
		public int compare(ContactJSONObject lhs, ContactJSONObject rhs) {
			if(lhs.getContactType() == rhs.getContactType()) {
				return lhs.getDisplayName().compareTo(rhs.getDisplayName());
			} else {
				return lhs.getContactType() > rhs.getContactType() ? 1 : -1;
			}
		}
	}
	
}
