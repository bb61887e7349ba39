package tw.com.valnevel.apps.ewhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.webapi.ewhere.EWhereWebAPI;

/** The steps the places and tags tests take through the screens, and what they read back. */
class PlaceScreens {

	final Phone phone = new Phone();

	/** Signs in as a new user and runs the app from its start to the main screen. */
	PlaceScreens start(String phoneNumber) throws Exception {
		phone.signIn("Pat", phoneNumber, "secret1");
		phone.launch();
		phone.until(() -> phone.service() != null, 10000);
		return this;
	}

	EWhereStoreInterface store() {
		return phone.service().getDBStoreManager().getEWhereStore();
	}

	EWhereWebAPI api() {
		return phone.service().getWebAPIManager().getEWhereWebAPI();
	}

	/** A place made on the server (as from another phone); returns its id. */
	long serverPlace(String name, double lat, double lng) throws Exception {
		return api().place23().create(name, lat, lng, name + " Rd", "0212345678", "", new ArrayList<Long>())
				.getBody2JSONObject().getJSONObject("place").getLong("id");
	}

	long serverTag(String name) throws Exception {
		return api().place23().tagCreate(name).getBody2JSONObject().getJSONObject("tag").getLong("id");
	}

	/** Gives the places exactly these tags on the server. */
	void serverTagPlaces(long tag, long... places) throws Exception {
		JSONArray list = new JSONArray();
		for (long p : places) list.put(new JSONObject().put("id", p));
		api().place23().tagApplyPlace(new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("id", tag).put("places", list))));
	}

	/**
	 * Lets the app sync places and tags, as after a push, until the store holds what the server
	 * holds: each place and tag with its order rows, and each place in its tags; and no pass still runs
	 * that would refresh the screens later.
	 */
	void sync() {
		long[] last = { 0 };
		phone.until(() -> {
			if (synced() && phone.syncIdle()) return true;
			// Asked for again each second until the store holds it all, as a push would ask.
			if (System.currentTimeMillis() - last[0] > 1000) {
				last[0] = System.currentTimeMillis();
				phone.service().syncTagAndPlace();
			}
			return false;
		}, 20000);
	}

	private boolean synced() {
		try {
			List<JSONObject> places = server("places"), tags = server("tags");
			for (JSONObject p : places) {
				JSONObject stored = store().getPlaceBySid(p.getLong("id"));
				if (stored == null || stored.optLong("sequence_updated_at") == 0) return false;
				for (int j = 0; j < p.getJSONArray("tags").length(); j++) {
					JSONArray inTag = store().getPlacesByTagSids(new long[] { p.getJSONArray("tags").getJSONObject(j).getLong("id") });
					boolean found = false;
					for (int k = 0; k < inTag.length(); k++) found |= inTag.optJSONObject(k) != null && inTag.optJSONObject(k).optLong("sid") == p.getLong("id");
					if (!found) return false;
				}
			}
			JSONArray stored = store().getTags();
			for (int i = 0; i < stored.length(); i++) if (stored.getJSONObject(i).optLong("sequence_updated_at") == 0) return false;
			return places.size() == store().getPlaces().length() && tags.size() == stored.length();
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The user's live places ("places") or tags ("tags") on the server. */
	List<JSONObject> server(String kind) {
		try {
			JSONArray all = (kind.equals("places") ? api().place22().sync(0, 0, 0) : api().place22().tagSync(0, 0, 0))
					.getBody2JSONObject().getJSONArray(kind);
			List<JSONObject> live = new ArrayList<>();
			for (int i = 0; i < all.length(); i++) if (!all.getJSONObject(i).optBoolean("is_remove")) live.add(all.getJSONObject(i));
			return live;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	JSONObject serverPlaceNamed(String name) {
		return named(server("places"), name);
	}

	JSONObject serverTagNamed(String name) {
		return named(server("tags"), name);
	}

	private static JSONObject named(List<JSONObject> rows, String name) {
		for (JSONObject row : rows) if (name.equals(row.optString("name"))) return row;
		return null;
	}

	/** The names of the server's places, in their order (largest sequence first). */
	List<String> serverOrder() {
		List<JSONObject> live = server("places");
		live.sort((a, b) -> Long.compare(b.optLong("sequence"), a.optLong("sequence")));
		List<String> names = new ArrayList<>();
		for (JSONObject p : live) names.add(p.optString("name"));
		return names;
	}

	/** Opens Places from the drawer. */
	PlacesFragment openPlaces() {
		tap(R.id.frameLayout_favoriteMenuItem);
		phone.until(() -> places() != null, 5000);
		return places();
	}

	/** The Places section when it is in front. */
	PlacesFragment places() {
		return screen() instanceof EWhereActivity && ((EWhereActivity) screen()).currentFragment instanceof PlacesFragment
				? (PlacesFragment) ((EWhereActivity) screen()).currentFragment : null;
	}

	Activity screen() {
		return phone.current();
	}

	View find(int id) {
		return screen().findViewById(id);
	}

	void tap(int id) {
		find(id).performClick();
		phone.pump();
	}

	void type(int id, String text) {
		((EditText) find(id)).setText(text);
	}

	/** A finger down and up on the view (for views that act on the touch itself). */
	void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
		phone.pump();
	}

	/** Taps an entry of the popup menu opened last. */
	void menu(int id) {
		shadowOf(phone.app).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		phone.pump();
	}

	/** The list's shown rows, once it shows n of them. */
	ListView list(int id, int n) {
		ListView list = (ListView) find(id);
		phone.until(() -> list.getChildCount() == n && list.getAdapter().getCount() == n, 5000);
		return list;
	}

	static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}

	/** The shown row of the list whose text view id reads name. */
	static View row(ListView list, int id, String name) {
		for (int i = 0; i < list.getChildCount(); i++) if (name.equals(text(list.getChildAt(i), id))) return list.getChildAt(i);
		throw new AssertionError(name + " is not shown");
	}

	/** Names shown in a place list, top down. */
	ArrayList<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.textView_locationFavoriteName));
		return names;
	}

	/** Drags row from by its handle and lets go over row to. */
	void drag(ListView list, int from, int to) {
		phone.until(() -> list.getChildAt(from).findViewById(R.id.imageView_swap).isShown()
				&& list.getChildAt(from).findViewById(R.id.imageView_swap).getWidth() > 0, 5000);
		View handle = list.getChildAt(from).findViewById(R.id.imageView_swap);
		int[] l = new int[2], h = new int[2];
		list.getLocationInWindow(l);
		handle.getLocationInWindow(h);
		float x = h[0] - l[0] + handle.getWidth() / 2f, y = h[1] - l[1] + handle.getHeight() / 2f;
		View target = list.getChildAt(to);
		float ty = target.getTop() + target.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, ty, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, ty, 0));
		phone.pump();
	}

	/** The stand-in map shown on the screen in front. */
	AMap map() {
		MapView view = mapView(screen().getWindow().getDecorView());
		return view == null ? null : view.getMap();
	}

	static MapView mapView(View v) {
		if (v instanceof MapView) return (MapView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MapView m = mapView(((ViewGroup) v).getChildAt(i));
				if (m != null) return m;
			}
		}
		return null;
	}
}
