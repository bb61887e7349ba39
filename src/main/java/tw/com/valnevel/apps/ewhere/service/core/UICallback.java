package tw.com.valnevel.apps.ewhere.service.core;

/**
 * Contract of a screen's service callback. AccountCheck tells the service what to check about the
 * signed-in account when the app comes back to the foreground.
 */
public interface UICallback {

	enum AccountCheck {
		/** Nothing is checked. */
		NON_CHECK,
		/** A login or sign-up screen: leave it when an account is already signed in. */
		CHECK_LOGIN,
		/** Any other screen: leave it when the account is gone. */
		CHECK_LOGOUT
	}
}
