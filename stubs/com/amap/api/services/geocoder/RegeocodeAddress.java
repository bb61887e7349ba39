// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): the address
// found for a point. Parts the stand-in cannot know (it has no address data) are empty.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {

	private final String mFormatAddress;

	RegeocodeAddress(String formatAddress) {
		mFormatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return mFormatAddress;
	}

	public String getProvince() {
		return "";
	}

	public String getCity() {
		return "";
	}

	public String getCityCode() {
		return "";
	}

	public List<String> getRoads() {
		return new ArrayList<String>();
	}

	public String getStreetNumber() {
		return "";
	}

	@Override
	public String toString() {
		return mFormatAddress;
	}
}
