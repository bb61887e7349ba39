/*
 * Tests choosing an external navigation app from three screens: a synced place's detail, a
 * received share, and Add place from a map long-press. Places and shares are created through
 * OtherDevice on the loopback server, the phone syncs them, and the test taps through the UI. Each
 * navigation intent lands in phone.external because it targets another package, and the assertions
 * read it there. The chooser dialog is found through ShadowDialog, and the remembered default app
 * decides whether the chooser appears at all.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import tw.com.valnevel.apps.ewhere.thirdpartynavimanager.ThirdPartyNaviManager;

/** Job J1: navigating to a place with another program, from a place, a share and Add place. */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

	private final Phone phone = new Phone();
	/**
	 * Kept as a field so the lambdas passed to phone.until can read the launched activity.
	 */
	private EWhereActivity main;

	@Test
	public void navigateToAPlaceWithTheChosenAppWhichIsRemembered() throws Exception {
		// With Google Maps installed, the chooser's first row should route directly to it.
		install(ThirdPartyNaviManager.GOOGLEMAP_PACKAGENAME);
		JSONObject me = phone.signIn("Ann", "912140101", "secret1");
		// A second device on the same account creates the place on the server at 25.03, 121.56,
		// which the phone must then sync.
		new OtherDevice(phone.app, me.getLong("id"), "+886-912140101", "secret1").createPlace("Museum");
		main = (EWhereActivity) phone.launch();
		phone.until(() -> phone.service().getDBStoreManager().getEWhereStore().getPlaces().length() == 1, 10000);
		main.findViewById(R.id.frameLayout_favoriteMenuItem).performClick();
		phone.until(() -> main.findViewById(R.id.dragSortlist) != null && ((ListView) main.findViewById(R.id.dragSortlist)).getChildCount() == 1, 5000);
		((ListView) main.findViewById(R.id.dragSortlist)).getChildAt(0).findViewById(R.id.relativeLayout_root).performClick();
		phone.until(() -> phone.current() instanceof PlaceDetailActivity, 5000);
		tap(R.id.linearLayout_buttonNavi);
		pick(0);
		// The route opens another package, so Phone records it instead of starting it.
		Intent route = phone.external.get(0);
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		assertEquals(ThirdPartyNaviManager.GOOGLEMAP_PACKAGENAME, route.getPackage());
		// saddr is the phone's location fix, with 121.5170 printed by Java as 121.517, and daddr
		// is the place's position.
		assertEquals("http://maps.google.com/maps?saddr=25.0478,121.517&daddr=25.03,121.56", route.getDataString());
		assertEquals(ThirdPartyNaviManager.GOOGLEMAP_PACKAGENAME, phone.service().getThirdPartyNaviManager().getDefaultNaviApp().getPackageName());
		tap(R.id.linearLayout_buttonNavi);
		// The latest dialog is the earlier chooser, now closed: with a default app remembered, no
		// new chooser is shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, phone.external.size());
		assertEquals(route.getDataString(), phone.external.get(1).getDataString());
	}

	@Test
	public void anAppNotInstalledOpensItsStorePage() throws Exception {
		JSONObject me = phone.signIn("Ann", "912140102", "secret1");
		OtherDevice.newAccount(phone.app, "Bob", "912140103").share(me.getLong("id"), "Tea house");
		main = (EWhereActivity) phone.launch();
		phone.until(() -> phone.service().getDBStoreManager().getEWhereStore().getReceivedsUnreadCount() == 1, 10000);
		main.findViewById(R.id.frameLayout_shareMenuItem).performClick();
		phone.until(() -> main.currentFragment instanceof ReceivedFragment && ((ReceivedFragment) main.currentFragment).getListAdapter() != null
				&& ((ReceivedFragment) main.currentFragment).getListAdapter().getCount() == 1, 5000);
		ListView list = ((ReceivedFragment) main.currentFragment).getListView();
		// The row view comes from the adapter because the ListView may not have laid out its
		// children yet.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		phone.until(() -> phone.current() instanceof ReceivedContentActivity, 5000);
		// An extra pump lets the new screen finish loading its content before the tap.
		phone.pump();
		tap(R.id.linearLayout_buttonNavi);
		// No navigation app is installed here, so choosing row 1 should open a store page instead.
		pick(1);
		Intent store = phone.external.get(0);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The intent has no package, so whatever app handles the URL opens it.
		assertNull(store.getPackage());
		assertEquals(ThirdPartyNaviManager.WAZE_DOWNLOAD_URL, store.getDataString());
	}

	@Test
	public void navigateFromAddPlaceWithTheDefaultApp() throws Exception {
		install(ThirdPartyNaviManager.WAZEMAP_PACKAGENAME);
		phone.signIn("Ann", "912140104", "secret1");
		main = (EWhereActivity) phone.launch();
		ThirdPartyNaviManager navi = phone.service().getThirdPartyNaviManager();
		// Making Waze the default means the tap below starts it directly, with no chooser.
		navi.setDefaultNaviApp(navi.getNaviAppByPackageName(ThirdPartyNaviManager.WAZEMAP_PACKAGENAME));
		((com.amap.api.maps.MapView) find(main.findViewById(R.id.linearLayout_map))).getMap().performMapLongClick(new LatLng(24.17, 120.70));
		phone.until(() -> main.findViewById(R.id.layout_infoWindow).isShown(), 5000);
		main.findViewById(R.id.layout_infoWindow).performClick();
		phone.until(() -> phone.current() instanceof AddPlaceActivity, 5000);
		phone.pump();
		tap(R.id.linearLayout_buttonNavi);
		// The null latest dialog confirms that no chooser appeared in this test.
		assertNull(ShadowDialog.getLatestDialog());
		Intent route = phone.external.get(0);
		assertEquals(ThirdPartyNaviManager.WAZEMAP_PACKAGENAME, route.getPackage());
		// Only the prefix up to the destination's latitude is checked, since the longitude's
		// formatting after the long-press is not fixed here.
		assertTrue(route.getDataString(), route.getDataString().startsWith("http://maps.google.com/maps?saddr=25.0478,121.517&daddr=24.17"));
	}

	private void install(String packageName) {
		PackageInfo app = new PackageInfo();
		app.packageName = packageName;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = packageName;
		// Only the package entries are filled in; that is enough for a package lookup to find the
		// app.
		shadowOf(phone.app.getPackageManager()).installPackage(app);
	}

	private void tap(int id) {
		phone.current().findViewById(id).performClick();
		// Pumping runs the click's posted work and moves any started intent into the stack or into
		// phone.external.
		phone.pump();
	}

	/** Taps an app in the navigation-app chooser. */
	private void pick(int row) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ListView apps = (ListView) dialog.findViewById(R.id.listView_naviApps);
		// The test waits for both rows because the dialog's list fills only after the looper runs.
		phone.until(() -> apps.getChildCount() == 2, 5000);
		apps.getChildAt(row).findViewById(R.id.relativeLayout_root).performClick();
		phone.pump();
	}

	/**
	 * Walks the view tree depth first and returns the first AMap MapView, or null when none is
	 * found.
	 */
	private static View find(View v) {
		if (v instanceof com.amap.api.maps.MapView) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
