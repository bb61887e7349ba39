/*
 * Runs timed location attempts and a background freshness watch over Android's GPS and network
 * providers, and reports through two callbacks. startLocating either answers at once from a stored
 * fresh fix or switches to LOCATING and starts a countdown. Each tick polls the current location,
 * accepts a GPS fix or a qualifying network fix, stores it and stops the timer; the timer's stop
 * handler then turns the success and interrupted flags into the final status and result callback.
 * Outside LOCATING, the provider listeners and the detector timer push fresh fixes to the
 * status-detector callback and move the status between PRECISE and IMPRECISE. onResume registers
 * the listeners and rebuilds the detector, and onPause removes both and interrupts any attempt.
 */
package tw.com.valnevel.apps.ewhere.precissionlocatingmanager;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.LocationUtils;

/**
 * 精確定位管理員
 * 確保拿到的地點一定是精確的
 *
 */
public class PrecissionLocatingManager implements BasePrecissionLocatingManager {
    /**
     * 預設定位時間間隔(秒)
     */
    public static final long DEFAULT_LOCATING_TIME_INTERVAL_SECONDS = 1L;
    /**
     * 預設定位時間限制(秒)
     */
    public static final long DEFAULT_LOCATING_TIME_SECONDS = 5L;
    /**
     * 預設定位有效時間間隔(毫秒)
     */
    public static final long DEFAULT_LOCATION_CHECK_PRECISE_INTERVAL = 10000L;

    protected static EZLog sLog = EZLog.newInstance(true);

    /**
     * 定位計時器
     */
    protected CountDownTimer mCountDownTimer;
    /**
     * 計時監聽器
     */
    protected CountDownTimer.Listener mCountDownTimerListener;
    /**
     * 定位時間限制
     */
    protected long mLocatingTimeSecond = DEFAULT_LOCATING_TIME_SECONDS;
    /**
     * 定位有效時間間隔值
     */
    protected long mLocationVaildTimeIntervalSecondMills = DEFAULT_LOCATION_CHECK_PRECISE_INTERVAL;
    /**
     * 目前狀態, 初始為不精確
     */
    protected PrecissionLocatingStatus mPrecissionLocatingStatus = PrecissionLocatingStatus.IMPRECISE;
    /**
     * 目前的context
     */
    protected Context mContext;
    /**
     * 是否定位成功
     */
    protected boolean mIsSuccess = false;
    /**
     * 目前是否主動停止定位中
     */
    protected boolean mIsInterrupted = false;
    /**
     * 最後一次定到的定位
     */
    protected Location mLastKnownLocation;
    /**
     * 精確定位管理員Callback
     */
    protected PrecissionLocatingManagerCallback mPrecissionLocatingManagerCallback;
    /**
     * 系統定位管理員
     */
    protected LocationManager mLocationManager;
    /**
     * 定位狀態偵測Timer
     */
    protected PositioningStatusDetectorTimer mPositioningStatusDetectorTimer;
    /**
     * Gps檢查計時器
     */
    protected CountDownTimer mGpsCheckTimer;
    /**
     * 定位偵測狀態Callback
     */
    protected PositioningStatusDetectorCallback mPositioningStatusDetectorCallback;

