package tw.com.valnevel.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

/**
 * A short notice in the middle of the screen showing a layout, such as "place added". It is a
 * toast, so it can be started from any thread and with any context, and it stays up after the
 * screen that started it has closed.
 */
public class HUDProgress {

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public HUDProgress(Context context) {
		mContext = context;
	}

	/**
	 * @param durationMillis how long the notice stays
	 * @param layoutResId the layout shown
	 */
	public void show(final int durationMillis, final int layoutResId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				View view = LayoutInflater.from(mContext).inflate(layoutResId, null);
				final Toast toast = new Toast(mContext);
				toast.setView(view);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(durationMillis > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.show();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						toast.cancel();
					}
				}, durationMillis);
			}
		});
	}
}
