/*
 * Background thread that drives periodic positioning checks through a callback. The constructor
 * starts it, calling onStart on the caller's thread. run then calls onDetection at once and again
 * after each sleep of the current interval, until stopThread clears the running flag and calls
 * onStop.
 */
package tw.com.valnevel.apps.ewhere.precissionlocatingmanager;

/**
 * 偵測Positioning status的時間到
 *
 */
public class PositioningStatusDetectorTimer extends Thread{

	public interface PositioningStatusDetectorTimerCallback{
		public void onStart();
		public void onDetection();
		public void onStop();
	}
	/**
	 * The default period is 10 * 1000 ms, that is 10 seconds.
	 */
	private long mSleepTime = 10*1000L;
	/**
	 * volatile so that a stopThread call made from another thread is seen by the run loop.
	 */
	private volatile boolean isRun = false;
	PositioningStatusDetectorTimerCallback mPositioningStatusDetectorTimerCallback;

	public PositioningStatusDetectorTimer( PositioningStatusDetectorTimerCallback pPositioningStatusDetectorTimerCallback) {
		this.mPositioningStatusDetectorTimerCallback = pPositioningStatusDetectorTimerCallback;
		// Starting here means the callback receives onStart before the constructor returns, so it
		// must be fully ready when passed in.
		startThread();
	}
	
	/**
	 * @param pDetectionTimeIntervalSecondMills 偵測定位的時間週期
	 */
	public void setDetectionTimeIntervalSecondMills( long pDetectionTimeIntervalSecondMills) {
		this.mSleepTime = pDetectionTimeIntervalSecondMills;
	}
	/**
	 * @return 返回偵測定位的時間週期
	 */
	public long getDetectionTimeIntervalSecondMills() { 
		return this.mSleepTime;
	}


	@Override
	public void run() {
		while (isRun) {
			try {  
				mPositioningStatusDetectorTimerCallback.onDetection();
				// A changed interval takes effect at the next sleep; an interrupt is only printed,
				// so the loop ends only once isRun is false.
				sleep(mSleepTime); // 休眠
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * 開始偵測
	 */
	public void startThread(){
		// A Thread can be started only once, so after stopThread a second call here reaches
		// start() and throws IllegalThreadStateException.
		if(isRun==false){ 
			isRun = true; 
			mPositioningStatusDetectorTimerCallback.onStart();
			start();
		}
	}
	
	/**
	 * 停止偵測
	 */
	public void stopThread(){
		clearAllFlags();
		mPositioningStatusDetectorTimerCallback.onStop();
		synchronized (this) {
			notifyAll();
		}
	}
	
	public boolean isThreadRunning(){
		return isRun;
	}
	
	
	
	//--------------private methods---------------
	private void clearAllFlags(){
		isRun = false;
	}
	
	//--------------private methods end------------
}
