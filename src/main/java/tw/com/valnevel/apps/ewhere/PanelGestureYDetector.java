/*
 * A vertical LinearLayout that slides over its parent by changing its own Y, stacking a title
 * area, a bar area and a panel area that all route touches into one handler. Drags move it
 * directly in onScroll; a release, fling, tap or call to moveToTop, moveToBottom or
 * moveToAssignation goes through move, whose AsynMove task picks a target Y from stopPoint via
 * getBottomMargin and animates there. moveTimes is the shared stop index these paths adjust, and
 * isAnimationFinish blocks new gestures while an animation runs. setStopPoint and
 * setPanelEventCallback must be called before any movement, since those paths index stopPoint and
 * call the callback directly.
 */
package tw.com.valnevel.apps.ewhere;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import tw.com.valnevel.util.EZLog;

/**
 * 處理 Y 軸的 滑動 Event  與 監聽
 * 
 */
public class PanelGestureYDetector extends LinearLayout implements
		GestureDetector.OnGestureListener {

	protected static EZLog sLog = EZLog.newInstance(true);

	// ================================================================
	// 欄位
	private Context mContext;
	/**
	 * Receives each touch forwarded by handlerTouchEvent and calls back into this class's
	 * onScroll, onFling and onSingleTapUp.
	 */
	private GestureDetector mGestureDetector;

	private LinearLayout mTitleContainer;
	private LinearLayout mBarContainer;
	private LinearLayout mPanelContainer;

	/**
	 * Scroll distance summed since the drag began, positive when the finger moves up, because
	 * GestureDetector reports distanceY as previous minus current Y; reset to 0 on ACTION_UP.
	 */
	private float mScrollY;

	private View myTouchView; // 紀錄當前觸碰的 View , 來判斷是否為 bar

	// ================================================================
	// 參數
	private int HANDLE_HEIGHT = 50; // 預設 50
	/**
	 * Minimum drag, measured from the touch-down Y, that counts as reaching another stop; its sign
	 * is also what move passes to AsynMove to tell up from down.
	 */
	private int MOVE_HEIGHT = 50; // 預設 50
	private long animationTime = 300; // 預設 300

	/**
	 * Target Y positions indexed by moveTimes; getBottomMargin replaces a chosen entry of 0 with
	 * the last entry.
	 */
	private int[] stopPoint; // 停留點

	// ================================================================
	// 計算
	private int mBottomY = 0;

	private int moveTimes = 0; // MOVE 次數 = 停留點

	private boolean mIsScrolling = false; // 是否滑動

	/**
	 * Panel Y at ACTION_DOWN, compared with the Y at release to get the drag distance.
	 */
	private float mTouchDownPoint = 0;

	/**
	 * Set when a release neither reached a new stop nor moved HANDLE_HEIGHT; makes getBottomMargin
	 * reuse the current index and suppresses the opened, closed and stop callbacks.
	 */
	private boolean isNotChanged = false; // 是否Y軸位移
	
	private boolean isSingleTapUp = false; // Bar 被點到會特殊在移動

	private boolean isAnimationFinish = true; // 是否動畫為完成

	private boolean isHeaderTouch = false;

	/**
	 * Target Y computed in onProgressUpdate and read again in onAnimationEnd.
	 */
	private int mMoveBottomY = 0; // 該稱為 mMoveTopY

	// ================================================================
	// 物件
	private PanelEventCallback mPanelEventCallback = null;

	// ================================================================
	// 建構式
	public PanelGestureYDetector(
			Context context, 
			int width, int height,
			int barHeight,
			int handleHeight
			) {
		super(context);
		this.mContext = context;

		if (handleHeight > 0) {
			HANDLE_HEIGHT = handleHeight;
		}

		mGestureDetector = new GestureDetector(mContext, this);
		mGestureDetector.setIsLongpressEnabled(false);
		
		final LayoutParams lp = new LayoutParams(
			width, 
			height
		);
		// Resting Y where only the HANDLE_HEIGHT strip stays inside the view's height; e.g. height
		// 800 and handle 50 give mBottomY 750.
		mBottomY = (lp.height - this.HANDLE_HEIGHT);

		this.setLayoutParams(lp);
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setY(mBottomY);
				
		// 1.標題區塊
		mTitleContainer = new LinearLayout(context);
		// The title gets the handle height left over above the bar, so title plus bar equal
		// HANDLE_HEIGHT; e.g. handle 50 and bar 20 give a 30-pixel title.
		mTitleContainer.setLayoutParams(new LayoutParams(
			width, 
			HANDLE_HEIGHT - barHeight
		));
		mTitleContainer.setOnTouchListener(handlerTouchEvent);
		this.addView(mTitleContainer);

		// 2.工具列區塊
		mBarContainer = new LinearLayout(context);
		mBarContainer.setLayoutParams(new LayoutParams(
			width, 
			barHeight
		));
		mBarContainer.setOnTouchListener(handlerTouchEvent);
		this.addView(mBarContainer);

		// 3.面板區塊
		mPanelContainer = new LinearLayout(context);
		// This height is later overwritten by resetListHeight during drags and animations.
		mPanelContainer.setLayoutParams(new LayoutParams(
			LayoutParams.MATCH_PARENT,
			LayoutParams.MATCH_PARENT
		));
		mPanelContainer.setOnTouchListener(handlerTouchEvent);
		this.addView(mPanelContainer);
		
	}

	/**
	 * 
	 * @param anotherView
	 */
	public void setExtrusion(View anotherView) {
		// Gives the view weight 1 so it takes leftover space in a LinearLayout parent; the view
		// must already carry LinearLayout.LayoutParams or the cast fails.
		LinearLayout.LayoutParams lp = (LayoutParams) anotherView.getLayoutParams();
		lp.weight = 1;
		anotherView.setLayoutParams(lp);
	}

	/**
	 * 設定 移動高度
	 * @param moveHeight
	 */
	public void setMoveHeight(int moveHeight) {
		this.MOVE_HEIGHT = moveHeight;
	}

	/**
	 * 設定 移動時間
	 * @param animateSpeed
	 */
	public void setAnimateSpeed(int animateSpeed) {
		this.animationTime = animateSpeed;
	}

	/**
	 * 
	 * 停留點
	 * @param point
	 */
	public void setStopPoint(int...point) {
		this.stopPoint = point;
	}

	/**
	 * 
	 * 取得停留點
	 * @param pointIndex
	 * @return
	 */
	public int getStopPoint(int pointIndex) {
		// An index past the end of the array yields 0.
		if (stopPoint.length > 0 && pointIndex <= stopPoint.length - 1 ) {
			return stopPoint[pointIndex];
		}

		return 0;
	}

	/**
	 * 使 Panel 到達頂端
	 */
	public void moveToTop() {
		// With the tap and small-release flags clear, getBottomMargin raises this to the last
		// index, which onProgressUpdate maps to Y 0, fully open.
		moveTimes = stopPoint.length - 2;
		move(true);
	}

	/**
	 * 使 Panel 到達底部
	 */
	public void moveToBottom() {
		// getBottomMargin lowers -1 again and clamps it to 0, so with the flags clear the panel
		// animates to stopPoint[0], or to the last entry if that one is 0.
		moveTimes = -1;
		move(false);
	}

	/**
	 * 使 Panel 到達指定點
	 * @param assignPoint
	 */
	public void moveToAssignation(int assignPoint) {
		// Example with the flags clear: assignPoint 2 sets moveTimes 1, getBottomMargin raises it
		// back to 2, and the panel animates to stopPoint[2] when that is neither the first nor the
		// last index.
		moveTimes = (assignPoint - 1);
		move(true);
	}

	/**
	 * 移動 Panel
	 * @param isOpenContainer 移動後呈現
	 */
	private void move(boolean isOpenContainer) {
		// Marks the animation as running at once so the touch, scroll and fling handlers ignore
		// input until the animator ends or is cancelled.
		isAnimationFinish = false;
		new AsynMove().execute(isOpenContainer ? MOVE_HEIGHT : -MOVE_HEIGHT);
	}

	/**
	 * 是否到達下一個停留點
	 * @param distance
	 * @return
	 */
	private boolean isDistanceOver(double distance) {

		// distance is positive when the panel rose. Past MOVE_HEIGHT, moveTimes rises for each
		// stop the drag covered and falls once at the first it did not; e.g. stops {100, 300},
		// handle 50 and a 200-pixel rise: 200 ≥ 50 adds 1, 200 < 250 subtracts 1, net 0, then
		// getBottomMargin adds the final step.
		if (distance >= MOVE_HEIGHT) {
			// 往上

			for (int i = 0; i < stopPoint.length; i++) {
				int temp = stopPoint[i] - HANDLE_HEIGHT;
				if (distance >= temp) {
					++moveTimes;
				} else {
					--moveTimes;
					break;
				}
			}
			move(true);
		} else if ((distance <= -MOVE_HEIGHT)) {
			// 往下

			for (int i = 0; i < stopPoint.length; i++) {
				int temp = stopPoint[i] - HANDLE_HEIGHT;
				if (Math.abs(distance) >= temp) {
					--moveTimes;
				} else {
					++moveTimes;
					break;
				}

			}
			move(false);
		} else {
			// A drag shorter than MOVE_HEIGHT either way returns false, so the touch handler can
			// snap it back.
			return false;
		}

		return true;
	}

	/**
	 * 設定 Panel 監聽
	 * @param panelEventCallback
	 */
	public void setPanelEventCallback(
			PanelEventCallback panelEventCallback
			) {
		this.mPanelEventCallback = panelEventCallback;
	}

	/**
	 * 新增 最上層 View
	 * @param titleView
	 */
	public void addTitleView(View titleView) {
		mTitleContainer.addView(titleView);
	}

	/**
	 * 新增 Bar View
	 * @param barView
	 */
	public void addBarView(View barView) {
		mBarContainer.addView(barView);
	}

	/**
	 * 填充 面板 View
	 * @param panelView
	 */
	public void fillPanelContainer(View panelView) {
		mPanelContainer.addView(panelView);
	}

	/**
	 * 取得 底部邊距
	 * @param isOnscroll
	 * @return
	 */
	private int getBottomMargin(boolean isOnscroll) {
		
		// Picks the target Y and advances moveTimes: a tap cycles to the next index, wrapping to 0
		// past the end; a small release reuses the current index; otherwise the index steps down
		// for downward moves and up for upward ones, clamped to the array. The last entry is the
		// default.
		int returnBottomMargin = stopPoint[stopPoint.length - 1];

		if (isSingleTapUp) {
			// Tap Bar

			++moveTimes;

			if (moveTimes >= stopPoint.length) {
				moveTimes = 0;
			}

			returnBottomMargin = stopPoint[moveTimes];

			if (returnBottomMargin == 0) {
				returnBottomMargin = stopPoint[stopPoint.length - 1];
			}

		} else if (isNotChanged) {
			// isNotChanged

			returnBottomMargin = stopPoint[moveTimes];

			if (returnBottomMargin == 0) {
				returnBottomMargin = stopPoint[stopPoint.length - 1];
			}

		} else {
			// Move

			if (isOnscroll) {
				--moveTimes;
			} else {
				++moveTimes;
			}

			if (moveTimes >= stopPoint.length) {
				moveTimes = (stopPoint.length - 1);
			} else if (moveTimes < 0) {
				moveTimes = 0;
			}

			returnBottomMargin = stopPoint[moveTimes];

			if (returnBottomMargin == 0) {
				returnBottomMargin = stopPoint[stopPoint.length - 1];
			}
		}

		return returnBottomMargin;
	}

	/**
	 * 取得動畫是否完成
	 * @return
	 */
	public boolean getIsAnimaitonFinish() {
		return this.isAnimationFinish;
	}

	// ****************************************************************
	// Thread
	class AsynMove extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected Void doInBackground(final Integer... params) {
			// The background step only forwards the signed distance, so choosing the target and
			// building the animator both happen in onProgressUpdate on the UI thread.
			this.publishProgress(params);
			return null;
		}

		@Override
		protected void onProgressUpdate(final Integer... params) {
			// 算出最終要停駐的位置
			mMoveBottomY = getBottomMargin(params[0] < 0);
			// Downward moves animate straight to the chosen Y. Upward moves go to
			// stopPoint[moveTimes] only when moveTimes lies strictly between the first and last
			// index, and otherwise to 0, fully open, unless a small release keeps a target above
			// the resting Y.
			ValueAnimator va;
			if (params[0] < 0) {

				float fixMargin = mMoveBottomY;
				va = ValueAnimator.ofFloat(getY(), (float) fixMargin);
			} else {

				if (isNotChanged && (mMoveBottomY < mBottomY)) {
					va = ValueAnimator.ofFloat(
							getY()
							, (mMoveBottomY < mBottomY ? mMoveBottomY : 0)
					);
				} else {

					float fixMargin = 0;
					if (moveTimes <= 0) {

					} else if (moveTimes < stopPoint.length - 1) {
						fixMargin = stopPoint[moveTimes];
					} else if (moveTimes == stopPoint.length - 1) {
						fixMargin = 0;
					}

					va = ValueAnimator.ofFloat(getY(), (float) fixMargin);
				}
			}
			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					float nowValue = (Float) valueAnimator.getAnimatedValue();

					// Animated values up to the resting Y are applied as they are; larger ones are
					// held at mBottomY so the handle strip stays in view, and each change reports
					// the slide offset.
					if (getY() != nowValue) {
						if (nowValue <= mBottomY) {
							setY(nowValue);
						} else {
							setY(mBottomY);
						}
						
						countSlideOffSetY(getY());
					}

				}
			});
			va.setDuration(animationTime);
			
			va.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator arg0) {
					isAnimationFinish = true;
				}

				@Override
				public void onAnimationEnd(Animator arg0) {
					// Classifies the final Y as open (0), closed (mBottomY) or at a stop. The stop
					// case adds HANDLE_HEIGHT to the height passed to resetListHeight, and the
					// opened, closed and stop callbacks fire only when the move was not a small
					// snap-back.
					int offSetHandleHeight = 0;
					// 打開
					if (getY() == 0 && mPanelEventCallback != null) {
						mPanelEventCallback.onMoveUp(true, false);

						if (!isNotChanged) {
							mPanelEventCallback.onPanelOpened(
									PanelGestureYDetector.this);
						}

					} else if (getY() == mBottomY && mPanelEventCallback != null) {
						// 關閉
						mPanelEventCallback.onMoveDown(true, true);

						if (!isNotChanged) {
							mPanelEventCallback.onPanelClosed(
									PanelGestureYDetector.this);
						}

					}
					// 中間
					else {
						mPanelEventCallback.onMoveUp(true, true);

						if (!isNotChanged) {
							mPanelEventCallback.onPanelStopPoint(
									PanelGestureYDetector.this,
									moveTimes);
						}

						offSetHandleHeight = HANDLE_HEIGHT;
					}

					setY(getY());
					isAnimationFinish = true;

					resetListHeight(mMoveBottomY + offSetHandleHeight);
				}

				@Override
				public void onAnimationRepeat(Animator arg0) {

				}

				@Override
				public void onAnimationStart(Animator arg0) {
					isAnimationFinish = false;

					// The panel area is sized to mBottomY for the whole animation; onAnimationEnd
					// sets its final height.
					resetListHeight(mBottomY);
				}

			});

			va.start();
		}
	}

	/**
	 * 處理面板的觸碰事件
	 */
	public OnTouchListener handlerTouchEvent = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (mPanelEventCallback != null) {
					mPanelEventCallback.onTitleTouch(true);
				}

				// Only the first view to receive ACTION_DOWN is kept, which lets onSingleTapUp
				// tell a tap on the bar area from taps elsewhere.
				if (myTouchView == null) {
					myTouchView = v;
				}

				// While an animation runs, the touch is refused and is not passed on to the
				// detector.
				if (!isAnimationFinish) {
					myTouchView = null;
					return false;
				}

				mTouchDownPoint = PanelGestureYDetector.this.getY();
			}

			if (event.getAction() == MotionEvent.ACTION_UP
					&& mIsScrolling) {

				if (!isAnimationFinish) {
					return false;
				}

				isSingleTapUp = false;
				isNotChanged = false;

				// Positive when the panel moved up; e.g. down at Y 750 and release at Y 600 give
				// 150.
				double distance = Math.abs(mTouchDownPoint) - getY();

				if (distance == 0) {
					sLog.v("", "distance == 0 無法再移動!!");
				} else if (isDistanceOver(distance)) {
					sLog.v("", "It's changed location!!");
				} else if ((-HANDLE_HEIGHT < distance) && (distance < HANDLE_HEIGHT)) {
					// A drag too short to change stops snaps back: an upward one (distance > 0)
					// moves down and a downward one moves up, and isNotChanged makes
					// getBottomMargin keep the current index.
					isNotChanged = true;

					if (distance > 0) {
						move(false);
					} else {
						move(true);
					}
				}

				// This block runs only for releases that followed an onScroll; resetting here
				// makes the next drag start from zero.
				mScrollY = 0;
				mIsScrolling = false;
				myTouchView = null;
			}

			// 透過系统接管OnTouch
			return mGestureDetector.onTouchEvent(event);
		}
	};

	/**
	 * Interface
	 * Panel 事件
	 */
	public interface PanelEventCallback {
		/** 當 Panel 完全開啟時 */
		public void onPanelOpened(View panel);
		/** 當 Panel 關閉關閉時 */
		public void onPanelClosed(View panel);
		/** 當 Panel 停駐在停留點時 */
		public void onPanelStopPoint(View panel, int point);
		/** 當 Panel 上滑 */
		public void onMoveUp(boolean isAnimated, boolean isFinished);
		/** 當 Panel 下滑 */
		public void onMoveDown(boolean isAnimated, boolean isFinished);
		/** Bar 被點擊 */
		public void onBarTouch();
		
		/** Panel position callback,  */
		public void onPanelSilde(float offSetY);
		/** Panel Title onTouch to scroll */
		public void onTitleTouch(boolean isTouchTitle);

	}

	// Handle Methods
	@Override
	public boolean onDown(MotionEvent e) {
		//non used method
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		if (!isAnimationFinish)
			return false;

		// A fling faster than FLING_MIN_VELOCITY_Y pixels per second opens the panel fully when
		// the finger moved up and sends it to the bottom stop when it moved down.
		if (Math.abs(velocityY) > FLING_MIN_VELOCITY_Y) {
			if ((e1.getY() - e2.getY()) > 0) {
				moveToTop();
				return true;
				//user fling upper
			} else if ((e1.getY() - e2.getY()) < 0) {
				moveToBottom();
				return true;
				//user fling bottom
			}
		}

		return false;
	}
	float FLING_MIN_VELOCITY_Y = 3000;

	@Override
	public void onLongPress(MotionEvent e) {
		//non used method
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		if (!isAnimationFinish)
			return false;

		// The first scroll of a drag sizes the panel area to mBottomY and sets the flag that makes
		// ACTION_UP run the stop logic.
		if (!mIsScrolling) {
			resetListHeight(mBottomY);
			mIsScrolling = true;
		}

		mScrollY += distanceY;

		float myLocationY = this.getY();

		// Upward drags clamp at Y 0 and downward drags at mBottomY; the callbacks report these as
		// unanimated moves.
		if (myLocationY > 0 && mScrollY > 0) {
			// 上滑
			// 移動到最頂端
			myLocationY = Math.max(myLocationY - (int) mScrollY, 0);
			setY(myLocationY);

			if (myLocationY < mBottomY) {
				mPanelEventCallback.onMoveUp(false, false);
			}

		} else if (myLocationY < mBottomY && mScrollY < 0) {
			// 下滑

			// 不能超過最底邊
			myLocationY = Math.min(myLocationY - (int) mScrollY, mBottomY);
			setY(myLocationY);

			if (myLocationY >= mBottomY) {
				setY(mBottomY);
				mPanelEventCallback.onMoveDown(false, false);
			}

		}
		
		countSlideOffSetY(this.getY());

		return false;
	}
	
	private void countSlideOffSetY(float getY) {
		// Fraction of travel opened, 0 at the resting Y and 1 at the top; e.g. mBottomY 750 and Y
		// 300 give 0.6.
		float offSetY = (mBottomY - getY) / mBottomY;
		mPanelEventCallback.onPanelSilde(offSetY);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		//non used method
	}

	public void resetListHeight(int newHeight) {
		// Changes only the panel area's height, then asks this view to lay out again.
		LayoutParams lp = (LayoutParams) mPanelContainer.getLayoutParams();
		lp.height = newHeight;
		requestLayout();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Tap Bar
		if (isAnimationFinish) {
			isNotChanged = false;

			isSingleTapUp = true;

			// A bar tap reports onBarTouch and moves only when the panel is at the last index; a
			// tap elsewhere advances through the tap branch of getBottomMargin, and at the last
			// index any tap goes to the bottom.
			boolean isBarTouch = false;
			if (myTouchView != null) {
				if (myTouchView == mBarContainer)
					isBarTouch = true;
				myTouchView = null;
			}

			if (moveTimes == 0) {
				// 停駐在頭頂上

				if (!isBarTouch)
					move(true);

			} else if (moveTimes == stopPoint.length - 1) {
				// 停駐在底頂上

				moveToBottom();
			} else {
				if (!isBarTouch)
					move(true);
			}

			if (isBarTouch)
				mPanelEventCallback.onBarTouch();

		}

		return false;
	}
}
