package tw.com.valnevel.apps.ewhere.util;

import android.os.Handler;
import android.os.Message;

/*
 * Handler 的方便工具類別
 */
public class HandlerTool {

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates this object, so
	 * newInstance must be called on a thread that has one.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Runnable r = (Runnable) msg.obj;
			if(r != null) {
				r.run();
			}
			
			super.handleMessage(msg);
		}
	};
	
	private HandlerTool() {
	}
	
	public static HandlerTool newInstance() {
		return new HandlerTool();
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	/*
	 * 將傳入的 Runnable 訊息, 放到 Queue 的最尾端
	 */
	public void post(Runnable r) {
		// The Runnable travels in msg.obj; handleMessage runs it on the handler's thread and skips
		// null.
		Message msg = mHandler.obtainMessage();
		msg.obj = r;
		mHandler.sendMessage(msg);
	}
	
	/*
	 * 將傳入的 Runnable 訊息, 放到 Queue 的最尾端, 指定 delayMillis 時間後才執行
	 */
	public void post(Runnable r, long delayMillis) {
		Message msg = mHandler.obtainMessage();
		msg.obj = r;
		mHandler.sendMessageDelayed(msg, delayMillis);		
	}
}
