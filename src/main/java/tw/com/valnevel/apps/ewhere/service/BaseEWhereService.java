/*
 * Provides an abstract started service that routes incoming intents to subclass hooks. Its init
 * first checks that the package named by Constants.PACKAGENAME_EZSERVICE is installed at the
 * required version. It then builds the location, sync, database, web API, state machine,
 * find-my-car and notification managers, registers EPNS push resources, and adds an account
 * listener and a connectivity receiver. onStartCommand dispatches by intent action, mostly onto
 * new worker threads. The current togo is kept in shared preferences as a JSON string with
 * separate removed and dirty flags. logoutHandler optionally unregisters EPNS, then wipes
 * notifications, the store, preferences and the account.
 */
package tw.com.valnevel.apps.ewhere.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.findmycarmanager.FindMyCarManager;
import tw.com.valnevel.apps.ewhere.service.core.BaseControlService;
import tw.com.valnevel.apps.ewhere.service.dbmanager.DBStoreManager;
import tw.com.valnevel.apps.ewhere.service.webapimanager.WebAPIManager;
import tw.com.valnevel.apps.ewhere.thirdpartynavimanager.ThirdPartyNaviManager;
import tw.com.valnevel.apps.ewhere.util.MyLocation;
import tw.com.valnevel.apps.ewhere.util.NotifcationGroupManager;
import tw.com.valnevel.apps.ewhere.util.SyncManager;
import tw.com.valnevel.apps.signup.SignUpMessageImple;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.statemachine.StateMachine;
import tw.com.valnevel.contentprovider.epns.EZEpnsPushStore;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.oauth2.ValnevelOauth2Listener;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public abstract class BaseEWhereService extends BaseControlService {

    /**
     * Shared by every instance and by the inner receiver and listener classes. It is created in
     * the static block after global debug has been switched off.
     */
    private static EZLog sLog;

    static {
        EZLog.setGlobalDebug(false);
        sLog = EZLog.newInstance(true);
    }

    /**
     * Names of the intent extras that onStartCmd reads for the event and the message passed to the
     * message hooks.
     */
    protected static final String KEY_EVENT = "event";
    protected static final String KEY_MESSAGE = "message";
    /**
     * Extra that onStartCmd checks. A non-empty value sends the intent to onNotification.
     */
    protected static final String KEY_NOTIFICATION_DATA = "notificationData";
    protected static final String KEY_NOTIFY_STATUS = "notifyStatus";
    
    /**
     * Preference key holding the whole togo JSON as a string. It is written by setTogo and read by
     * getRawTogo.
     */
    protected static final String KEY_TOGO = "togo";
    
    /**
     * Set true by createTogo and deleteTogo. It is reset to false when a pushed togo is stored or
     * the togo is cleared.
     */
    protected static final String KEY_TOGO_IS_DIRTY = "togoIsDirty";
    
    /**
     * When true, getTogo reports no togo even though getRawTogo may still return the stored JSON.
     */
    protected static final String KEY_TOGO_IS_REMOVED = "togoIsRemoved";
	
    /**
     * Stays null until getThirdPartyNaviManager is first called.
     */
    protected ThirdPartyNaviManager mThirdPartyNaviManager;

    protected StateMachine mStateMachine;

    protected FindMyCarManager mFindMyCarManager;

    /**
     * Both notification groups are cancelled together by cancelReceivedPlaceNotification.
     */
    protected NotifcationGroupManager mReceivedPlaceNotificationManager;

    protected NotifcationGroupManager mMyCarNotificationManager;

    protected DBStoreManager mDBStoreManager;

    protected WebAPIManager mWebAPIManager;

    protected MyLocation mMyLocation;

    protected SyncManager mSyncManager;

    /**
     * Null whenever no receiver is registered. registerNewworkReceiver and
     * unregisterNewworkReceiver keep this rule so that the receiver is never unregistered twice.
     */
    protected NetworkChangedReceiver mNetworkChangedReceiver;

    protected RefreshTokenListener mRefreshTokenListener;

    /**
     * Passed to the StateMachine built in init. State changes currently cause no action here.
     */
    private StateMachine.Callback mStateMachineCallback = new StateMachine.Callback() {
        @Override
        public void onStateChanged(final tw.com.valnevel.apps.signupprogram.statemachine.State state) {

        }
    };

    /**
     * Fires on every account change. If none of the accounts has the expected type, logout is
     * handed to ServiceQueue instead of running inside the callback. An empty array, or an array
     * holding only accounts of other types, triggers logoutHandler(false), which skips EPNS
     * unregistration.
     */
    private OnAccountsUpdateListener mOnAccountsUpdateListener = new OnAccountsUpdateListener() {

        @Override
        public void onAccountsUpdated(final Account[] accounts) {
            boolean accountActive = false;
            for (final Account account : accounts) {
                if ("com.eleadrive".equals(account.type)) {
                    accountActive = true;
                    break;
                }
            }

            if (!accountActive) {
                ServiceQueue.getInstance().putOnStartCommand(new Runnable() {
                    @Override
                    public void run() {
                        logoutHandler(false);
                    }
                });
            }
        }
    };

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(final Intent arg0) {
        return null;
    }

    /**
     * Runs super.init() first; mApplicationContext and mSharedPreferences, used below, come from
     * BaseControlService. If the required package is missing, stopSelf is called and every manager
     * field stays null, so the getters in this class return null.
     */
    @Override
    public void init ()
    {
        super.init();
        if (!ToolUtils.isInsatlledApp(this, Constants.PACKAGENAME_EZSERVICE,Constants.VERSIONCODE_EZSERVICE))
        {
            stopSelf();
            sLog.e("onCreate, E-Where not yet install eLeadrive!! stop service");
        }
        else {
            // Must be created before the WebAPIManager, which receives it to read and store
            // tokens.
            mRefreshTokenListener = new RefreshTokenListener();
            mMyLocation = new MyLocation(mApplicationContext);
            mSyncManager = new SyncManager();
            mDBStoreManager = new DBStoreManager(mApplicationContext);
            mWebAPIManager = new WebAPIManager(mApplicationContext, mRefreshTokenListener);
            mStateMachine = new StateMachine(mStateMachineCallback);
            // Uses the web API object from mWebAPIManager, so this line has to follow the
            // WebAPIManager construction.
            SignUpLoginManager.getInstance().initialize(mApplicationContext, mWebAPIManager.getEleaDriveWebAPI(), new SignUpMessageImple());

            mFindMyCarManager = new FindMyCarManager(mSharedPreferences);

            // Re-registers the push resource paths with the EPNS store on every successful init.
            addResource(getDBStoreManager().getEZEpnsPushStore(), mApplicationContext);

            mReceivedPlaceNotificationManager = new NotifcationGroupManager(this, "ReceivedPlace", 1);
            mMyCarNotificationManager = new NotifcationGroupManager(this, "MyCar", 1);

            // Both of these registrations are undone in onDestroy.
            addOnAccountsUpdatedListener();
            registerNewworkReceiver();
        }

    }

    public long getCurrentUserSid() {
        return ValnevelAccountForPhone.getLoginUserId(getApplicationContext());
    }

    public String getCurrentUserPhone() {
        return ValnevelAccountForPhone.getUserData(mApplicationContext, "login_user_phone");
    }

    /**
     * Sends an "epns/restart" command through requestELeadrive.
     */
    public void requestRestartEpnsPush() {
        JSONObject data = new JSONObject();
        try {
            data.put("command", "epns/restart");
            requestELeadrive(data);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as requestRestartEpnsPush, but sends the "epns/no_connected_restart" command.
     */
    public void requestRestartEpnsPushWhenNoConnected() {
        JSONObject data = new JSONObject();
        try {
            data.put("command", "epns/no_connected_restart");
            requestELeadrive(data);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the service class named by Constants.CLASSNAME_EZSERVICE with the JSON command in
     * "json_data". It also passes a PendingIntent under "requestLogin" that, when sent, starts
     * EWhereService with the CURRENT_ACCOUNT_RESPONSE action. A random request code keeps each
     * call's PendingIntent distinct, so FLAG_UPDATE_CURRENT does not overwrite an earlier pending
     * request with the same action.
     */
    private void requestELeadrive(final JSONObject data) {
        Intent responseData = new Intent();
        responseData.setClass(this, EWhereService.class);
        responseData.setAction("tw.com.valnevel.eleadrive.CURRENT_ACCOUNT_RESPONSE");
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), UUID.randomUUID().hashCode(), responseData,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent request = new Intent();
        request.putExtra("json_data", data.toString());
        request.setClassName(Constants.PACKAGENAME_EZSERVICE, Constants.CLASSNAME_EZSERVICE);
        request.setAction("tw.com.valnevel.eleadrive.CURRENT_ACCOUNT_REQUEST");
        request.putExtra("requestLogin", pi);
        startService(request);
    }

    /**
     * Any exception from dispatch is logged rather than allowed to crash the service. START_STICKY
     * asks the system to recreate the service after it is killed, which can deliver a null intent;
     * onStartCmd handles that case.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        try {
            sLog.d("into Test "  + "BaseEWhereService onStartCommand intent=[" + intent + "],flags=[" + flags + "],startId=["+ startId + "]" );
            onStartCmd(intent, flags, startId);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return Service.START_STICKY;
    }

    /**
     * A null intent skips all action handling and goes straight to onStartCommanded(null).
     */
    private void onStartCmd (final Intent intent,final int flags,final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // The my-car action is handled only on its own thread and returns early, so it reaches
            // neither onMessage nor onStartCommanded.
            if ("tw.com.valnevel.ewhere.V2.2_MYCAR".equals(action)) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            final String event = intent.getStringExtra(KEY_EVENT);
                            final String message = intent.getStringExtra(KEY_MESSAGE);
                            sLog.d("into Test onMyCar,action[" + action + "],event[" + event + "],msg[" + message + "]");
                            onMyCar(action, event, message);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }

                    };
                }.start();
                return;
            }

            // Every other action, including EPNS events and package broadcasts, is sent to
            // onMessage on a separate thread. That thread runs in parallel with the branches
            // below, so there is no ordering between onMessage and onEPNSEvent for the same
            // intent.
            new Thread() {
                @Override
                public void run() {
                    try {
                        final String event = intent.getStringExtra(KEY_EVENT);
                        final String message = intent.getStringExtra(KEY_MESSAGE);
                        sLog.d("into Test onMessage,action[" + action + "],event[" + event + "],msg[" + message + "]");
                        onMessage(action, event, message);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                };
            }.start();

            // Unlike onMessage, EPNS events are handled synchronously on the calling thread. The
            // return then skips onStartCommanded.
            if ("tw.com.valnevel.epns.EVENT".equals(action))
            {
                final String event = intent.getStringExtra(KEY_EVENT);
                final String message = intent.getStringExtra(KEY_MESSAGE);

                onEPNSEvent(event, message);
                return;
            }
            else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // add responed resource type to epns service.
                sLog.d("broadcast EWhere重新註冊resource tye");
                // Re-registration runs off the calling thread, and the return skips
                // onStartCommanded.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            addResource(getDBStoreManager().getEZEpnsPushStore(), BaseEWhereService.this);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }

                    };
                }.start();
                return;
            }
            else {
                // Any other action reaches onNotification only when the notificationData extra is
                // non-empty. It then falls through to onStartCommanded as well.
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    final String notificationData = bundle.getString(KEY_NOTIFICATION_DATA);
                    if (!TextUtils.isEmpty(notificationData)) {
                        onNotification(intent, notificationData);
                    }
                }
            }

        }
        // Reached for null intents and for actions not consumed above.
        try {
            sLog.d("into Test onStartCommanded");
            onStartCommanded(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onMessage after preprocessOnMessage has had a chance to update the stored togo.
     */
    public abstract void onEPNSMessage(String action, String event, String msg);
    
    public abstract void onEPNSEvent(String event, String message);

    public abstract void onStartCommanded(Intent intent);

    /**
     * 當application接到通知訊息時會呼叫此method
     *
     * @param intent
     * @param notificationData
     */
    public abstract void onNotification(Intent intent, String notificationData);

    /**
     * Registers this package and the EWhereService class name for seven push resource paths, from
     * togo to the place tag sequence. Returns true when the store gives back a non-null Uri.
     */
    public boolean addResource(final EZEpnsPushStore epns, final Context applicationContext) {
        final String appPackagename = applicationContext.getPackageName();
        final String serviceClassName = EWhereService.class.getName();

        sLog.d("appPackagename===>" + appPackagename);
        sLog.d("serviceClassName===>" + serviceClassName);

        final JSONArray resource = new JSONArray();
        resource.put("tw.com.valnevel.ewhere/togo");
        resource.put("tw.com.valnevel.ewhere/place");
        resource.put("tw.com.valnevel.ewhere/tag");
        resource.put("tw.com.valnevel.ewhere/v2.2/share/received");
        resource.put("tw.com.valnevel.ewhere/v2.2/share/sent");
        resource.put("tw.com.valnevel.ewhere/v2.2/mycar");
        resource.put("tw.com.valnevel.ewhere/place/tag/sequence");
        final Uri uri = epns.addAppResource(appPackagename, serviceClassName, resource);

        return uri == null ? false : true;

    }

    /**
     * Removes every resource registered for this package. Returns true only if at least one row
     * was deleted.
     */
    public boolean removeResource(final EZEpnsPushStore epns, final Context applicationContext) {
        final String appPackagename = applicationContext.getPackageName();

        final int ret = epns.deleteAppResource(appPackagename);

        return ret > 0;
    }

    /**
     * Non-global tags are returned as the same object. For a global tag, a copy is made and its
     * "name" is replaced by the localized string whose R.string field has that name. Example:
     * {"is_global":true,"name":"home"} becomes a copy with name = getString(R.string.home). If no
     * such field exists, the exception is swallowed and the unchanged copy is returned. The input
     * is never modified.
     */
    public JSONObject convertPlaceTag(final JSONObject placetag) {
        JSONObject ret = placetag;
        try {
            final boolean isGlobal = placetag.optBoolean("is_global");
            if (isGlobal) {
                String name = placetag.optString("name");
                ret = new JSONObject(placetag.toString());

                // global tags are named after a string resource in R.string
                final Field f = R.string.class.getField(name);
                f.setAccessible(true);
                // The field is static, so the object argument to get is ignored and the value is
                // the resource id.
                final Object convertPlaceTagName = f.get(name);
                if (convertPlaceTagName != null) {
                    final Integer strId = (Integer) convertPlaceTagName;
                    name = getString(strId);
                    ret.put("name", name);
                }
            }
        } catch (final NullPointerException e) {
            e.printStackTrace();
        } catch (final JSONException e) {
            e.printStackTrace();
        } catch (final NoSuchFieldException e) {
        } catch (final IllegalArgumentException e) {
        } catch (final IllegalAccessException e) {
        }

        return ret;
    }

    public DBStoreManager getDBStoreManager() {
        return mDBStoreManager;
    }

    public WebAPIManager getWebAPIManager () { return mWebAPIManager; }

    /**
     * Cancels the my-car group as well, not only received-place notifications.
     */
    public void cancelReceivedPlaceNotification() {
        mReceivedPlaceNotificationManager.cancelAll();
        mMyCarNotificationManager.cancelAll();
    }

    public MyLocation getMyLocation() {
        return mMyLocation;
    }

    private void addOnAccountsUpdatedListener() {
        ValnevelAccountForPhone.addOnAccountsUpdatedListener(mApplicationContext, mOnAccountsUpdateListener);
    }

    /**
     * Unregisters any earlier receiver first, so that repeated calls never leave two receivers
     * registered.
     */
    public void registerNewworkReceiver() {
        unregisterNewworkReceiver();
        mNetworkChangedReceiver = new NetworkChangedReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkChangedReceiver, filter);
    }

    /**
     * Does nothing when no receiver is registered, which lets onDestroy call it after an earlier
     * unregister.
     */
    public void unregisterNewworkReceiver() {
        if (mNetworkChangedReceiver != null) {
            unregisterReceiver(mNetworkChangedReceiver);
            mNetworkChangedReceiver = null;
        }
    }

    /**
     * Each step has its own try block, so a failure while preprocessing still lets the subclass
     * hook run.
     */
    public void onMessage(final String action, final String event,
                          final String msg) {
        sLog.d("onMessage,action[" + action + "],event[" + event + "],msg[" + msg + "]");
        try {
            preprocessOnMessage(action, event, msg);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            onEPNSMessage(action, event, msg);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on the togo action. If the message's "togo" object has a "status", the whole
     * message is stored as a clean, not-removed togo. Otherwise, if there is no top-level
     * "created_at", the stored togo is cleared. Examples: {"togo":{"status":"togo"}} is stored;
     * {"togo":{}} clears the togo; {"togo":{},"created_at":1} leaves it unchanged. A message
     * without a "togo" object throws JSONException, which is caught, and nothing changes.
     */
    private void preprocessOnMessage(final String action, final String event,
                                     final String msg) {
        if ("tw.com.valnevel.ewhere.TOGO".equals(action)) {
            try {
                JSONObject json = new JSONObject(msg);
                if(json.getJSONObject(KEY_TOGO).has("status"))
                    setTogo(json, false, false);
                else if (!json.has("created_at"))
                    clearTogo();
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the worker thread started in onStartCmd. Subclass exceptions are logged and dropped.
     */
    private void onMyCar(final String action, final String event, final String msg) {
        sLog.d("action >>> ["+action+"] , event [" + event + "] , message [" + msg + "]");
        try {
            preprocessOnMyCar(action, event, msg);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    public abstract void preprocessOnMyCar(final String action, final String event, final String msg);

    /**
     * Treats the device as connected when the active network is connected or connecting. No active
     * network gives false. Reports on every connectivity broadcast, including repeats of the same
     * state.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final ConnectivityManager CM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = CM.getActiveNetworkInfo();
            boolean isConnected = false;
            if (info != null) {
                if (info.isConnected() || info.isConnectedOrConnecting()) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            }
            onNetworkStatus(isConnected);
        }
    }

    /**
     * Redeclared abstract, so each concrete subclass must decide how to react to connectivity
     * changes.
     */
    @Override
    public abstract void onNetworkStatus(boolean isConnected);

    /**
     * Gives WebAPIManager the stored token through getAccesstoken and saves each refreshed token
     * JSON as the account's auth token. A null token or a missing account only logs a warning.
     */
    protected class RefreshTokenListener implements ValnevelOauth2Listener<JSONObject> {
        @Override
        public void onAccessTokenRefreshed(final String url, JSONObject newAccessToken) {
            sLog.d("url[" + url + "], onAccessTokenRefreshed");
            if (newAccessToken == null) {
                sLog.w("newAccessToken is null");
            } else {
                final Account account = ValnevelAccountForPhone.getAccount(mApplicationContext);
                if (account == null) {
                    sLog.w("account is null");
                } else {
                    ValnevelAccountForPhone.setAuthToken(mApplicationContext, account, newAccessToken.toString());
                }
            }
        }

        @Override
        public void onRefreshTokenInvalid(final String url, final JSONObject oldAccessToken) {
            sLog.d("url[" + url + "], onRefreshTokenInvalid");
        }

        /**
         * An expired refresh token forces a local logout without EPNS unregistration. The result
         * tells onRefTokenInvalid whether the local data was removed.
         */
        @Override
        public void onRefeshTokenExpired(final String url, final JSONObject oldAccessToken,
                                         final Exception e) {
            sLog.d("url[" + url + "], onRefreshTokenFail ,Exception : " + e);
            final boolean isRemovable = logoutHandler(false);
            onRefTokenInvalid(url, oldAccessToken, isRemovable);
        }

        @Override
        public JSONObject getAccesstoken() {
            return ValnevelAccountForPhone.getTokenJSONObject(mApplicationContext);
        }
    }



    public abstract void onRefTokenInvalid(String url, JSONObject oldAccessToken,
                                           boolean isRemovable);

    /**
     * Created on first call with this service and its shared preferences, then reused.
     */
    public ThirdPartyNaviManager getThirdPartyNaviManager() {
        if (mThirdPartyNaviManager == null) {
            mThirdPartyNaviManager = new ThirdPartyNaviManager(this,getSharedPreferences());
        }
        return mThirdPartyNaviManager;
    }

    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

    public StateMachine getStateMachine() {
        return mStateMachine;
    }

    public FindMyCarManager getFindMyCarManager() {
        return mFindMyCarManager;
    }

    /**
     * show E-Where Notifcation status.
     *
     * @return @true open,@false close
     **/

    public boolean getNotificationStatus() {
        // Defaults to true when the preference has never been written, including after clearDB.
        return mSharedPreferences.getBoolean("pref_notification", true);
    }

    /**
     * 第一次請求同步Received資料.
     */
    public boolean checkSyncReceivedOnce() {
        // Returns the previous flag and sets it. The first call returns false and later calls
        // return true, until clearDB wipes the preferences at logout.
        final boolean flag = mSharedPreferences.getBoolean("pref_sync_received_once", false);
        if (!flag) {
            mSharedPreferences.edit().putBoolean("pref_sync_received_once", true).commit();
        }
        return flag;
    }

    /**
     * Stamps the nested togo object with the current time as "serial", which mutates the caller's
     * JSON. It then stores the result as dirty and not removed, and returns the serial. If there
     * is no "togo" object, nothing is stored but the serial is still returned.
     */
    public long createTogo(final JSONObject togo) {
        sLog.d("createTogo==>" + togo);
        final long serial = System.currentTimeMillis();
        try {
            final JSONObject putTogo = togo.getJSONObject(KEY_TOGO);
            putTogo.put("serial", serial);
            setTogo(togo, false, true);
        } catch (final JSONException e) {
            e.printStackTrace();
        }


        return serial;
    }

    /**
     * Keeps the current content but marks it removed and dirty, so getRawTogo still returns it. If
     * the togo is already removed, getTogo returns null and the stored string is deleted instead.
     */
    public void deleteTogo() {
        setTogo(getTogo(), true, true);
    }

    public boolean isTogoDirty() {
        return mSharedPreferences.getBoolean(KEY_TOGO_IS_DIRTY, false);
    }

    public boolean isTogoRemoved() {
        return mSharedPreferences.getBoolean(KEY_TOGO_IS_REMOVED, false);
    }

    /**
     * @return null if removed
     */
    public JSONObject getTogo() {
        return isTogoRemoved() ? null : getRawTogo();
    }

    /**
     * Ignores the removed flag. Returns null when nothing is stored or the stored text is not
     * valid JSON.
     */
    public JSONObject getRawTogo() {
        final String togoString = mSharedPreferences.getString(KEY_TOGO, null);
        sLog.d("getTogoRaw==>" + togoString);
        if (togoString != null) {
            try {
                return new JSONObject(togoString);
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes the stored togo and resets both flags to false.
     */
    public void clearTogo() {
        setTogo(null, false, false);
    }

    /**
     * Writes the togo and both flags in one synchronous commit, so readers never see the content
     * and the flags out of step. A null togo removes the key.
     */
    public void setTogo(final JSONObject togo, final boolean isRemoved, final boolean isDirty) {
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (togo == null) {
            editor.remove(KEY_TOGO);
        } else {
            editor.putString(KEY_TOGO, togo.toString());
        }
        editor.putBoolean(KEY_TOGO_IS_REMOVED, isRemoved);
        editor.putBoolean(KEY_TOGO_IS_DIRTY, isDirty);
        editor.commit();
    }

    public boolean checkTogo() {
        // Returns true only when a non-removed togo has "togo"."status" equal to "togo". A null
        // togo or a missing key throws, which is caught, so the result is false.
        final JSONObject togo = getTogo();
        try{
            final JSONObject json = togo.getJSONObject("togo");
            final String status = json.getString("status");
            if ("togo".equals(status)) {
                return true;
            }
        }catch (Exception e){
        }
        return false;



    }

    public SyncManager getSyncManager() {
        return mSyncManager;
    }

    /**
     * Sorts in place by "name" with case-sensitive String.compareTo. A missing name counts as ""
     * and sorts first, and "Zoo" sorts before "apple".
     */
    public void sortAllTagsList(final List<JSONObject> list) {
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(final JSONObject arg0, final JSONObject arg1) {
                final String str0 = arg0.optString("name");
                final String str1 = arg1.optString("name");
                return str0.compareTo(str1);
            }
        });
    }

    @Override
    public void onDestroy() {
        // mSyncManager is null if init stopped early because the required package was missing,
        // hence the null check.
        super.onDestroy();
        // Stops the sync thread and unregisters the receiver and account listener. If the companion package is still
        // installed, a fresh instance of the service is then started.
        if (mSyncManager != null) {
            mSyncManager.stopSyncDataThread();
        }
        unregisterNewworkReceiver();
        AccountManager.get(mApplicationContext).removeOnAccountsUpdatedListener(mOnAccountsUpdateListener);
        if (ToolUtils.isInsatlledApp(this, Constants.PACKAGENAME_EZSERVICE, Constants.VERSIONCODE_EZSERVICE)) {
            restartService(mApplicationContext, EWhereService.class);
        } else {
            sLog.e("onDestroy, E-Where not yet +l eLeadrive!! stop service");
        }
    }

    /**
     * Builds an explicit intent for the given class. The context argument is used only to
     * construct that intent.
     */
    private void restartService(final Context context, final Class<? extends Service> serviceClass) {
        final Intent service = new Intent(context, serviceClass);

        startService(service);
    }

    /**
     * @action avoid multi-thread
     *
     * @return 登出是否成功以及可不可以移除SQLITE
     */
    synchronized public boolean logoutHandler(final boolean unregisteEPNS) {
        // The account listener and token expiry can both reach this method, and it runs one call
        // at a time on this instance.
        sLog.d("logoutHandler");
        // With unregisteEPNS true, and both an access token and a non-empty EPNS token present,
        // the server unregistration must succeed. Otherwise the method shows a toast and returns
        // false, leaving all local data intact. A missing token skips unregistration.
        if (unregisteEPNS) {
            final JSONObject accesstokenJSON = getAccessTokenJSON();
            if (accesstokenJSON != null) {
                final String epnsToken = getDBStoreManager().getEZEpnsPushStore().getEpnsToken();
                if (!TextUtils.isEmpty(epnsToken)) {
                    final boolean unregisteOK = getWebAPIManager().getEleaDriveWebAPI().getEpnsPush().unregisteEPNS(epnsToken,
                            accesstokenJSON);
                    if (!unregisteOK) {
                        sLog.w("unregiste epns push failure");
                        ToolUtils.makeTextToast(mApplicationContext,
                                R.string.please_check_your_internet_connection_or_retry_later);
                        return false;
                    }
                }
            }
        }

        // Local cleanup order: tooltips, notifications, then the store and all preferences, then
        // the account, then an ACCOUNT_LOGOUT broadcast.
        onReSetClearToolTip();
        cancelReceivedPlaceNotification();
        clearDB();
        ValnevelAccountForPhone.removeAccount(mApplicationContext);
        sendBroadcastAction("tw.com.valnevel.eleadrive.ACCOUNT_LOGOUT");

        return true;
    }

    public abstract void onReSetClearToolTip();

    /**
     * The broadcast carries this app's package name under "packageName".
     */
    private void sendBroadcastAction(final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("packageName", Constants.PACKAGENAME_EWHERE);
        sendBroadcast(intent);
    }


    /**
     * Besides dropping the store, this clears every preference key. That includes the togo state,
     * the sync-once flag and the notification setting, which reverts to its default.
     */
    public void clearDB() {
        getDBStoreManager().getEWhereStore().dropAll();
        mSharedPreferences.edit().clear().commit();
    }

    public JSONObject getAccessTokenJSON() {
        return ValnevelAccountForPhone.getTokenJSONObject(mApplicationContext);
    }

}
