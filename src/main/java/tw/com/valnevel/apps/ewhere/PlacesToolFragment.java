/*
 * Shows the places passed in the host intent's "places" extra as a checkable list. The intent
 * action selects share, delete or apply-tag mode, or none of them, and that choice decides which
 * bottom-bar button and top-bar controls appear. Which items are checked is held by
 * PlacesToolListAdapter. Row clicks and select-all touches change that state and then call
 * updateCheckedCount to refresh the labels. The action buttons hand the checked places to
 * SharePlaceFragmentActivity or PlaceApplyTagActivity, or delete them through EWhereService on a
 * background thread. Every way out goes through topBarBackClick or another startActivity call, and
 * each one finishes the host activity.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.adapter.PlacesToolListAdapter;
import tw.com.valnevel.apps.ewhere.groupshare.SharePlaceFragmentActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ToolUtils;

/**
 * getPlacesToolActivity and delete cast the host to PlacesToolActivity, so this fragment only
 * supports deletion inside that activity. The host must forward back-key presses to myOnKeyDown.
 */
public class PlacesToolFragment extends TrackedFragment {
    private static EZLog Log = EZLog.newInstance(true);

    /**
     * Parcelable list exactly as received; the share and apply-tag buttons pass it on unchanged as
     * the "placeslist" extra.
     */
    private ArrayList<JSONParcelable> mList;
    /**
     * JSON objects unwrapped from mList with null entries dropped; this is the adapter's backing
     * list. It is created in onCreate, so it exists even when the intent has no extras.
     */
    private ArrayList<JSONObject> mListData;
    private Activity mActivity;
    private View mView;
    private RelativeLayout mNavBarSelected;
    private RelativeLayout mNavBarUnselected;
    private DragSortListView mDragSortListView;

    private TextView mTextVieCountApplyTag;
    private CheckBox mCheckBoxTopBarSelectAll;
    private CheckBox mCheckBoxTopBarSelectAllApplyTag;

    private PlacesToolListAdapter mListAdapter = null;

    /**
     * These drag settings are read only while onCreateView builds the list (buildController and
     * initDragSortListView), so changing them afterwards has no effect on the current view.
     */
    public int dragStartMode = 0;
    public boolean removeEnabled = false;
    public int removeMode = DragSortController.FLING_REMOVE;
    public boolean sortEnabled = false;
    public boolean dragEnabled = false;

    private DragSortController mDragSortController;

    /**
     * When a mode setter switches one of these on, it clears the other two, so at most one is true
     * after a setter runs.
     */
    boolean isDeleteMode = false;
    boolean isShareMode = false;
    boolean isApplyTagMode = false;

    static {
        Log.setDebug(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here and used by onCreateView, the button runnables and the background delete
        // thread, so the fragment must already be attached when onCreate runs.
        mActivity = getActivity();
        mListData = new ArrayList<JSONObject>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity's intent supplies both the place list and the action that picks the
        // mode.
        Intent intent = mActivity.getIntent();
        EZLog.logDGlobal(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mList = bundle.getParcelableArrayList("places");
            EZLog.dGlobal(mList);
            // Cleared before refilling so that recreating the view does not add the same places
            // twice.
            mListData.clear();
            for (JSONParcelable parcel : mList) {
                JSONObject j = parcel.getJSONObject();
                if (j != null) {
                    mListData.add(j);
                }
            }
        }

        mView = inflater.inflate(R.layout.fragment_places, container, false);
        // The shared fragment_places layout also holds a tag list and a place switch, which this
        // screen hides.
        mView.findViewById(R.id.relativeLayout_listView_tag).setVisibility(View.GONE);
        mView.findViewById(R.id.relativeLayout_place_switch).setVisibility(View.GONE);

        ViewGroup layoutActionBar = (ViewGroup) mView.findViewById(R.id.layout_actionbar);
        // Replaces the default action bar with the back-style one; every later top-bar lookup
        // searches inside this container.
        layoutActionBar.removeAllViews();
        inflater.inflate(R.layout.actionbar_back, layoutActionBar, true);

        mNavBarSelected = (RelativeLayout) layoutActionBar
                .findViewById(R.id.relativeLayout_navBarSelected);
        mNavBarUnselected = (RelativeLayout) layoutActionBar.findViewById(R.id.relativeLayout_back);

        mCheckBoxTopBarSelectAll = (CheckBox) layoutActionBar.findViewById(R.id.checkBox_topBarSelectAll);
        mCheckBoxTopBarSelectAll.setVisibility(View.VISIBLE);
        mCheckBoxTopBarSelectAllApplyTag = (CheckBox) layoutActionBar.findViewById(R.id.checkBox_topBarSelectAll_apply_tag);

        // Must run after mView is inflated and mListData is filled, because it builds the adapter
        // from mListData. The mode setters below call mListAdapter.clearChecked, so the adapter
        // has to exist before they run.
        initDragSortListView();

        // 設定頂端 title
        TextView title = (TextView) layoutActionBar.findViewById(R.id.textView_title);
        title.setText(R.string.favorite);

        layoutActionBar.findViewById(R.id.imageView_back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        topBarBackClick();
                    }
                });

