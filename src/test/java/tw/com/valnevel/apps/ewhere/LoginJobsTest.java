/*
 * Drives the login screens on a Robolectric phone against the local stub server. Each test seeds
 * an account with `LocalServer.addAccount`, then types into fields, clicks buttons and waits with
 * `phone.until` for the next activity. Verification codes are read back from `LocalServer`.
 * Results are checked through the activity shown, the latest toast, the `AccountManager` accounts
 * of type "com.eleadrive", the stored user data, and a fresh login through `EleaDriveWebAPI`. The
 * helpers `tap`, `openPhoneLogin` and `assertRefused` all act on the one `phone` field, which
 * JUnit builds anew for each test method.
 */
package tw.com.valnevel.apps.ewhere;

import static tw.com.valnevel.apps.ewhere.Phone.clickLink;
import static tw.com.valnevel.apps.ewhere.Phone.text;
import static tw.com.valnevel.apps.ewhere.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.LocalServer;
import tw.com.valnevel.apps.ewhere.countrieslistview.CountryJSONObject;
import tw.com.valnevel.apps.ewhere.login.mail.LoginEmailActivity;
import tw.com.valnevel.apps.ewhere.login.mail.LoginPhoneNumberBindingActivity;
import tw.com.valnevel.apps.ewhere.login.mail.LoginPhoneVerifcationActivity;
import tw.com.valnevel.apps.ewhere.login.mail.LoginVerifcationMailActivity;
import tw.com.valnevel.apps.signup.LoginVerifyMailActivity;
import tw.com.valnevel.apps.signup.PhoneNumberActivity;
import tw.com.valnevel.apps.signup.ResetPasswordActivity;
import tw.com.valnevel.apps.signup.VerifcationCodeActivity;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/** A3-A8 and A14: open from EZTalk, log in by phone or e-mail, verify an e-mail login, pick a country, reset a password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/**
	 * Sent as `caller_class_name` by `fromEzTalk`; the place test checks that the opened screen
	 * still carries it.
	 */
	private static final String EZTALK = "tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity";

	private final Phone phone = new Phone();

	@Test
	public void openFromEzTalkWithAToGo() throws Exception {
		phone.signIn("Ann", "912000301", "secret1");
		Activity first = phone.launch();
		JSONObject togo = new JSONObject("{\"togo\":{\"status\":\"togo\",\"places\":[{\"name\":\"Gate\",\"lat\":25.1,\"lng\":121.6}]}}");
		// Stores the togo on the server first, so the serial put in the bundle refers to a record
		// that exists there.
		long serial = phone.service().getWebAPIManager().getEWhereWebAPI().place20().togoSet(togo)
				.getBody2JSONObject().getJSONObject("togo").getLong("serial");
		Bundle bundle = new Bundle();
		bundle.putLong("togo", serial);
		phone.launch(fromEzTalk(Constants.ACTION_TOGO, bundle));
		// Waits for a second `EWhereActivity`, not the one already shown by the first launch.
		phone.until(() -> phone.current() instanceof EWhereActivity && phone.current() != first, 10000);
		assertEquals(Constants.ACTION_TOGO, phone.current().getIntent().getAction());
		// The serial must reach the fragment in `R.id.realtabcontent` as its "togo" argument.
		assertEquals(serial, phone.current().getFragmentManager().findFragmentById(R.id.realtabcontent).getArguments().getLong("togo"));
		// `getTogo` can still be null when the screen shows, so this waits for it separately.
		phone.until(() -> phone.service().getTogo() != null, 10000);
		assertEquals(serial, phone.service().getTogo().getJSONObject("togo").getLong("serial"));
	}

	@Test
	public void openFromEzTalkWithAPlace() throws Exception {
		phone.signIn("Ann", "912000302", "secret1");
		Bundle bundle = new Bundle();
		// The place goes in as a JSON string with lat and lng as strings; only its name is looked
		// for on screen.
		bundle.putString("placeJsonObj", "{\"name\":\"Harbour Cafe\",\"address\":\"Pier 2\",\"lat\":\"25.1\",\"lng\":\"121.6\"}");
		phone.launch(fromEzTalk(Intent.ACTION_VIEW, bundle));
		phone.until(() -> phone.current() instanceof PlaceDetailActivity, 10000);
		phone.until(() -> shows(phone.current().getWindow().getDecorView(), "Harbour Cafe"), 5000);
		assertEquals(EZTALK, phone.current().getIntent().getStringExtra("caller_class_name"));
	}

	@Test
	public void chooseLogInOrRegister() {
		Activity welcome = phone.launch();
		Activity screen = tap(welcome, R.id.button_mainRegister);
		assertTrue(screen instanceof PhoneNumberActivity);
		// States are compared by name: "SIGN_UP" after Register, then "SIGN_IN" after Login.
		assertEquals("SIGN_UP", phone.service().getStateMachine().getState().toString());
		screen = tap(screen, R.id.imageButton_BottomCancelButton);
		assertTrue(screen instanceof LoginActivity);
		screen = tap(screen, R.id.button_mainLogin);
		assertTrue(screen instanceof LoginPhoneNumberActivity);
		assertEquals("SIGN_IN", phone.service().getStateMachine().getState().toString());
	}

	@Test
	public void logInWithPhoneAndPassword() throws Exception {
		// The country code and number are stored apart; the assertion after login expects them
		// joined as "+1-2025550101".
		LocalServer.addAccount("Ann", "+1", "2025550101", null, "secret1");
		Activity screen = openPhoneLogin();
		type(screen, R.id.editText_PhoneNumber, "2025550101");
		type(screen, R.id.editText_password, "secret1");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		assertEquals("+1-2025550101", ValnevelAccountForPhone.getUserData(phone.app, "login_user_email"));
		// Also waits until the EWhere store holds at least one tag.
		phone.until(() -> phone.service().getDBStoreManager().getEWhereStore().getTags().length() > 0, 10000);
	}

	@Test
	public void phoneLoginChecksTheFieldsAndThePassword() {
		LocalServer.addAccount("Ann", "+1", "2025550102", null, "secret1");
		Activity screen = openPhoneLogin();
		// With both fields empty, the button must give the phone-number toast and stay on this
		// screen.
		assertRefused(screen, R.id.imageButton_loginButton, R.string.please_enter_phone_number);
		type(screen, R.id.editText_PhoneNumber, "2025550102");
		type(screen, R.id.editText_password, "12345");
		// "12345" has 5 characters, outside 6 to 20, so the toast names the length rule.
		assertRefused(screen, R.id.imageButton_loginButton, R.string.your_password_must_be_6_to_20_characters_please_try_again);
		// "secret9" passes the length rule but is not the stored password, so the refusal is
		// `password_error`.
		type(screen, R.id.editText_password, "secret9");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.app.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// Runs 300 ms more so that a late screen change or account creation would still be seen by
		// the check.
		phone.run(300);
		assertTrue(phone.current() == screen && noAccount());
	}

	@Test
	public void logInWithEmailAndPassword() {
		LocalServer.addAccount("Cat", null, null, "cat@example.com", "secret1");
		Activity screen = tap(openPhoneLogin(), R.id.imageButton_emailLoginButton);
		assertTrue(screen instanceof LoginEmailActivity);
		type(screen, R.id.editText_Email, "cat@example.com");
		type(screen, R.id.editText_password, "secret1");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		phone.run(500);
		// Exactly one "com.eleadrive" account must exist after the e-mail login.
		assertEquals(1, AccountManager.get(phone.app).getAccountsByType("com.eleadrive").length);
		assertEquals("cat@example.com", ValnevelAccountForPhone.getUserData(phone.app, "login_user_email"));
		// `phone.shown` holds screen class names in order; after `LoginEmailActivity` only
		// `EWhereActivity` may follow, so no binding or verification screen is passed.
		assertEquals(Arrays.asList("EWhereActivity"), phone.shown.subList(phone.shown.indexOf("LoginEmailActivity") + 1, phone.shown.size()));
	}

	@Test
	public void emailLoginChecksTheAddress() {
		LocalServer.addAccount("Cat", null, null, "cat2@example.com", "secret1");
		Activity screen = tap(openPhoneLogin(), R.id.imageButton_emailLoginButton);
		// Without "@" the format check refuses; the next address has a valid form but is not
		// registered, so the server's toast is expected.
		type(screen, R.id.editText_Email, "cat2.example.com");
		type(screen, R.id.editText_password, "secret1");
		assertRefused(screen, R.id.imageButton_loginButton, R.string.email_format_errors_please_re_enter_and_confirm_your_email);
		type(screen, R.id.editText_Email, "nobody@example.com");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.app.getString(R.string.the_email_is_not_registered).equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(phone.current() == screen && noAccount());
	}

	@Test
	public void verifyAnEmailLoginAndBindAPhoneNumber() throws Exception {
		// The server id is kept so that `login_user_sid` can be compared with it after the phone
		// number is bound.
		long id = LocalServer.addAccount("Dan", null, null, "dan@example.com", "secret1");
		Activity screen = tap(openPhoneLogin(), R.id.imageButton_emailLoginButton);
		type(screen, R.id.editText_Email, "dan@example.com");
		// Clicking the first link of `textView1` opens a dialog; `pump` lets it show before its OK
		// button is tapped.
		clickLink(screen, R.id.textView1, 0);
		phone.pump();
		screen = tap(screen, R.id.button_DialogOk);
		assertTrue(screen instanceof LoginVerifcationMailActivity);
		// A code exists on the stub server only after the app asks for one, so this waits.
		phone.until(() -> LocalServer.getVerificationCode("dan@example.com") != null, 10000);
		type(screen, R.id.editText_VerifyCode, LocalServer.getVerificationCode("dan@example.com"));
		screen = tap(screen, R.id.imageButton_verifyButton);
		assertTrue(screen instanceof LoginPhoneNumberBindingActivity);
		type(screen, R.id.editText_PhoneNumber, "2025550103");
		screen.findViewById(R.id.imageButton_verifyButton).performClick();
		phone.pump();
		// The dialog shows "+1 2025550103" with a space, while the server keys the code by
		// "+1-2025550103".
		assertEquals("+1 2025550103", text(screen, R.id.textView_DialogPhoneNumber));
		screen = tap(screen, R.id.button_DialogOk);
		assertTrue(screen instanceof LoginPhoneVerifcationActivity);
		assertEquals("+1 2025550103", text(screen, R.id.textView_PhoneNumber));
		String waiting = text(screen, R.id.textView_CountingBackCount);
		phone.run(1500);
		// The countdown text must change within 1500 ms.
		assertTrue(!waiting.equals(text(screen, R.id.textView_CountingBackCount)));
		// The code runs out while the user is in another app: the resend button shows on return.
		phone.home();
		// Advances the main looper's clock by 601 seconds while the app is in the background.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601));
		phone.reopen();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_ResendButton).getVisibility());
		type(screen, R.id.editText_VerifyCode, LocalServer.getVerificationCode("+1-2025550103"));
		screen.findViewById(R.id.imageButton_verifyButton).performClick();
		// A separate variable is needed for the lambda, because `screen` is reassigned and so is
		// not effectively final.
		Activity verify = screen;
		phone.until(() -> verify.findViewById(R.id.relativeLayout_CompletedDialog).getVisibility() == View.VISIBLE, 10000);
		tap(screen, R.id.button_DialogConfirm);
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		assertEquals(String.valueOf(id), ValnevelAccountForPhone.getUserData(phone.app, "login_user_sid"));
		// Logging in by the bound number with the account's password must now give code 200.
		assertEquals(200, api().login("+1-2025550103", "secret1").getCode());
	}

	@Test
	public void pickACountryFromTheIndexedSearchableList() {
		LocalServer.addAccount("Eve", "+886", "912000304", null, "secret1");
		Activity screen = tap(openPhoneLogin(), R.id.frameLayout_CountryName);
		assertTrue(screen instanceof CountryListViewActivity);
		ListView list = (ListView) screen.findViewById(R.id.country_lvcountry);
		View sideBar = screen.findViewById(R.id.sidrbar);
		// The side bar is split into 27 equal bands with one band before "A"; "T" - "A" is 19, so
		// "T" is band 20 and y = height × 20.5 / 27, the middle of that band.
		float y = (sideBar.getHeight() * (1 + 'T' - 'A') + sideBar.getHeight() / 2f) / 27f;
		sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("T", text(screen, R.id.textView_AlphabetNotication));
		// "taiw" must narrow the list to one country, whose code is "+886".
		type(screen, R.id.editText_Search, "taiw");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("+886", ((CountryJSONObject) list.getAdapter().getItem(0)).getCode());
		list.performItemClick(null, 0, 0);
		// Waits for a `LoginPhoneNumberActivity` other than the list's context, then takes the one
		// now shown.
		phone.until(() -> phone.current() instanceof LoginPhoneNumberActivity && phone.current() != list.getContext(), 5000);
		screen = phone.current();
		// The country label may fill in after the screen shows, so this waits for "+886" in it.
		phone.until(() -> text(phone.current(), R.id.textView_CountryName).contains("+886"), 5000);
		type(screen, R.id.editText_PhoneNumber, "912000304");
		type(screen, R.id.editText_password, "secret1");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
	}

	@Test
	public void forgotPasswordIsResetAfterSmsAndEmail() {
		// This account has an e-mail address, so the reset passes through the mail check; the next
		// test's account has none.
		LocalServer.addAccount("Fay", "+1", "2025550105", "fay@example.com", "secret1");
		Activity screen = openPhoneLogin();
		type(screen, R.id.editText_PhoneNumber, "2025550105");
		clickLink(screen, R.id.textView1, 0);
		phone.pump();
		screen = tap(screen, R.id.button_DialogOk);
		assertTrue(screen instanceof VerifcationCodeActivity);
		type(screen, R.id.editText_VerifyCode, LocalServer.getVerificationCode("+1-2025550105"));
		screen = tap(screen, R.id.imageButton_verifyButton);
		assertTrue(screen instanceof LoginVerifyMailActivity);
		type(screen, R.id.editText_Email, "fay@example.com");
		screen = tap(screen, R.id.imageButton_verifyButton);
		assertTrue(screen instanceof ResetPasswordActivity);
		// "abc12" matches in both fields but has 5 characters, so the length dialog must show.
		type(screen, R.id.editText_Password, "abc12");
		type(screen, R.id.editText_confirmPassword, "abc12");
		screen.findViewById(R.id.button_BottomApplyButton).performClick();
		phone.pump();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeLayout_PasswordLengthDialog).getVisibility());
		type(screen, R.id.editText_Password, "newpass1");
		type(screen, R.id.editText_confirmPassword, "newpass1");
		screen.findViewById(R.id.button_BottomApplyButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		// The new password must work with an e-mail login as well.
		assertEquals(200, api().login("fay@example.com", "newpass1").getCode());
	}

	@Test
	public void forgotPasswordWithoutAnEmailGoesStraightToTheReset() {
		LocalServer.addAccount("Gus", "+1", "2025550106", null, "secret1");
		Activity screen = openPhoneLogin();
		type(screen, R.id.editText_PhoneNumber, "2025550106");
		clickLink(screen, R.id.textView1, 0);
		phone.pump();
		screen = tap(screen, R.id.button_DialogOk);
		type(screen, R.id.editText_VerifyCode, LocalServer.getVerificationCode("+1-2025550106"));
		screen = tap(screen, R.id.imageButton_verifyButton);
		// With no e-mail on the account, the SMS code leads straight to the reset screen.
		assertTrue(screen instanceof ResetPasswordActivity);
		type(screen, R.id.editText_Password, "newpass1");
		type(screen, R.id.editText_confirmPassword, "newpass1");
		screen.findViewById(R.id.button_BottomApplyButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		assertEquals(200, api().login("+1-2025550106", "newpass1").getCode());
	}

	@Test
	public void goingBackBeforeTheServiceIsReadyWaitsForIt() {
		for (Class<? extends Activity> screen : Arrays.asList(LoginVerifyMailActivity.class, VerifcationCodeActivity.class,
				ResetPasswordActivity.class)) {
			// Each screen is built alone by Robolectric rather than reached through the login
			// flow.
			Activity shown = Robolectric.buildActivity(screen).setup().get();
			shown.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// Runs the main looper so the back-key handling can show the go-back dialog.
			shadowOf(Looper.getMainLooper()).idle();
			View dialog = shown.findViewById(R.id.relativeLayout_GoBackDialog);
			assertEquals(View.VISIBLE, dialog.getVisibility());
			View yes = dialog.findViewById(R.id.button_DialogYes);
			(yes != null ? yes : dialog.findViewById(R.id.button_DialogOk)).performClick();
			// Confirming the dialog must not finish the activity.
			assertFalse(shown.isFinishing());
		}
	}

	/**
	 * Builds an intent aimed at `SplashActivity` with the caller's class name and the fragment
	 * bundle under "init_fragment_bundle".
	 */
	private Intent fromEzTalk(String action, Bundle bundle) {
		Intent intent = new Intent(action);
		intent.setClass(phone.app, SplashActivity.class);
		intent.putExtra("caller_class_name", EZTALK);
		intent.putExtra("init_fragment_bundle", bundle);
		return intent;
	}

	/**
	 * Launches, taps Login, and waits until the country label has text, so later steps see a
	 * loaded screen.
	 */
	private Activity openPhoneLogin() {
		Activity screen = tap(phone.launch(), R.id.button_mainLogin);
		phone.until(() -> text(screen, R.id.textView_CountryName).length() > 0, 5000);
		return screen;
	}

	/** Taps the view and runs until another screen shows. */
	private Activity tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// Only for taps that change the screen; taps that stay use `assertRefused` or a bare
		// `performClick`.
		phone.until(() -> phone.current() != screen, 10000);
		return phone.current();
	}

	/**
	 * Clicks, runs 300 ms, then requires the given toast text and the same screen.
	 */
	private void assertRefused(Activity screen, int button, int message) {
		screen.findViewById(button).performClick();
		phone.run(300);
		assertEquals(phone.app.getString(message), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.current() == screen);
	}

	private boolean noAccount() {
		return AccountManager.get(phone.app).getAccountsByType("com.eleadrive").length == 0;
	}

	/**
	 * Web API of the running service, used to check logins against the stub server outside the UI.
	 */
	private EleaDriveWebAPI api() {
		return phone.service().getWebAPIManager().getEleaDriveWebAPI();
	}

	/**
	 * Depth-first search of the view tree for a `TextView` whose text equals the string exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
