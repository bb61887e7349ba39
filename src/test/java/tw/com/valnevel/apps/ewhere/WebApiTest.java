/*
 * Exercises the place-server wrappers end to end against the loopback LocalServer under
 * Robolectric. Each test signs up a fresh account through OtherDevice.newAccount with a phone
 * number no other test uses. It then calls that device's wrappers (place22 for places and tags,
 * shares for shares) and reads each response's JSON body. Sync calls take a since value, a page
 * number and a page size.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

/** Issue 4: the place server's wrappers as the app calls them, against the loopback server. */
@RunWith(RobolectricTestRunner.class)
public class WebApiTest {

	private final Phone phone = new Phone();

	@Test
	public void aPlaceIsCreatedSyncedBackAndDeleted() throws Exception {
		OtherDevice device = OtherDevice.newAccount(phone.app, "Ann", "912500001");
		long tag = device.createTag("Food");
		long id = device.createPlace("Cafe", tag);
		JSONObject place = device.place22.sync(0, 1, 128).getBody2JSONObject().getJSONArray("places").getJSONObject(0);
		assertEquals(id, place.getLong("id"));
		assertEquals("Cafe", place.getString("name"));
		assertEquals(121.56, place.getDouble("lng"), 1e-9);
		assertEquals(tag, place.getJSONArray("tags").getJSONObject(0).getLong("id"));

		assertEquals(200, device.place22.delete(new ArrayList<Long>(Arrays.asList(id))).getCode());
		// Syncing again from the place's own updated_at returns the deleted place as a record
		// flagged is_remove, rather than leaving it out.
		JSONObject removed = device.place22.sync(place.getLong("updated_at"), 1, 128).getBody2JSONObject().getJSONArray("places")
				.getJSONObject(0);
		assertEquals(id, removed.getLong("id"));
		assertTrue(removed.getBoolean("is_remove"));
	}

	@Test
	public void aShareSentByOneUserIsReceivedByAnother() throws Exception {
		OtherDevice ann = OtherDevice.newAccount(phone.app, "Ann", "912500011");
		OtherDevice bob = OtherDevice.newAccount(phone.app, "Bob", "912500012");
		// share returns the new share's id, which the receiver's sync must echo back.
		long id = ann.share(bob.userId, "Zoo");

		JSONObject received = bob.shares.receivedSync(0, 1, 128).getBody2JSONObject().getJSONArray("shares").getJSONObject(0);
		assertEquals(id, received.getLong("id"));
		assertEquals(ann.userId, received.getJSONObject("sender_user").getLong("id"));
		assertEquals("Zoo", received.getJSONArray("places").getJSONObject(0).getString("name"));
		// A share that has only just been sent is not yet read by its receiver.
		assertFalse(received.getBoolean("is_read"));
		JSONObject sent = ann.shares.sentSync(0, 1, 128).getBody2JSONObject().getJSONArray("shares").getJSONObject(0);
		assertEquals(bob.userId, sent.getJSONArray("receiver_users").getJSONObject(0).getLong("id"));
	}

	@Test
	public void aSyncPagesToItsEnd() throws Exception {
		OtherDevice device = OtherDevice.newAccount(phone.app, "Ann", "912500021");
		for (String name : new String[] { "A", "B", "C" }) device.createPlace(name);
		int[] sizes = new int[3];
		for (int page = 1; page <= 3; page++) {
			JSONArray places = device.place22.sync(0, page, 2).getBody2JSONObject().getJSONArray("places");
			sizes[page - 1] = places.length();
		}
		// With a page size of 2, three places give 2 on page 1 and 1 on page 2. Page 3 is past the
		// end and comes back empty rather than failing, so the sizes read [2, 1, 0].
		assertEquals("[2, 1, 0]", Arrays.toString(sizes));
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheCallRetried() throws Exception {
		OtherDevice device = OtherDevice.newAccount(phone.app, "Ann", "912500031");
		String old = device.token.getString("access_token");
		// Every issued access token becomes invalid on the server, so the next call is rejected on
		// the old token. The wrapper must then refresh the token exactly once (counted by
		// refreshed) and repeat the call, which answers 200 and leaves a different token stored.
		LocalServer.expireAccessTokens();
		assertEquals(200, device.place22.tagSync(0, 1, 128).getCode());
		assertEquals(1, device.refreshed);
		assertNotEquals(old, device.token.getString("access_token"));
	}
}
