/*
 * Drives the sign-up objects directly, without screens: the state machine from the phone's
 * service, and SignUp and Login from the SignUpLoginManager singleton, all against LocalServer. A
 * separate check covers the sorting and section index of the country list's adapter. Each test
 * first broadcasts boot completed before it uses the service, the manager or a screen.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;
import tw.com.valnevel.apps.ewhere.countrieslistview.CountryJSONObject;
import tw.com.valnevel.apps.ewhere.countrieslistview.SortAdapter;
import tw.com.valnevel.apps.signupprogram.SignUpLoginManager;
import tw.com.valnevel.apps.signupprogram.login.LoginListener;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.statemachine.StateMachine;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/** Issue 7: the sign-up program (SignUp, Login, the state machine) as the screens drive it, and the country list's data. */
@RunWith(RobolectricTestRunner.class)
public class SignUpProgramTest {

	private final Phone phone = new Phone();

	private void startService() {
		phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	@Test
	public void aSignUpRunsThroughItsStatesToAnActiveAccount() throws Exception {
		startService();
		StateMachine states = phone.service().getStateMachine();
		SignUp signUp = SignUpLoginManager.getInstance().getSignUp();
		// The state machine calls are interleaved with the SignUp calls in the order the screens
		// make them: signUp, next to SMS verification, newAccount, finish, next, then finish to
		// DONE.
		states.signUp();
		assertTrue(signUp.signup("+886", "912600001").isOK());
		states.next();
		assertTrue(states.isVerifcationSmsState());

		// A wrong code fails before the right one succeeds, and the number turns out to be
		// unregistered.
		assertFalse(signUp.signupToken("000000").isOK());
		assertTrue(signUp.signupToken(LocalServer.getVerificationCode("+886-912600001")).isOK());
		assertFalse(signUp.isPhoneRegistered());
		states.newAccount();
		signUp.setProfileName("Neo");
		states.finish();
		// An e-mail with no account gives binding type 0 here, so the address is set as a new,
		// unbound e-mail.
		assertEquals(0, signUp.checkBindingEmail("neo@example.com").getCheckBindingEmailType());
		signUp.setBindingMail(false);
		signUp.setEmail("neo@example.com");
		states.next();
		assertTrue(signUp.update(signUp.getProfileName(), "secret1").isOK());
		// activate returns the new user's JSON, and newAccount stores it on the phone; the account
		// name and sid checked below come from it.
		JSONObject user = signUp.activate().getActivateUser();
		signUp.newAccount(user);
		states.finish();

		assertEquals("DONE", states.getState().toString());
		assertEquals("Neo", ValnevelAccountForPhone.getAccount(phone.app).name);
		assertEquals(String.valueOf(user.getLong("id")), ValnevelAccountForPhone.getUserData(phone.app, "login_user_sid"));
		assertEquals(200, EleaDriveWebAPI.getInstance(phone.app).login("neo@example.com", "secret1").getCode());
	}

	@Test
	public void aLoginWithAWrongPasswordIsRefused() {
		startService();
		LocalServer.addAccount("Ann", "+886", "912600011", null, "secret1");
		// failure[0] stays 0 until a callback runs; a success sets it to -1, which ends the wait
		// and fails the status check. failure[1] holds the server's error code.
		int[] failure = new int[2];
		SignUpLoginManager.getInstance().getLogin().setLoginListener(new LoginListener() {
			public void onLoginSuccess(String account, JSONObject token, JSONObject user) {
				failure[0] = -1;
			}

			public void onLoginFailure(String account, int statusCode, int code) {
				failure[0] = statusCode;
				failure[1] = code;
			}
		});
		// The login does not block, so the test waits for the listener.
		SignUpLoginManager.getInstance().getLogin().loginNonblocking("+886-912600011", "secret9");
		phone.until(() -> failure[0] != 0, 5000);
		assertEquals(400, failure[0]);
		// A wrong password gives HTTP status 400 with error code 400010.
		assertEquals(400010, failure[1]);
	}

	@Test
	public void theCountryListIsSortedAndIndexedByLetter() {
		startService();
		CountryListViewActivity screen = phone.launch(new Intent(phone.app, CountryListViewActivity.class));
		SortAdapter countries = (SortAdapter) ((ListView) screen.findViewById(R.id.country_lvcountry)).getAdapter();
		assertTrue(countries.getCount() > 20);
		// For every item, its sort letter is the first character of its compare name, letters
		// never decrease, and getPositionForSection gives the first index with that letter. For
		// letters A, A, B at positions 0 to 2, position 2 gives first = 2, and item 1's A differs
		// from B.
		for (int i = 0; i < countries.getCount(); i++) {
			String letter = ((CountryJSONObject) countries.getItem(i)).getSortLetters();
			assertEquals(String.valueOf(((CountryJSONObject) countries.getItem(i)).getCompareName().charAt(0)), letter);
			if (i > 0) assertTrue(((CountryJSONObject) countries.getItem(i - 1)).getSortLetters().compareTo(letter) <= 0);
			int first = countries.getPositionForSection(letter.charAt(0));
			assertTrue(first <= i && (first == 0 || !((CountryJSONObject) countries.getItem(first - 1)).getSortLetters().equals(letter)));
		}
		// No country sorts under 'Q', so that section has no position and gives -1.
		assertEquals(-1, countries.getPositionForSection('Q'));
	}
}
