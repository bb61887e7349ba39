/*
 * Hosts a side drawer menu and shows one content fragment at a time in R.id.realtabcontent. Menu
 * rows and other callers go through changeFragment. It closes the drawer, skips the swap
 * (returning null) when a fragment of the requested class is already current, and then marks the
 * matching menu row with changeMenu. reloadUI runs from onCreate and again from onNewIntent. It
 * chooses the first fragment from the intent's action or its "init_fragment" extra, and passes
 * "togo" or "myCarLoc" extras on as arguments. The activity also holds the keyword place, the
 * share-count badge and an optional back-key callback for fragments to use.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ToolUtils;

public class EWhereActivity extends Activity {

	protected static EZLog mLog = EZLog.newInstance(true);
	private ActivityOnKeyDownCallback mActivityOnKeyDownCallback;
	/**
	 * The fragment last put in the container. changeFragment compares the requested class against
	 * it and removes it. Setting it to null forces a fresh instance even when the same class is
	 * showing.
	 */
	Fragment currentFragment = null;
	private JSONObject keywordPlace;
	private List<JSONObject> placeTags;
	Context mContext;
	private int shareCount=0;
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes reloadUI read the new request rather than the one that
		// first created the activity.
		setIntent(intent);
		mLog.d("onNewIntent intent=" + ">"+intent);
		reloadUI();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.i("onCreate()");		
		mContext = this;
		setContentView(R.layout.activity_ewhere);
		// Each time the fragment back stack changes, the soft keyboard is hidden for the content
		// area.
		getFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {

					@Override
					public void onBackStackChanged() {
						ToolUtils.hideKeyboardNotAlways(mContext,
								findViewById(R.id.realtabcontent));
					}

				});
		
		keywordPlace = null;

		View menu = findViewById(R.id.left_drawer);
		{
			View item = menu
					.findViewById(R.id.frameLayout_searchMenuItem);
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					changeFragment(ExploreFragment.class);
					
				}
			});
		}
		{
			View item = menu
					.findViewById(R.id.frameLayout_favoriteMenuItem);
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					changeFragment(PlacesFragment.class);
				}
			});
		}
		{
			View item = menu
					.findViewById(R.id.frameLayout_shareMenuItem);
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
                    changeFragment(ReceivedFragment.class);
				}
			});
		}


		{
			View item = menu
					.findViewById(R.id.frameLayout_settingMenuItem);
			item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					changeFragment(SettingsFragment.class);
				}
			});

		}
		
		reloadUI();
	}

	private void reloadUI() {

		mLog.d("into EWhereActivity reloadUI()");

		Class<?> initFragment = ExploreFragment.class;
		Fragment fragment = null;
		mLog.d("into EWhereActivity 拿到Action =["+getIntent().getAction()+"] ");
		// With ACTION_TOGO the explore fragment is always rebuilt with the "init_fragment_bundle"
		// arguments. Any other non-null action leaves the content unchanged.
		if ( getIntent().getAction() != null ) {
			if (Constants.ACTION_TOGO.equals(getIntent().getAction())) {
				Bundle args = getIntent().getBundleExtra("init_fragment_bundle");
				currentFragment = null;
				fragment = changeFragment(initFragment, args);
			}else{
				
				mLog.d("into EWhereActivity 沒有拿到Action");
			}
		} else {
			Serializable initFragmentClass = getIntent().getSerializableExtra("init_fragment");
			if (initFragmentClass != null) {
				Bundle args = getIntent().getBundleExtra("init_fragment_bundle");
				// Only Settings and Explore forget the current fragment. For other classes, a
				// request for the class already showing makes changeFragment return null, and the
				// bundle is not applied.
				if ( (Class<?>)initFragmentClass == SettingsFragment.class || (Class<?>)initFragmentClass == ExploreFragment.class )
					currentFragment = null;
				fragment = changeFragment((Class<?>)initFragmentClass, args);
				// The class extra is removed so a later read of this same intent no longer asks
				// for that fragment.
				getIntent().removeExtra("init_fragment");
			} else {
				fragment = changeFragment(initFragment);
			}
		}
		Bundle bundle = getIntent().getExtras();
		mLog.d("into getIntent  >>> " + getIntent());
		if(bundle != null){
			mLog.d("into EWhereActivity getIntent=["+bundle+"]");
			// no new fragment is created when the requested one is already shown
			if(bundle.containsKey("togo")){
				mLog.d("into EWhereActivity togo=["+bundle.containsKey("togo")+"]");
				// When changeFragment skipped the swap, fragment is null and these extras are not
				// passed to the fragment already shown.
				if (fragment != null)
					fragment.setArguments(bundle);	
			}else if(bundle.containsKey("myCarLoc")){
				mLog.d("into EWhereActivity myCarLoc=["+bundle.containsKey("myCarLoc")+"]");
				if (fragment != null)
					fragment.setArguments(bundle);
			}
		}
		
	}
	
	public List<JSONObject> getPlaceTags(){
		return placeTags;
	}
	
	public void setShareCount(int count){
		shareCount = count;
	}
	
	public int getShareCount(){
		return shareCount;
	}
	
	public void reloadCount(){
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		mLog.d("onResume");

	}
	@Override
	protected void onPause() {
		super.onPause();
		mLog.d("onPause");
		EWhereService.setCallback(null);
	}

	public void onDestroy() {
		super.onDestroy();
		System.gc();
		mLog.d("onDestroy");
	}

	/**
	 * The place is stored before the switch. Search then runs with the place's "name" (or an empty
	 * string if it has none) on the instance changeFragment returns.
	 */
	public void searchKeyword(JSONObject place){

		String keyword = place.optString("name");
		setKeywordPlace(place);
		Fragment fragment = changeFragment(ExploreFragment.class);
		ExploreFragment exploreFragment = (ExploreFragment)fragment;
		exploreFragment.search(keyword);
	}

	public void setKeywordPlace(JSONObject place){
		EZLog.dGlobal("setKeywordPlace",place);
		keywordPlace = place;
	}

	public JSONObject getKeywordPlace(){
		return keywordPlace;
	}

	public void deletekeywordPlace(){
		try{
			JSONObject place = getKeywordPlace();
			ArrayList<JSONParcelable> list = new ArrayList<JSONParcelable>();
			list.add(new JSONParcelable(place));

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Back goes first to the callback a fragment registered. If that callback returns true, the
	 * event is consumed. If it returns false, or no callback is set, the default Activity handling
	 * runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean retValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mLog.d(event);
			if ( mActivityOnKeyDownCallback != null ) {
				retValue = mActivityOnKeyDownCallback.onKeyDown(keyCode, event);
				mLog.d(retValue);
				if ( retValue )
					return retValue;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void setActivityOnKeyDownCallback(ActivityOnKeyDownCallback cb) {
		mActivityOnKeyDownCallback = cb;
	}
	
	public Fragment changeFragment(Class<?> clss) {
		return changeFragment(clss, null);
	}

	/**
	 * isInstance is false for a null currentFragment, so the first call always builds a fragment.
	 * closeMenu runs first, which also refreshes the share badge.
	 */
	public Fragment changeFragment(Class<?> clss, Bundle args) {

		closeMenu();
		mLog.d("clss["+clss+"]  currentFragment [" + currentFragment + "] ");
		try {
			if(clss.isInstance(currentFragment))
				return null;
		}
		catch (Exception e) {
			
		}
		Fragment fragment = null;
		try
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// The class needs a public no-argument constructor. If creation fails, the exception
			// is printed, null is returned and currentFragment stays as it was, but changeMenu
			// still runs.
			fragment = (Fragment)clss.newInstance();
			if ( args != null )
				fragment.setArguments(args);
			
			transaction.replace(R.id.realtabcontent, fragment);
			if ( currentFragment != null )
				transaction.remove(currentFragment);
			transaction.commit();

			// Recorded right away, although commit is applied later, so a repeat request for the
			// same class is caught even before the transaction runs.
			currentFragment = fragment;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		changeMenu(clss);
    
		return fragment;
	}
	
	/**
	 * Child 1 of each menu row is its selected look, shown only for the matching class. The share
	 * row counts as selected for both ReceivedFragment and SentFragment.
	 */
	public void changeMenu(Class<?> clss ){
		
		
		{
			ViewGroup vg = (ViewGroup)findViewById(R.id.frameLayout_searchMenuItem);
			vg.getChildAt(1).setVisibility(clss.equals(ExploreFragment.class)?View.VISIBLE:View.GONE);
		}
		{
			ViewGroup vg = (ViewGroup)findViewById(R.id.frameLayout_favoriteMenuItem);
			vg.getChildAt(1).setVisibility(clss.equals(PlacesFragment.class)?View.VISIBLE:View.GONE);
		}
		{
			ViewGroup vg = (ViewGroup)findViewById(R.id.frameLayout_shareMenuItem);
			vg.getChildAt(1).setVisibility((clss.equals(ReceivedFragment.class)||clss.equals(SentFragment.class))?View.VISIBLE:View.GONE);
		}
		{
			ViewGroup vg = (ViewGroup)findViewById(R.id.frameLayout_settingMenuItem);
			vg.getChildAt(1).setVisibility(clss.equals(SettingsFragment.class)?View.VISIBLE:View.GONE);
		}

	}
	
	/**
	 * The badge exists in both the normal (child 0) and selected (child 1) looks of the share row,
	 * so both are updated. A count of 3 shows "3", and zero or less hides both badges.
	 */
	public void showShareCount() {
		ViewGroup vg = (ViewGroup) findViewById(R.id.frameLayout_shareMenuItem);
		ViewGroup vgNormal = (ViewGroup) vg.getChildAt(0);
		ViewGroup vgSelected = (ViewGroup) vg.getChildAt(1);
		FrameLayout flNormal = (FrameLayout) ((ViewGroup) (vgNormal.getChildAt(1))).findViewById(R.id.frameLayout_messageIndicator);
		FrameLayout flSelected = (FrameLayout) ((ViewGroup) (vgSelected.getChildAt(1))).findViewById(R.id.frameLayout_messageIndicator);
		int shareCount = getShareCount();
		if ( shareCount > 0 )
		{
			TextView tv = (TextView) flNormal.findViewById(R.id.textView_profileSettingTitle);
			tv.setText("" + shareCount);
			tv = (TextView) flSelected.findViewById(R.id.textView_profileSettingTitle);
			tv.setText("" + shareCount);
			
			flNormal.setVisibility(View.VISIBLE);
			flSelected.setVisibility(View.VISIBLE);
		}
		else
		{
			flNormal.setVisibility(View.GONE);
			flSelected.setVisibility(View.GONE);
		}
	}
	public void openMenu() {
		showShareCount();
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerLayout.openDrawer(findViewById(R.id.left_drawer));
	}
	public void closeMenu() {
		showShareCount();
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerLayout.closeDrawer(findViewById(R.id.left_drawer));
	}
	
	/**
	 * Locking keeps the drawer closed and stops it being swiped open; unlocking restores normal
	 * drawer gestures.
	 */
	public void lockMenu( boolean isLocked ) {
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		drawerLayout.setDrawerLockMode(isLocked?DrawerLayout.LOCK_MODE_LOCKED_CLOSED:DrawerLayout.LOCK_MODE_UNLOCKED, findViewById(R.id.left_drawer));
	}
	
	/**
	 * Both a null array and a zero-length array count as empty.
	 */
	public boolean isUsertagEmpty(EWhereService service){
		boolean isEmpty = false;
		long[] usertag = service.getTagsFilterParameter();
		if(usertag != null){
			if(usertag.length != 0)
			{
				mLog.d("into onReady userTagIds=["+usertag.length+"]");
			}
			else{
				isEmpty = true;
			}
		}
		else{
			isEmpty = true;
		}
		return isEmpty;
	}
	
	/**
	 * The filter is cleared with a zero-length array rather than null; isUsertagEmpty treats both
	 * as empty.
	 */
	public void clearUsertagFilter(EWhereService service){
		long[] usertag = new long[0];
		service.setTagsFilterParameter(usertag);
		mLog.d("into clearUsertagFilter userTagIds=["+usertag.length+"]");
	}
	
	/**
	 * runOnUiThread runs r at once when called on the UI thread and queues it otherwise.
	 */
	public void post( Runnable r ) {
		runOnUiThread(r);
	}
}
