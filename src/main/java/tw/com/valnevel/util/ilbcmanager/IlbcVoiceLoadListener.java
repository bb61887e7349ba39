package tw.com.valnevel.util.ilbcmanager;

import android.net.Uri;

/**
 * Callbacks for preloaded voice files, one on success and one on failure.
 */
public interface IlbcVoiceLoadListener {
	/**
	 * 這時預先載入類的語音，語音載入完成
	 * @param uri
	 */
	public void onPreloadFinish(Uri uri);
	/**
	 * 這時預先載入類的語音，語音載入失敗
	 * @param uri
	 */
	public void onPreloadFail(Uri uri);
}
