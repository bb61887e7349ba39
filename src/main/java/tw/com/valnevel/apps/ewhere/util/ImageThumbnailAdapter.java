/*
 * Shows one square thumbnail for each cursor row. getView moves the cursor to the row and looks up
 * the image id from column 0 in an LRU cache of up to 64 bitmaps. On a miss it loads the file at
 * the column 2 path through BitmapUtility at the thumbnail size, then caches it. getItem,
 * getItemId and getView all move the same cursor, so a cursor returned by getItem is moved by
 * later calls. cleanup empties the cache.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Square thumbnails of the album images in a cursor queried with IMAGE_PROJECTION. getItem
 * returns the cursor moved to that row.
 */
public class ImageThumbnailAdapter extends BaseAdapter {

	/** Columns: 0 the image id, 1 when it was added, 2 the file path. */
	public static final String[] IMAGE_PROJECTION = {
			MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATE_ADDED,
			MediaStore.Images.Media.DATA };

	private static final int THUMBNAIL_SIZE_DP = 80;
	private static final int CACHE_COUNT = 64;

	protected final Context mContext;
	protected final Cursor mCursor;
	private final int mThumbnailSize;
	/**
	 * LruCache counts entries here, not bytes, since sizeOf is not overridden, so at most 64
	 * bitmaps are kept.
	 */
	private final LruCache<Long, Bitmap> mThumbnails = new LruCache<Long, Bitmap>(CACHE_COUNT);

	public ImageThumbnailAdapter(Context context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		// 80dp in pixels, for example 240 at density 3.0.
		mThumbnailSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, THUMBNAIL_SIZE_DP,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public int getCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (mCursor != null && mCursor.moveToPosition(position)) {
			return mCursor.getLong(0);
		}
		// With no cursor or a row out of range, the position itself is returned as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// A recycled view is reused as it is; only new views get the crop scale and the square
		// size.
		if (convertView instanceof ImageView) {
			imageView = (ImageView) convertView;
		} else {
			imageView = new ImageView(mContext);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(mThumbnailSize, mThumbnailSize));
		}
		Bitmap thumbnail = null;
		if (mCursor != null && mCursor.moveToPosition(position)) {
			long id = mCursor.getLong(0);
			thumbnail = mThumbnails.get(id);
			if (thumbnail == null) {
				String path = mCursor.getString(2);
				if (path != null) {
					thumbnail = BitmapUtility.getInstance().resizeBitmap(path, mThumbnailSize, mThumbnailSize);
				}
				// A failed load is not cached, so the next getView for that row tries again.
				if (thumbnail != null) {
					mThumbnails.put(id, thumbnail);
				}
			}
		}
		// This is set even when null, so a recycled view never keeps the previous row's picture.
		imageView.setImageBitmap(thumbnail);
		return imageView;
	}

	/**
	 * Drops the cached thumbnails.
	 */
	public void cleanup() {
		mThumbnails.evictAll();
	}
}
