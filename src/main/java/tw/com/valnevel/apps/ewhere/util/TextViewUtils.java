package tw.com.valnevel.apps.ewhere.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Text field helpers; the clear and link helpers are those of ViewUtils.
 */
public class TextViewUtils {

	/**
	 * A click on one link of a TextView's text.
	 */
	public interface ClickListener extends ViewUtils.ClickListener {
	}

	private TextViewUtils() {
	}

	public static void setClickClearTextEvent(EditText editText, View clearButton) {
		ViewUtils.setClickClearTextEvent(editText, clearButton);
	}

	/**
	 * See ViewUtils.setTextViewHyperlinkClickListener.
	 */
	public static void setTextViewHyperlinkClickListener(TextView textView, ClickListener... listeners) {
		ViewUtils.setTextViewHyperlinkClickListener(textView, listeners);
	}

	/**
	 * The button opens the dialer with the number; with no number it is disabled.
	 */
	public static void setPhoneCallEvent(final Activity activity, final String phone, ImageButton button) {
		boolean hasNumber = phone != null && phone.trim().length() > 0;
		button.setEnabled(hasNumber);
		if (!hasNumber) {
			button.setOnClickListener(null);
			return;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone.trim())));
				activity.startActivity(intent);
			}
		});
	}
}
