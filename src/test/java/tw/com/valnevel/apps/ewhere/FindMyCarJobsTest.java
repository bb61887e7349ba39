/*
 * Robolectric tests for find-my-car, each with its own account, a new Phone and a real local place
 * server. Cars are set from a separate BaseEWhereWebAPI client logged in to the same account,
 * which acts as the account's other phone (otherPhoneSets). Pushes go to EWhereService as intents
 * (push). The server's copy is read back through the app's own myCar22 client (serverCar). The
 * tests check the info screen, the parking-point editor, photo and voice-memo upload, the car pin
 * and the heading line, and the updates that arrive by push or sync. The helpers also cover camera
 * capture through a small media provider (MediaScanner), touch-driven recording, and finding the
 * map and its pins.
 */
package tw.com.valnevel.apps.ewhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.googlecode.androidilbc.IlbcCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.valnevel.apps.ewhere.findmycarmanager.MyCarStore;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.ui.FindMyCarEditParkingPointActivity;
import tw.com.valnevel.apps.ewhere.ui.FindMyCarLocationInfoActivity;
import tw.com.valnevel.apps.ewhere.ui.FindMyCarViewImageActivity;
import tw.com.valnevel.apps.ewhere.ui.StartCamaraActivity;
import tw.com.valnevel.oauth2.ValnevelOauth2Listener;
import tw.com.valnevel.util.ilbcmanager.IlbcManager;
import tw.com.valnevel.webapi.eleadrive.EleaDriveWebAPI;
import tw.com.valnevel.webapi.ewhere.BaseEWhereWebAPI;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar22r1;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarImage;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarStatus;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarVoice;

/** H1–H6: find my car, from the app's start, signed in. */
@RunWith(RobolectricTestRunner.class)
public class FindMyCarJobsTest {

	/**
	 * One password serves both the app sign-in and the other phone's login, so both act on one
	 * account.
	 */
	private static final String PASSWORD = "secret1";

	/**
	 * Built in signIn rather than at declaration, so that number and phone are always set
	 * together.
	 */
	private Phone phone;
	/** The phone number of this test's account, each test its own. */
	private String number;

	/** H1: the car was parked from another phone; the car button shows its place, photo, memo and dates. */
	@Test
	public void openTheParkingInfo() throws Exception {
		// This test signs in without launching, so the car is already on the server when the app
		// starts.
		signIn("912001301");
		JSONObject car = otherPhoneSets(location(25.0330, 121.5654), voice(3000), image(1200, 900));
		launch();
		click(R.id.imageButton_carLocation);
		assertTrue(phone.current() instanceof FindMyCarLocationInfoActivity);
		// The location is shown with six decimals: 25.0330 becomes "25.033000".
		assertEquals("25.033000,121.565400", text(R.id.textView_carLocation));
		// The location was set moments ago, so its date is expected to read as today.
		assertEquals(phone.app.getString(R.string.ewhere_findmycar_memo_today), text(R.id.textView_carLocation_date));
		assertEquals(View.VISIBLE, find(R.id.relativelayout_carimageview_date).getVisibility());
		// A 3000 ms memo is shown as "3" followed by the seconds suffix.
		assertEquals("3" + phone.app.getString(R.string.ewhere_findmycar_recordvoice_time_sec), text(R.id.textView_record_play));
		assertEquals(View.VISIBLE, find(R.id.relativeLayout_carRecordPlay_date).getVisibility());
		assertEquals(car.getJSONObject("image").getString("url"), store().getMyCarImage().getUrl());
		// The photo's drawable is expected at the uploaded width of 1200, loaded within 10000 ms.
		phone.until(() -> ((ImageView) find(R.id.imageView_cameraBg)).getDrawable().getIntrinsicWidth() == 1200, 10000);

		click(R.id.linearLayout_bottomMenu);
		assertTrue(phone.current() instanceof EWhereActivity);
		// Leaving through the bottom menu is expected to put the map into find-my-car rotate mode.
		phone.until(() -> explore().getRotateStatus().isFindMyCarRotateMode() && explore().mEZMap.isRotateMode(), 5000);
	}

