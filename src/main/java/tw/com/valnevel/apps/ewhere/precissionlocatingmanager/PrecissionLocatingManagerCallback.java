/*
 * Default result listener for a timed location attempt, in which every method only logs, so a
 * subclass overrides just the events it needs. The manager calls onStartLocating, then onLocating
 * on each countdown tick, then onStopLocating followed by one outcome method.
 */
package tw.com.valnevel.apps.ewhere.precissionlocatingmanager;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.util.EZLog;

/**
 * 精確定位管理員Callback
 */
public class PrecissionLocatingManagerCallback {
    protected static EZLog sLog = EZLog.newInstance(true);
    /**
     * 開始定位
     */
    public void onStartLocating() {
        sLog.d("PrecissionLocatingManagerCallback, onStartLocating 未實做");
    }
    /**
     * 定位中
     *
     * @param sec 計時之時間
     */
    public void onLocating(int sec) {
        sLog.d("PrecissionLocatingManagerCallback, onLocating(" + sec + ") 未實做");
    }

    /**
     * 停止定位(無論結果為何都會呼叫)
     *
     */
    public void onStopLocating() {
        // An immediate answer from a fresh stored fix calls onLocatingSuccess without this or
        // onStartLocating.
        sLog.d("PrecissionLocatingManagerCallback, onStopLocating 未實做");
    }

    /**
     * 定位成功
     *
     * @param currentLatLng 現在定位點
     */
    public void onLocatingSuccess(EZLatLng currentLatLng) {
        sLog.d("PrecissionLocatingManagerCallback, onLocatingSuccess(" + currentLatLng + ") 未實做");
    }

    /**
     * 定位失敗
     */
    public void onLocatingFailed() {
        sLog.d("PrecissionLocatingManagerCallback, onLocatingFailed 未實做");
    }

    /**
     * 定位中斷
     */
    public void onLocatingInterrupted() {
        sLog.d("PrecissionLocatingManagerCallback, onLocatingInterrupted 未實做");
    }
}
