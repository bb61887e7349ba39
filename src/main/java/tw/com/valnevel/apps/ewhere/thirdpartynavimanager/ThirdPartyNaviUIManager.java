/*
 * Routes a navigation request either straight to a saved default navigation app or through a
 * dialog that lists the available apps. doThirdPartyNaviOperation stores the request in
 * mLocationInfo and asks the service's ThirdPartyNaviManager whether a default app is set. If one
 * is set, navigation opens at once; otherwise the dialog is shown. Tapping a row reads the
 * checkbox to decide whether to save that app as the default, closes the dialog and replays the
 * stored request with the chosen app.
 */
package tw.com.valnevel.apps.ewhere.thirdpartynavimanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.util.ListViewCountsInfo;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.util.EZLog;

public class ThirdPartyNaviUIManager {
    public static EZLog sLog = EZLog.newInstance(true);
    private DragSortListView mListView;
    private DragSortController mDragSortController;
    /**
     * Builds a touch controller with sorting and removal both turned off, so the list uses it only
     * for touch handling. It reads dragStartMode and removeMode, whose field initializers have
     * already run by the time the constructor reaches initListView.
     */
    private DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(false);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;

    }
    public int dragStartMode = DragSortController.ON_DOWN;
    public int removeMode = DragSortController.FLING_REMOVE;
    private NaviAppAdapter mListAdapter;

    private Dialog mDialog;
    private CheckBox mCheckBox;
    private Button mCancelButton;
    private View mFrameLayoutBlocking;
    private View mFrameLayoutCheckbox;
    private EWhereService mService;
    private Activity mActivity;
    public ThirdPartyNaviUIManager(Activity activity, EWhereService service) {
        mActivity = activity;
        this.mService = service;
        // The three steps stay in this order because the event wiring and the list both look up
        // views inside mDialog, which exists only once initDialogView has run.
        initDialogView(activity);
        initDialogViewEvent();
        initListView(activity);
    }
    private EWhereService getService() {
        return mService;
    }
    private ThirdPartyNaviManager getThirdPartyNaviManager() {
        return getService().getThirdPartyNaviManager();
    }
    private void initDialogView(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_select_navi_app);
        // The checkbox decides whether a tapped app is saved as the default, and it is read only
        // when a row is clicked.
        mCheckBox = (CheckBox) mDialog.findViewById(R.id.button_segmentButtonRight);
        mCancelButton = (Button) mDialog.findViewById(R.id.button_dialogCancel);
        mFrameLayoutBlocking = mDialog.findViewById(R.id.frameLayout_blocking);
        mFrameLayoutCheckbox = mDialog.findViewById(R.id.frameLayout_checkbox);

    }
    private void initDialogViewEvent() {
        // A tap anywhere in the checkbox's frame flips the checkbox, so the whole frame acts as
        // the toggle.
        mFrameLayoutCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBox.setChecked(!mCheckBox.isChecked());
            }
        });
        // swallows clicks so they do not reach views behind the overlay
        mFrameLayoutBlocking.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }
    private void showDialog() {
        // The window type is set before show(), because show() is the point where the window is
        // added with that type.
        mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mDialog.show();
    }
    private void dismissDialog() {
        mDialog.dismiss();
    }
    /**
     * Ticks the checkbox on every call before reporting whether the dialog is showing. Whenever
     * the dialog is about to open, or onPause checks it, the save-as-default option therefore
     * starts ticked.
     */
    private boolean isDialogShow() {
        mCheckBox.setChecked(true);
        return mDialog.isShowing();
    }
    public void onResume() {

    }
    public void onDestroy() {

    }
    public void onPause() {
        if(isDialogShow()) {
            dismissDialog();
        }
    }
    /**
     * Holds the most recent request. Row clicks read it at click time, so each new call changes
     * the destination a later tap will navigate to.
     */
    LocationInfo mLocationInfo;
    public void doThirdPartyNaviOperation(String startLocationName, String targetLocationName, String targetLocationAddress, EZLatLng currentLocationLatLng, EZLatLng targetLatLng) {
        mLocationInfo = new LocationInfo(startLocationName, targetLocationName, targetLocationAddress, currentLocationLatLng, targetLatLng);
        if(getThirdPartyNaviManager().isDefaultNaviApp()) {
            getThirdPartyNaviManager().openThirdPartyNavigation(mActivity, startLocationName, targetLocationName, targetLocationAddress, currentLocationLatLng, targetLatLng);
        } else {
            // The dialog is shown only if it is not already open. A second request while it is up
            // just replaces mLocationInfo, and the next tap uses the newer destination.
            if(!isDialogShow())
                showDialog();
        }
    }
    private void initListView(Context context) {
        mListView = (DragSortListView)mDialog.findViewById(R.id.listView_naviApps);
        mDragSortController = buildController(mListView);
        mListView.setFloatViewManager(mDragSortController);
        mListView.setOnTouchListener(mDragSortController);
        mListView.setDragEnabled(false);
        mListView.setDragEnabled(false);
        setListAdapter(context);
    }
    /**
     * With a null context no adapter is set and the list stays empty. The adapter wraps the list
     * returned by getNaviApps(), and getView reads entries straight from it.
     */
    private void setListAdapter(Context context) {
        if(context != null) {
            mListAdapter = new NaviAppAdapter(context, R.layout.navi_list_item, R.id.textView_ContactItemName, getThirdPartyNaviManager().getNaviApps());
            mListView.setAdapter(mListAdapter);
            mListAdapter.notifyDataSetChanged();
        }
    }
    public class NaviAppAdapter extends ArrayAdapter<BaseNaviApp> {
        private LayoutInflater mInflater;
        private ArrayList<BaseNaviApp> mList;
        public ListViewCountsInfo countsInfo = null;
        public NaviAppAdapter(Context context, int resource, int textViewResourceId, ArrayList<BaseNaviApp> list) {
            super(context, resource, textViewResourceId, list);
            mInflater = LayoutInflater.from(context);
            mList = list;

        }
        public ArrayList<BaseNaviApp> getList() {
            return mList;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled. A row is inflated and its holder stored as the tag only when
            // convertView is null; otherwise the holder already in the tag is reused.
            final BaseNaviApp content = mList.get(position);
            PlaceViewHolder contactView;
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.navi_list_item, parent, false);
                contactView = new PlaceViewHolder(convertView);
                convertView.setTag(contactView);
            } else {
                contactView = (PlaceViewHolder) convertView.getTag();
            }

            // A failure while filling the row is printed, and the row is still returned, possibly
            // with a recycled row's old content.
            try {
                refreshItemView(position, contactView, parent, content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private void refreshItemView(final int position, PlaceViewHolder convertView, ViewGroup parent, final BaseNaviApp item) {
            // A null item leaves the row's text, icon and click listener as they were.
            if (item != null) {
                convertView.mAppName.setText(item.getDisplayName());
                convertView.mAppImage.setImageResource(item.getIconResId());
                convertView.mRelativeLayoutRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the checkbox is ticked, this app is saved as the default even when no
                        // request is stored, so later calls to doThirdPartyNaviOperation skip the
                        // dialog.
                        if(mCheckBox.isChecked()) {
                            getThirdPartyNaviManager().setDefaultNaviApp(item);
                        }
                        // Without an activity or a stored request, the dialog stays open and
                        // nothing is launched. Otherwise the dialog closes before the chosen app
                        // starts with the stored names and points.
                        if(mActivity != null && mLocationInfo != null) {
                            dismissDialog();
                            getThirdPartyNaviManager().openThirdPartyNavigation(mActivity, mLocationInfo.mStartLocationName, mLocationInfo.mTargetLocationName, mLocationInfo.mTargetLocationAddress, mLocationInfo.mCurrentLocationLatLng, mLocationInfo.mTargetLatLng, item);
                        }
                    }
                });
            }
        }
        private class PlaceViewHolder {
            View root;
            TextView mAppName;
            ImageView mAppImage;
            CheckBox mOptionListItemSelect;
            View mRelativeLayoutRoot;
            public PlaceViewHolder(View convertView) {
                root = convertView;
                mAppName = (TextView) convertView.findViewById(R.id.textView_ContactItemName);
                mAppImage = (ImageView) convertView.findViewById(R.id.imageView_ContactItemImage);
                mOptionListItemSelect = (CheckBox)convertView.findViewById(R.id.option_listItemSelect);
                // Each row hides its own selection checkbox, because the dialog's single checkbox
                // decides the default.
                mOptionListItemSelect.setVisibility(View.GONE);
                mRelativeLayoutRoot = convertView.findViewById(R.id.relativeLayout_root);
            }
        }
    }
    /**
     * Carries one request's arguments so that a row click can pass them again to
     * openThirdPartyNavigation together with the chosen app.
     */
    public class LocationInfo {
        String mStartLocationName;
        String mTargetLocationName;
        String mTargetLocationAddress;
        EZLatLng mCurrentLocationLatLng;
        EZLatLng mTargetLatLng;
        public LocationInfo(String startLocationName, String targetLocationName, String targetLocationAddress, EZLatLng currentLocationLatLng, EZLatLng targetLatLng) {
            mStartLocationName = startLocationName;
            mTargetLocationName = targetLocationName;
            mTargetLocationAddress = targetLocationAddress;
            mCurrentLocationLatLng = currentLocationLatLng;
            mTargetLatLng = targetLatLng;
        }
        public void clear() {
            mStartLocationName = null;
            mTargetLocationName = null;
            mTargetLocationAddress = null;
            mCurrentLocationLatLng = null;
            mTargetLatLng = null;
        }
    }
}
