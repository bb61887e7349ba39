/*
 * Records microphone audio through the shared IlbcCodec into a pipe, while a separate thread
 * copies the pipe into tempRecord.ilbc in the configured record folder. Each recording therefore
 * overwrites the previous one. Start and stop both run as tasks handed to the manager's
 * executeTask. The writer thread stops the codec itself once the byte limit for the maximum
 * duration is reached. Cancelling sets a flag that makes the writer delete the file after the
 * stream ends.
 */
package tw.com.valnevel.util.ilbcmanager;

import android.net.Uri;
import android.util.Log;

import com.googlecode.androidilbc.IlbcCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.TimeUnit;

public class llbcVoiceRecorder {

	/**
	 * Minimum recording length in milliseconds. A stop request that comes sooner waits until this
	 * much time has passed since the start.
	 */
	private static final long STOP_RECORD_DELAY = 500;
	private static String TAG = IlbcManager.class.getName();

	private IlbcManager mIlbcMamager;
	private Uri mUri;
	private boolean isCancel = false;
	private long startRecordTime = 0;

	public llbcVoiceRecorder(IlbcManager ilbcManager) {
		mIlbcMamager = ilbcManager;
	}

	private void addRecordTask(final long recordMaxTime,final TimeUnit timeUnit) {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				startRecordTime = System.currentTimeMillis();
				doStartRcord(recordMaxTime,timeUnit);
			}
		};
		// The flag is reset when the start is queued, not when it runs, so a cancel issued after
		// this call still takes effect.
		isCancel = false;
		mIlbcMamager.executeTask(task);
		
	}

	public Uri getUri() {
		return mUri;
	}

	public void cancelRecord() {
		// The flag must be set before stopRecord so that the writer thread sees it when the stream
		// closes.
		isCancel = true;
		stopRecord();
	}

	/**
	 * 開始錄音
	 */
	public void startRecord() {
		// Long.MAX_VALUE seconds saturates to Long.MAX_VALUE milliseconds in TimeUnit.convert, and
		// the size guard in duration2FileLength then makes the limit effectively unbounded.
		startRecord(Long.MAX_VALUE, TimeUnit.SECONDS);
	}

	/**
	 * 開始錄音
	 * 
	 * @param recordMaxTime
	 *            錄音時長
	 * @param timeUnit
	 *            時間單位
	 */
	public void startRecord(long recordMaxTime, TimeUnit timeUnit) {
		addRecordTask(recordMaxTime, timeUnit);
	}

	/**
	 * 停止錄音
	 */
	public void stopRecord() {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				// Example: a stop task that runs 120 ms after the start sleeps 380 ms, and the log
				// then reports 500.
				long stopRecordTime = System.currentTimeMillis()-startRecordTime;
				long delayTime = 0;
				if(stopRecordTime<STOP_RECORD_DELAY){
					delayTime = STOP_RECORD_DELAY-stopRecordTime;
					try {
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.v(TAG,"停止錄音delayTime["+delayTime+"],stopRecordTime["+(stopRecordTime+delayTime)+"]");
				IlbcCodec.getInstance().stopRecorder();// stop record
			}
		};
		mIlbcMamager.executeTask(task);
		
	}

	/**
	 * 執行錄音
	 * @param recordMaxTime
	 * @param timeUnit
	 */
	private void doStartRcord(long recordMaxTime, TimeUnit timeUnit) {
		// When the manager is not idle, the request is dropped without any callback, and mUri
		// keeps its previous value.
		if(mIlbcMamager.isIdle()){
			final String filePath = mIlbcMamager.getIlbcMamagerConfig().getRecordDefaultFolderPath() + File.separator + "tempRecord.ilbc";
			mUri = Uri.fromFile(new File(filePath));
			try {
				PipedInputStream pis = new PipedInputStream();
				PipedOutputStream pos = new PipedOutputStream(pis);
				IlbcCodec.getInstance().startRecorder(pos);
				record(filePath, pis, recordMaxTime, timeUnit);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void record(final String filePath, final InputStream is, long recordMaxTime, TimeUnit timeUnit) {
		// Converts the caller's limit to milliseconds, which duration2FileLength then turns into a
		// byte count.
		final long timeMS = TimeUnit.MILLISECONDS.convert(recordMaxTime, timeUnit);
		final File voiceFile = new File(filePath);
		mUri = Uri.fromFile(new File(filePath));
		try {
			new Thread() {
				public void run() {
					stream2File(is, voiceFile, timeMS);
					Log.d(TAG, "voiceFile.length==>" + voiceFile.length());
					// Runs only after stream2File returns, that is, once the pipe is closed or the
					// limit is reached.
					if (isCancel) {
						voiceFile.delete();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			voiceFile.delete();
		}
	}

	public boolean isRecording() {
		return IlbcCodec.getInstance().getState() == IlbcCodec.State.STATE_RECORDING;
	}

	public boolean isCancel() {
		return isCancel;
	}

	private void stream2File(InputStream in, File file, long timeMS) {
		byte[] buffer = new byte[512];
		FileOutputStream fileOutput = null;
		int readByteLength;
		long recordMaxByteLength = duration2FileLength(timeMS);
		long totalWriteBytes = 0;
		int writeOffset = 0;

		Log.d(TAG, "maxBytesLength==>" + recordMaxByteLength);
		try {
			fileOutput = new FileOutputStream(file);
			while (-1 != (readByteLength = in.read(buffer))) {
				// Example: with a limit of 1000 bytes, 900 already written and 512 just read, the
				// overrun is 412, so only 100 bytes are written before the recording stops. A
				// chunk that lands exactly on the limit also takes this branch and is written in
				// full.
				if (totalWriteBytes + readByteLength < recordMaxByteLength) {
					fileOutput.write(buffer, 0, readByteLength);
					totalWriteBytes = totalWriteBytes + readByteLength;
				} else {
					int overrunBytes = (int) (totalWriteBytes + readByteLength - recordMaxByteLength);
					writeOffset = readByteLength - overrunBytes;
					if (writeOffset > 0)
						fileOutput.write(buffer, 0, writeOffset);
					stopRecord();
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (fileOutput != null) {
			try {
				fileOutput.flush();
				fileOutput.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private long duration2FileLength(long durationMS) {
		long frames = durationMS / IlbcCodec.getInstance().getMode();
		long frameUnitSize = IlbcCodec.getInstance().getFrameUnitSize();
		long headerLength = IlbcCodec.getInstance().getHeader().length;
		// Guards the multiplication against overflow; a limit too large to represent becomes
		// Long.MAX_VALUE bytes.
		if (frameUnitSize > 0 && frames > (Long.MAX_VALUE - headerLength) / frameUnitSize) {
			return Long.MAX_VALUE;
		}
		// Example: 3000 ms with a mode of 30 gives 100 frames; with 50-byte frames and a 6-byte
		// header, the limit is 5006 bytes.
		return frames * frameUnitSize + headerLength;
	}
}