    /**
     * PrecissionLocatingManager
     *
     * @param context
     */
    public PrecissionLocatingManager(Context context) {
        mContext = context;
        // Provider listeners are attached to this manager only in onResume; every fix it returns
        // is judged by age against mLocationVaildTimeIntervalSecondMills.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCountDownTimer = new CountDownTimer();
        // The tick handler runs once per countdown step and passes sec straight to onLocating, so
        // the result callback must be set before startLocating is called.
        mCountDownTimerListener = new CountDownTimer.Listener() {
            @Override
            public void onChange(long sec) {
                sLog.d("into CurrentLocatingTest mCountDownTimerListener onChange(" + sec + ")");
                mPrecissionLocatingManagerCallback.onLocating((int) sec);
                //取得目前定位
                Location currentLocation = getPreciseCurrentLocation();
                // getPreciseCurrentLocation gives null when there is no fix or the fix is older
                // than the validity window, so a tick without a fresh fix changes nothing and the
                // countdown goes on.
                sLog.d("into onChange currentLocation = [" + currentLocation + "]");
                // A GPS fix is accepted outright; a network fix is accepted only when
                // isNetWorkLocationSend agrees, that is when the stored fix has gone stale and the
                // new one is newer than it.
                if (currentLocation != null) {
                    //是GPS定位
                    if ("gps".equals(currentLocation.getProvider())) {
                        //已定位成功
                        mIsSuccess = true;
                        //儲存最後定位點
                        setLastKnownLocation(currentLocation);
                        //停止定位
                        mCountDownTimer.stopoTimer();
                    } else if ("network".equals(currentLocation.getProvider())) {
                        if (isNetWorkLocationSend(currentLocation)) {
                            //已定位成功
                            mIsSuccess = true;
                            //儲存最後定位點
                            setLastKnownLocation(currentLocation);
                            //停止定位
                            mCountDownTimer.stopoTimer();
                        }
                    }
                }
            }

            @Override
            public void timeOut() {
                // Only logs; the attempt's outcome is decided in onStop from mIsSuccess and
                // mIsInterrupted.
                sLog.d("into CurrentLocatingTest mCountDownTimerListener timeOut");
            }

            // onStopLocating is reported first, then one of interrupted, success or failed;
            // mIsInterrupted is checked before mIsSuccess, so an interruption takes precedence.
            @Override
            public void onStop() {
                //回傳停止定位
                mPrecissionLocatingManagerCallback.onStopLocating();
                //是否是被強制停止
                if (mIsInterrupted) {
                    setStatus(PrecissionLocatingStatus.IMPRECISE);
                    mPrecissionLocatingManagerCallback.onLocatingInterrupted();
                } else {
                    if (mIsSuccess) {
                        // The success result converts the fix stored in onChange, which is the one
                        // that stopped the timer.
                        setStatus(PrecissionLocatingStatus.PRECISE);
                        //定位成功回傳
                        mPrecissionLocatingManagerCallback.onLocatingSuccess(coverLocationToEZLatLng(getLastKnownLocation()));
                    } else {
                        setStatus(PrecissionLocatingStatus.IMPRECISE);
                        //定位失敗回傳
                        mPrecissionLocatingManagerCallback.onLocatingFailed();
                    }
                }
            }
        };

        // The listener has to be attached before doLocating first calls startTimer, or ticks and
        // stops would go unhandled.
        mCountDownTimer.setListener(mCountDownTimerListener);
        //建立狀態偵測計時器
        createPositioningStatusDetectorTimer();
    }

    /**
     * 註冊系統定位監聽器
     */
    private void registerLocationManagerListener() {
        // Both providers deliver at most once per 1000 ms and after 1 m of movement; onPause
        // passes these same listener instances to removeUpdates.
        mLocationManager.requestLocationUpdates("gps", 1000, 1, mLocationGPSListener);
        mLocationManager.requestLocationUpdates("network", 1000, 1, mLocationNetWorkListener);
    }

    /**
     * 建立狀態偵測計時器
     */
    private void createPositioningStatusDetectorTimer() {
        mPositioningStatusDetectorTimer = new PositioningStatusDetectorTimer(mPositioningStatusDetectorTimerCallback);
    }

    /**
     * 狀態偵測timer callback
     */
    protected PositioningStatusDetectorTimer.PositioningStatusDetectorTimerCallback mPositioningStatusDetectorTimerCallback = new PositioningStatusDetectorTimer.PositioningStatusDetectorTimerCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onDetection() {
            // The periodic check is skipped while LOCATING, so background pushes never overlap a
            // timed attempt.
            if (getStatus() != PrecissionLocatingStatus.LOCATING) {
                Location location = getPreciseCurrentLocation();
                // Null means no fix or one older than the validity window; that branch demotes
                // PRECISE to IMPRECISE, leaves IMPRECISE as it is, and reports onLocationInvaild.
                if (location != null) {
                    // Same provider rule as the countdown: GPS fixes are sent directly, network
                    // fixes only when isNetWorkLocationSend returns true.
                    if ("gps".equals(location.getProvider())) {
                        //這是GPS的定位點
                        sendonLocationChangedCallback(location);
                    } else if ("network".equals(location.getProvider())) {
                        //這是NetWork的定位點, 需加入時間判斷, 避免拿回舊點
                        if (isNetWorkLocationSend(location)) {
                            //發射定位點
                            sendonLocationChangedCallback(location);
                        }
                    }
                } else {
                    //定位已失效
                    if (getStatus() == PrecissionLocatingStatus.PRECISE) {
                        //若本身狀態是精確定位, 變更目前狀態
                        mPrecissionLocatingStatus = PrecissionLocatingStatus.IMPRECISE;
                    }
                    if (mPositioningStatusDetectorCallback != null) {
                        //發射定位點失效
                        mPositioningStatusDetectorCallback.onLocationInvaild();
                    }
                }
            }
        }

