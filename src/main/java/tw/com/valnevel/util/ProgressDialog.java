package tw.com.valnevel.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A plain dialog with a spinner and an optional message, built in code. A time-out (in seconds)
 * closes it if it is still showing and then runs the time-out handler, if any. showProgress and
 * dismissProgress may be called from any thread.
 */
public class ProgressDialog extends Dialog {

	private static EZLog sLog = EZLog.newInstance(true);

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final TextView mMessageView;
	private long mTimeOutSeconds;
	private Runnable mTimeOutHandler;

	private final Runnable mTimeOutTask = new Runnable() {
		@Override
		public void run() {
			if (isShowing()) {
				sLog.d("time out after", mTimeOutSeconds, "s");
				dismiss();
				if (mTimeOutHandler != null) {
					mTimeOutHandler.run();
				}
			}
		}
	};

	public ProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				context.getResources().getDisplayMetrics());
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(android.view.Gravity.CENTER_VERTICAL);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar);

		mMessageView = new TextView(context);
		mMessageView.setPadding(padding, 0, 0, 0);
		mMessageView.setVisibility(View.GONE);
		layout.addView(mMessageView);

		setContentView(layout);
	}

	/**
	 * @param timeOutSeconds 0 or less for no time-out
	 * @param onTimeOut run after the dialog closed on time-out; may be null
	 */
	public static ProgressDialog createProgressDialog(Context context, long timeOutSeconds, Runnable onTimeOut) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTimeOut(timeOutSeconds, onTimeOut);
		return dialog;
	}

	public void setTimeOut(long timeOutSeconds, Runnable onTimeOut) {
		mTimeOutSeconds = timeOutSeconds;
		mTimeOutHandler = onTimeOut;
	}

	public void setMessage(CharSequence message) {
		mMessageView.setText(message);
		mMessageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
	}

	@Override
	public void show() {
		super.show();
		mHandler.removeCallbacks(mTimeOutTask);
		if (mTimeOutSeconds > 0) {
			mHandler.postDelayed(mTimeOutTask, mTimeOutSeconds * 1000);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mHandler.removeCallbacks(mTimeOutTask);
	}

	/**
	 * show() on the main thread, from whatever thread it is called.
	 */
	public void showProgress() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (!isShowing()) {
				show();
			}
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isShowing()) {
						show();
					}
				}
			});
		}
	}

	/**
	 * dismiss() on the main thread, from whatever thread it is called.
	 */
	public void dismissProgress() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismiss();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
		}
	}
}
