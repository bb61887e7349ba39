/*
 * Plays iLBC voice from a local file, a preload folder or an http/https URL, running every start
 * and stop as a task handed to the manager's executeTask. A start first looks for a preloaded
 * copy, then a cached download, then downloads into the cache folder. Any of these ends in
 * readfile, which feeds the file through a pipe into the shared IlbcCodec player. isPlay,
 * mDownloadFile and playTimeSpan are shared between the task runnables, the download callbacks and
 * the feeder thread.
 */
package tw.com.valnevel.util.ilbcmanager;

import android.net.Uri;
import android.util.Log;

import com.googlecode.androidilbc.IlbcCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import tw.com.valnevel.util.io.PipedInputStream;
import tw.com.valnevel.util.io.PipedOutputStream;

/**
 * 播放語音程式
 *
 */
public class IlbcVoicePlayer {
	
	private static String TAG = IlbcManager.class.getName();

	/**
	 * mKey and mUri describe the last request that startPlay accepted; mUri may be rewritten to
	 * the local cached copy.
	 */
	private Long mKey = 0l;
	private IlbcManager mIlbcMamager;
	private DownloadFile mDownloadFile;
	private boolean isPlay = false;
	private Uri mUri;
	private long maxSeconds;
	/**
	 * Time of the last start or stop task. startPlay uses it to keep consecutive requests at least
	 * 100 ms apart.
	 */
	private long playTimeSpan=0;


	public IlbcVoicePlayer(IlbcManager ilbcManager) {
		mIlbcMamager = ilbcManager;
	}

