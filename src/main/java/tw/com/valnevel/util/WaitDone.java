package tw.com.valnevel.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One-shot wait for a result from another thread: the worker calls setResult and completeNotify,
 * the waiting thread calls waitForComplete and then getResult.
 */
public class WaitDone<T> {

	private final CountDownLatch mLatch = new CountDownLatch(1);
	private volatile T mResult;

	public void setResult(T result) {
		mResult = result;
	}

	public T getResult() {
		return mResult;
	}

	public void completeNotify() {
		mLatch.countDown();
	}

	/**
	 * Blocks until completeNotify is called or the time runs out.
	 */
	public void waitForComplete(long timeoutMillis) {
		try {
			mLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
