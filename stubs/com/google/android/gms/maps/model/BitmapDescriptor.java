// Stand-in for the Google Maps Android API (Play services, not a plain jar): a marker image, kept as
// what it was made from (a bitmap, a drawable resource, a file in the app's files folder or a path).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;
	private final int mResourceId;
	private final String mFileName;
	private final String mPath;

	BitmapDescriptor(Bitmap bitmap, int resourceId, String fileName, String path) {
		mBitmap = bitmap;
		mResourceId = resourceId;
		mFileName = fileName;
		mPath = path;
	}

	@Override
	public String toString() {
		if (mBitmap != null) {
			return "BitmapDescriptor{bitmap " + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "}";
		}
		if (mResourceId != 0) {
			return "BitmapDescriptor{resource 0x" + Integer.toHexString(mResourceId) + "}";
		}
		return mFileName != null ? "BitmapDescriptor{file " + mFileName + "}" : "BitmapDescriptor{path " + mPath + "}";
	}
}
