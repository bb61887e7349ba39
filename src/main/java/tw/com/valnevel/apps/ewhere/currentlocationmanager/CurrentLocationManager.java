/*
 * Wraps a PrecissionLocatingManager for one Activity: it passes locating calls through to it and
 * turns its events into UI effects, namely the current-location icon, a locating status bar, and
 * GPS, network and relocating overlay views. Each event from the wrapped manager first redraws the
 * icon from getStatus(), then is handed on the UI thread to the listener objects the host sets, if
 * any. The Builder must be given the Activity and the icon view, because build() uses both to open
 * preferences, wire up the wrapped manager and draw the first icon. Silent mode stops the
 * automatic dialogs and status bar, and the last location is kept in the default shared
 * preferences.
 */
package tw.com.valnevel.apps.ewhere.currentlocationmanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.BasePrecissionLocatingManager;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PositioningStatusDetectorCallback;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingManager;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingManagerCallback;
import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;
import tw.com.valnevel.apps.ewhere.service.BaseEWhereService;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class CurrentLocationManager implements BasePrecissionLocatingManager {
    /**
     * Debug logger shared by all instances; each event handler below logs here before it acts.
     */
    protected static EZLog sLog = EZLog.newInstance(true);
    /**
     * Default for mLocatingBarShowLimitCount: with 4, the status bar may appear for locating
     * counts up to 4 but not for 5 or later.
     */
    public static final int DEFAULT_LOCATINGBAR_SHOW_LIMITCOUNT = 4;
    private Activity mActivity;
    private PrecissionLocatingManager mPrecissionLocatingManager;
    private CurrentLocationManagerCallback mUICurrentLocationManagerCallback;
    private UIPositioningStatusDetectorCallback mUIPositioningStatusDetectorCallback;
    private ChangeIconView mCurrentLocationIconView;
    private View mGPSDialogView, mNetWorkDialogView, mLocatingStatusBarView,
            mRelocatingDialogView;
    /**
     * Highest onLocating count that still shows the status bar; the bound is inclusive, see
     * checkIsShowLocatingStatusBar.
     */
    private int mLocatingBarShowLimitCount = DEFAULT_LOCATINGBAR_SHOW_LIMITCOUNT;
    /**
     * When true, checkGpsStatus, checkNetWorkStatus and onLocating leave their overlays hidden;
     * change it through setIsSlientMode so that overlays already showing are dismissed too.
     */
    private boolean mIsSlientMode = false;
    private SharedPreferences mSharePreferences;

    /**
     * 只能透過 Builder 建立
     */
    private CurrentLocationManager() {
    }

    /**
     * Receives events from the wrapped manager. Each handler redraws the icon on the calling
     * thread, then posts the matching listener call to the UI thread only when a listener is set.
     * As a field initializer it already exists when build() passes it to the wrapped manager.
     */
    private PrecissionLocatingManagerCallback mPrecissionLocatingManagerCallback = new PrecissionLocatingManagerCallback() {
        @Override
        public void onStartLocating() {
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onStartLocating");
            // The icon is redrawn from the wrapped manager's current status, not from the event
            // itself.
            changeCurrentLocationButtonIcon(getStatus());
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUICurrentLocationManagerCallback.onStartLocating();
                    }
                });
            }
        }

        @Override
        public void onLocating(final int count) {
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onLocating(" + count + ")");
            // Example with limit 4: counts 1 to 4 call showLocatingStatusBar, whose own visibility
            // check stops repeat notices; from count 5 on it is skipped, but the bar is not hidden
            // here.
            if (!isSlientMode() && checkIsShowLocatingStatusBar(count)) {
                showLocatingStatusBar();
            }
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUICurrentLocationManagerCallback.onLocating(count);
                    }
                });
            }
        }

        @Override
        public void onStopLocating() {
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onStopLocating");
            // dismissLocatingStatusBar has no visibility guard, so the listener hears of the hide
            // even if the bar never showed.
            dismissLocatingStatusBar();
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUICurrentLocationManagerCallback.onStopLocating();
                    }
                });
            }
        }

        @Override
        public void onLocatingSuccess(final EZLatLng currentLatLng) {
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onLocatingSuccess(" + currentLatLng + ")");
            changeCurrentLocationButtonIcon(getStatus());
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUICurrentLocationManagerCallback.onLocatingSuccess(currentLatLng);
                    }
                });
            }
        }

        @Override
        public void onLocatingFailed() {
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onLocatingFailed");
            changeCurrentLocationButtonIcon(getStatus());
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUICurrentLocationManagerCallback.onLocatingFailed();
                    }
                });
            }
        }

        @Override
        public void onLocatingInterrupted() {
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onLocatingInterrupted");
            changeCurrentLocationButtonIcon(getStatus());
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUICurrentLocationManagerCallback.onLocatingInterrupted();
                    }
                });
            }
        }
    };

    /**
     * The visibility change is posted to the UI thread, so when called from another thread it
     * lands later; callers notify the listener right after posting, which may be before the view
     * has changed.
     */
    private void dismissView(final View view) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    private void showView(final View view) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * View.isShown is true only when this view and all its ancestors are visible, so a VISIBLE
     * view under a hidden parent counts as not shown. The view must have been set, or this throws
     * NullPointerException.
     */
    private boolean isShow(View view) {
        return view.isShown();
    }

    public void setCurrentLocationManagerCallback(CurrentLocationManagerCallback currentLocationManagerCallback) {
        mUICurrentLocationManagerCallback = currentLocationManagerCallback;
    }

    public void setUIPositioningStatusDetectorCallback(UIPositioningStatusDetectorCallback uiPositioningStatusDetectorCallback){
        mUIPositioningStatusDetectorCallback = uiPositioningStatusDetectorCallback;
    }

    public void setLocatingBarShowLimitCount(int limitCount) {
        mLocatingBarShowLimitCount = limitCount;
    }

    public int getLocatingBarShowLimitCount() {
        return mLocatingBarShowLimitCount;
    }

    /**
     * Returns false when GPS is off. It redraws the icon and, unless silent, shows the GPS dialog
     * once per off period: the service flag records that the dialog was shown and is cleared as
     * soon as GPS is seen on again, so the next outage shows it again.
     */
    public boolean checkGpsStatus(EWhereService mService) {
        boolean status = true;
        if (!isGPSEnabled()) {
            if (!isSlientMode() && !mService.isGpsDialogNoticed()) {
                showGpsInvaildDialog();
                mService.setIsGpsDialogNoticed(true);
            }
            changeCurrentLocationButtonIcon(getStatus());
            status = false;
        } else {
            if (mService.isGpsDialogNoticed()) {
                mService.setIsGpsDialogNoticed(false);
            }
        }
        return status;
    }

    /**
     * Returns true only when both Wi-Fi and mobile data report enabled; otherwise it redraws the
     * icon and, unless silent, shows the network dialog. There is no once-only flag here, so only
     * the dialog's own visibility check stops repeats.
     */
    public boolean checkNetWorkStatus() {
        boolean status;
        if (!isWifiEnabled() || !isMobileEnabled()) {
            if(!isSlientMode()) {
                showNetWorkInvaildDialog();
            }
            changeCurrentLocationButtonIcon(getStatus());
            status = false;
        } else {
            status = true;
        }
        return status;
    }

    public void setGpsDialogView(View view) {
        mGPSDialogView = view;
    }

    public void setNetWorkDialogView(View view) {
        mNetWorkDialogView = view;
    }

    public void setLocatingStatusBarView(View view) {
        mLocatingStatusBarView = view;
    }

    public void setReLocatingDialogView(View view) {
        mRelocatingDialogView = view;
    }

    public View getGpsDialogView() {
        return mGPSDialogView;
    }

    public View getNetWorkDialogView() {
        return mNetWorkDialogView;
    }

    public View getLocatingStatusBarView() {
        return mLocatingStatusBarView;
    }

    public View getRelocatingDialogView() {
        return mRelocatingDialogView;
    }

    public ChangeIconView getCurrentLocationChangeIconView() {
        return mCurrentLocationIconView;
    }

    /**
     * Each show and dismiss pair notifies the listener only when isShow says the visibility really
     * flips, and the listener runs on the calling thread, not through runOnUiThread.
     */
    public void showGpsInvaildDialog() {
        if (!isShow(mGPSDialogView)) {
            showView(mGPSDialogView);
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mUICurrentLocationManagerCallback.onGPSDialogChanged(true, mGPSDialogView);
            }
        }
    }

    public void dismissGpsInvaildDialog() {
        if (isShow(mGPSDialogView)) {
            dismissView(mGPSDialogView);
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mUICurrentLocationManagerCallback.onGPSDialogChanged(false, mGPSDialogView);
            }
        }
    }

    public void showNetWorkInvaildDialog() {
        if (!isShow(mNetWorkDialogView)) {
            showView(mNetWorkDialogView);
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mUICurrentLocationManagerCallback.onNetWorkDialogChanged(true, mNetWorkDialogView);
            }
        }
    }

    public void dismissNetWorkInvaildDialog() {
        if (isShow(mNetWorkDialogView)) {
            dismissView(mNetWorkDialogView);
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mUICurrentLocationManagerCallback.onNetWorkDialogChanged(false, mNetWorkDialogView);
            }
        }
    }

    public void showLocatingStatusBar() {
        if (!isShow(mLocatingStatusBarView)) {
            showView(mLocatingStatusBarView);
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mUICurrentLocationManagerCallback.onLocatingStatusBarChanged(true, mLocatingStatusBarView);
            }
        }
    }

    /**
     * Unlike the other dismiss methods this one has no isShow check, so it always posts GONE and
     * always notifies the listener with false.
     */
    public void dismissLocatingStatusBar() {
        dismissView(mLocatingStatusBarView);
        if (!isCurrentLocationManagerCallbackEmpty()) {
            mUICurrentLocationManagerCallback.onLocatingStatusBarChanged(false, mLocatingStatusBarView);
        }
    }

    public void showRelocatingDialog() {
        if (!isShow(mRelocatingDialogView)) {
            showView(mRelocatingDialogView);
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mUICurrentLocationManagerCallback.onReloadDialogChanged(true, mRelocatingDialogView);
            }
        }
    }

    public void dismissReLocatingDialog() {
        if (isShow(mRelocatingDialogView)) {
            dismissView(mRelocatingDialogView);
            if (!isCurrentLocationManagerCallbackEmpty()) {
                mUICurrentLocationManagerCallback.onReloadDialogChanged(false, mRelocatingDialogView);
            }
        }
    }

    /**
     * Needs the icon view from the Builder; changeView and the listener run on the calling thread,
     * which for event handlers is whatever thread the wrapped manager uses.
     */
    private void changeCurrentLocationButtonIcon(PrecissionLocatingStatus status) {
        mCurrentLocationIconView.changeView(status);
        if (!isCurrentLocationManagerCallbackEmpty()) {
            mUICurrentLocationManagerCallback.onCurrentLocationButtonChanged(status, mCurrentLocationIconView);
        }
    }

    private boolean checkIsShowLocatingStatusBar(int count) {
        boolean status;
        // The bound is inclusive: with limit 4, count 4 gives true and count 5 gives false; zero
        // and negative counts also give true.
        if (count <= mLocatingBarShowLimitCount) {
            status = true;
        } else {
            status = false;
        }
        return status;
    }

    /**
     * The BasePrecissionLocatingManager methods below pass straight through to the wrapped manager
     * that build() creates; only InterrupteLocating adds a step.
     */
    @Override
    public boolean isGPSEnabled() {
        return mPrecissionLocatingManager.isGPSEnabled();
    }

    @Override
    public boolean isWifiEnabled() {
        return mPrecissionLocatingManager.isWifiEnabled();
    }

    @Override
    public boolean isMobileEnabled() {
        return mPrecissionLocatingManager.isMobileEnabled();
    }

    @Override
    public void startLocating() {
        mPrecissionLocatingManager.startLocating();
    }

    @Override
    public void InterrupteLocating() {
        // The status bar is hidden here directly, not left to the onStopLocating handler.
        dismissLocatingStatusBar();
        mPrecissionLocatingManager.InterrupteLocating();
    }

    @Override
    public void setLocatingTimeLimitSeconds(long timeLimitSeconds) {
        mPrecissionLocatingManager.setLocatingTimeLimitSeconds(timeLimitSeconds);
    }

    @Override
    public long getLocatingTimeLimitSeconds() {
        return mPrecissionLocatingManager.getLocatingTimeLimitSeconds();
    }

    @Override
    public void setDetectionTimeIntervalSecondMills(long timeInterval){
        mPrecissionLocatingManager.setDetectionTimeIntervalSecondMills(timeInterval);
    }

    @Override
    public void setLocationVaildTimeIntervalSecondMills(long timeVaildInterval) {
        mPrecissionLocatingManager.setLocationVaildTimeIntervalSecondMills(timeVaildInterval);
    }

    @Override
    public long getLocationVaildTimeIntervalSecondMills() {
        return mPrecissionLocatingManager.getLocationVaildTimeIntervalSecondMills();
    }

    @Override
    public EZLatLng getPreciseCurrentEZLatLng() {
        return mPrecissionLocatingManager.getPreciseCurrentEZLatLng();
    }

    @Override
    public void setStatus(PrecissionLocatingStatus precissionLocatingStatus) {
        mPrecissionLocatingManager.setStatus(precissionLocatingStatus);
    }

    @Override
    public PrecissionLocatingStatus getStatus() {
        return mPrecissionLocatingManager.getStatus();
    }

    @Override
    public void onPause() {
        mPrecissionLocatingManager.onPause();
    }

    @Override
    public void onResume() {
        mPrecissionLocatingManager.onResume();
    }

    @Override
    public void onDestroy() {
        mPrecissionLocatingManager.onDestroy();
    }

    /**
     * Entering silent mode dismisses all four overlays; leaving it shows nothing again, so
     * overlays come back only on the next check or locating event.
     */
    public void setIsSlientMode(boolean isSlientMode) {
        mIsSlientMode = isSlientMode;
        if (mIsSlientMode) {
            dismissLocatingStatusBar();
            dismissGpsInvaildDialog();
            dismissNetWorkInvaildDialog();
            dismissReLocatingDialog();
        }
    }

    public boolean isSlientMode() {
        return mIsSlientMode;
    }

    private boolean isCurrentLocationManagerCallbackEmpty() {
        return mUICurrentLocationManagerCallback == null;
    }

    /**
     * Reads the country of the configuration's primary locale, used for the ISO lookup in
     * getLatestKnownLocation; the result follows the device language settings, not the device's
     * position.
     */
    private String getSystemCountryCode(Context context) {
        Resources resources = context.getResources();
        Locale locale = resources.getConfiguration().locale;
        String result = locale.getCountry();
        return result;
    }

    /**
     * Wires both callback fields into a new wrapped manager; they are field initializers, so they
     * are already set when build() calls this.
     */
    private void initPrecissionLocatingManager(Context context) {
        mPrecissionLocatingManager = new PrecissionLocatingManager(context);
        mPrecissionLocatingManager.setPrecissionLocatingManagerCallback(mPrecissionLocatingManagerCallback);
        mPrecissionLocatingManager.setPositioningStatusDetectorCallback(mPositioningStatusDetectorCallback);
    }

    /**
     * Does nothing when no Activity is held; otherwise it uses the application context.
     */
    public void changeToSystemSetting(){
        if(mActivity != null) {
            ToolUtils.showSystemSettings(mActivity.getApplicationContext());
        }
    }

    /**
     * Stores both coordinates as decimal strings under lastLat and lastLng using commit, which
     * writes synchronously; null input is only logged, and the earlier values stay.
     */
    public void saveLocation(EZLatLng latLng){
        if (latLng == null) {
            sLog.d("location is null");
        } else {
            mSharePreferences.edit()
                    .putString("lastLat", String.valueOf(latLng.lat))
                    .putString("lastLng", String.valueOf(latLng.lng)).commit();
        }
    }

    /**
     * Finds a starting position in this order: the saved lastLat and lastLng, then the country
     * matching the system locale, then Constants.DEFAULT_COUNTRY. Returns null when nothing is
     * saved and either baseService is null or neither country is found.
     */
    public EZLatLng getLatestKnownLocation(BaseEWhereService baseService) {
        EZLatLng initLatLng = null;
        String latString, lngString;
        latString = "";
        lngString = "";
        if (mSharePreferences != null) {
            latString = mSharePreferences.getString("lastLat", "");
            lngString = mSharePreferences.getString("lastLng", "");
        }
        // Both strings must be non-empty; values written by saveLocation parse back with
        // Double.parseDouble, while a malformed one would throw NumberFormatException.
        if (latString.length() > 0 && lngString.length() > 0) {
            // 使用上次使用的經緯度進行初始化
            initLatLng = new EZLatLng(Double.parseDouble(latString), Double.parseDouble(lngString), EZLatLng.Type.WGS84);
        } else if (baseService != null) {
            // 沒有上次存的經緯度，需要用國家經緯度進行初始化
            JSONObject countryJObj = baseService.getDBStoreManager().getEWhereStore().getCountryByISO(getSystemCountryCode(mActivity.getApplicationContext()));

            // 找不到系統國家時改用預設國家
            if (countryJObj == null) {
                countryJObj = baseService.getDBStoreManager().getEWhereStore().getCountryByISO(Constants.DEFAULT_COUNTRY);
            }
            if (countryJObj != null) {
                // optDouble gives NaN for a missing or non-numeric field, so a country row without
                // coordinates yields a NaN position rather than null.
                initLatLng = new EZLatLng(countryJObj.optDouble("lat"), countryJObj.optDouble("lng"), EZLatLng.Type.WGS84);
            }
        }
        return initLatLng;
    }

    /**
     * Collects the Activity and the icon view. setActivity is required because build() calls
     * methods on the Activity, and the icon view is required because build() draws the first icon.
     */
    public static class Builder {
        private Activity mActivity;
        private ChangeIconView mCurrentLocationIconView;

        public Builder setActivity(Activity activity) {
            mActivity = activity;
            return this;
        }

        public Builder setCurrentLocationChangeIconView(ChangeIconView currentLocationChangeIconView) {
            mCurrentLocationIconView = currentLocationChangeIconView;
            return this;
        }

        public CurrentLocationManager build() {
            CurrentLocationManager currentLocationManager = new CurrentLocationManager();
            currentLocationManager.mActivity = this.mActivity;
            // Order matters: the Activity, preferences and icon view are set before the wrapped
            // manager is made, and that manager must exist before the final getStatus call draws
            // the first icon.
            currentLocationManager.mSharePreferences = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
            currentLocationManager.mCurrentLocationIconView = mCurrentLocationIconView;
            currentLocationManager.initPrecissionLocatingManager(mActivity.getApplicationContext());
            currentLocationManager.changeCurrentLocationButtonIcon(currentLocationManager.getStatus());
            return currentLocationManager;
        }
    }

    /**
     * Receives position-change and invalid-position events from the wrapped manager; like the
     * locating handler, it redraws the icon first and posts to
     * mUIPositioningStatusDetectorCallback on the UI thread only if one is set.
     */
    private PositioningStatusDetectorCallback mPositioningStatusDetectorCallback = new PositioningStatusDetectorCallback(){
        @Override
        public void onLocationChanged(final EZLatLng currentLatLng){
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onLocationChanged("+currentLatLng+")");
            changeCurrentLocationButtonIcon(getStatus());
            if(mUIPositioningStatusDetectorCallback != null){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUIPositioningStatusDetectorCallback.onLocationChanged(currentLatLng);
                    }
                });
            }
        }

        @Override
        public void onLocationInvaild() {
            sLog.d("into CurrentLocatingTest PrecissionLocatingManager onLocationInvaild()");
            changeCurrentLocationButtonIcon(getStatus());
            if(mUIPositioningStatusDetectorCallback != null){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mUIPositioningStatusDetectorCallback.onLocationInvaild();
                    }
                });
            }
        }
    };
}
