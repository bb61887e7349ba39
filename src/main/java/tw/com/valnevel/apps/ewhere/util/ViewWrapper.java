package tw.com.valnevel.apps.ewhere.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import java.util.Hashtable;

/**
 * Wrapper View
 */
public class ViewWrapper {
	
	private Context mContext;
	private View mView;
	private AnimatorSet mFadeInPauseFadeOut;						// fade in pause fade out animator
	/**
	 * Child views that were given an animation, cached by id so cancelAnimation can find them. An
	 * entry is removed only by cancelAnimation.
	 */
	private Hashtable<Integer, View> mAnimationViews = new Hashtable<Integer, View>();
	
	public interface Callback{
		/**
		 * Touch View with Motion Event
		 *
		 * @param view
		 * @param event
		 */
		public void onTouch(View view, MotionEvent event);
	}
	
	/**
	 * ViewWrapper
	 *
	 * @param activity
	 * @param resId
	 */
	public ViewWrapper(Activity activity, int resId) {
		// Keeps the application context rather than the activity.
		this.mContext = activity.getApplicationContext();
		this.mView = activity.findViewById(resId);
	}
	
	/**
	 * ViewWrapper
	 *
	 * @param context
	 * @param view
	 */
	public ViewWrapper(Context context, View view) {
		this.mContext = context;
		this.mView = view;
	}
		
	/**
	 * Find a view specified by the given id
	 *
	 * @param viewId
	 * @return view
	 */
	public View findViewById(int viewId){
		return mView.findViewById(viewId);
	}
	
	/**
	 * Get the view
	 *
	 * @return view
	 */
	public View getView(){
		return mView;
	}

	/**
	 * If the view is shown or not
	 * 
	 * @return boolean
	 */
	public boolean isShown(){
		return mView.isShown();
	}
	
	/**
	 * Set the view to visible
	 */
	public void visible(){
		// Posted to the view's queue so this can be called from any thread. The change happens
		// after this returns, not before.
		mView.post(new Runnable() {
			@Override
			public void run() {
				mView.setVisibility(View.VISIBLE);
			}
		});		
	}
	
