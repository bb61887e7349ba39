/*
 * Backs a list of place JSON objects with row views and a per-position checked map. The
 * constructor marks every position present at creation as checked. toggle, clearChecked and addAll
 * then change the map, and the getChecked* methods walk positions 0 to getCount()-1 to collect
 * counts, objects, JSON strings or ids. getView reuses rows through a holder stored in the row tag
 * and binds name and address. It shows the checkbox only while the owning fragment is in delete,
 * share or apply-tag mode, and reports row clicks back to the fragment with the position.
 */
package tw.com.valnevel.apps.ewhere.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.PlacesToolFragment;
import tw.com.valnevel.apps.ewhere.R;

public class PlacesToolListAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Same list that is passed to the superclass; count and item lookups read it directly.
	 */
	private List<JSONObject> mList;
	private LayoutInflater mInflater;
	private PlacesToolFragment mPlacesToolFragment;

	/**
	 * Maps position to checked flag; a position with no entry reads as false, so after clear every
	 * row is unchecked.
	 */
	SparseBooleanArray mSparseBooleanArray;

	public PlacesToolListAdapter(PlacesToolFragment placesToolFragment,
			Context context, int resource, int textViewResourceId,
			List<JSONObject> data) {

		super(context, resource, textViewResourceId, data);

		this.mInflater = LayoutInflater.from(context);
		this.mPlacesToolFragment = placesToolFragment;
		this.mList = data;
		mSparseBooleanArray = new SparseBooleanArray();
		// Must run after mList is assigned, because initCheckBox sizes its loop with getCount,
		// which reads mList.
		initCheckBox();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private void initCheckBox() {
		mSparseBooleanArray.clear();
		int total = getCount();
		// Example: with three places at construction, positions 0, 1 and 2 are marked true; items
		// added to the list later have no entry and read as unchecked.
		for (int i = 0; i < total; i++) {
			mSparseBooleanArray.put(i, true);
		}
	}

	public boolean isChecked(int position) {
		return mSparseBooleanArray.get(position);
	}

	public void clearChecked() {
		mSparseBooleanArray.clear();
		// Invalidates rather than only notifying, so the list redraws every row against the now
		// empty map.
		notifyDataSetInvalidated();
	}

	/**
	 * Flips the stored flag and returns the new state without notifying, so the checkbox changes
	 * only once the list is refreshed.
	 */
	public boolean toggle(int position) {
		boolean isChecked = !isChecked(position);
		mSparseBooleanArray.put(position, isChecked);
		return isChecked;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public JSONObject getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		long value = -1;
		try {
			// Yields -1 when the item has no "id" or it cannot be read as a long, because the
			// exception is caught here.
			value = getItem(position).getLong("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public int getCheckedItemsSize() {
		int count = 0;
		int total = this.getCount();
		for (int i = 0; i < total; i++) {
			if (isChecked(i)) {
				count++;
			}
		}
		return count;
	}

	public ArrayList<Object> getCheckedItems() {
		ArrayList<Object> list = new ArrayList<Object>();
		int total = this.getCount();
		for (int i = 0; i < total; i++) {
			if (isChecked(i)) {
				list.add(getItem(i));
			}
		}
		return list;
	}

	public ArrayList<String> getCheckedItemString() {
		ArrayList<String> list = new ArrayList<String>();
		int total = this.getCount();
		for (int i = 0; i < total; i++) {
			if (isChecked(i)) {
				JSONObject obj = getItem(i);
				if (obj != null) {
					list.add(obj.toString());
				}
			}
		}
		return list;
	}

	public ArrayList<Integer> getCheckedItemId() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		int total = this.getCount();
		for (int i = 0; i < total; i++) {
			if (isChecked(i)) {
				// Narrows the long id to int; an item whose id lookup failed contributes -1.
				Integer itemId = (int) getItemId(i);
				list.add(itemId);
			}
		}
		return list;
	}

	/**
	 * Marks every current position checked without notifying the adapter.
	 */
	public void addAll() {
		int total = this.getCount();
		for (int i = 0; i < total; i++) {
			if (!isChecked(i)) {
				mSparseBooleanArray.put(i, true);
			}
		}
	}

	public void removeAll() {
		this.clearChecked();
	}

	public boolean isSelectedAll() {
		// Also true for an empty list, since both sides are zero.
		return mList.size() == getCheckedItemsSize();
	}

	/**
	 * Caches the row's subviews so the lookups happen once per inflated row.
	 */
	private class PlaceViewHolder {

		ImageView mImageViewListArrow;
		ImageView mImageViewLocationFavoriteImage;
		ImageView imageViewSwap;

		View root;
		TextView nameTextView;
		TextView addressTextView;
		TextView orderNum;
		ImageView icon;
		View icon2;
		CheckBox checkBox;

		View mRelativeLayoutLocationFavorite;

		public PlaceViewHolder(View convertView) {
			root = convertView;
			nameTextView = (TextView) convertView
					.findViewById(R.id.textView_locationFavoriteName);
			addressTextView = (TextView) convertView
					.findViewById(R.id.textView_locationFavoriteAddress);
			orderNum = (TextView) convertView
					.findViewById(R.id.textView_locationFavoriteNumber);
			// icon and mImageViewLocationFavoriteImage resolve the same view id, as do icon2 and
			// mRelativeLayoutLocationFavorite.
			icon = (ImageView) convertView
					.findViewById(R.id.imageView_locationFavoriteImage);
			icon2 = convertView
					.findViewById(R.id.relativeLayout_locationFavorite);
			checkBox = (CheckBox) convertView
					.findViewById(R.id.checkBox_locationFavorite);
			// Hidden on creation; refreshItemView sets the real visibility on every bind.
			checkBox.setVisibility(View.GONE);
			mImageViewListArrow = (ImageView) convertView
					.findViewById(R.id.imageView_ListArrow);

			imageViewSwap = (ImageView) convertView
					.findViewById(R.id.imageView_swap);
			mImageViewLocationFavoriteImage = (ImageView) convertView
					.findViewById(R.id.imageView_locationFavoriteImage);
			mRelativeLayoutLocationFavorite = convertView
					.findViewById(R.id.relativeLayout_locationFavorite);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = mList.get(position);

		PlaceViewHolder convertView2 = null;
		// A recycled row already carries its holder in its tag, so only a fresh inflate builds a
		// new one.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.places_list_item, parent,
					false);
			convertView2 = new PlaceViewHolder(convertView);
			convertView.setTag(convertView2);
		} else {
			convertView2 = (PlaceViewHolder) convertView.getTag();
		}
		// Binding errors are swallowed, so a malformed item still returns a row.
		try {

			refreshItemView(position, convertView2, parent, item);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	private void refreshItemView(final int position,
			final PlaceViewHolder convertView, ViewGroup parent, JSONObject json) {
		try {

			// getString throws when "name" or "address" is absent; the catch below then skips the
			// rest of the binding, and the recycled row keeps its earlier contents.
			String name = json.getString("name");
			String address = json.getString("address");
			// optInt gives 0 when "id" is missing or not numeric, so such items count as keywords
			// and are shown without an address.
			boolean isKeyword = json.optInt("id") == 0 ? true : false;

			convertView.mImageViewListArrow.setVisibility(View.GONE);

			convertView.nameTextView.setText(name);

			if (!isKeyword) {
				convertView.addressTextView.setText(address);
				convertView.addressTextView.setVisibility(View.VISIBLE);
			} else {
				convertView.addressTextView.setVisibility(View.GONE);
			}
			convertView.mRelativeLayoutLocationFavorite.setVisibility(View.GONE);
			convertView.mImageViewLocationFavoriteImage
					.setVisibility(View.VISIBLE);
			convertView.checkBox.setVisibility(
					mPlacesToolFragment.isDeleteMode()
							|| mPlacesToolFragment.isShareMode()
							|| mPlacesToolFragment.isApplyTagMode() ? View.VISIBLE
							: View.GONE);
			convertView.checkBox.setChecked(mSparseBooleanArray.get(position));
			// The checkbox takes neither clicks nor focus, so taps fall through to the row
			// listener set below.
			convertView.checkBox.setClickable(false);
			convertView.checkBox.setFocusableInTouchMode(false);
			convertView.checkBox.setFocusable(false);
			// A fresh listener is attached on each bind, so a recycled row reports its current
			// position.
			convertView.root.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					mPlacesToolFragment.onPlacesItemClick(v, position);

				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
