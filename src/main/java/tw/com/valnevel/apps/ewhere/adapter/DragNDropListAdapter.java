/*
 * Builds the rows of the places list shown by a PlacesFragment, reusing inflated places_list_item
 * views through a holder kept in each view's tag. For each row it binds the place's name and
 * address, then asks the fragment two things. If the user has no tags, the row shows a numbered
 * badge with optional title counts; otherwise it shows a plain icon. If order mode is on, the row
 * shows a swap handle and a tap-absorbing mask; otherwise a tap reports the row's position and
 * place id to the fragment. The list given to the constructor is handed to ArrayAdapter and also
 * kept in mList, and getList returns that same object.
 */
package tw.com.valnevel.apps.ewhere.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.PlacesFragment;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.PlaceItem;
import tw.com.valnevel.apps.ewhere.util.ListViewCountsInfo;
import tw.com.valnevel.util.EZLog;

public class DragNDropListAdapter extends ArrayAdapter<PlaceItem> {
	
	public static EZLog Log = EZLog.newInstance(true);
	
    private LayoutInflater mInflater;
    private PlacesFragment mPlacesFragment;
    private ArrayList<PlaceItem> mList;
    /**
     * Holds the counts info of the most recently bound numbered row only, because each
     * setTitleCounts call replaces it.
     */
    public ListViewCountsInfo countsInfo = null; 

    public DragNDropListAdapter(PlacesFragment fragment, Context context, int resource,
                                int textViewResourceId, ArrayList<PlaceItem> data) {
        super(context, resource, textViewResourceId, data);
        mInflater = LayoutInflater.from(context);
        mPlacesFragment = fragment;
        mList = data;
    }

    public ArrayList<PlaceItem> getList(){
        return mList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reads mList directly; it is the same list ArrayAdapter holds, so positions match
        // getItem.
        final PlaceItem content = mList.get(position);
        final PlaceViewHolder contactView;
        // A null convertView means a fresh row, whose holder is created once and stored in the
        // tag. Recycled rows get their holder back from that tag.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.places_list_item, parent, false);
            contactView = new PlaceViewHolder(convertView);
            convertView.setTag(contactView);
        } else {
            contactView = (PlaceViewHolder)convertView.getTag();
        }

        // A failure while binding is only printed, so the row is still returned, possibly with the
        // previous item's data left in some views.
        try{
            refreshItemView(position, contactView, parent, content);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return convertView;
    }

