// Stand-in for TwoWayGridView (com.jess.ui, published with no artifact): shows the adapter's items in
// a vertically scrolling android.widget.GridView child with the given number of columns. The row
// count (used by the original for horizontal scrolling) is ignored.
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	private final GridView mGrid;

	public TwoWayGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGrid = new GridView(context);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				performItemClick(view, position, id);
			}
		});
		addView(mGrid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		mGrid.setAdapter(adapter);
	}

	public void setNumColumns(int numColumns) {
		mGrid.setNumColumns(numColumns);
	}

	public void setNumRows(int numRows) {
	}
}
