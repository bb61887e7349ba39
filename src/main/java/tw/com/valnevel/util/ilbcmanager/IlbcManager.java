/*
 * Process-wide singleton that coordinates iLBC voice recording and playback. It configures the
 * shared IlbcCodec and owns the recorder, player, audio-focus helper, a serial task queue and a
 * voice preloader, forwarding their events to listeners set by the app. The codec reports start,
 * stop and error through mIlbcCodecHandler, which requests or abandons transient audio focus and
 * starts or interrupts a progress thread. Each progress thread polls every 100 ms and reports
 * whole seconds until the activity ends. Cache paths are filled in before the player and recorder
 * are created.
 */
package tw.com.valnevel.util.ilbcmanager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.googlecode.androidilbc.IlbcCodec;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class IlbcManager {

	private static IlbcManager instance;

	private IlbcManagerConfig mIlbcManagerConfig;
	private llbcVoiceRecorder mllbcVoiceRecorder;
	private IlbcVoicePlayer mIlbcVoicePlayer;
	private AudioManagerRay mAudioManagerRay;
	private Context mContext;

	private RecordProgressThread mRecordProgressThread;
	private PlayProgressThread mPlayProgressThread;
	private IlbcRecordListener mIlbcRecordListener;
	private IlbcVoicePlayerListener mIlbcVoicePlayerListener;
	/**
	 * Package-private, unlike the other listeners; set through setIlbcExceptionListener.
	 */
	IlbcExceptionListener mIlbcExceptionListener;
	private SerialQueue mSerialQueue;
	private PreloadVoiceFile mPreloadVoiceFile;
	private IlbcVoiceLoadListener mIlbcVoiceLoadListener;

	/**
	 * Creates the instance on first call under a class lock; later calls ignore the context
	 * argument and return the same object.
	 */
	public static IlbcManager get(Context context) {
		if (instance == null) {
			synchronized (IlbcManager.class) {
				if (instance == null) {
					instance = new IlbcManager(context);
				}
			}
		}
		return instance;
	}

	private IlbcManager(Context context) {
		// Prefers the application context; the context must not be null, since AudioManagerRay and
		// initConfig both dereference it.
		if (context == null || context.getApplicationContext() == null) {
			mContext = context;
		} else {
			mContext = context.getApplicationContext();
		}
		mIlbcManagerConfig = new IlbcManagerConfig();

		mAudioManagerRay = new AudioManagerRay(mContext);

		// The codec is itself a shared instance, so setting its mode and handler here routes every
		// codec message to this manager.
		IlbcCodec.getInstance().setMode(IlbcCodec.ILBC_FRAME_MODE_20);
		IlbcCodec.getInstance().setHandler(mIlbcCodecHandler);

		initConfig();

		mSerialQueue = new SerialQueue();

		mPreloadVoiceFile = new PreloadVoiceFile();
		mPreloadVoiceFile
				.setPreloadVoiceFileListener(mPreloadVoiceFileListener);

		/*
		 * Player > init
		 */
		mIlbcVoicePlayer = new IlbcVoicePlayer(this);

		/*
		 * Recorder > init
		 */
		mllbcVoiceRecorder = new llbcVoiceRecorder(this);
	}

	/**
	 * IlbcImpHandler >> handleMessage 接受解碼和錄音完成通知
	 */
	private Handler mIlbcCodecHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// msg.what indexes the codec's MessageWhats array to pick the case.
			switch (IlbcCodec.MessageWhats[msg.what]) {
			case MSG_PLAYER_STARTED:// 播放開始
				// On each playback start any running progress thread is interrupted and replaced,
				// so only one thread reports progress.
				mAudioManagerRay.requestAudioFocusGainTranSient();

				// 進度更新
				if (mPlayProgressThread != null) {
					mPlayProgressThread.interrupt();// 讓調用此方法來中斷,即線程不執行了走 catch InterruptedException 方法
				}
				mPlayProgressThread = new PlayProgressThread();
				mPlayProgressThread.start();
				break;
			case MSG_PLAYER_STOPPED:// 播放停止
			case MSG_PLAYER_ERROR:// 播放出錯
				mAudioManagerRay.abandonAudioFocus();
				Log.d("ilbc","stop mPlayProgressThread  >>>" + mPlayProgressThread);

				if (mPlayProgressThread != null) {
					mPlayProgressThread.interrupt();// 讓調用此方法來中斷,即線程不執行了走 catch InterruptedException 方法
				}
				mPlayProgressThread = null;

				break;
			case MSG_RECORDER_STARTED:// 錄音開始
				mAudioManagerRay.requestAudioFocusGainTranSient();

				// Unlike playback, recording keeps an existing progress thread rather than
				// replacing it.
				if (mRecordProgressThread == null) {
					mRecordProgressThread = new RecordProgressThread();
					mRecordProgressThread.start();
				}

				break;
			// Stop and error share one path: the thread is interrupted and cleared, and focus is
			// released; the thread then reports onCancel or onStop after its loop.
			case MSG_RECORDER_STOPPED:// 錄音停止
			case MSG_RECORDER_ERROR:// 錄音出錯
				if (mRecordProgressThread != null) {
					mRecordProgressThread.interrupt();
				}
				mRecordProgressThread = null;
				mAudioManagerRay.abandonAudioFocus();
				break;
			}
		}
	};

	/**
	 * A cached file and a finished download are both reported as onPreloadFinish, so the listener
	 * cannot tell them apart.
	 */
	private PreloadVoiceFile.PreloadVoiceFileListener mPreloadVoiceFileListener = new PreloadVoiceFile.PreloadVoiceFileListener() {

		@Override
		public void onCacheLocal(Uri uri) {
			IlbcVoiceLoadListener l = mIlbcVoiceLoadListener;
			android.util.Log.d("IlbcManager", "onCacheLocal=" + uri);
			if (l != null) {
				l.onPreloadFinish(uri);
			}
		}

		@Override
		public void onDownloadFinish(Uri uri) {
			IlbcVoiceLoadListener l = mIlbcVoiceLoadListener;
			android.util.Log.d("IlbcManager", "onDownloadFinish=" + uri);
			if (l != null) {
				l.onPreloadFinish(uri);
			}
		}

		@Override
		public void onDownloadFail(Uri uri) {
			android.util.Log.d("IlbcManager", "onDownloadFail=" + uri);
			IlbcVoiceLoadListener l = mIlbcVoiceLoadListener;
			if (l != null) {
				l.onPreloadFail(uri);
			}
		}
	};

	/**
	 * For example, the folders become <cacheDir>/ilbcmanager/voice, download, preload and temp,
	 * with a 5000 ms download timeout.
	 */
	private void initConfig() {
		String basePath = mContext.getCacheDir() + File.separator
				+ "ilbcmanager" + File.separator;

		/* record cache save path */
		mIlbcManagerConfig.setRecordDefaultFolderPath(basePath + "voice");

		/* server file download save path */
		mIlbcManagerConfig.setCacheFileDefaultFolderPath(basePath + "download");

		mIlbcManagerConfig.setCachePreloadFileFolder(basePath + "preload");

		/* download file timed out unit ms */
		mIlbcManagerConfig.setDownloadFileTimeoutMS(5 * 1000);

		/* encode voice then save temp file path */
		mIlbcManagerConfig.setCacheFileDefaultTempPath(basePath + "temp");
	}

