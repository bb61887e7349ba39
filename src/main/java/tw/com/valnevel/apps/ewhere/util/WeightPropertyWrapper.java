/*
 * Animator update listener that drives a LinearLayout weight on one view. setWeight writes into
 * the view's own LayoutParams, and each update frame calls requestLayout so the new weight shows.
 * This goes on until the IlbcCodec singleton reports STATE_IDLE, at which point the animation is
 * ended.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

import com.googlecode.androidilbc.IlbcCodec;

import tw.com.valnevel.util.EZLog;

/**
 * Wrapper Weight Property for animation
 */
public class WeightPropertyWrapper implements ValueAnimator.AnimatorUpdateListener{
	protected static EZLog Log = EZLog.newInstance(true);	
	View view;
	LinearLayout.LayoutParams params;
	boolean isEnd = false;
	
	public WeightPropertyWrapper(View view) {
		this.view = view;
		// The cast throws ClassCastException unless the view carries LinearLayout.LayoutParams.
		this.params = (LinearLayout.LayoutParams) view.getLayoutParams();
	}
	
	/**
	 * Set the weight
	 * @param value
	 */
	public void setWeight(float value) {    
		params.weight = value;	
    }		

    public float getWeight() {
        return params.weight;
    }
    
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
    	if (IlbcCodec.getInstance().getState() == IlbcCodec.State.STATE_IDLE) {
    		// isEnd lets end() run only once. end() delivers a last update, which calls this
    		// method again.
    		if (!isEnd) {
    			isEnd = true;
    			animation.end();
    		}
    	} else {
    		view.requestLayout();
    	}
    }
	
}
