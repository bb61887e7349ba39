/*
 * Walks the sign-up screens from the Register button using the Phone helper and the LocalServer
 * stub, which hands out verification codes keyed by "+1-" plus the number, or by e-mail. The steps
 * covered are the phone number, the SMS code and its resend timer, a profile photo from the camera
 * or the gallery, binding an e-mail and password, taking over an account already tied to an e-mail
 * or phone, field checks, and the terms pages. The private helpers chain: enterPhone ends on the
 * code screen, enterCode on the screen after a correct code, profileDone on the e-mail step. Each
 * test uses its own number and e-mail, so the accounts and codes it creates on LocalServer do not
 * overlap.
 */
package tw.com.valnevel.apps.ewhere;

import static tw.com.valnevel.apps.ewhere.Phone.clickLink;
import static tw.com.valnevel.apps.ewhere.Phone.text;
import static tw.com.valnevel.apps.ewhere.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.common.usericon.activity.SignUpSelectUserImageActivity;
import com.common.usericon.activity.SignUpUserImageEditActivity;
import com.jess.ui.TwoWayGridView;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.LocalServer;
import tw.com.valnevel.apps.signup.AccountDataFromMailActivity;
import tw.com.valnevel.apps.signup.AccountDataFromPasswordActivity;
import tw.com.valnevel.apps.signup.AccountSafetyMailActivity;
import tw.com.valnevel.apps.signup.AccountSafetyPasswordActivity;
import tw.com.valnevel.apps.signup.PhoneNumberActivity;
import tw.com.valnevel.apps.signup.ProfileActivity;
import tw.com.valnevel.apps.signup.SignUpWebViewActivity;
import tw.com.valnevel.apps.signup.VerifcationCodeActivity;
import tw.com.valnevel.apps.signup.VerifcationMailActivity;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/** A9-A13 and A15: sign up with a phone number, verify it, create the profile, bind an e-mail or take over an account, read the terms. */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

	/**
	 * JUnit makes a new test instance for each test method, so every test gets a fresh Phone.
	 */
	private final Phone phone = new Phone();

	@Test
	public void signUpWithAPhoneNumberSendsAnSmsCode() {
		Activity screen = enterPhone("2025550201");
		// The screen shows the number as "+1 " plus digits, while LocalServer keys its code as
		// "+1-" plus digits.
		assertEquals("+1 2025550201", text(screen, R.id.textView_PhoneNumber));
		assertNotNull(LocalServer.getVerificationCode("+1-2025550201"));
		String waiting = text(screen, R.id.textView_CountingBackCount);
		// After 1500 ms the countdown text must have changed.
		phone.run(1500);
		assertTrue(!waiting.equals(text(screen, R.id.textView_CountingBackCount)));
		// Moving the main looper's clock 600 seconds ahead runs the countdown out, after which the
		// Resend button shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(600));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_ResendButton).getVisibility());
		// The first code is kept so the resend can be shown to produce a different one.
		String first = LocalServer.getVerificationCode("+1-2025550201");
		screen.findViewById(R.id.button_ResendButton).performClick();
		// The Resend button hides again once the new countdown starts.
		phone.until(() -> screen.findViewById(R.id.button_ResendButton).getVisibility() == View.GONE, 10000);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.textView_CountingBackCount).getVisibility());
		assertTrue(!first.equals(LocalServer.getVerificationCode("+1-2025550201")));
	}

	@Test
	public void theSmsCodeIsCheckedAndANewPhoneGoesToTheProfile() {
		Activity screen = enterPhone("2025550202");
		// "000000" is taken as a wrong code: an error toast must appear and the screen must stay.
		type(screen, R.id.editText_VerifyCode, "000000");
		screen.findViewById(R.id.imageButton_verifyButton).performClick();
		// String.valueOf turns a missing toast into "null", so startsWith does not throw before
		// any toast has shown.
		phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(phone.app.getString(R.string.verifcation_code_error)), 10000);
		assertTrue(phone.current() == screen);
		type(screen, R.id.editText_VerifyCode, LocalServer.getVerificationCode("+1-2025550202"));
		// The correct code for a number with no account leads to the profile screen.
		assertTrue(tap(screen, R.id.imageButton_verifyButton) instanceof ProfileActivity);
	}

	@Test
	public void createTheProfileWithACameraPhotoAndSkipTheEmail() throws Exception {
		Activity profile = enterCode("2025550203");
		type(profile, R.id.editText_Nickname, "Bea");
		profile.findViewById(R.id.imageView_profileImage).performClick();
		// Item 0 of the photo source dialog starts the camera, as the intent's action check below
		// confirms; the gallery test uses item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		phone.pump();
		// The newest intent in phone.external is taken as the camera request.
		Intent camera = phone.external.get(phone.external.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A JPEG is written to the output URI the app put in the camera intent, so the app finds a
		// picture there when the result arrives.
		writeJpeg((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera's RESULT_OK is delivered to the profile screen, which goes on to the crop
		// screen.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Activity screen = cropAndKeep();
		// The nickname is typed on the profile screen that cropAndKeep returned, since that is
		// where the login button is tapped next.
		type(screen, R.id.editText_Nickname, "Bea");
		screen = tap(screen, R.id.imageButton_loginButton);
		assertTrue(screen instanceof AccountSafetyMailActivity);
		// Skipping the e-mail asks for confirmation in a dialog; its remind button finishes the
		// sign-up.
		screen.findViewById(R.id.textView_skipLink).performClick();
		phone.pump();
		screen.findViewById(R.id.button_DialogRemind).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		assertEquals("Bea", ValnevelAccountForPhone.getAccount(phone.app).name);
		// The server's user record has an icon path containing "/files/", showing the photo
		// reached the server.
		assertTrue(me().getString("icon").contains("/files/"));
	}

	@Test
	public void chooseTheProfilePhotoFromTheGallery() throws Exception {
		// One image is put in the media store first, so the gallery grid has an item at position
		// 0.
		writeJpeg(phone.app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));
		Activity profile = enterCode("2025550204");
		profile.findViewById(R.id.imageView_profileImage).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		phone.until(() -> phone.current() instanceof SignUpSelectUserImageActivity, 5000);
		((TwoWayGridView) phone.current().findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		// Home and back: the photo that the pause released is loaded again, in one zoom view.
		phone.until(() -> phone.current() instanceof SignUpUserImageEditActivity
				&& phone.current().findViewById(R.id.zoom_image_view) != null, 5000);
		// The zoom view is kept so that after Home and reopen a new view object can be told apart
		// from it; the container must then hold one child, not the old view plus a new one.
		View before = phone.current().findViewById(R.id.zoom_image_view);
		phone.home();
		phone.reopen();
		phone.until(() -> phone.current().findViewById(R.id.zoom_image_view) != before, 5000);
		assertEquals(1, ((ViewGroup) phone.current().findViewById(R.id.relativeLayout_imageContainer)).getChildCount());
		// Keeping the crop also checks that the picture file is not empty.
		cropAndKeep();
	}

	@Test
	public void finishSignUpWithAnEmailAndAPassword() throws Exception {
		Activity screen = profileDone("2025550205");
		type(screen, R.id.editText_Email, "bea@example.com");
		screen = tap(screen, R.id.imageButton_loginButton);
		assertTrue(screen instanceof AccountSafetyPasswordActivity);
		type(screen, R.id.editText_Password1, "secret2");
		type(screen, R.id.editText_Password2, "secret2");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		// The bound e-mail is stored with the phone's account data.
		assertEquals("bea@example.com", ValnevelAccountForPhone.getUserData(phone.app, "login_user_email"));
		// The new e-mail and password log in on the server with status 200.
		assertEquals(200, api().login("bea@example.com", "secret2").getCode());
		// The sign-up has finished only once the service's store holds tags.
		phone.until(() -> phone.service().getDBStoreManager().getEWhereStore().getTags().length() > 0, 10000);
	}

	@Test
	public void signUpScreensCheckTheFields() {
		Activity screen = enterCode("2025550206");
		// An empty nickname is refused with a toast, and the screen stays.
		assertRefused(screen, R.id.imageButton_loginButton, R.string.name_is_empty);
		screen = profileDone(screen);
		// An address with no "@" is refused.
		type(screen, R.id.editText_Email, "bea.example.com");
		assertRefused(screen, R.id.imageButton_loginButton, R.string.please_enter_email_address);
		type(screen, R.id.editText_Email, "bea2@example.com");
		screen = tap(screen, R.id.imageButton_loginButton);
		// A five-character password is refused even when both fields match.
		type(screen, R.id.editText_Password1, "abc12");
		type(screen, R.id.editText_Password2, "abc12");
		assertRefused(screen, R.id.imageButton_loginButton, R.string.password_require_six_unit_at_less);
	}

	@Test
	public void anEmailAlreadyBoundTakesOverItsAccountWithThePassword() throws Exception {
		// This account has no phone number, only an e-mail and a password; its id is checked after
		// the takeover.
		long id = LocalServer.addAccount("Old", null, null, "old@example.com", "oldpass1");
		Activity screen = profileDone("2025550207");
		type(screen, R.id.editText_Email, "old@example.com");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		Activity mail = screen;
		// An e-mail that is already bound shows the get-back dialog on the same screen instead of
		// moving on.
		phone.until(() -> mail.findViewById(R.id.relativeLayout_GetBackDataDialog).getVisibility() == View.VISIBLE, 10000);
		screen = tap(screen, R.id.button_DialogYes);
		assertTrue(screen instanceof AccountDataFromPasswordActivity);
		// On this screen the password goes into the field whose id is editText_Email.
		type(screen, R.id.editText_Email, "wrong11");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		// A wrong password gives a failure toast and leaves the screen open.
		phone.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(phone.app.getString(R.string.failure_password_or_email_erroe)), 10000);
		type(screen, R.id.editText_Email, "oldpass1");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		// The phone is now signed in as the old account's id.
		assertEquals(String.valueOf(id), ValnevelAccountForPhone.getUserData(phone.app, "login_user_sid"));
		// After the takeover, the new phone number logs in with the old password.
		assertEquals(200, api().login("+1-2025550207", "oldpass1").getCode());
	}

	@Test
	public void anEmailAlreadyBoundTakesOverItsAccountWithAMailedCode() throws Exception {
		long id = LocalServer.addAccount("Old", null, null, "old2@example.com", "oldpass1");
		Activity screen = profileDone("2025550208");
		type(screen, R.id.editText_Email, "old2@example.com");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		Activity mail = screen;
		phone.until(() -> mail.findViewById(R.id.relativeLayout_GetBackDataDialog).getVisibility() == View.VISIBLE, 10000);
		screen = tap(screen, R.id.button_DialogYes);
		// Link 0 in the description text opens a dialog; its OK leads to verification by a mailed
		// code.
		clickLink(screen, R.id.textView_DescriptionContent2, 0);
		phone.pump();
		screen = tap(screen, R.id.button_DialogOk);
		assertTrue(screen instanceof VerifcationMailActivity);
		assertEquals("old2@example.com", text(screen, R.id.textView_Mail));
		// LocalServer keys the mailed code by the e-mail address.
		type(screen, R.id.editText_VerifyCode, LocalServer.getVerificationCode("old2@example.com"));
		screen = tap(screen, R.id.imageButton_verifyButton);
		assertTrue(screen instanceof AccountSafetyPasswordActivity);
		type(screen, R.id.editText_Password1, "newpass2");
		type(screen, R.id.editText_Password2, "newpass2");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		assertEquals(String.valueOf(id), ValnevelAccountForPhone.getUserData(phone.app, "login_user_sid"));
		// The password set after the mailed code replaces the old one.
		assertEquals(200, api().login("old2@example.com", "newpass2").getCode());
	}

	@Test
	public void aRegisteredPhoneWithAnEmailGetsItsAccountBackByEmail() {
		// The phone number is already registered to an account with an e-mail, so after the code
		// the get-back dialog shows instead of the profile.
		long id = LocalServer.addAccount("Old", "+1", "2025550209", "old3@example.com", "oldpass1");
		Activity screen = enterCode("2025550209");
		Activity code = screen;
		phone.until(() -> code.findViewById(R.id.relativeLayout_GetBackDataDialog).getVisibility() == View.VISIBLE, 10000);
		screen = tap(screen, R.id.button_DialogYes);
		assertTrue(screen instanceof AccountDataFromMailActivity);
		// Typing the bound e-mail signs in as the existing account.
		type(screen, R.id.editText_Email, "old3@example.com");
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.until(() -> phone.current() instanceof EWhereActivity, 10000);
		assertEquals(String.valueOf(id), ValnevelAccountForPhone.getUserData(phone.app, "login_user_sid"));
	}

	@Test
	public void readTheTermsAndThePrivacyPolicy() {
		Activity signup = tap(phone.launch(), R.id.button_mainRegister);
		// Link 0 in the policy text opens the terms of use; link 1 opens the privacy policy.
		clickLink(signup, R.id.textView_PolicyDescription, 0);
		phone.pump();
		Activity page = phone.current();
		assertTrue(page instanceof SignUpWebViewActivity);
		assertEquals(phone.app.getString(R.string.terms_of_use), text(page, R.id.textView_title));
		assertEquals(Constants.getTermsUrl(phone.app), shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
		page.findViewById(R.id.relativeLayout_back).performClick();
		phone.pump();
		// Back returns to the same Register screen instance, not a new one.
		assertTrue(phone.current() == signup);
		clickLink(signup, R.id.textView_PolicyDescription, 1);
		phone.pump();
		assertEquals(Constants.getPrivcyUrl(phone.app), shadowOf((WebView) phone.current().findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void readTheTermsFromTheSettings() throws Exception {
		phone.signIn("Ann", "912000210", "secret1");
		Activity main = phone.launch();
		main.findViewById(R.id.frameLayout_settingMenuItem).performClick();
		// The settings section's views are waited for before its terms row is tapped.
		phone.until(() -> main.findViewById(R.id.frameLayout_termSection) != null, 5000);
		Activity page = tap(main, R.id.frameLayout_termSection);
		assertTrue(page instanceof WebViewActivity);
		assertEquals(phone.app.getString(R.string.terms_of_use), text(page, R.id.textView_title));
		assertEquals(Constants.getTermsUrl(phone.app), shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	/** From the start: Register, the phone number typed and confirmed; the SMS code screen. */
	private Activity enterPhone(String number) {
		Activity screen = tap(phone.launch(), R.id.button_mainRegister);
		assertTrue(screen instanceof PhoneNumberActivity);
		type(screen, R.id.editText_PhoneNumber, number);
		screen.findViewById(R.id.imageButton_loginButton).performClick();
		phone.pump();
		// The confirmation dialog repeats the number with the "+1 " prefix before the code is
		// sent.
		assertEquals("+1 " + number, text(screen, R.id.textView_DialogPhoneNumber));
		screen = tap(screen, R.id.button_DialogOk);
		assertTrue(screen instanceof VerifcationCodeActivity);
		return screen;
	}

	/** The SMS code typed and sent; a new phone lands on the profile. */
	private Activity enterCode(String number) {
		Activity screen = enterPhone(number);
		type(screen, R.id.editText_VerifyCode, LocalServer.getVerificationCode("+1-" + number));
		screen.findViewById(R.id.imageButton_verifyButton).performClick();
		// Either a new screen appears (the profile, for a new number) or the get-back dialog shows
		// on the code screen (a registered number), so the activity returned may be the code
		// screen itself.
		phone.until(() -> phone.current() != screen || screen.findViewById(R.id.relativeLayout_GetBackDataDialog).getVisibility() == View.VISIBLE, 10000);
		return phone.current();
	}

	/** Signed up up to the e-mail step with the nickname "Bea". */
	private Activity profileDone(String number) {
		// Reaches the e-mail step by way of the correct code and the profile screen.
		return profileDone(enterCode(number));
	}

	private Activity profileDone(Activity profile) {
		type(profile, R.id.editText_Nickname, "Bea");
		Activity screen = tap(profile, R.id.imageButton_loginButton);
		assertTrue(screen instanceof AccountSafetyMailActivity);
		return screen;
	}

	/** On the zoom and crop screen: keeps the picture; back on the profile, which shows it. */
	private Activity cropAndKeep() {
		phone.until(() -> phone.current() instanceof SignUpUserImageEditActivity, 5000);
		// The crop screen runs 300 ms before its keep button is tapped.
		phone.run(300);
		Activity screen = tap(phone.current(), R.id.imageButton_topBarNewTalkButton);
		assertTrue(screen instanceof ProfileActivity);
		// The profile receives the kept picture's file path in the "imageMember.path" extra, and
		// that file must have content.
		String icon = screen.getIntent().getStringExtra("imageMember.path");
		assertTrue(new File(icon).length() > 0);
		return screen;
	}

	private void writeJpeg(Uri uri) throws Exception {
		try (OutputStream out = phone.app.getContentResolver().openOutputStream(uri)) {
			// A blank 400 by 300 bitmap is compressed to JPEG at quality 90 into the stream, which
			// the try block then closes.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private org.json.JSONObject me() throws Exception {
		String token = ValnevelAccountForPhone.getAccessTokenString(phone.app);
		// The signed-in user's record is read from the server with the stored access token.
		return api().getUser20().me(token).getBody2JSONObject().getJSONObject("user");
	}

	private EleaDriveWebAPI api() {
		return phone.service().getWebAPIManager().getEleaDriveWebAPI();
	}

	/** Taps the view and runs until another screen shows. */
	private Activity tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		// The activity returned is whichever one is current once it is no longer the tapped
		// screen.
		phone.until(() -> phone.current() != screen, 10000);
		return phone.current();
	}

	private void assertRefused(Activity screen, int button, int message) {
		screen.findViewById(button).performClick();
		// After 300 ms the toast must hold exactly the given message, and the same screen must
		// still be current.
		phone.run(300);
		assertEquals(phone.app.getString(message), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.current() == screen);
	}
}
