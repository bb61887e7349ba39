/*
 * Stand-in for the two web servers the app talks to: the place server (places, tags, shares,
 * To-Go, my car, search, share-link decode) and the account sign-in server (login, tokens,
 * sign-up, users, contacts, groups). One loopback HTTP server built on the JDK's
 * com.sun.net.httpserver serves both, keeping everything in memory. Point the app at it with the
 * default shared preference "pref_server_base_url" = "http://127.0.0.1:<port>".
 *
 * From code: int port = LocalServer.start(0); ... LocalServer.stop();
 * As a process: java -cp <test class path> stubserver.LocalServer [port]
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LocalServer {

	private static LocalServer sCurrent;

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	/**
	 * Every request is handled under this lock, so each one sees and leaves a whole state.
	 */
	final Object mLock = new Object();
	final AccountStore mAccounts;
	final PlaceStore mPlaces;
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private long mNextFileId;
	private long mLastTime;

	private LocalServer(int port) throws IOException {
		mAccounts = new AccountStore(this);
		mPlaces = new PlaceStore(this);
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "LocalServer");
				thread.setDaemon(true);
				return thread;
			}
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				LocalServer.this.handle(exchange);
			}
		});
		mServer.start();
	}

	/**
	 * Starts a fresh, empty server on 127.0.0.1 (port 0 = any free port) and returns its port. A
	 * server already running is stopped first.
	 */
	public static synchronized int start(int port) throws IOException {
		stop();
		sCurrent = new LocalServer(port);
		return sCurrent.mServer.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (sCurrent != null) {
			sCurrent.mServer.stop(0);
			sCurrent.mExecutor.shutdownNow();
			sCurrent = null;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("LocalServer listening on http://127.0.0.1:" + port);
	}

	/**
	 * The last code sent by "SMS" to "+<country code>-<national number>" (e.g. "+886-912345678")
	 * or by "mail" to an email address; null if none was sent.
	 */
	public static String getVerificationCode(String destination) {
		LocalServer server = current();
		synchronized (server.mLock) {
			return server.mAccounts.getVerificationCode(destination);
		}
	}

	/**
	 * Adds an active account; phone, email or password may be null. Returns its user id.
	 */
	public static long addAccount(String name, String countryCode, String phone, String email, String password) {
		LocalServer server = current();
		synchronized (server.mLock) {
			return server.mAccounts.addAccount(name, countryCode, phone, email, password);
		}
	}

	/**
	 * Adds a group of the owner's with the given members. Returns the group id.
	 */
	public static long addGroup(long ownerId, String name, long... memberIds) {
		LocalServer server = current();
		synchronized (server.mLock) {
			return server.mAccounts.addGroup(ownerId, name, memberIds);
		}
	}

	/**
	 * Makes every access token issued so far expired, so the next call gets HTTP 401.
	 */
	public static void expireAccessTokens() {
		LocalServer server = current();
		synchronized (server.mLock) {
			server.mAccounts.expireAccessTokens();
		}
	}

	/**
	 * Makes every refresh token issued so far expired, so a refresh is refused.
	 */
	public static void expireRefreshTokens() {
		LocalServer server = current();
		synchronized (server.mLock) {
			server.mAccounts.expireRefreshTokens();
		}
	}

	private static synchronized LocalServer current() {
		if (sCurrent == null) {
			throw new IllegalStateException("LocalServer is not running");
		}
		return sCurrent;
	}

	/**
	 * Unix seconds for one write. Each write gets a later time than the one before, so a client
	 * that syncs with "updated_at > its newest" never misses a write made in the same second.
	 */
	long tick() {
		long now = System.currentTimeMillis() / 1000;
		mLastTime = Math.max(now, mLastTime + 1);
		return mLastTime;
	}

	/**
	 * Keeps the bytes and returns the URL that serves them.
	 */
	String storeFile(Req req, String prefix, String fileName, byte[] data) {
		String extension = "";
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot >= 0) {
			extension = fileName.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
		}
		String name = prefix + "_" + (++mNextFileId) + extension;
		mFiles.put(name, data);
		return req.baseUrl + "/files/" + name;
	}

	private void handle(HttpExchange exchange) {
		try {
			Reply reply;
			try {
				Req req = new Req(exchange);
				synchronized (mLock) {
					reply = route(req);
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply = Reply.error(500, 500000, String.valueOf(e));
			}
			exchange.getResponseHeaders().set("Content-Type", reply.contentType);
			exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			if (reply.body.length > 0) {
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private Reply route(Req req) throws JSONException {
		if (req.path.startsWith("/files/")) {
			byte[] data = mFiles.get(req.path.substring("/files/".length()));
			if (data == null) {
				return Reply.error(404, 404001, "no such file");
			}
			return new Reply(200, contentType(req.path), data);
		}
		Reply reply = mAccounts.route(req);
		if (reply == null) {
			reply = mPlaces.route(req);
		}
		return reply != null ? reply : Reply.error(404, 404000, "no such route: " + req.method + " " + req.path);
	}

	private static String contentType(String path) {
		if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (path.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}

	/**
	 * One answer.
	 */
	static class Reply {
		final int status;
		final String contentType;
		final byte[] body;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		static Reply json(JSONObject json) {
			return json(200, json);
		}

		static Reply json(int status, JSONObject json) {
			return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		/**
		 * {"code": code, "message": message} with the HTTP status.
		 */
		static Reply error(int status, int code, String message) {
			try {
				return json(status, new JSONObject().put("code", code).put("message", message));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * One parsed request. Query, form and multipart text values all land in params under their
	 * names as sent, bracket keys included (tags[0], places[7][0], location[lat]).
	 */
	static class Req {
		final String method;
		final String path;
		final String baseUrl;
		final String bearer;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
		String json;

		Req(HttpExchange exchange) throws IOException {
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			bearer = authorization != null && authorization.startsWith("Bearer ")
					? authorization.substring("Bearer ".length()).trim() : null;
			parseForm(exchange.getRequestURI().getRawQuery());
			byte[] body = readAll(exchange.getRequestBody());
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			contentType = contentType == null ? "" : contentType;
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			} else if (contentType.startsWith("multipart/form-data")) {
				parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()));
			} else if (contentType.startsWith("application/json")) {
				json = new String(body, StandardCharsets.UTF_8);
			}
		}

		String get(String key) {
			return params.get(key);
		}

		long getLong(String key, long defaultValue) {
			try {
				return Long.parseLong(params.get(key).trim());
			} catch (Exception e) {
				return defaultValue;
			}
		}

		/**
		 * NaN when missing or not a number.
		 */
		double getDouble(String key) {
			try {
				return Double.parseDouble(params.get(key).trim());
			} catch (Exception e) {
				return Double.NaN;
			}
		}

		JSONObject jsonBody() {
			try {
				return json == null ? null : new JSONObject(json);
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * Values of prefix[0], prefix[1], ... in index order.
		 */
		List<String> list(String prefix) {
			TreeMap<Integer, String> values = new TreeMap<Integer, String>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String[] keys = subKeys(entry.getKey(), prefix);
				if (keys != null && keys.length == 1) {
					try {
						values.put(Integer.valueOf(keys[0]), entry.getValue());
					} catch (NumberFormatException e) {
						// not an index
					}
				}
			}
			return new ArrayList<String>(values.values());
		}

		/**
		 * prefix[a][b]=value as a -> (b -> value), in the order sent.
		 */
		Map<String, Map<String, String>> nested(String prefix) {
			Map<String, Map<String, String>> values = new LinkedHashMap<String, Map<String, String>>();
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String[] keys = subKeys(entry.getKey(), prefix);
				if (keys != null && keys.length == 2) {
					Map<String, String> inner = values.get(keys[0]);
					if (inner == null) {
						inner = new LinkedHashMap<String, String>();
						values.put(keys[0], inner);
					}
					inner.put(keys[1], entry.getValue());
				}
			}
			return values;
		}

		/**
		 * "places[7][0]" with prefix "places" gives {"7", "0"}; null when key is not prefix[...].
		 */
		private static String[] subKeys(String key, String prefix) {
			if (!key.startsWith(prefix + "[") || !key.endsWith("]")) {
				return null;
			}
			String inner = key.substring(prefix.length() + 1, key.length() - 1);
			return inner.split("\\]\\[", -1);
		}

		private void parseForm(String text) throws UnsupportedEncodingException {
			if (text == null || text.isEmpty()) {
				return;
			}
			for (String pair : text.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int equals = pair.indexOf('=');
				String key = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}

		private void parseMultipart(byte[] body, String boundary) {
			byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
			int position = indexOf(body, delimiter, 0);
			while (position >= 0) {
				int start = position + delimiter.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2;
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, delimiter, headerEnd);
				if (headerEnd < 0 || next < 0) {
					break;
				}
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				String name = headerValue(headers, "name");
				String fileName = headerValue(headers, "filename");
				if (name != null) {
					if (fileName != null) {
						files.put(name, new Upload(fileName, data));
					} else {
						params.put(name, new String(data, StandardCharsets.UTF_8));
					}
				}
				position = next;
			}
		}

		private static String headerValue(String headers, String attribute) {
			for (String part : headers.split("[;\r\n]")) {
				part = part.trim();
				if (part.startsWith(attribute + "=\"")) {
					return part.substring(attribute.length() + 2, part.length() - 1);
				}
			}
			return null;
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			if (from < 0) {
				return -1;
			}
			outer: for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
	}

	/**
	 * One uploaded file.
	 */
	static class Upload {
		final String fileName;
		final byte[] data;

		Upload(String fileName, byte[] data) {
			this.fileName = fileName;
			this.data = data;
		}
	}

	/**
	 * rows[(page - 1) * limit, page * limit); all rows when neither page nor limit was sent.
	 */
	static <T> List<T> page(List<T> rows, Req req) {
		int page = (int) req.getLong("page", 0);
		int limit = (int) req.getLong("limit", 0);
		if (page <= 0 && limit <= 0) {
			return rows;
		}
		page = Math.max(page, 1);
		limit = limit > 0 ? limit : 128;
		int from = Math.min((page - 1) * limit, rows.size());
		return rows.subList(from, Math.min(from + limit, rows.size()));
	}
}
