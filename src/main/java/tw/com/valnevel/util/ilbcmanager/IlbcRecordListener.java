package tw.com.valnevel.util.ilbcmanager;

import android.net.Uri;

/**
 * Callbacks for one recording. Every call carries the uri of the ilbc file being recorded.
 */
public interface IlbcRecordListener {
	/**
	 * 錄音開始回傳Uri
	 * @param uri ilbc音檔uri
	 */
	public void onStart(Uri uri);
	/**
	 * 錄音錄音進度回傳秒數
	 * @param totalSeconds
	 */
	public void onProgress(Uri uri,long totalSeconds);
	/**
	 * 錄音結束
	 * @param uri
	 * @param totalSeconds
	 */
	public void onStop(Uri uri,long totalSeconds);
	/**
	 * 錄音取消
	 * @param uri
	 */
	public void onCancel(Uri uri);
}