// ---------------------------------------------------------------------------
// Public Method
// ---------------------------------------------------------------------------

	void executeTask(Runnable runnable) {
		// Runs the task through the serial queue, which onPause clears.
		mSerialQueue.execute(runnable);
	}

	/**
	 * 設定錄音事件監聽器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setIlbcRecordListener(IlbcRecordListener listener) {
		mIlbcRecordListener = listener;
	}

	/**
	 * 設定語音播放事件監聽器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setIlbcVoicePlayerListener(IlbcVoicePlayerListener listener) {
		mIlbcVoicePlayerListener = listener;
	}

	/**
	 * 異常的監聽器
	 * 
	 * @param listener
	 *            监听器
	 */
	public void setIlbcExceptionListener(IlbcExceptionListener listener) {
		mIlbcExceptionListener = listener;
	}

	public void setIlbcVoiceLoadListener(IlbcVoiceLoadListener listener) {
		mIlbcVoiceLoadListener = listener;
	}

	/**
	 * 設置
	 * @param config
     */
	public void setIlbcMamagerConfig(IlbcManagerConfig config) {
		// Replaces the whole config, so the folders set by initConfig are lost and the new config
		// must carry its own paths and timeout.
		this.mIlbcManagerConfig = config;
	}

	/**
	 * 取消錄音，並取消保存語音
	 */
	public void cancelRecord() {
		getRecorder().cancelRecord();
	}

	/**
	 * 開始錄音
	 */
	public void startRecord() {
		getRecorder().startRecord();
	}

	/**
	 * 開始錄音
	 * 
	 * @param limitDuration
	 *            限制最大錄音時間
	 * @param timeUnit
	 *            計時單位
	 */
	public void startRecord(long limitDuration,
			TimeUnit timeUnit) {
		getRecorder().startRecord(limitDuration, timeUnit);
	}

	/**
	 * stop record
	 */
	public void stopRecord() {
		getRecorder().stopRecord();
	}

	/**
	 * 開始播放語音
	 * 
	 * @param uri
	 *            from
	 * @param key
	 *            消息id
	 */
	public void startPlay(Uri uri, Long key) {

		// The key identifies the message being played and is reported to the player listener; the
		// one-argument overload uses 0.
		if (key == null) {
			throw new NullPointerException("key == null");
		}

		getPlayer().startPlay(uri, key);
	}

	/**
	 * Start of the voice
	 * 
	 * @param uri
	 *            from
	 */
	public void startPlay(Uri uri) {
		getPlayer().startPlay(uri, 0L);
	}

	/**
	 * Stop playing voice
	 */
	public void stopPlay() {
		getPlayer().stopPlay();
	}

	public IlbcManagerConfig getIlbcMamagerConfig() {
		return mIlbcManagerConfig;
	}

	/**
	 * @return Application Context
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * 取得消息 audio key
	 * 
	 * @return
	 */
	public Long getPlayingKey() {
		// Delegates to the player, which keeps the key given to startPlay.
		return mIlbcVoicePlayer.getKey();
	}

	/**
	 * @return llbcVoiceRecorder
	 */
	private llbcVoiceRecorder getRecorder() {
		return mllbcVoiceRecorder;
	}

	/**
	 * @return IlbcVoicePlayer
	 */
	private IlbcVoicePlayer getPlayer() {
		return mIlbcVoicePlayer;
	}

	public AudioManagerRay getAudioManagerRay() {
		return mAudioManagerRay;
	}

	/**
	 * 取得當前時間
	 * 
	 * @return
	 */
	public int getCurrentDuration() {
		// Codec position times mode divided by raw unit size, then divided by 1000 with
		// truncation; an intermediate value of 2999 yields 2, so progress moves in whole steps.
		int time = (int) ((IlbcCodec.getInstance().getPosition() * IlbcCodec
				.getInstance().getMode()) / IlbcCodec.getInstance()
				.getRawUnitSize());
		return time / 1000;
	}

	/**
	 * 取得當在不在播放或錄音的狀態
	 * 
	 * @return true 沒有狀態
	 */
	public boolean isIdle() {
		// Idle only when neither the player nor the recorder is active and the codec also reports
		// STATE_IDLE.
		return !isPlaying()
				&& !isRecording()
				&& (IlbcCodec.getInstance().getState() == IlbcCodec.State.STATE_IDLE);
	}

	/**
	 * 取得當前 IlbcCodec 是否在播放
	 * 
	 * @return true 正在播放
	 */
	public boolean isPlaying() {
		return getPlayer().isPlaying();
	}

	/**
	 * 取得當前 IlbcCodec 是否正在錄音
	 * 
	 * @return true 正在錄音
	 */
	public boolean isRecording() {
		return getRecorder().isRecording();
	}

	/*
	 * Lifecycle method, no operation
	 */
	public void onResume() {
	}

	public void onPause() {
		// Clears queued work and then stops recording and playback; onResume does nothing, so
		// nothing restarts afterwards.
		mSerialQueue.clear();
		getRecorder().stopRecord();
		getPlayer().stopPlay();
	}

	/**
	 * 預載語音檔案
	 * 
	 * @param uri
	 *            要預載的檔案
	 */
	public void preloadVoiceFile(Uri uri) {
		// The URI must not be null; it is downloaded into the preload folder with the configured
		// timeout, and the result arrives through mPreloadVoiceFileListener.
		mPreloadVoiceFile.preload(uri.toString(),
				getIlbcMamagerConfig().getCachePreloadFileFolder(),
				getIlbcMamagerConfig().getDownloadFileTimeoutMS());
	}

	/**
	 * 刪除緩存的前製的Voice file
	 */
	public void clearDiskCache() {
		// Only the preload and download folders are emptied; recordings in the voice folder and
		// the temp folder stay.
		deleteAllFile(new File(getIlbcMamagerConfig().getCachePreloadFileFolder()));
		deleteAllFile(new File(getIlbcMamagerConfig().getCacheFileDefaultFolderPath()));
	}

	/**
	 * 刪除指定路徑裡的檔案
	 */
	private void deleteAllFile(File path) {
		File[] files = path.listFiles();
		// listFiles() returns null when the folder does not exist yet
		if (files == null) {
			return;
		}
		for (File f : files) {
			// Only top-level files are deleted; subfolders are skipped, and a failed delete is not
			// reported.
			if (f.isFile()) {
				f.delete();
			}
		}
	}

	/**
	 * 錄音時的進度
	 */
	private class RecordProgressThread extends Thread {

		/**
		 * Starts at -1 so the first poll always differs from the duration and fires onProgress.
		 */
		private long currrentSeconds = -1L;

		@Override
		public void run() {

			llbcVoiceRecorder recorder = getRecorder();
			Uri uri = recorder.getUri();

			if (mIlbcRecordListener != null) {
				mIlbcRecordListener.onStart(uri);
			}

			while (recorder.isRecording()) {

				// onProgress fires only when the whole-second value changes, for example once at 0
				// and once at 1, not every 100 ms.
				if (currrentSeconds != getCurrentDuration()) {
					currrentSeconds = getCurrentDuration();

					if (mIlbcRecordListener != null) {
						mIlbcRecordListener.onProgress(uri, currrentSeconds);
					}
				}

				try {
					// An interrupt from the codec handler ends the sleep and the loop early.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

			llbcVoiceRecorder mr = mllbcVoiceRecorder;
			if (mr != null) {

				// After the loop the recorder's cancel flag chooses between onCancel and onStop.
				if (mr.isCancel()) {
					if (mIlbcRecordListener != null) {
						mIlbcRecordListener.onCancel(uri);
					}
				} else {
					if (mIlbcRecordListener != null) {
						// A recording that ended before any poll reports 0 seconds instead of the
						// -1 start value.
						if(currrentSeconds==-1L){
							currrentSeconds=0L;
						}
						mIlbcRecordListener.onStop(uri, currrentSeconds);
					}
				}
			}
		}
	}

	/**
	 * 播放時的進度
	 */
	private class PlayProgressThread extends Thread {

		private long currrentSeconds = -1L;

		@Override
		public void run() {

			IlbcVoicePlayer player = getPlayer();
			Uri uri = player.getUri();
			// Uri and key are read once, so progress and stop events keep the values from when
			// playback started.
			long key = player.getKey();

			if (mIlbcVoicePlayerListener != null) {
				mIlbcVoicePlayerListener.onStart(uri, key);
			}

			while (player.isPlaying()) {
				if (currrentSeconds != getCurrentDuration()) {
					currrentSeconds = getCurrentDuration();

					if (mIlbcVoicePlayerListener != null) {
						// The player's maximum seconds are read again on each update.
						mIlbcVoicePlayerListener.onProgress(uri, key, currrentSeconds,
								player.getMaxSeconds());
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}

			// Playback has no cancel branch: onStop is sent whether the loop ended normally or by
			// interrupt.
			if (mIlbcVoicePlayerListener != null) {
				mIlbcVoicePlayerListener.onStop(uri, key);
			}
		}
	}
}
