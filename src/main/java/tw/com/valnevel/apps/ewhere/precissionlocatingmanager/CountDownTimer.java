package tw.com.valnevel.apps.ewhere.precissionlocatingmanager;

/**
 * The sign-up countdown whose listener also hears onStop() when a countdown ends, either stopped
 * or timed out.
 */
public class CountDownTimer extends tw.com.valnevel.apps.signup.CountDownTimer {

	public interface Listener extends tw.com.valnevel.apps.signup.CountDownTimer.Listener {
		void onStop();
	}

	@Override
	protected void onTimerStopped(tw.com.valnevel.apps.signup.CountDownTimer.Listener listener) {
		if (listener instanceof Listener) {
			((Listener) listener).onStop();
		}
	}
}
