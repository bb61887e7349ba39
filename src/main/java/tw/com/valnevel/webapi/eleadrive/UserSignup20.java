package tw.com.valnevel.webapi.eleadrive;

import java.io.File;

import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.util.net.WebOpreationConnection;

/**
 * The v2 sign-up calls. signup() opens a sign-up session and answers {"signup_token"}; every
 * later call names that session by its signup_token. The session ends with activate(), which
 * creates the account or takes over the one retrieved, and answers the login token JSON plus
 * "user". Errors are HTTP 4xx/5xx with {"code"}.
 */
public class UserSignup20 {

    private static final String PATH = "/v2/user/signup";

    private final EleaDriveWebAPI mApi;

    UserSignup20(EleaDriveWebAPI api) {
        mApi = api;
    }

    /**
     * 200 {"is_binding": bool}: whether the email already belongs to an account.
     */
    public Response userCheckBindingEmail(String accessToken, String email) {
        WebOpreationConnection connection = mApi.createConnection(PATH + "/check-binding-email", accessToken);
        connection.setPost(false);
        connection.putValueByURLEncode("email", email);
        return EleaDriveWebAPI.operate(connection);
    }

    /**
     * Sends an SMS code to the phone. 200 {"signup_token", "expires_in"}; 400 code 400400 for an
     * invalid phone number. While a user is logged in the request carries the user's token, and
     * the verified phone is bound to that user's account.
     */
    public Response signup(String countryCode, String phone) {
        WebOpreationConnection connection = mApi.createConnection(PATH,
                ValnevelAccountForPhone.getAccessTokenString(mApi.getContext()));
        connection.setPost(true);
        connection.putValueByURLEncode("country_code", countryCode);
        connection.putValueByURLEncode("phone", phone);
        return EleaDriveWebAPI.operate(connection);
    }

    /**
     * Checks the SMS code. 200 {"is_phone_registered", "is_bound_email", "user_id"}; 403 for a
     * wrong code.
     */
    public Response signupToken(String signupToken, String smsCode) {
        return post(signupToken, "/verify-sms", new String[] { "code", smsCode });
    }

    /**
     * Takes over the account of the verified phone. 200 {"user_id"}.
     */
    public Response retrieveAccountByPhone(String signupToken, String phone) {
        return post(signupToken, "/retrieve-by-phone", new String[] { "phone", phone });
    }

    /**
     * Takes over the account of the email. Without a password the email must be the verified
     * phone's account email, or verified by a mailed code. 200 {"user_id"}.
     */
    public Response retrieveAccountByEmail(String signupToken, String email, String password) {
        return post(signupToken, "/retrieve-by-email", new String[] { "email", email, "password", password });
    }

    /**
     * 200 {"is_binding": bool}, as userCheckBindingEmail but inside a sign-up session.
     */
    public Response checkBindingEmail(String signupToken, String email) {
        WebOpreationConnection connection = mApi.createConnection(PATH + "/check-binding-email", null);
        connection.setPost(false);
        connection.putValueByURLEncode("signup_token", signupToken);
        connection.putValueByURLEncode("email", email);
        return EleaDriveWebAPI.operate(connection);
    }

    /**
     * Mails a verification code to the email. Without a session (a null signupToken) the email
     * must belong to an account, whose login the code then is.
     */
    public Response sendRebindEmail(String signupToken, String email) {
        return post(signupToken, "/send-email-code", new String[] { "email", email });
    }

    /**
     * Checks the mailed code; the email then counts as verified, and an account holding it is
     * taken over. 200 {"user_id"} (0 if no account holds it). Without a session the code logs the
     * account in: 200 {access_token, refresh_token, token_type, expires_in, "user":{...}}.
     */
    public Response verifyRebindEmail(String signupToken, String email, String code) {
        return post(signupToken, "/verify-email-code", new String[] { "email", email, "code", code });
    }

    /**
     * Sets the profile of the account to activate; null values are not sent.
     */
    public Response update(String signupToken, String name, String email, String password) {
        return post(signupToken, "/update", new String[] { "name", name, "email", email, "password", password });
    }

    public Response setNewPassword(String signupToken, String password) {
        return post(signupToken, "/set-password", new String[] { "password", password });
    }

    /**
     * Multipart upload of the icon. 200 {"icon": url}.
     */
    public Response uploadIcon(String signupToken, File icon) {
        WebOpreationConnection connection = mApi.createConnection(PATH + "/icon", null);
        connection.setPost(true);
        connection.putValueByURLEncode("signup_token", signupToken);
        connection.putFile("icon", icon);
        return EleaDriveWebAPI.operate(connection);
    }

    /**
     * 200 {access_token, refresh_token, token_type, expires_in, "user":{...}}.
     */
    public Response activate(String signupToken) {
        return post(signupToken, "/activate", new String[0]);
    }

    /**
     * keyValues holds key, value pairs; pairs with a null value are left out.
     */
    private Response post(String signupToken, String path, String[] keyValues) {
        WebOpreationConnection connection = mApi.createConnection(PATH + path, null);
        connection.setPost(true);
        if (signupToken != null) {
            connection.putValueByURLEncode("signup_token", signupToken);
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] != null) {
                connection.putValueByURLEncode(keyValues[i], keyValues[i + 1]);
            }
        }
        return EleaDriveWebAPI.operate(connection);
    }
}
