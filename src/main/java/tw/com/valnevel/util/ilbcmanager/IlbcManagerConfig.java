/*
 * Holds the folder paths and the download timeout that the voice player, preloader and recorder
 * read through their manager. Each folder setter stores the path and creates the folder at once.
 * The getters return null for a path that was never set, and 0 for the timeout.
 */
package tw.com.valnevel.util.ilbcmanager;

import java.io.File;

public class IlbcManagerConfig {

	private String mRecordDefaultFolderPath;
	private String mCacheFileDefaultFolderPath;
	private String mCacheFileDefaultTempPath;
	private String mCachePreloadFileFolder;
	/**
	 * Stays 0 until setDownloadFileTimeoutMS is called; the player passes it unchanged to
	 * DownloadFile.createConnection.
	 */
	private int mDownloadFileTimeoutMS;

	/**
	 * 設定錄音路徑
	 * @param folderPath
	 */
	public void setRecordDefaultFolderPath(String folderPath) {
		mRecordDefaultFolderPath = folderPath;
		// mkdirs also creates missing parent folders, and its result is not checked, so a folder
		// that already exists is accepted silently.
		new File(folderPath).mkdirs();
	}

	/**
	 * 設定語音下載路徑
	 * @param folderPath
	 */
	public void setCacheFileDefaultFolderPath(String folderPath) {
		mCacheFileDefaultFolderPath = folderPath;
		new File(folderPath).mkdirs();
	}

	/**
	 * 設定語音預先載入模式的下載路徑
	 * @param folderPath
	 */
	public void setCachePreloadFileFolder(String folderPath){
		// Unlike the other setters, the folder is created before the path is stored; the end state
		// is the same.
		new File(folderPath).mkdirs();
		mCachePreloadFileFolder = folderPath;
	}

	/**
	 * 設定語音下載暫存目錄
	 * @param folderPath
	 */
	public void setCacheFileDefaultTempPath(String folderPath) {
		mCacheFileDefaultTempPath = folderPath;
		new File(folderPath).mkdirs();
	}

	/**
	 * 下載超時時間
	 * @param milliseconds
	 */
	public void setDownloadFileTimeoutMS(int milliseconds) {
		mDownloadFileTimeoutMS = milliseconds;
	}

	/**
	 * 取得下載超時時間
	 * @return
	 */
	public int getDownloadFileTimeoutMS() {
		return mDownloadFileTimeoutMS;
	}

	/**
	 * 取得錄音路徑
	 * @return
	 */
	public String getRecordDefaultFolderPath() {
		return mRecordDefaultFolderPath;
	}

	/**
	 * 取得語音下載路徑
	 * @return
	 */
	public String getCacheFileDefaultFolderPath() {
		return mCacheFileDefaultFolderPath;
	}

	/**
	 * 語音下載暫存路徑
	 * @return
	 */
	public String getCacheFileDefaultTempPath() {
		return mCacheFileDefaultTempPath;
	}

	/**
	 * 語音預先載入路徑
	 * @return
	 */
	public String getCachePreloadFileFolder(){
		return mCachePreloadFileFolder;
	}

}
