package tw.com.valnevel.apps.signupprogram.signup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.signupprogram.signup.SignUpResponse.Reason;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;
import tw.com.valnevel.webapi.eleadrive.UserSignup20;

/**
 * One sign-up session: what the sign-up screens gathered (phone, email, profile name, icon) and
 * the calls to the account server, which all name the session by the signup token that signup()
 * got. The calls block, so the screens make them on worker threads. activate() ends the session
 * with the account's user and login token, from which newAccount() signs the user in.
 */
public class SignUp {

	private static EZLog sLog = EZLog.newInstance(true);

	private final Context mContext;
	private final EleaDriveWebAPI mWebAPI;
	private final SignUpMessage mMessage;

	private String mSignupToken;
	private String mCountryCode;
	private String mPhoneNumber;
	private boolean mPhoneRegistered = false;
	private boolean mBoundEmail = false;
	private String mEmail;
	/**
	 * True when the email entered belongs to another account already.
	 */
	private boolean mBindingMail = false;
	private String mProfileName;
	private String mIcon;
	/**
	 * The login token that activate() answered, without its "user".
	 */
	private JSONObject mToken;

	public SignUp(Context context, EleaDriveWebAPI webAPI, SignUpMessage message) {
		mContext = context;
		mWebAPI = webAPI;
		mMessage = message;
	}

	public SignUpMessage message() {
		return mMessage;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	/**
	 * Whether the verified phone already belongs to an account (known after signupToken).
	 */
	public boolean isPhoneRegistered() {
		return mPhoneRegistered;
	}

	/**
	 * Whether the verified phone's account has an email (known after signupToken).
	 */
	public boolean isBoundEmail() {
		return mBoundEmail;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setBindingMail(boolean bindingMail) {
		mBindingMail = bindingMail;
	}

	public String getProfileName() {
		return mProfileName;
	}

	public void setProfileName(String profileName) {
		mProfileName = profileName;
	}

	/**
	 * Path of the icon file chosen for the account, or null/empty for none.
	 */
	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	private UserSignup20 api() {
		return mWebAPI.getUserSignup20();
	}

	private SignUpResponse result(String call, Response response) {
		sLog.d(call + ": " + response);
		return new SignUpResponse(response);
	}

	/**
	 * Opens the session and has an SMS code sent to the phone; calling it again sends a new code.
	 */
	public SignUpResponse signup(String countryCode, String phoneNumber) {
		mCountryCode = countryCode;
		mPhoneNumber = phoneNumber;
		SignUpResponse response = result("signup", api().signup(countryCode, phoneNumber));
		JSONObject body = response.isOK() ? response.getBody2JSONObject() : null;
		if (body != null) {
			mSignupToken = body.optString("signup_token", null);
		}
		return response;
	}

	/**
	 * Checks the SMS code; the answer tells whether the phone is registered and has an email.
	 */
	public SignUpResponse signupToken(String smsCode) {
		if (TextUtils.isEmpty(smsCode)) {
			return new SignUpResponse(Reason.SMS_VERIFY_CODE_EMPTY);
		}
		SignUpResponse response = result("signupToken", api().signupToken(mSignupToken, smsCode));
		JSONObject body = response.isOK() ? response.getBody2JSONObject() : null;
		if (body != null) {
			mPhoneRegistered = body.optBoolean("is_phone_registered");
			mBoundEmail = body.optBoolean("is_bound_email");
		}
		return response;
	}

	public SignUpResponse retrieveAccountByPhone(String phoneNumber) {
		return result("retrieveAccountByPhone", api().retrieveAccountByPhone(mSignupToken, phoneNumber));
	}

	/**
	 * @param password the account's password, or null when the email alone proves the account
	 */
	public SignUpResponse retrieveAccountByEmail(String email, String password) {
		return result("retrieveAccountByEmail", api().retrieveAccountByEmail(mSignupToken, email, password));
	}

	public SignUpResponse checkBindingEmail(String email) {
		return result("checkBindingEmail", api().checkBindingEmail(mSignupToken, email));
	}

	/**
	 * Has a verification code mailed to the email.
	 */
	public SignUpResponse sendRebindEmail(String email) {
		return result("sendRebindEmail", api().sendRebindEmail(mSignupToken, email));
	}

	/**
	 * Outside a session (email login, no signup() made) the right code logs the email's account
	 * in: the answer's getActivateUser() is its user, and newAccount() signs it in.
	 */
	public SignUpResponse verifyRebindEmail(String email, String code) {
		if (TextUtils.isEmpty(code)) {
			return new SignUpResponse(Reason.MAIL_VERIFY_CODE_EMPTY);
		}
		return keepToken(result("verifyRebindEmail", api().verifyRebindEmail(mSignupToken, email, code)));
	}

	/**
	 * Sets the profile of the account to activate. The email entered goes with it unless it
	 * belongs to another account.
	 *
	 * @param password the new password, or null to keep none / the current one
	 */
	public SignUpResponse update(String profileName, String password) {
		String email = mBindingMail || TextUtils.isEmpty(mEmail) ? null : mEmail;
		return result("update", api().update(mSignupToken, profileName, email, password));
	}

	public SignUpResponse setNewPassword(String password) {
		return result("setNewPassword", api().setNewPassword(mSignupToken, password));
	}

	/**
	 * Uploads the icon file, if there is one; the result is only logged.
	 *
	 * @param deleteAfterUpload whether the (temporary) file is removed once it is uploaded
	 */
	public void uploadIcon(String icon, boolean deleteAfterUpload) {
		if (TextUtils.isEmpty(icon)) {
			return;
		}
		File file = new File(icon);
		if (!file.isFile()) {
			sLog.w("no icon file " + icon);
			return;
		}
		SignUpResponse response = result("uploadIcon", api().uploadIcon(mSignupToken, file));
		if (response.isOK() && deleteAfterUpload) {
			file.delete();
		}
	}

	/**
	 * Creates the account, or takes over the one retrieved, and ends the session. The answer's
	 * getActivateUser() is the account's user; its login token is kept for newAccount().
	 */
	public SignUpResponse activate() {
		return keepToken(result("activate", api().activate(mSignupToken)));
	}

	/**
	 * Keeps the login token of an answer that carries a "user".
	 */
	private SignUpResponse keepToken(SignUpResponse response) {
		JSONObject body = response.isOK() ? response.getBody2JSONObject() : null;
		if (body != null && body.has("user")) {
			body.remove("user");
			mToken = body;
		}
		return response;
	}

	/**
	 * Signs the activated user in on this device, as a login does: the Android account gets the
	 * user and the token activate() answered.
	 *
	 * @param user the activated or mail-verified user (getActivateUser())
	 * @throws JSONException when the user has no id or name, or nothing was activated
	 */
	public void newAccount(JSONObject user) throws JSONException {
		if (mToken == null) {
			throw new JSONException("no activated account");
		}
		long userSid = user.getLong("id");
		String name = user.getString("name");
		// As a login names the account: by its email, or else by "countryCode-phone".
		String email = user.isNull("email") ? null : user.optString("email");
		String account = TextUtils.isEmpty(email) ? mCountryCode + "-" + mPhoneNumber : email;
		Bundle userdata = new Bundle();
		userdata.putString("login_user_sid", String.valueOf(userSid));
		userdata.putString("login_user_email", account);
		userdata.putString("login_user_phone", user.optString("phone"));
		ValnevelAccountForPhone.addAccount(mContext, name, userdata, mToken.toString());
	}
}
