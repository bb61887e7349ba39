// Stand-in for DragSortListView's SimpleFloatViewManager (com.mobeta.android.dslv, not a plain jar):
// marks the row being dragged by dimming it, and restores it when the drag ends.
package com.mobeta.android.dslv;

import android.view.View;
import android.widget.ListView;

public class SimpleFloatViewManager implements DragSortListView.FloatViewManager {

	private static final float DRAG_ALPHA = 0.5f;

	private final ListView mListView;

	public SimpleFloatViewManager(ListView listView) {
		mListView = listView;
	}

	@Override
	public View onCreateFloatView(int position) {
		View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		if (row != null) {
			row.setAlpha(DRAG_ALPHA);
		}
		return row;
	}

	@Override
	public void onDestroyFloatView(View floatView) {
		if (floatView != null) {
			floatView.setAlpha(1f);
		}
	}
}
