/*
 * Drives a hold-to-record voice dialog. Pressing the record button starts an IlbcManager recording
 * capped at 20 seconds. Dragging the finger out of the content area switches the dialog into a
 * cancel state, and lifting the finger decides between stopping and cancelling. Recorder events
 * are posted through the parent: progress updates the seconds label and sends a message to a
 * Handler that animates the progress bar's layout weight. A stopped recording under one second is
 * reported as too short; longer ones reach the VoiceRecordCallback in milliseconds.
 */
package tw.com.valnevel.apps.ewhere.ui;

import android.animation.ObjectAnimator;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.util.WeightPropertyWrapper;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.ilbcmanager.IlbcManager;
import tw.com.valnevel.util.ilbcmanager.IlbcRecordListener;

public class VoiceRecordView extends BaseComponentView<FindMyCarLocationInfoActivity> {

	private static EZLog sLog = EZLog.newInstance(true);

	private IlbcManager mIlbcManager;
	private VoiceRecordCallback mVoiceRecordCallback;

	private View mRelativeLayoutDialogRecordFunction;
	private TextView mTextViewRecordSeconds;
	private View mLinearLayoutDialogRecordFunctionContent;
	private View mFrameLayoutRecordProcessSection;
	private ImageView mImageViewDialogRecordingProgress;
	private ImageView mImageViewRecordStop;
	private ImageView mImageViewDialogRecordIcon;
	private TextView mTextViewCancelRecord;

