package tw.com.valnevel.apps.signupprogram.signup;

import org.json.JSONObject;

import tw.com.valnevel.util.net.Response;

/**
 * Result of one SignUp call: the server's response, or none when the request could not be sent
 * (no connection) or was not sent at all because of a local reason.
 */
public class SignUpResponse {

	/**
	 * Why a call ended without a response. NULL means there was no local reason (the request was
	 * sent but no answer came back).
	 */
	public enum Reason {
		NULL,
		MAIL_VERIFY_CODE_EMPTY,
		SMS_VERIFY_CODE_EMPTY
	}

	private final Response mResponse;
	private final Reason mFailureReason;

	SignUpResponse(Response response) {
		mResponse = response;
		mFailureReason = Reason.NULL;
	}

	SignUpResponse(Reason failureReason) {
		mResponse = null;
		mFailureReason = failureReason;
	}

	public Response getResponse() {
		return mResponse;
	}

	public Reason getFailureReason() {
		return mFailureReason;
	}

	/**
	 * The HTTP status, or 0 without a response.
	 */
	public int getCode() {
		return mResponse == null ? 0 : mResponse.getCode();
	}

	public JSONObject getBody2JSONObject() {
		return mResponse == null ? null : mResponse.getBody2JSONObject();
	}

	public boolean isOK() {
		return getCode() == 200;
	}

	/**
	 * The "user" object of a successful activation, or null.
	 */
	public JSONObject getActivateUser() {
		JSONObject body = isOK() ? getBody2JSONObject() : null;
		return body == null ? null : body.optJSONObject("user");
	}

	/**
	 * The "user_id" of a successful answer (the account found by a retrieval), or 0.
	 */
	public long getUserSid() {
		JSONObject body = isOK() ? getBody2JSONObject() : null;
		return body == null ? 0L : body.optLong("user_id");
	}

	/**
	 * 1 when the email is already bound to an account, 0 when it is free, -1 when the check
	 * failed.
	 */
	public int getCheckBindingEmailType() {
		JSONObject body = isOK() ? getBody2JSONObject() : null;
		if (body == null || !body.has("is_binding")) {
			return -1;
		}
		return body.optBoolean("is_binding") ? 1 : 0;
	}

	@Override
	public String toString() {
		return mResponse != null ? mResponse.toString() : "SignUpResponse[" + mFailureReason + "]";
	}
}
