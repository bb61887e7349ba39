/*
 * Drives the app under Robolectric through the Phone helper to check two things: that the login
 * and main screens each report a screen view to the analytics Tracker, and that the side drawer
 * opens from each section's top bar and switches sections. screenViews reads only the hits
 * recorded after a given index, so a test notes the hit count before it acts. settle advances the
 * main looper's clock in frame-sized steps while scrolling the drawer. It must run after every
 * open or close before the drawer's state is asserted.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1 (analytics of each screen) and B1 (the drawer's sections), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

	/**
	 * The from index is the hit count taken before the test acted, so hits from earlier tracker
	 * use are left out; the names come back in the order they were sent.
	 */
	private static List<String> screenViews(Tracker tracker, int from) {
		List<String> names = new ArrayList<>();
		for (Map<String, String> hit : tracker.getHits().subList(from, tracker.getHits().size())) {
			// Each hit is a map keyed by Measurement Protocol parameters: "&t" holds the hit type
			// and "&cd" the screen name, so only screen view hits add a name.
			if ("screenview".equals(hit.get("&t"))) names.add(hit.get("&cd"));
		}
		return names;
	}

	/** Plays the drawer's slide to its end, as the screen's frames would. */
	private static void settle(DrawerLayout drawer) {
		// 60 steps of 16 ms cover about 960 ms; each step runs the looper work that is due, then
		// computeScroll moves the drawer's slide on, because nothing draws frames here to do it.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	@Test
	public void a1_eachScreenResumeReachesTheTracker() throws Exception {
		Phone phone = new Phone();
		Tracker tracker = ((AnalyticsApplication) phone.app).getDefaultTracker();
		// Hits sent before the first launch are not counted.
		int from = tracker.getHits().size();
		// With no account signed in yet, the first launch opens the login screen, which accounts
		// for the "Login" name.
		assertTrue(phone.launch() instanceof LoginActivity);
		phone.signIn("Ann", "912400011", "secret1");
		phone.launch();
		// The hits are read only once the main activity's first fragment has resumed.
		phone.until(() -> ((EWhereActivity) phone.current()).currentFragment.isResumed(), 5000);
		// Exactly two screen views are expected, login first, then Explore.
		assertEquals(Arrays.asList("Login", "Explore"), screenViews(tracker, from));
	}

	@Test
	public void b1_theDrawerMovesBetweenSectionsAndCountsUnreadShares() throws Exception {
		Phone phone = new Phone();
		// The "id" of the signed-in account is the target of the other account's share.
		long me = phone.signIn("Bo", "912400001", "secret1").getLong("id");
		// A second account shares one item with this one, so the badge should read "1".
		OtherDevice.newAccount(phone.app, "Lee", "912400002").share(me, "Zoo");
		EWhereActivity main = (EWhereActivity) phone.launch();
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawerLayout);
		View menu = main.findViewById(R.id.left_drawer);
		// The badge is the title text inside the first child of the share menu item.
		TextView badge = (TextView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.frameLayout_shareMenuItem)).getChildAt(0))
				.findViewById(R.id.textView_profileSettingTitle);
		// The drawer is opened only after the activity has counted the share.
		phone.until(() -> main.getShareCount() == 1, 10000);
		main.findViewById(R.id.imageButton_menu).performClick();
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(menu));
		assertTrue(badge.isShown());
		assertEquals("1", badge.getText().toString());

		// items and sections are parallel: tapping items[i] should show sections[i].
		int[] items = { R.id.frameLayout_favoriteMenuItem, R.id.frameLayout_shareMenuItem, R.id.frameLayout_settingMenuItem,
				R.id.frameLayout_searchMenuItem };
		Class<?>[] sections = { PlacesFragment.class, ReceivedFragment.class, SettingsFragment.class, ExploreFragment.class };
		// each section's own menu button in its top bar
		int[] menuButtons = { R.id.imageButton_menu, R.id.frameLayout_menu, R.id.relativeLayout_menu, R.id.relativeLayout_menu };
		// At step i the shown fragment is still sections[i-1], so menuButtons[i] is looked up in
		// that fragment's view; on the first pass the drawer is already open from the click before
		// the loop.
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				main.currentFragment.getView().findViewById(menuButtons[i]).performClick();
				settle(drawer);
				assertTrue(drawer.isDrawerOpen(menu));
			}
			main.findViewById(items[i]).performClick();
			// Pending work runs and the drawer settles before the new fragment and the drawer
			// state are checked.
			phone.pump();
			settle(drawer);
			assertEquals(sections[i], main.currentFragment.getClass());
			assertTrue(main.currentFragment.isResumed());
			// Choosing any section also closes the drawer.
			assertFalse(drawer.isDrawerOpen(menu));
		}
	}
}
