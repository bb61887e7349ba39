// Stand-in for DragSortListView's DragSortController (com.mobeta.android.dslv, not a plain jar):
// the list's touch listener. A touch that goes down on a row's drag handle starts a drag, and lifting
// it over another row drops the dragged row there (DragSortListView.DropListener). Removing rows by
// click or fling is not done here.
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController extends SimpleFloatViewManager implements View.OnTouchListener {

	public static final int ON_DOWN = 0;
	public static final int ON_DRAG = 1;
	public static final int ON_LONG_PRESS = 2;

	public static final int CLICK_REMOVE = 0;
	public static final int FLING_REMOVE = 1;

	private final DragSortListView mListView;
	private int mDragHandleId;
	private boolean mRemoveEnabled;
	private boolean mSortEnabled = true;
	private int mDragInitMode = ON_DOWN;
	private int mRemoveMode = FLING_REMOVE;

	private int mDragFrom = AdapterView.INVALID_POSITION;
	private View mFloatView;

	public DragSortController(DragSortListView listView) {
		super(listView);
		mListView = listView;
	}

	/**
	 * Id of the view inside each row that starts a drag; 0 lets the whole row start it.
	 */
	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}

	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}

	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	public void setDragInitMode(int mode) {
		mDragInitMode = mode;
	}

	public void setRemoveMode(int mode) {
		mRemoveMode = mode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (startsDrag(event)) {
				int position = mListView.pointToPosition(x, y);
				mDragFrom = position;
				DragSortListView.FloatViewManager manager = mListView.getFloatViewManager();
				mFloatView = manager == null ? null : manager.onCreateFloatView(position);
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			return mDragFrom != AdapterView.INVALID_POSITION;
		case MotionEvent.ACTION_UP:
			if (mDragFrom == AdapterView.INVALID_POSITION) {
				return false;
			}
			int from = mDragFrom;
			endDrag();
			int to = dropPosition(y);
			if (to != AdapterView.INVALID_POSITION) {
				mListView.drop(from, to);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragFrom == AdapterView.INVALID_POSITION) {
				return false;
			}
			endDrag();
			return true;
		default:
			return mDragFrom != AdapterView.INVALID_POSITION;
		}
	}

	/**
	 * Whether a touch going down here starts a drag: sorting is on and it is on a row's drag handle.
	 */
	boolean startsDrag(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (!mSortEnabled || !mListView.isDragEnabled()) {
			return false;
		}
		int position = mListView.pointToPosition(x, y);
		return position != AdapterView.INVALID_POSITION && isOnDragHandle(position, x, y);
	}

	private void endDrag() {
		DragSortListView.FloatViewManager manager = mListView.getFloatViewManager();
		if (manager != null) {
			manager.onDestroyFloatView(mFloatView);
		}
		mFloatView = null;
		mDragFrom = AdapterView.INVALID_POSITION;
	}

	/**
	 * The row under the finger; above the first row or below the last it is the nearest data row.
	 */
	private int dropPosition(int y) {
		int first = mListView.getHeaderViewsCount();
		int last = mListView.getCount() - mListView.getFooterViewsCount() - 1;
		if (last < first) {
			return AdapterView.INVALID_POSITION;
		}
		int position = mListView.pointToPosition(mListView.getWidth() / 2, y);
		if (position == AdapterView.INVALID_POSITION) {
			View top = mListView.getChildAt(0);
			position = (top != null && y < top.getTop()) ? mListView.getFirstVisiblePosition() : mListView.getLastVisiblePosition();
		}
		return Math.max(first, Math.min(last, position));
	}

	private boolean isOnDragHandle(int position, int x, int y) {
		View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		if (mDragHandleId == 0) {
			return true;
		}
		View handle = row.findViewById(mDragHandleId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect();
		handle.getDrawingRect(rect);
		mListView.offsetDescendantRectToMyCoords(handle, rect);
		return rect.contains(x, y);
	}
}
