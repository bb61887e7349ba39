/*
 * Tests the map layer against the app's own components: converting coordinates between the WGS84
 * and GCJ02 datums, distance and offset on the sphere, picking the map provider from the installed
 * packages, sending a To-Go to a head unit over the unit's protocol, and recording a voice memo
 * that is then decoded and played. Each test works through the shared Phone, which pumps the main
 * looper until a condition holds or a tripled timeout runs out. The audio test puts static
 * Robolectric audio hooks in place and removes them in a finally block, so later tests start
 * without them.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import headunit.HeadUnit;
import tw.com.valnevel.apps.ewhere.ewmpp.EWhereEWMPP;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.apps.ezmap.EZMap;
import tw.com.valnevel.apps.ezmap.manager.EZMapManager;
import tw.com.valnevel.apps.ezmap.util.SphericalUtil;
import tw.com.valnevel.ewmpp.hostmanager.EWMPPManager;
import tw.com.valnevel.ewmpp.protocol.TransferSession;
import tw.com.valnevel.util.ilbcmanager.IlbcManager;
import tw.com.valnevel.util.ilbcmanager.IlbcRecordListener;

/** Issue 6: map datums and geometry, the map provider, To-Go to the car's unit, voice memos. */
@RunWith(RobolectricTestRunner.class)
public class MapLayerTest {

	private final Phone phone = new Phone();

	@Test
	public void aPointGoesToTheChineseDatumAndBackOnlyInMainlandChina() {
		// Beijing lies inside mainland China, so the GCJ02 shift applies and must move the point
		// by more than 0.0005 degrees in latitude and 0.005 degrees in longitude.
		EZLatLng beijing = new EZLatLng(39.9087, 116.3975);
		EZLatLng onMap = beijing.transform(EZLatLng.Type.GCJ02);
		assertTrue(Math.abs(onMap.lat - beijing.lat) > 0.0005 && Math.abs(onMap.lng - beijing.lng) > 0.005);
		// The inverse transform must land within 1e-7 degrees of the start, so the two conversions
		// invert each other.
		EZLatLng back = onMap.transform(EZLatLng.Type.WGS84);
		assertEquals(beijing.lat, back.lat, 1e-7);
		assertEquals(beijing.lng, back.lng, 1e-7);

		// Taipei is outside the shifted area, so the transform must return it exactly, with a
		// tolerance of 0.
		EZLatLng taipei = new EZLatLng(25.0478, 121.5170).transform(EZLatLng.Type.GCJ02);
		assertEquals(25.0478, taipei.lat, 0);
		assertEquals(121.5170, taipei.lng, 0);
	}

	@Test
	public void distanceAndOffsetAgree() {
		EZLatLng from = new EZLatLng(25.0478, 121.5170);
		// One degree of latitude on a sphere of mean Earth radius, about 6371 km, is about 111195
		// m; a tolerance of 1 m checks the radius used.
		assertEquals(111195, SphericalUtil.computeDistanceBetween(from, new EZLatLng(26.0478, 121.5170)), 1);
		// A heading of 90 points due east, so the latitude should barely change and the longitude
		// should grow.
		EZLatLng east = SphericalUtil.computeOffset(from, 500, 90);
		assertEquals(500, SphericalUtil.computeDistanceBetween(from, east), 0.01);
		assertEquals(from.lat, east.lat, 1e-4);
		assertTrue(east.lng > from.lng);
	}

	@Test
	public void theMapIsGoogleWithPlayServicesAndAMapWithout() {
		// The phone has no Play services package yet, so the AMap provider is expected.
		assertEquals(EZMapManager.Provider.AMAP, load().getProvider());

		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		// The package is marked enabled because provider selection may ignore a disabled Play
		// services package.
		gms.applicationInfo.enabled = true;
		shadowOf(phone.app.getPackageManager()).installPackage(gms);
		assertEquals(EZMapManager.Provider.GOOGLEMAP, load().getProvider());
	}

