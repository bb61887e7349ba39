// Stand-in for DragSortListView (com.mobeta.android.dslv, published only as an Android library
// project, not a plain jar): a ListView whose rows can be dragged to a new place; the drop is
// reported to its DropListener with adapter positions. The touch handling lives in DragSortController.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {

	/**
	 * Told when a dragged row is released: from and to are adapter positions.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/**
	 * Shows which row is being dragged.
	 */
	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDestroyFloatView(View floatView);
	}

	private DropListener mDropListener;
	private FloatViewManager mFloatViewManager;
	private boolean mDragEnabled = true;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFloatViewManager(FloatViewManager manager) {
		mFloatViewManager = manager;
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	boolean isDragEnabled() {
		return mDragEnabled && getAdapter() != null;
	}

	/**
	 * A touch that starts a drag belongs to the list, even where the row under it takes touches
	 * itself.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mFloatViewManager instanceof DragSortController
				&& ((DragSortController) mFloatViewManager).startsDrag(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	FloatViewManager getFloatViewManager() {
		return mFloatViewManager;
	}

	/**
	 * Ends a drag: positions are list positions (header rows included), turned into adapter
	 * positions for the listener.
	 */
	void drop(int fromListPosition, int toListPosition) {
		if (mDropListener != null) {
			int headers = getHeaderViewsCount();
			mDropListener.drop(fromListPosition - headers, toListPosition - headers);
		}
	}
}
