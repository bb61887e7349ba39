// Stand-in for the android-ilbc codec (com.googlecode.androidilbc, a JNI library with no published
// artifact). Pure Java, same stream layout as an iLBC file: a header line, then fixed-size frames, one
// per 20 ms (or 30 ms) of 8 kHz 16-bit mono sound. The frames are NOT real iLBC: each holds the
// frame's peak level and a coarse 8-bit, 5:1 downsampled copy of its samples, which decode expands
// back to a full PCM frame. Recording reads the microphone through AudioRecord, playback writes to an
// AudioTrack; both run on their own thread at the sound's real-time pace and post
// MSG_*_STARTED / STOPPED / ERROR to the handler, with Message.what = index into MessageWhats.
package com.googlecode.androidilbc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IlbcCodec {

	private static final String TAG = "IlbcCodec";

	public static final int ILBC_FRAME_MODE_20 = 20;
	public static final int ILBC_FRAME_MODE_30 = 30;

	private static final int SAMPLE_RATE = 8000;
	/** Samples averaged into one coded value. */
	private static final int DOWNSAMPLE = 5;
	/** Bytes in front of the coded values: the frame's peak level, big-endian. */
	private static final int PEAK_BYTES = 2;

	public enum MessageWhat {
		MSG_PLAYER_STARTED, MSG_PLAYER_STOPPED, MSG_PLAYER_ERROR, MSG_RECORDER_STARTED, MSG_RECORDER_STOPPED, MSG_RECORDER_ERROR
	}

	/** Message.what of a posted message indexes this array. */
	public static final MessageWhat[] MessageWhats = MessageWhat.values();

	public enum State {
		STATE_IDLE, STATE_PLAYING, STATE_RECORDING
	}

	private static IlbcCodec sInstance;

	private volatile int mMode = ILBC_FRAME_MODE_20;
	private volatile Handler mHandler;
	private volatile State mState = State.STATE_IDLE;
	private volatile boolean mStopRequested;
	/** PCM bytes recorded or played since the current session started. */
	private volatile long mPosition;

	public static synchronized IlbcCodec getInstance() {
		if (sInstance == null) {
			sInstance = new IlbcCodec();
		}
		return sInstance;
	}

	public void setMode(int mode) {
		if (mode != ILBC_FRAME_MODE_20 && mode != ILBC_FRAME_MODE_30) {
			throw new IllegalArgumentException("mode must be 20 or 30: " + mode);
		}
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public State getState() {
		return mState;
	}

	public long getPosition() {
		return mPosition;
	}

	/** Encoded bytes per frame: 38 in 20 ms mode, 50 in 30 ms mode. */
	public int getFrameUnitSize() {
		return mMode == ILBC_FRAME_MODE_20 ? 38 : 50;
	}

	/** PCM bytes per frame: 160 or 240 samples of 16 bits. */
	public int getRawUnitSize() {
		return SAMPLE_RATE / 1000 * mMode * 2;
	}

	public byte[] getHeader() {
		return ("#!iLBC" + mMode + "\n").getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * Starts recording into out on a new thread and returns at once; the state is RECORDING from
	 * here until the thread ends. out is closed when recording ends.
	 */
	public synchronized void startRecorder(final OutputStream out) {
		if (mState != State.STATE_IDLE) {
			// busy with another session: that one goes on, this stream is refused
			Log.w(TAG, "start refused, state " + mState);
			closeQuietly(out);
			return;
		}
		mState = State.STATE_RECORDING;
		mStopRequested = false;
		mPosition = 0;
		final int mode = mMode;
		new Thread("IlbcRecorder") {
			@Override
			public void run() {
				record(out, mode);
			}
		}.start();
	}

	public void stopRecorder() {
		if (mState == State.STATE_RECORDING) {
			mStopRequested = true;
		}
	}

	/**
	 * Starts playing the header and frames read from in on a new thread and returns at once; the
	 * state is PLAYING from here until the thread ends. in is closed when playback ends.
	 */
	public synchronized void startPlayer(final InputStream in) {
		if (mState != State.STATE_IDLE) {
			// busy with another session: that one goes on, this stream is refused
			Log.w(TAG, "start refused, state " + mState);
			closeQuietly(in);
			return;
		}
		mState = State.STATE_PLAYING;
		mStopRequested = false;
		mPosition = 0;
		final int mode = mMode;
		new Thread("IlbcPlayer") {
			@Override
			public void run() {
				play(in, mode);
			}
		}.start();
	}

	public void stopPlayer() {
		if (mState == State.STATE_PLAYING) {
			mStopRequested = true;
		}
	}

	private void record(OutputStream out, int mode) {
		int rawSize = SAMPLE_RATE / 1000 * mode * 2;
		AudioRecord audioRecord = null;
		boolean failed = false;
		try {
			int bufferSize = Math.max(rawSize * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IOException("AudioRecord not initialized");
			}
			audioRecord.startRecording();
			out.write(("#!iLBC" + mode + "\n").getBytes(StandardCharsets.US_ASCII));
			post(MessageWhat.MSG_RECORDER_STARTED);

			byte[] pcm = new byte[rawSize];
			byte[] frame = new byte[frameSize(mode)];
			long start = System.nanoTime();
			long frames = 0;
			while (!mStopRequested) {
				int read = 0;
				while (read < rawSize) {
					int n = audioRecord.read(pcm, read, rawSize - read);
					if (n < 0) {
						throw new IOException("AudioRecord.read returned " + n);
					}
					read += n;
					if (n == 0) {
						if (mStopRequested) {
							break;
						}
						Thread.sleep(5);
					}
				}
				if (read < rawSize) {
					break;
				}
				encode(pcm, frame);
				out.write(frame);
				out.flush();
				mPosition += rawSize;
				frames++;
				keepPace(start, frames * mode);
			}
		} catch (Exception e) {
			Log.w(TAG, "recorder failed", e);
			failed = true;
		} finally {
			if (audioRecord != null) {
				try {
					audioRecord.stop();
				} catch (Exception e) {
					// never started
				}
				audioRecord.release();
			}
			closeQuietly(out);
			mState = State.STATE_IDLE;
			post(failed ? MessageWhat.MSG_RECORDER_ERROR : MessageWhat.MSG_RECORDER_STOPPED);
		}
	}

	private void play(InputStream in, int mode) {
		int rawSize = SAMPLE_RATE / 1000 * mode * 2;
		AudioTrack audioTrack = null;
		boolean failed = false;
		try {
			byte[] expected = ("#!iLBC" + mode + "\n").getBytes(StandardCharsets.US_ASCII);
			byte[] header = new byte[expected.length];
			if (readFully(in, header) < header.length || !Arrays.equals(header, expected)) {
				throw new IOException("not an iLBC" + mode + " stream");
			}
			int bufferSize = Math.max(rawSize * 4, AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
					AudioTrack.MODE_STREAM);
			if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				throw new IOException("AudioTrack not initialized");
			}
			audioTrack.play();
			post(MessageWhat.MSG_PLAYER_STARTED);

			byte[] frame = new byte[frameSize(mode)];
			byte[] pcm = new byte[rawSize];
			long start = System.nanoTime();
			long frames = 0;
			while (!mStopRequested && readFully(in, frame) == frame.length) {
				decode(frame, pcm);
				audioTrack.write(pcm, 0, pcm.length);
				mPosition += rawSize;
				frames++;
				keepPace(start, frames * mode);
			}
		} catch (Exception e) {
			Log.w(TAG, "player failed", e);
			failed = true;
		} finally {
			if (audioTrack != null) {
				try {
					audioTrack.stop();
				} catch (Exception e) {
					// never started
				}
				audioTrack.release();
			}
			closeQuietly(in);
			mState = State.STATE_IDLE;
			post(failed ? MessageWhat.MSG_PLAYER_ERROR : MessageWhat.MSG_PLAYER_STOPPED);
		}
	}

	private static int frameSize(int mode) {
		return mode == ILBC_FRAME_MODE_20 ? 38 : 50;
	}

	/**
	 * Sleeps until the sound handled so far (ms) has been due, so recording and playback take real
	 * time even where AudioRecord.read or AudioTrack.write return at once.
	 */
	private void keepPace(long startNanos, long ms) throws InterruptedException {
		long wait = ms - (System.nanoTime() - startNanos) / 1000000;
		if (wait > 0 && !mStopRequested) {
			Thread.sleep(wait);
		}
	}

	/** Reads until buffer is full or the stream ends; returns the bytes read. */
	private static int readFully(InputStream in, byte[] buffer) throws IOException {
		int read = 0;
		while (read < buffer.length) {
			int n = in.read(buffer, read, buffer.length - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		return read;
	}

	/**
	 * pcm (little-endian 16-bit samples) to frame: peak absolute sample, then one signed byte per
	 * DOWNSAMPLE samples holding their mean scaled to the peak; the rest of the frame is zero.
	 */
	static void encode(byte[] pcm, byte[] frame) {
		int samples = pcm.length / 2;
		int peak = 0;
		for (int i = 0; i < samples; i++) {
			peak = Math.max(peak, Math.abs(sample(pcm, i)));
		}
		peak = Math.min(peak, 0x7fff);
		Arrays.fill(frame, (byte) 0);
		frame[0] = (byte) (peak >> 8);
		frame[1] = (byte) peak;
		for (int c = 0; c < samples / DOWNSAMPLE; c++) {
			int sum = 0;
			for (int k = 0; k < DOWNSAMPLE; k++) {
				sum += sample(pcm, c * DOWNSAMPLE + k);
			}
			frame[PEAK_BYTES + c] = (byte) (peak == 0 ? 0 : Math.round(sum / (float) DOWNSAMPLE * 127f / peak));
		}
	}

	/**
	 * frame back to pcm: each coded value, rescaled by the peak, fills its DOWNSAMPLE samples.
	 */
	static void decode(byte[] frame, byte[] pcm) {
		int samples = pcm.length / 2;
		int peak = ((frame[0] & 0xff) << 8) | (frame[1] & 0xff);
		for (int i = 0; i < samples; i++) {
			int value = Math.round(frame[PEAK_BYTES + i / DOWNSAMPLE] * peak / 127f);
			pcm[2 * i] = (byte) value;
			pcm[2 * i + 1] = (byte) (value >> 8);
		}
	}

	private static int sample(byte[] pcm, int index) {
		return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
	}

	private static void closeQuietly(Closeable stream) {
		try {
			stream.close();
		} catch (IOException e) {
			Log.w(TAG, "close stream", e);
		}
	}

	private void post(MessageWhat what) {
		Handler handler = mHandler;
		if (handler != null) {
			handler.obtainMessage(what.ordinal()).sendToTarget();
		}
	}
}