	/** H2: the location row opens the map; the user pans it under the pin and confirms. */
	@Test
	public void setTheParkingPoint() throws Exception {
		start("912001302");
		click(R.id.imageButton_carLocation);
		click(R.id.include_carInfo);
		assertTrue(phone.current() instanceof FindMyCarEditParkingPointActivity);
		phone.until(() -> map() != null, 5000);
		// Moving the camera places the point at the map's center, under the pin.
		pan(25.0330, 121.5654);
		click(R.id.linearLayout_ok);
		assertTrue(phone.current() instanceof FindMyCarLocationInfoActivity);
		assertEquals("25.033000,121.565400", text(R.id.textView_carLocation));
		// The upload is asynchronous, so the test polls the server until the car has a location.
		phone.until(() -> serverCar().has("location"), 10000);
		JSONObject location = serverCar().getJSONObject("location");
		assertEquals(25.0330, location.getDouble("lat"), 1e-6);
		assertEquals(121.5654, location.getDouble("lng"), 1e-6);
		// The server keeps the client_created_at that the app sent, so it matches the app's stored
		// location.
		assertEquals(store().getMyCarLocation().getClientCreatedAt(), location.getLong("client_created_at"));
		// The stored status is expected to go to NONE once the upload is done.
		phone.until(() -> store().getMyCarLocation().getMyCarStatus() == MyCarStatus.NONE, 10000);
	}

	/** H3: the camera's photo is made at most 800 wide, uploaded, and opens full-screen. */
	@Test
	public void takeAndViewAParkingPhoto() throws Exception {
		start("912001303");
		// Registers MediaScanner under the media store's authority, so the camera flow's file scan
		// gets a content Uri to write through.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		click(R.id.imageButton_carLocation);
		Activity info = phone.current();
		click(R.id.imageView_cameraBtn);
		assertTrue(phone.current() instanceof StartCamaraActivity);
		Activity camera = phone.current();
		// The last intent sent outside the app is the capture request. The test then writes a
		// 1600x1200 JPEG to its EXTRA_OUTPUT Uri, as a camera would.
		Intent capture = phone.external.get(phone.external.size() - 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		try (OutputStream out = phone.app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(jpeg(1600, 1200));
		}
		// The result is delivered to the camera activity, which is then expected to return to the
		// info screen.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		phone.pump();
		assertEquals(info, phone.current());

		phone.until(() -> serverCar().has("image"), 10000);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		byte[] uploaded = fetch(serverCar().getJSONObject("image").getString("url"));
		BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length, bounds);
		// The upload must begin with the JPEG start bytes 0xFF 0xD8.
		assertTrue("a JPEG", uploaded[0] == (byte) 0xFF && uploaded[1] == (byte) 0xD8);
		// The width is limited to 800 with the aspect ratio kept: 1600x1200 becomes 800x600.
		assertEquals(800, bounds.outWidth);
		assertEquals(600, bounds.outHeight);
		phone.until(() -> store().getMyCarImage().getUrl() != null, 10000);

		click(R.id.imageView_cameraBg);
		assertTrue(phone.current() instanceof FindMyCarViewImageActivity);
		phone.until(() -> find(R.id.zoom_image_view).getVisibility() == View.VISIBLE, 10000);
	}