        // A touch listener is used instead of a click listener because doSelectedAllonClickEvent
        // acts on ACTION_UP and sets the checkbox state itself.
        mCheckBoxTopBarSelectAll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return doSelectedAllonClickEvent(v, event);
            }
        });

        // If the action is null or unrecognised, no setter runs and all three mode flags stay
        // false.
        String action = intent.getAction();
        if ("ACTION_SHARE".equals(action)) {
            ((TextView) layoutActionBar.findViewById(R.id.textView_title))
                    .setText(R.string.choice_poi);
            setShareMode(true);
        } else if ("ACTION_DELETE".equals(action)) {
            ((TextView) layoutActionBar.findViewById(R.id.textView_title))
                    .setText(R.string.choice_poi);
            setDeleteMode(true);
        } else if ("ACTION_APPLY_TAG".equals(action)) {
            ((TextView) layoutActionBar.findViewById(R.id.textView_title))
                    .setText(R.string.choice_poi);
            // The count label is looked up only in this branch. updateCheckedCount reads it only
            // when isApplyTagMode is true, and that flag is set only here.
            mTextVieCountApplyTag = (TextView) layoutActionBar
                    .findViewById(R.id.textView_navBarSelected);
            mCheckBoxTopBarSelectAllApplyTag.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return doSelectedAllonClickEvent(v, event);
                }
            });
            mCheckBoxTopBarSelectAllApplyTag.setVisibility(View.VISIBLE);
            // In apply-tag mode, tapping the "selected" bar also leaves the screen, just like the
            // back arrow.
            mNavBarSelected.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    topBarBackClick();
                }
            });

            setApplyTagMode(true);
        }
        // 分享鈕
        ViewUtils.setImageViewClickEffect(mView.findViewById(R.id.linearLayout_buttonShare),
                (ImageView) mView.findViewById(R.id.imageView_share), new Runnable() {
                    @Override
                    public void run() {

                        // Passes the checked items' strings, together with the full list, to the
                        // share screen and then finishes this host. With nothing checked, it only
                        // shows a toast.
                        ArrayList<String> places = mListAdapter.getCheckedItemString();
                        Log.logD("shareBtn count=" + places.size());
                        if (places.size() > 0) {
                            Intent intent = new Intent(mActivity, SharePlaceFragmentActivity.class);
                            intent.putStringArrayListExtra("places", places);
                            intent.putParcelableArrayListExtra("placeslist", mList);
                            intent.putExtra("caller_class_name", PlacesToolActivity.class.getName());
                            startActivity(intent);
                            getActivity().finish();
                        } else {
                            ToolUtils.makeTextToast(mActivity, mActivity.getString(R.string.please_select_a_place_first));
                        }
                    }
                });

        // 刪除鈕
        ViewUtils.setImageViewClickEffect(mView.findViewById(R.id.linearLayout_buttonDelete),
                (ImageView) mView.findViewById(R.id.imageView_deleteButton), new Runnable() {

                    @Override
                    public void run() {
                        // Nothing is deleted here. A non-empty selection only opens the
                        // confirmation dialog, and deletion starts from that dialog's Delete
                        // button.
                        ArrayList<Object> items = mListAdapter.getCheckedItems();
                        if (items.size() > 0) {
                            alertDialogDeletePOI();
                        } else {
                            ToolUtils.makeTextToast(mActivity, mActivity.getString(R.string.please_select_a_place_first));
                        }
                    }
                });

        // 套用標籤
        ViewUtils.setImageViewClickEffect(mView.findViewById(R.id.linearLayout_buttonApplyTag),
                (ImageView) mView.findViewById(R.id.imageView_ApplyTagButton), new Runnable() {

                    @Override
                    public void run() {
                        ArrayList<String> places = mListAdapter.getCheckedItemString();
                        Log.logD("applyBtn count=" + places.size());

                        // Each checked string is parsed as JSON and its "sid" is collected. For
                        // example, {"sid":"a",...} and {"sid":"b",...} give {"place":["a","b"]}.
                        // An entry that fails to parse or has no "sid" is skipped after printing
                        // the stack trace, so the array can be shorter than places.
                        if ((places.size()) > 0) {
                            JSONArray jsonArray = new JSONArray();

                            for (int x = 0; x < places.size(); x++) {
                                try {
                                    JSONObject jsonTemp = new JSONObject(places.get(x));
                                    String sid = jsonTemp.getString("sid");
                                    jsonArray.put(sid);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            JSONObject jsonPlace = new JSONObject();
                            try {
                                jsonPlace.put("place", jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The tag screen receives "type"="multi", the sid wrapper as "place",
                            // the raw checked strings and the full list. The caller recorded here
                            // is EWhereActivity, while the share button records
                            // PlacesToolActivity.
                            Intent intent = new Intent(mActivity, PlaceApplyTagActivity.class);

                            Bundle bundle = new Bundle();
                            bundle.putString("type", "multi");
                            bundle.putParcelable("place", new JSONParcelable(jsonPlace));

                            intent.putExtras(bundle);
                            intent.putStringArrayListExtra("places", places);
                            intent.putParcelableArrayListExtra("placeslist", mList);
                            intent.putExtra("caller_class_name", EWhereActivity.class.getName());
                            startActivity(intent);
                            getActivity().finish();

                        } else {
                            ToolUtils.makeTextToast(mActivity, mActivity.getString(R.string.please_select_a_place_first));
                        }
                    }
                });
        // Runs after the mode is chosen, so the labels and the apply-tag nav bars start out
        // matching an empty selection.
        updateCheckedCount();
        return mView;
    }

    private void initDragSortListView() {
        mDragSortListView = (DragSortListView) mView.findViewById(R.id.dragSortlist);

        // Drag is enabled here and then set again to dragEnabled further down. With the default
        // false, the list ends up non-draggable even though the controller still receives its
        // touches.
        mDragSortListView.setDragEnabled(true);

        mDragSortController = buildController(mDragSortListView);

        mDragSortListView.setFloatViewManager(mDragSortController);
        mDragSortListView.setOnTouchListener(mDragSortController);
        mDragSortListView.setDragEnabled(dragEnabled);

        // Because no drop listener is installed, a completed drag would not reorder mListData.
        DragSortListView.DropListener sDropListener = null;
        mDragSortListView.setDropListener(sDropListener);
        setListAdapter();

    }

    /**
     * Copies the public drag fields onto a new controller; the defaults named below are the
     * library's own and are overridden by those fields.
     */
    private DragSortController buildController(DragSortListView dslv) {
        // defaults are
        // dragStartMode = onDown
        // removeMode = flingRight
        DragSortController controller = new DragSortController(dslv);
        controller.setRemoveEnabled(removeEnabled);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    private void setListAdapter() {

        // mListData is always created in onCreate, so this check passes whenever the fragment went
        // through onCreate first.
        if (mListData != null) {
            mListAdapter = new PlacesToolListAdapter(this, mActivity, R.layout.places_list_item,
                    R.id.textView_locationFavoriteName, mListData);
            mDragSortListView.setAdapter(mListAdapter);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        EZLog.logDGlobal("onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Does nothing when the flag is unchanged. Switching it on clears the selection and the other
     * two modes. The visibility updates are posted to the UI thread, which in delete mode shows
     * only the delete button.
     */
    private void setDeleteMode(boolean isDeleteMode) {
        if (this.isDeleteMode != isDeleteMode) {
            this.isDeleteMode = isDeleteMode;
            if (this.isDeleteMode) {
                mListAdapter.clearChecked();
                isShareMode = false;
                isApplyTagMode = false;
            }
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mView.findViewById(R.id.linearLayout_bottomBar).setVisibility(
                            isDeleteMode ? View.VISIBLE : View.GONE);
                    mView.findViewById(R.id.linearLayout_buttonDelete).setVisibility(
                            isDeleteMode ? View.VISIBLE : View.GONE);
                    mView.findViewById(R.id.linearLayout_buttonShare).setVisibility(
                            isDeleteMode ? View.GONE : View.VISIBLE);
                    mView.findViewById(R.id.linearLayout_buttonApplyTag).setVisibility(
                            isDeleteMode ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Same pattern as setDeleteMode. When turned on, it shows the bar with only the share button.
     * When turned off, it hides the bar and un-hides the delete and apply-tag buttons.
     */
    private void setShareMode(boolean isShareMode) {
        if (this.isShareMode != isShareMode) {
            this.isShareMode = isShareMode;
            if (this.isShareMode) {
                mListAdapter.clearChecked();
                isDeleteMode = false;
                isApplyTagMode = false;
            }

            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mView.findViewById(R.id.linearLayout_bottomBar).setVisibility(
                            isShareMode ? View.VISIBLE : View.GONE);
                    mView.findViewById(R.id.linearLayout_buttonDelete).setVisibility(
                            isShareMode ? View.GONE : View.VISIBLE);
                    mView.findViewById(R.id.linearLayout_buttonShare).setVisibility(
                            isShareMode ? View.VISIBLE : View.GONE);
                    mView.findViewById(R.id.linearLayout_buttonApplyTag).setVisibility(
                            isShareMode ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    /**
     * Same pattern as the other setters, but the bar shows only the apply-tag button while this
     * mode is on.
     */
    private void setApplyTagMode(boolean isApplyTagMode) {
        if (this.isApplyTagMode != isApplyTagMode) {
            this.isApplyTagMode = isApplyTagMode;
            if (this.isApplyTagMode) {
                mListAdapter.clearChecked();
                isDeleteMode = false;
                isShareMode = false;
            }
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mView.findViewById(R.id.linearLayout_bottomBar).setVisibility(
                            isApplyTagMode ? View.VISIBLE : View.GONE);
                    mView.findViewById(R.id.linearLayout_buttonDelete).setVisibility(
                            isApplyTagMode ? View.GONE : View.VISIBLE);
                    mView.findViewById(R.id.linearLayout_buttonShare).setVisibility(
                            isApplyTagMode ? View.GONE : View.VISIBLE);
                    mView.findViewById(R.id.linearLayout_buttonApplyTag).setVisibility(
                            isApplyTagMode ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * toggle flips the position's checked state and returns the new value, which is written
     * straight to that row's checkbox. The select-all boxes are then synced with the adapter, and
     * the apply-tag box is synced only in apply-tag mode.
     */
    public void onPlacesItemClick(View view, int position) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox_locationFavorite);
        checkBox.setChecked(mListAdapter.toggle(position));
        updateCheckedCount();
        mCheckBoxTopBarSelectAll.setChecked(mListAdapter.isSelectedAll());
        if (isApplyTagMode()) {
            mCheckBoxTopBarSelectAllApplyTag.setChecked(mListAdapter.isSelectedAll() ? true : false);
        }
    }

    private void updateCheckedCount() {
        // This log call already queries the adapter, so mListAdapter must be set before any call
        // here.
        Log.d("updateCheckedCount", isDeleteMode, isShareMode, isApplyTagMode, mListAdapter.getCheckedItemId().size());
        // Example: with 3 items checked in delete mode, the delete label becomes delete_n
        // formatted with 3. In apply-tag mode, zero checked shows the back bar, and any other
        // count shows the selected bar with the count. With no mode set, only the log line runs.
        if (isDeleteMode) {
            ((TextView) mView.findViewById(R.id.textView_deleteButtonText)).setText(String.format(
                    getString(R.string.delete_n), mListAdapter.getCheckedItemId().size()));
        } else if (isShareMode) {
            ((TextView) mView.findViewById(R.id.textView_shareButtonText)).setText(String.format(
                    getString(R.string.share_n), mListAdapter.getCheckedItemId().size()));
        } else if (isApplyTagMode) {
            if (mListAdapter.getCheckedItemsSize() <= 0) {
                mNavBarUnselected.setVisibility(View.VISIBLE);
                mNavBarSelected.setVisibility(View.GONE);
            } else {
                mNavBarSelected.setVisibility(View.VISIBLE);
                mNavBarUnselected.setVisibility(View.GONE);
                String txt = getString(R.string.selected_title_places);
                mTextVieCountApplyTag.setText(String.format(txt, mListAdapter.getCheckedItemId().size()));
            }
        }
    }

    /**
     * The id is stored as a string, so createTag(5, "x") gives {"id":"5","name":"x"}. It returns
     * null if either put throws.
     */
    private JSONObject createTag(int id, String name) {
        JSONObject group = null;
        try {

            group = new JSONObject();
            group.put("id", String.valueOf(id));
            group.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
            group = null;
        }
        return group;
    }

    /**
     * The dialog stays open on outside touches. Delete dismisses it and then calls delete, which
     * checks the selection again.
     */
    private void alertDialogDeletePOI() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_poi, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.borderless_dialog);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.button_dialogDelete).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        delete();
                    }
                });
        view.findViewById(R.id.button_dialogCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public PlacesToolActivity getPlacesToolActivity() {
        return (PlacesToolActivity) getActivity();
    }

    public void delete() {

        // Every checked item is cast to JSONObject, so the adapter's checked items must be the
        // same objects it was built from mListData.
        ArrayList<Object> items = mListAdapter.getCheckedItems();
        if (items.size() > 0) {
            EZLog.dGlobal(items);
            ArrayList<JSONObject> places = new ArrayList<JSONObject>();

            for (final Object o : items) {
                JSONObject item = (JSONObject) o;
                EZLog.dGlobal(item);
                places.add(item);
            }

            // deletePlaces runs on a separate thread, between showProgess and dismissProgress. If
            // the host or its service is null, the thread ends with no message. Any exception is
            // caught and printed.
            new Thread() {

                public void run() {

                    try {
                        PlacesToolActivity a = getPlacesToolActivity();
                        if (a != null) {
                            EWhereService s = a.getService();
                            if (s != null) {
                                // 刪除
                                getPlacesToolActivity().showProgess();
                                boolean succeed = s.deletePlaces(places);
                                getPlacesToolActivity().dismissProgress();
                                // 按下返回鍵，重新刷新
                                if (succeed) {
                                    // On success this leaves the screen through the normal back
                                    // path. The result toast is shown whether the deletion
                                    // succeeded or failed.
                                    topBarBackClick();
                                }
                                ToolUtils.makeTextToast(
                                        mActivity,
                                        succeed ? mActivity.getString(R.string.remove_success) : mActivity.getString(R.string.remove_fail));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }.start();
        } else {
            ToolUtils.makeTextToast(mActivity, mActivity.getString(R.string.please_select_a_place_first));
        }

    }

    /**
     * Only the back key is handled; every other key code is ignored.
     */
    public void myOnKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d("onKyeDown back " + this);
            topBarBackClick();
        }
    }

    public void topBarBackClick() {
        // The return screen is chosen from the "caller_class_name" extra, which the share and
        // apply-tag buttons also set when they open their screens.
        String className = mActivity.getIntent().getStringExtra("caller_class_name");

        try {
            Intent intent;
            Class<?> cls = Class.forName(className);
            // Returning to EWhereActivity adds one extra flag and asks for PlacesFragment as its
            // first fragment.
            if (cls.equals(EWhereActivity.class)) {
                intent = new Intent().setClass(mActivity.getApplicationContext(), cls);
                intent.addFlags(0x00020000);
                intent.putExtra("init_fragment", PlacesFragment.class);
            } else if (cls.equals(PlacesInTagActivity.class)) {
                intent = new Intent().setClass(mActivity.getApplicationContext(), cls);
                Bundle extras = new Bundle();
                // The current "tag" extra is passed back. The "" + concatenation turns a missing
                // tag into the text "null" instead of a null extra.
                String usertagId = mActivity.getIntent().getExtras().getString("tag");
                extras.putString("tag", "" + usertagId);
                intent.putExtras(extras);
                intent.putExtra("caller_class_name", PlacesToolActivity.class.getName());
            } else {
                intent = new Intent().setClass(mActivity, EWhereActivity.class);
            }
            // Every branch gets "init_fragment" set to PlacesFragment here, even when the extra
            // was already put above.
            intent.putExtra("init_fragment", PlacesFragment.class);
            startActivity(intent);
            mActivity.finish();
            // Called after finish so the switch back happens with no transition animation. If the
            // class cannot be loaded, the exception is printed and the host stays open.
            mActivity.overridePendingTransition(0, 0);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ACTION_UP changes the selection, flipping between all checked and none checked. It
     * returns false for that event so the view still gets it, and true for every other event,
     * which consumes it. The top-bar boxes, counts and list rows are then refreshed to match.
     */
    private boolean doSelectedAllonClickEvent(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mListAdapter.isSelectedAll()) {
                mListAdapter.removeAll();
                mCheckBoxTopBarSelectAll.setChecked(false);
                if(isApplyTagMode()){
                    mCheckBoxTopBarSelectAllApplyTag.setChecked(false);
                }
            } else {
                mListAdapter.addAll();
                mCheckBoxTopBarSelectAll.setChecked(true);
                if(isApplyTagMode()){
                    mCheckBoxTopBarSelectAllApplyTag.setChecked(true);
                }
            }

            updateCheckedCount();

            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
            return false;
        }
        return true;
    }

	public boolean isShareMode() {
		return isShareMode;
	}

	public boolean isDeleteMode() {
		return isDeleteMode;
	}
	
	/**
	 * Read by onPlacesItemClick and doSelectedAllonClickEvent to decide whether the apply-tag
	 * select-all box must follow the selection.
	 */
	public boolean isApplyTagMode(){
	    return isApplyTagMode;
	}
}
