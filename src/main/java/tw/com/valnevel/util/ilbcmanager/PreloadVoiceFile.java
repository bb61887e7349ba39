/*
 * Downloads one voice file ahead of playback into a given cache folder, keeping at most one file
 * there. A new preload cancels the previous download and deletes every other file in the folder.
 * Each preload then reports either a local hit or the download result through the listener. When
 * called on the main thread, the work is moved to an AsyncTask.
 */
package tw.com.valnevel.util.ilbcmanager;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.File;

public class PreloadVoiceFile {
	private DownloadFile mDownloadFile;
	private PreloadVoiceFileListener mPreloadVoiceFileListener;

	/**
	 * 己預先載入或暫存的回呼
	 * 
	 */
	public interface PreloadVoiceFileListener {
		/**
		 * 下載完成
		 * 
		 * @param uri
		 */
		public void onDownloadFinish(Uri uri);

		/**
		 * 本地檔案己存在
		 * 
		 * @param uri
		 */
		public void onCacheLocal(Uri uri);

		/**
		 * 下載失敗
		 * 
		 * @param uri
		 */
		public void onDownloadFail(Uri uri);
	}

	public void setPreloadVoiceFileListener(PreloadVoiceFileListener listener) {
		mPreloadVoiceFileListener = listener;
	}

	/**
	 * 停止預先載入動作
	 */
	public void stopDownload() {
		// Stopping the download can touch the network connection, which Android does not allow on
		// the main thread, so it is pushed to a background task there.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (mDownloadFile != null)
						mDownloadFile.stopDownload();
					return null;
				}
			};
			task.execute();
		} else {
			if (mDownloadFile != null)
				mDownloadFile.stopDownload();
		}
	}

	/**
	 * 預先載入語音
	 * 
	 * @param downloadUrl
	 * @param checkCacheFolder
	 * @param timeoutMillis
	 */
	public void preload(final String downloadUrl, final String checkCacheFolder, final int timeoutMillis) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					doPreload(downloadUrl, new File(checkCacheFolder), timeoutMillis);
					return null;
				}
			};
			task.execute();
		} else {
			doPreload(downloadUrl, new File(checkCacheFolder), timeoutMillis);
		}
	}

	private void doPreload(final String downloadUrl, final File checkCacheFolder, final int timeoutMillis) {
		if (mDownloadFile != null) {
			try {
				// The callback is cleared before stopping, and the partial file is then deleted,
				// so a replaced download leaves nothing behind.
				mDownloadFile.setCallback(null);
				mDownloadFile.stopDownload();
				mDownloadFile.getFile().delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The target name comes from the URL, so the same URL always maps to the same file, and
		// clearing the folder keeps only that file.
		final File file = new File(checkCacheFolder + File.separator + DownloadFile.getUrlFileName(downloadUrl));
		clearDiskCache(checkCacheFolder, file);
		try {
			if (file.exists()) {
				// Uri.parse of a bare path gives a Uri with no scheme, and the player accepts that
				// case for preload lookups.
				Uri uri = Uri.parse(file.getPath());
				if (mPreloadVoiceFileListener != null) {
					mPreloadVoiceFileListener.onCacheLocal(uri);
				}
			} else {
				mDownloadFile = new DownloadFile();
				mDownloadFile.setSleepTime(0);
				mDownloadFile.createConnection(downloadUrl, checkCacheFolder.getPath(), timeoutMillis, new DownloadFile.Callback() {

					private int mContentLength;

					@Override
					public void onProgress(DownloadFile download, int readLength, int readedLength, int contentLength) {
						mContentLength = contentLength;
					}

					@Override
					public void onFinish(DownloadFile download, String contextType, boolean isForceStop) {

						// The file counts as complete only when its size equals the last reported
						// content length. A missing length of 0 is treated as a failure.
						if (mContentLength > 0 && mContentLength == download.getFile().length()) {
							// The field is cleared only if no newer preload has already replaced
							// this download.
							if (mDownloadFile == download) {
								mDownloadFile = null;
							}
							if (mPreloadVoiceFileListener != null) {
								mPreloadVoiceFileListener.onDownloadFinish(Uri.parse(download.getFile().getPath()));
							}
						} else {
							file.delete();
							if (mPreloadVoiceFileListener != null) {
								// The failure callbacks report the requested URL, not the local
								// path, because the partial file has already been deleted.
								mPreloadVoiceFileListener.onDownloadFail(Uri.parse(downloadUrl));
							}
						}
					}

					@Override
					public void onException(DownloadFile download, Exception e) {
						file.delete();
						if (mPreloadVoiceFileListener != null) {
							mPreloadVoiceFileListener.onDownloadFail(Uri.parse(downloadUrl));
						}
					}
				});
				mDownloadFile.startDownload();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearDiskCache(final File checkCacheFolder, final File keepFile) {
		visitFolder(checkCacheFolder, new AsyncCallback<File>() {
			@Override
			public boolean onCallback(File context) {
				boolean result = true;
				// Only the file being preloaded survives the sweep; every other file in the folder
				// and its subfolders is deleted.
				if (keepFile != null && context.getPath().equals(keepFile.getPath())) {
					result = false;
				} else {
					context.delete();
					Log.d("PreloadVoiceFile", "delete,isFolder[" + context.isDirectory() + "] file:" + context.getPath());
				}
				return result;
			}
		});
	}

	/**
	 * Recurses into subfolders and passes only files to the callback. Its return value is ignored,
	 * so every file is visited, also those listed after the kept file.
	 */
	private void visitFolder(File file, AsyncCallback<File> job) {
		if (file.isFile()) {
			job.onCallback(file);
		}
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					visitFolder(f, job);
				} else {
					job.onCallback(f);
				}
			}
		}
	}
}
