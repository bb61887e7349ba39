package tw.com.valnevel.util.ilbcmanager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks one at a time, in the order they were added, on one worker thread.
 */
public class SerialQueue {

	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "SerialQueue");
					thread.setDaemon(true);
					return thread;
				}
			});

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}

	/**
	 * Drops the tasks that have not started yet; a running task runs to its end.
	 */
	public void clear() {
		mExecutor.getQueue().clear();
	}
}
