/*
 * Makes the indicator for the current locating status visible and hides the other indicators.
 * While locating, it also runs an animation on a separate view, and it clears that animation for
 * any other status. Every visibility and animation change is posted through the activity's
 * runOnUiThread, so changeView may be called from a non-UI thread.
 */
package tw.com.valnevel.apps.ewhere.currentlocationmanager;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import tw.com.valnevel.apps.ewhere.precissionlocatingmanager.PrecissionLocatingStatus;

public class ChangeIconView {

	/**
	 * Data Members 
	 */
	// View
	private Activity mActivity;
	private View mPreciseView;
	private View mImpreciseView;
	private View mLocatingView;
	private View mAnimationView;
	/**
	 * This is the animation resource id passed to AnimationUtils.loadAnimation each time locating
	 * starts.
	 */
	private int	mAnimationEffectRes;
	
	/**
	 * Constructor
	 * @param activity
	 * @param precise
	 * @param locating
	 * @param imprecise
	 * @param animationView
	 * @param animationEffectRes
	 */
	public ChangeIconView(Activity activity, View precise, View locating, View imprecise, View animationView, int animationEffectRes) {
		this.mActivity = activity;
		this.mPreciseView = precise;
		this.mLocatingView = locating;
		this.mImpreciseView = imprecise;
		this.mAnimationView = animationView;
		this.mAnimationEffectRes = animationEffectRes;
	}
	
	
	/**
	 * Each branch shows one indicator and hides the other two. Each change runs as its own posted
	 * task, in the order it is called here.
	 */
	public void changeView(PrecissionLocatingStatus precissionLocatingStatus) {
		switch (precissionLocatingStatus) {
		
			case PRECISE:

				showView(this.mPreciseView);
				dismissView(this.mLocatingView);
				// This stops the animation started by the LOCATING branch once a result arrives.
				stopLocatingAnimation(this.mActivity.getApplicationContext(), this.mAnimationView);
				dismissView(this.mImpreciseView);
				
				break;

			case LOCATING:
				
				showView(this.mLocatingView);
				startLocatingAnimation(this.mActivity.getApplicationContext(), this.mAnimationView);
				dismissView(this.mImpreciseView);
				dismissView(this.mPreciseView);
				
				break;
				
			case IMPRECISE:

				showView(this.mImpreciseView);
				dismissView(this.mLocatingView);
				stopLocatingAnimation(this.mActivity.getApplicationContext(), this.mAnimationView);
				dismissView(this.mPreciseView);
				
				break;

			// Any other status is displayed the same way as IMPRECISE.
			default:
				
				showView(this.mImpreciseView);
				dismissView(this.mLocatingView);
				stopLocatingAnimation(this.mActivity.getApplicationContext(), this.mAnimationView);
				dismissView(this.mPreciseView);
				break;
		}
	}	
	
	/**
	 * 
	 * @param context
	 * @param view
	 */
	private void startLocatingAnimation(final Context context, final View view) {
		
		// A new Animation is loaded on every call, so repeated LOCATING updates restart the
		// animation from its beginning.
		this.mActivity.runOnUiThread(new Runnable() {
			
			public void run() {
					
				// Start animation
				Animation operatingAnim = AnimationUtils.loadAnimation(context, mAnimationEffectRes);
				view.startAnimation(operatingAnim);
			}
		});
	}
	
	/**
	 * 
	 * @param context
	 * @param view
	 */
	private void stopLocatingAnimation(final Context context, final View view) {

		if (view != null) {
			this.mActivity.runOnUiThread(new Runnable() {

				public void run() {

					view.clearAnimation();
				}
			});
		}
	}	
	
	/**
	 * 
	 * @param view
	 */
	private void showView(final View view) {
		if (view != null) {
			this.mActivity.runOnUiThread(new Runnable() {

				public void run() {
					
					view.setVisibility(View.VISIBLE);
				}
			});
		}
	}	
	
	/**
	 * 
	 * @param view
	 */
	private void dismissView(final View view) {
		// GONE is used rather than INVISIBLE, so a hidden indicator gives up its layout space to
		// the visible one.
		this.mActivity.runOnUiThread(new Runnable() {

			public void run() {

				view.setVisibility(View.GONE);
			}
		});
	}
}
