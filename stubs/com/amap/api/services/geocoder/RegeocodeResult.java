// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): a query and
// the address found for it.
package com.amap.api.services.geocoder;

public class RegeocodeResult {

	private final RegeocodeQuery mQuery;
	private final RegeocodeAddress mAddress;

	RegeocodeResult(RegeocodeQuery query, RegeocodeAddress address) {
		mQuery = query;
		mAddress = address;
	}

	public RegeocodeQuery getRegeocodeQuery() {
		return mQuery;
	}

	public RegeocodeAddress getRegeocodeAddress() {
		return mAddress;
	}
}
