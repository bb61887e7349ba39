/*
 * Lets the user pick contacts from two sources and returns the picked ones to the caller: account
 * contacts supplied by EWhereService, and contacts read from the phone. The selection list arrives
 * in the launching intent as "shareContacts". Row taps in refreshList edit it in place, it drives
 * the count label on the right segment button, and save hands it back. Loading starts only when
 * the service calls onReady on the callback registered in onResume. Both lists are built on a
 * worker thread, then tab 1 is shown on the UI thread. reload picks which list to show, and
 * refreshList rebuilds the adapter for it.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.mobileContacts.ContactAccessorNewApi;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;

public class ContactActivity extends Activity {
    
    protected static EZLog Log = EZLog.newInstance(true);
    
    /**
     * Both lists stay null until the worker thread in onReady assigns them, so reload(1) or
     * reload(2) before then passes null and refreshList leaves the screen unchanged.
     */
    protected ArrayList<ItemDetails> mEleadriveContactItemDetailsList;
    protected ArrayList<ItemDetails> mPhoneContactItemDetailsList;

    /**
     * Current selection, edited in place by row taps and shown directly as tab 3; it is the same
     * list object save puts into the result.
     */
    private ArrayList<ItemDetails> shareContacts;
    
    private ProgressDialog progress;
    
    private EWhereService mEWhereService;
    
    private Context mContext;

    private UICallback mUICallback = null;
    
    private ContactItemListAdapter mContactItemListAdapter;
    
    private ContactAccessorNewApi mobileContactsApi;

    /**
     * Passed unchanged as the second argument of getPhoneContact.
     */
    private int PHONE_CONTACT_LIMIT = 0; 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_contact);
        View layoutActionBar = (View) this.findViewById(R.id.layout_actionbar);
        TextView textViewTitle = (TextView) layoutActionBar.findViewById(R.id.textView_title);
        textViewTitle.setText(R.string.select_contact);
        layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
        // Not cancelable, so the user cannot dismiss it while the worker thread is loading; both
        // the success and failure paths dismiss it.
        progress = ProgressDialog.createProgressDialog(this, 10L, null);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.loading));
        mobileContactsApi = new ContactAccessorNewApi();
        // Apply stores the result before finishing, so the caller receives it when this activity
        // closes.
        ViewUtils.setImageViewClickEffect(findViewById(R.id.lienarLayout_buttonApply), (ImageView)findViewById(R.id.imageButton_Apply), new Runnable() {
			public void run() {
				save();
				finish();
			}
		});
        // Each segment button reloads its own source; reload then makes the pressed one
        // unclickable so it cannot be toggled off.
        findViewById(R.id.toggleButton_segmentButtonLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reload(1);
			}
		});
        findViewById(R.id.toggleButton_segmentButtonMiddle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reload(2);
			}
		});
        findViewById(R.id.toggleButton_segmentButtonRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				reload(3);
			}
		});
        // Every later use of this list (save, updateSelectedItemCount, row taps) calls methods on
        // it directly, so the launching intent is expected to carry this extra.
        shareContacts = (ArrayList<ItemDetails>) getIntent().getSerializableExtra("shareContacts");
        // Only created here; it is handed to the service in onResume and withdrawn in onPause.
        mUICallback = createUICallback();
    }
    
    private UICallback createUICallback(){
		UICallback callback = new UICallback(){
    		
			@Override
			public void onReady(final EWhereService myEWhereService) {
				Log.d("onReady ==>" + myEWhereService);
				// Stored for later use; the loading below uses the parameter directly.
				mEWhereService = myEWhereService;
				// Shows the count for the selection passed in, before any list is loaded.
				updateSelectedItemCount();
                progress.showProgress();
                // Load both contact lists off the UI thread
                new Thread() {
                    public void run() {
                        try {
                            mEleadriveContactItemDetailsList = getUserContacts(myEWhereService.getEleadriveContactsWithoutOfficalAccount(), myEWhereService);
                            // Assigned only after the account list succeeds, so an exception in
                            // the first call leaves this list null.
                            mPhoneContactItemDetailsList = mobileContactsApi.getPhoneContact(mContext,ContactActivity.this.PHONE_CONTACT_LIMIT);
                            // Views and the dialog may only be touched on the UI thread, so
                            // showing the result is posted back there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        progress.dismissProgress();
                                        ContactActivity.this.reload(1);
                                    } catch (Exception e) {
                                        e.printStackTrace(); // Avoid crash
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace(); // Avoid crash
                            // On failure, any list that did load is kept and any still-null one
                            // becomes empty. That way a later tab switch shows the no-data text
                            // instead of being ignored by refreshList.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        progress.dismissProgress();
                                        if (mEleadriveContactItemDetailsList == null)
                                            mEleadriveContactItemDetailsList = new ArrayList<ItemDetails>();
                                        if (mPhoneContactItemDetailsList == null)
                                            mPhoneContactItemDetailsList = new ArrayList<ItemDetails>();
                                        ContactActivity.this.reload(1);
                                    } catch (Exception e) {
                                        e.printStackTrace(); // Avoid crash
                                    }
                                }
                            });
                        }
                    }
                }.start();
			}
    		
    	};
    	callback.setParent(this);
		return callback;
    }
    
    /**
     * Sets result code 2001 with "selectedContacts" only when something is selected; with an empty
     * selection no result is set here.
     */
    private void save(){
    	if(shareContacts.size() > 0){
    		Intent intent = new Intent();
    		intent.putExtra("selectedContacts", shareContacts);
    		setResult(2001, intent);
    	}
    }
    
    /**
     * Removes from image_details every item that matches any entry of selectedAry; a null
     * selectedAry leaves the list untouched.
     */
    public void removeSelected(ArrayList<ItemDetails> selectedAry, ArrayList<ItemDetails> image_details) {

		if (selectedAry != null) {
			
		    // Walks backwards so removing index i does not shift the items still to be visited.
		    // For [A, B, C] with B matching, C at 2 is kept, B at 1 is removed, and A at 0 is
		    // kept.
		    for (int i = image_details.size() - 1; i >= 0; i--) {
				ItemDetails item = image_details.get(i);
				
			    for (ItemDetails selObj : selectedAry) {
				
					String email = item.getEMail();
					long userSid = item.getUserSid();
					
					// A match is either the same non-empty email or the same non-zero userSid, so
					// items with neither are never removed; break stops after the first removal,
					// since index i is gone.
					if (!TextUtils.isEmpty(email) && email.equals(selObj.getEMail())) {
					    image_details.remove(i);
					    break;
					} else if (userSid != 0  && userSid == selObj.getUserSid()) {
					    image_details.remove(i);
					    break;
					}
			    }
				
		    }
			
		}
		
	}

    /**
     * Method -1: sample data, 1: eleadrive contacts, 2: phone contacts, 3: selected contacts
     *
     * @param Method
     */
    public void reload(int Method) {
    	// Any Method other than -1, 1, 2 or 3 leaves this null, and refreshList then changes
    	// nothing.
    	ArrayList<ItemDetails> image_details = null;
    	String noDataText = getString(R.string.no_contact);
        // Sample mode leaves the segment buttons as they are.
        if(Method == -1){
        	image_details = GetSearchResults(20);
    	}else if(Method == 1){
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonLeft)).setClickable(false);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonLeft)).setChecked(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonMiddle)).setClickable(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonMiddle)).setChecked(false);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonRight)).setClickable(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonRight)).setChecked(false);
    		image_details = mEleadriveContactItemDetailsList;
    	}else if(Method == 2){
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonLeft)).setClickable(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonLeft)).setChecked(false);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonMiddle)).setClickable(false);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonMiddle)).setChecked(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonRight)).setClickable(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonRight)).setChecked(false);
    		image_details = mPhoneContactItemDetailsList;
    		noDataText = getString(R.string.no_phone_contact);
    	}else if(Method == 3){
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonLeft)).setClickable(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonLeft)).setChecked(false);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonMiddle)).setClickable(true);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonMiddle)).setChecked(false);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonRight)).setClickable(false);
        	((ToggleButton) findViewById(R.id.toggleButton_segmentButtonRight)).setChecked(true);
	        // Tab 3 shows the selection list itself, so rows unchecked here stay visible until the
	        // next reload rebuilds the adapter.
	        image_details=(ArrayList<ItemDetails>)shareContacts;
	        noDataText = getString(R.string.no_choose_contact);
	    }
        refreshList(image_details,noDataText);
    }

    /**
     * Builds cnt placeholder items of contact type 0. For that type ContactSelectCell parses
     * getImageNumber back into a drawable resource id, so the id is stored as a decimal string.
     */
    private ArrayList<ItemDetails> GetSearchResults(int cnt) {

        ArrayList<ItemDetails> results = new ArrayList<ItemDetails>();
        int[] imgid = {R.drawable.user_image_default,R.drawable.user_image_default,R.drawable.user_image_default,R.drawable.user_image_default};
        
        for (int i = 0; i < cnt; i++) {
        			ItemDetails item_details = new ItemDetails();
        			item_details.setContactType(0);
        			item_details.setName("User Name");
        			item_details.setEMail("user@sample.example");
        			// i % 4 cycles through the four array entries, e.g. i = 5 uses imgid[1].
        			item_details.setImageNumber(String.valueOf(imgid[i%4]));
        			results.add(item_details);
        }

        return results;
    }

    /**
     * Converts the service's JSON array into type-1 items, skipping entries the service reports as
     * deleted. For type 1, ContactSelectCell loads the "icon" value with Glide.
     */
    private ArrayList<ItemDetails> getUserContacts(JSONArray contactsJsonParcel, EWhereService myEWhereService) {
        Log.d("into contactsJsonParcel==>"+contactsJsonParcel);
        ArrayList<ItemDetails> image_details = new ArrayList<ItemDetails>();
        for(int i=0;i<contactsJsonParcel.length();i++){
            try {
                JSONObject obj = contactsJsonParcel.getJSONObject(i);
                if(!myEWhereService.isUserDelete(obj)){
                    ItemDetails itemObj = new ItemDetails();
                    itemObj.setContactType(1);
                    // A JSONException here still adds the item with whatever fields were set
                    // before the failure, e.g. a name but no icon or user id.
                    try {
						itemObj.setName(myEWhereService.getContactDisplayName(obj));
	                    itemObj.setImageNumber(obj.getJSONObject("user").getString("icon"));
	                    itemObj.setUserSid(obj.getLong("user_id"));
						if(obj.has("email"))
							itemObj.setEMail(obj.getString("email"));                        
                    } catch (JSONException e) {
						e.printStackTrace();
					}
                    image_details.add(itemObj);
                }else{
                	Log.d("into ContactActivity getUserContacts deletedUser==>["+obj+"]");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return image_details;
    }

    /**
     * Rebuilds the adapter for the given list and shows the no-data panel with noDataText when the
     * list is empty; a null list leaves the current adapter and panel in place.
     */
    public void refreshList(final ArrayList<ItemDetails> image_details,String noDataText){
		if(image_details!=null){
			if(image_details.size()<=0){
				TextView noContact=(TextView)findViewById(R.id.textView_noContact);
				noContact.setText(noDataText);
				findViewById(R.id.linearLayout_noContact).setVisibility(View.VISIBLE);
			}
			else{
				findViewById(R.id.linearLayout_noContact).setVisibility(View.GONE);
			}
			
	        ListView listView = (ListView)findViewById(R.id.listView_contacts);
	        
	        // Closes the old adapter so its cells drop their views and data before the replacement
	        // is attached.
	        if(mContactItemListAdapter!=null){
	        	mContactItemListAdapter.close();
	        }
	        mContactItemListAdapter = new ContactItemListAdapter(this);
	        // Rows whose item matches an entry in shareContacts start checked, so switching tabs
	        // keeps the selection visible.
	        mContactItemListAdapter.setItemDetailsAry(image_details,mobileContactsApi,shareContacts);
	        listView.setAdapter(mContactItemListAdapter);
	            
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	            	Log.d(position, id);
	                ContactSelectCell cell = (ContactSelectCell) mContactItemListAdapter.getItem(position);
	                // The cell's own flag, not the checkbox, decides the new state; the checkbox
	                // only mirrors it.
	                boolean flag = !cell.isChecked();
	                cell.setChecked(flag);
	                
	                if (!flag) {
	                	// When unchecking, only the first selected entry matching by isEqual is
	                	// removed. The loop breaks right after the removal, so the iterator is not
	                	// advanced after the list has changed.
	                	Iterator<ItemDetails> i = shareContacts.iterator(); 
	                	while (i.hasNext()) { 
	                		ItemDetails obj = (ItemDetails) i.next();
	                		if(obj.isEqual(cell.getItemDetails())){
	                			shareContacts.remove(obj);
	                			break;
	                		}
	                	}  
	                }else
	                	shareContacts.add(cell.getItemDetails());
	                // Keeps the count on the right segment button in step with each tap.
	                updateSelectedItemCount();
	            }
	        });
		}
    }

    /**
     * Writes the count into the on, off and current text, because a ToggleButton swaps in its on
     * or off text whenever its checked state changes; setting only one would lose the count.
     */
    public void updateSelectedItemCount() {
        int cnt = shareContacts.size();
        ToggleButton view = (ToggleButton)findViewById(R.id.toggleButton_segmentButtonRight);
        String text  = String.format(getString(R.string.selected_n),cnt);
        view.setTextOn(text);
        view.setTextOff(text);
        view.setText(text);
    }
    
    /**
     * Registers the callback only while this screen is in the foreground; onPause withdraws it.
     */
    protected void onResume() {
        super.onResume();
        Log.d("onResume");
        EWhereService.setCallback(mUICallback);
    }
        
    protected void onPause() {
        super.onPause();
        Log.d("onPause");
        EWhereService.setCallback(null);
    }
	 
    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }    
    
    /**
     * Closes the adapter and its cells, clears and drops the selection list, and dismisses the
     * dialog. Any method that later uses shareContacts or progress would find them null.
     */
    public void close(){
		if(mContactItemListAdapter!=null)
			mContactItemListAdapter.close();
    	mContactItemListAdapter=null;
        mobileContactsApi =null;
		if(shareContacts!=null){
            shareContacts.clear();
            shareContacts=null;
		}
		if(progress!=null){
			progress.dismiss();
        	progress=null;
		}
    }
}
