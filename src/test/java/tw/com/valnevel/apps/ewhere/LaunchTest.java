/*
 * Each test builds a fresh Phone, launches it and checks which activity shows first: the login
 * screen without an account and the main screen once signed in. Phones built with `Phone(false)`
 * are the ones on which the companion app is missing until `installCompanionApp` is called.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A2: launch and route to the right first screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void withoutAccountTheSplashLeadsToLogin() {
		Phone phone = new Phone();
		assertTrue(phone.launch() instanceof LoginActivity);
	}

	@Test
	public void signedInTheSplashLeadsToTheMainScreen() throws Exception {
		Phone phone = new Phone();
		phone.signIn("Ann", "912000001", "secret1");
		assertTrue(phone.launch() instanceof EWhereActivity);
	}

	@Test
	public void aServiceThatStoppedForWantOfTheCompanionAppStartsAgainWithTheApp() {
		// The boot broadcast arrives before the companion app exists; the later launch must still
		// reach login.
		Phone phone = new Phone(false);
		phone.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		phone.installCompanionApp();
		assertTrue(phone.launch() instanceof LoginActivity);
	}

	@Test
	public void withoutCompanionAppTheSplashStays() {
		Phone phone = new Phone(false);
		// Uses the package's launcher intent, then runs 1000 ms so any delayed routing would have
		// happened.
		phone.launch(phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName()));
		phone.run(1000);
		assertEquals(SplashActivity.class, phone.current().getClass());
	}
}
