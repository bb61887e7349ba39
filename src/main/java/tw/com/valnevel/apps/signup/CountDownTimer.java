package tw.com.valnevel.apps.signup;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down whole seconds. Every second the listener gets the seconds left (the first tick after
 * one second, the last one with 0), then timeOut(). Ticks run on the main looper, so the timer can
 * be started and stopped from any thread.
 */
public class CountDownTimer {

	public interface Listener {
		void onChange(long sec);

		void timeOut();
	}

	private static final long TICK_MILLIS = 1000L;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Listener mListener;
	private long mSecondsLeft;
	private boolean mRunning = false;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			long sec;
			Listener listener;
			synchronized (CountDownTimer.this) {
				if (!mRunning) {
					return;
				}
				mSecondsLeft--;
				sec = mSecondsLeft;
				if (sec > 0) {
					mHandler.postDelayed(this, TICK_MILLIS);
				} else {
					mRunning = false;
				}
				listener = mListener;
			}
			if (listener != null) {
				listener.onChange(sec);
				if (sec <= 0) {
					listener.timeOut();
				}
			}
			if (sec <= 0) {
				onTimerStopped(listener);
			}
		}
	};

	public synchronized void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Starts counting down from the given seconds. A running countdown starts over.
	 */
	public synchronized void startTimer(int seconds) {
		mHandler.removeCallbacks(mTick);
		mSecondsLeft = seconds;
		mRunning = true;
		mHandler.postDelayed(mTick, TICK_MILLIS);
	}

	/**
	 * Stops a running countdown; timeOut() is not called. Does nothing when the timer is not
	 * running.
	 */
	public void stopoTimer() {
		Listener listener;
		synchronized (this) {
			if (!mRunning) {
				return;
			}
			mRunning = false;
			mHandler.removeCallbacks(mTick);
			listener = mListener;
		}
		onTimerStopped(listener);
	}

	/**
	 * Called once whenever a countdown ends, by stopoTimer() or after timeOut().
	 */
	protected void onTimerStopped(Listener listener) {
	}
}
