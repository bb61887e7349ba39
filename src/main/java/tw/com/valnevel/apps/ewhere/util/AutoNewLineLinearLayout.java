/*
 * Lays out children left to right in rows, starting a new row when the next child plus its two
 * margins would pass the width minus twice the padding. onMeasure counts the rows and takes the
 * first child's height as the row height. onLayout repeats the same wrapping to place each child.
 * Both passes reset the shared row field before starting.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tw.com.valnevel.util.EZLog;

/**
 * Linearlayout自動換行的元件
 */
public class AutoNewLineLinearLayout extends ViewGroup {

	protected static EZLog Log = EZLog.newInstance(true);

	/**
	 * Replaced by the first child's measured height; with no children, the requested height stays
	 * (55 + 2 * 5) * 1 = 65.
	 */
	private int cellHeight = 55;
	private int row = 1;
	private int padding = 20;
	private int childMargin = 5;


	public AutoNewLineLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
	}

	@Override
	public void addView(View child) {
		super.addView(child);
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offsetX = padding;
		row = 1;
		int left, top, right, bottom;
		int count = getChildCount();
		int formWidth = r - l;
		for(int j = 0; j < count; j++) {
			View childView = getChildAt(j);
			int w = childView.getMeasuredWidth();
			int h = childView.getMeasuredHeight();

			// Example: a width of 300 gives a limit of 260. Children 100 wide land at x 20 and x
			// 130, and a third (240 + 110 > 260) wraps to row 2 at x 20.
			if (offsetX + w + childMargin * 2 > formWidth - padding * 2) {
				row += 1;
				offsetX = padding;
			}
			left = offsetX;
			// Rows are spaced by this child's own height plus margins, while onMeasure sizes rows
			// by the first child's height.
			top = (h + childMargin * 2) * (row - 1);
			right = left + w;
			bottom = top + h;

			childView.layout(left, top, right, bottom);

			offsetX += w + childMargin * 2;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int offsetX = padding;
		row = 1;
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int formWidth = resolveSize(0, widthMeasureSpec);
		int count = getChildCount();
		for(int i = 0; i < count; ++i) {
			View childView = getChildAt(i);
			childView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			int width = childView.getMeasuredWidth();
			if(offsetX + width + childMargin * 2 > formWidth - padding * 2) {
				row += 1;
				offsetX = padding;
			}
			offsetX += width + childMargin * 2;
			if (i == 0)
				cellHeight = childView.getMeasuredHeight(); //因行建制所以自己增加一个cellHeight
		}
		setMeasuredDimension(resolveSize(0, widthMeasureSpec),
				resolveSize((cellHeight + childMargin * 2) * row, heightMeasureSpec));
	}
}
