// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): a place found
// by a POI search.
package com.amap.api.services.core;

public class PoiItem {

	private final LatLonPoint mLatLonPoint;
	private final String mTitle;
	private final String mSnippet;
	private final String mTel;

	public PoiItem(LatLonPoint latLonPoint, String title, String snippet, String tel) {
		mLatLonPoint = latLonPoint;
		mTitle = title;
		mSnippet = snippet;
		mTel = tel;
	}

	public LatLonPoint getLatLonPoint() {
		return mLatLonPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	/** The address. */
	public String getSnippet() {
		return mSnippet;
	}

	public String getTel() {
		return mTel;
	}

	@Override
	public String toString() {
		return mTitle;
	}
}
