/*
 * Tests sending a place to the car, with the app started signed in and its car-link host setting
 * pointed either at a local HeadUnit or at a socket that hangs up. sendToCar goes from Add place
 * to the To-Go button and waits for the To-Go marker on Explore. Tests then check what the head
 * unit received, the status panel, the map marker and line, and the server's To-Go record read
 * through the app's own web API. The @After step cancels the service's car link, stops the head
 * unit and clears its recorded transfers so the next test starts without them. Server pushes are
 * simulated by starting the service with the intent push builds.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.com.valnevel.apps.ewhere.ExploreScreen.wgs;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import headunit.HeadUnit;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.ewmpp.protocol.TransferSession;

/** G1-G3: send a place to the car (To-Go), from the app's start, signed in. */
@RunWith(RobolectricTestRunner.class)
public class ToGoJobsTest {

	private final Phone phone = new Phone();
	private final ExploreScreen s = new ExploreScreen(phone);
	/**
	 * Set only by launchWithCar; left null when a test uses a dead socket instead, which is why
	 * leave checks it.
	 */
	private HeadUnit car;

	@After
	public void leave() {
		// The link to the head unit is one per process; drop it as leaving the map does.
		if (phone.service() != null) phone.service().getEWhereEWMPP().cancel();
		if (car != null) car.stop();
		// The recorded transfers are held statically, so without this one test's transfers would
		// be seen by the next.
		HeadUnit.clearReceived();
	}

	private void launch(String phoneNumber, String carHost) throws Exception {
		// The host is written before launch, and commit writes synchronously, so the setting is
		// already in place when the app starts.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString("ewmpp_host", carHost).commit();
		s.launch(phoneNumber);
	}

	private void launchWithCar(String phoneNumber) throws Exception {
		car = HeadUnit.start(HeadUnit.EWHERE_PROFILES);
		launch(phoneNumber, car.getHostSetting());
	}

	/** Picks a map point for Add place, names the place and taps To-Go: the map comes back with the panel. */
	private void sendToCar(String name, double lat, double lng) {
		AddPlaceActivity add = s.addPlaceAt(lat, lng);
		((EditText) add.findViewById(R.id.editText_locationName)).setText(name);
		// To-Go saves the place and hands it on; the map is then brought to the front and awaited
		// for up to ten seconds until its To-Go marker exists.
		add.findViewById(R.id.linearLayout_buttonToGo).performClick();
		phone.pump();
		s.front();
		phone.until(() -> s.explore.mTogoMarker != null, 10000);
	}

	private boolean status(String status) {
		// Only "sent" maps to the sent text; any other word, such as "togo", checks for the
		// ready-to-go text.
		return s.text(R.id.textView_togoStatus).equals(s.main.getString(status.equals("sent") ? R.string.sent : R.string.ready_to_go));
	}

	private JSONObject serverTogo() throws Exception {
		return phone.service().getWebAPIManager().getEWhereWebAPI().place20().togo().getBody2JSONObject().getJSONObject("togo");
	}

