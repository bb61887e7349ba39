/*
 * Shows a web page in a WebView under an action-bar title, both taken from the launching intent's
 * extras: "name" as a string resource id and "url" as the address. The page loads only after the
 * service callback's onReady, which is registered in onResume and cleared in onPause. Links in the
 * page open in the same WebView, and both the back arrow and the Back key finish the activity.
 */
package tw.com.valnevel.apps.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.util.EZLog;

public class SignUpWebViewActivity extends TrackedActivity{
   
   private static EZLog mLog = EZLog.newInstance(true);
   private UICallback mUICallback = null;
   /**
    * Kept from onCreate so initView can read the "url" extra later, once onReady runs.
    */
   private Bundle bundle;
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      mLog.v("onCreateView");
      setContentView(R.layout.activity_webview);

      Intent mIntent = getIntent();
      bundle = mIntent.getExtras();

      View layoutActionBar = findViewById(R.id.relativelayout_actionbar);
      TextView title      = (TextView)layoutActionBar.findViewById(R.id.textView_title);
      // "name" is read with getInt, so the caller must pass a string resource id, which
      // setText(int) resolves.
      title.setText(bundle.getInt("name"));
      
      layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
            overridePendingTransition(0, 0);
         }
      });
      
      //最後才做. 不可提早
      mUICallback = createUICallback();
      
   }

   private UICallback createUICallback(){
      UICallback callback = new UICallback(){
         @Override
         public void onReady(EWhereService ezservice){
            
            // The service passed in is not used; onReady only triggers the page load.
            initView();
         }
      };
      callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
      callback.setParent(this);
      return callback;
   }
   
   @Override
   public void onResume(){
      super.onResume();
      EWhereService.setCallback(mUICallback);
   }
   
   @Override
   protected void onPause(){
      super.onPause();
      EWhereService.setCallback(null);
   }
   
   public void initView() {
      String strURL = bundle.getString("url");
      WebView web = (WebView) findViewById(R.id.webView1);
      web.setWebViewClient(mWebViewClient);
      web.loadUrl(strURL);
   }
   
   /**
    * A field initializer, so the client already exists when initView attaches it.
    */
   WebViewClient mWebViewClient = new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // Loading the URL here and returning true keeps every link inside this WebView.
         view.loadUrl(url);
         return true;
      }
   };
   
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Only Back is consumed; other keys return false without reaching super.onKeyDown.
      boolean consume = false;
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         finish();
         consume = true;
      }

      return consume;
   }
}
