/*
 * Hosts a single EditExploreFragment in R.id.fragment_view, giving it the intent extras and this
 * activity as its parent. When destroyed, it closes that fragment and removes every view from the
 * container.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import tw.com.valnevel.util.EZLog;

public class EditPlaceActivity extends TrackedActivity {
	
	protected static EZLog mLog = EZLog.newInstance(true);
	private EditExploreFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_place);

		final FragmentManager fragmentManager = getFragmentManager();

		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Intent intnet = getIntent();
		
		// The fragment receives all of the intent's extras, which may be null, through its
		// constructor. replace also drops a fragment the system restored, whose fields are empty.
		fragment = new EditExploreFragment(intnet.getExtras());
		fragment.setMyParent(this);
		fragmentTransaction.replace(R.id.fragment_view, fragment);
		fragmentTransaction.commit();

	}
	
	protected void onDestroy() {
		// Nulling the field after close means the fragment is closed at most once, even if
		// onDestroy runs again.
		if ( fragment != null ) {
			FragmentManager fragmentManager = getFragmentManager();
			final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(fragment);
			fragment.close();
			fragment = null;
		}
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.fragment_view);
		layout.removeAllViews();
		super.onDestroy();
	}
}
