/*
 * Manages three tutorial overlays on the explore screen, each shown or hidden by its own setter.
 * Tapping an overlay hides it and reports that tutorial as done to the owning ExploreFragment.
 * setViews must run before any other method, because every other method uses the views it stores.
 * The padding methods move three inner panels up by a given bottom padding and back again.
 */
package tw.com.valnevel.apps.ewhere;

import android.view.View;

import tw.com.valnevel.util.EZLog;

public class ExploreInstructionView {

	private static EZLog sLog = EZLog.newInstance(true);

	// LayoutView
	private View mRelativeLayoutInstructionPageAll;
	private View mRelativeLayoutInstructionPageCarInfo;
	private View mRelativeLayoutInstructionEditCarInfo;
	private View mLinearLayoutCarPoiInstruction;
	private View mRelativeLayoutCarDetailsInstruction;
	private View mRelativeLayoutCarEditInstruction;
	protected View[] mView = new View[1];
	/**
	 * Receives a done-status call each time an overlay is tapped away.
	 */
	private ExploreFragment mExploreFragment;

	public ExploreInstructionView(ExploreFragment exploreFragment) {
		this.mExploreFragment = exploreFragment;
	}

	/**
	 * 設定視圖
	 * 
	 * @param view
	 */
	public void setViews(View... view) {
		// Views must be passed in this order: whole-page overlay, parking-point overlay,
		// edit-parking-point overlay. Fewer than three throws ArrayIndexOutOfBoundsException, and
		// any extra views are ignored.
		int i = 0;
		mRelativeLayoutInstructionPageAll = view[i++];
		mRelativeLayoutInstructionPageCarInfo = view[i++];
		mRelativeLayoutInstructionEditCarInfo = view[i++];
		// Both car panels are looked up inside the whole-page overlay and the edit panel inside
		// the edit overlay. findViewById returns null when an id is absent, and the padding
		// methods would then dereference that null.
		mLinearLayoutCarPoiInstruction = mRelativeLayoutInstructionPageAll.findViewById(R.id.linearLayout_carPoiInstruction);
		mRelativeLayoutCarDetailsInstruction = mRelativeLayoutInstructionPageAll.findViewById(R.id.relativeLayout_carDetailsInstruction);
		mRelativeLayoutCarEditInstruction = mRelativeLayoutInstructionEditCarInfo.findViewById(R.id.relativeLayout_carEditInstruction);

		// 將新手教學頁面隱藏
		mRelativeLayoutInstructionPageAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passing true marks this tutorial as seen on the fragment. The other two overlays
				// follow the same hide-then-report pattern.
				setInstructionAllVisible(false);
				mExploreFragment.setInsturctionAllStatus(true);
			}
		});

		// 停車地點新手教學頁面
		mRelativeLayoutInstructionPageCarInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setParkingPointVisible(false);
				mExploreFragment.setInstructionParkingPointStatus(true);
			}
		});

		// 編輯地點新手教學頁面
		mRelativeLayoutInstructionEditCarInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setEditParkingPointVisible(false);
				mExploreFragment.setInstructionEditParkingPointStatus(true);
			}
		});
	}

	/**
	 * 將新手教學設定為顯示或隱藏
	 * 
	 * @param isShow
	 */
	public void setInstructionAllVisible(boolean isShow) {
		// GONE rather than INVISIBLE, so a hidden overlay takes up no layout space.
		if (isShow) {
			mRelativeLayoutInstructionPageAll.setVisibility(View.VISIBLE);
		} else {
			mRelativeLayoutInstructionPageAll.setVisibility(View.GONE);
		}
	}

	/**
	 * 將停車地點新手教學設定為顯示或隱藏
	 * 
	 * @param isShow
	 */
	public void setParkingPointVisible(boolean isShow) {
		if (isShow) {
			mRelativeLayoutInstructionPageCarInfo.setVisibility(View.VISIBLE);
		} else {
			mRelativeLayoutInstructionPageCarInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * 將編輯地點新手教學設定為顯示或隱藏
	 * 
	 * @param isShow
	 */
	public void setEditParkingPointVisible(boolean isShow) {
		if (isShow) {
			mRelativeLayoutInstructionEditCarInfo.setVisibility(View.VISIBLE);
		} else {
			mRelativeLayoutInstructionEditCarInfo.setVisibility(View.GONE);
		}
	}

	/**
	 * 依「原點回到當前位置」按鍵的高度調整教學頁面的下方間距
	 * 
	 * @param paddingBottom
	 */
	public void adjustMapBtAddTogoHeight(int paddingBottom) {
		// Only the bottom edge gets the value; left, top and right are set to zero, which replaces
		// any padding the layout file gave these panels.
		mLinearLayoutCarPoiInstruction.setPadding(0, 0, 0, paddingBottom);
		mRelativeLayoutCarDetailsInstruction.setPadding(0, 0, 0, paddingBottom);
		mRelativeLayoutCarEditInstruction.setPadding(0, 0, 0, paddingBottom);
	}

	/**
	 * 將教學頁面的下方間距改回預設值
	 */
	public void adjustMapBtReverseTogoHeight() {
		// Zero on every side, matching what adjustMapBtAddTogoHeight leaves on every edge except
		// the bottom.
		mLinearLayoutCarPoiInstruction.setPadding(0, 0, 0, 0);
		mRelativeLayoutCarDetailsInstruction.setPadding(0, 0, 0, 0);
		mRelativeLayoutCarEditInstruction.setPadding(0, 0, 0, 0);
	}
}
