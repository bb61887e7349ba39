// Stand-in for the Google Maps Android API (Play services, not a plain jar): told when MapView's map
// can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
