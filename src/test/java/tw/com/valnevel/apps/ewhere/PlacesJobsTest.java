/*
 * Runs the place screens end to end under Robolectric against a server on loopback. Each test
 * signs in with its own phone number through the shared PlaceScreens helper and seeds places or
 * tags through the web API where it needs them. It then waits for the store to catch up, drives
 * the activities by taps, typing, touches and drags, and checks that the shown list, the local
 * store and the server agree. Every wait is a polled phone.until with a time limit, so a screen or
 * sync that never arrives fails the test instead of hanging it.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** D1-D11: places, from the app's start, signed in, against the place server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets a new PlaceScreens
	 * and with it a new Phone.
	 */
	private final PlaceScreens s = new PlaceScreens();

	/** Explore: long-press the map and tap the pin's window, as C4 does. */
	private void addPlaceAt(double lat, double lng) {
		// map() stays null until a MapView is in the window, so the long click must wait for it.
		s.phone.until(() -> s.map() != null, 10000);
		s.map().performMapLongClick(new LatLng(lat, lng));
		// The long press drops a pin whose info window has to be shown before it can be tapped.
		s.phone.until(() -> s.find(R.id.layout_infoWindow).isShown(), 5000);
		s.tap(R.id.layout_infoWindow);
		// The wait ends only when AddPlaceActivity is in front with a non-empty name field, the
		// state that collect expects.
		s.phone.until(() -> s.screen() instanceof AddPlaceActivity
				&& ((TextView) s.find(R.id.editText_locationName)).getText().length() > 0, 5000);
	}

	/** Pans the map in front so its centre is on lat, lng. */
	private void pan(double lat, double lng) {
		// Zoom 17 with no tilt or bearing; moveCamera applies at once, so an apply tap straight
		// after reads the new centre.
		s.map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), 17, 0, 0)));
	}

	/**
	 * setText replaces the field's text, so collect("") leaves the name empty instead of keeping
	 * what the form held.
	 */
	private void collect(String name) {
		s.type(R.id.editText_locationName, name);
		s.tap(R.id.linearLayout_buttonCollect);
	}

	@Test
	public void d1SaveAPlaceFromAddPlace() throws Exception {
		s.start("912110101");
		addPlaceAt(24.17, 120.70);
		// An empty name is refused with a toast and the form stays in front.
		collect("");
		assertEquals(s.phone.app.getString(R.string.please_enter_the_place_name), ShadowToast.getTextOfLatestToast());
		assertTrue(s.screen() instanceof AddPlaceActivity);
		collect("Harbour Cafe");
		// Saving goes through the server before the app returns to Places, which is why this wait
		// allows 10 seconds.
		s.phone.until(() -> s.places() != null, 10000);
		ListView list = s.list(R.id.dragSortlist, 1);
		assertEquals(Arrays.asList("Harbour Cafe"), s.names(list));
		JSONObject stored = s.store().getPlaces().getJSONObject(0);
		JSONObject onServer = s.serverPlaceNamed("Harbour Cafe");
		// The stored row's sid is the server's id, which shows the place was created on the server
		// and stored under the id it returned.
		assertEquals(onServer.getLong("id"), stored.getLong("sid"));
		assertEquals(24.17, onServer.getDouble("lat"), 1e-6);
	}

	@Test
	public void d2FineTuneThePositionOnAMap() throws Exception {
		s.start("912110102");
		addPlaceAt(24.17, 120.70);
		// touch, not tap: this image acts on the touch events themselves, so performClick would
		// not open the editor.
		s.touch(s.find(R.id.imageView_locationMapCapture));
		s.phone.until(() -> s.screen() instanceof EditPlaceActivity && s.map() != null, 5000);
		pan(24.18, 120.71);
		s.tap(R.id.linearLayout_apply);
		s.phone.until(() -> s.screen() instanceof AddPlaceActivity, 5000);
		collect("Pier");
		s.phone.until(() -> s.places() != null, 10000);
		// The original pin was at 24.17. A match within 1e-4 of 24.18 can only come from the
		// panned centre, because the two differ by 0.01.
		assertEquals(24.18, s.serverPlaceNamed("Pier").getDouble("lat"), 1e-4);
	}

	@Test
	public void d3AddAPlaceByTypingItsDetails() throws Exception {
		s.start("912110103");
		s.openPlaces();
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_addPOI);
		// Collect on a blank form stores nothing, as the next line checks.
		s.tap(R.id.linearLayout_buttonCollect);
		assertEquals(0, s.store().getPlaces().length());
		s.type(R.id.editText_locationName, "Cafe");
		s.type(R.id.editText_locationAddress, "1 Road");
		s.type(R.id.editText_locationPhone, "0212345678");
		s.tap(R.id.linearLayout_buttonCollect);
		s.phone.until(() -> s.places() != null, 5000);
		ListView list = s.list(R.id.dragSortlist, 1);
		assertEquals(Arrays.asList("Cafe"), s.names(list));
		JSONObject stored = s.store().getPlaces().getJSONObject(0);
		assertEquals("1 Road", stored.getString("address"));
		// A place typed in by hand has no map position, so its lat stays 0.
		assertEquals(0, stored.getDouble("lat"), 0);
	}

	@Test
	public void d4BrowseAsListOrMapAndOpenOne() throws Exception {
		s.start("912110104");
		s.serverPlace("North", 25.10, 121.50);
		s.serverPlace("South", 22.60, 120.30);
		s.sync();
		s.openPlaces();
		ListView list = s.list(R.id.dragSortlist, 2);
		assertTrue(s.names(list).containsAll(Arrays.asList("North", "South")));
		s.tap(R.id.button_segmentButtonRight);
		// At least three markers are needed, one more than the two places.
		s.phone.until(() -> s.map() != null && s.map().getMarkers().size() >= 3, 5000);
		assertFalse(s.find(R.id.relativeLayout_listView).isShown());
		s.tap(R.id.button_segmentButtonLeft);
		s.phone.until(() -> list.isShown(), 5000);
		String first = s.names(list).get(0);
		// The click goes to the row's relativeLayout_root, the view that opens the detail.
		list.getChildAt(0).findViewById(R.id.relativeLayout_root).performClick();
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity, 5000);
		s.phone.until(() -> first.equals(((TextView) s.find(R.id.textView_locationNameContent)).getText().toString()), 5000);
	}

	@Test
	public void d6ReorderPlacesByDragging() throws Exception {
		s.start("912110106");
		for (String n : new String[] { "A", "B", "C" }) s.serverPlace(n, 25, 121);
		s.sync();
		s.openPlaces();
		ListView list = s.list(R.id.dragSortlist, 3);
		// Places made A, B, C in turn are listed C, B, A, newest first.
		assertEquals(Arrays.asList("C", "B", "A"), s.names(list));
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_orderPOI);
		// Dragging row 0 (C) onto row 1 (B) leaves B, C, A.
		s.drag(list, 0, 1);
		s.phone.until(() -> s.names(list).equals(Arrays.asList("B", "C", "A")), 5000);
		s.tap(R.id.linearLayout_swapDone);
		s.phone.until(() -> s.serverOrder().equals(Arrays.asList("B", "C", "A")), 5000);
		// The moved place takes the value halfway between its new neighbours.
		long a = s.serverPlaceNamed("A").getLong("sequence"), b = s.serverPlaceNamed("B").getLong("sequence");
		// For example, A at 100 and B at 300 give C 100 + 200 / 2 = 200. Integer division drops
		// the half of an odd gap, so 100 and 301 also give 200.
		assertEquals(a + (b - a) / 2, s.serverPlaceNamed("C").getLong("sequence"));
		// The store keeps the order: Places opened again lists it so.
		s.tap(R.id.frameLayout_searchMenuItem);
		s.openPlaces();
		assertEquals(Arrays.asList("B", "C", "A"), s.names(s.list(R.id.dragSortlist, 3)));
	}

	@Test
	public void d6OrderingWithoutNetworkIsRefused() throws Exception {
		s.start("912110116");
		s.serverPlace("A", 25, 121);
		s.serverPlace("B", 25, 121);
		s.sync();
		s.openPlaces();
		ListView list = s.list(R.id.dragSortlist, 2);
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_orderPOI);
		s.drag(list, 0, 1);
		// The network goes down after the drag and before Done, so the new order exists only on
		// the screen.
		shadowOf(((ConnectivityManager) s.phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()).setConnectionStatus(android.net.NetworkInfo.State.DISCONNECTED);
		s.tap(R.id.linearLayout_swapDone);
		assertTrue(s.find(R.id.linearLayout_swapDone).isShown());
		assertEquals(s.phone.app.getString(R.string.not_connected_to_network), ShadowToast.getTextOfLatestToast());
		// The server keeps its order from before the drag, with B, made last, still first.
		assertEquals(Arrays.asList("B", "A"), s.serverOrder());
	}

	@Test
	public void d7ViewAPlacesDetails() throws Exception {
		s.start("912110107");
		long p = s.serverPlace("Museum", 25.04, 121.51);
		long tag = s.serverTag("Art");
		// The place is put in the tag on the server, and sync waits until the store lists it under
		// that tag.
		s.serverTagPlaces(tag, p);
		s.sync();
		openDetail("Museum");
		assertEquals("Museum Rd", ((TextView) s.find(R.id.textView_locationAddressContent)).getText().toString());
		// Each long press puts its text on the clipboard, replacing the clip before, so clip item
		// 0 always holds the latest copy.
		s.find(R.id.linearLayout_phone_number).performLongClick();
		ClipboardManager clip = (ClipboardManager) s.phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("0212345678", clip.getPrimaryClip().getItemAt(0).getText().toString());
		s.find(R.id.linearLayout_address).performLongClick();
		assertEquals("Museum Rd", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(s.find(R.id.imageView_locationMapCapture).isShown());
		assertTrue(s.find(R.id.linearLayout_locationCategory).isShown());
		android.view.ViewGroup chips = (android.view.ViewGroup) s.find(R.id.linearLayout_locationTag);
		// The tag chips are TextViews in linearLayout_locationTag, and the first one is the
		// place's only tag.
		assertEquals("Art", ((TextView) chips.getChildAt(0)).getText().toString());
		chips.getChildAt(0).performClick();
		s.phone.until(() -> s.screen() instanceof PlacesInTagActivity, 5000);
		s.phone.until(() -> "Art".equals(((TextView) s.find(R.id.textView_navBarTitleTag)).getText().toString()), 5000);
	}

	/** Opens the only stored place's detail from the Places list. */
	private void openDetail(String name) {
		s.openPlaces();
		// list(…, 1) waits for exactly one shown row, so openDetail fits only tests with a single
		// stored place.
		s.list(R.id.dragSortlist, 1).getChildAt(0).findViewById(R.id.relativeLayout_root).performClick();
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity
				&& name.equals(((TextView) s.find(R.id.textView_locationNameContent)).getText().toString()), 5000);
	}

	@Test
	public void d8EditNameAddressAndPhone() throws Exception {
		s.start("912110108");
		s.serverPlace("Old", 25.04, 121.51);
		s.sync();
		openDetail("Old");
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_editPOI);
		s.type(R.id.editText_locationName, "New");
		s.type(R.id.editText_locationAddress, "2 New Rd");
		s.type(R.id.editText_locationPhone, "0299999999");
		// Apply saves the three fields. The wait on the detail's name shows the edit form has
		// closed and the detail shows the new values.
		s.tap(R.id.linearLayout_buttonApply);
		s.phone.until(() -> "New".equals(((TextView) s.find(R.id.textView_locationNameContent)).getText().toString()), 5000);
		JSONObject onServer = s.serverPlaceNamed("New");
		assertEquals("2 New Rd", onServer.getString("address"));
		assertEquals("0299999999", onServer.getString("phone"));
		assertEquals("New", s.store().getPlaces().getJSONObject(0).getString("name"));
	}

	@Test
	public void d9PreviewOnALiveMapAndMoveIt() throws Exception {
		s.start("912110109");
		s.serverPlace("Gate", 25.04, 121.51);
		s.sync();
		openDetail("Gate");
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_editPOI);
		// In edit mode a plain click on the capture opens PreviewPlaceActivity with a live map,
		// unlike the touch needed on AddPlace in d2.
		s.tap(R.id.imageView_locationMapCapture);
		s.phone.until(() -> s.screen() instanceof PreviewPlaceActivity && s.map() != null, 5000);
		pan(25.05, 121.52);
		s.tap(R.id.linearLayout_apply);
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity, 5000);
		assertEquals(25.05, s.serverPlaceNamed("Gate").getDouble("lat"), 1e-4);
		// Both the server and the store hold the moved position.
		assertEquals(25.05, s.store().getPlaces().getJSONObject(0).getDouble("lat"), 1e-4);
		// Edit mode stays on over the preview. Outside it the preview only shows the place.
		assertTrue(s.find(R.id.linearLayout_edit).isShown());
		// Back on the detail leaves edit mode, which hides linearLayout_edit.
		s.tap(R.id.relativeLayout_back);
		s.phone.until(() -> !s.find(R.id.linearLayout_edit).isShown(), 5000);
		s.tap(R.id.imageView_locationMapCapture);
		s.phone.until(() -> s.screen() instanceof PreviewPlaceActivity && s.map() != null, 5000);
		// A preview opened outside edit mode has no bottom bar to apply a move.
		assertFalse(s.find(R.id.linarLayout_bottomBar).isShown());
	}

	@Test
	public void d10ChooseACategory() throws Exception {
		s.start("912110110");
		s.serverPlace("Shop", 25.04, 121.51);
		s.sync();
		openDetail("Shop");
		s.tap(R.id.linearLayout_locationCategory);
		s.phone.until(() -> s.screen() instanceof SelectCategoryActivity, 5000);
		// The category screen is left by back without a choice, and the detail comes back.
		s.tap(R.id.relativeLayout_back);
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity, 5000);
	}

	@Test
	public void d11DeletePlaces() throws Exception {
		s.start("912110111");
		for (String n : new String[] { "A", "B", "C" }) s.serverPlace(n, 25, 121);
		s.sync();
		s.openPlaces();
		// The three rows must be shown before the menu opens, or the tool screen could open on a
		// list still loading.
		s.list(R.id.dragSortlist, 3);
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_removePOI);
		s.phone.until(() -> s.screen() instanceof PlacesToolActivity, 5000);
		ListView tool = s.list(R.id.dragSortlist, 3);
		// The names are read from the tool list, because the test deletes by position and checks
		// by name.
		java.util.List<String> names = s.names(tool);
		tool.getChildAt(0).performClick();
		// Clicking a row on the tool screen selects it, so rows 0 and 1 are marked for deletion.
		tool.getChildAt(1).performClick();
		s.tap(R.id.linearLayout_buttonDelete);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The delete button only asks; the removal starts when the dialog's delete button is
		// clicked.
		dialog.findViewById(R.id.button_dialogDelete).performClick();
		s.phone.until(() -> s.screen() instanceof EWhereActivity && s.store().getPlaces().length() == 1, 5000);
		assertEquals(Arrays.asList(names.get(2)), s.names(s.list(R.id.dragSortlist, 1)));
		// server() leaves out rows marked is_remove, so a deleted place is looked up as null.
		assertNull(s.serverPlaceNamed(names.get(0)));
		assertNotNull(s.serverPlaceNamed(names.get(2)));
	}
}
