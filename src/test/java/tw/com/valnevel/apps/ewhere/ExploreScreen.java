package tw.com.valnevel.apps.ewhere;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import tw.com.valnevel.apps.ezmap.EZLatLng;

/** The Explore map as a signed-in user sees it after the app's start, with the map stand-in behind it. */
class ExploreScreen {

	final Phone phone;
	EWhereActivity main;
	ExploreFragment explore;

	ExploreScreen(Phone phone) {
		this.phone = phone;
	}

	/** Signs in as a new account, starts the app and waits for the map. */
	ExploreScreen launch(String phoneNumber) throws Exception {
		phone.signIn("Ann", phoneNumber, "secret1");
		phone.launch();
		return front();
	}

	/** Takes the main screen in front and waits until its map has loaded. */
	ExploreScreen front() {
		main = (EWhereActivity) phone.current();
		explore = (ExploreFragment) main.currentFragment;
		phone.until(() -> explore.mEZMap != null && view(R.id.imageButton_currentLocaion).isEnabled(), 10000);
		return this;
	}

	MapView mapView() {
		return find(view(R.id.linearLayout_map));
	}

	AMap map() {
		return mapView().getMap();
	}

	private static MapView find(View v) {
		if (v instanceof MapView) return (MapView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MapView m = find(((ViewGroup) v).getChildAt(i));
				if (m != null) return m;
			}
		}
		return null;
	}

	View view(int id) {
		return main.findViewById(id);
	}

	boolean shown(int id) {
		return view(id).isShown();
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Long-presses the map at a point and taps the address bubble: Add place opens. */
	AddPlaceActivity addPlaceAt(double lat, double lng) {
		map().performMapLongClick(new LatLng(lat, lng));
		phone.until(() -> shown(R.id.layout_infoWindow), 5000);
		view(R.id.layout_infoWindow).performClick();
		phone.pump();
		AddPlaceActivity add = (AddPlaceActivity) phone.current();
		phone.until(() -> add.findViewById(R.id.linearLayout_buttonToGo).hasOnClickListeners(), 5000);
		return add;
	}

	static EZLatLng wgs(EZLatLng p) {
		return p.transform(EZLatLng.Type.WGS84);
	}
}
