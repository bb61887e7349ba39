package tw.com.valnevel.apps.ewhere.service;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One queue for the service's own work (logout, account checks). Jobs run one at a time, in the
 * order they were put, on a worker thread with a Looper, so a job may make network calls and
 * create toasts or dialogs.
 */
public class ServiceQueue {

	private static ServiceQueue sInstance;

	private final HandlerThread mThread;
	private final Handler mHandler;

	private ServiceQueue() {
		mThread = new HandlerThread("ServiceQueue");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	/**
	 * A queue whose thread has ended (its looper was quit) is replaced by a new one.
	 */
	public static synchronized ServiceQueue getInstance() {
		if (sInstance == null || !sInstance.mThread.isAlive()) {
			sInstance = new ServiceQueue();
		}
		return sInstance;
	}

	/**
	 * Queues the job behind the ones already waiting.
	 */
	public void putOnStartCommand(final Runnable runnable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Exception e) {
					// One failing job must not stop the jobs queued behind it.
					e.printStackTrace();
				}
			}
		});
	}
}