	private void addVoiceStopTask() {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				playTimeSpan = System.currentTimeMillis();
				Log.d("ilbcVoicePlayer", "stoptask key ["+mKey+"]");
				
				// Reads the field once so that the null check and the stopDownload call act on the
				// same object.
				DownloadFile df = mDownloadFile;
				if (df != null) {
					try {
						df.stopDownload();
					} catch (Exception e) {
						e.printStackTrace();
					}
					isPlay = false;
				}
				// Runs even when nothing is downloading, so a file that is already playing is
				// stopped too.
				IlbcCodec.getInstance().stopPlayer();
			}
		};
		mIlbcMamager.executeTask(task);
	}

	/**
	 * 清理指定檔案以外的硬碟快取檔
	 * 
	 * @param keepFile
	 */
	private void clearDiskCache(final File keepFile) {
		// Deletes every file in the cache folder and its subfolders except keepFile. Passing null
		// deletes them all.
		File file = new File(mIlbcMamager.getIlbcMamagerConfig().getCacheFileDefaultFolderPath());
		
		visitFolder(file, new AsyncCallback<File>() {

			@Override
			public boolean onCallback(File context) {
				boolean result = true;
				if (keepFile != null && context.getPath().equals(keepFile.getPath())) {
					result = false;
				} else {
					context.delete();
				}
				return result;
			}
		});
	}

	/**
	 * Recurses into subfolders and hands only files to the callback; the callback's return value
	 * is ignored.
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

	public Uri getUri() {
		return mUri;
	}

	public Long getKey() {
		return mKey;
	}

	/**
	 * 最大秒數
	 * 
	 * @return 0 = 不明(可能為網路資源)
	 */
	public long getMaxSeconds() {
		return maxSeconds;
	}

	/**
	 * 語音播放
	 * @param uri
	 * @param key
	 */
	public void startPlay(final Uri uri,final Long key) {
		Runnable task = new Runnable() {

			@Override
			public void run() {
				Log.d("ilbcVoicePlayer", "startPlay task key ["+key+"]");
				// Example: if a stop task ran 40 ms earlier, timeSpan is 40, so this task sleeps
				// 100 ms before it looks at the player state.
				long timeSpan = System.currentTimeMillis()-playTimeSpan;
				playTimeSpan = System.currentTimeMillis();
				if(timeSpan<100){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// A request made while playing, or while the manager is busy, is dropped with only
				// a log line, and mUri and mKey keep their old values.
				if(isPlay||!mIlbcMamager.isIdle()){
					Log.w(TAG,"ilbc playing");
					return;
				}
				
				isPlay=true;
				mUri = uri;
				mKey = key ;

				boolean isLocalCache = false;

				// A plain path such as the Uri that PreloadVoiceFile reports has no scheme, so it
				// is looked up in the preload folder as well.
				if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
					File preloadFolderFile = doCheckCachePreloadFileFolder(uri); 
					if (preloadFolderFile != null ) {
						Log.d(TAG, "preloadFolderFile  ["+preloadFolderFile.length()+"]");
						mUri = Uri.fromFile(preloadFolderFile);
						readfile(mUri);
						isLocalCache = true;
					}
				} 
				
				if (!isLocalCache) {
					doDownloadFile(uri, key);
				}
			}
		};
		mIlbcMamager.executeTask(task);
	}

	private void doDownloadFile(final Uri uri,final Long key) {
		
		// Any other scheme, including a file that was not preloaded, is played directly from its
		// path.
		if("http".equals(uri.getScheme())||"https".equals(uri.getScheme())){
			// Checking the cache also clears every other cached file, so at most this one voice
			// stays on disk.
			final File tempfile  = doCheckCacheFileDefaultFolderPath(uri);
			if(tempfile!=null && tempfile.exists()){
				mUri = Uri.fromFile(tempfile);
				readfile(mUri);
			}else{
				mDownloadFile = new DownloadFile();
				mDownloadFile.setSleepTime(0);
				mDownloadFile.createConnection(uri.toString(), mIlbcMamager.getIlbcMamagerConfig().getCacheFileDefaultFolderPath(), mIlbcMamager.getIlbcMamagerConfig().getDownloadFileTimeoutMS(), new DownloadFile.Callback() {
					
					private int mContentLength;

					@Override
					public void onProgress(DownloadFile download, int readLength, int readedLength, int contentLength) {
						mContentLength = contentLength;
					}
					
					@Override
					public void onFinish(DownloadFile download, String contextType, boolean isForceStop) {
						// The download counts as complete only when the file size equals the last
						// content length reported by onProgress. If the server sends no length,
						// the file is deleted.
						if (mContentLength > 0 && mContentLength == download.getFile().length()) {
							// A stop request during the download sets isPlay to false, so the
							// finished file stays cached but is not played.
							if(isPlay){
								readfile(Uri.fromFile(download.getFile()));
							}
						}else{
							download.getFile().delete();
							isPlay = false;
						}
					}
					
					@Override
					public void onException(DownloadFile download, Exception e) {
						download.getFile().delete();
						isPlay = false;
						IlbcExceptionListener listener = mIlbcMamager.mIlbcExceptionListener;
						if (listener != null){
							listener.onDownloadFailure(e,download.getUrl(),key);
						}
					}
				});
				mDownloadFile.startDownload();
			}
		}else{
			readfile(uri);
		}

	}

	/**
	 * 檢查檔案是否已存在緩存硬碟
	 * 
	 * @param uri
	 * @return
	 */
	private File doCheckCacheFileDefaultFolderPath(Uri uri) {
		File file = new File(mIlbcMamager.getIlbcMamagerConfig().getCacheFileDefaultFolderPath() + File.separator + DownloadFile.getUrlFileName(uri.toString()));
		clearDiskCache(file);
		if (!file.exists())
			file = null;
		return file;
	}

	/**
	 * 檢查是否為這次預載過的語音檔案
	 * @param uri
	 * @return
	 */
	private File doCheckCachePreloadFileFolder(Uri uri) {
		// Preloaded files are named by DownloadFile.getUrlFileName, the same rule PreloadVoiceFile
		// uses, so a URL maps to the same file name here.
		File file = new File(mIlbcMamager.getIlbcMamagerConfig().getCachePreloadFileFolder(), DownloadFile.getUrlFileName(uri.toString()));
		if (file == null || !file.exists())
			file = null;
		return file;
	}

	/**
	 * 語音播放停止
	 */
	public void stopPlay() {
		addVoiceStopTask();
	}

	public boolean isPlaying() {
		return isPlay||IlbcCodec.getInstance().getState() == IlbcCodec.State.STATE_PLAYING;
	}

	private void readfile(Uri uri) {
		try {

			final PipedInputStream pis = new PipedInputStream();
			final PipedOutputStream os = new PipedOutputStream(pis);
			File file = new File(uri.getPath());
			final FileInputStream fis = new FileInputStream(file);
			// The duration is computed from the file size before playback, assuming the file
			// starts with an iLBC header.
			maxSeconds = fileLength2Duration(file.length(), true);
			new Thread() {

				public void run() {
					BufferedInputStream bs = new BufferedInputStream(fis, 1024 * 5);
					// Each write to the pipe carries up to ten codec frames; a 5 KB buffer sits in
					// front of the file.
					byte[] b = new byte[IlbcCodec.getInstance().getFrameUnitSize() * 10];

					try {
						int readlen;
						while (-1 != (readlen = bs.read(b, 0, b.length))) {
							os.write(b, 0, readlen);
						}
						os.close();
						bs.close();
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							if(fis!=null)
								fis.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}finally{
						isPlay=false;
					}
				};
			}.start();
			IlbcCodec.getInstance().startPlayer(pis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			isPlay = false;
		}
	}

	/**
	 * 位元長度轉秒數
	 * 
	 * @param fileLength
	 * @param hasIlbcHeader
	 * @return
	 */
	private long fileLength2Duration(long fileLength, boolean hasIlbcHeader) {
		long duration=0l;
		// Example: with a 6-byte header, 50-byte frames and a mode of 30, a 5006-byte file gives
		// 5000/50 = 100 frames, times 30 = 3000, and 3000/1000 = 3 seconds. A partial frame and
		// any part of a second are truncated.
		long noHeadLength = hasIlbcHeader ? fileLength - IlbcCodec.getInstance().getHeader().length : fileLength;
		if (noHeadLength > 0) {
			duration =  (noHeadLength / IlbcCodec.getInstance().getFrameUnitSize()) * IlbcCodec.getInstance().getMode();
		}
		return duration/1000L;
	}
}
