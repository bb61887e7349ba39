// Stand-in for the AMap Android SDK (com.amap.api.maps, not available as a plain jar): makes marker images.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image, 0, null, null);
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(null, resourceId, null, null);
	}

	/**
	 * A file in the app's private files folder.
	 */
	public static BitmapDescriptor fromFile(String fileName) {
		return new BitmapDescriptor(null, 0, fileName, null);
	}

	/**
	 * A file by absolute path.
	 */
	public static BitmapDescriptor fromPath(String absolutePath) {
		return new BitmapDescriptor(null, 0, null, absolutePath);
	}
}
