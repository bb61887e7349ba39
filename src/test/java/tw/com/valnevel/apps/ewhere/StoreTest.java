/*
 * Exercises the place store the app's background service holds, reached by sending a boot
 * broadcast to a new Phone and asking the running service's store manager for it. Each test writes
 * rows in the JSON shape the sync produces through EWhereStoreInterface and reads them back
 * through its query methods. Together they check upserts keyed by server id, tag links, sequence
 * ordering, received-share counts and the bundled country and language lookups. The @Before step
 * runs before every test, so no test relies on another having run first.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;

/** Issue 3: the local store (EWhereStoreV2) as the running service holds it. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * The sequence step; the tests set sequences as whole multiples of it, so expected orders and
	 * maxima read as one, two, three or five steps.
	 */
	private static final long D = Constants.SEQUENCE_DIFFERENCE;

	private EWhereStoreInterface store;

	@Before
	public void startTheService() {
		// The boot-completed broadcast is what brings the service up here; the store is then taken
		// through the service's own store manager rather than built by the test.
		Phone phone = new Phone();
		phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		store = phone.service().getDBStoreManager().getEWhereStore();
	}

	/** A row as the sync stores it: the server id in "sid", 0 in "id". */
	private static JSONObject row(long sid, String name, long updatedAt) throws JSONException {
		// created_at and updated_at are both set to updatedAt, so this single argument drives the
		// place last-updated checks.
		return new JSONObject().put("id", 0).put("sid", sid).put("name", name).put("lat", 25.03).put("lng", 121.56)
				.put("created_at", updatedAt).put("updated_at", updatedAt);
	}

	/**
	 * Builds the one-element array placeApplyTagSids takes: the place's server id under "id" and
	 * each tag sid wrapped as an object under "tags".
	 */
	private static JSONArray links(long placeSid, long... tagSids) throws JSONException {
		JSONArray tags = new JSONArray();
		for (long tag : tagSids) tags.put(new JSONObject().put("id", tag));
		return new JSONArray().put(new JSONObject().put("id", placeSid).put("tags", tags));
	}

	/**
	 * Returns the "sequence" of the first row whose key equals id; a missing id fails the test and
	 * shows the whole array instead of yielding a default.
	 */
	private static long sequenceOf(JSONArray rows, String key, long id) throws JSONException {
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getLong(key) == id) return rows.getJSONObject(i).getLong("sequence");
		}
		throw new AssertionError(id + " not in " + rows);
	}

	@Test
	public void aPlaceIsSavedChangedAndRemoved() throws Exception {
		int cid = store.createOrUpdatePlace(row(41, "Cafe", 100));
		// A second write with the same sid 41 updates rather than inserts: one row remains, the
		// name changes, the local id from the first write is kept, and the last-updated value
		// becomes the later stamp, 200.
		store.createOrUpdatePlace(row(41, "Corner Cafe", 200));
		assertEquals(1, store.getPlaces().length());
		assertEquals("Corner Cafe", store.getPlaceBySid(41).getString("name"));
		assertEquals(cid, store.getPlaceBySid(41).getLong("id"));
		assertEquals(200, store.getPlaceLastUpdated());

		store.deletePlaceBySid(41);
		assertNull(store.getPlaceBySid(41));
		assertEquals(0, store.getPlaces().length());
	}

	@Test
	public void aTagIsAppliedToAPlaceAndRemoved() throws Exception {
		store.createOrUpdatePlace(row(41, "Cafe", 100));
		store.createOrUpdateTag(new JSONObject().put("id", 7).put("name", "Food").put("created_at", 100).put("updated_at", 100));
		store.createOrUpdateTag(new JSONObject().put("id", 8).put("name", "Bars").put("created_at", 100).put("updated_at", 100));
		// Places 41 is linked to tags 7 and 8, so asking for both sids returns it.
		store.placeApplyTagSids(links(41, 7, 8));
		assertEquals(41, store.getPlacesByTagSids(new long[] { 7, 8 }).getJSONObject(0).getLong("sid"));

		// Applying only tag 8 replaces the place's links rather than adding to them: tag 7 then
		// finds no place, while 8 still finds one.
		store.placeApplyTagSids(links(41, 8));
		assertEquals(0, store.getPlacesByTagSids(new long[] { 7 }).length());
		assertEquals(1, store.getPlacesByTagSids(new long[] { 8 }).length());
		store.deleteTagBySids(new long[] { 7 });
		assertNull(store.getTagBySid(7));
		assertEquals("Bars", store.getTagBySid(8).getString("name"));
	}

	@Test
	public void theOrderOfPlacesAndTagsIsKept() throws Exception {
		store.createOrUpdatePlace(row(41, "Cafe", 100));
		store.createOrUpdatePlace(row(42, "Pier", 100));
		store.createOrUpdateTag(new JSONObject().put("id", 7).put("name", "Food").put("created_at", 100).put("updated_at", 100));
		// Arguments are tag sid, place sid, sequence, stamp: tag 0 with a place sets the place's
		// own position, a tag with place 0 sets the tag's position, and both set the place's
		// position inside that tag.
		store.createOrUpdateSequence(0, 41, 2 * D, 300);
		store.createOrUpdateSequence(0, 42, D, 300);
		store.createOrUpdateSequence(7, 0, 5 * D, 300);
		store.createOrUpdateSequence(7, 41, D, 300);
		// the user drags the pier to the top
		store.createOrUpdateSequence(0, 42, 3 * D, 400);

		// Rewriting (0, 42) to 3D replaces its earlier D, so 42 now outranks 41 at 2D; the place
		// maximum is 3D, the tag maximum 5D, tag 7's own maximum is D, and the sequence stamp is
		// the newest, 400.
		JSONArray places = store.getPlaces();
		assertEquals(2, places.length());
		assertEquals(3 * D, sequenceOf(places, "sid", 42));
		assertEquals(2 * D, sequenceOf(places, "sid", 41));
		assertEquals(5 * D, sequenceOf(store.getTags(), "id", 7));
		assertEquals(3 * D, store.getAllPlaceMaxSequence());
		assertEquals(5 * D, store.getAllTagsMaxSequence());
		assertEquals(D, store.getMaxSequencebyTagSid(7));
		assertEquals(400, store.getSequenceLastUpdated());
	}

	@Test
	public void receivedSharesCountTheUnreadOnes() throws Exception {
		// Three shares, sids 51 to 53; only 52 is read, and every stamp is sid times 10, so the
		// newest is 530.
		for (long sid = 51; sid <= 53; sid++) {
			store.createOrUpdateReceived(new JSONObject().put("id", 0).put("sid", sid).put("is_read", sid == 52)
					.put("created_at", sid * 10).put("updated_at", sid * 10).put("subject", "s").put("message", "m")
					.put("sender_user", new JSONObject().put("id", 9).put("name", "Lee"))
					.put("places", new JSONArray().put(row(0, "Zoo", 0))));
		}
		assertEquals(3, store.getReceivedsCount());
		assertEquals(2, store.getReceivedsUnreadCount());
		// Asking for one newest unread share gives 53, since 52 is read.
		assertEquals(53, store.getReceivedsUnreadNewest(1).getJSONObject(0).getLong("sid"));
		assertEquals(530, store.getReceivedLastUpdated());

		// Marking 53 read and writing it back under the same sid updates it in place, so the
		// unread count drops from 2 to 1 and the nested sender survives the round trip.
		JSONObject read = store.getReceivedBySid(53).put("is_read", true);
		store.createOrUpdateReceived(read);
		assertEquals(1, store.getReceivedsUnreadCount());
		assertEquals("Lee", store.getReceivedBySid(53).getJSONObject("sender_user").getString("name"));
	}

	@Test
	public void aCountryAndALanguageAreFoundByTheirKeys() throws Exception {
		// Countries and languages come from data the store already holds; an unknown ISO code or
		// language code gives null rather than an exception.
		JSONObject taiwan = store.getCountryByISO("TW");
		assertEquals("Taiwan", taiwan.getString("name"));
		assertEquals(25.03, taiwan.getDouble("lat"), 0.01);
		assertNull(store.getCountryByISO("XX"));
		assertEquals("zh_TW", store.getLanguage("zh_TW").getString("code"));
		assertNull(store.getLanguage("xx_XX"));
	}
}
