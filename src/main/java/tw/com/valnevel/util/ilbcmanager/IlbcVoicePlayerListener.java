package tw.com.valnevel.util.ilbcmanager;

import android.net.Uri;

/**
 * 播放語音監聽
 *
 */
public interface IlbcVoicePlayerListener {
	/**
	 * 語音開始播放
	 * @param uri
	 * @param key
	 */
	public void onStart(Uri uri,Long key);
	/**
	 * 播放進度
	 * @param uri
	 * @param key
	 * @param playSeconds
	 * @param maxSeconds
	 * 	 0 = 不明(可能為網路資源)
	 */
	public void onProgress(Uri uri,Long key,long playSeconds, long maxSeconds);
	/**
	 * 語音播放結束
	 * @param uri
	 * @param key
	 */
	public void onStop(Uri uri,Long key);
}