	private boolean serverTogoIs(String status) {
		// A failed read counts as no match, so phone.until keeps polling instead of ending the
		// test on the first error.
		try {
			return status.equals(serverTogo().optString("status"));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void g1SendAPlaceToTheCar() throws Exception {
		launchWithCar("912000201");
		sendToCar("Night Market", 24.18, 120.71);
		phone.until(() -> !HeadUnit.getReceived().isEmpty(), 10000);
		TransferSession navigate = HeadUnit.getReceived().get(0);
		// The first transfer the head unit records must be the navigate request, carrying the
		// place name in its UTF-8 data.
		assertEquals("ewhere/place/navigate/request", navigate.getCommand());
		assertTrue(new String(navigate.getData(), StandardCharsets.UTF_8).contains("Night Market"));
		phone.until(() -> status("sent"), 10000);
		assertEquals("Night Market", s.text(R.id.textView_togoLocationName));
		assertTrue(s.explore.mGestureTogoView.isExpand());
		// Marker positions pass through ExploreScreen.wgs before being compared with the latitude
		// that was entered.
		assertEquals(24.18, wgs(s.explore.mTogoMarker.getPosition()).lat, 1e-6);
		phone.until(() -> serverTogoIs("sent"), 10000);
		assertEquals("Night Market", serverTogo().getJSONArray("places").getJSONObject(0).getString("name"));
	}

	@Test
	public void g1WhileTheCarIsUnreachableTheServerKeepsTheToGo() throws Exception {
		// Port 0 lets the system pick a free loopback port, which becomes the car host; the socket
		// is closed when the block ends.
		try (ServerSocket deadCar = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			launch("912000202", "127.0.0.1:" + deadCar.getLocalPort());
			sendToCar("Lake", 24.19, 120.72);
			// the app tries the car, which hangs up without a word
			deadCar.setSoTimeout(10000);
			deadCar.accept().close();
		}
		// With the car unreachable the panel stays ready-to-go, the server keeps status togo, and
		// the button still reads cancel.
		phone.until(() -> status("togo"), 5000);
		phone.until(() -> serverTogoIs("togo"), 5000);
		assertEquals("Lake", serverTogo().getJSONArray("places").getJSONObject(0).getString("name"));
		assertEquals(s.main.getString(R.string.cancel), s.text(R.id.button_togoCancelButton));
	}

	@Test
	public void g2FollowRotateAndArchiveTheToGo() throws Exception {
		launchWithCar("912000203");
		sendToCar("Temple", 24.20, 120.73);
		phone.until(() -> status("sent") && s.explore.mGestureTogoView.isExpand(), 10000);
		// OK collapses the panel while the To-Go stays on the map.
		s.view(R.id.button_togoOKButton).performClick();
		phone.until(() -> !s.explore.mGestureTogoView.isExpand(), 5000);
		// a tap on the To-Go pin brings the map back to it
		AMap map = s.map();
		// Moving the map away first makes the recentring after the pin tap observable.
		s.explore.mEZMap.moveTo(new EZLatLng(23.0, 120.0));
		for (Marker pin : map.getMarkers()) {
			// The To-Go pin is found by matching its latitude with the To-Go marker's.
			if (pin.getPosition().latitude == s.explore.mTogoMarker.getPosition().lat) map.performMarkerClick(pin);
		}
		phone.pump();
		assertEquals(24.20, wgs(s.explore.mEZMap.getCenterPosition()).lat, 1e-6);

		// rotate mode: the map turns about me, with a line to the To-Go
		s.view(R.id.imageButton_togo_normal).performClick();
		// Rotate mode draws one line whose second point sits at the To-Go's latitude; the checked
		// button leaves the mode and the line goes.
		phone.until(() -> s.explore.mEZMap.isRotateMode(), 5000);
		assertEquals(1, map.getPolylines().size());
		assertEquals(s.explore.mTogoMarker.getPosition().lat, map.getPolylines().get(0).getPoints().get(1).latitude, 1e-9);
		assertTrue(s.shown(R.id.imageButton_togo_checked));
		s.view(R.id.imageButton_togo_checked).performClick();
		phone.until(() -> !s.explore.mEZMap.isRotateMode(), 5000);
		assertEquals(0, map.getPolylines().size());

		// Once sent, the cancel button reads archived; tapping it removes the marker and panel,
		// then the service's raw To-Go clears and the server's record loses its serial.
		assertEquals(s.main.getString(R.string.archived), s.text(R.id.button_togoCancelButton));
		s.view(R.id.button_togoCancelButton).performClick();
		phone.pump();
		assertNull(s.explore.mTogoMarker);
		assertFalse(s.explore.mGestureTogoView.isPanelShown());
		phone.until(() -> phone.service().getRawTogo() == null, 10000);
		assertFalse(serverTogo().has("serial"));
	}

	@Test
	public void g3SeeAToGoChangedOnAnotherDevice() throws Exception {
		launchWithCar("912000204");
		sendToCar("Station", 24.21, 120.74);
		phone.until(() -> status("sent"), 10000);

		// the user's other phone sets a new To-Go; the server pushes it
		JSONObject other = new JSONObject().put("togo", new JSONObject().put("status", "togo").put("serial", System.currentTimeMillis())
				.put("places", new JSONArray().put(new JSONObject().put("name", "Harbour").put("lat", 24.3).put("lng", 120.5).put("address", "Pier 2"))));
		// Stands in for another device: the To-Go is set on the server, and the server's reply is
		// then pushed to this phone.
		JSONObject set = phone.service().getWebAPIManager().getEWhereWebAPI().place20().togoSet(other).getBody2JSONObject();
		push(set);
		phone.until(() -> s.text(R.id.textView_togoLocationName).equals("Harbour"), 5000);
		assertEquals(24.3, wgs(s.explore.mTogoMarker.getPosition()).lat, 1e-6);
		View notice = s.view(R.id.relativeLayout_togo_updated_dialog);
		assertTrue(notice.isShown());
		((CheckBox) notice.findViewById(R.id.button_segmentButtonRight)).setChecked(true);
		notice.findViewById(R.id.button_dialogConfirm).performClick();
		assertFalse(notice.isShown());

		// cleared on the other phone: the panel goes, and the notice stays away as asked
		phone.service().getWebAPIManager().getEWhereWebAPI().place20().togoDelete(set.getJSONObject("togo").getLong("serial"));
		push(new JSONObject().put("togo", new JSONObject()));
		phone.until(() -> s.explore.mTogoMarker == null, 5000);
		assertNull(phone.service().getTogo());
		assertFalse(s.explore.mGestureTogoView.isPanelShown());
		assertFalse(notice.isShown());
	}

	/** The server's push, as the companion app hands it to the service. */
	private void push(JSONObject message) {
		// The explicit class routes the intent to the service; the event name and the JSON as a
		// string travel as extras, and pump lets the service handle them.
		phone.app.startService(new Intent("tw.com.valnevel.ewhere.TOGO").setClass(phone.app, EWhereService.class)
				.putExtra("event", "onMessage").putExtra("message", message.toString()));
		phone.pump();
	}
}