        @Override
        public void onStop() {
        }
    };

    /**
     * Network定位監聽器
     */
    protected LocationListener mLocationNetWorkListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            sLog.d("into CurrentLocatingTest mLocationNetWorkListener onLocationChanged(" + location + ")");
            //檢查定位時間
            if (isLocationTimeVaild(location)) {
                //根據目前定位狀態, 達到不同效果
                if (getStatus() != PrecissionLocatingStatus.LOCATING) {
                    //本身不是定位中
                    //這是NetWork, 不能直接回傳, 需進行時間判斷
                    if (isNetWorkLocationSend(location)) {
                        //發送回傳
                        sendonLocationChangedCallback(location);
                    }
                }
            }
        }
    };

    /**
     * GPS定位監聽器
     */
    protected LocationListener mLocationGPSListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
            sLog.d("into CurrentLocatingTest mLocationGPSListener onLocationChanged(" + location + ")");
            //檢查定位時間
            if (isLocationTimeVaild(location)) {
                // GPS fixes skip the network comparison; during LOCATING they are ignored here and
                // picked up by the countdown's polling instead.
                if (getStatus() != PrecissionLocatingStatus.LOCATING) {
                    //本身不是定位中
                    //發送回傳
                    sendonLocationChangedCallback(location);
                }
            }
        }
    };

    /**
     * 設置定位狀態偵測Timer狀態偵測時間
     *
     * @param timeInterval
     */
    @Override
    public void setDetectionTimeIntervalSecondMills(long timeInterval) {
        if (mPositioningStatusDetectorTimer != null) {
            // Does nothing while paused, since onPause clears the detector, and
            // createPositioningStatusDetectorTimer passes no stored interval to the detector it
            // builds.
            mPositioningStatusDetectorTimer.setDetectionTimeIntervalSecondMills(timeInterval);
        }
    }

    /**
     * 設置精確定位管理員Callback
     *
     * @param precissionLocatingManagerCallback
     */
    public void setPrecissionLocatingManagerCallback(PrecissionLocatingManagerCallback precissionLocatingManagerCallback) {
        this.mPrecissionLocatingManagerCallback = precissionLocatingManagerCallback;
    }

    /**
     * 設置定位狀態之Callback
     *
     * @param positioningStatusDetectorCallback
     */
    public void setPositioningStatusDetectorCallback(PositioningStatusDetectorCallback positioningStatusDetectorCallback) {
        // Without this callback, sendonLocationChangedCallback still promotes the status but
        // neither stores the fix nor reports it.
        this.mPositioningStatusDetectorCallback = positioningStatusDetectorCallback;
    }

    @Override
    public boolean isGPSEnabled() {
        // Each of the three provider checks returns false when no context is held.
        if (mContext != null) {
            return LocationUtils.enableGPS(mContext);
        }
        return false;
    }

    @Override
    public boolean isWifiEnabled() {
        if (mContext != null) {
            return LocationUtils.enableWifiNetWork(mContext);
        }
        return false;
    }

    @Override
    public boolean isMobileEnabled() {
        if (mContext != null) {
            return LocationUtils.enableMobileNetWork(mContext);
        }
        return false;
    }

    @Override
    public void startLocating() {
        // Outcomes: PRECISE with a fresh stored fix answers at once, PRECISE with a stale or
        // missing fix starts a new attempt, IMPRECISE starts one, and LOCATING does nothing.
        if (getStatus() == PrecissionLocatingStatus.PRECISE) {
            Location lastLocation = getLastKnownLocation();
            if (lastLocation != null) {
                // This immediate answer sends onLocatingSuccess alone, without onStartLocating,
                // onStopLocating or a countdown.
                if (isLocationTimeVaild(lastLocation)) {
                    //回傳定位點
                    mPrecissionLocatingManagerCallback.onLocatingSuccess(coverLocationToEZLatLng(lastLocation));
                } else {
                    setStatus(PrecissionLocatingStatus.IMPRECISE);
                    doLocating();
                }
            } else {
                //目前是不精確點
                setStatus(PrecissionLocatingStatus.IMPRECISE);
                //直接回傳fail
                mPrecissionLocatingManagerCallback.onLocatingFailed();
                // Here the caller first receives onLocatingFailed, then onStartLocating and,
                // later, a second result from the new attempt.
                doLocating();
            }
        } else if (getStatus() == PrecissionLocatingStatus.IMPRECISE) {
            doLocating();
        }
    }

    /**
     * 開始定位
     */
    private void doLocating() {
        // Guards against re-entry so that a second countdown is never started over a running one.
        if (getStatus() == PrecissionLocatingStatus.LOCATING) {
            //定位中不理他
            return;
        }
        //變更狀態為定位中
        setStatus(PrecissionLocatingStatus.LOCATING);
        //設置部分定位參數
        initLocatingParameter();
        //回傳開始定位
        mPrecissionLocatingManagerCallback.onStartLocating();
        // The limit is cast to int; with the default of 5 the countdown runs for 5 seconds,
        // calling onChange on each step.
        mCountDownTimer.startTimer((int) getLocatingTimeLimitSeconds());
    }

    private void initLocatingParameter() {
        // Both flags are cleared at every attempt so that an earlier success or interruption
        // cannot decide this attempt's onStop.
        mIsSuccess = false;
        mIsInterrupted = false;
    }

    @Override
    public void InterrupteLocating() {
        // Only acts during an attempt; the flag is set before the timer is stopped so onStop
        // already sees it and takes the interrupted branch.
        if (mCountDownTimer != null && getStatus() == PrecissionLocatingStatus.LOCATING) {
            mIsInterrupted = true;
            mCountDownTimer.stopoTimer();
        }
    }

    @Override
    public void setLocatingTimeLimitSeconds(long timeLimitSeconds) {
        // No range check; the value is read by the next doLocating and does not change a countdown
        // already running.
        mLocatingTimeSecond = timeLimitSeconds;
    }

    @Override
    public long getLocatingTimeLimitSeconds() {
        return mLocatingTimeSecond;
    }

    @Override
    public EZLatLng getPreciseCurrentEZLatLng() {
        EZLatLng currentPoint = null;
        Location currentLocation = getPreciseCurrentLocation();
        if (currentLocation != null) {
            currentPoint = coverLocationToEZLatLng(currentLocation);
        }
        return currentPoint;
    }

    /**
     * 取得目前定位資訊
     *
     * @return
     */
    private Location getPreciseCurrentLocation() {
        //取得目前定位資訊
        Location currentLocation = LocationUtils.getCurrentLocation(mLocationManager);
        // A fix outside the validity window is discarded here, so every caller of this method sees
        // only fresh fixes or null.
        if (currentLocation != null) {
            //若找不到就直接回傳null
            //檢查定位有效性
            if (!isLocationTimeVaild(currentLocation)) {
                currentLocation = null;
            }
        }
        return currentLocation;
    }

    @Override
    public void setLocationVaildTimeIntervalSecondMills(long timeVaildInterval) {
        // Takes effect at once for every age check, including the staleness test that gates
        // network fixes.
        this.mLocationVaildTimeIntervalSecondMills = timeVaildInterval;
    }

    @Override
    public long getLocationVaildTimeIntervalSecondMills() {
        return mLocationVaildTimeIntervalSecondMills;
    }

    /**
     * 取得精準定位使否在有效期間內(現在時間, 定位時間 <= secondMills)
     *
     * @param location
     * @return
     */
    private boolean isLocationTimeVaild(Location location) {
        // Example with the default window of 10000 ms: a fix 7000 ms old is valid, one 12000 ms
        // old is not; a null location is invalid, and a fix timestamped after the current clock
        // gives a negative difference and counts as valid.
        if (location != null) {
            long locationTime = location.getTime();  //取得定位點時間, 毫秒
            long systemTime = System.currentTimeMillis();  //現在時間, 毫秒
            long timeleft = systemTime - locationTime;  //時間差
            if (timeleft <= mLocationVaildTimeIntervalSecondMills) {
                //現在時間, 定位時間小於時間限制
                return true;
            }
        }
        return false;
    }


    @Override
    public void setStatus(PrecissionLocatingStatus precissionLocatingStatus) {
        // Only assigns the field and triggers nothing, so the direct writes to
        // mPrecissionLocatingStatus elsewhere behave the same.
        if (mPrecissionLocatingStatus != precissionLocatingStatus) {
            //狀態有改變
            mPrecissionLocatingStatus = precissionLocatingStatus;
        }
    }

    @Override
    public PrecissionLocatingStatus getStatus() {
        return mPrecissionLocatingStatus;
    }

    @Override
    public void onPause() {
        // The detector is stopped and discarded rather than paused, and onResume builds a new one.
        if (mPositioningStatusDetectorTimer != null) {
            if (mPositioningStatusDetectorTimer.isThreadRunning()) {
                mPositioningStatusDetectorTimer.stopThread();
            }
            mPositioningStatusDetectorTimer = null;
        }
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationGPSListener);
            mLocationManager.removeUpdates(mLocationNetWorkListener);
        }
        // Interrupting last makes a running attempt end as IMPRECISE with onLocatingInterrupted.
        InterrupteLocating();
    }

    @Override
    public void onResume() {
        sLog.d("into PrecissionLocatingManager onResume()");
        // Provider updates arrive only after this registration, so onResume must run before the
        // listeners can push any fix.
        registerLocationManagerListener();
        if (mPositioningStatusDetectorTimer == null) {
            createPositioningStatusDetectorTimer();
        }
    }

    @Override
    public void onDestroy() {

    }


    /**
     * 使否有無Callback
     *
     * @return
     */
    private boolean isPrecissionLocatingManagerCallbackEmpty() {
        return mPrecissionLocatingManagerCallback == null;
    }

    /**
     * 設置最後定到的點
     *
     * @param lastKnownLocation
     */
    private void setLastKnownLocation(Location lastKnownLocation) {
        this.mLastKnownLocation = lastKnownLocation;
    }

    /**
     * 取得最後定到的點
     *
     * @return
     */
    private Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    /**
     * location型別轉EZLatLng型別
     *
     * @param location
     * @return
     */
    private EZLatLng coverLocationToEZLatLng(Location location) {
        EZLatLng currentPoint = null;
        if (location != null) {
            // Android fixes are WGS84 latitude and longitude, tagged as such; a null location
            // converts to null.
            currentPoint = new EZLatLng(location.getLatitude(), location.getLongitude(), EZLatLng.Type.WGS84);
        }
        return currentPoint;
    }

    /**
     * 網路定位點否須發送
     *
     * @return
     */
    private boolean isNetWorkLocationSend(Location currentLocation) {
        // Example with a 10000 ms window: if the stored fix is 4000 ms old it is still valid and
        // the network fix is refused; if it is 12000 ms old, a network fix timestamped after it is
        // sent; with no stored fix any non-null network fix is sent.
        boolean isSend = false;
        //location時間是否合理
        if (currentLocation != null && !isLocationTimeVaild(getLastKnownLocation())) {
            //與最後定位點的時間比較
            if (getLastKnownLocation() != null) {
                if (currentLocation.getTime() > getLastKnownLocation().getTime()) {
                    //發送
                    isSend = true;
                }
            } else {
                //沒有最後定位點
                //發送
                isSend = true;
            }
        }
        return isSend;
    }

    /**
     * 發射定位點Callback
     *
     * @param location
     */
    private void sendonLocationChangedCallback(Location location) {
        //若現在狀態是非精準定位, 則變更狀態
        if (getStatus() == PrecissionLocatingStatus.IMPRECISE) {
            // Only IMPRECISE is promoted; callers never reach this during LOCATING, so an
            // attempt's status is left to onStop.
            mPrecissionLocatingStatus = PrecissionLocatingStatus.PRECISE;
        }
        //回傳定位點Callback
        if (mPositioningStatusDetectorCallback != null) {
            //儲存最後定位點
            setLastKnownLocation(location);
            // The fix is stored as the last known location only in this branch, that is only when
            // a status-detector callback is set.
            mPositioningStatusDetectorCallback.onLocationChanged(coverLocationToEZLatLng(location));
        }
    }
}
