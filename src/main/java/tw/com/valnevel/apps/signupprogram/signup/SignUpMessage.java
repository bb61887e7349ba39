package tw.com.valnevel.apps.signupprogram.signup;

import android.app.Activity;

/**
 * Tells the user why a sign-up call failed. The sign-up screens reach it through
 * SignUp.message(); the implementation is handed to SignUpLoginManager.initialize.
 */
public interface SignUpMessage {

	void showFailForMail(Activity activity, SignUpResponse response);

	void showFailForPassword(Activity activity, SignUpResponse response);

	void showFailForActivate(Activity activity, SignUpResponse response);

	void showFailUploadUserInfo(Activity activity, SignUpResponse response);

	void showFailForMailAndPassword(Activity activity, SignUpResponse response);

	void showFailForVerifcationSmsCode(Activity activity, SignUpResponse response);

	void showFailForSign(Activity activity, SignUpResponse response);

	/**
	 * The "code" field of the response body, or "" when there is none.
	 */
	String getJsonResponseCode(SignUpResponse response);
}
