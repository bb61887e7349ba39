package tw.com.valnevel.apps.ewhere.countrieslistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside the country list: '#' (the entries the list sorts first) and A-Z, spread
 * evenly over the view's height. Touching or sliding over it reports each letter reached; lifting
 * the finger reports onTouchActoinUp().
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);

		void onTouchActoinUp();
	}

	private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	private static final int COLOR_LETTER = Color.rgb(0x66, 0x66, 0x66);
	private static final int COLOR_CHOSEN = Color.rgb(0x33, 0x99, 0xFF);

	private OnTouchingLetterChangedListener mListener;
	private int mChoose = -1;
	private final Paint mPaint = new Paint();
	private final float mMaxTextSize;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics());
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float letterHeight = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(mMaxTextSize, letterHeight * 0.8f));
		float x = getWidth() / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? COLOR_CHOSEN : COLOR_LETTER);
			float y = letterHeight * i + (letterHeight + mPaint.getTextSize()) / 2f;
			canvas.drawText(LETTERS[i], x, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mChoose = -1;
			invalidate();
			if (mListener != null) {
				mListener.onTouchActoinUp();
			}
			break;
		default:
			int index = (int) (event.getY() / getHeight() * LETTERS.length);
			if (index != mChoose && index >= 0 && index < LETTERS.length) {
				mChoose = index;
				invalidate();
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
			}
			break;
		}
		return true;
	}
}