    private void refreshItemView(final int position, PlaceViewHolder convertView, ViewGroup parent, PlaceItem item){

        final long sid = item.getPlaceId();
        String name = item.getName();
        String address = item.getAddress();
        // Keyword entries are marked by the PLACE_SID_KEYWORD id and have no address, so their
        // address line is removed from the layout.
        boolean isKeyword = (sid == Constants.PLACE_SID_KEYWORD)?true:false;

        convertView.nameTextView.setText(name);
        if (!isKeyword) {
            convertView.addressTextView.setText(address);
            convertView.addressTextView.setVisibility(View.VISIBLE);
        } else {
            convertView.addressTextView.setVisibility(View.GONE);
        }

        if(mPlacesFragment.getIsUserTagEmpty()){
        	// The badge number is 1-based: the row at position 0 shows 1.
        	setTitleCounts(convertView, position +1);
            convertView.icon.setVisibility(View.GONE);
            convertView.icon2.setVisibility(View.VISIBLE);
        } else {
            convertView.icon.setVisibility(View.VISIBLE);
            convertView.icon2.setVisibility(View.GONE);
            // Rows are recycled between the two modes, so each branch sets every view it depends
            // on, including hiding the title counts here.
            convertView.mRelativeLayoutTitleCounts.setVisibility(View.GONE);
        }

        if (mPlacesFragment.getIsOrderMode()) {
            convertView.mRelativeLayoutRoot.setVisibility(View.GONE);
            convertView.mImageViewListArrow.setVisibility(View.GONE);
            convertView.imageViewSwap.setVisibility(View.VISIBLE);
            // Clears any content click listener left on a recycled row, so only the mask reacts in
            // order mode.
            convertView.mLinearLayoutLocationContent.setOnClickListener(null);
            convertView.mImageViewMask.setVisibility(View.VISIBLE);
            // The empty listener makes the mask clickable, so it takes taps meant for the row
            // beneath while reordering.
            convertView.mImageViewMask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }});
        } else {
            convertView.mRelativeLayoutRoot.setVisibility(View.VISIBLE);
            convertView.mImageViewMask.setVisibility(View.GONE);
            convertView.mImageViewListArrow.setVisibility(View.VISIBLE);
            convertView.imageViewSwap.setVisibility(View.GONE);
            // A new listener is attached on each bind, so a recycled row reports its current
            // position and place id, not those of the item it showed before.
            convertView.mRelativeLayoutRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPlacesFragment.onPlaceItemClick(position, sid);
                }
            });
        } 
    }
    
    /**
     * Show or Hide title's counts
     */
    private void setTitleCounts(PlaceViewHolder convertView, int position) {
    	// ListViewCountsInfo, built from the 1-based number, decides whether the title header
    	// shows, its text and colour, the number text, and the circle drawable.
    	countsInfo = new ListViewCountsInfo(getContext(), position);
    	if (countsInfo.isShowTitleCount()) {
    		convertView.mRelativeLayoutTitleCounts.setVisibility(View.VISIBLE);
    		convertView.mTextviewTitleCounts.setText(countsInfo.getTitleString());
    	} else {
    		convertView.mRelativeLayoutTitleCounts.setVisibility(View.GONE);
    	}
    	
    	convertView.orderNum.setText(countsInfo.getTextCount());
    	convertView.mRelativeLayoutTitleCounts.setBackgroundColor(countsInfo.getTitleBackgroundColor());
    	convertView.mImageViewNumberCircleBackground.setImageResource(countsInfo.getCircleBackgroundDrawable());
    }

    private class PlaceViewHolder
    {
        View root;
        View mLinearLayoutLocationContent;
        TextView nameTextView;
        TextView addressTextView;
        TextView orderNum;
        ImageView icon;
        /**
         * Container of the numbered badge; it is shown instead of icon when the user has no tags.
         */
        View icon2;
        CheckBox checkBox;
        ImageView mImageViewListArrow;
        ImageView imageViewSwap;
        ImageView mImageViewMask;
        View mRelativeLayoutTitleCounts;
        TextView mTextviewTitleCounts;
        ImageView mImageViewNumberCircleBackground;
        View mRelativeLayoutRoot;

        public PlaceViewHolder(View convertView) {
            this.root = convertView;

            this.mLinearLayoutLocationContent = convertView.findViewById(R.id.linearLayout_locationContent);
            this.nameTextView = (TextView) convertView.findViewById(R.id.textView_locationFavoriteName);
            this.addressTextView = (TextView) convertView.findViewById(R.id.textView_locationFavoriteAddress);
            this.orderNum = (TextView) convertView.findViewById(R.id.textView_locationFavoriteNumber);
            this.icon = (ImageView) convertView.findViewById(R.id.imageView_locationFavoriteImage);
            this.icon2 = convertView.findViewById(R.id.relativeLayout_locationFavorite);
            this.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_locationFavorite);
            // The checkbox is never used in this list, so it is hidden once when the holder is
            // made.
            this.checkBox.setVisibility(View.GONE);
            this.mImageViewListArrow = (ImageView) convertView.findViewById(R.id.imageView_ListArrow);
            this.imageViewSwap = (ImageView) convertView.findViewById(R.id.imageView_swap);
            this.mImageViewMask = (ImageView)convertView.findViewById(R.id.imageView_mask);
            this.mRelativeLayoutTitleCounts  = convertView.findViewById(R.id.relativeLayout_title_counts);
            this.mTextviewTitleCounts = (TextView) convertView.findViewById(R.id.textview_title_counts);
            this.mImageViewNumberCircleBackground = (ImageView) convertView.findViewById(R.id.imageView_number_circleBackground);
            this.mRelativeLayoutRoot = convertView.findViewById(R.id.relativeLayout_root);
        }
    }
}
