// Stand-in for the AMap search SDK (com.amap.api.services, not available as a plain jar): the result of
// an address-to-point search, which the stand-in never runs.
package com.amap.api.services.geocoder;

public class GeocodeResult {

	GeocodeResult() {
	}
}
