/*
 * Drives the tag features through the app's real screens, signed in against a loopback place
 * server. Each test seeds places and tags on the server through PlaceScreens, syncs, then taps,
 * types and drags through Places, the tag panel and the tag screens. It then checks what the lists
 * show and what the server and the local store hold. Waits go through phone.until with a time
 * limit because the result of a tap appears only after later work has run. The private helpers
 * open the tag panel or a tag and read names from list rows or from server rows.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** E1-E7: tags, from the app's start, signed in, against the place server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TagsJobsTest {

	/**
	 * JUnit makes a new test-class instance for each test, so this field is never shared between
	 * tests.
	 */
	private final PlaceScreens s = new PlaceScreens();

	/** Opens the tag panel of Places and returns its list once it shows n tags. */
	private ListView tagPanel(int n) {
		// Tapping All on Places shows the tag panel; a new account already shows two tags there,
		// so a panel with one seeded tag is awaited with n = 3 and one with none with n = 2.
		s.openPlaces();
		s.tap(R.id.frameLayout_navigationMenu_All);
		return s.list(R.id.listView_tag, n);
	}

	private View tagBar(int id) {
		// Looks inside the tag action bar only, so ids such as toggleButton_more find that bar's
		// copy and not another bar's.
		return s.find(R.id.layout_actionbar_tag).findViewById(id);
	}

	private List<String> tagNames(ListView list) {
		List<String> names = new ArrayList<>();
		// Reads the list's laid-out children, not its adapter, so only rows actually on screen are
		// counted.
		for (int i = 0; i < list.getChildCount(); i++) names.add(PlaceScreens.text(list.getChildAt(i), R.id.textView_tagFilterItemName));
		return names;
	}

	/** The names of a place's tags on the server. */
	private List<String> serverTagsOf(String place) throws Exception {
		JSONArray tags = s.serverPlaceNamed(place).getJSONArray("tags");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tags.length(); i++) names.add(tags.getJSONObject(i).getString("name"));
		// A null comparator sorts the names in natural order, so assertions do not depend on the
		// order the server returns tags in.
		names.sort(null);
		return names;
	}

	/** Opens the tag named so from the tag panel. */
	private PlacesInTagActivity openTag(ListView panel, String name, int places) {
		// Clicks the row's content area, which opens the tag, unlike the select frame that only
		// ticks it for filtering; then waits up to five seconds for the tag screen and its
		// expected place count.
		PlaceScreens.row(panel, R.id.textView_tagFilterItemName, name).findViewById(R.id.linearLayout_tagFilterItemContent).performClick();
		s.phone.until(() -> s.screen() instanceof PlacesInTagActivity, 5000);
		s.list(R.id.listView_places, places);
		return (PlacesInTagActivity) s.screen();
	}

	@Test
	public void d5FilterPlacesByTags() throws Exception {
		s.start("912110209");
		// Place A carries Food and B carries nothing; the panel shows Food beside the two built-in
		// tags, hence three rows.
		long a = s.serverPlace("A", 25, 121);
		s.serverPlace("B", 25, 121);
		s.serverTagPlaces(s.serverTag("Food"), a);
		s.sync();
		ListView panel = tagPanel(3);
		PlaceScreens.row(panel, R.id.textView_tagFilterItemName, "Food").findViewById(R.id.frameLayout_tagFilterSelect).performClick();
		tagBar(R.id.imageButton_apply).performClick();
		// Runs pending work so the filtered list is laid out before it is read.
		s.phone.pump();
		ListView list = s.list(R.id.dragSortlist, 1);
		assertEquals(Arrays.asList("A"), s.names(list));
		// The first child of the tag display row is the label of the tag the filter applies.
		assertEquals("Food", ((TextView) ((android.view.ViewGroup) s.find(R.id.linearLayout_tagDisplay)).getChildAt(0)).getText().toString());
		// Opening Explore clears the filter.
		s.tap(R.id.frameLayout_searchMenuItem);
		s.openPlaces();
		assertEquals(2, s.list(R.id.dragSortlist, 2).getCount());
	}

	@Test
	public void aTagWithoutPlacesFiltersToAnEmptyList() throws Exception {
		s.start("912110211");
		// Bars is linked to no place, so filtering by it must show the empty-content view and a
		// list of zero rows.
		s.serverPlace("A", 25, 121);
		s.serverTag("Bars");
		s.sync();
		PlaceScreens.row(tagPanel(3), R.id.textView_tagFilterItemName, "Bars").findViewById(R.id.frameLayout_tagFilterSelect).performClick();
		tagBar(R.id.imageButton_apply).performClick();
		s.phone.until(() -> s.find(R.id.relativeLayout_poiListEmptyContent).isShown(), 5000);
		s.list(R.id.dragSortlist, 0);
	}

	@Test
	public void globalTagsShowAsHomeAndWork() throws Exception {
		s.start("912110210");
		// The server already holds a tag named global_tag_home before anything is created, and the
		// panel then shows exactly Home and Work, so the two built-in tags are server tags shown
		// under other names.
		s.serverTagPlaces(s.serverTagNamed("global_tag_home").getLong("id"), s.serverPlace("Museum", 25.04, 121.51));
		s.sync();
		List<String> panel = tagNames(tagPanel(2));
		panel.sort(null);
		assertEquals(Arrays.asList("Home", "Work"), panel);
		s.tap(R.id.frameLayout_navigationMenu_All);
		s.list(R.id.dragSortlist, 1).getChildAt(0).findViewById(R.id.relativeLayout_root).performClick();
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity
				&& ((android.view.ViewGroup) s.find(R.id.linearLayout_locationTag)).getChildCount() == 1, 5000);
		// The place linked to that tag shows Home as its single tag in the detail screen.
		assertEquals("Home", ((TextView) ((android.view.ViewGroup) s.find(R.id.linearLayout_locationTag)).getChildAt(0)).getText().toString());
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_applyTags);
		s.phone.until(() -> s.screen() instanceof PlaceApplyTagActivity, 5000);
		ListView apply = s.list(R.id.listView_tag, 2);
		PlaceScreens.row(apply, R.id.textView_tagItemName, "Home");
		PlaceScreens.row(apply, R.id.textView_tagItemName, "Work");
	}

	@Test
	public void e1ApplyTagsToOnePlaceAndCreateOneInline() throws Exception {
		s.start("912110201");
		s.serverPlace("Museum", 25.04, 121.51);
		s.serverTag("Art");
		s.sync();
		s.openPlaces();
		s.list(R.id.dragSortlist, 1).getChildAt(0).findViewById(R.id.relativeLayout_root).performClick();
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity
				&& "Museum".equals(((TextView) s.find(R.id.textView_locationNameContent)).getText().toString()), 5000);
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_applyTags);
		s.phone.until(() -> s.screen() instanceof PlaceApplyTagActivity, 5000);
		// Ticks the existing Art tag; the inline create then adds Old town in the same screen.
		PlaceScreens.row(s.list(R.id.listView_tag, 3), R.id.textView_tagItemName, "Art").findViewById(R.id.checkBox_tagSelect).performClick();
		s.type(R.id.editText_tagSearchInputBox, "Old town");
		s.tap(R.id.imageButton_tagCreateButton);
		// Four tags locally: the two built-in ones, Art and the new Old town.
		s.phone.until(() -> s.store().getTags().length() == 4, 5000);
		// The bottom bar saves the choices and returns to the place's detail.
		s.tap(R.id.linarLayout_bottomBar);
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity, 5000);
		assertEquals(Arrays.asList("Art", "Old town"), serverTagsOf("Museum"));
		// The sids are taken from the server, so this check shows the local store holds the
		// server's ids, not merely the names.
		long[] both = { s.serverTagNamed("Art").getLong("id"), s.serverTagNamed("Old town").getLong("id") };
		assertEquals("Museum", s.store().getPlacesByTagSids(both).getJSONObject(0).getString("name"));
	}

	@Test
	public void e1ApplyATagToSeveralPlacesFromItsPartlyState() throws Exception {
		s.start("912110202");
		// Food starts on A only, which is what puts its checkbox in the partial state once both
		// places are chosen.
		long a = s.serverPlace("A", 25, 121);
		s.serverPlace("B", 25, 121);
		s.serverTagPlaces(s.serverTag("Food"), a);
		s.sync();
		s.openPlaces();
		s.list(R.id.dragSortlist, 2);
		s.tap(R.id.toggleButton_more);
		s.menu(R.id.frameLayout_applyTagPOI);
		s.phone.until(() -> s.screen() instanceof PlacesToolActivity, 5000);
		ListView tool = s.list(R.id.dragSortlist, 2);
		// Each row click selects that place in the tool list; both must be selected before tags
		// are applied.
		tool.getChildAt(0).performClick();
		tool.getChildAt(1).performClick();
		s.tap(R.id.linearLayout_buttonApplyTag);
		s.phone.until(() -> s.screen() instanceof PlaceApplyTagActivity, 5000);
		View food = PlaceScreens.row(s.list(R.id.listView_tag, 3), R.id.textView_tagItemName, "Food");
		// On one of the two places: partly checked; a tap checks it for both.
		assertTrue(food.findViewById(R.id.checkBox_tagFilterSelect_partial).isShown());
		food.findViewById(R.id.checkBox_tagFilterSelect_partial).performClick();
		assertTrue(food.findViewById(R.id.checkBox_tagSelect).isShown());
		s.tap(R.id.linarLayout_bottomBar);
		s.phone.until(() -> s.places() != null, 5000);
		// After the apply, the server shows Food on both places, including B, which had none.
		assertEquals(Arrays.asList("Food"), serverTagsOf("A"));
		assertEquals(Arrays.asList("Food"), serverTagsOf("B"));
	}

	@Test
	public void e2CreateATag() throws Exception {
		s.start("912110203");
		// A new account shows only the two built-in tags, so the panel is awaited with two rows.
		ListView panel = tagPanel(2);
		tagBar(R.id.toggleButton_more).performClick();
		s.menu(R.id.linearLayout_addTagContent);
		s.type(R.id.editText_inputboxAddTag, "Parks");
		s.tap(R.id.button_dialogAdd);
		// tagNames reads the live panel, so the wait ends once the new row is laid out.
		s.phone.until(() -> tagNames(panel).contains("Parks"), 5000);
		assertNotNull(s.serverTagNamed("Parks"));
		// Three local tags: the two built-in ones and Parks.
		assertEquals(3, s.store().getTags().length());
	}

	@Test
	public void e2AnEmptyOrDuplicateTagNameIsRefused() throws Exception {
		s.start("912110213");
		ListView panel = tagPanel(2);
		tagBar(R.id.toggleButton_more).performClick();
		s.menu(R.id.linearLayout_addTagContent);
		// Adding with an empty field is refused with a toast before anything is sent.
		s.tap(R.id.button_dialogAdd);
		assertEquals("userTag can not be empty", ShadowToast.getTextOfLatestToast());
		// Home is the shown name of a built-in tag, so this name counts as a duplicate too.
		s.type(R.id.editText_inputboxAddTag, "Home");
		s.tap(R.id.button_dialogAdd);
		s.phone.until(() -> s.phone.app.getString(R.string.tag_has_existed).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// Asking the server directly through the app's web API confirms neither refused name was
		// created there, as the local count confirms for the store.
		assertEquals(2, s.api().place22().tagSync(0, 0, 0).getBody2JSONObject().getJSONArray("tags").length());
		assertEquals(2, s.store().getTags().length());
	}

	@Test
	public void e3ReorderTagsByDragging() throws Exception {
		s.start("912110204");
		// Tags of the user's own, whose shown names are their names on the server.
		s.serverTag("Bars");
		s.serverTag("Parks");
		s.sync();
		// Two own tags plus the two built-in ones give four rows.
		ListView panel = tagPanel(4);
		List<String> before = tagNames(panel);
		tagBar(R.id.toggleButton_more).performClick();
		s.menu(R.id.linearLayout_orderTagContent);
		// Dragging row 0 onto position 1 swaps the first two names.
		s.drag(panel, 0, 1);
		// The expected order is built from what was shown before the drag, so the test does not
		// depend on which tags the panel lists first.
		List<String> after = Arrays.asList(before.get(1), before.get(0));
		s.phone.until(() -> tagNames(panel).subList(0, 2).equals(after), 5000);
		tagBar(R.id.linearLayout_swapDone).performClick();
		// A higher sequence ranks higher, so after Done the new first tag must carry the larger
		// sequence on the server.
		s.phone.until(() -> s.serverTagNamed(after.get(0)).optLong("sequence") > s.serverTagNamed(after.get(1)).optLong("sequence"), 5000);
	}

	@Test
	public void e4DeleteTags() throws Exception {
		s.start("912110205");
		tagPanel(2);
		tagBar(R.id.toggleButton_more).performClick();
		s.menu(R.id.linearLayout_deleteTagContent);
		// The delete tool starts from a new account's two built-in tags, so one of those is
		// removed here.
		s.phone.until(() -> s.screen() instanceof TagsToolDeleteActivity, 5000);
		ListView list = s.list(R.id.listView_tag, 2);
		s.touch(list.getChildAt(0));
		s.tap(R.id.linarLayout_buttonApply);
		s.tap(R.id.button_dialogDelete);
		// Both sides must drop to one tag: the local store and the server's tags collection.
		s.phone.until(() -> s.store().getTags().length() == 1, 5000);
		assertEquals(1, s.server("tags").size());
	}

	@Test
	public void e5RenameATagButNotToAnotherTagsName() throws Exception {
		s.start("912110206");
		s.serverTag("Cafes");
		s.sync();
		// Cafes is linked to no place, so its tag screen opens with zero places.
		openTag(tagPanel(3), "Cafes", 0);
		s.tap(R.id.toggleButton_moreMenu);
		s.menu(R.id.linearLayout_editTagContent);
		// Work is a built-in tag's shown name, so the rename is refused and the server keeps
		// Cafes.
		s.type(R.id.editText_inputboxEditTag, "Work");
		s.tap(R.id.button_dialogEdit);
		s.phone.until(() -> s.phone.app.getString(R.string.tag_has_existed).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertNotNull(s.serverTagNamed("Cafes"));
		s.type(R.id.editText_inputboxEditTag, "Coffee");
		s.tap(R.id.button_dialogEdit);
		// The accepted rename shows in the title bar, and the server then holds Coffee and no
		// longer Cafes.
		s.phone.until(() -> "Coffee".equals(((TextView) s.find(R.id.textView_navBarTitleTag)).getText().toString()), 5000);
		assertNull(s.serverTagNamed("Cafes"));
		assertNotNull(s.serverTagNamed("Coffee"));
	}

	@Test
	public void e6BrowseReorderShareAndOpenThePlacesOfATag() throws Exception {
		s.start("912110207");
		// A and B go into Trip; C stays outside it.
		long a = s.serverPlace("A", 25.01, 121.51), b = s.serverPlace("B", 25.02, 121.52);
		s.serverPlace("C", 25.03, 121.53);
		long tag = s.serverTag("Trip");
		s.serverTagPlaces(tag, a, b);
		s.sync();
		openTag(tagPanel(3), "Trip", 2);
		ListView list = s.list(R.id.listView_places, 2);
		// The tag's list shows B above A, the order the assertion fixes for the seeded links.
		assertEquals(Arrays.asList("B", "A"), s.names(list));
		s.tap(R.id.button_segmentButtonRight);
		s.phone.until(() -> s.map() != null && s.map().getMarkers().size() == 3, 5000);
		s.tap(R.id.button_segmentButtonLeft);
		s.tap(R.id.toggleButton_moreMenu);
		s.menu(R.id.linearLayout_orderPOIContent);
		// Dragging B down puts A first; after Done hides the bar, the server's order of the tag's
		// links must match.
		s.drag(list, 0, 1);
		List<String> after = Arrays.asList("A", "B");
		s.phone.until(() -> s.names(list).equals(after), 5000);
		s.tap(R.id.linearLayout_swapDone);
		s.phone.until(() -> !s.find(R.id.linearLayout_swapDone).isShown(), 5000);
		s.phone.until(() -> serverOrderIn(tag).equals(after), 5000);
		s.tap(R.id.toggleButton_moreMenu);
		// Share opens the tool screen loaded with the tag's two places; going back must land on
		// the same tag screen.
		s.menu(R.id.frameLayout_sharePOI);
		s.phone.until(() -> s.screen() instanceof PlacesToolActivity, 5000);
		assertEquals(2, s.list(R.id.dragSortlist, 2).getCount());
		s.tap(R.id.imageView_back);
		openTagAgain("Trip", 2);
		s.list(R.id.listView_places, 2).getChildAt(0).findViewById(R.id.relativeLayout_root).performClick();
		s.phone.until(() -> s.screen() instanceof PlaceDetailActivity
				&& "A".equals(((TextView) s.find(R.id.textView_locationNameContent)).getText().toString()), 5000);
	}

	private void openTagAgain(String name, int places) {
		// Matches on the title as well as the screen type, so the wait holds only once the
		// expected tag's screen is in front, not any tag screen.
		s.phone.until(() -> s.screen() instanceof PlacesInTagActivity
				&& name.equals(((TextView) s.find(R.id.textView_navBarTitleTag)).getText().toString()), 5000);
		s.list(R.id.listView_places, places);
	}

	/** The names of a tag's places on the server, in their order. */
	private List<String> serverOrderIn(long tag) {
		// Collects each server place linked to the tag together with that link's sequence, then
		// sorts by sequence descending; for example links A at 300 and B at 200 give [A, B].
		List<Object[]> in = new ArrayList<>();
		for (JSONObject p : s.server("places")) {
			JSONArray tags = p.optJSONArray("tags");
			for (int j = 0; j < tags.length(); j++) {
				if (tags.optJSONObject(j).optLong("id") == tag) in.add(new Object[] { p.optString("name"), tags.optJSONObject(j).optLong("sequence") });
			}
		}
		// Comparing y before x yields descending sequence, the order the app lists a tag's places
		// in.
		in.sort((x, y) -> Long.compare((Long) y[1], (Long) x[1]));
		List<String> names = new ArrayList<>();
		for (Object[] o : in) names.add((String) o[0]);
		return names;
	}

	@Test
	public void e7MovePlacesIntoAndOutOfATag() throws Exception {
		s.start("912110208");
		long a = s.serverPlace("A", 25, 121);
		s.serverPlace("B", 25, 121);
		s.serverTagPlaces(s.serverTag("Week"), a);
		s.sync();
		// Week starts with A only, so its screen shows one place.
		openTag(tagPanel(3), "Week", 1);
		s.tap(R.id.toggleButton_moreMenu);
		s.menu(R.id.frameLayout_importPOI);
		s.phone.until(() -> s.screen() instanceof TagApplyPlaceActivity, 5000);
		// The import list offers only places outside the tag, so with A already in Week it holds
		// just B.
		s.touch(s.list(R.id.listView_places, 1).getChildAt(0));
		s.tap(R.id.linarLayout_bottomBar);
		openTagAgain("Week", 2);
		// After import, B's server tags are exactly Week.
		assertEquals(Arrays.asList("Week"), serverTagsOf("B"));
		s.tap(R.id.toggleButton_moreMenu);
		s.menu(R.id.frameLayout_exportPOI);
		s.phone.until(() -> s.screen() instanceof TagApplyPlaceActivity, 5000);
		// The export list offers the tag's current places, now A and B.
		ListView out = s.list(R.id.listView_places, 2);
		s.touch(PlaceScreens.row(out, R.id.textView_locationFavoriteName, "A"));
		s.tap(R.id.linarLayout_bottomBar);
		openTagAgain("Week", 1);
		// Exporting A leaves it with no tags on the server and leaves only B in the tag.
		assertEquals(Arrays.asList(), serverTagsOf("A"));
		assertEquals(Arrays.asList("B"), s.names(s.list(R.id.listView_places, 1)));
	}
}
