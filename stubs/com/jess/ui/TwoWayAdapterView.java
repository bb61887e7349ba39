// Stand-in for TwoWayAdapterView (com.jess.ui, from TwoWayGridView, published with no artifact): a view
// group that shows an adapter's items and reports item clicks to its OnItemClickListener.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public abstract class TwoWayAdapterView<T extends Adapter> extends FrameLayout {

	public interface OnItemClickListener {
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener mOnItemClickListener;

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * Reports a click on the item at position; false when no listener is set.
	 */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}
}
