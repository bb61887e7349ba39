/*
 * Provides a screen where the user enters a place name, address and phone, and stores them as a
 * new private place through the service. The fragment gets the service through a UICallback that
 * it registers with EWhereService while resumed and clears on pause. onReady keeps the delivered
 * service in a field that addPOI reads. The save button needs a name or an address. It builds a
 * JSON record keyed by the store's place-schema column names, passes it to createPlace, then shows
 * a confirmation and leaves the screen.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class AddPOIFragment extends TrackedFragment implements
		FragmentBase<EWhereActivity> {
	protected static EZLog mLog = EZLog.newInstance(true);
	View mView;
	/**
	 * Stays null until the callback's onReady supplies the service, so a save made before then
	 * stores nothing.
	 */
	private EWhereService mEWhereService = null;
	private UICallback mUICallback = null;
	private ProgressDialog progress;

	public static Fragment newInstance() {
		final AddPOIFragment f = new AddPOIFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_add_a_poi, container, false);
		View layoutActionBar = mView.findViewById(R.id.layout_actionbar);
		((TextView) layoutActionBar.findViewById(R.id.textView_title))
				.setText(R.string.add_a_poi);

		layoutActionBar.findViewById(R.id.relativeLayout_back)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Pops synchronously, so the previous screen is back before this click
						// handler returns.
						getFragmentManager().popBackStackImmediate();
					}
				});

		mView.findViewById(R.id.linearLayout_buttonCollect)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hides the keyboard first, so the toast or the next screen is not covered
						// by it.
						ToolUtils.hideKeyboardNotAlways(getActivity(), mView);
						String name = ((EditText) mView
								.findViewById(R.id.editText_locationName))
								.getText().toString();
						String address = ((EditText) mView
								.findViewById(R.id.editText_locationAddress))
								.getText().toString();
						String phone = ((EditText) mView
								.findViewById(R.id.editText_locationPhone))
								.getText().toString();
						// Only both fields empty is rejected: a phone number alone does not count.
						// A name of spaces passes, since isEmpty checks null or zero length only.
						if (TextUtils.isEmpty(name)
								&& TextUtils.isEmpty(address)) {
							ToolUtils
									.makeTextToast(
											getActivity(),
											getActivity()
													.getString(
															R.string.please_enter_the_place_name));
						} else {
							addPOI(name, address, phone);
						}
					}
				});
		progress = ProgressDialog.createProgressDialog(getActivity(), 10L, null);
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));

		// Created once per view and reused on every resume, after the activity is attached, which
		// setParent needs.
		mUICallback = createUICallback();

		return mView;
	}

	private UICallback createUICallback() {
		UICallback callback = new UICallback() {

			@Override
			public void onReady(EWhereService service) {
				mLog.d("onReady ==>" + service);
				mEWhereService = service;
			}

		};
		callback.setParent(getActivity());
		return callback;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers on each resume so the service can deliver onReady to this screen. It is paired
		// with the null registration in onPause.
		EWhereService.setCallback(mUICallback);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters while paused by passing null to the static setter.
		EWhereService.setCallback(null);
	}

	@Override
	public EWhereActivity getMyParent() {
		return (EWhereActivity) getActivity();
	}

	@Override
	public void close() {
		mLog.d("fragment  close()");
	}

	private void addPOI(String name, String address, String phone) {
		// Until onReady has supplied the service, nothing is stored. The toast and back navigation
		// below run either way, but not after a caught exception.
		if (mEWhereService != null) {

			EWhereStoreInterface store = mEWhereService.getDBStoreManager()
					.getEWhereStore();
			try {
				JSONObject obj = new JSONObject();
				// The ID and coordinates are written as 0 and the description as empty. Only the
				// user's text, the SID keyword and a timestamp carry real values.
				obj.put(store.getPlaceSchema().ID.getName(), 0);
				obj.put(store.getPlaceSchema().SID.getName(),
						Constants.PLACE_SID_KEYWORD);
				obj.put(store.getPlaceSchema().NAME.getName(), name);
				obj.put(store.getPlaceSchema().LAT.getName(), 0);
				obj.put(store.getPlaceSchema().LNG.getName(), 0);
				obj.put(store.getPlaceSchema().STATUS.getName(), "private");
				obj.put(store.getPlaceSchema().PHONE.getName(), phone);
				obj.put(store.getPlaceSchema().DESCRIPTION.getName(), "");
				obj.put(store.getPlaceSchema().ADDRESS.getName(), address);
				// Milliseconds become whole seconds by integer division, e.g. 1,700,000,000,123 /
				// 1000 = 1,700,000,000.
				obj.put(store.getPlaceSchema().UPDATED_AT.getName(),
						System.currentTimeMillis() / 1000L);
				mEWhereService.createPlace(obj);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

		}
		ToolUtils.makeTextToast(getActivity(), getString(R.string.poi_added));
		// This pop is queued rather than immediate, unlike the back button's.
		getFragmentManager().popBackStack();
	}

}
