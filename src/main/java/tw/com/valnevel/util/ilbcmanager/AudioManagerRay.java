/*
 * Wraps the system AudioManager to request and release audio focus on the music stream. It passes
 * itself as the focus-change listener, so the same object is used later to abandon focus. Each
 * request reports whether it was granted through the optional Callback, and focus changes are only
 * logged.
 */
package tw.com.valnevel.util.ilbcmanager;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioManagerRay implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AudioManagerRay";

    private AudioManager mAudioManager;
    private Context mContext;
    private Callback mCallback;

    public AudioManagerRay(Context context) {
        // The system service comes from the application context; the given context is kept
        // separately in mContext.
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);//透過Context獲取AudioManager管理音訊
        mContext = context;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * 呼叫對焦
     */
    public void requestAudioFocusGainTranSient() {
        requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void requestAudioFocusGain() {
        requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Request audio focus.
     * 
     * @param audioFocusType
     *            AudioManager.AUDIOFOCUS_GAIN
     */
    public void requestAudioFocus(int audioFocusType) {
        //AudioManager.STREAM_MUSIC 聲音類型，音樂
        //AudioManager.AUDIOFOCUS_GAIN_TRANSIENT 暫時獲取聽筒，會自動釋放
        //AudioManager.AUDIOFOCUS_GAIN 搶占聽筒，使用完畢要釋放
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, audioFocusType);
        // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; any other result reports false.
        boolean isSuccess = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Without a callback the result of the request is dropped.
        if (mCallback != null) {
            mCallback.onRequestAudioFocusResult(isSuccess);
        }
    }

    /**
     * 釋放對焦
     */
    public void abandonAudioFocus() {
        // Abandoning needs the same listener that requested focus, which is why this object passes
        // itself in both calls.
        mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus loss or gain is only logged; playback and recording are not paused here.
        Log.v(TAG, "focusChange=" + focusChange);
    }

    /**
     * 申請呼叫
     */
    public interface Callback {
        /**
         * @param isSuccess
         *            result
         */
        void onRequestAudioFocusResult(boolean isSuccess);
    }
}
