// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): reverse
// geocoding without network or address data. The address of a point is its coordinates as text
// ("lat,lng", six decimals); province, city and city code stay empty. Answers carry code 0, which the
// callers take as success.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {

	/** Coordinate type of AMap's own (GCJ-02) points. */
	public static final String AMAP = "autonavi";

	private static final int CODE_SUCCESS = 0;
	/** Any other code is a failure to the callers. */
	private static final int CODE_INVALID_PARAMETER = 1;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener mListener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		mListener = listener;
	}

	public RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
		if (query == null || query.getPoint() == null) {
			throw new AMapException("invalid parameter: no point");
		}
		LatLonPoint point = query.getPoint();
		return new RegeocodeAddress(String.format(Locale.US, "%.6f,%.6f", point.getLatitude(), point.getLongitude()));
	}

	/**
	 * Answers through the listener on the main thread.
	 */
	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final OnGeocodeSearchListener listener = mListener;
		if (listener == null) {
			return;
		}
		RegeocodeResult result;
		try {
			result = new RegeocodeResult(query, getFromLocation(query));
		} catch (AMapException e) {
			result = null;
		}
		final RegeocodeResult answer = result;
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onRegeocodeSearched(answer, answer == null ? CODE_INVALID_PARAMETER : CODE_SUCCESS);
			}
		});
	}
}
