package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * View helpers shared by the screens.
 */
public class ViewUtils {

	/** Fill colour of the numbered order markers. */
	private static final int ORDER_MARKER_COLOR = Color.rgb(0xE5, 0x39, 0x35);

	/** Size of an order marker, in dp. */
	private static final int ORDER_MARKER_SIZE_DP = 28;

	/**
	 * A click on one link of a TextView's text.
	 */
	public interface ClickListener {
		void onClick();
	}

	private ViewUtils() {
	}

	/**
	 * A click on the button empties the field.
	 */
	public static void setClickClearTextEvent(final EditText editText, View clearButton) {
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
				editText.requestFocus();
			}
		});
	}

	/**
	 * Makes the links of the TextView's text clickable: the n-th link (by position in the text)
	 * calls the n-th listener. Links are the text's URL spans (an &lt;a&gt; in the string), or
	 * else its underlined parts; a text with neither is one link as a whole.
	 */
	public static void setTextViewHyperlinkClickListener(TextView textView, ClickListener... listeners) {
		final SpannableString text = new SpannableString(textView.getText());
		Object[] links = text.getSpans(0, text.length(), URLSpan.class);
		if (links.length == 0) {
			links = text.getSpans(0, text.length(), UnderlineSpan.class);
		}
		Arrays.sort(links, new Comparator<Object>() {
			@Override
			public int compare(Object a, Object b) {
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});

		int count = Math.min(Math.max(links.length, 1), listeners.length);
		for (int i = 0; i < count; i++) {
			int start = 0;
			int end = text.length();
			if (links.length > 0) {
				start = text.getSpanStart(links[i]);
				end = text.getSpanEnd(links[i]);
				text.removeSpan(links[i]);
			}
			final ClickListener listener = listeners[i];
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onClick();
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The image dims while the area is pressed; a click on the area runs the action.
	 */
	public static void setImageViewClickEffect(View clickArea, final ImageView imageView, final Runnable action) {
		clickArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					imageView.setAlpha(0.5f);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					imageView.setAlpha(1.0f);
					break;
				default:
					break;
				}
				return false;
			}
		});
		clickArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.run();
			}
		});
	}

	public static int getColor(Context context, int colorResId) {
		return context.getResources().getColor(colorResId, context.getTheme());
	}

	/**
	 * A round map marker showing the order number of a place.
	 */
	public static Bitmap getOrderMarker(Context context, int order) {
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ORDER_MARKER_SIZE_DP,
				context.getResources().getDisplayMetrics());
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		float radius = size / 2f;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(radius, radius, radius, paint);
		paint.setColor(ORDER_MARKER_COLOR);
		canvas.drawCircle(radius, radius, radius * 0.85f, paint);

		String number = String.valueOf(order);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(number.length() > 2 ? size * 0.35f : size * 0.5f);
		float baseline = radius - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(number, radius, baseline, paint);
		return bitmap;
	}
}
