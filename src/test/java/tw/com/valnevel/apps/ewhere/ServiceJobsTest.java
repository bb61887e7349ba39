/*
 * Tests the background service from the outside: broadcasts start it, it registers push resources
 * with the companion app's provider, it syncs everything at launch, and each push action syncs its
 * own kind of data. It retries a sync that failed in the background and refreshes, expires or
 * drops the sign-in. Most tests go through start, which signs in, builds a second device of the
 * same user to change server data as another phone would, launches, and waits for the first sync.
 * Pushes are sent by starting EWhereService with an intent. await then polls until the expected
 * row shows up and the sync thread is idle.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.LocalServer;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ezservice.EpnsPushProvider;
import tw.com.valnevel.contentprovider.eleadrive.EleaDriveStore;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.webapi.ewhere.EWhereWebAPI;

/** K1-K4: the background service, sync, push and staying signed in, through EWhereService as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

	/**
	 * push appends the action to this prefix; "PLACE", for example, gives
	 * tw.com.valnevel.ewhere.PLACE.
	 */
	private static final String PUSH = "tw.com.valnevel.ewhere.";

	private Phone phone;
	/**
	 * The signed-in user's server id, read from signIn's result. Shares and groups are addressed
	 * to it.
	 */
	private long me;
	/** The user's second phone. */
	private OtherDevice mine;
	private EWhereStoreInterface store;

	/** Signed in, launched from the launcher, first full sync done. */
	private void start(String number) throws Exception {
		phone = new Phone();
		me = phone.signIn("Kay", number, "secret1").getLong("id");
		mine = new OtherDevice(phone.app, me, "+886-" + number, "secret1");
		assertTrue(phone.launch() instanceof EWhereActivity);
		store = phone.service().getDBStoreManager().getEWhereStore();
		// A new account's first sync stores two tags; start takes that as the sign that the first
		// full sync is done.
		await(() -> store.getTags().length() == 2);
	}

	/** Waits for the condition, then for the sync thread to go idle. */
	private void await(BooleanSupplier condition) {
		// Requiring syncIdle as well keeps a pass that is still running from changing the store
		// after the wait ends.
		phone.until(() -> condition.getAsBoolean() && phone.syncIdle(), 15000);
	}

	/** A push message as the companion app's push store hands it to the registered service. */
	private void push(String action, String message) {
		// setClass sends the intent straight to EWhereService. The event and message extras look
		// like a push delivery, and pump runs the start on the main looper.
		phone.app.startService(new Intent(PUSH + action).setClass(phone.app, EWhereService.class)
				.putExtra("event", "onMessage").putExtra("message", message));
		phone.pump();
	}

	private String resources() {
		Cursor c = phone.app.getContentResolver().query(Uri.parse("content://" + EpnsPushProvider.AUTHORITY + "/app_resource"),
				null, null, null, null);
		StringBuilder text = new StringBuilder();
		// Columns 0 to 2 of each row are joined by spaces, and the rows are appended with no
		// separator.
		while (c.moveToNext()) {
			text.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2));
		}
		// JSON-escaped slashes are turned back into plain ones, so that contains checks can use
		// plain paths.
		return text.toString().replace("\\/", "/");
	}

	@Test
	public void k1_bootStartsTheServiceWhichRegistersItsPushResourcesAndComesBack() {
		phone = new Phone();
		phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull(phone.service());
		String registered = resources();
		// Each row starts with the package and service class, so the first row decides this check.
		assertTrue(registered, registered.startsWith(phone.app.getPackageName() + " " + EWhereService.class.getName()));
		assertTrue(registered, registered.contains("tw.com.valnevel.ewhere/v2.2/share/received"));

		phone.service().onDestroy();
		// Destroying the service queues a start of EWhereService, which is how it comes back.
		assertEquals(EWhereService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void k1_withoutTheCompanionAppTheServiceStopsUntilItIsInstalled() {
		// A Phone built with false has no companion app, so boot leaves the service down and
		// registers no resources.
		phone = new Phone(false);
		phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(phone.service());
		assertEquals("", resources());

		phone.installCompanionApp();
		phone.broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + Phone.EZSERVICE)));
		assertNotNull(phone.service().getDBStoreManager());
		// The service is up as soon as the package broadcast is handled, but its resources are
		// registered later, so this polls.
		phone.until(() -> resources().contains("tw.com.valnevel.ewhere/place/tag/sequence"), 5000);
	}

	@Test
	public void k2_launchSyncsAllDataIntoTheStore() throws Exception {
		phone = new Phone();
		me = phone.signIn("Kay", "912300001", "secret1").getLong("id");
		mine = new OtherDevice(phone.app, me, "+886-912300001", "secret1");
		long tag = mine.createTag("Food");
		long place = mine.createPlace("Cafe", tag);
		OtherDevice friend = OtherDevice.newAccount(phone.app, "Lee", "912300002");
		friend.share(me, "Zoo");
		mine.share(friend.userId, "Hill");
		// All of this is set up on the server before launch, so only the launch sync can bring it
		// in.
		LocalServer.addGroup(me, "Team", friend.userId);

		phone.launch();
		store = phone.service().getDBStoreManager().getEWhereStore();
		EleaDriveStore users = phone.service().getDBStoreManager().getEleaDriveStore();
		await(() -> store.getSharesCount() == 1);
		assertEquals(place, store.getPlacesByTagSids(new long[] { tag }).getJSONObject(0).getLong("sid"));
		// Three tags: the two a new account starts with plus Food.
		assertEquals(3, store.getTags().length());
		assertEquals(1, store.getReceivedsUnreadCount());
		assertEquals("Lee", users.getUserBySid(friend.userId).getString("name"));
		assertNotNull(users.getUserBySid(me));
		assertEquals(1, users.getGroups().length());
	}

	@Test
	public void k3_aPushForEachResourceSyncsIt() throws Exception {
		start("912300011");
		OtherDevice friend = OtherDevice.newAccount(phone.app, "Lee", "912300012");

		long place = mine.createPlace("Pier");
		// Each push here carries an empty message: the action alone picks what gets synced.
		push("PLACE", "{}");
		await(() -> store.getPlaceBySid(place) != null);

		long tag = mine.createTag("Bars");
		push("TAG", "{}");
		await(() -> store.getTagBySid(tag) != null);

		long ordered = mine.createTag("Parks");
		push("PLACE_TAG_SEQUENCE", "{}");
		await(() -> store.getSequenceByUserTagSidAndPlaceId(ordered, 0) != null);
		// This push syncs only order rows: a sequence row for the new tag, with place id 0, is
		// stored while the tag itself is not.
		assertNull(store.getTagBySid(ordered));

		friend.share(me, "Zoo");
		push("V2.2_SHARE_RECEIVED", "{}");
		await(() -> store.getReceivedsCount() == 1);

		mine.share(friend.userId, "Hill");
		push("V2.2_SHARE_SENT", "{}");
		await(() -> store.getSharesCount() == 1);

		push("TOGO", "{\"togo\":{\"serial\":5,\"status\":\"togo\",\"places\":[{\"name\":\"Gate\",\"lat\":25.1,\"lng\":121.6}]}}");
		// TOGO and MYCAR carry their data in the message itself, so nothing is fetched; the test
		// polls for the parsed result.
		phone.until(() -> phone.service().checkTogo(), 5000);
		assertEquals(5, phone.service().getTogo().getJSONObject("togo").getLong("serial"));

		push("V2.2_MYCAR", "{\"data\":{\"type\":\"mobile_set\",\"mycar\":{\"location\":{\"lat\":25.2,\"lng\":121.7,"
				+ "\"client_created_at\":1000,\"set_from\":\"mobile\",\"status\":\"move\"}}}}");
		phone.until(() -> phone.service().getFindMyCarManager().getMyCarLocation() != null, 5000);
		assertEquals(25.2, phone.service().getFindMyCarManager().getMyCarLocation().getLat(), 1e-9);

		// the push channel (re)connected: everything is synced again
		long missed = mine.createPlace("Dock");
		// An epns onCreated event starts a full sync, so a place created with no push of its own
		// still arrives.
		phone.broadcast(new Intent("tw.com.valnevel.epns.EVENT").putExtra("event", "onCreated"));
		await(() -> store.getPlaceBySid(missed) != null);
	}

	@Test
	public void k3_aSyncThatFailedInTheBackgroundRunsWhenTheAppComesBack() throws Exception {
		start("912300051");
		phone.home();
		assertTrue(phone.service().isBackground());
		// The phone is offline: nothing listens at the place server's address.
		EWhereWebAPI api = phone.service().getWebAPIManager().getEWhereWebAPI();
		String online = api.getBaseUrl();
		// The socket is bound only to get a free port and is closed at the end of the block, so
		// requests to that port are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			api.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort());
		}
		long place = mine.createPlace("Pier");
		push("PLACE", "{}");
		// The pass fails and waits to retry; in the background the retry then waits for the app.
		phone.until(() -> phone.syncState() == Thread.State.TIMED_WAITING, 5000);
		phone.until(phone::syncIdle, 10000);
		api.setBaseUrl(online);
		// The server address is back, yet the place is still missing, which shows the retry did
		// not run while the app was in the background.
		assertNull(store.getPlaceBySid(place));
		phone.reopen();
		await(() -> store.getPlaceBySid(place) != null);
	}

	@Test
	public void k4_aRefreshedTokenIsSavedIntoTheAccount() throws Exception {
		start("912300021");
		String old = ValnevelAccountForPhone.getAccessTokenString(phone.app);
		// With the access token expired, the sync for this push can only succeed after a refresh.
		LocalServer.expireAccessTokens();
		long place = mine.createPlace("Pier");
		push("PLACE", "{}");
		await(() -> store.getPlaceBySid(place) != null);
		// A different stored token shows the refreshed one was written into the account.
		assertNotEquals(old, ValnevelAccountForPhone.getAccessTokenString(phone.app));
		assertTrue(ValnevelAccountForPhone.isLogin(phone.app));
	}

	@Test
	public void k4_anExpiredRefreshTokenSignsOutClearsTheStoreAndLeadsToLogin() throws Exception {
		start("912300031");
		LocalServer.expireAccessTokens();
		LocalServer.expireRefreshTokens();
		push("PLACE", "{}");
		String expired = phone.app.getString(R.string.the_accesstoken_has_expired);
		phone.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& expired.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()))
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null, 10000);
		assertFalse(ValnevelAccountForPhone.isLogin(phone.app));
		// Sign-out and clearing the store have already happened while the dialog is still open.
		assertEquals(0, store.getTags().length());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.until(() -> phone.current() instanceof LoginActivity, 5000);
		// ends the service with the test: signed out, its sync would retry every 5 s for good
		phone.service().onDestroy();
	}

	@Test
	public void k4_removingTheAccountSignsOutLocally() throws Exception {
		start("912300041");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(phone.app);
		// The first sync leaves this preference set. Removing the account clears it and empties
		// the store without any screen being used.
		assertTrue(settings.contains("pref_sync_received_once"));
		AccountManager.get(phone.app).removeAccountExplicitly(ValnevelAccountForPhone.getAccount(phone.app));
		phone.until(() -> store.getTags().length() == 0 && !settings.contains("pref_sync_received_once"), 5000);
	}
}
