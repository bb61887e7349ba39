/*
 * Runs the settings and account screens under Robolectric, and checks both what the screens show
 * and what the server then holds, read back through EleaDriveWebAPI. Most tests sign an account in
 * on the Phone, launch the main activity, open settings from the drawer item, and then type, tap
 * and wait. Every view lookup goes through phone.current(), so a step always acts on the screen in
 * front. The account field is set by openSettings(name, number, email) and read later by the
 * password tests to log in again. The crop-screen test builds its activities directly and skips
 * the sign-in.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.common.usericon.activity.SelectUserImageActivity;
import com.common.usericon.activity.SignUpUserImageEditActivity;
import com.common.usericon.activity.UserImageEditActivity;
import com.jess.ui.TwoWayGridView;

import java.io.OutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.LocalServer;
import tw.com.valnevel.apps.ewhere.service.WebAPIConfigureManager;
import tw.com.valnevel.apps.ewhere.settings.SetDefaultNaviAppActivity;
import tw.com.valnevel.apps.ewhere.thirdpartynavimanager.ThirdPartyNaviManager;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/** Jobs I1-I8: the settings screen and the account, from the app's start, signed in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own Phone
	 * object.
	 */
	private final Phone phone = new Phone();
	/**
	 * Lets the tests query the server directly, apart from the app's own screens, to confirm what
	 * a screen change sent.
	 */
	private final EleaDriveWebAPI api = EleaDriveWebAPI.getInstance(phone.app);
	/**
	 * Login name of the signed-in account, "+886-" followed by the number. It stays null when a
	 * test signs in through signInWithoutPassword.
	 */
	private String account;

	@Test
	public void viewMyAccountAndAppInfo() throws Exception {
		openSettings("Ann", "912140001", "ann@example.com");
		assertEquals("Ann", text(R.id.textView_name));
		// The phone number may appear later than the name, so it is polled for rather than
		// asserted at once. The screen shows "+886 " followed by the number used to sign in.
		phone.until(() -> text(R.id.textView_phone).equals("+886 912140001"), 5000);
		assertEquals("ann@example.com", text(R.id.textView_email));
		assertTrue(view(R.id.linearLayout_AccountSection).isShown());
		assertEquals("1.0", text(R.id.textView_version));
		// No navigation app has been chosen yet, so the hint shows its prompt string.
		assertEquals(phone.app.getString(R.string.no_set_please_select_navi_app), text(R.id.textView_navi_preferences_Hint));
		open(R.id.frameLayout_policySection, WebViewActivity.class);
		// Robolectric's WebView shadow records the last URL loaded, which must be the one
		// Constants builds.
		assertEquals(Constants.getPrivcyUrl(phone.app), shadowOf((WebView) view(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void changeTheDisplayName() throws Exception {
		openSettings("Ann", "912140002", null);
		open(R.id.frameLayout_nameSection, ChangeUserNameActivity.class);
		type(R.id.editText_currentName, "Annabel Lee");
		click(R.id.button_changeButton);
		// Seeing the new name in settings means the change screen has returned, and me() then
		// confirms the server holds it.
		phone.until(() -> text(R.id.textView_name).equals("Annabel Lee"), 10000);
		assertEquals("Annabel Lee", me().getString("name"));
	}

	@Test
	public void aNameTooShortIsRefused() throws Exception {
		openSettings("Ann", "912140003", null);
		open(R.id.frameLayout_nameSection, ChangeUserNameActivity.class);
		// A one-letter name must bring up the length-rule alert instead of a request.
		type(R.id.editText_currentName, "A");
		click(R.id.button_changeButton);
		phone.until(() -> view(R.id.relativeLayout_Alert).isShown(), 5000);
		assertEquals(phone.app.getString(R.string.username_require_limitation), text(R.id.textView_DialogDescription));
		// The server still has the original name, so the refused change never reached it.
		assertEquals("Ann", me().getString("name"));
	}

	@Test
	public void changeTheProfilePhotoFromTheGallery() throws Exception {
		// An empty media row is inserted and then filled with a JPEG, so the gallery has one image
		// to list.
		Uri image = phone.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		writePhoto(image);
		openSettings("Ann", "912140004", null);
		click(R.id.frameLayout_userImage);
		// In this suite, item 1 of the photo-source dialog leads to SelectUserImageActivity and
		// item 0 to the camera intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		phone.until(() -> phone.current() instanceof SelectUserImageActivity, 5000);
		((TwoWayGridView) view(R.id.gridview)).performItemClick(null, 0, 0);
		// Home and back: the photo that the pause released is loaded again, in one zoom view.
		phone.until(() -> phone.current() instanceof UserImageEditActivity && view(R.id.zoom_image_view) != null, 5000);
		// The current zoom view is kept, to tell whether a new one is built after returning from
		// home.
		View before = view(R.id.zoom_image_view);
		phone.home();
		phone.reopen();
		// A different zoom view object shows that the photo was loaded again on resume.
		phone.until(() -> view(R.id.zoom_image_view) != before, 5000);
		// The container must hold exactly one child, so the reload replaces the earlier view
		// rather than adding a second one.
		assertEquals(1, ((ViewGroup) view(R.id.relativeLayout_imageContainer)).getChildCount());
		cropAndUpload();
		// The service's cached user must carry the same icon value as the server.
		assertEquals(me().getString("icon"), phone.service().getCurrentUser().getString("icon"));
		// The profile image shadow reports its source resource id, and it must no longer be the
		// default user icon.
		phone.until(() -> shadowOf(((ImageView) view(R.id.imageView_profileImage)).getDrawable()).getCreatedFromResId()
				!= R.drawable.icon_user_image_default, 10000);
	}

	@Test
	public void aCropScreenTakesNoConfirmBeforeItsPhotoIsLoaded() throws Exception {
		// A file path to which this test writes nothing, so the crop screen never gets a photo to
		// show.
		JSONObject image = new JSONObject().put("imageMember.path", "/sdcard/DCIM/none.jpg");
		// The same check runs for both crop screens, the settings one and the sign-up one.
		for (Class<? extends Activity> screen : Arrays.asList(UserImageEditActivity.class, SignUpUserImageEditActivity.class)) {
			Intent intent = new Intent(phone.app, screen).putExtra("image_data", new JSONParcelable(image));
			// Built straight through Robolectric, outside the Phone helper, and taken through
			// create, start and resume.
			Activity crop = Robolectric.buildActivity(screen, intent).create().start().resume().get();
			crop.findViewById(R.id.imageButton_topBarNewTalkButton).performClick();
			// The confirm tap must leave the screen open while it has no image.
			assertFalse(crop.isFinishing());
		}
	}

	@Test
	public void changeTheProfilePhotoWithTheCamera() throws Exception {
		// The main activity is kept because the camera result has to be delivered back to it.
		Activity main = openSettings("Ann", "912140014", null);
		click(R.id.frameLayout_userImage);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		phone.pump();
		// The first intent recorded in phone.external must be the image-capture request.
		Intent camera = phone.external.get(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The JPEG is written to the URI the app passed in EXTRA_OUTPUT, which is what a camera
		// app would fill.
		writePhoto((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Delivers RESULT_OK for that same capture intent to the activity that started it.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
		cropAndUpload();
	}

	@Test
	public void changeThePassword() throws Exception {
		// An email is given here so that changePassword picks the change-password row.
		openSettings("Ann", "912140005", "ann5@example.com");
		changePassword("secret1", "secret22", "secret22");
		// A successful change ends back on the main activity.
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		// Logging in with the new password against the server must return 200.
		assertEquals(200, api.login(account, "secret22").getCode());
	}

	@Test
	public void newAndConfirmPasswordsThatDifferAreRefused() throws Exception {
		openSettings("Ann", "912140006", null);
		changePassword("secret1", "secret22", "secret23");
		// Asserted straight after the tap, with no wait, so the mismatch alert must show at once.
		assertTrue(view(R.id.relativeLayout_Alert).isShown());
		assertEquals(phone.app.getString(R.string.new_passwd_not_match), text(R.id.textView_DialogDescription));
	}

	@Test
	public void aWrongOldPasswordIsRefused() throws Exception {
		openSettings("Ann", "912140007", null);
		changePassword("wrong11", "secret22", "secret22");
		phone.until(() -> view(R.id.relativeLayout_Alert).isShown(), 10000);
		assertEquals(phone.app.getString(R.string.incorrect_passwd), text(R.id.textView_DialogDescription));
		// The old password still logs in, so the refused change altered nothing on the server.
		assertEquals(200, api.login(account, "secret1").getCode());
	}

	@Test
	public void setTheEmailConfirmedByThePassword() throws Exception {
		openSettings("Ann", "912140008", null);
		// Without an email, the account-safety row opens the screen that sets an email confirmed
		// by the current password.
		open(R.id.frameLayout_accountSaftySection, SettingSafetyPasswordAndMailActivity.class);
		type(R.id.editText_setPassword, "secret1");
		type(R.id.editText_email, "ann8@example.com");
		click(R.id.button_applyButton);
		phone.until(() -> text(R.id.textView_email).equals("ann8@example.com"), 10000);
		// Only checks that some toast was shown.
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals("ann8@example.com", me().getString("email"));
	}

	@Test
	public void withoutPasswordOrEmailLogoutOffersToSetThemUp() throws Exception {
		// This account is added to the phone without a password or email, so the no-argument
		// openSettings() follows.
		signInWithoutPassword("Ann", "912140009");
		openSettings();
		click(R.id.button_logoutButton);
		// With neither a password nor an email set, logout shows the setup dialog instead of the
		// logout confirmation, and its positive button starts the setup.
		click(R.id.relativeLayout_SetupSaftyDialog, R.id.button_dialogPositive);
		phone.until(() -> phone.current() instanceof SettingSafetyMailActivity, 5000);
		type(R.id.editText_linkedEmail, "ann9@example.com");
		click(R.id.button_nextButton);
		// The email step comes first, and only after it does the password screen open.
		phone.until(() -> phone.current() instanceof SettingSafetyPasswordActivity, 10000);
		type(R.id.editText_setPassword, "secret9");
		type(R.id.editText_confirmPassword, "secret9");
		click(R.id.button_applyButton);
		phone.until(() -> text(R.id.textView_email).equals("ann9@example.com"), 10000);
		// The new email now works as the login name, together with the new password.
		assertEquals(200, api.login("ann9@example.com", "secret9").getCode());
	}

	@Test
	public void turnShareNotificationsOff() throws Exception {
		// Sign-up notifications start switched on, as the next assert shows.
		Activity main = openSettings("Ann", "912140010", null);
		ToggleButton toggle = (ToggleButton) view(R.id.toggleButton_settingToggleButton);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		// The preference is checked only after leaving settings for the search item and pumping.
		main.findViewById(R.id.frameLayout_searchMenuItem).performClick();
		phone.pump();
		assertFalse(phone.service().getSharedPreferences().getBoolean("pref_notification", true));
		// Waits for the first received-share sync to finish, so the share below counts as new.
		phone.until(() -> phone.service().getSharedPreferences().getBoolean("pref_sync_received_once", false), 10000);
		// A second account shares a place with this account's sid.
		OtherDevice.newAccount(phone.app, "Bob", "912140015").share(phone.service().getCurrentUserSid(), "Tea house");
		phone.service().syncShareReceived();
		// An unread count of 1 shows the share has arrived. After 500 more ms, no notification may
		// have been posted.
		phone.until(() -> phone.service().getDBStoreManager().getEWhereStore().getReceivedsUnreadCount() == 1, 10000);
		phone.run(500);
		assertEquals(0, shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void chooseTheDefaultNavigationApp() throws Exception {
		openSettings("Ann", "912140011", null);
		open(R.id.frameLayout_navi_preferencesSection, SetDefaultNaviAppActivity.class);
		ListView list = (ListView) view(R.id.listView_naviApps);
		// The list must show two apps, and row 1 is expected to be Waze.
		phone.until(() -> list.getChildCount() == 2, 5000);
		View waze = list.getChildAt(1);
		String name = phone.app.getString(R.string.wazemap_display_name);
		assertEquals(name, ((TextView) waze.findViewById(R.id.textView_ContactItemName)).getText().toString());
		waze.findViewById(R.id.relativeLayout_root).performClick();
		phone.until(() -> text(R.id.textView_navi_preferences_Hint).equals(name), 5000);
		// The service's navigation manager now returns the Waze package as the default.
		assertEquals(ThirdPartyNaviManager.WAZEMAP_PACKAGENAME, phone.service().getThirdPartyNaviManager().getDefaultNaviApp().getPackageName());
	}

	@Test
	public void logOut() throws Exception {
		openSettings("Ann", "912140012", "ann12@example.com");
		// Waits until tags have synced in and sync is idle, so that logout has stored data to
		// clear.
		phone.until(() -> phone.service().getDBStoreManager().getEWhereStore().getTags().length() > 0 && phone.syncIdle(), 10000);
		click(R.id.button_logoutButton);
		click(R.id.relativeLayout_DialogSettingView, R.id.button_dialogPositive);
		phone.until(() -> phone.current() instanceof LoginActivity, 10000);
		assertFalse(ValnevelAccountForPhone.isLogin(phone.app));
		// Logout must empty the stored tags and the service's shared preferences. The assert
		// message prints any entries that are left.
		assertEquals(0, phone.service().getDBStoreManager().getEWhereStore().getTags().length());
		assertTrue(phone.service().getSharedPreferences().getAll().toString(), phone.service().getSharedPreferences().getAll().isEmpty());
	}

	@Test
	public void logoutWithoutNetworkIsRefused() throws Exception {
		openSettings("Ann", "912140013", "ann13@example.com");
		// The active network is replaced with a disconnected Wi-Fi info, so the app sees no
		// connection.
		shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		click(R.id.button_logoutButton);
		click(R.id.relativeLayout_DialogSettingView, R.id.button_dialogPositive);
		phone.until(() -> ShadowToast.getLatestToast() != null, 5000);
		assertEquals(phone.app.getString(R.string.please_check_your_internet_connection_or_retry_later), ShadowToast.getTextOfLatestToast());
		// The app stays on the main activity, still logged in.
		assertTrue(phone.current() instanceof EWhereActivity);
		assertTrue(ValnevelAccountForPhone.isLogin(phone.app));
	}

	// --- steps

	private Activity openSettings(String name, String number, String email) throws Exception {
		// Every account gets the password "secret1", which the password tests use as the old
		// password.
		phone.signIn(name, number, email, "secret1");
		// The same "+886-" login form that signInWithoutPassword stores.
		account = "+886-" + number;
		return openSettings();
	}

	/**
	 * Launches, opens settings and waits until a name is shown, which the tests treat as the
	 * screen being ready. It returns the main activity for tests that use it again.
	 */
	private Activity openSettings() {
		Activity main = phone.launch();
		main.findViewById(R.id.frameLayout_settingMenuItem).performClick();
		phone.until(() -> text(R.id.textView_name).length() > 0, 10000);
		return main;
	}

	/** Signs up by phone alone, as the sign-up screens can, so the account has neither password nor email. */
	private void signInWithoutPassword(String name, String number) throws Exception {
		// The API has to be configured before any sign-up call.
		WebAPIConfigureManager.setupEleaDriveWebAPIConfigure(api);
		// Sign-up flow: get a token for the number, confirm it with the local server's
		// verification code, set only the name, then activate to get the login answer.
		String token = api.getUserSignup20().signup("+886", number).getBody2JSONObject().getString("signup_token");
		api.getUserSignup20().signupToken(token, LocalServer.getVerificationCode("+886-" + number));
		api.getUserSignup20().update(token, name, null, null);
		JSONObject login = api.getUserSignup20().activate(token).getBody2JSONObject();
		// The user object is taken out, so the rest of the activation answer is what addAccount
		// stores as a string.
		JSONObject user = (JSONObject) login.remove("user");
		Bundle userdata = new Bundle();
		userdata.putString("login_user_sid", String.valueOf(user.getLong("id")));
		// With no email on the account, the email key holds the "+886-" login name.
		userdata.putString("login_user_email", "+886-" + number);
		userdata.putString("login_user_phone", user.optString("phone"));
		ValnevelAccountForPhone.addAccount(phone.app, name, userdata, login.toString());
	}

	/** The password row shows in the email section, or, with no email set, in the account-safety section. */
	private void changePassword(String old, String password, String confirm) {
		// Which row is visible decides the path: the email-section row when shown, otherwise the
		// safety row used when no email is set.
		open(view(R.id.frameLayout_changePasswordSection).isShown() ? R.id.frameLayout_changePasswordSection
				: R.id.frameLayout_accountSaftySection_noSetEmail, ChangePasswordActivity.class);
		type(R.id.editText_currentPassword, old);
		type(R.id.editText_newPassword, password);
		type(R.id.editText_confirmPassword, confirm);
		click(R.id.button_changeButton);
	}

	/** Plays the camera (or a photo already in the album): a JPEG written to the media row. */
	private void writePhoto(Uri uri) throws Exception {
		try (OutputStream out = phone.app.getContentResolver().openOutputStream(uri)) {
			// A blank 400 by 300 ARGB bitmap is compressed as JPEG at quality 90.
			// Try-with-resources closes the stream once the write is done.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Waits for the photo in the crop screen, sends it, and waits until the server holds the new icon. */
	private void cropAndUpload() {
		// The zoom view is checked as well as the activity, because the activity can be current
		// before its photo view exists.
		phone.until(() -> phone.current() instanceof UserImageEditActivity && view(R.id.zoom_image_view) != null, 5000);
		click(R.id.imageButton_topBarNewTalkButton);
		// optString gives "" while the server has no icon, so the wait ends only once an icon is
		// set.
		phone.until(() -> phone.current() instanceof EWhereActivity && !me().optString("icon").isEmpty(), 10000);
	}

	/**
	 * The signed-in user as the server returns it. optJSONObject gives null when the answer has no
	 * "user" object.
	 */
	private JSONObject me() {
		return api.getUser20().me(null).getBody2JSONObject().optJSONObject("user");
	}

	private View view(int id) {
		// The lookup always targets the activity in front, so a screen change between two calls
		// changes where it looks.
		return phone.current().findViewById(id);
	}

	private String text(int id) {
		View v = view(id);
		// An absent view reads as "", which lets polled conditions run before their screen exists.
		return v == null ? "" : ((TextView) v).getText().toString();
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private void click(int id) {
		// Every tap is followed by phone.pump() before the next step.
		view(id).performClick();
		phone.pump();
	}

	/**
	 * Taps a row, then waits up to 5000 ms for the given activity class to be current.
	 */
	private void open(int row, Class<? extends Activity> screen) {
		click(row);
		phone.until(() -> screen.isInstance(phone.current()), 5000);
	}

	/** Taps a button of an in-layout dialog once it shows. */
	private void click(int dialog, int button) {
		// The dialog is a view inside the current layout, so it is found and waited on through
		// that activity.
		phone.until(() -> view(dialog).isShown(), 5000);
		view(dialog).findViewById(button).performClick();
		phone.pump();
	}
}