	/**
	 * Set while the last ACTION_MOVE was outside the content area. ACTION_UP reads it to decide
	 * whether to cancel, and progress updates read it to keep the seconds label hidden.
	 */
	private boolean isRecordCancel = false;
	private float percent = 0F;
	/**
	 * Last recorder duration the progress handler acted on; a tick with the same duration animates
	 * nothing.
	 */
	private int duration = 0;
	/**
	 * Runs only while the parent reports it is in the foreground, and only when the recorder
	 * reports a new positive duration.
	 */
	private Handler mHandlerRecordProgress = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (mParent.isFrontground()) {
				int currentDuration = mIlbcManager.getCurrentDuration();
				percent = 0;
				// Example: with a maximum of 20 seconds, a duration of 5 gives a weight of 0.25; a
				// duration of 25 would give 1.25 and is capped at 1.
				if (currentDuration != duration && currentDuration > 0) {
					duration = currentDuration;
					percent = (float) duration / mParent.getMaxSeconds();
					if (percent >= 1F)
						percent = 1F;
					// ObjectAnimator sets the "weight" property on the wrapper over 300 ms; the
					// same wrapper is registered for update callbacks.
					WeightPropertyWrapper propertyWrapper = new WeightPropertyWrapper(
							mImageViewDialogRecordingProgress);
					ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
							propertyWrapper, "weight", percent);
					objectAnimator.addUpdateListener(propertyWrapper);
					objectAnimator.setDuration(300);
					objectAnimator.start();
				}
			}
		}
	};

	public void setVoiceRecordCallback(VoiceRecordCallback callback) {
		mVoiceRecordCallback = callback;
	}

	public void setRecordDialogGone() {
		// Stores the component's root view. init looks up every child view inside this field, so
		// this method must run before init.
		mRelativeLayoutDialogRecordFunction = getView();
		mRelativeLayoutDialogRecordFunction.setVisibility(View.INVISIBLE);
	}

	public IlbcManager getIlbcManager() {
		return mIlbcManager;
	}

	public VoiceRecordView(FindMyCarLocationInfoActivity parent) {
		super(parent);
	}

	@Override
	public void init() {
		mIlbcManager = IlbcManager.get(mContext);
		setRecorderListener();

		mLinearLayoutDialogRecordFunctionContent = mRelativeLayoutDialogRecordFunction
				.findViewById(R.id.linearLayout_dialogRecordFunctionContent);
		mImageViewDialogRecordingProgress = (ImageView) mRelativeLayoutDialogRecordFunction
				.findViewById(R.id.imageView_recordProcess);
		mFrameLayoutRecordProcessSection = mRelativeLayoutDialogRecordFunction
				.findViewById(R.id.frameLayout_recordProcessSection);
		// Starts the progress bar at zero weight.
		setPlayingProgressWeight(mImageViewDialogRecordingProgress);

		mImageViewRecordStop = (ImageView) mRelativeLayoutDialogRecordFunction
				.findViewById(R.id.imageView_StartRecordBtn);
		mImageViewDialogRecordIcon = (ImageView) mRelativeLayoutDialogRecordFunction
				.findViewById(R.id.imageView_dialogRecordIcon);
		mTextViewRecordSeconds = (TextView) mRelativeLayoutDialogRecordFunction
				.findViewById(R.id.textView_seconds);
		mTextViewCancelRecord = (TextView) mRelativeLayoutDialogRecordFunction
				.findViewById(R.id.textView_cancelRecord);

		setCallback(new Callback() {
			@Override
			public void onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					gone();
				}
			}
		});
		// Returning true makes the content area consume every touch it receives.
		mLinearLayoutDialogRecordFunctionContent
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
		// Press starts recording, moves toggle the cancel state, and release stops or cancels;
		// every event is consumed.
		mImageViewRecordStop.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					mImageViewRecordStop.setPressed(true);
					startRecord();
					break;
				}
				case MotionEvent.ACTION_UP: {
					mImageViewRecordStop.setPressed(false);
					// Releasing inside the content area finishes the recording. Outside it, the
					// recording is cancelled only if the last move flagged cancel and recording is
					// still running; the flag is cleared either way.
					if (isViewContains(mLinearLayoutDialogRecordFunctionContent,
							(int) event.getRawX(), (int) event.getRawY())) {
						sLog.i("stopRecord");
						mIlbcManager.stopRecord();
					} else {
						sLog.i("cancel rec");
						if (isRecordCancel
								&& mIlbcManager.isRecording()) {
							mIlbcManager.cancelRecord();
							isRecordCancel = false;
							ToolUtils.makeTextToast(mContext, mParent
									.getString(R.string.ewhere_findmycar_record_cancel_toast));
						} else
							isRecordCancel = false;
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// cancel is true when the finger is outside the content area. The labels and
					// icon change only when this differs from the stored state, not on every move.
					boolean cancel = !isViewContains(
							mLinearLayoutDialogRecordFunctionContent,
							(int) event.getRawX(), (int) event.getRawY());
					if (isRecordCancel != cancel) {
						// Stores the new state and branches on it in one step.
						if ((isRecordCancel = cancel)) {
							mTextViewCancelRecord
									.setVisibility(View.VISIBLE);
							mTextViewRecordSeconds.setVisibility(View.GONE);
							mImageViewDialogRecordIcon
									.setBackgroundResource(R.drawable.icon_dialog_middle_record_off);
						} else {
							mTextViewCancelRecord
									.setVisibility(View.GONE);
							mTextViewRecordSeconds.setVisibility(View.VISIBLE);
							mImageViewDialogRecordIcon
									.setBackgroundResource(R.drawable.icon_dialog_middle_record);
						}
					}
				}
				}
				return true;
			}
		});
	}

	private void startRecord() {
		// The cap is reset to 20 seconds on every press, and a press while the recorder is not
		// idle does not restart it.
		mParent.setMaxSeconds(20);
		if (mIlbcManager.isIdle())
			mIlbcManager.startRecord(mParent.getMaxSeconds(),
					TimeUnit.SECONDS);
	}

	public void showRecordView(boolean isShow) {
		// Resets the dialog to its pre-recording look: label at 0, labels and progress section
		// hidden, default icon, bar at zero weight.
		mTextViewRecordSeconds.setText(getRecordSecond(0));
		mTextViewRecordSeconds.setVisibility(View.INVISIBLE);
		mTextViewCancelRecord.setVisibility(View.GONE);
		mFrameLayoutRecordProcessSection.setVisibility(View.INVISIBLE);
		mImageViewDialogRecordIcon
				.setBackgroundResource(R.drawable.icon_dialog_middle_record);
		setPlayingProgressWeight(mImageViewDialogRecordingProgress);
		if (isShow)
			visible();
		else
			gone();
	}

	/**
	 * Example: 5 gives "5 " followed by the localized seconds suffix.
	 */
	private String getRecordSecond(long seconds) {
		String retSecond = seconds + " "
				+ mParent.getString(R.string.ewhere_findmycar_recordvoice_time_sec);
		return retSecond;
	}

	private void setRecorderListener() {
		mIlbcManager
				.setIlbcRecordListener(new IlbcRecordListener() {
					@Override
					public void onStart(final Uri uri) {
						sLog.d("record,onStart, uri[" + uri + "]");
					}

					@Override
					public void onStop(final Uri uri, final long seconds) {
						sLog.d("record,onStop, uri[" + uri + "],seconds["
								+ seconds + "]");
						mParent.post(new Runnable() {
							@Override
							public void run() {
								// seconds is a whole number, so only 0 falls below 1000 ms. For
								// example, 3 becomes 3000, which is passed to onRecordFinish.
								long mileSecond = seconds * 1000;
								if (mileSecond < 1000) {
									ToolUtils.makeTextToast(mContext, mParent
											.getString(R.string.ewhere_findmycar_recordvoice_toastmsg_failed));
									if (isShown())
										gone();
									if (mVoiceRecordCallback != null)
										mVoiceRecordCallback.onTooShortRecord();
								} else {
									if (mVoiceRecordCallback != null)
										mVoiceRecordCallback.onRecordFinish(
												uri, mileSecond);
								}
							}
						});
					}

					@Override
					public void onCancel(final Uri uri) {
						sLog.d("record,onCancel, uri[" + uri + "]");
						mParent.post(new Runnable() {
							@Override
							public void run() {
								// A cancelled recording only hides the dialog; no callback is
								// invoked.
								if (isShown())
									gone();
							}
						});
					}

					@Override
					public void onProgress(final Uri uri, final long seconds) {
						mParent.post(new Runnable() {
							@Override
							public void run() {
								sLog.d("record,onProgress, uri["
										+ String.valueOf(uri) + "],seconds["
										+ seconds + "]");
								// Each progress tick also drives the handler that animates the
								// progress bar.
								mHandlerRecordProgress.sendMessage(Message
										.obtain());
								mTextViewRecordSeconds
										.setText(getRecordSecond(seconds));
								// The seconds label stays hidden while the finger is in the cancel
								// area.
								if (!mTextViewRecordSeconds.isShown()
										&& !isRecordCancel)
									mTextViewRecordSeconds
											.setVisibility(View.VISIBLE);
								if (!mFrameLayoutRecordProcessSection.isShown())
									mFrameLayoutRecordProcessSection
											.setVisibility(View.VISIBLE);
							}
						});
					}
				});
	}

	/**
	 * Collapses the bar to zero weight; the view must carry LinearLayout.LayoutParams, or the cast
	 * fails.
	 */
	private void setPlayingProgressWeight(View view) {
		((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 0;
		view.requestLayout();
	}

	/**
	 * Compares raw screen coordinates with the view's on-screen bounds, edges included. Example: a
	 * 50x40 view at (100, 200) contains (150, 240) but not (151, 240). A null view contains
	 * nothing.
	 */
	private boolean isViewContains(View view, int rx, int ry) {
		boolean contains = false;
		if (view != null) {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			int x = location[0];
			int y = location[1];
			int w = view.getWidth();
			int h = view.getHeight();
			if (rx >= x && rx <= (x + w) && ry >= y && ry <= (y + h)) {
				contains = true;
			}
		}
		return contains;
	}

	/**
	 * Receives finished recordings with their length in milliseconds, or notice that a recording
	 * was too short.
	 */
	public interface VoiceRecordCallback {
		void onRecordFinish(final Uri uri, final long mileSecond);

		void onTooShortRecord();
	}

}
