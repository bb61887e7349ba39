/*
 * Shows a web page in an embedded WebView, loading the "url" extra and titling the action bar from
 * the int "name" extra, which is used as a string resource id. The WebViewClient loads every link
 * the user follows in the same WebView. The on-screen back button and the hardware back key both
 * run backToFront, which brings EWhereActivity to the front with the settings fragment requested
 * and then finishes this screen without a transition animation.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import tw.com.valnevel.util.EZLog;

/**
 * 
 * Displays the web page passed in the "url" extra.
 * 
 *
 */
public class WebViewActivity extends Activity {
	private static EZLog mLog = EZLog.newInstance(true);
	
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v( "onCreateView");
		setContentView(R.layout.activity_webview);
		Intent intent = getIntent();
		bundle = intent.getExtras();
		
		View layoutActionBar = findViewById(R.id.relativelayout_actionbar);
		((TextView) layoutActionBar.findViewById(R.id.textView_title)).setText(bundle.getInt("name"));
		layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToFront();
			}
		});
		
		// initView reads the bundle, so it has to run after the extras are stored above.
		initView();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}

	public void initView(){
		String strURL = bundle.getString("url");  
        WebView web = (WebView) findViewById(R.id.webView1);  
        web.setWebViewClient(mWebViewClient);  
        web.loadUrl(strURL); 
	}
	
	/**
	 * Loading the URL here and returning true keeps each followed link inside this WebView instead
	 * of handing it to another app.
	 */
	WebViewClient mWebViewClient = new WebViewClient() { 
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
		view.loadUrl(url); 
		return true; 
		} 
	};
	
	private void backToFront(){
		@SuppressWarnings("unchecked")
		Class<Activity> targetClass = null;
		// The caller's class name is used only to look up a class; if it cannot be found, the
		// catch below runs and this screen stays open.
		String className = getIntent().getStringExtra("caller_class_name");
		
		try {
			targetClass = (Class<Activity>) Class.forName(className);
			Intent intent = null;
			// Both branches target EWhereActivity, because the first branch is taken only when the
			// caller is EWhereActivity itself.
			if ( targetClass.equals(EWhereActivity.class) ){
				intent = new Intent().setClass(getApplicationContext(), targetClass);
			} else {
				intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
			}
			// The Class object is passed as a Serializable extra so EWhereActivity can tell which
			// fragment to show.
			intent.putExtra("init_fragment", SettingsFragment.class);
			// REORDER_TO_FRONT raises an existing EWhereActivity instance instead of stacking a
			// new copy on top of it.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			// Passing 0, 0 removes the enter and exit animations for this switch.
			overridePendingTransition(0, 0);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the back key is consumed here (returns true); every other key returns false and is left
	 * unhandled, without calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean goBack = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToFront();
			goBack = true;
		}
		return goBack;
	}
}
