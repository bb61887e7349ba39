/*
 * Stand-in for the account sign-in server: accounts by phone or email and password, expiring
 * access and refresh tokens, the sign-up sessions with SMS and mail codes (the "SMS" and the
 * "mail" are lines on System.out, and LocalServer.getVerificationCode reads them back; outside a
 * session a mailed code logs an email account in, and a session opened by a logged-in user binds
 * the phone to that user), the user's update and icon, contacts (every other account), groups,
 * users by id and push unregistration.
 * Part of LocalServer; all calls run under its lock.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.LocalServer.Reply;
import stubserver.LocalServer.Req;
import stubserver.LocalServer.Upload;

class AccountStore {

	static final long ACCESS_TOKEN_SECONDS = 3600;
	static final long REFRESH_TOKEN_SECONDS = 30L * 24 * 3600;
	static final long SIGNUP_SECONDS = 600;
	static final int NAME_MAX_LENGTH = 50;
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");

	static class Account {
		long id;
		String name = "";
		String countryCode;
		String phone;
		String email;
		String password;
		String icon = "";
		int status = 1;
	}

	private static class Token {
		final long userId;
		long expiresAt;

		Token(long userId, long expiresAt) {
			this.userId = userId;
			this.expiresAt = expiresAt;
		}
	}

	private static class Group {
		long id;
		String name;
		long[] userIds;
	}

	private static class Session {
		String countryCode;
		String phone;
		String smsCode;
		long expiresAt;
		boolean verified;
		Long accountId;
		/**
		 * The account of the logged-in user who opened the session; the verified phone is bound to it.
		 */
		Long bindingAccountId;
		String name;
		String email;
		String password;
		String icon;
		final Map<String, String> emailCodes = new HashMap<String, String>();
		final Set<String> verifiedEmails = new HashSet<String>();
	}

	private final LocalServer mServer;
	private final SecureRandom mRandom = new SecureRandom();
	private final Map<Long, Account> mAccounts = new LinkedHashMap<Long, Account>();
	private final Map<String, Token> mAccessTokens = new HashMap<String, Token>();
	private final Map<String, Token> mRefreshTokens = new HashMap<String, Token>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final Map<Long, List<Group>> mGroups = new HashMap<Long, List<Group>>();
	private long mNextId = 1;

	AccountStore(LocalServer server) {
		mServer = server;
	}

	Reply route(Req req) throws JSONException {
		String path = req.path;
		boolean post = "POST".equals(req.method);
		if (post && path.equals("/v2/oauth/login")) {
			return login(req);
		}
		if (post && path.equals("/oauth/token")) {
			return refresh(req);
		}
		if (path.equals("/v2/user/signup/check-binding-email")) {
			String email = req.get("email");
			if (email == null || !EMAIL.matcher(email).matches()) {
				return Reply.error(400, 400701, "invalid email");
			}
			return Reply.json(new JSONObject().put("is_binding", findByEmail(email) != null));
		}
		if (post && path.startsWith("/v2/user/signup")) {
			return signup(req, path.substring("/v2/user/signup".length()));
		}
		if (!path.equals("/v2/user/me") && !path.equals("/v2/user/update") && !path.equals("/v2/user/icon")
				&& !path.equals("/v2/contacts") && !path.equals("/v2/groups") && !path.equals("/v2/users")
				&& !path.equals("/v2/epns/unregister")) {
			return null;
		}
		Account me = authenticate(req);
		if (me == null) {
			return Reply.error(401, 401000, "invalid_token");
		}
		if (path.equals("/v2/user/me")) {
			return Reply.json(new JSONObject().put("user", userJson(me))
					.put("settings", new JSONObject().put("is_set_password", me.password != null)));
		}
		if (post && path.equals("/v2/user/update")) {
			return update(req, me);
		}
		if (post && path.equals("/v2/user/icon")) {
			Upload icon = req.files.get("icon");
			if (icon == null) {
				return Reply.error(400, 400600, "icon missing");
			}
			me.icon = mServer.storeFile(req, "icon_" + me.id, icon.fileName, icon.data);
			return Reply.json(new JSONObject().put("user", userJson(me)));
		}
		if (path.equals("/v2/contacts")) {
			JSONArray contacts = new JSONArray();
			for (Account other : mAccounts.values()) {
				if (other.id != me.id && other.status == 1) {
					contacts.put(new JSONObject().put("id", other.id).put("user_id", other.id).put("name", JSONObject.NULL)
							// ContactType.USER
							.put("sub_type", 0).put("phonecontact_display_name", JSONObject.NULL)
							.put("user", userJson(other)));
				}
			}
			return Reply.json(new JSONObject().put("contacts", contacts));
		}
		if (path.equals("/v2/groups")) {
			JSONArray groups = new JSONArray();
			List<Group> own = mGroups.get(me.id);
			for (Group group : own == null ? new ArrayList<Group>() : own) {
				JSONArray userIds = new JSONArray();
				for (long userId : group.userIds) {
					userIds.put(userId);
				}
				groups.put(new JSONObject().put("id", group.id).put("name", group.name).put("user_ids", userIds));
			}
			return Reply.json(new JSONObject().put("groups", groups));
		}
		if (path.equals("/v2/users")) {
			JSONArray users = new JSONArray();
			String ids = req.get("ids");
			for (String id : (ids == null ? "" : ids).split(",")) {
				try {
					Account account = mAccounts.get(Long.valueOf(id.trim()));
					if (account != null) {
						users.put(userJson(account));
					}
				} catch (NumberFormatException e) {
					// skipped
				}
			}
			return Reply.json(new JSONObject().put("users", users));
		}
		if (post && path.equals("/v2/epns/unregister")) {
			return Reply.json(new JSONObject());
		}
		return Reply.error(405, 405000, "method not allowed");
	}

	Account getAccount(long id) {
		return mAccounts.get(id);
	}

	Account findByEmail(String email) {
		for (Account account : mAccounts.values()) {
			if (account.email != null && account.email.equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	/**
	 * The user of the request's bearer token, or null when it is unknown or expired.
	 */
	Account authenticate(Req req) {
		Token token = req.bearer == null ? null : mAccessTokens.get(req.bearer);
		if (token == null || token.expiresAt <= System.currentTimeMillis()) {
			return null;
		}
		return mAccounts.get(token.userId);
	}

	/**
	 * {id, name, phone, email, icon, status}; phone and email are JSON null when unset.
	 */
	JSONObject userJson(Account account) throws JSONException {
		return new JSONObject().put("id", account.id).put("name", account.name)
				.put("phone", account.phone == null ? JSONObject.NULL : account.countryCode + " " + account.phone)
				.put("email", account.email == null ? JSONObject.NULL : account.email).put("icon", account.icon)
				.put("status", account.status);
	}

	static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text).matches();
	}

	String getVerificationCode(String destination) {
		return mCodes.get(destination.toLowerCase());
	}

	long addAccount(String name, String countryCode, String phone, String email, String password) {
		Account account = newAccount();
		account.name = name;
		if (phone != null) {
			account.countryCode = normalizeCountryCode(countryCode);
			account.phone = normalizePhone(phone);
		}
		account.email = email;
		account.password = password;
		return account.id;
	}

	long addGroup(long ownerId, String name, long... memberIds) {
		Group group = new Group();
		group.id = mNextId++;
		group.name = name;
		group.userIds = memberIds;
		List<Group> groups = mGroups.get(ownerId);
		if (groups == null) {
			groups = new ArrayList<Group>();
			mGroups.put(ownerId, groups);
		}
		groups.add(group);
		return group.id;
	}

	void expireAccessTokens() {
		for (Token token : mAccessTokens.values()) {
			token.expiresAt = 0;
		}
	}

	void expireRefreshTokens() {
		for (Token token : mRefreshTokens.values()) {
			token.expiresAt = 0;
		}
	}

	private Account newAccount() {
		Account account = new Account();
		account.id = mNextId++;
		mAccounts.put(account.id, account);
		mServer.mPlaces.seedAccount(account.id);
		return account;
	}

	/**
	 * account is an email address, or "<country code>-<phone>" such as "+886-912345678".
	 */
	private Reply login(Req req) throws JSONException {
		String name = req.get("account");
		String password = req.get("password");
		if (name == null || password == null) {
			return Reply.error(400, 400001, "account and password are required");
		}
		Account account;
		if (name.indexOf('@') >= 0) {
			account = findByEmail(name);
			if (account == null) {
				return Reply.error(400, 400020, "email not registered");
			}
		} else {
			int dash = name.indexOf('-', 1);
			account = dash < 0 ? findByPhone(null, name) : findByPhone(name.substring(0, dash), name.substring(dash + 1));
			if (account == null) {
				return Reply.error(400, 400000, "wrong phone or password");
			}
		}
		if (account.password == null) {
			return Reply.error(400, 400021, "account has no password");
		}
		if (!account.password.equals(password)) {
			return Reply.error(400, 400010, "wrong password");
		}
		return Reply.json(issueToken(account));
	}

	private Reply refresh(Req req) throws JSONException {
		if (!"refresh_token".equals(req.get("grant_type"))) {
			return Reply.error(400, 400031, "unsupported_grant_type");
		}
		String refreshToken = req.get("refresh_token");
		Token token = refreshToken == null ? null : mRefreshTokens.get(refreshToken);
		if (token == null) {
			return Reply.json(400, new JSONObject().put("code", 400030).put("error", "invalid_grant"));
		}
		if (token.expiresAt <= System.currentTimeMillis()) {
			return Reply.json(401, new JSONObject().put("code", 401001).put("error", "refresh_token_expired"));
		}
		String accessToken = newToken();
		mAccessTokens.put(accessToken, new Token(token.userId, System.currentTimeMillis() + ACCESS_TOKEN_SECONDS * 1000));
		return Reply.json(tokenJson(accessToken, refreshToken));
	}

	private JSONObject issueToken(Account account) throws JSONException {
		String accessToken = newToken();
		String refreshToken = newToken();
		long now = System.currentTimeMillis();
		mAccessTokens.put(accessToken, new Token(account.id, now + ACCESS_TOKEN_SECONDS * 1000));
		mRefreshTokens.put(refreshToken, new Token(account.id, now + REFRESH_TOKEN_SECONDS * 1000));
		return tokenJson(accessToken, refreshToken);
	}

	private static JSONObject tokenJson(String accessToken, String refreshToken) throws JSONException {
		return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken)
				.put("token_type", "Bearer").put("expires_in", ACCESS_TOKEN_SECONDS);
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * name, email, password, old_password; only those sent change. Changing the email or password
	 * of an account that has a password needs the current one as old_password.
	 */
	private Reply update(Req req, Account me) throws JSONException {
		String name = req.get("name");
		String email = req.get("email");
		String password = req.get("password");
		if (name != null && (name.trim().isEmpty() || name.trim().length() > NAME_MAX_LENGTH)) {
			return Reply.error(400, 400300, "invalid name");
		}
		if ((email != null || password != null) && me.password != null && !me.password.equals(req.get("old_password"))) {
			return Reply.error(400, 400200, "wrong current password");
		}
		if (email != null) {
			if (!isEmail(email)) {
				return Reply.error(400, 400701, "invalid email");
			}
			Account holder = findByEmail(email);
			if (holder != null && holder != me) {
				return Reply.error(400, 400700, "email already linked to another account");
			}
		}
		if (password != null && password.length() < 6) {
			return Reply.error(400, 400500, "password too short");
		}
		if (name != null) {
			me.name = name.trim();
		}
		if (email != null) {
			me.email = email;
		}
		if (password != null) {
			me.password = password;
		}
		return Reply.json(new JSONObject().put("user", userJson(me)));
	}

	private Reply signup(Req req, String operation) throws JSONException {
		if (operation.isEmpty()) {
			String countryCode = normalizeCountryCode(req.get("country_code"));
			String phone = normalizePhone(req.get("phone"));
			if (countryCode.length() < 2 || phone.length() < 6 || phone.length() > 15) {
				return Reply.error(400, 400400, "invalid phone number");
			}
			Session session = new Session();
			session.countryCode = countryCode;
			session.phone = phone;
			session.smsCode = newCode();
			session.expiresAt = System.currentTimeMillis() + SIGNUP_SECONDS * 1000;
			Account user = authenticate(req);
			session.bindingAccountId = user == null ? null : user.id;
			String signupToken = newToken();
			mSessions.put(signupToken, session);
			sendCode("SMS", countryCode + "-" + phone, session.smsCode);
			return Reply.json(new JSONObject().put("signup_token", signupToken).put("expires_in", SIGNUP_SECONDS));
		}
		String signupToken = req.get("signup_token");
		if (signupToken == null && (operation.equals("/send-email-code") || operation.equals("/verify-email-code"))) {
			return mailLogin(req, operation);
		}
		Session session = signupToken == null ? null : mSessions.get(signupToken);
		if (session == null || session.expiresAt <= System.currentTimeMillis()) {
			return Reply.error(401, 401100, "unknown or expired sign-up session");
		}
		Account phoneAccount = findByPhone(session.countryCode, session.phone);
		if (operation.equals("/verify-sms")) {
			if (!session.smsCode.equals(req.get("code"))) {
				return Reply.error(403, 403100, "wrong verification code");
			}
			session.verified = true;
			if (session.bindingAccountId != null) {
				phoneAccount = bindPhone(session, phoneAccount, mAccounts.get(session.bindingAccountId));
			}
			return Reply.json(new JSONObject().put("is_phone_registered", phoneAccount != null)
					.put("is_bound_email", phoneAccount != null && phoneAccount.email != null)
					.put("user_id", phoneAccount == null ? 0 : phoneAccount.id));
		}
		if (!session.verified) {
			return Reply.error(403, 403101, "phone not verified");
		}
		String email = req.get("email");
		if (operation.equals("/retrieve-by-phone")) {
			if (!session.phone.equals(normalizePhone(req.get("phone")))) {
				return Reply.error(400, 400402, "not the verified phone");
			}
			if (phoneAccount == null) {
				return Reply.error(404, 404100, "phone not registered");
			}
			session.accountId = phoneAccount.id;
			return Reply.json(new JSONObject().put("user_id", phoneAccount.id));
		}
		if (operation.equals("/retrieve-by-email")) {
			Account account = email == null ? null : findByEmail(email);
			if (account == null) {
				return Reply.error(400, 400020, "email not registered");
			}
			String password = req.get("password");
			if (password != null) {
				if (account.password == null) {
					return Reply.error(400, 400021, "account has no password");
				}
				if (!account.password.equals(password)) {
					return Reply.error(400, 400010, "wrong password");
				}
			} else if (account != phoneAccount && !session.verifiedEmails.contains(email.toLowerCase())) {
				return Reply.error(400, 400100, "not the email of this account");
			}
			session.accountId = account.id;
			return Reply.json(new JSONObject().put("user_id", account.id));
		}
		if (operation.equals("/send-email-code")) {
			if (!isEmail(email)) {
				return Reply.error(400, 400701, "invalid email");
			}
			String code = newCode();
			session.emailCodes.put(email.toLowerCase(), code);
			sendCode("MAIL", email, code);
			return Reply.json(new JSONObject());
		}
		if (operation.equals("/verify-email-code")) {
			String code = email == null ? null : session.emailCodes.get(email.toLowerCase());
			if (code == null || !code.equals(req.get("code"))) {
				return Reply.error(400, 400101, "wrong verification code");
			}
			session.verifiedEmails.add(email.toLowerCase());
			Account account = findByEmail(email);
			if (account != null) {
				session.accountId = account.id;
			}
			return Reply.json(new JSONObject().put("user_id", account == null ? 0 : account.id));
		}
		if (operation.equals("/update")) {
			String name = req.get("name");
			String password = req.get("password");
			if (name != null && (name.trim().isEmpty() || name.trim().length() > NAME_MAX_LENGTH)) {
				return Reply.error(400, 400300, "invalid name");
			}
			if (email != null) {
				if (!isEmail(email)) {
					return Reply.error(400, 400701, "invalid email");
				}
				Account holder = findByEmail(email);
				if (holder != null && (session.accountId == null || holder.id != session.accountId)) {
					return Reply.error(400, 400700, "email already linked to another account");
				}
				session.email = email;
			}
			if (password != null && password.length() < 6) {
				return Reply.error(400, 400500, "password too short");
			}
			if (name != null) {
				session.name = name.trim();
			}
			if (password != null) {
				session.password = password;
			}
			return Reply.json(new JSONObject());
		}
		if (operation.equals("/set-password")) {
			String password = req.get("password");
			if (password == null || password.length() < 6) {
				return Reply.error(400, 400500, "password too short");
			}
			session.password = password;
			return Reply.json(new JSONObject());
		}
		if (operation.equals("/icon")) {
			Upload icon = req.files.get("icon");
			if (icon == null) {
				return Reply.error(400, 400600, "icon missing");
			}
			session.icon = mServer.storeFile(req, "icon", icon.fileName, icon.data);
			return Reply.json(new JSONObject().put("icon", session.icon));
		}
		if (operation.equals("/activate")) {
			return activate(signupToken, session, phoneAccount);
		}
		return null;
	}

	/**
	 * Finishes the session on the retrieved account, else on the phone's account, else on a new
	 * one, and logs it in. The verified phone moves to that account.
	 */
	private Reply activate(String signupToken, Session session, Account phoneAccount) throws JSONException {
		Account account = session.accountId != null ? mAccounts.get(session.accountId) : phoneAccount;
		if (account == null) {
			if (session.name == null) {
				return Reply.error(400, 400300, "name required");
			}
			account = newAccount();
		}
		bindPhone(session, phoneAccount, account);
		if (session.name != null) {
			account.name = session.name;
		}
		if (session.email != null) {
			account.email = session.email;
		}
		if (session.password != null) {
			account.password = session.password;
		}
		if (session.icon != null) {
			account.icon = session.icon;
		}
		mSessions.remove(signupToken);
		return Reply.json(issueToken(account).put("user", userJson(account)));
	}

	/**
	 * The verified phone moves to the account.
	 */
	private Account bindPhone(Session session, Account phoneAccount, Account account) {
		if (phoneAccount != null && phoneAccount != account) {
			phoneAccount.countryCode = null;
			phoneAccount.phone = null;
		}
		account.countryCode = session.countryCode;
		account.phone = session.phone;
		return account;
	}

	/**
	 * Outside a sign-up session a mailed code logs in the account that holds the email: one is
	 * mailed to it, and the right one answers a login token with the "user", as activate does.
	 */
	private Reply mailLogin(Req req, String operation) throws JSONException {
		String email = req.get("email");
		Account account = email == null ? null : findByEmail(email);
		if (account == null) {
			return Reply.error(400, 400020, "email not registered");
		}
		if (operation.equals("/send-email-code")) {
			sendCode("MAIL", email, newCode());
			return Reply.json(new JSONObject());
		}
		String code = getVerificationCode(email);
		if (code == null || !code.equals(req.get("code"))) {
			return Reply.error(400, 400101, "wrong verification code");
		}
		mCodes.remove(email.toLowerCase());
		return Reply.json(issueToken(account).put("user", userJson(account)));
	}

	private void sendCode(String channel, String destination, String code) {
		mCodes.put(destination.toLowerCase(), code);
		System.out.println("[LocalServer " + channel + "] to " + destination + ": verification code " + code);
	}

	private String newCode() {
		return String.valueOf(100000 + mRandom.nextInt(900000));
	}

	/**
	 * With a null country code only the national number is compared.
	 */
	private Account findByPhone(String countryCode, String phone) {
		String number = normalizePhone(phone);
		String code = countryCode == null ? null : normalizeCountryCode(countryCode);
		for (Account account : mAccounts.values()) {
			if (account.phone != null && account.phone.equals(number) && (code == null || code.equals(account.countryCode))) {
				return account;
			}
		}
		return null;
	}

	/**
	 * "+886", "886" and "+ 886" all give "+886".
	 */
	private static String normalizeCountryCode(String countryCode) {
		return "+" + (countryCode == null ? "" : countryCode.replaceAll("[^0-9]", ""));
	}

	/**
	 * Digits only, without leading zeros: "0912-345 678" gives "912345678".
	 */
	private static String normalizePhone(String phone) {
		return (phone == null ? "" : phone.replaceAll("[^0-9]", "")).replaceFirst("^0+", "");
	}
}