	/** H4: holding the button records a memo; it is uploaded and plays back from the server copy. */
	@Test
	public void recordAndPlayAVoiceMemo() throws Exception {
		start("912001304");
		click(R.id.imageButton_carLocation);
		click(R.id.linearLayout_recordContent);
		assertEquals(View.VISIBLE, find(R.id.relativeLayout_dialogRecordFunction).getVisibility());
		// A 1500 ms hold that is released inside the panel records a memo.
		record(1500, true);
		phone.until(() -> serverCar().has("voice"), 10000);
		JSONObject voice = serverCar().getJSONObject("voice");
		// For the 1500 ms hold the server is expected to hold a duration of 1000, and the screen
		// shows "1" second.
		assertEquals(1000, voice.getLong("duration"));
		assertTrue(voice.getLong("size") > 0);
		phone.until(() -> store().getMyCarVoice().getUrl() != null, 10000);
		assertEquals("1" + phone.app.getString(R.string.ewhere_findmycar_recordvoice_time_sec), text(R.id.textView_record_play));

		click(R.id.linearLayout_recordPlayContent);
		assertEquals(View.VISIBLE, find(R.id.frameLayout_recordProcessBar).getVisibility());
		// A tap on the play row shows the progress bar, plays the memo and then hides the bar.
		phone.until(() -> IlbcCodec.getInstance().getState() == IlbcCodec.State.STATE_PLAYING, 10000);
		phone.until(() -> find(R.id.frameLayout_recordProcessBar).getVisibility() != View.VISIBLE, 10000);
		String url = voice.getString("url");
		// The cached copy is named after the last path segment of the server URL. It must match
		// the uploaded size, showing that playback came from the server copy.
		File copy = new File(IlbcManager.get(phone.app).getIlbcMamagerConfig().getCacheFileDefaultFolderPath(), url.substring(url.lastIndexOf('/') + 1));
		assertEquals(voice.getLong("size"), copy.length());
	}

