package tw.com.valnevel.apps.ewhere.countrieslistview;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.List;

/**
 * Country list adapter whose sections are the first characters of the items' sort letters
 * (A-Z or '#'), as apps.ewhere.util.BaseSortAdapter does with int keys.
 */
public abstract class SortAdapter extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	private List<CountryJSONObject> mList;

	public SortAdapter(Context context, List<CountryJSONObject> list) {
		mContext = context;
		mList = list;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Keeps the given list reference and redraws.
	 */
	public void updateListView(List<CountryJSONObject> list) {
		mList = list;
		notifyDataSetChanged();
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
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		return mList.get(position).getSortLetters().charAt(0);
	}

	/**
	 * The first position whose sort letter starts with the section character, or -1.
	 */
	@Override
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			if (mList.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
