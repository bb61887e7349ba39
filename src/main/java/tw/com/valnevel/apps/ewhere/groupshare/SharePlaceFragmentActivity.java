/*
 * Hosts one fragment at a time in the realtabcontent container and chooses which one to show
 * whenever the activity is created or handed a new intent. reloadUI reads an "init_fragment" class
 * extra, plus an optional "init_fragment_bundle" of arguments, and falls back to ShareToFragment
 * when it is absent. changeFragment swaps fragments and tracks the shown one in currentFragment. A
 * fragment can register a callback that sees back-key presses first, and fragments share one
 * lazily built ContactsManager until it is released.
 */
package tw.com.valnevel.apps.ewhere.groupshare;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import java.io.Serializable;

import tw.com.valnevel.apps.ewhere.ActivityOnKeyDownCallback;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.contactsmanager.ContactsManager;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;

public class SharePlaceFragmentActivity extends FragmentActivity{
	
	protected static EZLog mLog = EZLog.newInstance(true);

	Context mContext;
	
	Fragment currentFragment = null;
	
	private ActivityOnKeyDownCallback mActivityOnKeyDownCallback;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so reloadUI reads the extras of this new intent instead of
		// the one that first started the activity.
		setIntent(intent);
		mLog.d("onNewIntent intent=>"+intent);
		reloadUI();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shareplace);
		reloadUI();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		// Only BACK goes to the registered callback; if it returns false, the key falls through to
		// the framework's default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mActivityOnKeyDownCallback != null){
			mLog.d("mActivityOnKeyDownCallback  >>>"+mActivityOnKeyDownCallback);
			boolean b = mActivityOnKeyDownCallback.onKeyDown(keyCode, event);
			if(b){
				return b;
			}
		}		
		return super.onKeyDown(keyCode, event);
	}
	
	public void setActivityOnKeyDownCallback(ActivityOnKeyDownCallback cb){
		mActivityOnKeyDownCallback = cb;
	}	
	
	public Fragment changeFragment(Class<?> clss){
		return changeFragment(clss, null);
	}
	
	/**
	 * Returns null without any transaction when the shown fragment is already an instance of clss,
	 * for example when ShareToFragment is requested while it is shown. isInstance(null) is false,
	 * so the first call always proceeds. The new fragment comes from the class's no-argument
	 * constructor. Any failure is printed and swallowed, leaving currentFragment unchanged.
	 */
	public Fragment changeFragment(Class<?> clss , Bundle bundle){
		
		mLog.d("clss["+clss+"] "+" currentFragment ["+currentFragment+"]");
		
		try{
			if(clss.isInstance(currentFragment)){
				return null;
			}
		}catch (Exception e) {}
		Fragment frag = null;
		
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			frag = (Fragment)clss.newInstance();
			if(bundle!=null) {
				frag.setArguments(bundle);
			}
			ft.replace(R.id.realtabcontent, frag);
			if(currentFragment != null){
				ft.remove(currentFragment);
			}
			ft.commit();
			// Updated only after commit, so a failed swap keeps tracking the previous fragment.
			currentFragment = frag;
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return frag;
	}
	
	private int selectLimit = 60;
	
	private void reloadUI(){
		Class<?> initFragment = ShareToFragment.class;
		
		// The extra must hold a Class object for a Fragment subclass, because it is cast to Class
		// at the changeFragment call.
		Serializable obj = getIntent().getSerializableExtra("init_fragment");
		if(obj!=null){
			Bundle fragmentBundle  = getIntent().getBundleExtra("init_fragment_bundle");
			mLog.d("into SharePlaceFragmentActivity reloadUI fragmentBundle=["+fragmentBundle+"]");
			changeFragment((Class)obj,fragmentBundle);
			// The class extra is removed once it has been used, while the bundle extra stays on
			// the intent.
			getIntent().removeExtra("init_fragment");
		}else{
			changeFragment(initFragment);
		}
	}
	
	private ContactsManager mContactsManager;
	
	/**
	 * Built on first request with selectLimit (60). After releaseContactsManager, the next call
	 * builds a fresh instance.
	 */
	public ContactsManager getContactsManager(){
		if(mContactsManager==null){
			mContactsManager = new ContactsManager(selectLimit);
		}
		return mContactsManager;
	}
	
	public void releaseContactsManager(){
		mContactsManager = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLog.d("onDestroy");
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mLog.d("onPause");
		// Clears the service's static callback while this screen is not in front.
		EWhereService.setCallback(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}
}
