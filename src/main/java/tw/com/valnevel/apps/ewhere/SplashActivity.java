/*
 * Splash screen that checks on each resume whether a required companion package is installed at
 * the expected version. If it is, the activity registers a UICallback with EWhereService; if not,
 * it shows a download alert. When the service reports ready, a background task saves the current
 * location, stores a language code in the default SharedPreferences, waits 250 ms and then lets
 * the service switch to the next activity. The callback is cleared in onPause, so the handoff
 * happens only while this activity is in the foreground.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.AlertManager;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class SplashActivity extends Activity
{
    protected static EZLog Log = EZLog.newInstance(true);

    /**
     * Set in onResume before the callback is registered. onReady checks it again and does nothing
     * when it is false.
     */
    private boolean isInstallOK = false;

    private UICallback mUICallback = null;
    private AsyncTask<Void, Void, Void> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	Log.d("onCreate");
        setContentView(R.layout.activity_splash);
        
        mUICallback = createUICallback();
    }
    
    private UICallback createUICallback()
    {
        UICallback callback = new UICallback()
        {
            public void onReady(EWhereService service)
            {
            	Log.d("onReady");
                if (isInstallOK)
                {
                    mTask = new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... params)
                        {
                            // The location and language work runs off the UI thread, and the 250
                            // ms sleep below follows it.
                            if (service != null)
                            {
                                service.getMyLocation().saveCurrentLocation();
                                loadLanguage(service);
                            }

                            try
                            {
                                Thread.sleep(250);
                            }
                            catch (Exception e)
                            {
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result)
                        {
                            // Runs on the UI thread after the background work, so the activity
                            // switch happens only after the language preference is written.
                            service.changeToActivity(SplashActivity.this);
                        }
                    };
                    mTask.execute();
                }
            }
        };

        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.NON_CHECK);
        callback.setParent(this);

        return callback;
    }

    private void loadLanguage(EWhereService service)
    {
    	Locale langauge = ToolUtils.getSysLang(getApplicationContext());
        ToolUtils.setSysLang(getApplicationContext(), langauge);

        // Falls back to "en" when there is no service, no matching language row, or a row without
        // "code". The lookup key is the Locale's toString form, such as "en_US".
        String code = "en";
        if (service != null)
        {
            JSONObject lang = service.getDBStoreManager().getEWhereStore().getLanguage(langauge.toString());
            if (lang != null)
            {
                try
                {
                    code = lang.getString("code");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

        SharedPreferences sharePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, which is acceptable here because loadLanguage runs inside
        // doInBackground.
        sharePreferences.edit().putString("pref_locale_lang", code).commit();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        Log.d("onResume");

        // Only shows a warning: the install check and the callback registration still go ahead
        // without a network.
        if (!ToolUtils.isNetworkAvailable(this))
        {
            ToolUtils.makeTextToast(this, getString(R.string.please_check_your_internet_connection_or_retry_later));
        }

        isInstallOK = ToolUtils.isInsatlledApp(getApplicationContext(), Constants.PACKAGENAME_EZSERVICE, Constants.VERSIONCODE_EZSERVICE);
        Log.d("eLeadrive APP isInstallOK[" + isInstallOK + "]");
        if (isInstallOK)
        {
        	EWhereService.setCallback(mUICallback);
        }
        else
        {
            AlertManager.alertDownloadEleadrive(this);
        }
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();
        Log.d("onPause");
        EWhereService.setCallback(null);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
