/*
 * Turns a login status code, plus a detail errcode for some codes, into a localized message and
 * shows it as a toast. loginFail picks the text from the status code and hands codes 400, 401 and
 * 501 to helper methods that look at errcode. Each helper falls back to the generic failure text
 * with the status code appended. Code 200 leaves the message empty, so no toast appears.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.text.TextUtils;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.util.ToolUtils;

/**
 * 登入失敗
 * 
 */
public class LoginFail {

	/**
	 * 登入失敗
	 * @param context
	 * @param code
	 * @param errcode
	 */
	public static void loginFail(Context context, int code, int errcode) {
		// Stays empty only for code 200, and the isEmpty check below then skips the toast.
		String errorMessage = "";
		switch (code) {
		case 200:
			break;
		case 400:
			errorMessage = getErrorMessage400(context, code, errcode);
			break;
		case 401:
			errorMessage = getErrorMessage401(context, code, errcode);
			break;
		case 501:
			errorMessage = getErrorMessage501(context, code, errcode);
			break;
		case 30:
			errorMessage = context.getString(R.string.please_check_your_internet_connection_or_retry_later);
			break;
		case 40:
			errorMessage = context.getString(R.string.no_user_name);
			break;
		case 20:
			errorMessage = context.getString(R.string.no_user);
			break;
		default:
			// For example, code 503 gives the failure text followed by " code:503".
			errorMessage = context.getString(R.string.failure) + " code:"
					+ code;
			break;
		}
		if (!errorMessage.isEmpty()) {
			ToolUtils.makeTextToast(context, errorMessage);
		}
	}

	private static String getErrorMessage400(Context context, int code,
			int errcode) {
		String errorMessage = "";
		// Only these four errcode values have their own text; any other errcode leaves the message
		// empty.
		switch (errcode) {
		case 400000:
			errorMessage = context.getString(R.string.phone_or_password_error);
			break;
		case 400010:
			errorMessage = context.getString(R.string.password_error);
			break;
		case 400020:
			errorMessage = context.getString(R.string.the_email_is_not_registered);
			break;
		case 400021:
			errorMessage = context.getString(R.string.the_account_is_not_endow_password_yet);
			break;
		}
		// The fallback shows the outer status code, not errcode, so errcode 400099 gives "...
		// code:400".
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = context.getString(R.string.failure) + " code:"
					+ code;
		}
		return errorMessage;
	}

	private static String getErrorMessage401(Context context, int code,
			int errcode) {
		String errorMessage = "";
		// With no case labels, errcode never changes the result, so this always returns the
		// generic failure text with the code.
		switch (errcode) {
		}
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = context.getString(R.string.failure) + " code:"
					+ code;
		}
		return errorMessage;
	}

	private static String getErrorMessage501(Context context, int code,
			int errcode) {
		String errorMessage = "";
		// Behaves like the 401 helper: it always returns the generic failure text with the code.
		switch (errcode) {
		}
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = context.getString(R.string.failure) + " code:"
					+ code;
		}
		return errorMessage;
	}
}