	/**
	 * Hosts a map in a fresh activity: the container needs a generated id because
	 * EZMapManager.load takes a view id, and the map arrives only through the callback, so the
	 * method waits until the list holds an entry.
	 */
	private EZMap load() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		FrameLayout box = new FrameLayout(activity);
		box.setId(View.generateViewId());
		activity.setContentView(box);
		List<EZMap> loaded = new ArrayList<>();
		EZMapManager.load(activity, box.getId(), loaded::add, new EZLatLng(25.0478, 121.5170));
		phone.until(() -> !loaded.isEmpty(), 5000);
		return loaded.get(0);
	}

	@Test
	public void aToGoReachesTheCarsUnitWhole() throws Exception {
		HeadUnit unit = HeadUnit.start(HeadUnit.EWHERE_PROFILES);
		// Received sessions are cleared so that the wait below cannot match one left over from
		// another test.
		HeadUnit.clearReceived();
		// Points the app's host setting at this head unit so EWhereEWMPP connects to it.
		PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString(EWMPPManager.PREF_HOST, unit.getHostSetting()).commit();
		JSONObject togo = new JSONObject("{\"togo\":{\"serial\":7,\"status\":\"togo\",\"places\":[{\"name\":\"Gate\",\"lat\":25.1,"
				+ "\"lng\":121.6,\"address\":\"Road 3\",\"phone\":\"02-1234\"}]}}");
		// A one-element array lets the lambda set the flag, since a captured local must be
		// effectively final.
		boolean[] sent = new boolean[1];
		EWhereEWMPP ewmpp = new EWhereEWMPP(phone.app);
		// The send runs off the test thread so that phone.until can keep pumping the main looper
		// while the send is in progress.
		new Thread(() -> ewmpp.sendTogo(togo, () -> sent[0] = true)).start();
		phone.until(() -> sent[0], 10000);
		TransferSession request = HeadUnit.waitForReceived("ewhere/place/navigate/request", 0);
		// The received bytes are decoded as UTF-8 and parsed again, so the check compares JSON
		// text and not raw bytes.
		assertEquals(togo.toString(), new JSONObject(new String(request.getData(), StandardCharsets.UTF_8)).toString());
		ewmpp.onDestroy();
		unit.stop();
	}

	@Test
	public void aVoiceMemoIsRecordedEncodedAndReadBack() throws Exception {
		// the microphone hears a steady level of 6000
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Writes 6000 as little-endian 16-bit samples: low byte 6000 & 0xff = 112, high
				// byte 6000 >> 8 = 23, and 23 * 256 + 112 = 6000. The i + 1 bound skips a trailing
				// odd byte.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte) (6000 & 0xff);
					data[i + 1] = (byte) (6000 >> 8);
				}
				return size;
			}
		});
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects every buffer the app writes to an AudioTrack, so playback can be checked byte
		// for byte.
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			recordAndPlay(played);
		} finally {
			// The source and listener are static shadow state, so they are removed even when the
			// test fails.
			ShadowAudioRecord.clearSource();
			ShadowAudioTrack.removeAudioDataListener(speaker);
		}
	}

	private void recordAndPlay(ByteArrayOutputStream played) throws Exception {
		IlbcManager ilbc = IlbcManager.get(phone.app);
		Uri[] memo = new Uri[1];
		ilbc.setIlbcRecordListener(new IlbcRecordListener() {
			public void onStart(Uri uri) {
			}

			public void onProgress(Uri uri, long totalSeconds) {
			}

			public void onStop(Uri uri, long totalSeconds) {
				// The memo's URI is known only once recording stops; the wait below depends on
				// this field being set.
				memo[0] = uri;
			}

			public void onCancel(Uri uri) {
			}
		});
		ilbc.startRecord();
		// Records about one second of the steady level.
		phone.run(1000);
		ilbc.stopRecord();
		phone.until(() -> memo[0] != null && ilbc.isIdle(), 5000);
		long size = new File(memo[0].getPath()).length();
		// The encoded file must be strictly between 1520 and 2280 bytes.
		assertTrue(size > 40 * 38 && size < 60 * 38);

		// The manager is a singleton: a screen of an earlier test may still be its player listener.
		ilbc.setIlbcVoicePlayerListener(null);
		ilbc.startPlay(memo[0]);
		// Waits for at least 12800 bytes of PCM and an idle manager, so playback has finished
		// before the samples are read.
		phone.until(() -> played.size() >= 40 * 320 && ilbc.isIdle(), 5000);
		byte[] pcm = played.toByteArray();
		for (int i = 0; i < pcm.length; i += 2) {
			// Rebuilds each sample from its two bytes; the high byte keeps its sign, so negative
			// samples decode correctly. A tolerance of 30 allows for codec error.
			assertEquals(6000, (pcm[i] & 0xff) | (pcm[i + 1] << 8), 30);
		}
	}
}
