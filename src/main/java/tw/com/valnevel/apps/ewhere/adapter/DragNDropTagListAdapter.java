/*
 * Builds the rows of the user-tag list shown in PlacesFragment. Each row has a name, a place
 * count, a checkbox for multi-select, and an arrow to open the tag. The selection set lives in the
 * fragment: the adapter reads it through getSelectItem and changes it only through
 * TagListListener, then asks the listener to refresh the list arrow, the title and the bar count.
 * In tag order mode the checkbox area and the arrow are hidden and a mask takes taps. Otherwise,
 * tapping the row or the arrow opens the tag when nothing is selected and toggles the tag's
 * selection when something is.
 */
package tw.com.valnevel.apps.ewhere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.PlacesFragment;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TagListListener;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.TagItem;
import tw.com.valnevel.util.EZLog;

/**
 * This adapter is used to display the tag items in the tag list.
 */
public class DragNDropTagListAdapter extends ArrayAdapter<TagItem> {
	
	private static EZLog sLog = EZLog.newInstance(true);
	
	private TagListListener mTagListListener;
	private LayoutInflater mInflater;
    private PlacesFragment mPlacesFragment;
    private ArrayList<TagItem> mTagContacts;


    /**
     * The fragment is only read (order mode and selection set), while every change to the
     * selection goes through tagListListener.
     */
    public DragNDropTagListAdapter(PlacesFragment fragment, TagListListener tagListListener, Context context, int resource,int textViewResourceId, ArrayList<TagItem> data) {
        super(context, resource, textViewResourceId, data);
        mInflater = LayoutInflater.from(context);
        mTagListListener = tagListListener;
        mPlacesFragment = fragment;
        mTagContacts = data;
    }

