// Stand-in for the Google Maps Android API (Play services, not a plain jar). The stand-in map needs no
// Play services and no set-up, so initializing does nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
	}
}
