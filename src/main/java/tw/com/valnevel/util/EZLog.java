package tw.com.valnevel.util;

import android.util.Log;

/**
 * Logger over android.util.Log. Each class keeps one instance from newInstance(boolean); the tag
 * is the simple name of that class. The parts of one call are joined with spaces, so
 * d("lat", 25.0, place) logs "lat 25.0 {...}". A Throwable as the last part is logged with its
 * stack trace.
 *
 * Debug, verbose and info lines need both the instance's debug flag and the global flag;
 * warnings and errors are always written. The static *Global methods and dd use the tag "EZLog"
 * and only the global flag.
 */
public class EZLog {

	private static final String GLOBAL_TAG = "EZLog";

	private static volatile boolean sGlobalDebug = true;

	private final String mTag;
	private volatile boolean mDebug;

	private EZLog(String tag, boolean debug) {
		mTag = tag;
		mDebug = debug;
	}

	/**
	 * @param debug whether this instance writes debug, verbose and info lines
	 * @return a logger tagged with the simple name of the calling class
	 */
	public static EZLog newInstance(boolean debug) {
		String tag = GLOBAL_TAG;
		StackTraceElement[] trace = new Throwable().getStackTrace();
		if (trace.length > 1) {
			tag = trace[1].getClassName();
			tag = tag.substring(tag.lastIndexOf('.') + 1);
			int inner = tag.indexOf('$');
			if (inner > 0) {
				tag = tag.substring(0, inner);
			}
		}
		return new EZLog(tag, debug);
	}

	public static void setGlobalDebug(boolean debug) {
		sGlobalDebug = debug;
	}

	public void setDebug(boolean debug) {
		mDebug = debug;
	}

	public void v(Object... parts) {
		if (isDebug()) {
			write(Log.VERBOSE, mTag, parts);
		}
	}

	public void d(Object... parts) {
		if (isDebug()) {
			write(Log.DEBUG, mTag, parts);
		}
	}

	public void logD(Object... parts) {
		d(parts);
	}

	public void i(Object... parts) {
		if (isDebug()) {
			write(Log.INFO, mTag, parts);
		}
	}

	public void w(Object... parts) {
		write(Log.WARN, mTag, parts);
	}

	public void e(Object... parts) {
		write(Log.ERROR, mTag, parts);
	}

	public static void dGlobal(Object... parts) {
		if (sGlobalDebug) {
			write(Log.DEBUG, GLOBAL_TAG, parts);
		}
	}

	public static void logDGlobal(Object... parts) {
		dGlobal(parts);
	}

	public static void dd(Object... parts) {
		dGlobal(parts);
	}

	private boolean isDebug() {
		return mDebug && sGlobalDebug;
	}

	private static void write(int priority, String tag, Object[] parts) {
		Throwable tr = null;
		int count = parts == null ? 0 : parts.length;
		if (count > 0 && parts[count - 1] instanceof Throwable) {
			tr = (Throwable) parts[count - 1];
			count--;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.valueOf(parts[i]));
		}
		if (tr != null) {
			sb.append('\n').append(Log.getStackTraceString(tr));
		}
		Log.println(priority, tag, sb.toString());
	}
}
