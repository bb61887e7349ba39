package tw.com.valnevel.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: toasts, alerts, the soft keyboard, network and installed
 * package checks, input checks, phone number formatting and the app language.
 */
public class ToolUtils {

	private static EZLog sLog = EZLog.newInstance(true);

	/** Printable ASCII characters, no spaces; the screens check the length (6 to 20) themselves. */
	private static final Pattern PASSWORD_PATTERN = Pattern.compile("[\\x21-\\x7E]+");

	private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	private ToolUtils() {
	}

	// ---------------------------------------------------------------------------
	// Toasts and alerts
	// ---------------------------------------------------------------------------

	/**
	 * Shows a short toast. Safe from any thread: off the main thread the toast is posted to it.
	 */
	public static void makeTextToast(Context context, String text) {
		makeTextToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void makeTextToast(Context context, int resId) {
		makeTextToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void makeTextToast(final Context context, final String text, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	public static void showTextToast(Activity activity, int resId) {
		makeTextToast(activity, activity.getString(resId), Toast.LENGTH_SHORT);
	}

	/**
	 * Shows the given view as a toast.
	 */
	public static void showViewToast(final Activity activity, final View view, final int duration) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = new Toast(activity);
				toast.setView(view);
				toast.setDuration(duration);
				toast.show();
			}
		});
	}

	/**
	 * Builds (does not show) an alert. The negative button is added only when its text is given.
	 */
	public static AlertDialog createAlert(Context context, String title, String message,
			String positiveText, DialogInterface.OnClickListener positiveListener,
			String negativeText, DialogInterface.OnClickListener negativeListener, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveText, positiveListener);
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		builder.setCancelable(cancelable);
		return builder.create();
	}

	/**
	 * Text shown after "unexpected failure, error code": the server's own error code from the
	 * body when it has one, otherwise the HTTP status.
	 */
	public static String getUnexpectedError(int httpCode, JSONObject body) {
		if (body != null && body.has("code")) {
			return body.optString("code");
		}
		return String.valueOf(httpCode);
	}

	// ---------------------------------------------------------------------------
	// Soft keyboard and window
	// ---------------------------------------------------------------------------

	public static void hideKeyboardNotAlways(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void showSoftInput(Context context, EditText editText) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Focuses the field and lets the window show the keyboard for it.
	 */
	public static void setSoftInput(Activity activity, EditText editText) {
		editText.requestFocus();
		setSoftInputMode(activity, WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	public static void setSoftInputMode(Activity activity, int mode) {
		activity.getWindow().setSoftInputMode(mode);
	}

	public static int getStatusBarHeight(Activity activity) {
		Resources res = activity.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	public static void showSystemSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// ---------------------------------------------------------------------------
	// Device state
	// ---------------------------------------------------------------------------

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return true when the package is installed with at least the given version code
	 */
	public static boolean isInsatlledApp(Context context, String packageName, int minVersionCode) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.versionCode >= minVersionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True only when the Google Play services package is installed and enabled on the device.
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		try {
			return context.getPackageManager()
					.getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Removes the album rows whose file is missing or empty, such as the row inserted as a camera
	 * target when the capture was cancelled.
	 */
	public static void deleteAlbumPhotoWhenLengthZero(Activity activity) {
		ContentResolver resolver = activity.getContentResolver();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				String path = cursor.getString(1);
				if (path == null || new File(path).length() == 0) {
					long id = cursor.getLong(0);
					sLog.d("delete empty album photo", id, path);
					resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media._ID + "=?", new String[] { String.valueOf(id) });
				}
			}
		} finally {
			cursor.close();
		}
	}

	// ---------------------------------------------------------------------------
	// Input checks
	// ---------------------------------------------------------------------------

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Each character a printable ASCII character other than a space; the length is not checked.
	 */
	public static boolean isValidPassword(CharSequence password) {
		return password != null && PASSWORD_PATTERN.matcher(password).matches();
	}

	/**
	 * The national number the account server expects after "countryCode-": separators are
	 * dropped, then a leading international prefix with this country code, or the trunk prefix
	 * 0, is removed. ("+886", "0912-345 678") gives "912345678".
	 */
	public static String phoneNumberFormat(String countryCode, String phone) {
		if (phone == null) {
			return null;
		}
		String digits = phone.replaceAll("[^0-9]", "");
		String code = countryCode == null ? "" : countryCode.replaceAll("[^0-9]", "");
		String trimmed = phone.trim();
		if (code.length() > 0 && (trimmed.startsWith("+") || trimmed.startsWith("00"))) {
			if (trimmed.startsWith("00")) {
				digits = digits.substring(2);
			}
			if (digits.startsWith(code)) {
				digits = digits.substring(code.length());
			}
		}
		while (digits.startsWith("0")) {
			digits = digits.substring(1);
		}
		return digits;
	}

	// ---------------------------------------------------------------------------
	// Language
	// ---------------------------------------------------------------------------

	/**
	 * The language the app's resources currently use, e.g. en_US.
	 */
	public static Locale getSysLang(Context context) {
		return context.getResources().getConfiguration().locale;
	}

	/**
	 * Makes the locale the default and the one the app's resources use.
	 */
	@SuppressWarnings("deprecation")
	public static void setSysLang(Context context, Locale locale) {
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Language tag for web services, e.g. "zh-TW", or "en" when the locale has no country.
	 */
	public static String getLocaleLanguage(Context context) {
		Locale locale = getSysLang(context);
		String country = locale.getCountry();
		return country.length() > 0 ? locale.getLanguage() + "-" + country : locale.getLanguage();
	}

	private static void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
