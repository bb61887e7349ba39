package tw.com.valnevel.util.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * One blocking HTTP request. GET sends the values in the query string; POST sends them as
 * application/x-www-form-urlencoded, as multipart/form-data once a file is put, or sends the text
 * given to putJSON as an application/json body (values then go in the query string). Redirects are
 * not followed: a 301/302 comes back as the response with its Location header. A transport failure
 * leaves getResponse() null and getException() set; setRetryCount(n) allows n more tries after
 * such a failure.
 */
public class WebOpreationConnection {

	private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

	private final String mUrl;
	private boolean mPost;
	private String mCharset = "UTF-8";
	private int mRetryCount;
	private int mTimeOutMillis = DEFAULT_TIMEOUT_MILLIS;
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private final List<String[]> mValues = new ArrayList<String[]>();
	private final List<Object[]> mFiles = new ArrayList<Object[]>();
	private String mJSON;

	private Response mResponse;
	private Exception mException;

	public WebOpreationConnection(String url) {
		mUrl = url;
	}

	public WebOpreationConnection(URI uri) {
		this(uri.toString());
	}

	public void setPost(boolean post) {
		mPost = post;
	}

	public void putHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/**
	 * The value is sent URL-encoded in the query or form body, and as plain text in a multipart
	 * body. A key put twice is sent twice.
	 */
	public void putValueByURLEncode(String key, String value) {
		mValues.add(new String[] { key, value });
	}

	public void putFile(String key, File file) {
		mFiles.add(new Object[] { key, file });
	}

	public void putJSON(String json) {
		mJSON = json;
	}

	/**
	 * Charset of the request text, and of the answer when its Content-Type names none.
	 */
	public void setCharset(String charset) {
		mCharset = charset;
	}

	public void setRetryCount(int retryCount) {
		mRetryCount = retryCount;
	}

	/**
	 * Connect and read time-out, in seconds.
	 */
	public void setTimeOut(double seconds) {
		mTimeOutMillis = (int) (seconds * 1000);
	}

	public void operate() {
		mResponse = null;
		mException = null;
		for (int i = 0; i <= mRetryCount; i++) {
			try {
				mResponse = send();
				mException = null;
				return;
			} catch (Exception e) {
				mException = e;
			}
		}
	}

	public Response getResponse() {
		return mResponse;
	}

	public Exception getException() {
		return mException;
	}

	/**
	 * 0 when there is no response.
	 */
	public int getStatusCode() {
		return mResponse == null ? 0 : mResponse.getCode();
	}

	public String getResult() {
		return mResponse == null ? null : mResponse.getBody();
	}

	public JSONObject getResultJSON() {
		return mResponse == null ? null : mResponse.getBody2JSONObject();
	}

	private Response send() throws IOException {
		boolean multipart = mPost && !mFiles.isEmpty();
		boolean json = mPost && !multipart && mJSON != null;
		String url = mUrl;
		if (!mPost || json) {
			String query = encodeValues();
			if (query.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(mTimeOutMillis);
			connection.setReadTimeout(mTimeOutMillis);
			connection.setUseCaches(false);
			for (Map.Entry<String, String> header : mHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (mPost) {
				byte[] body;
				String contentType;
				if (multipart) {
					String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
					contentType = "multipart/form-data; boundary=" + boundary;
					body = encodeMultipart(boundary);
				} else if (json) {
					contentType = "application/json; charset=" + mCharset;
					body = mJSON.getBytes(mCharset);
				} else {
					contentType = "application/x-www-form-urlencoded; charset=" + mCharset;
					body = encodeValues().getBytes("US-ASCII");
				}
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				// Not in streaming mode: there HttpURLConnection throws on a 401 instead of
				// returning it.
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			} else {
				connection.setRequestMethod("GET");
			}
			int code = connection.getResponseCode();
			InputStream in;
			try {
				in = connection.getInputStream();
			} catch (IOException e) {
				// 4xx and 5xx answers are read from the error stream.
				in = connection.getErrorStream();
			}
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null) {
					headers.put(header.getKey(), header.getValue());
				}
			}
			String body = null;
			if (in != null) {
				if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
					in = new GZIPInputStream(in);
				}
				body = new String(readAll(in), responseCharset(connection.getContentType()));
			}
			return new Response(code, body, headers);
		} finally {
			connection.disconnect();
		}
	}

	private String encodeValues() throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (String[] value : mValues) {
			if (builder.length() > 0) {
				builder.append('&');
			}
			builder.append(URLEncoder.encode(value[0], mCharset)).append('=');
			if (value[1] != null) {
				builder.append(URLEncoder.encode(value[1], mCharset));
			}
		}
		return builder.toString();
	}

	private byte[] encodeMultipart(String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] value : mValues) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + value[0] + "\"\r\n\r\n")
					.getBytes(mCharset));
			out.write((value[1] == null ? "" : value[1]).getBytes(mCharset));
			out.write("\r\n".getBytes(mCharset));
		}
		for (Object[] entry : mFiles) {
			File file = (File) entry[1];
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry[0] + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(mCharset));
			InputStream in = new FileInputStream(file);
			try {
				out.write(readAll(in));
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes(mCharset));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(mCharset));
		return out.toByteArray();
	}

	private String responseCharset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring("charset=".length()).replace("\"", "");
				}
			}
		}
		return mCharset;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return (mPost ? "POST " : "GET ") + mUrl;
	}
}
