package com.common.usericon.logical;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import tw.com.valnevel.apps.ewhere.util.BitmapUtility;

/**
 * Loads the photo to crop at a size fit for the screen and writes the cropped icon.
 */
public class BitmapResize {

	/**
	 * Size handed to BitmapUtility.resizeBitmap, which decodes the photo at a reduced resolution
	 * close to it.
	 */
	private static final int PHOTO_SIZE = 1024;

	public Bitmap pBitmap(String path) {
		return BitmapUtility.getInstance().resizeBitmap(path, PHOTO_SIZE, PHOTO_SIZE);
	}

	public File writeBitmapToJPEGFile(Context context, Bitmap bitmap, String filename) {
		return BitmapUtility.getInstance().writeBitmapToJPEGFile(context, bitmap, filename);
	}
}
