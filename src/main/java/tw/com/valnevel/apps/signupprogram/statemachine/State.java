package tw.com.valnevel.apps.signupprogram.statemachine;

/**
 * One step of the sign-in / sign-up flow, with the data that the flow carries along.
 */
public class State {

	/**
	 * The steps, one for each screen of the flow.
	 */
	enum Step {
		IDLE,                  // LoginActivity
		SIGN_IN,               // LoginPhoneNumberActivity, LoginEmailActivity
		SIGN_UP,               // PhoneNumberActivity
		VERIFICATION_SMS,      // VerifcationCodeActivity while signing up
		RETRIEVE_ACCOUNT,      // VerifcationCodeActivity for a forgotten password
		PROFILE,               // ProfileActivity
		BINDING_MAIL,          // AccountSafetyMailActivity
		SET_PASSWORD,          // AccountSafetyPasswordActivity
		RETRIEVE_BY_PASSWORD,  // AccountDataFromPasswordActivity
		VERIFICATION_MAIL,     // VerifcationMailActivity
		RETRIEVE_BY_MAIL,      // AccountDataFromMailActivity
		VERIFY_MAIL,           // LoginVerifyMailActivity
		RESET_PASSWORD,        // ResetPasswordActivity
		DONE
	}

	/**
	 * What the flow knows beside its step.
	 */
	public static class Data {
		private final boolean mForgetPassword;

		Data(boolean forgetPassword) {
			mForgetPassword = forgetPassword;
		}

		/**
		 * True once the user, signing in, chose to retrieve the account (forgotten password).
		 */
		public boolean isForgetPassword() {
			return mForgetPassword;
		}
	}

	private final Step mStep;
	private final Data mData;

	State(Step step, Data data) {
		mStep = step;
		mData = data;
	}

	Step getStep() {
		return mStep;
	}

	public Data getData() {
		return mData;
	}

	@Override
	public String toString() {
		return mStep + (mData.isForgetPassword() ? "(forget password)" : "");
	}
}
