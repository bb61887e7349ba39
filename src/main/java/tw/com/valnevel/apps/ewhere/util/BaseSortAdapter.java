/*
 * Adapts a list of BaseSortJSONObject items to a list view and maps sections to positions through
 * each item's integer sort value. updateListView swaps in a new list reference and refreshes the
 * view.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.List;

public abstract class BaseSortAdapter<O extends BaseSortJSONObject> extends BaseAdapter implements SectionIndexer {

	protected Context mContext;
	protected List<O> mList = null;

	public BaseSortAdapter(Context context, List<O> list) {
		this.mContext = context;
		this.mList = list;
	}

	public Context getContext(){
		return mContext;
	}

	public void updateListView(List<O> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public O getItem(int position) {
		return this.mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		return mList.get(position).getSortLetters();
	}

	@Override
	public int getPositionForSection(int section) {
		// Linear scan for the first item whose sort value equals section. Example: values [1, 1,
		// 3] give 0 for 1, 2 for 3, and -1 for 2.
		for (int i = 0; i < getCount(); i++) {
			int sortStr = mList.get(i).getSortLetters();
			if (sortStr == section) {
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