	/**
	 * Set the view to invisible
	 */
	public void invisible(){
		mView.post(new Runnable() {
			@Override
			public void run() {
				mView.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Set the view to gone
	 */
	public void gone(){
		mView.post(new Runnable() {
			@Override
			public void run() {
				mView.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Set the view to visible, do it now
	 */
	public void visibleNow(){
		// Applied at once, so the caller must be on the UI thread.
		mView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set the view to invisible, do it now
	 */
	public void invisibleNow(){
		mView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Set the view to gone, do it now
	 */
	public void goneNow(){
		mView.setVisibility(View.GONE);
	}
		
	/**
	 * Set the view to visible and do the fade in animation
	 * @param time
	 */
	public void visibleFadeIn(long time){
		// Clears any running animation so a fade already in progress does not fight this one.
		mView.clearAnimation();
		AlphaAnimation am = new AlphaAnimation(0.0f, 1.0f);
		am.setDuration(time); //毫秒
		am.setRepeatCount(0);
		mView.setAnimation(am);
		am.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
				mView.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation arg0) {}
			public void onAnimationEnd(Animation arg0) {
				mView.setVisibility(View.VISIBLE);
			}
		});
		am.startNow();
	}		

	/**
	 * Set the view to gone and do the fade out animation
	 * @param time
	 */
	public void goneFadeOut(long time){
		mView.clearAnimation();
		AlphaAnimation am = new AlphaAnimation(1.0f, 0.0f);
		am.setDuration(time); //毫秒
		am.setRepeatCount(0);
		mView.setAnimation(am);
		am.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
				mView.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation arg0) {}
			public void onAnimationEnd(Animation arg0) {
				// GONE after the fade, so the view also stops taking layout space.
				mView.setVisibility(View.GONE);
			}
		});
		am.startNow();
	}
	
	/**
	 * Do the fade in pause fade out animation
	 * @param fadeinTime
	 * @param pauseTime
	 * @param fadeoutTime
	 * @param aniEndTask
	 */
	public void startFadeInPauseFadeOut(long fadeinTime, long pauseTime, long fadeoutTime, final Runnable aniEndTask){
		// Cancels an earlier sequence so two sets do not drive alpha at the same time.
		if(mFadeInPauseFadeOut != null){
			mFadeInPauseFadeOut.cancel();
		}		
		// Total run time is fadeinTime + pauseTime + fadeoutTime, e.g. 300 + 2000 + 300 = 2600 ms.
		ObjectAnimator am1 = ObjectAnimator.ofFloat(mView, "alpha", 0, 1);
		am1.setDuration(fadeinTime);
		
		ObjectAnimator am2 = ObjectAnimator.ofFloat(mView, "alpha", 1, 0);
		am2.setDuration(fadeoutTime);
		am2.setStartDelay(pauseTime);
		
		am2.addListener(new Animator.AnimatorListener() {
			boolean isCancel = false;
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(mView != null){
					mView.setVisibility(View.GONE);
				}
				// Cancelling an Animator calls onAnimationCancel and then onAnimationEnd. The flag
				// makes aniEndTask run only when am2 ends without a cancel, while the view is
				// hidden either way.
				if(isCancel == false){
					if(aniEndTask != null){
						aniEndTask.run();						
					}
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				isCancel = true;
				if(mView != null){
					mView.setVisibility(View.GONE);
				}
			}
		});
		
		mFadeInPauseFadeOut = new AnimatorSet();  
        mFadeInPauseFadeOut.playSequentially(am1, am2);
        // Alpha animation does not change visibility, so the view is made visible first.
        mView.setVisibility(View.VISIBLE);
        mFadeInPauseFadeOut.start();
	}
	
	/**
	 * Cancel the fade in pause fade out animation
	 */
	public void cancelFadeInPauseFadeOut(){
		if(mFadeInPauseFadeOut != null){
			mFadeInPauseFadeOut.cancel();		
		}
	}
	
	/**
	 * Set the DispatchTouchEvent to the view
	 * @param b
	 */
	public void setDispatchTocuhEvent(final boolean b){
		// Replaces any earlier listener. With b false, every touch is consumed here; with b true,
		// touches go on to the view's own handling.
		mView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return !b;
			}
		});
	}
	
	/**
	 * Start rotate animation
	 * @param id
	 * @param duration
	 */
	public void startRotateAnimation(int id, long duration){
        // One full turn about the child's own centre per duration ms, at constant speed, repeating
        // until cancelAnimation.
        RotateAnimation animation = new RotateAnimation(		 
        		0f, 360f,
        		RotateAnimation.RELATIVE_TO_SELF, 0.5f,
        		RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        
        animation.setRepeatCount(RotateAnimation.INFINITE);
        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());               
        startAnimation(id, animation);
	}
	
	/**
	 * Start animation
	 * @param id
	 * @param animation
	 */
	public void startAnimation(int id, Animation animation){
		View view = mAnimationViews.get(id);
		if(view == null){
			view = mView.findViewById(id);
			mAnimationViews.put(id, view);
		}
        
        view.startAnimation(animation);
	}
	
	/**
	 * Cancel animation
	 * @param id
	 */
	public void cancelAnimation(int id){
		Integer key = id;
		View view = mAnimationViews.get(key);
		// An entry whose view has no animation stays cached.
		if(view != null && view.getAnimation() != null){
			view.getAnimation().cancel();
			mAnimationViews.remove(key);
		}
	}
	
	/**
	 * Slide down animation
	 * @param slideinTime
	 * @param aniEndTask
	 */
	public void startSlideDown(long slideinTime, final Runnable aniEndTask){
		// Starts one height above the current y and ends at it, e.g. y=100, height=50 animates 50
		// to 100.
		float myLoc = mView.getY() - mView.getHeight(); //從上面開始
				
		ObjectAnimator am = ObjectAnimator.ofFloat(mView, "y", myLoc, mView.getY()); //向下面滑動
		am.setDuration(slideinTime);
		
		// No cancel flag here. onAnimationEnd also follows a cancel, so aniEndTask runs in that
		// case too.
		am.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(aniEndTask != null){
					aniEndTask.run();						
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		
        mView.setVisibility(View.VISIBLE);
        am.start();
	}
	
	/**
	 * Slide up animation
	 * @param slideoutTime
	 * @param aniEndTask
	 */
	public void startSlideUp(long slideoutTime, final Runnable aniEndTask){
		
		mView.setY(mView.getY()); //設定目前位置
				
		// Slides up by one height, e.g. 100 to 50 when height is 50.
		ObjectAnimator am = ObjectAnimator.ofFloat(mView, "y", mView.getY(), mView.getY()-mView.getHeight()); //向上面滑動
		am.setDuration(slideoutTime);
		
		am.addListener(new Animator.AnimatorListener() {
			boolean isCancel = false;
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(mView != null){
					mView.setVisibility(View.GONE);
					// After hiding, y is moved back down by one height so a later slide starts
					// from the earlier position.
					mView.setY(mView.getY() + mView.getHeight());
				}
				if(isCancel == false){
					if(aniEndTask != null){
						aniEndTask.run();						
					}
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				isCancel = true;
				if(mView != null){
					mView.setVisibility(View.GONE);
				}
			}
		});
		
        mView.setVisibility(View.VISIBLE);
        am.start();
	}
	
	/**
	 * Slide in under animation
	 * @param slideinTime
	 * @param aniEndTask
	 */
	public void startSlideInUnder(long slideinTime, final Runnable aniEndTask){
		// Starts one height below the current y and slides up to it.
		float myLoc = mView.getY() + mView.getHeight(); //從下面開始
				
		ObjectAnimator am = ObjectAnimator.ofFloat(mView, "y", myLoc, mView.getY()); //向上面滑動
		am.setDuration(slideinTime);
		
		am.addListener(new Animator.AnimatorListener() {
			boolean isCancel = false;
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(isCancel == false){
					if(aniEndTask != null){
						aniEndTask.run();						
					}
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				// A cancelled slide-in leaves the view visible; only a cancel skips aniEndTask.
				isCancel = true;
				if(mView != null){					
					mView.setVisibility(View.VISIBLE);
				}
			}
		});		
		
        mView.setVisibility(View.VISIBLE);
        am.start();
	}
	
	/**
	 * Slide out upper animation 
	 * @param slideoutTime
	 * @param aniEndTask
	 */
	public void startSlideOutUpper(long slideoutTime, final Runnable aniEndTask){
		
		mView.setY(mView.getY()); //設定目前位置
				
		// Slides down by one height. Once it ends, the view is hidden and y is moved back up.
		ObjectAnimator am = ObjectAnimator.ofFloat(mView, "y", mView.getY(), mView.getY()+mView.getHeight()); //向下面滑動
		am.setDuration(slideoutTime);
		
		am.addListener(new Animator.AnimatorListener() {
			boolean isCancel = false;
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(mView != null){
					mView.setVisibility(View.GONE);
					mView.setY(mView.getY() - mView.getHeight());
				}
				if(isCancel == false){
					if(aniEndTask != null){
						aniEndTask.run();						
					}
				}
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				isCancel = true;
				if(mView != null){
					mView.setVisibility(View.GONE);
				}
			}
		});
		
        mView.setVisibility(View.VISIBLE);
        am.start();
	}
}
