/*
 * Builds the rows for the places inside one tag, shown by PlacesInTagActivity, using the same
 * places_list_item layout and the holder-in-tag reuse pattern. Unlike the main places list, every
 * row here carries a numbered badge: the holder hides the plain icon and shows the badge container
 * once, and each bind sets the number and title counts. Name and address come from the item's JSON
 * form. The activity's order mode switches a row between a swap handle with a tap-absorbing mask
 * and a clickable row that passes the whole PlaceItem back to the activity.
 */
package tw.com.valnevel.apps.ewhere.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.PlacesInTagActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.PlaceItem;
import tw.com.valnevel.apps.ewhere.util.ListViewCountsInfo;
import tw.com.valnevel.util.EZLog;

/**
 * The adapter is used to customize the display views for the places in the
 * tag.
 * 
 *
 */
public class DragNDropPlacesInTagListAdapter extends ArrayAdapter<PlaceItem> {
	private static EZLog sLog = EZLog.newInstance(true);
	
	private PlacesInTagActivity mPlacesInTagActivity;
	private LayoutInflater mInflater;
    private ArrayList<PlaceItem> mPlaces;
    /**
     * Replaced on each bind, so it describes only the row bound last.
     */
    public ListViewCountsInfo countsInfo = null;

    public DragNDropPlacesInTagListAdapter(PlacesInTagActivity activity,
            int resource, int textViewResourceId, ArrayList<PlaceItem> data) {
        // Rows are inflated with the activity's application context rather than with the activity
        // itself.
        super(activity.getApplicationContext(), resource, textViewResourceId, data);
        mInflater = LayoutInflater.from(activity.getApplicationContext());
        mPlacesInTagActivity = activity;
        mPlaces = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView gets a freshly inflated row and a new holder; otherwise the holder
        // stored in the tag is reused.
        final PlaceItem content = mPlaces.get(position);
        final PlaceViewHolder contactView;
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.places_list_item, parent, false);
            contactView = new PlaceViewHolder(convertView);
            convertView.setTag(contactView);
        } else {
            contactView = (PlaceViewHolder)convertView.getTag();
        }

        try{
            refreshItemView(position, contactView, parent, content);
        }catch (Exception ex){
        	// Binding errors are only printed, and the row is returned as far as it was bound.
        	ex.printStackTrace();
        }
        return convertView;
    }

    private void refreshItemView(final int position, PlaceViewHolder convertView,
    		ViewGroup parent, final PlaceItem item) {

    	JSONObject json = item.toJSONObject();
    	// optString gives an empty string when the key is missing, so an item without a name or
    	// address shows blank text instead of failing.
    	convertView.mPlaceName.setText(json.optString("name"));
    	convertView.mPlaceAddress.setText(json.optString("address"));

    	// Every row is numbered from 1, so position 0 shows 1.
    	setTitle_counts(convertView, position+1);

    	if (mPlacesInTagActivity.getIsOrderMode()) {
    		convertView.mRelativeLayoutRoot.setVisibility(View.GONE);
    		convertView.mImageViewSwap.setVisibility(View.VISIBLE);
    		convertView.mImageViewListArrow.setVisibility(View.GONE);
    		// Drops any row click listener left from normal mode, so taps in order mode reach only
    		// the mask.
    		convertView.mLinearLayoutLocationContent.setOnClickListener(null);
    		convertView.mImageViewMask.setVisibility(View.VISIBLE);
    		// The empty listener makes the mask clickable, so it takes taps while the list is
    		// being reordered.
    		convertView.mImageViewMask.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {

    			}});
    	} else {
    		convertView.mRelativeLayoutRoot.setVisibility(View.VISIBLE);
    		convertView.mImageViewMask.setVisibility(View.GONE);
    		convertView.mImageViewListArrow.setVisibility(View.VISIBLE);
    		convertView.mImageViewSwap.setVisibility(View.GONE);
    		// The item is captured for the listener. Because the listener is replaced on every
    		// bind, a recycled row passes its current place.
    		convertView.mRelativeLayoutRoot.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				mPlacesInTagActivity.onPlaceItemClick(item);
    			}});
    	} 
    }

    private void setTitle_counts(PlaceViewHolder convertView, int position) {
    	// The counts info is built from the 1-based number and supplies the header visibility,
    	// header text and colour, the number text, and the circle drawable.
    	countsInfo = new ListViewCountsInfo(getContext(), position);
    	if (countsInfo.isShowTitleCount()) {
    		convertView.mRelativeLayoutTitleCounts.setVisibility(View.VISIBLE);
    		convertView.mTextviewTitleCounts.setText(countsInfo.getTitleString());
    	} else {
    		convertView.mRelativeLayoutTitleCounts.setVisibility(View.GONE);
    	}

        convertView.mPlaceNumber.setText(countsInfo.getTextCount());
    	convertView.mRelativeLayoutTitleCounts.setBackgroundColor(countsInfo.getTitleBackgroundColor());
    	convertView.mImageViewNumberCircleBackground.setImageResource(countsInfo.getCircleBackgroundDrawable());
    }

    private class PlaceViewHolder {
        View root;
        View mLinearLayoutLocationContent;
        ImageView mImageViewLocationFavorite;
        View mRelativeLayoutLocationFavorite;
        TextView mPlaceNumber;
        TextView mPlaceName;
        TextView mPlaceAddress;
        CheckBox checkBox;
        ImageView mImageViewSwap;
        ImageView mImageViewListArrow;
        ImageView mImageViewMask;
        View mRelativeLayoutTitleCounts;
        TextView mTextviewTitleCounts;
        ImageView mImageViewNumberCircleBackground;
        View mRelativeLayoutRoot;

        public PlaceViewHolder(View convertView) {
            this.root = convertView;
            this.mLinearLayoutLocationContent = convertView.findViewById(R.id.linearLayout_locationContent);
            this.mImageViewLocationFavorite = (ImageView)convertView.findViewById(R.id.imageView_locationFavoriteImage);
            // The plain icon is hidden and the badge container shown only here, at holder
            // creation. refreshItemView never changes them, so recycled rows keep the badge
            // layout.
            this.mImageViewLocationFavorite.setVisibility(View.GONE);
            this.mRelativeLayoutLocationFavorite = convertView.findViewById(R.id.relativeLayout_locationFavorite);
            this.mRelativeLayoutLocationFavorite.setVisibility(View.VISIBLE);
            this.mPlaceNumber = (TextView)convertView.findViewById(R.id.textView_locationFavoriteNumber);
            this.mPlaceName = (TextView)convertView.findViewById(R.id.textView_locationFavoriteName);
            this.mPlaceAddress = (TextView)convertView.findViewById(R.id.textView_locationFavoriteAddress);
            this.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_locationFavorite);
            this.checkBox.setVisibility(View.GONE);
            this.mImageViewSwap = (ImageView)convertView.findViewById(R.id.imageView_swap);
            // Hidden initially, but refreshItemView sets the swap handle's visibility on each bind
            // anyway.
            this.mImageViewSwap.setVisibility(View.GONE);
            this.mImageViewListArrow = (ImageView)convertView.findViewById(R.id.imageView_ListArrow);
            this.checkBox.setVisibility(View.GONE);
            this.mImageViewMask = (ImageView)convertView.findViewById(R.id.imageView_mask);
            this.mRelativeLayoutTitleCounts  = convertView.findViewById(R.id.relativeLayout_title_counts);
            this.mTextviewTitleCounts = (TextView) convertView.findViewById(R.id.textview_title_counts);
            this.mImageViewNumberCircleBackground = (ImageView) convertView.findViewById(R.id.imageView_number_circleBackground);
            this.mRelativeLayoutRoot = convertView.findViewById(R.id.relativeLayout_root);
        }
    }
}
