package tw.com.valnevel.util.ilbcmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tw.com.valnevel.util.EZLog;

/**
 * Downloads one URL into a folder, under the file name of the URL, on its own thread.
 * createConnection sets it up, startDownload starts it. The callback gets the progress after each
 * block, then either onFinish (also after stopDownload, with isForceStop true) or onException.
 */
public class DownloadFile {

	private static EZLog sLog = EZLog.newInstance(true);

	private static final int BUFFER_SIZE = 4096;

	public interface Callback {
		/**
		 * @param readLength bytes of this block
		 * @param readedLength bytes so far
		 * @param contentLength the reported length, -1 when unknown
		 */
		void onProgress(DownloadFile download, int readLength, int readedLength, int contentLength);

		/**
		 * @param contextType the Content-Type of the reply
		 * @param isForceStop true when stopDownload ended the download early
		 */
		void onFinish(DownloadFile download, String contextType, boolean isForceStop);

		void onException(DownloadFile download, Exception e);
	}

	private String mUrl;
	private File mFile;
	private int mTimeoutMillis;
	private volatile Callback mCallback;
	private volatile int mSleepTime;
	private volatile boolean mStop;
	private volatile HttpURLConnection mConnection;

	/**
	 * @param url what to download
	 * @param folderPath where the file is written, as getUrlFileName(url)
	 * @param timeoutMillis connect and read time-out
	 */
	public void createConnection(String url, String folderPath, int timeoutMillis, Callback callback) {
		mUrl = url;
		mFile = new File(folderPath, getUrlFileName(url));
		mTimeoutMillis = timeoutMillis;
		mCallback = callback;
	}

	/**
	 * The last path segment of the URL, without query or fragment.
	 */
	public static String getUrlFileName(String url) {
		String path = url;
		int end = path.length();
		int query = path.indexOf('?');
		if (query >= 0) {
			end = query;
		}
		int fragment = path.indexOf('#');
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		path = path.substring(0, end);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * Pause after each block read, in milliseconds; 0 for none.
	 */
	public void setSleepTime(int millis) {
		mSleepTime = millis;
	}

	public String getUrl() {
		return mUrl;
	}

	public File getFile() {
		return mFile;
	}

	public void startDownload() {
		mStop = false;
		new Thread("DownloadFile") {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	/**
	 * Ends a running download; the callback then gets onFinish with isForceStop true.
	 */
	public void stopDownload() {
		mStop = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private void download() {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			mConnection = connection;
			connection.setConnectTimeout(mTimeoutMillis);
			connection.setReadTimeout(mTimeoutMillis);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + mUrl);
			}
			int contentLength = connection.getContentLength();
			String contentType = connection.getContentType();

			File folder = mFile.getParentFile();
			if (folder != null && !folder.exists()) {
				folder.mkdirs();
			}
			in = connection.getInputStream();
			out = new FileOutputStream(mFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			int total = 0;
			int read;
			while (!mStop && (read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				total += read;
				Callback callback = mCallback;
				if (callback != null) {
					callback.onProgress(this, read, total, contentLength);
				}
				if (mSleepTime > 0) {
					Thread.sleep(mSleepTime);
				}
			}
			out.close();
			out = null;
			Callback callback = mCallback;
			if (callback != null) {
				callback.onFinish(this, contentType, mStop);
			}
		} catch (Exception e) {
			Callback callback = mCallback;
			if (mStop) {
				// disconnect() during a read surfaces here as an IOException.
				sLog.d("download stopped", mUrl);
				if (callback != null) {
					callback.onFinish(this, null, true);
				}
			} else {
				sLog.w("download failed", mUrl, e);
				if (callback != null) {
					callback.onException(this, e);
				}
			}
		} finally {
			close(out);
			close(in);
			if (connection != null) {
				connection.disconnect();
			}
			mConnection = null;
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				sLog.w("close failed", e);
			}
		}
	}
}
