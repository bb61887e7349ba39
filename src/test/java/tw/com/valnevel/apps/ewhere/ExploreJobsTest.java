/*
 * Robolectric tests that drive the Explore map through a signed-in start. They cover the
 * current-location marker and compass heading, the GPS-off and no-fix dialogs, switching map type,
 * keyword search with a dropped pin, opening Add place by long press, and opening it from a shared
 * map link. Each test launches with its own account number through ExploreScreen. Phone supplies
 * locations, the clock (pump, until) and a list of the intents sent outside the app. Positions are
 * compared after wgs() turns them into WGS84 coordinates.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.valnevel.apps.ewhere.ExploreScreen.wgs;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import tw.com.valnevel.apps.ezmap.EZLatLng;

/** C1-C5: the Explore map, from the app's start, signed in. */
@RunWith(RobolectricTestRunner.class)
public class ExploreJobsTest {

	/**
	 * JUnit creates a new test instance for each test method, so every test gets a new Phone and
	 * screen.
	 */
	private final Phone phone = new Phone();
	private final ExploreScreen s = new ExploreScreen(phone);

	@Test
	public void c1SeeTheMapAndMyPosition() throws Exception {
		// The accelerometer and magnetic sensors are registered before launch so that the app
		// finds them when it starts listening.
		SensorManager sensors = (SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		s.launch("912000101");
		View tutorial = s.view(R.id.relativeLayout_instruction_main_tuto);
		assertTrue(tutorial.isShown());
		tutorial.performClick();
		assertFalse(tutorial.isShown());

		phone.setLocation(24.15, 120.68);
		// Waits up to 5000 ms for the marker to reach the set latitude within 1e-6, after
		// conversion to WGS84.
		phone.until(() -> Math.abs(wgs(s.explore.mCurrentLocationMarker.getPosition()).lat - 24.15) < 1e-6, 5000);
		assertTrue(s.shown(R.id.imageButton_currentLocaion));
		assertFalse(s.shown(R.id.imageButton_currentLocaion_impresission));
		// lying flat, the top of the phone to the west
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0, 0, 9.8f }).build());
		// The field's horizontal part lies along the device's x axis, so that axis points to
		// magnetic north and the top of the phone points west. The expected marker rotation is
		// therefore 270 degrees, within 1.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { 20, 0, -40 }).build());
		assertEquals(270, s.explore.mCurrentLocationMarker.getRotation(), 1);

		// The map is first moved away to 23.0 so that the button's recentering on 24.15 can be
		// seen.
		s.explore.mEZMap.moveTo(new EZLatLng(23.0, 120.0));
		s.view(R.id.imageButton_currentLocaion).performClick();
		phone.pump();
		assertEquals(24.15, wgs(s.explore.mEZMap.getCenterPosition()).lat, 1e-4);

		// back on the map from another section: no instructions again, the map on my last fix
		s.view(R.id.frameLayout_favoriteMenuItem).performClick();
		phone.pump();
		s.view(R.id.frameLayout_searchMenuItem).performClick();
		phone.pump();
		// front() reads the activity and fragment again and waits for the map, because the section
		// switch may have replaced them.
		s.front();
		assertFalse(s.shown(R.id.relativeLayout_instruction_main_tuto));
		assertEquals(24.15, wgs(s.explore.mEZMap.getCenterPosition()).lat, 1e-4);
	}

	@Test
	public void c1WithoutAFixAsksForGpsOrARetry() throws Exception {
		LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get a fix that is one hour old. The test then expects these fixes not to
		// count, so the imprecise-location button must show after launch.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location old = new Location(provider);
			old.setLatitude(22.0);
			old.setLongitude(120.3);
			old.setTime(System.currentTimeMillis() - 3600000);
			shadowOf(lm).simulateLocation(old);
		}
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		s.launch("912000102");
		assertTrue(s.shown(R.id.imageButton_currentLocaion_impresission));
		s.view(R.id.imageButton_currentLocaion_impresission).performClick();
		phone.pump();
		View gps = s.view(R.id.relativeLayout_gps_setting_dialog);
		assertTrue(gps.isShown());
		gps.findViewById(R.id.button_dialogConfirm).performClick();
		phone.pump();
		assertFalse(gps.isShown());
		// Confirming the GPS dialog must have sent the system location-settings intent, and that
		// intent must be the last one in phone.external.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, phone.external.get(phone.external.size() - 1).getAction());

		// GPS on but still no fix: after the locating time the app offers a retry
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		s.view(R.id.imageButton_currentLocaion_impresission).performClick();
		View retry = s.view(R.id.relativeLayout_no_precission_locating_dialog);
		// The retry dialog shows only after the locating time has passed, so the wait is 10000 ms.
		phone.until(retry::isShown, 10000);
		// The fix is supplied before the retry is confirmed, so the new locating attempt has it to
		// find.
		phone.setLocation(24.2, 120.6);
		retry.findViewById(R.id.button_dialogConfirm).performClick();
		phone.until(() -> s.shown(R.id.imageButton_currentLocaion), 5000);
		assertEquals(24.2, wgs(s.explore.mCurrentLocationMarker.getPosition()).lat, 1e-6);
	}

	@Test
	public void c2ChangeMapType() throws Exception {
		s.launch("912000103");
		s.view(R.id.imageButton_infoButton).performClick();
		assertTrue(s.shown(R.id.relativeLayout_mapOptionSection));
		// the map stand-in has standard and satellite, so the two-option row shows
		s.view(R.id.linearLayoutmapOption_long).findViewById(R.id.toggleButton_mapOptionSatellite).performClick();
		// The first tap on a map option sets the map type and must also close the options panel.
		assertEquals(AMap.MAP_TYPE_SATELLITE, s.map().getMapType());
		assertFalse(s.shown(R.id.relativeLayout_mapOptionSection));
	}

	/**
	 * Opens the search box with a touch down and up, types the keyword, and sends the IME search
	 * action, as the keyboard would. It then returns the result list.
	 */
	private ListView search(String keyword) {
		EditText box = (EditText) s.view(R.id.editText_search);
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		phone.pump();
		return (ListView) s.view(R.id.listView_searchResult);
	}

	@Test
	public void c3SearchAndDropAPin() throws Exception {
		s.launch("912000104");
		// The place is created on the server first so that the search for "harbour" has a result
		// to list.
		phone.service().getWebAPIManager().getEWhereWebAPI().place23().create("Harbour Cafe", 24.16, 120.69, "1 Harbour Rd", "", "", new ArrayList<Long>());
		ListView results = search("harbour");
		phone.until(() -> results.getChildCount() > 0, 5000);
		assertEquals("Harbour Cafe", ((TextView) results.getChildAt(0).findViewById(R.id.textView_searchResultName)).getText().toString());
		results.performItemClick(results.getChildAt(0), 0, 0);
		phone.pump();
		// Picking a result hides the list, puts the search pin on the place and centers the map on
		// it.
		assertFalse(results.isShown());
		assertEquals(24.16, wgs(s.explore.mSearchItemMarker.getPosition()).lat, 1e-6);
		assertEquals(24.16, wgs(s.explore.mEZMap.getCenterPosition()).lat, 1e-6);
		// the pin's bubble on the map; a tap on it starts Add place for the result
		TextView bubble = (TextView) s.mapView().findViewById(R.id.textView_locationTooltipName);
		assertEquals("Harbour Cafe", bubble.getText().toString());
		((View) bubble.getParent()).performClick();
		phone.pump();
		// The place is handed to Add place through the intent as strings; latitude 24.16 arrives
		// as "24.16".
		assertEquals("Harbour Cafe", phone.current().getIntent().getStringExtra("search"));
		assertEquals("24.16", phone.current().getIntent().getStringExtra("lat"));
	}

	@Test
	public void c3SearchWithoutResults() throws Exception {
		s.launch("912000105");
		// A keyword of only spaces shows the no-location layout at once, with no wait, and lists
		// nothing.
		ListView results = search("  ");
		assertTrue(s.shown(R.id.linearLayout_NoLocation));
		assertEquals(0, results.getCount());
		// A real keyword goes to the server, so the empty result is awaited for up to 5000 ms.
		results = search("no such place");
		phone.until(() -> s.shown(R.id.linearLayout_NoLocation), 5000);
		assertEquals(0, results.getCount());
	}

	@Test
	public void c4LongPressStartsAddPlace() throws Exception {
		s.launch("912000106");
		AddPlaceActivity add = s.addPlaceAt(24.17, 120.70);
		assertEquals("24.17", add.getIntent().getStringExtra("lat"));
		// The double 120.70 turns into the string "120.7", so the expected value has no trailing
		// zero.
		assertEquals("120.7", add.getIntent().getStringExtra("lng"));
		String address = add.getIntent().getStringExtra("address");
		assertFalse(address.isEmpty());
		// The address field is filled asynchronously. The name field is then expected to hold the
		// same address text.
		phone.until(() -> ((EditText) add.findViewById(R.id.editText_locationAddress)).getText().toString().equals(address), 5000);
		assertEquals(address, ((EditText) add.findViewById(R.id.editText_locationName)).getText().toString());
	}

	@Test
	public void c5AddAPlaceSharedFromAnotherMapsApp() throws Exception {
		phone.signIn("Ann", "912000107", "secret1");
		// A plain-text share whose first line is the name and whose link holds the coordinates
		// after "@", separated by a comma.
		phone.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
				"Taipei 101\nhttps://www.google.com/maps/place/Taipei+101/@25.0339639,121.5644722,17z"));
		// The link is decoded before Add place opens, so the test waits up to 10000 ms for it.
		phone.until(() -> phone.current() instanceof AddPlaceActivity, 10000);
		AddPlaceActivity add = (AddPlaceActivity) phone.current();
		assertEquals("25.0339639", add.getIntent().getStringExtra("lat"));
		assertEquals("121.5644722", add.getIntent().getStringExtra("lng"));
		phone.until(() -> ((EditText) add.findViewById(R.id.editText_locationName)).getText().toString().equals("Taipei 101"), 5000);
	}
}
