/*
 * Runs place sharing under Robolectric: sending from a place, picking recipients, the received and
 * sent lists, reading, collecting, deleting and notifications. Each test makes accounts with
 * account(...). One is signed in on the phone, the others exist only on the local server, and each
 * gets its own BaseEWhereWebAPI logged in as that account. Server state is seeded through those
 * wrappers (ownPlace, share). The main activity is then launched and driven through the drawer,
 * the list fragments and the share screens. Checks read the screens, the server's synced share
 * lists and the service's local store, and list rows are built by calling the adapter's getView
 * directly.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.LocalServer;
import tw.com.valnevel.apps.ewhere.groupshare.SharePlaceFragmentActivity;
import tw.com.valnevel.apps.ewhere.service.WebAPIConfigureManager;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.oauth2.ValnevelOauth2Listener;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;
import tw.com.valnevel.webapi.ewhere.BaseEWhereWebAPI;
import tw.com.valnevel.webapi.ewhere.Place20r1;
import tw.com.valnevel.webapi.ewhere.Place23r1;
import tw.com.valnevel.webapi.ewhere.PlaceData;
import tw.com.valnevel.webapi.ewhere.PlaceShare22r1;

/** F1-F8: sharing places, received and sent shares, each from the app's start, signed in. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

	/**
	 * Static, so numbers keep counting across tests in the same JVM. Seeding from nanoTime keeps
	 * them apart between runs: for example, 950000000 + 123456 gives 950123456, then account()
	 * takes 950123457, and so on.
	 */
	private static long sNumber = 950000000L + System.nanoTime() % 1000000L;
	/**
	 * JUnit builds a new test instance for each method, so each test gets its own Phone.
	 */
	private final Phone phone = new Phone();

	/** An account on the sign-in stand-in, with the place-share wrapper signed in as it. */
	private static final class Account {
		/**
		 * Server id, used as a share recipient and as a group member.
		 */
		long id;
		String email;
		/**
		 * Authorised with this account's own login answer (see account()).
		 */
		BaseEWhereWebAPI api;

		/**
		 * A new wrapper on each call, all over the same api.
		 */
		PlaceShare22r1 shares() {
			return new PlaceShare22r1(api);
		}
	}

	// F1
	@Test
	public void shareOwnPlaceWithTypedEmail() throws Exception {
		// Ann is signed in on the phone, while Bob exists only on the server.
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		ownPlace(ann, "Tea house");
		EWhereActivity main = (EWhereActivity) phone.launch();
		Activity form = openShareForm(main);
		form.findViewById(R.id.linearLayout_addEmail).performClick();
		((EditText) form.findViewById(R.id.editText_emailInputBox)).setText(bob.email);
		((EditText) form.findViewById(R.id.editText_shareSubjectInputBox)).setText("Lunch");
		((EditText) form.findViewById(R.id.editText_shareMessageInputBox)).setText("At noon");
		form.findViewById(R.id.linarLayout_buttonSend).performClick();
		// listRow waits until the sent list has a row, which means the send has finished.
		View row = listRow(main, SentFragment.class, 0);
		assertEquals("Lunch", text(row, R.id.textView_shareMessageSubject));
		assertEquals("Bob", text(row, R.id.textView_shareMessageUser));
		// Bob's received list, read straight from the server, must carry the message and the
		// place.
		JSONObject got = firstShare(bob.shares().receivedSync(0, 1, 128).getBody2JSONObject());
		assertEquals("At noon", got.getString("message"));
		assertEquals("Tea house", got.getJSONArray("places").getJSONObject(0).getString("name"));
	}

	// F1: no recipient, a wrong e-mail, more than 60 e-mails
	@Test
	public void shareFormReportsMissingAndWrongRecipients() throws Exception {
		Account ann = account("Ann", true);
		ownPlace(ann, "Tea house");
		Activity form = openShareForm((EWhereActivity) phone.launch());
		// Sending with no recipient shows the select-contacts toast.
		form.findViewById(R.id.linarLayout_buttonSend).performClick();
		phone.pump();
		assertEquals(form.getString(R.string.please_select_contacts), ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.linearLayout_addEmail).performClick();
		((EditText) form.findViewById(R.id.editText_emailInputBox)).setText("bob@");
		form.findViewById(R.id.linarLayout_buttonSend).performClick();
		phone.pump();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(form.getString(R.string.the_email_format_error)));
		// One row was already added, and 60 more taps make 61 attempts, yet only 60 rows exist and
		// the limit toast shows, so 60 is the cap.
		for (int i = 0; i < 60; i++) form.findViewById(R.id.linearLayout_addEmail).performClick();
		phone.pump();
		assertEquals(60, ((android.view.ViewGroup) form.findViewById(R.id.linearLayout_inputUsers)).getChildCount());
		assertEquals(form.getString(R.string.reach_maximum_number_of_contacts_you_can_share), ShadowToast.getTextOfLatestToast());
		// None of the refused sends reached the server.
		assertEquals(0, ann.shares().sentSync(0, 1, 128).getBody2JSONObject().getJSONArray("shares").length());
	}

	// F2
	@Test
	public void pickRecipientsFromGroupFriendsAndPhoneContacts() throws Exception {
		Account ann = account("Ann", true);
		Account fay = account("Fay", false);
		Account gus = account("Gus", false);
		// A group owned by Ann, with Fay and Gus as members.
		LocalServer.addGroup(ann.id, "Team", fay.id, gus.id);
		// A contact on the phone only, with an email and no account.
		addPhoneContact("Dan", "dan@example.com");
		ownPlace(ann, "Tea house");
		EWhereActivity main = (EWhereActivity) phone.launch();
		Activity form = openShareForm(main);
		form.findViewById(R.id.linearLayout_chooseContact).performClick();
		// Both the phone contact and the group row must be listed before picking starts.
		phone.until(() -> row(form, "Dan") != null && row(form, "Team") != null, 10000);
		tap(row(form, "Fay"));
		// Searching "nobody" and then "dan" filters the list, and the group row disappears under
		// the filter.
		form.findViewById(R.id.imageButton_searchButton).performClick();
		((EditText) form.findViewById(R.id.editText_searchBar)).setText("nobody");
		phone.pump();
		((EditText) form.findViewById(R.id.editText_searchBar)).setText("dan");
		phone.pump();
		assertNull(row(form, "Team"));
		tap(row(form, "Dan"));
		// Leaving the search brings back the full list with the group.
		form.findViewById(R.id.imageView_topBarSearchContactsBackButton).performClick();
		// Opening the group lists its members, and Gus is picked from among them.
		tap(row(form, "Team"));
		phone.until(() -> row(form, "Gus") != null, 5000);
		tap(row(form, "Gus"));
		// The waits show three send taps. The first goes back from the group to the top list, the
		// second goes back from the picker to the form, and the third sends.
		form.findViewById(R.id.linarLayout_buttonSend).performClick();
		phone.until(() -> row(form, "Team") != null, 5000);
		form.findViewById(R.id.linarLayout_buttonSend).performClick();
		phone.until(() -> form.findViewById(R.id.editText_shareSubjectInputBox) != null, 5000);
		form.findViewById(R.id.linarLayout_buttonSend).performClick();
		// Recipients are joined by commas: Fay, Gus, then Dan's email address.
		assertEquals("Fay,Gus,dan@example.com", text(listRow(main, SentFragment.class, 0), R.id.textView_shareMessageUser));
		assertEquals(1, gus.shares().receivedSync(0, 1, 128).getBody2JSONObject().getJSONArray("shares").length());
	}

	// F3
	@Test
	public void receivedListFromTheDrawerShowsAShareOfAnotherAccount() throws Exception {
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		// Bob shares with Ann, so the share is waiting for her before the app starts.
		share(bob, ann, "Tea time", "Tea house");
		EWhereActivity main = (EWhereActivity) phone.launch();
		main.findViewById(R.id.frameLayout_shareMenuItem).performClick();
		View row = listRow(main, ReceivedFragment.class, 0);
		assertEquals("Tea time", text(row, R.id.textView_shareMessageSubject));
		assertEquals("Bob", text(row, R.id.textView_shareMessageUser));
		// A new share shows the unread marker.
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView_shareMessageUnread).getVisibility());
		// The fragment's menu button opens the drawer, where the share item's badge counts one
		// unread share.
		fragment(main).getView().findViewById(R.id.relativeLayout_menu).performClick();
		View badge = main.findViewById(R.id.frameLayout_shareMenuItem).findViewById(R.id.frameLayout_messageIndicator);
		phone.until(() -> badge.getVisibility() == View.VISIBLE, 5000);
		assertEquals("1", text(badge, R.id.textView_profileSettingTitle));
		// The right segment switches to sent, and Ann has sent nothing, so the no-results view
		// shows.
		main.findViewById(R.id.toggleButton_segmentButtonRight).performClick();
		phone.until(() -> fragment(main) instanceof SentFragment && fragment(main).getView() != null, 5000);
		phone.until(() -> fragment(main).getView().findViewById(R.id.linearLayout_noResults).getVisibility() == View.VISIBLE, 5000);
	}

	// F4
	@Test
	public void receivedShareOpensIsReadAndIsCollected() throws Exception {
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		share(bob, ann, "Tea time", "Tea house");
		Activity content = openReceived((EWhereActivity) phone.launch());
		phone.until(() -> "Tea time".equals(text(content, R.id.textView_shareSubject)), 5000);
		// "See you" is the fixed message that share() always sends.
		assertEquals("See you", text(content, R.id.textView_Message));
		assertEquals("Bob", text(content, R.id.textView_selectedUserName));
		assertTrue(content.findViewById(R.id.textView_selectedUserName).isShown());
		assertTrue(content.findViewById(R.id.imageView_selectedUserImage).isShown());
		// Opening marks the share as read, both in the local store (count 0) and on the server
		// (is_read).
		phone.until(() -> store().getReceivedsUnreadCount() == 0, 5000);
		assertTrue(firstShare(ann.shares().receivedSync(0, 1, 128).getBody2JSONObject()).getBoolean("is_read"));
		// Collect saves the shared place to the local store and returns to the main activity.
		content.findViewById(R.id.linarLayout_buttonCollect).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity && store().getPlaces().length() == 1, 10000);
		assertEquals("Tea house", store().getPlaces().getJSONObject(0).getString("name"));
	}

	// F5
	@Test
	public void sentShareShowsRecipientsAndGoesToGo() throws Exception {
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		share(ann, bob, "For Bob", "Tea house");
		EWhereActivity main = (EWhereActivity) phone.launch();
		main.findViewById(R.id.frameLayout_shareMenuItem).performClick();
		// The received list must be showing before the right segment is tapped.
		phone.until(() -> fragment(main) instanceof ReceivedFragment && fragment(main).getView() != null, 5000);
		main.findViewById(R.id.toggleButton_segmentButtonRight).performClick();
		clickListRow(main, SentFragment.class, 0);
		phone.until(() -> phone.current() instanceof SentContentActivity, 5000);
		Activity content = phone.current();
		phone.until(() -> "For Bob".equals(text(content, R.id.textView_shareSubject)), 5000);
		ListView users = (ListView) content.findViewById(R.id.listView_User);
		assertEquals(1, users.getAdapter().getCount());
		assertTrue(textsOf(users.getAdapter().getView(0, null, users)).contains("Bob"));
		content.findViewById(R.id.linarLayout_buttonToGo).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 5000);
		// The server's to-go list comes to contain the place. String.valueOf keeps the check
		// running even on a null body.
		phone.until(() -> String.valueOf(new Place20r1(ann.api).togo().getBody2JSONObject()).contains("Tea house"), 10000);
	}

	// F6
	@Test
	public void onePlaceOfAShareIsEditedAndSharedOn() throws Exception {
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		Account cid = account("Cid", false);
		// Two places, so the content screen lists two rows.
		share(bob, ann, "Two places", "Tea house", "Noodle bar");
		EWhereActivity main = (EWhereActivity) phone.launch();
		Activity content = openReceived(main);
		ListView places = (ListView) content.findViewById(R.id.listView_POIs);
		phone.until(() -> places.getAdapter() != null && places.getAdapter().getCount() == 2, 5000);
		// Clicks row 1, "Noodle bar", and passes the row view, position and adapter id as a real
		// click would.
		places.performItemClick(places.getAdapter().getView(1, null, places), 1, places.getAdapter().getItemId(1));
		phone.until(() -> phone.current() instanceof ContentEditPlaceActivity, 5000);
		Activity place = phone.current();
		phone.until(() -> "Noodle bar".equals(text(place, R.id.editText_locationName)), 5000);
		// The position fine-tuned on the map goes on with the share.
		long t = SystemClock.uptimeMillis();
		// A lone ACTION_UP on the map capture opens the map editor.
		place.findViewById(R.id.imageView_locationMapCapture).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
		phone.until(() -> phone.current() instanceof EditPlaceActivity
				&& PlaceScreens.mapView(phone.current().getWindow().getDecorView()) != null, 5000);
		// Moves the map to 25.05, 121.52 at zoom 17, which apply then takes as the new position.
		PlaceScreens.mapView(phone.current().getWindow().getDecorView()).getMap()
				.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(25.05, 121.52), 17, 0, 0)));
		// Apply returns to the same place screen object.
		phone.current().findViewById(R.id.linearLayout_apply).performClick();
		phone.until(() -> phone.current() == place, 5000);
		((EditText) place.findViewById(R.id.editText_locationName)).setText("Noodles");
		place.findViewById(R.id.linearLayout_buttonShare).performClick();
		phone.until(() -> phone.current() instanceof SharePlaceFragmentActivity
				&& phone.current().findViewById(R.id.linarLayout_buttonSend) != null, 5000);
		Activity form = phone.current();
		form.findViewById(R.id.linearLayout_addEmail).performClick();
		((EditText) form.findViewById(R.id.editText_emailInputBox)).setText(cid.email);
		form.findViewById(R.id.linarLayout_buttonSend).performClick();
		// Waits for the sent row, which means the share to Cid was sent.
		listRow(main, SentFragment.class, 0);
		JSONObject got = firstShare(cid.shares().receivedSync(0, 1, 128).getBody2JSONObject()).getJSONArray("places").getJSONObject(0);
		assertEquals("Noodles", got.getString("name"));
		// The address stays "Noodle bar street" from share(), the name is the edited one, and lat
		// is the map's 25.05 instead of share()'s 25.04, within 1e-4.
		assertEquals("Noodle bar street", got.getString("address"));
		assertEquals(25.05, got.getDouble("lat"), 1e-4);
	}

	// F7
	@Test
	public void receivedAndSentRecordsAreDeleted() throws Exception {
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		// One share in each direction, so both the received list and the sent list have a record.
		share(bob, ann, "To Ann", "Tea house");
		share(ann, bob, "To Bob", "Tea house");
		EWhereActivity main = (EWhereActivity) phone.launch();
		main.findViewById(R.id.frameLayout_shareMenuItem).performClick();
		listRow(main, ReceivedFragment.class, 0);
		deleteFirstRecord(main);
		// The local received count drops to 0, and the received list is back in place of the
		// delete fragment.
		phone.until(() -> store().getReceivedsCount() == 0 && fragment(main) instanceof ReceivedFragment, 10000);
		// The server still lists the share but marks it with is_remove.
		assertTrue(firstShare(ann.shares().receivedSync(0, 1, 128).getBody2JSONObject()).getBoolean("is_remove"));
		main.findViewById(R.id.toggleButton_segmentButtonRight).performClick();
		listRow(main, SentFragment.class, 0);
		deleteFirstRecord(main);
		phone.until(() -> store().getSharesCount() == 0 && fragment(main) instanceof SentFragment, 10000);
		assertTrue(firstShare(ann.shares().sentSync(0, 1, 128).getBody2JSONObject()).getBoolean("is_remove"));
	}

	// F8: the first sync is silent; then one new share opens itself, several open the list
	@Test
	public void newReceivedSharesAreNotified() throws Exception {
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		// Shared before launch, so the first sync picks it up.
		share(bob, ann, "Before", "Tea house");
		phone.launch();
		// the first sync is over once it has noted itself
		phone.until(() -> phone.service().getSharedPreferences().getBoolean("pref_sync_received_once", false), 10000);
		// That share is stored as unread, yet no notification was posted.
		assertEquals(1, store().getReceivedsUnreadCount());
		assertEquals(0, notifications().size());
		share(bob, ann, "One", "Tea house");
		// One new share gives exactly one notification.
		Notification one = notifiedAfterPush(1);
		// Its intent opens that share's content screen.
		one.contentIntent.send();
		phone.until(() -> phone.current() instanceof ReceivedContentActivity
				&& "One".equals(text(phone.current(), R.id.textView_shareSubject)), 5000);
		// Two new shares together still give one notification, whose intent opens the main list.
		// That list needs at least four rows (index 3): Before, One, Two and Three.
		share(bob, ann, "Two", "Tea house");
		share(bob, ann, "Three", "Tea house");
		notifiedAfterPush(1).contentIntent.send();
		phone.until(() -> phone.current() instanceof EWhereActivity, 5000);
		listRow((EWhereActivity) phone.current(), ReceivedFragment.class, 3);
	}

	// F8: the switch in Settings
	@Test
	public void notificationsSwitchedOffInSettingsStayAway() throws Exception {
		Account ann = account("Ann", true);
		Account bob = account("Bob", false);
		EWhereActivity main = (EWhereActivity) phone.launch();
		main.findViewById(R.id.frameLayout_settingMenuItem).performClick();
		// Waits until the settings toggle exists and is on.
		phone.until(() -> main.findViewById(R.id.toggleButton_settingToggleButton) != null
				&& ((android.widget.ToggleButton) main.findViewById(R.id.toggleButton_settingToggleButton)).isChecked(), 5000);
		main.findViewById(R.id.toggleButton_settingToggleButton).performClick();
		main.findViewById(R.id.frameLayout_shareMenuItem).performClick();
		phone.until(() -> fragment(main) instanceof ReceivedFragment, 5000);
		share(bob, ann, "Quiet", "Tea house");
		// The share arrives and shows in the list, yet no notification is posted.
		push();
		listRow(main, ReceivedFragment.class, 0);
		assertEquals(0, notifications().size());
	}

	// ---- helpers ----

	private Account account(String name, boolean onThisPhone) throws Exception {
		// Takes the next number and advances the shared counter.
		String number = String.valueOf(sNumber++);
		Account a = new Account();
		a.email = name.toLowerCase() + number + "@example.com";
		// signIn returns the user JSON, whose id is used. Otherwise the local server creates the
		// account and returns its id.
		a.id = onThisPhone ? phone.signIn(name, number, a.email, "secret1").getLong("id")
				: LocalServer.addAccount(name, "+886", number, a.email, "secret1");
		EleaDriveWebAPI api = EleaDriveWebAPI.getInstance(phone.app);
		WebAPIConfigureManager.setupEleaDriveWebAPIConfigure(api);
		// Logs in as the account. The answer is kept final so the listener below can return it.
		final JSONObject token = api.login("+886-" + number, "secret1").getBody2JSONObject();
		// A wrapper for each account, pointed at the same base URL as the configured API.
		a.api = new BaseEWhereWebAPI(phone.app);
		a.api.setBaseUrl(api.getBaseUrl());
		// Always hands back that one login answer. All three refresh callbacks do nothing.
		a.api.setOauth2Listener(new ValnevelOauth2Listener<JSONObject>() {
			@Override public JSONObject getAccesstoken() { return token; }
			@Override public void onAccessTokenRefreshed(String url, JSONObject t) { }
			@Override public void onRefreshTokenInvalid(String url, JSONObject t) { }
			@Override public void onRefeshTokenExpired(String url, JSONObject t, Exception e) { }
		});
		return a;
	}

	private static void ownPlace(Account who, String name) {
		// A place owned by the account at fixed coordinates, with an empty list of ids. The call
		// must return 200.
		assertEquals(200, new Place23r1(who.api).create(name, 25.04, 121.51, "1 Road", "02", "", new ArrayList<Long>()).getCode());
	}

	/**
	 * Each name becomes a place at 25.04, 121.51 with the address name + " street". The share goes
	 * to the single recipient id, with empty email and id lists and the message "See you".
	 */
	private static void share(Account from, Account to, String subject, String... placeNames) {
		ArrayList<PlaceData> places = new ArrayList<>();
		for (String name : placeNames) {
			PlaceData p = new PlaceData();
			p.name = name;
			p.address = name + " street";
			p.lat = 25.04;
			p.lng = 121.51;
			places.add(p);
		}
		assertEquals(200, from.shares().share(new ArrayList<>(Arrays.asList(to.id)), new ArrayList<String>(),
				new ArrayList<Long>(), places, subject, "See you").getCode());
	}

	private static JSONObject firstShare(JSONObject syncAnswer) throws Exception {
		// Index 0 of the "shares" array. It throws when the array is empty.
		return syncAnswer.getJSONArray("shares").getJSONObject(0);
	}

	private EWhereStoreInterface store() {
		return phone.service().getDBStoreManager().getEWhereStore();
	}

	/** The place server's push of a received share, as the companion app hands it to the service. */
	private void push() {
		// An explicit class together with the share-received action, so the intent reaches
		// EWhereService.
		phone.app.startService(new Intent("tw.com.valnevel.ewhere.V2.2_SHARE_RECEIVED").setClass(phone.app,
				tw.com.valnevel.apps.ewhere.service.EWhereService.class));
		phone.pump();
	}

	private List<Notification> notifications() {
		// Every notification that the shadow NotificationManager holds.
		return shadowOf((NotificationManager) phone.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/**
	 * Cancels earlier notifications first, so the count reflects only this push. It then waits
	 * until exactly that many are shown and returns the first.
	 */
	private Notification notifiedAfterPush(int count) {
		((NotificationManager) phone.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancelAll();
		push();
		phone.until(() -> notifications().size() == count, 10000);
		return notifications().get(0);
	}

	private static Fragment fragment(Activity main) {
		// The fragment currently in the tab content container.
		return main.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** Row `position` of the list fragment of that class, once it shows at least so many rows. */
	private View listRow(EWhereActivity main, Class<?> fragmentClass, int position) {
		// Waits for the fragment class, its view, its adapter and at least position + 1 rows. For
		// example, position 3 needs 4 rows.
		phone.until(() -> fragmentClass.isInstance(fragment(main)) && fragment(main).getView() != null
				&& ((ListFragment) fragment(main)).getListAdapter() != null
				&& ((ListFragment) fragment(main)).getListAdapter().getCount() > position, 10000);
		ListView list = ((ListFragment) fragment(main)).getListView();
		// getView(position, null, list) builds a fresh row view, not the one laid out on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private void clickListRow(EWhereActivity main, Class<?> fragmentClass, int position) {
		View row = listRow(main, fragmentClass, position);
		ListView list = ((ListFragment) fragment(main)).getListView();
		// The click goes through the ListView with the row, its position and its item id, as a
		// user tap would, and is then pumped.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		phone.pump();
	}

	private Activity openReceived(EWhereActivity main) {
		main.findViewById(R.id.frameLayout_shareMenuItem).performClick();
		clickListRow(main, ReceivedFragment.class, 0);
		phone.until(() -> phone.current() instanceof ReceivedContentActivity, 5000);
		return phone.current();
	}

	/** Delete in the list's bar, tick the first record, Delete, confirm. */
	private void deleteFirstRecord(EWhereActivity main) {
		// The delete button puts the list into delete mode, whose fragment holds the rows to tick.
		main.findViewById(R.id.imageButton_topDeleteButton).performClick();
		clickListRow(main, ShareRecordDeleteFragment.class, 0);
		main.findViewById(R.id.linearLayout_buttonDelete).performClick();
		// The confirmation is a real Dialog, taken from ShadowDialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_dialogDelete).performClick();
	}

	/** From the drawer's Places, the first place, its detail, Share. */
	private Activity openShareForm(EWhereActivity main) {
		main.findViewById(R.id.frameLayout_favoriteMenuItem).performClick();
		// Waits for the places list to hold exactly one place, the one the test created.
		phone.until(() -> main.findViewById(R.id.dragSortlist) != null
				&& ((ListView) main.findViewById(R.id.dragSortlist)).getAdapter().getCount() == 1, 10000);
		ListView places = (ListView) main.findViewById(R.id.dragSortlist);
		places.getAdapter().getView(0, null, places).findViewById(R.id.relativeLayout_root).performClick();
		phone.until(() -> phone.current() instanceof PlaceDetailActivity, 5000);
		phone.current().findViewById(R.id.linearLayout_buttonShare).performClick();
		phone.until(() -> phone.current() instanceof SharePlaceFragmentActivity
				&& phone.current().findViewById(R.id.linarLayout_buttonSend) != null, 5000);
		phone.pump();
		return phone.current();
	}

	/** The row of the screen's contact list that shows the text, or null. */
	private static View row(Activity screen, String text) {
		ListView list = (ListView) screen.findViewById(R.id.listView_list);
		// When the screen has no contact list, the loop ends at once and null is returned.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row matches when any visible TextView in it has exactly this text.
			if (textsOf(row).contains(text)) return row;
		}
		return null;
	}

	/**
	 * Depth first through ViewGroups. Only each TextView's own visibility is checked, so a hidden
	 * parent does not drop its children.
	 */
	private static List<String> textsOf(View v) {
		List<String> texts = new ArrayList<>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			texts.addAll(textsOf(((android.view.ViewGroup) v).getChildAt(i)));
		}
		return texts;
	}

	private static void tap(View v) {
		// A press and then a release, with zero times and coordinates, so the view's touch
		// handling sees a full tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Adds a contact with a name and an e-mail address, as the phone's contacts app does. */
	private void addPhoneContact(String name, String email) {
		ContentResolver r = phone.app.getContentResolver();
		// Inserts a raw contact, then two data rows keyed by its id: the structured name and the
		// email, each stored in DATA1.
		long id = ContentUris.parseId(r.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		for (String[] d : new String[][] { { StructuredName.CONTENT_ITEM_TYPE, name }, { Email.CONTENT_ITEM_TYPE, email } }) {
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
			v.put(ContactsContract.Data.MIMETYPE, d[0]);
			v.put(ContactsContract.Data.DATA1, d[1]);
			r.insert(ContactsContract.Data.CONTENT_URI, v);
		}
	}
}
