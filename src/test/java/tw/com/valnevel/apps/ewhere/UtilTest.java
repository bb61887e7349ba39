/*
 * Checks three ToolUtils and JSONParcelable utilities in isolation: phone-number formatting and
 * password rules, setting and naming the app language, and a JSON place carried whole through a
 * parcelled Intent. The language test changes the JVM default locale and restores it in finally so
 * other tests keep their locale.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ToolUtils;

/** Issue 2: the input checks, the app language and a place carried in an Intent. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void aPhoneNumberIsWrittenAsTheAccountServerExpectsAndPasswordsAreChecked() {
		// Three ways of writing one number, local with a leading 0 and separators, +886 and 00886,
		// all reduce to the same nine digits.
		assertEquals("912345678", ToolUtils.phoneNumberFormat("+886", "0912-345 678"));
		assertEquals("912345678", ToolUtils.phoneNumberFormat("+886", "+886 912 345 678"));
		assertEquals("912345678", ToolUtils.phoneNumberFormat("+886", "00886-912345678"));
		assertTrue(ToolUtils.isValidPassword("s3cr!t"));
		// A space and a non-ASCII letter each make a password invalid.
		assertFalse(ToolUtils.isValidPassword("sec ret"));
		assertFalse(ToolUtils.isValidPassword("pässword"));
	}

	@Test
	public void theAppLanguageIsSetAndNamedForWebServices() {
		Context app = RuntimeEnvironment.getApplication();
		// Saved first because setting the app language also changes Locale.getDefault, as the next
		// assertions show.
		Locale before = Locale.getDefault();
		try {
			ToolUtils.setSysLang(app, Locale.TAIWAN);
			assertEquals(Locale.TAIWAN, ToolUtils.getSysLang(app));
			assertEquals(Locale.TAIWAN, Locale.getDefault());
			// Names use a hyphen, so TAIWAN gives zh-TW and ENGLISH only en.
			assertEquals("zh-TW", ToolUtils.getLocaleLanguage(app));
			ToolUtils.setSysLang(app, Locale.ENGLISH);
			assertEquals("en", ToolUtils.getLocaleLanguage(app));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void aPlaceTravelsWholeInAnIntent() throws Exception {
		JSONObject place = new JSONObject().put("name", "Cafe").put("lat", 25.03).put("lng", 121.56)
				.put("tags", new JSONArray().put(new JSONObject().put("id", 7)));
		Parcel parcel = Parcel.obtain();
		// The whole Intent is written into a Parcel and the position rewound to 0, so reading it
		// back goes through the same serialisation a real transfer does.
		new Intent().putExtra("place", new JSONParcelable(place)).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		// The extras class loader is set before the extra is read so JSONParcelable can be rebuilt
		// from the parcel.
		received.setExtrasClassLoader(JSONParcelable.class.getClassLoader());
		JSONParcelable back = received.getParcelableExtra("place");
		// Compared as strings, so the nested tags array must survive as well as the top-level
		// fields.
		assertEquals(place.toString(), back.toString());
		parcel.recycle();
	}
}
