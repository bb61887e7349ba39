/*
 * Lets the user pick sent or received share records and delete them. The ACTION_FROM argument
 * picks the direction, and a UICallback is registered while the fragment is resumed. When the
 * service reports ready, reload copies that direction's records from the store into listData,
 * which the inner adapter shows with a checkbox on each row. Row taps, the top select-all box and
 * the delete button all read or change the adapter's checked map by position, and
 * updateCheckedCount keeps the delete label's count in step. Deletion is confirmed in a dialog,
 * then runs on a worker thread that calls the service and leaves the screen on success.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.EllipsizingTextView;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.HUDProgress;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class ShareRecordDeleteFragment extends TrackedListFragment implements FragmentBase<EWhereActivity>
{
    protected static EZLog Log = EZLog.newInstance(true);
    private ProgressDialog progress;
    
    private ShareListAdapter listAdapter = null;

    private UICallback mUICallback = null;
    private EWhereService mEWhereService = null;
    private List<JSONObject> listData;
    /**
     * When true, records are deleted through the sent-share call, and when false through the
     * received one. It stays true unless ACTION_FROM names the received list.
     */
    boolean isSentShare = true;
    
    private CheckBox mCheckBoxTopBarSelectAll;
	private JSONArray mShares;
	/**
	 * Root view kept so that updateCheckedCount can find the delete button's label through it.
	 */
	View v;

    public static Fragment newInstance(String action)
    {
        ShareRecordDeleteFragment f = new ShareRecordDeleteFragment();
        Bundle args = new Bundle();
        // Read back in onCreateView to pick the direction. "ACTION_SHARE_RECORD_RECEIVED" selects
        // received shares, "ACTION_SHARE_RECORD_SENT" selects sent ones, and any other value keeps
        // the default of sent.
        args.putString("ACTION_FROM", action);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
         v = inflater.inflate(R.layout.fragment_select_message_to_delete, container, false);

        View layoutActionBar = v.findViewById(R.id.layout_actionbar);
        ((TextView) layoutActionBar.findViewById(R.id.textView_title)).setText(R.string.select_message);

        mCheckBoxTopBarSelectAll = (CheckBox) v.findViewById(R.id.checkBox_topBarSelectAll);
        mCheckBoxTopBarSelectAll.setVisibility(View.VISIBLE);

        layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                getFragmentManager().popBackStackImmediate();
            }
        });

        v.findViewById(R.id.linearLayout_buttonDelete).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The selection is checked before the confirm dialog opens, so an empty selection
                // only shows a toast.
                ArrayList<Object> checked = listAdapter.getCheckedItems();
                if (checked.size() != 0) {
                	alertDialogDeleteShare();
                }
                else
                	ToolUtils.makeTextToast(getActivity(), getActivity().getString(R.string.please_select_a_message_first));                
            }
        });

        progress = ProgressDialog.createProgressDialog(getActivity(), 10, null);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.loading));

        String fromFragment = getArguments().getString("ACTION_FROM", "");
        if ("ACTION_SHARE_RECORD_RECEIVED".equals(fromFragment))
        {
            isSentShare = false;
        }
        else if ("ACTION_SHARE_RECORD_SENT".equals(fromFragment))
        {
            isSentShare = true;
        }

        mUICallback = createUICallback();
        // listData is handed to the adapter by reference. reload fills this same list in place and
        // then notifies the adapter, so the field must keep pointing at this list.
        listData = new ArrayList<JSONObject>();
        listAdapter = new ShareListAdapter(getActivity(), listData);
        setListAdapter(listAdapter);

        // Needs both v and listAdapter set above. The list is still empty here, so the label
        // starts with a count of 0.
        updateCheckedCount();
        
        mCheckBoxTopBarSelectAll.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return doSelectAllOperation(v, event);
            }
        });
        
        return v;
    }

    private UICallback createUICallback()
    {
        UICallback callback = new UICallback()
        {
            public void onReady(EWhereService service)
            {
                Log.d("onReady ==>" + service);
                // The service arrives only through this callback while the fragment is resumed.
                // Both reload and the adapter's getView read mEWhereService, so rows can appear
                // only after this point.
                mEWhereService = service;

                reload();
            }
        };

        callback.setParent(getActivity());

        return callback;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The callback is registered here and cleared in onPause, so onReady, and with it reload,
        // fires only while the fragment is in the foreground.
        EWhereService.setCallback(mUICallback);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        EWhereService.setCallback(null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox_listItemSelect);
            // The row's checkbox is not clickable, so the tap arrives here. toggle flips the
            // stored flag and its result is set on the visible checkbox, then the count label and
            // the top select-all box are brought in line.
            checkBox.setChecked(listAdapter.toggle(position));
            
			updateCheckedCount();
			
			// With 3 rows and 2 checked, checking the third makes isSelectedAll true and ticks the
			// top box.
			if (listAdapter.isSelectedAll())
	        	mCheckBoxTopBarSelectAll.setChecked(true);
			else
	        	mCheckBoxTopBarSelectAll.setChecked(false);
			
    }

    @Override
    public EWhereActivity getMyParent()
    {
        return (EWhereActivity) getActivity();
    }

    public void reload()
    {
        EWhereService service = mEWhereService;
        // Returns early until onReady has set the service.
        if (service == null || listData == null) return;

        if (isSentShare)
        {
            mShares = service.getDBStoreManager().getEWhereStore().getSharesOrderByCreatedAt();            
        }
        else
        {
            mShares = service.getDBStoreManager().getEWhereStore().getReceivedsOrderByCreatedAt();            
        }

        Log.d(mShares);
        listData.clear();
        // Each array element is copied into listData. An element that is not a JSON object throws,
        // is logged and is left out, so the list can be shorter than the array.
        for (int i=0; i < mShares.length(); i++)
        {
            try
            {
                JSONObject obj = mShares.getJSONObject(i);
                listData.add(obj);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        // The inner adapter's override does not touch the checked map, so the flags stay keyed by
        // position across reloads.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void close()
    {
        Log.d("fragment  close()");
        // Empties the shared list without notifying the adapter.
        listData.clear();
    }

    void updateCheckedCount()
    {
        // The count is the number of checked positions: 2 checked rows format the delete_n string
        // with 2.
        Log.d("updateCheckedCount",((ShareListAdapter) listAdapter).getCheckedItemId().size());
        ((TextView) v.findViewById(R.id.textView_deleteButtonText)).setText(String.format(getString(R.string.delete_n), ((ShareListAdapter) listAdapter).getCheckedItemId().size()));
    }

    private void alertDialogDeleteShare()
    {
        View viewAlert = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_poi, null);
        // A borderless dialog that touching outside does not close, so only its two buttons
        // dismiss it.
        final Dialog dialogDelete = new Dialog(getActivity(), R.style.borderless_dialog);
        dialogDelete.setContentView(viewAlert);
        dialogDelete.setCanceledOnTouchOutside(false);
        viewAlert.findViewById(R.id.button_dialogDelete).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialogDelete.dismiss();
                // The dialog is dismissed first, then deletion starts; delete checks the selection
                // again on its own.
                delete();
            }
        });
        viewAlert.findViewById(R.id.button_dialogCancel).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialogDelete.dismiss();
            }
        });
        dialogDelete.show();
    }

    public void delete()
    {
        // The selection is read again here because delete is public and can be reached without the
        // button's check.
        ArrayList<Object> togglePlaces = listAdapter.getCheckedItems();
        if (togglePlaces.size() != 0) {
			EZLog.dGlobal(togglePlaces);
		} else {
			ToolUtils.makeTextToast(getActivity(), getActivity().getString(R.string.please_select_a_message_first));
			return;
		}        
        // A snapshot of the checked records, built on the calling thread. The worker only reads
        // this list, so later changes to the checked map do not change what gets deleted.
        final ArrayList<JSONObject> shares = new ArrayList<JSONObject>();
        for (Object place : togglePlaces)
        {
            JSONObject obj = (JSONObject) place;
            EZLog.dGlobal(obj);
            shares.add(obj);
        }
        new Thread()
        {
            public void run()
            {
                try
                {
                    boolean result = true;
                    // With no service yet, nothing runs and no message is shown.
                    if (mEWhereService != null)
                    {
                        if (progress != null) progress.showProgress();

                        // The direction decides which service call receives the records. result
                        // starts as true, but either call overwrites it.
                        if (isSentShare)
                        {
                            result = mEWhereService.deleteSentShares(shares);
                        }
                        else
                        {
                            result = mEWhereService.deleteReceivedShares(shares);
                        }

                        if (progress != null) progress.dismissProgress();

                        // Success shows the deleted message for 2000 ms and pops this fragment off
                        // the back stack. Failure shows the remove_fail toast and keeps the
                        // screen.
                        if (result)
                        {
                            new HUDProgress(getActivity()).show(2000, R.layout.alert_message_deleted);
                            getFragmentManager().popBackStack();
                        }
                        else
                        {
                            ToolUtils.makeTextToast(getActivity(), getActivity().getString(R.string.remove_fail));
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the service or UI calls is only printed.
                    e.printStackTrace();
                }
            };
        }.start();
    }
    
    //============================= CheckBox for selectAll ====================================================
    
    private boolean doSelectAllOperation(View v, MotionEvent event) {

    	// Acts only on ACTION_UP, and returns false in that case. Every other action returns true,
    	// which consumes it so the CheckBox's own touch handling does not run for it.
    	if (isSelectAll(event)) {
			// If every row is checked the tap clears them all, otherwise it checks them all. An
			// empty list counts as all selected (0 == 0), so the tap only unchecks the top box.
			if (listAdapter.isSelectedAll())
	        {
				listAdapter.removeAll();    //uncheck all list item at the bottom
				mCheckBoxTopBarSelectAll.setChecked(false);
			}
	        else
	        {
	            listAdapter.addAll();       //check list items at the bottom			
	            mCheckBoxTopBarSelectAll.setChecked(true);
			}     
			updateCheckedCount();
			if (listAdapter != null) {
				// Redraws the rows so that each row's checkbox picks up the new flags in getView.
				listAdapter.notifyDataSetChanged();            
			}
			return false;
		}
		return true;
	}

    private boolean isSelectAll(MotionEvent event) {
		return event.getAction() == MotionEvent.ACTION_UP;
	}
    
    public class ShareListAdapter extends BaseAdapter
    {
        LayoutInflater mInflater;
        private List<JSONObject> mList;
        /**
         * Checked flags keyed by list position; a missing key reads as false.
         */
        SparseBooleanArray map = new SparseBooleanArray();

        public ShareListAdapter(Context context, List<JSONObject> data)
        {
            mInflater = LayoutInflater.from(context);
            mList = data;
            initCheckBox();
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Unlike the constructor, this override does not reset the flags.
            super.notifyDataSetChanged();
        }

        private void initCheckBox()
        {
            for (int i = 0, length = getCount(); i < length; i++)
                map.put(i, false);
        }

        public boolean isChecked(int position)
        {
            return map.get(position);
        }

        public void clearChecked()
        {
            map.clear();
            notifyDataSetInvalidated();
        }

        /**
         * Flips the flag for one position and returns the new value; a position that was never set
         * becomes true.
         */
        public boolean toggle(int position)
        {
        	boolean flag;
        	if (!isChecked(position)) {
				flag = true;
			}
            else {
				flag = false;
			}
            map.put(position, flag);
            return flag;
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            long output = 0;
            try {
                output = Long.parseLong(mList.get(position).get("id").toString());
            } catch (Exception e) {
            	e.printStackTrace();
            }
            return output;
        }
        
        public int getCheckedItemsSize()
        {
        	int cnt = 0;
            for (int i = 0, length = getCount(); i < length; i++)
                if (isChecked(i))
                {
                    cnt++;
                }
            return cnt;
        }
        
        public ArrayList<Object> getCheckedItems()
        {
            ArrayList<Object> checkedItems = new ArrayList<Object>();
            for (int i = 0, length = getCount(); i < length; i++)
                if (isChecked(i))
                {
                    Object item = getItem(i);
                    checkedItems.add(item);
                }
            return checkedItems;
        }
        
        public ArrayList<String> getCheckedItemString()
        {
            ArrayList<String> checkedItems = new ArrayList<String>(); 
            for (int i = 0, length = getCount(); i < length; i++)
                if (isChecked(i))
                {
                	// Each checked row is found again through its parsed id and getPlace. A row
                	// whose id does not parse searches for "0", and is left out when no record has
                	// that id.
                	long id = getItemId(i);
                    JSONObject jsonObj = getPlace(id);
                    if (jsonObj != null) {
                        String itemStr = jsonObj.toString();
    					checkedItems.add(itemStr);
					}
                }
            return checkedItems;
        }

        public ArrayList<Integer> getCheckedItemId()
        {
            ArrayList<Integer> checkedItems = new ArrayList<Integer>(); 
            for (int i = 0, length = getCount(); i < length; i++)
                if (isChecked(i))
                {
                	Integer id = (int)getItemId(i);               
                    checkedItems.add(id);
                }
            return checkedItems;
        }
        
        /**
         * Sets true only on positions that are still unchecked. Updating the count and redrawing
         * are left to the caller.
         */
        private void addAll() 
        {
            for (int i = 0, length = getCount(); i < length; i++)
            {
				if (!isChecked(i))					
				{
					map.put(i, true);
				}
            }
        }        
        
        private void removeAll()
        {
            // Clearing the map unchecks every position through the missing-key default and
            // invalidates the list.
            clearChecked();
        }
        
        private boolean isSelectedAll()
        {
			// Compares the number of records with the number of checked positions.
			return mList.size() == getCheckedItemsSize();
        }
        
        public JSONObject getPlace(long id)
        {
            boolean found = false;
            JSONObject place = null;
            String target_id = String.valueOf(id);
            Iterator<JSONObject> iter = mList.iterator();
            while (iter.hasNext() && !found)
            {
                JSONObject obj = iter.next();
                try
                {
                    String iter_id = obj.getString("id");
                    if (target_id.equals(iter_id))
                    {
                        place = obj;
                        found = true;
                    }
                }
                catch (JSONException e)
                {
                    (e).printStackTrace();
                }
            }
            return place;
        }
        
        /**
         * Joins each place's "name" with commas, then trims the last comma:
         * [{"name":"A"},{"name":"B"}] builds "A,B," and returns "A,B", while an empty array stays
         * "". An element that is not an object throws, is logged and is skipped, and a missing
         * name adds empty text.
         */
        public String getPlaceName(JSONArray places) {
        	String placeStr = "";
        	for (int i = 0; i < places.length(); i++) {
				JSONObject o;
				try {
					o = (JSONObject) places.get(i);
					String temp = o.optString("name");
					placeStr+=temp;			
					placeStr+=",";			
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        	// drop the trailing separator, if any
        	int end = placeStr.lastIndexOf(",");
        	return end < 0 ? placeStr : placeStr.substring(0, end);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.share_list_item, null);
            }

            JSONObject json = mList.get(position);
            // Reads the outer fragment's service to get the column name of the share schema's
            // subject. Rows exist only after reload, which runs once the service is set.
            EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();
            try{
            // Uses the subject field. When it is empty or the literal text "null", the name falls
            // back to the joined place names, or to empty text when there is no "places" array.
            String name =  json.optString(store.getShareSchema().SUBJECT.getName());
            
            /*subject NULL時, 顯示去的地點 */
            if(TextUtils.isEmpty(name) || "null".equals(name)) {
            	// A missing "places" array gives an empty name.
            	name = json.optJSONArray("places") != null ? getPlaceName(json.getJSONArray("places")) : "";
            }
            
            EllipsizingTextView nameTextView = (EllipsizingTextView) convertView.findViewById(R.id.textView_shareMessageName);
            nameTextView.setMaxLines(1);
            nameTextView.setText(name);

            convertView.findViewById(R.id.imageView_ListArrow).setVisibility(View.GONE);
            convertView.findViewById(R.id.checkBox_listItemSelect).setVisibility(View.VISIBLE);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_listItemSelect);
            // The checkbox state comes from the flag map each time the row is bound, because a
            // recycled row still shows the state of its previous position.
            checkBox.setChecked(map.get(position));
            //using ListView's onItemClick callback to handle CheckBox's click event
            checkBox.setClickable(false);
            // Also made non-focusable, so the row takes focus and the list's item click, not the
            // checkbox.
            checkBox.setFocusableInTouchMode(false);
            checkBox.setFocusable(false);
            } catch (JSONException e) {
            	e.printStackTrace();
            }
            return convertView;
        }
    }
}
