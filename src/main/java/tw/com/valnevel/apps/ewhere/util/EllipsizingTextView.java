package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that ends its text with an ellipsis when it does not fit in its maximum number of
 * lines.
 */
public class EllipsizingTextView extends TextView {

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
