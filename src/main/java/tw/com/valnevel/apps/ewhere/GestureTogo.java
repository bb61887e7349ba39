/*
 * Builds a vertically draggable panel out of the header, bar and main-content views of the given
 * layout, and passes the panel's gesture events on to the parent fragment. The constructor stores
 * the three views and registers one-shot pre-draw listeners: the header and bar listeners store
 * their measured heights, and the layout listener calls setControlPanel, which sizes a new
 * PanelGestureYDetector from those heights and displayHeight, moves the three views into it and
 * hides it. setControlPanel reads the header and bar heights and displayHeight, so these must
 * already be stored when it runs. Open, close and slide callbacks swap the arrow icon, fade the
 * status strip and drive the parent's mask.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tw.com.valnevel.util.EZLog;

public class GestureTogo implements PanelGestureYDetector.PanelEventCallback{

	protected static EZLog sLog = EZLog.newInstance(true);
	private ExploreFragment mParent;
	private Context mContext;
	private View mView;
	private View mOtherView;
	public PanelGestureYDetector mPanel;
	private LayoutInflater mLayoutInflater;
	/**
	 * Set true by onPanelOpened and false by onPanelClosed.
	 */
	private boolean isExpand = false;
	/**
	 * Set by onTitleTouch and cleared again when onMoveUp fires.
	 */
	private boolean isTitleTouch = false;
	public TogoViewValues mTogoViewValues = new TogoViewValues();

	public enum ViewTypeEnum{
		TOGOTITLE,
		TOGOBAR,
		TOGOMAIN,
	}

	/**
	 * togoBaseHeight is computed once, when this object is built, from header and bar heights that
	 * are still zero then; later height updates do not change it.
	 */
	public class TogoViewValues{
		public int 	displayHeight,
		togoHeaderHeight,
		togoBarHeight,
		togoBaseHeight = togoHeaderHeight + togoBarHeight;

		public View togo_mainContent;
		public View togo_bar;
		public View togo_header;
	}

	/**
	 * The three lookups expect these ids inside view; the layout's own size listener is registered
	 * last.
	 */
	public GestureTogo(Context context,ExploreFragment parent,LayoutInflater layoutInflater,View view){
		this.mContext = context;
		this.mParent = parent;
		this.mView = view;
		this.mLayoutInflater = layoutInflater;
		View togoHeader = mView.findViewById(R.id.relativeLayout_togoHeader);
		View togoBar = mView.findViewById(R.id.relativeLayout_togoBar);
		View togoMainRelativeLayout = mView.findViewById(R.id.relativeLayout_togoMainContent);
		setTogoMain(togoMainRelativeLayout);
		setTogoHeader(togoHeader);
		setTogoBar(togoBar);
		setTogoRelativeLayout(view);
	}

	public void setExtrusionView(View view){
		this.mOtherView = view;
	}

	public boolean isExpand(){
		return isExpand;
	}

	@Override
	public void onPanelClosed(View panel) {
		isExpand = false;
		ImageView arrow = (ImageView)mPanel.findViewById(R.id.imageView_togoHeaderArrow);
		arrow.setImageResource(R.drawable.icon_up_arrow);
		// Alpha is reset to 1 because sliding lowers it.
		mPanel.findViewById(R.id.linearLayout_togoStatus).setAlpha(1);
		mPanel.findViewById(R.id.linearLayout_togoStatus).setVisibility(View.VISIBLE);
	}

	@Override
	public void onPanelOpened(View panel) {
		isExpand = true;
		ImageView arrow = (ImageView)mPanel.findViewById(R.id.imageView_togoHeaderArrow);
		arrow.setImageResource(R.drawable.icon_down_arrow);
		mPanel.findViewById(R.id.linearLayout_togoStatus).setVisibility(View.GONE);
	}

	@Override
	public void onPanelStopPoint(View panel,int movetime) {
	}

	@Override
	public void onMoveDown(boolean isArrowChange,boolean isUp) {
		// Any downward move hides the parent's mask.
		mParent.setTogoMaskVisibility(View.GONE);
	}

	@Override
	public void onMoveUp(boolean isArrowChange,boolean isUp){
		isTitleTouch = false;
	}

	@Override
	public void onPanelSilde(float offsetY) {
		mPanel.findViewById(R.id.linearLayout_togoStatus).setVisibility(View.VISIBLE);
		// The strip fades as the mask shows, e.g. offsetY 0.25 gives strip alpha 0.75 and mask
		// alpha 0.25.
		mPanel.findViewById(R.id.linearLayout_togoStatus).setAlpha(1-offsetY);
		mParent.setTogoMaskAlpha(offsetY);
	}

	@Override
	public void onBarTouch() {
		// Either rotate mode is closed before the map moves to the togo target.
		if(mParent.getRotateStatus().isFindMyCarRotateMode()){
			mParent.closeFindMyCarRotateMode(false,null);
		}
		if(mParent.getRotateStatus().isTogoRotateMode()){
			mParent.closeTogoRotateMode(false,null);
		}
		mParent.moveToTogo();
	}

	@Override
	public void onTitleTouch(boolean isTouch) {
		setTitleTouch(isTouch);
	}

	public boolean getTitleTouch(){
		return isTitleTouch;
	}

	public void setTitleTouch(boolean isTouch){
		this.isTitleTouch = isTouch;
	}

	public void setControlPanel(View view){
		LinearLayout areaView = (LinearLayout)view.findViewById(R.id.linearLayout_addArea);
		// Integer division rounds down to a multiple of 10, e.g. 1925 becomes 1920, and the
		// container gets that plus 5, i.e. 1925.
		int realHeight = mTogoViewValues.displayHeight /10 *10;
		// Only the header plus bar stay visible when collapsed, e.g. 120 + 80 = 200.
		int realMoveHeight = mTogoViewValues.togoHeaderHeight + mTogoViewValues.togoBarHeight;
		View containerView = createContainerView(R.layout.main_panel_container, -1, realHeight +5 , realMoveHeight);
		addContainerToView(containerView, areaView);
		mPanel.setMoveHeight(realMoveHeight);
		// Stop points are the top (0) and the collapsed position, e.g. 1925 - 200 + 5 = 1730.
		mPanel.setStopPoint(0, mTogoViewValues.displayHeight - realMoveHeight +5);
		mPanel.setPanelEventCallback(this);
		// The panel starts hidden; callers show it through setPanelVisibility.
		setPanelVisibility(View.GONE);
	}

	/**
	 * Each call replaces mPanel with a new detector, so the earlier panel is no longer reachable
	 * from here.
	 */
	public View createContainerView(int resource,int width,int height,int moveHeight) {
		LinearLayout mContainer = (LinearLayout) mLayoutInflater.inflate(resource, null);
		mPanel = new PanelGestureYDetector(mContext,width,height,mTogoViewValues.togoBarHeight,moveHeight);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		mContainer.addView(mPanel);
		return mContainer;
	}

	public void addContainerToView(View containerView,LinearLayout view){
		mTogoViewValues.togo_bar.setVisibility(View.VISIBLE);
		mTogoViewValues.togo_mainContent.setVisibility(View.VISIBLE);
		ViewGroup group = (ViewGroup) view;
		// Every existing child of the target area is removed before the container goes in.
		group.removeAllViews();
		mPanel.addTitleView(mTogoViewValues.togo_header);
		mPanel.addBarView(mTogoViewValues.togo_bar);
		mPanel.fillPanelContainer(mTogoViewValues.togo_mainContent);
		view.addView(containerView);
	}

	public PanelGestureYDetector getPanel(){
		return this.mPanel;
	}

	/**
	 * The null check lets this be called before setControlPanel has created the panel.
	 */
	public void setPanelVisibility(int visibility){
		if(mPanel !=null){
			mPanel.setVisibility(visibility);
		}
	}

	/**
	 * Unlike its neighbours this does not check mPanel for null, so it must only be called after
	 * setControlPanel has run.
	 */
	public boolean isPanelShown(){
		return mPanel.isShown();
	}


	public int getPanelVisiblility(){
		if(mPanel !=null){
			return mPanel.getVisibility();
		}else{
			// GONE is reported while no panel exists yet.
			return View.GONE;
		}
	}

	// Reads the measured height once the view is laid out, then stops listening
	private void getViewSize(final View view,final ViewTypeEnum type){
		ViewTreeObserver vto = view.getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removing the listener first means each view's size is read only once; returning
				// true lets the draw go ahead.
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				int height = view.getMeasuredHeight();
				switch(type){
				case TOGOTITLE:
					mTogoViewValues.togoHeaderHeight = height;
					break;
				case TOGOBAR:
					mTogoViewValues.togoBarHeight = height;
					break;
				case TOGOMAIN:
					// The root view is passed on so setControlPanel can find linearLayout_addArea
					// inside it.
					setControlPanel(view);
					break;
				}
				return true;
			}
		});
	}

	public void setTogoMain(View view){
		mTogoViewValues.togo_mainContent = view;
	}

	public void setTogoHeader(View view){
		mTogoViewValues.togo_header = view;
		getViewSize(view,ViewTypeEnum.TOGOTITLE);
	}

	public void setTogoBar(View view){
		mTogoViewValues.togo_bar = view;
		getViewSize(view,ViewTypeEnum.TOGOBAR);
	}

	public void setTogoRelativeLayout(View view){
		getViewSize(view,ViewTypeEnum.TOGOMAIN);
	}


	/**
	 * The display height must be stored before the layout's pre-draw runs setControlPanel.
	 */
	public void recordDisplaySize(DisplayMetrics displayMetrics){
		mTogoViewValues.displayHeight = displayMetrics.heightPixels;
	}


	public void recordDisplaySize(int height){
		mTogoViewValues.displayHeight = height;
	}
}