    public ArrayList<TagItem> getList(){
        return mTagContacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TagItem content = mTagContacts.get(position);
        final TagView tagView;
        // Fresh rows get a new TagView stored in the view's tag, and recycled rows reuse it.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.component_usertag_list_item, parent, false);
            tagView = new TagView(convertView);
            convertView.setTag(tagView);
        } else {
        	tagView = (TagView)convertView.getTag();
        }
        try{
        	refreshItemView(tagView, content);
        }catch (Exception ex) {
        	ex.printStackTrace();
        }
        return convertView;
    }

    private void refreshItemView(final TagView tagView, TagItem item) throws Exception {
    	JSONObject json = item.toJSONObject();
    	tagView.mListButton.setVisibility(android.view.View.VISIBLE);
    	// getString throws when the key is missing, unlike optString used for place_count, which
    	// falls back to an empty string.
    	final String userTagId = json.getString("id");
    	tagView.mUsertagName.setText(json.getString("name"));
    	tagView.mUsertagCount.setText(json.optString("place_count"));

    	if (mPlacesFragment.getIsTagOrderMode()) {
    		tagView.mRelativeLayoutListArrowBg.setVisibility(View.GONE);
    		tagView.mTagFilterSelect.setVisibility(View.GONE);
    		tagView.mListArrow.setVisibility(View.GONE);
    		tagView.mImageViewSwap.setVisibility(View.VISIBLE);
    		tagView.mLinearLayoutTagFilterItemContent.setOnClickListener(null);
    		tagView.mImageViewMask.setVisibility(View.VISIBLE);
    		tagView.mImageViewMask.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {

    			}});
    	} else {
    		tagView.mImageViewMask.setVisibility(View.GONE);
    		tagView.mTagFilterSelect.setVisibility(View.VISIBLE);
    		tagView.mImageViewSwap.setVisibility(View.GONE);

    		// The arrow shows only while nothing is selected. Once any tag is selected, a tap on a
    		// row toggles it instead of opening it.
    		if(mPlacesFragment.getSelectItem().size() <= 0){
    			tagView.mRelativeLayoutListArrowBg.setVisibility(View.VISIBLE);
    			tagView.mListArrow.setVisibility(View.VISIBLE);
    		}else {
    			tagView.mRelativeLayoutListArrowBg.setVisibility(View.GONE);
    			tagView.mListArrow.setVisibility(View.GONE);
    		}

    		// The listener is set before the final setChecked at the end of this method. Any
    		// change that call fires therefore carries this row's tag id and matches what the
    		// selection set already holds.
    		tagView.mListButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if(isChecked){
    					mTagListListener.addSelectItem(userTagId);
    				} else {
    					mTagListListener.removeSelectItem(userTagId);
    				}
    				mTagListListener.setListViewArrow();
    				mTagListListener.setViewTitle();
    				mTagListListener.setBarCount(mPlacesFragment.getSelectItem().size());
    			}
    		});

    		tagView.mTagFilterSelect.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// toggle the selection of this tag
    				if(mPlacesFragment.getSelectItem().contains(userTagId)){
    					mTagListListener.removeSelectItem(userTagId);
    					tagView.mListButton.setChecked(false);
    				}else {
    					mTagListListener.addSelectItem(userTagId);
    					tagView.mListButton.setChecked(true);
    				}
    				// Re-syncs the checkbox with the selection set's final state after the toggle.
    				tagView.mListButton.setChecked(mPlacesFragment.getSelectItem().contains(userTagId));
    				mTagListListener.setListViewArrow();
    				mTagListListener.setViewTitle();
    				mTagListListener.setBarCount(mPlacesFragment.getSelectItem().size());
    			}
    		});
    		
    		tagView.mRelativeLayoutListArrowBg.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				changeToTagInPlaceActivity(tagView, userTagId);
    			}
    		});
    		
    		tagView.mLinearLayoutTagFilterItemContent.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				changeToTagInPlaceActivity(tagView, userTagId);
    			}
    		});

    		// A recycled row keeps the previous tag's check state, so the box is set from the
    		// selection set on every bind.
    		tagView.mListButton.setChecked(mPlacesFragment.getSelectItem().contains(userTagId));
    	} 
    }
    
    /**
     * With an empty selection the tag is passed to selectTag. With any selection the tap toggles
     * this tag instead, with the same steps as the checkbox-area tap.
     */
    private void changeToTagInPlaceActivity(TagView tagView, String userTagId) {
    	if(mPlacesFragment.getSelectItem().size() <= 0) {
    		mTagListListener.selectTag(userTagId);
    	} else {
    		if(mPlacesFragment.getSelectItem().contains(userTagId)){
    			mTagListListener.removeSelectItem(userTagId);
    			tagView.mListButton.setChecked(false);
    		} else {
    			mTagListListener.addSelectItem(userTagId);
    			tagView.mListButton.setChecked(true);
    		}
    		
    		tagView.mListButton.setChecked(mPlacesFragment.getSelectItem().contains(userTagId));
    		mTagListListener.setListViewArrow();
    		mTagListListener.setViewTitle();
    		mTagListListener.setBarCount(mPlacesFragment.getSelectItem().size());
    	}
    }

    private class TagView
    {
        View root;
        View mLinearLayoutTagFilterItemContent;
        TextView mUsertagName;
        TextView mUsertagCount;
        CheckBox mListButton;
        View mTagFilterSelect;
        ImageView mListArrow;
        ImageView mImageViewSwap;
        ImageView mImageViewMask;
        View mRelativeLayoutListArrowBg;

        public TagView(View convertView) {
            this.root = convertView;
            this.mLinearLayoutTagFilterItemContent = convertView.findViewById(R.id.linearLayout_tagFilterItemContent);
            this.mUsertagName = (TextView)convertView.findViewById(R.id.textView_tagFilterItemName);
            this.mUsertagCount= (TextView)convertView.findViewById(R.id.textView_tagFilterItemNumber);
            this.mListButton = (CheckBox)convertView.findViewById(R.id.checkBox_tagFilterSelect);
            // Frame around the checkbox; its click handler toggles the selection in normal mode,
            // and it is hidden in order mode.
            this.mTagFilterSelect = convertView.findViewById(R.id.frameLayout_tagFilterSelect);
            this.mListArrow = (ImageView) convertView.findViewById(R.id.imageView_ListArrow);
            this.mImageViewSwap = (ImageView) convertView.findViewById(R.id.imageView_swap);
            this.mImageViewMask = (ImageView)convertView.findViewById(R.id.imageView_mask);
            this.mRelativeLayoutListArrowBg = convertView.findViewById(R.id.relativeLayout_listArrow_bg);
        }
    }
}
