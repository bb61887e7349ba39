package tw.com.valnevel.apps.signupprogram;

import android.content.Context;

import tw.com.valnevel.apps.signupprogram.login.Login;
import tw.com.valnevel.apps.signupprogram.signup.SignUp;
import tw.com.valnevel.apps.signupprogram.signup.SignUpMessage;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;

/**
 * Holds the login and the current sign-up session for the screens. The service initializes it
 * with the account server's API once it starts.
 */
public class SignUpLoginManager {

	private static SignUpLoginManager sInstance;

	private Context mContext;
	private EleaDriveWebAPI mWebAPI;
	private SignUpMessage mSignUpMessage;
	private SignUp mSignUp;
	private Login mLogin;

	private SignUpLoginManager() {
	}

	public static synchronized SignUpLoginManager getInstance() {
		if (sInstance == null) {
			sInstance = new SignUpLoginManager();
		}
		return sInstance;
	}

	/**
	 * Starts over with the given API: a session or login made before is dropped.
	 */
	public synchronized void initialize(Context context, EleaDriveWebAPI webAPI, SignUpMessage signUpMessage) {
		mContext = context;
		mWebAPI = webAPI;
		mSignUpMessage = signUpMessage;
		mSignUp = null;
		mLogin = null;
	}

	/**
	 * The current sign-up session; a new one is opened when there is none.
	 */
	public synchronized SignUp getSignUp() {
		if (mSignUp == null) {
			mSignUp = new SignUp(mContext, mWebAPI, mSignUpMessage);
		}
		return mSignUp;
	}

	/**
	 * Drops the current sign-up session and what it gathered.
	 */
	public synchronized void releaseSignUp() {
		mSignUp = null;
	}

	public synchronized Login getLogin() {
		if (mLogin == null) {
			mLogin = new Login(mWebAPI);
		}
		return mLogin;
	}
}