	/** H4: a memo under one second is refused, and one dragged out of the panel is dropped. */
	@Test
	public void aTooShortOrDraggedOutMemoIsNotKept() throws Exception {
		start("912001305");
		click(R.id.imageButton_carLocation);
		click(R.id.linearLayout_recordContent);
		// A 300 ms hold gives the failure toast; a drag out of the panel gives the cancel toast.
		record(300, true);
		phone.until(() -> phone.app.getString(R.string.ewhere_findmycar_recordvoice_toastmsg_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
		click(R.id.linearLayout_recordContent);
		record(1500, false);
		phone.until(() -> phone.app.getString(R.string.ewhere_findmycar_record_cancel_toast).equals(ShadowToast.getTextOfLatestToast()), 5000);
		// Gives any upload 1000 ms to happen before the test asserts that none did.
		phone.run(1000);
		assertNull(store().getMyCarVoice());
		assertFalse(serverCar().has("voice"));
	}

	/** H5: the parked car's pin; from its info the map turns toward it with a line from me; the car button ends that. */
	@Test
	public void seeTheCarOnTheMapAndHeadTowardIt() throws Exception {
		parkedFromAnotherPhone("912001306");
		// The car pin is found by its drawable and tapped, which opens the car info.
		map().performMarkerClick(pin(R.drawable.graphicsimg_map_fmc_pin));
		phone.pump();
		assertTrue(phone.current() instanceof FindMyCarLocationInfoActivity);
		click(R.id.linearLayout_bottomMenu);
		phone.until(() -> explore().getRotateStatus().isFindMyCarRotateMode() && !map().getPolylines().isEmpty(), 5000);
		// The second point of the first polyline is expected at the car's location.
		assertEquals(new LatLng(25.0330, 121.5654), map().getPolylines().get(0).getPoints().get(1));
		assertEquals(View.VISIBLE, find(R.id.imageButton_carLocation_checked).getVisibility());
		// The checked car button ends rotate mode and removes the line.
		click(R.id.imageButton_carLocation_checked);
		assertFalse(explore().getRotateStatus().isFindMyCarRotateMode());
		assertTrue(map().getPolylines().isEmpty());
	}

	/** H6: the car's unit reports it: moving, a gray pin only; switched off, a notification and a notice. */
	@Test
	public void learnThatTheCarSetTheParkingPoint() throws Exception {
		parkedFromAnotherPhone("912001307");
		// A report with status "move" is expected to add only a gray pin at its point, with no
		// notification and no notice.
		push("avn_set", new JSONObject().put("location", carLocation(24.1500, 120.6700, "move")));
		phone.until(() -> pin(R.drawable.graphicsimg_map_fmc_pin_gray) != null, 5000);
		assertEquals(new LatLng(24.1500, 120.6700), pin(R.drawable.graphicsimg_map_fmc_pin_gray).getPosition());
		assertEquals(0, notifications());
		assertEquals(View.GONE, find(R.id.relativeLayout_findmycar_updated_dialog_avn).getVisibility());

		// A report with status "acc_off" is expected to update the stored location, move the
		// normal pin, post one notification and show the notice.
		push("avn_set", new JSONObject().put("location", carLocation(24.1589, 120.6807, "acc_off")));
		phone.until(() -> find(R.id.relativeLayout_findmycar_updated_dialog_avn).getVisibility() == View.VISIBLE, 5000);
		assertEquals(24.1589, store().getMyCarLocation().getLat(), 1e-6);
		assertEquals(new LatLng(24.1589, 120.6807), pin(R.drawable.graphicsimg_map_fmc_pin).getPosition());
		assertEquals(1, notifications());
		Notification notification = shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		// Opening the notification's saved intent must bring up the main activity with its map
		// fragment.
		phone.launch(shadowOf(notification.contentIntent).getSavedIntent());
		assertTrue(phone.current() instanceof EWhereActivity);
		assertTrue(explore() != null);
	}

	/** H6: another phone of the account moved the point: its push moves the pin and tells, with no notification. */
	@Test
	public void learnThatAnotherPhoneSetTheParkingPoint() throws Exception {
		parkedFromAnotherPhone("912001308");
		JSONObject car = otherPhoneSets(location(25.0400, 121.5600), null, null);
		push("mobile_set", car);
		phone.until(() -> find(R.id.relativeLayout_findmycar_updated_dialog_mobile).getVisibility() == View.VISIBLE, 5000);
		// After a mobile_set push the app is expected to store the server's client_created_at and
		// move the pin, with no notification.
		assertEquals(car.getJSONObject("location").getLong("client_created_at"), store().getMyCarLocation().getClientCreatedAt());
		assertEquals(new LatLng(25.0400, 121.5600), pin(R.drawable.graphicsimg_map_fmc_pin).getPosition());
		assertEquals(0, notifications());

		View notice = find(R.id.relativeLayout_findmycar_updated_dialog_mobile);
		((CheckBox) notice.findViewById(R.id.button_segmentButtonRight)).setChecked(true);
		notice.findViewById(R.id.button_dialogConfirm).performClick();
		assertEquals(View.GONE, notice.getVisibility());
		push("mobile_set", otherPhoneSets(location(25.0500, 121.5500), null, null));
		phone.until(() -> new LatLng(25.0500, 121.5500).equals(pin(R.drawable.graphicsimg_map_fmc_pin).getPosition()), 5000);
		assertEquals(View.GONE, notice.getVisibility());
	}

	/** H6: a point another phone set while the push channel was down comes with the sync when it is back. */
	@Test
	public void learnOfAnotherPhonesPointBySync() throws Exception {
		parkedFromAnotherPhone("912001309");
		JSONObject car = otherPhoneSets(location(25.0400, 121.5600), null, null);
		// The EWhereService event "onCreated" is expected to make the app sync, which brings the
		// other phone's point without any push.
		phone.app.startService(new Intent("tw.com.valnevel.epns.EVENT").setClassName(phone.app, EWhereService.class.getName())
				.putExtra("event", "onCreated"));
		phone.until(() -> find(R.id.relativeLayout_findmycar_updated_dialog_mobile).getVisibility() == View.VISIBLE, 10000);
		assertEquals(car.getJSONObject("location").getLong("client_created_at"), store().getMyCarLocation().getClientCreatedAt());
		assertEquals(new LatLng(25.0400, 121.5600), pin(R.drawable.graphicsimg_map_fmc_pin).getPosition());
	}

	// ---- helpers ----

	/**
	 * The phone's media store, as far as a file Uri handed to the camera needs it: the framework has
	 * the file scanned and sends its content Uri, which the camera writes through.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * The scanned files. A file's id is its position in this list plus one, so the first scan
		 * gives id 1, which maps back to index 0.
		 */
		private final List<File> mFiles = new ArrayList<>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Both synchronized methods share mFiles. Only "scan_file" is handled; any other method
		 * returns an empty Bundle.
		 */
		public synchronized Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method)) {
				mFiles.add(new File(arg));
				// The returned Uri is the media images Uri with the new list size appended as its
				// id.
				out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mFiles.size()));
			}
			return out;
		}

		public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the file behind the Uri's id in the requested mode. An id outside the list
			// throws IndexOutOfBoundsException.
			return ParcelFileDescriptor.open(mFiles.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The remaining provider methods do nothing and return null or 0; the camera flow here
			// only uses call and openFile.
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Sets the account number before creating the Phone, because otherPhoneSets logs in with that
	 * number.
	 */
	private void signIn(String number) throws Exception {
		this.number = number;
		phone = new Phone();
		phone.signIn("Ann", number, PASSWORD);
	}

	private void start(String number) throws Exception {
		signIn(number);
		launch();
	}

	/** The app starts while the car is already parked, set earlier from another phone. */
	private void parkedFromAnotherPhone(String number) throws Exception {
		signIn(number);
		otherPhoneSets(location(25.0330, 121.5654), null, null);
		launch();
		// Waits up to 5000 ms for the app to draw the parked car's marker.
		phone.until(() -> explore().mMyCarMarker != null, 5000);
	}

	private void launch() {
		// The app's start must reach the main activity, and the test then waits up to 10000 ms for
		// its map.
		assertTrue(phone.launch() instanceof EWhereActivity);
		phone.until(() -> explore() != null && explore().mEZMap != null, 10000);
	}

	private ExploreFragment explore() {
		// The fragment in R.id.realtabcontent of the activity in front. It is null when another
		// screen is in front or holds no fragment there.
		return (ExploreFragment) phone.current().getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private int notifications() {
		return shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().size();
	}

	private MyCarStore store() {
		return phone.service().getFindMyCarManager().getMyCarStore();
	}

	private JSONObject serverCar() {
		try {
			// Syncs through the app's own client and returns the server's "mycar" object. Any
			// failure becomes an AssertionError, so callers and conditions need not handle checked
			// exceptions.
			return phone.service().getWebAPIManager().getEWhereWebAPI().myCar22().myCarSync().getBody2JSONObject().getJSONObject("mycar");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The account's other phone sets the car through the same web API; returns what the server holds. */
	private JSONObject otherPhoneSets(MyCarLocation location, MyCarVoice voice, MyCarImage image) throws Exception {
		// Logs in as the same account, with "+886-" placed before the number, and keeps the
		// returned token body for every request.
		final JSONObject token = EleaDriveWebAPI.getInstance(phone.app).login("+886-" + number, PASSWORD).getBody2JSONObject();
		// A separate API object, not the singleton, so the app's own base URL and cached wrappers
		// are left untouched.
		BaseEWhereWebAPI api = new BaseEWhereWebAPI(phone.app);
		api.setBaseUrl("http://127.0.0.1:" + Phone.serverPort());
		// Always returns the same token. The refresh and failure callbacks do nothing.
		api.setOauth2Listener(new ValnevelOauth2Listener<JSONObject>() {
			public JSONObject getAccesstoken() {
				return token;
			}

			public void onAccessTokenRefreshed(String url, JSONObject newAccessToken) {
			}

			public void onRefreshTokenInvalid(String url, JSONObject oldAccessToken) {
			}

			public void onRefeshTokenExpired(String url, JSONObject oldAccessToken, Exception e) {
			}
		});
		// Sends whatever is passed; the callers pass null for voice and image to set only a
		// location.
		return new MyCar22r1(api).myCarSet(location, voice, image).getBody2JSONObject().getJSONObject("mycar");
	}

	/** The push the companion app delivers for the place server's /v2.2/mycar resource. */
	private void push(String type, JSONObject mycar) throws Exception {
		Intent intent = new Intent("tw.com.valnevel.ewhere.V2.2_MYCAR").setClassName(phone.app, EWhereService.class.getName());
		// The message is the string of {"data":{"type":type,"mycar":mycar}}.
		intent.putExtra("message", new JSONObject().put("data", new JSONObject().put("type", type).put("mycar", mycar)).toString());
		phone.app.startService(intent);
		phone.pump();
	}

	/** A location as the car's unit reports it. */
	private static JSONObject carLocation(double lat, double lng, String status) throws Exception {
		// client_created_at is the current time, so each report is newer than the previous one.
		return new JSONObject().put("lat", lat).put("lng", lng).put("client_created_at", System.currentTimeMillis())
				.put("set_from", "avn").put("status", status);
	}

	private static MyCarLocation location(double lat, double lng) {
		MyCarLocation location = new MyCarLocation();
		location.setLat(lat);
		location.setLng(lng);
		location.setClientCreatedAt(System.currentTimeMillis());
		return location;
	}

	private MyCarVoice voice(long ms) throws Exception {
		byte[] header = "#!iLBC20\n".getBytes("US-ASCII");
		// One 38-byte block for each 20 ms after the 9-byte header. For example, 3000 ms gives 150
		// blocks and 5709 bytes.
		byte[] data = new byte[header.length + (int) (ms / 20) * 38];
		System.arraycopy(header, 0, data, 0, header.length);
		File file = new File(phone.app.getCacheDir(), "memo.ilbc");
		write(data, file);
		MyCarVoice voice = new MyCarVoice();
		voice.setVoiceFile(file);
		voice.setDuration(ms);
		voice.setClientCreatedAt(System.currentTimeMillis());
		return voice;
	}

	private MyCarImage image(int width, int height) throws Exception {
		File file = new File(phone.app.getCacheDir(), "car.jpg");
		write(jpeg(width, height), file);
		MyCarImage image = new MyCarImage();
		image.setImageFile(file);
		image.setClientCreatedAt(System.currentTimeMillis());
		return image;
	}

	/**
	 * A solid blue bitmap of the given size, compressed as JPEG at quality 90.
	 */
	private static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void write(byte[] data, File file) throws Exception {
		// Creates the cache folder first, in case it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads until read returns -1 (or 0), appending each chunk to the output.
			for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
			return out.toByteArray();
		}
	}

	/** Holds the record button for ms, then lets go inside the panel or, dragged out, below it. */
	private void record(long ms, boolean inside) {
		View button = find(R.id.imageView_StartRecordBtn);
		View content = find(R.id.linearLayout_dialogRecordFunctionContent);
		int[] at = new int[2];
		content.getLocationOnScreen(at);
		// The touches use the center of the content panel in screen coordinates.
		float x = at[0] + content.getWidth() / 2f;
		float y = at[1] + content.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The hold time passes on the phone's clock between the down and up events.
		phone.run(ms);
		if (!inside) {
			// Dragging out means moving to 100 px below the panel's bottom edge before releasing
			// there.
			y = at[1] + content.getHeight() + 100;
			button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		phone.pump();
	}

	private View find(int id) {
		return phone.current().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) find(id)).getText().toString();
	}

	private void click(int id) {
		View view = find(id);
		// A missing view fails with its id instead of a NullPointerException.
		assertNotNull("no view " + id, view);
		view.performClick();
		phone.pump();
	}

	/** The user drags the map until the point is under the pin in its middle. */
	private void pan(double lat, double lng) {
		// Keeps the current zoom and sets tilt and bearing to 0.
		map().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), map().getCameraPosition().zoom, 0, 0)));
		phone.pump();
	}

	/** The car's pin on the map, drawn with the given image. */
	private Marker pin(int icon) {
		for (Marker marker : map().getMarkers()) {
			// The marker is matched by the "resource 0x<id in hex>}" text in its toString, the
			// icon it was drawn with.
			if (marker.toString().contains("resource 0x" + Integer.toHexString(icon) + "}")) return marker;
		}
		return null;
	}

	private AMap map() {
		// Searches the current activity's view tree. It returns null when no MapView is found
		// there.
		MapView view = findMapView(phone.current().getWindow().getDecorView());
		return view == null ? null : view.getMap();
	}

	/**
	 * A depth-first search that returns the first MapView found.
	 */
	private static MapView findMapView(View view) {
		if (view instanceof MapView) return (MapView) view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				MapView found = findMapView(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
