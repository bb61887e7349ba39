// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar). The stand-in map needs no
// set-up, so initializing does nothing; like the SDK's, it is declared to throw RemoteException.
package com.amap.api.maps;

import android.content.Context;
import android.os.RemoteException;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) throws RemoteException {
	}
}
