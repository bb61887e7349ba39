/*
 * Lets the user pick stored tags and delete them through EWhereService. The service reaches the
 * activity through the UICallback registered in onResume; onReady stores it and fills mTagContacts
 * from the local store, and ItemAdapter renders that list. Touches on a row, its checkbox or
 * either select-all checkbox edit the selectItems id set. Each such touch then resyncs the
 * select-all boxes, the count text and which title bar is shown. The apply button opens a confirm
 * overlay whose delete button sends the chosen ids on a worker thread and posts the outcome back
 * to the UI thread.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;

public class TagsToolDeleteActivity extends TrackedActivity {
	private ImageButton mBackButton;
	private ImageButton mSelectedBackButton;
	private LinearLayout mApplyButton;
	private FrameLayout mDialogDelete;
	private Button mEditDeleteButton;
	private Button mEditCancelButton;
	private TextView mTextViewCount;
	private CheckBox mCheckBoxTopBarSelectAllUnSelecte; 
	private CheckBox mCheckBoxTopBarSelectAllSelected; 
	
	private RelativeLayout mBarUnSelected;
	private RelativeLayout mBarSelected;
	private static EZLog Log = EZLog.newInstance(true);
	private UICallback mUICallback = null;
	/**
	 * Null until onReady runs; delete returns without acting while it is null.
	 */
	private EWhereService mEWhereService;
	/**
	 * Rows in display order, one JSON tag object per row; replaced in initListView and refilled by
	 * refreshTagUI.
	 */
	private ArrayList<JSONObject> mTagContacts = new ArrayList<JSONObject>();
	private RelativeLayout mRelativeLayoutTagListEmpty;
	
	private ProgressDialog mProgressDialog = null;
	private ListView mTagListView;
	private ItemAdapter mTagItemAdapter;
	/**
	 * Ids of the checked tags, read with optLong("id"), so a tag without an id is held as 0; being
	 * a set, toggling the same tag twice leaves it out.
	 */
	private Set<Long> selectItems = new HashSet<Long>();

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // create new view
	        setContentView(R.layout.tag_item_delete);
	        Log.d("into onCreate");
	        initView();
	        // Built here, before onResume, because onResume hands this same instance to
	        // EWhereService.
	        mUICallback = createUICallback();
	        
	 }
	 
	 private void initView() {
		 	mBackButton = (ImageButton)findViewById(R.id.imageButton_backButton);
		 	mSelectedBackButton = (ImageButton)findViewById(R.id.imageButton_selected_backButton);
	        mApplyButton = (LinearLayout)findViewById(R.id.linarLayout_buttonApply);
	        mDialogDelete = (FrameLayout)findViewById(R.id.frameLayout_dialogDeleteTag);
	        mEditDeleteButton = (Button)findViewById(R.id.button_dialogDelete);
	        mEditCancelButton = (Button)findViewById(R.id.button_dialogCancel);
	        mTextViewCount = (TextView)findViewById(R.id.textView_navBarSelected);
	        mBarSelected = (RelativeLayout)findViewById(R.id.relativeLayout_navBarSelected);
	        mBarUnSelected = (RelativeLayout)findViewById(R.id.relativeLayout_navBarUnselect);
	        mRelativeLayoutTagListEmpty = (RelativeLayout)findViewById(R.id.relativeLayout_tagListNoContent);
	        
	        mCheckBoxTopBarSelectAllUnSelecte = (CheckBox)findViewById(R.id.checkBox_topBarSelectAll_unselect);
	        mCheckBoxTopBarSelectAllSelected = (CheckBox)findViewById(R.id.checkBox_topBarSelectAll_selected);
	        // Not cancelable, so it stays up until a posted result runnable dismisses it.
	        mProgressDialog = ProgressDialog.createProgressDialog(this, 10L, null);
			mProgressDialog.setCancelable(false);
	        
	        initListView();
	        
	        //########  在dialog中, 什麼事都不做
	        mDialogDelete.setOnClickListener(new View.OnClickListener() {
				// The empty listener makes the overlay take clicks itself, so taps on it don't
				// reach the list beneath while it is shown.
				@Override
				public void onClick(View v) {
				}
			});
	        mEditDeleteButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		//進行舊的 tag 的刪除動作
	        		delete(mEWhereService);

	        	}
	        });
	        mEditCancelButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		mDialogDelete.setVisibility(View.GONE);
	        	}
	        });
	        mBackButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		finish();
	        	}
	        });
	        mSelectedBackButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		finish();
	        	}
	        });
	        // Apply only opens the confirm overlay; nothing is deleted until the overlay's delete
	        // button is pressed.
	        mApplyButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	mDialogDelete.setVisibility(View.VISIBLE);
	            }
	        });
	        
	        // There are two select-all checkboxes, one per title bar; both run the same toggle and
	        // are kept in the same checked state by setSelectAllCheckType.
	        mCheckBoxTopBarSelectAllUnSelecte.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return doSelectAllOperation(v, event);
				}
			});
	        mCheckBoxTopBarSelectAllSelected.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return doSelectAllOperation(v, event);
				}
			});
	    }
	 /**
	     * 設置資料
	     * 
	     * @param ewhereService
	     */
	    private void setData(EWhereService ewhereService) {
	        refreshTagUI(ewhereService);
	    }
	    
	    private UICallback createUICallback() {
	        UICallback callback = new UICallback() {
	            @Override
	            public void onReady(EWhereService ewhereService) {
	                Log.w("onReady ==>" + ewhereService);
	                // Kept for delete and for row binding; the list is then refilled from the
	                // store.
	                mEWhereService = ewhereService;
	                setData(mEWhereService);
	            }
	        };
	        callback.setParent(this);
	        return callback;
	    }
	    
	    /**
		 * 刪除分類標籤
		 * @param ewhereService
		 */
		public void delete(EWhereService ewhereService) {
			// Before onReady delivers the service there is nothing to call, so the request is
			// dropped without feedback.
			if (mEWhereService == null ){
				return ;
			}
			
			if (selectItems.size() <= 0) {
				Toast.makeText(getApplicationContext(), "請選擇要刪除的分類標籤名稱", Toast.LENGTH_SHORT).show();
			}else{
				// Shown on the UI thread before the worker starts; both outcome branches dismiss
				// it through post.
				mProgressDialog.show();
				new Thread() {
					public void run() {
						// Copies the set into an array of the same size, in HashSet iteration
						// order; e.g. {5, 9} gives a two-element array holding 5 and 9 in whatever
						// order the set yields.
						long[] ids = new long [selectItems.size()];
						int c = 0;
						for (Iterator<Long> it = selectItems.iterator(); it.hasNext();) {
							 ids[c] = Long.valueOf(it.next().toString());
							 c = c + 1;
						 }
					 
						// A null result counts as failure; on any non-null array the activity
						// closes without reloading the list.
						JSONArray result = mEWhereService.usertagDelete(ids);
						if (result != null){
							// View changes must run on the UI thread, so the worker hands them
							// over through post.
							post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
									mDialogDelete.setVisibility(View.GONE);
									Toast.makeText(getApplicationContext(), getString(R.string.tag_deleted), Toast.LENGTH_SHORT).show();
									finish();
									
								}
							});
						}else{
							
							// On failure the overlay stays open and the selection is kept, so the
							// user can press delete again.
							post(new Runnable() {
								@Override
								public void run() {
									mProgressDialog.dismiss();
									String checkInternet = getString(R.string.please_check_your_internet_connection_or_retry_later);
									Toast.makeText(getApplicationContext(), checkInternet, Toast.LENGTH_SHORT).show();
									
								}
							});
							
						}
					}
				}.start();
				
			} 

		}
		private void initListView() {
	    	// The adapter reads mTagContacts through the field on every call, so this new list and
	    	// later refills are what it shows.
	    	mTagContacts = new ArrayList<JSONObject>();
	    	mTagListView = (ListView) findViewById(R.id.listView_tag);
	    	mTagItemAdapter = new ItemAdapter(this);
	    	mTagListView.setAdapter(mTagItemAdapter);
	    }
	    public void refreshTagUI(EWhereService ewhereService) {
	        // With no service yet, the current rows are left as they are.
	        if (ewhereService == null) {
	            Log.d("refreshUI(), talkService is null.");
	        } else {
	            // Cleared first so that a refill never duplicates rows; selectItems is not touched
	            // here.
	            this.mTagContacts.clear();
	            try {
	            	JSONArray tags = ewhereService.getDBStoreManager().getEWhereStore().getTags();
					// An absent or empty tag array shows the placeholder and hides apply, so the
					// delete overlay can't be opened with nothing listed.
					if (tags == null || tags.length() <= 0){
						mRelativeLayoutTagListEmpty.setVisibility(View.VISIBLE);
						mApplyButton.setVisibility(View.GONE);
					}else{
						mRelativeLayoutTagListEmpty.setVisibility(View.GONE);
						mApplyButton.setVisibility(View.VISIBLE);
						for (int i = 0; i < tags.length(); i++) {
			            	mTagContacts.add(tags.getJSONObject(i));
			            }
					}
					
				} catch (Exception e1) {
					// A failure is only printed; rows copied before it stay, and the adapter is
					// still notified below.
					e1.printStackTrace();
				}
	            if (this.mTagItemAdapter != null){
	            	this.mTagItemAdapter.notifyDataSetChanged();
	            }
	        }
	    }
	    
	    @Override
	    public void onResume() {
	        // Registering here and clearing in onPause means service callbacks reach this activity
	        // only between onResume and onPause.
	        super.onResume();
	        
	        // 向EWhereService註冊UI更新Callback
	        EWhereService.setCallback(mUICallback);
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        // 向EWhereService註銷UI更新Callback
	        EWhereService.setCallback(null);
	    }
	    
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
	    

	    /**
	     * Binds a row, which may be recycled. It sets the name text and fresh touch listeners that
	     * capture this row's id, and it reads the checkbox state back from selectItems last, so a
	     * reused view never shows the previous item's check. A missing "name" throws, and getView
	     * catches it.
	     */
	    private void refreshItemView(ContactView cv,
	            JSONObject item, EWhereService ewhereService) throws Exception {
	    	
	    	cv.mListButton.setVisibility(View.VISIBLE);
	    	final long userTagId = item.optLong("id");
	        cv.mUsertagName.setText(item.getString("name"));
	        // Returns true for every action except ACTION_UP so it keeps receiving the gesture,
	        // and toggles once on ACTION_UP; e.g. with id 7 absent, one tap adds 7 and checks the
	        // box, and a second tap removes it.
	        cv.mListButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = false;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						
						if (selectItems.contains(userTagId) == true){
							selectItems.remove(userTagId);
							cv.mListButton.setChecked(false);
						}else{
							selectItems.add(userTagId);
							cv.mListButton.setChecked(true);
						}
						
						 // After each toggle, the select-all boxes, the count text and the visible
						 // title bar are recomputed from the set.
						 if (isSelectedAll()){
							 setSelectAllCheckType(true);
						 } else {
							 setSelectAllCheckType(false);
						 }
						 setSelectedCount(selectItems.size());
						 setTitleBarisSelected(selectItems.size());
					}else{
						ret = true;
					}
					return ret;
				}
			});
	        
	        // The whole row runs the same toggle as its checkbox, so a tap anywhere on it has the
	        // same effect.
	        cv.root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = false;
					if (event.getAction() == MotionEvent.ACTION_UP) {
						
						if (selectItems.contains(userTagId) == true){
							selectItems.remove(userTagId);
							cv.mListButton.setChecked(false);
						}else{
							selectItems.add(userTagId);
							cv.mListButton.setChecked(true);
						}
						
						 if (isSelectedAll()){
							 setSelectAllCheckType(true);
						 } else {
							 setSelectAllCheckType(false);
						 }
						 setSelectedCount(selectItems.size());
						 setTitleBarisSelected(selectItems.size());
					}else{
						ret = true;
					}
					return ret;
				}
			});
	        
	        cv.mListButton.setChecked(selectItems.contains(userTagId));
	       
	    }
	    /**
	     * Lets the worker thread in delete queue its view updates on the UI thread.
	     */
	    public void post(Runnable r) {
	    	runOnUiThread(r);
	    }
	    
	    /**
	     * Compares counts only: e.g. 3 rows and 3 selected ids give true; no rows and no selection
	     * also give true, so a select-all touch on an empty list runs removeAll.
	     */
	    private boolean isSelectedAll(){
	    	if (mTagContacts.size() == selectItems.size()){
	    		return true;
	    	}else{
	    		return false;
	    	}
	    }
	    public boolean isChecked(long userSid){
	    	return selectItems.contains(Long.valueOf(userSid));
	    }
	    
	    /**
	     * Adds each listed tag's id not yet in the set, then updates the count and title bar and
	     * checks both select-all boxes; rows redraw only when the caller notifies the adapter.
	     */
	    private void addAll(){
	    	for (int idx = 0; idx < mTagContacts.size(); idx ++){
	    		JSONObject item = mTagContacts.get(idx);
	    		long id = item.optLong("id");
	    		if (isChecked(id) == false){
	    			selectItems.add(id);
	    		}
	    	}
	    	
	    	 setSelectedCount(selectItems.size());
	    	 setTitleBarisSelected(selectItems.size());
	    	 setSelectAllCheckType(true);
	    	
	    }
	    
	    /**
	     * Clearing leaves a count of 0, which switches back to the unselected title bar.
	     */
	    private void removeAll(){
	    	selectItems.clear();
	    	
	    	 setSelectedCount(selectItems.size());
	    	 setTitleBarisSelected(selectItems.size());
	    	 setSelectAllCheckType(false);
	    	
	    }
	    
	    private void setSelectedCount(int count){
	    	String t = getString(R.string.select_some_tags);
	    	// The count fills the select_some_tags format string, so the shown text always matches
	    	// the set size.
	    	mTextViewCount.setText(String.format(t, count));
	    }
	    
	    /**
	     * On ACTION_UP it selects every listed tag, or none if all were already selected. It then
	     * notifies the adapter so each visible row rereads its checkbox from selectItems. Like the
	     * row listeners, it returns true for other actions and false on ACTION_UP.
	     */
	    private boolean doSelectAllOperation(View v, MotionEvent event){
	    	boolean ret = true;
	    	
	    	if (event.getAction() == MotionEvent.ACTION_UP) {
	    		if (isSelectedAll() == true){
	    			removeAll();
	    		}else{
	    			addAll();
	    		}
				 if (mTagItemAdapter != null){
					 mTagItemAdapter.notifyDataSetChanged();
				 }
	    		
	    		ret = false;
	    	}
	    	return ret;
	    	
	    }
	    
	    private void setSelectAllCheckType(boolean all){
	    	mCheckBoxTopBarSelectAllSelected.setChecked(all);
	    	mCheckBoxTopBarSelectAllUnSelecte.setChecked(all);
	    }
	    
	    /**
	     * 藉由已選定的上層 view 每選一個item就會計算一次
	     * @param checkedCount
	     */
	    private void setTitleBarisSelected(int checkedCount) {
	        
	        // Zero selected shows the unselected bar; any positive count, e.g. 1, swaps to the
	        // selected bar.
	        if (checkedCount==0) {
	            // 上層 title bar 顯示未選取的 bar ,隱藏已選取 bar
	            mBarUnSelected.setVisibility(View.VISIBLE);
	            mBarSelected.setVisibility(View.GONE);
	        }
	        else{
	            mBarUnSelected.setVisibility(View.GONE);
	            mBarSelected.setVisibility(View.VISIBLE);
	        }
	    }
	    
	    /* 聯絡人視圖內部類別 */
	    private class ContactView {
	    	FrameLayout mTagSelectItem;
	        CheckBox mListButton;
	        View root;
	    	TextView mUsertagName;

	        /**
	         * Looks up the row's child views once per inflated layout; getView keeps this holder
	         * in the view's tag so recycled rows skip the lookups.
	         */
	        public ContactView(View view) {
	            root = view;
	            mUsertagName = (TextView) view
	                    .findViewById(R.id.textView_tagItemName);
	            mListButton =(CheckBox) view.findViewById(R.id.checkBox_tagSelect);
	            mTagSelectItem =(FrameLayout) view.findViewById(R.id.frameLayout_tagSelectItem);
	        }
	    }

	    /* 聯絡人列表介面卡 */
	    private class ItemAdapter extends BaseAdapter {

	        LayoutInflater mInflater;

	        public ItemAdapter(Context context) {
	            mInflater = LayoutInflater.from(context);
	        }

	        @Override
	        public int getCount() {
	            return mTagContacts.size();
	        }

	        @Override
	        public JSONObject getItem(int position) {
	            return mTagContacts.get(position);
	        }

	        @Override
	        public long getItemId(int position) {
	            // Row ids are the tag ids, with 0 when a tag has no "id".
	            return mTagContacts.get(position).optLong("id");
	        }

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            ContactView cv = null;
	            final JSONObject item = getItem(position);
	            // Inflates only when the list offers no view to recycle; otherwise the holder
	            // saved in the tag is reused.
	            if (convertView == null) {
	                convertView = mInflater.inflate(
	                        R.layout.component_usertag_delete_item, parent, false);
	                cv = new ContactView(convertView);
	                convertView.setTag(cv);
	            } else {
	                cv = (ContactView) convertView.getTag();
	            }

	            // A binding failure is printed and the view is returned anyway, so a recycled row
	            // can keep its earlier content.
	            try {
	                refreshItemView(cv, item, mEWhereService);
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            return convertView;
	        }

	    }
	    
	   
}
