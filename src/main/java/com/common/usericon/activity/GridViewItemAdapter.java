package com.common.usericon.activity;

import android.content.Context;
import android.database.Cursor;

import tw.com.valnevel.apps.ewhere.util.ImageThumbnailAdapter;

/**
 * The album grid of the icon pickers: a thumbnail for each image of the cursor.
 */
public class GridViewItemAdapter extends ImageThumbnailAdapter {

	public GridViewItemAdapter(Context context, Cursor cursor) {
		super(context, cursor);
	}
}
