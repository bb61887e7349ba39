// Stand-in for PhotoView (uk.co.senab.photoview, published only as an Android library): an ImageView
// that shows the whole picture; the pinch-zoom and pan gestures of the original are not provided.
package uk.co.senab.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
