/*
 * Lets the user pick places to add to or remove from one user tag, with the "action" extra
 * choosing the mode: "movein" or any other value. The service arrives asynchronously: onResume
 * registers mUICallback, and onReady stores the service and calls setData. setData fills mPlaces
 * from the store, either with places lacking the tag or with places carrying it, and ItemAdapter
 * shows them. Touches on rows and on the two select-all boxes toggle place sids in selectItems and
 * update the count and nav bars. The bottom bar builds a TagIdsWithPlaceSids, sends it on a
 * background thread and, on success, returns to the calling screen.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.TagIdsWithPlaceSids;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.dichotomy.PlaceItem;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

/**
 * 常用清單標籤 MoveIn Place Page class
 *
 */
public class TagApplyPlaceActivity extends TrackedActivity {
    private static EZLog Log = EZLog.newInstance(true);
    private EWhereService mEWhereService;
    private ProgressDialog progress;
    /**
     * Created in onCreate, registered with EWhereService in onResume and cleared in onPause, so
     * onReady can only fire while this screen is resumed.
     */
    private UICallback mUICallback = null;
    private ListView mPlaceListView;
    /**
     * Rows shown by ItemAdapter; setData clears and refills this same list, so the adapter always
     * reads the current contents.
     */
    private ArrayList<JSONObject> mPlaces = new ArrayList<JSONObject>();
    private ItemAdapter mPlaceItemAdapter;
    private RelativeLayout relativeLayoutUnselect;
    private RelativeLayout relativeLayoutSelected;
    private CheckBox mCheckBoxTopBarSelectAllUnSelecte;
    private CheckBox mCheckBoxTopBarSelectAllSelected;
    private LinearLayout linearLayoutPoiListEmpty;
    private TextView textViewCount;
    /**
     * Parsed from the "tag" extra, which carries the id as a string; topBarBackClick passes it
     * back in the same string form.
     */
    private long usertagId;
    /**
     * Compared with "movein" in every branch except the sort in setData, which tests for
     * "moveout".
     */
    private String action;
    /**
     * Last array loaded by setData; getMoveOutIds reads it again, so setData must have run before
     * a move out is sent.
     */
    private JSONArray mPlacesWithUsertagArray;
    /**
     * Sids of checked places; as a set, tapping the same row twice leaves the sid absent, and
     * isSelectedAll compares its size with mPlaces.size().
     */
    private Set<Long> selectItems = new HashSet<Long>();
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.select_poi_to_move_in_tag);
        Bundle extras = getIntent().getExtras();
        // Long.parseLong throws NumberFormatException when "tag" is missing or not a decimal
        // number, and a missing extras bundle throws NullPointerException.
        usertagId = Long.parseLong(extras.getString("tag"));
        action = getIntent().getExtras().getString("action");
        initView();
        initListView();
        // The callback exists after the views and adapter are built, and it is only registered in
        // onResume, so setData always finds them.
        mUICallback = createUICallback();
    }

    private void initView() {
        relativeLayoutUnselect = (RelativeLayout) findViewById(R.id.relativeLayout_navBarUnselect);
        relativeLayoutSelected = (RelativeLayout) findViewById(R.id.relativeLayout_navBarSelected);
        linearLayoutPoiListEmpty = (LinearLayout) findViewById(R.id.linearLayout_poiListEmpty);
        textViewCount = (TextView) findViewById(R.id.textView_navBarSelected);
        mCheckBoxTopBarSelectAllUnSelecte = (CheckBox) findViewById(R.id.checkBox_topBarSelectAll_unselect);
        mCheckBoxTopBarSelectAllSelected = (CheckBox) findViewById(R.id.checkBox_topBarSelectAll_select);
        LinearLayout linarLayoutMoveIn = (LinearLayout) findViewById(R.id.linarLayout_buttonMoveIn);
        LinearLayout linarLayoutMoveOut = (LinearLayout) findViewById(R.id.linarLayout_buttonMoveOut);
        TextView textViewTitle = (TextView) findViewById(R.id.textView_navBarTitle);

        // Any tap on the nav bar runs the same back navigation as the Back key.
        findViewById(R.id.relativeLayout_navBar).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        topBarBackClick();
                    }
                }
        );

        findViewById(R.id.linarLayout_bottomBar).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (action.equals("movein")) {
                            moveIn();
                        } else {
                            movieOut();
                        }

                    }
                }
        );

        // Each nav bar variant has its own select-all box; both use one handler, and
        // setSelectAllCheckType keeps their checked states equal.
        mCheckBoxTopBarSelectAllUnSelecte.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return doSelectAllOperation(v, event);
            }
        });

        mCheckBoxTopBarSelectAllSelected.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return doSelectAllOperation(v, event);
            }
        });

        // The mode fixes the title text and which of the two bottom buttons is visible.
        if (action.equals("movein")) {
            textViewTitle.setText(getString(R.string.select_pois_to_move_in));
            linarLayoutMoveIn.setVisibility(View.VISIBLE);
            linarLayoutMoveOut.setVisibility(View.GONE);
        } else {
            textViewTitle.setText(getString(R.string.select_pois_to_move_out));
            linarLayoutMoveIn.setVisibility(View.GONE);
            linarLayoutMoveOut.setVisibility(View.VISIBLE);
        }

        // Start from an empty selection, so the count reads 0 and the unselected nav bar is shown.
        setSelectedCount(0);
        setTitleBarisSelected(0);

        // setCancelable(false) stops the Back key from dismissing the dialog while a request is
        // running.
        progress = ProgressDialog.createProgressDialog(this, 10L, null);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.loading));
    }

    private void initListView() {
        // A fresh list is created before the adapter, which reads the mPlaces field on every call
        // rather than holding its own copy.
        mPlaces = new ArrayList<JSONObject>();
        mPlaceListView = (ListView) findViewById(R.id.listView_places);
        mPlaceItemAdapter = new ItemAdapter(this);
        mPlaceListView.setAdapter(mPlaceItemAdapter);
    }

    /**
     * Loads places for the current mode from the local store, rebuilds mPlaces, and toggles the
     * empty-list layout. selectItems is not reset here, so sids chosen earlier stay selected after
     * a reload.
     */
    private void setData(final EWhereService service) {
        if (service == null) {
            Log.d("setData(), EWhereService is null.");
        } else {
            EWhereStoreInterface storeInterface = service.getDBStoreManager().getEWhereStore();

            if (action.equals("movein")) {
                // Move in lists places that do not yet carry this tag; move out lists those that
                // do.
                mPlacesWithUsertagArray = storeInterface.getPlaceByExcludeTagSid(usertagId);
            } else {
                mPlacesWithUsertagArray = storeInterface.getPlacesByTagSids(new long[]{usertagId});
            }
            mPlaces.clear();
            if (mPlacesWithUsertagArray.length() > 0) {
                // An entry that getJSONObject rejects is logged and skipped, so mPlaces can be
                // shorter than the array.
                for (int i = 0; i < mPlacesWithUsertagArray.length(); i++) {
                    try {
                        JSONObject place = mPlacesWithUsertagArray.getJSONObject(i);
                        mPlaces.add(place);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (action.equals("moveout")) {
                    // The sort reads the mEWhereService field; onReady sets it to the same service
                    // just before calling setData.
                    Collections.sort(mPlaces, mEWhereService.getSequenceManager().getNewTagPlacesPriorityComparator());
                }
                linearLayoutPoiListEmpty.setVisibility(View.GONE);
            } else {
                linearLayoutPoiListEmpty.setVisibility(View.VISIBLE);
            }

            // Refreshes the list whether the result is empty or not, so old rows disappear when
            // nothing matches.
            if (mPlaceItemAdapter != null) {
                mPlaceItemAdapter.notifyDataSetChanged();
            }
        }
    }

    private UICallback createUICallback() {
        UICallback cb = new UICallback() {
            @Override
            public void onReady(EWhereService service) {
                Log.w("onReady ==>" + service);
                // The field is stored first because setData, the move actions and the adapter read
                // the service from it.
                mEWhereService = service;
                setData(service);
            }
        };
        cb.setParent(this);
        return cb;
    }

    /**
     * With nothing selected it only shows a toast; otherwise it builds the full new membership and
     * sends it as type 1, which selects the move-in success message.
     */
    public void moveIn() {
        int selItems = selectItems.size();
        if (selItems <= 0) {
            ToolUtils.makeTextToast(mContext, "not selected any places!!");
        } else {
            TagIdsWithPlaceSids tagIdsWithPlaceSids = getMoveInIds();
            if (usertagApplyPlace(tagIdsWithPlaceSids, 1)) {
            }
        }
    }

    /**
     * Same flow as moveIn, but it sends the places left after removal, as type 2.
     */
    public void movieOut() {
        int selItems = selectItems.size();
        if (selItems <= 0) {
            ToolUtils.makeTextToast(mContext, "not selected any places!!");
        } else {
            TagIdsWithPlaceSids tagIdsWithPlaceSids = getMoveOutIds();
            if (usertagApplyPlace(tagIdsWithPlaceSids, 2)) {
            }
        }
    }

    /**
     * 取得被加入此清單所有地點的placeids與sortidsequence
     *
     * @return TagIdsWithPlaceSids
     */
    private TagIdsWithPlaceSids getMoveInIds() {
        // Stays null only when the tag has no places and nothing is selected. moveIn calls this
        // only with a non-empty selection, so there it is never null.
        TagIdsWithPlaceSids tagIdsWithPlaceSids = null;
        EWhereStoreInterface storeInterface = mEWhereService.getDBStoreManager().getEWhereStore();
        JSONArray oldPlacesArray = storeInterface.getPlacesByTagSids(new long[]{usertagId});
        int selectedItem = oldPlacesArray.length() + selectItems.size();
        if (selectedItem > 0) {

            ArrayList<Long> placeSidArray = new ArrayList<>();
            ArrayList<PlaceItem> placeItemsOnDichotomy = new ArrayList<>();

            // Position counter: existing places take 0..n-1 in store order and each new place
            // takes the next value. For example, with 3 tagged places and 2 selected, the new ones
            // get 3 and 4.
            int purposeIndex = 0;
            for (int i = 0; i < oldPlacesArray.length(); i++) {
                JSONObject obj = oldPlacesArray.optJSONObject(i);
                Log.d("into Defect 11134 already place JSON = [" + obj.toString() + "]");
                long sid = obj.optLong("sid");
                placeSidArray.add(sid);

                PlaceItem placeItem = new PlaceItem(usertagId, obj);
                placeItem.setPurposeIndex(purposeIndex);

                placeItemsOnDichotomy.add(placeItem);
                purposeIndex++;
            }

            // selectItems is a HashSet, so new places are appended in its iteration order, not in
            // the order they were tapped.
            for (Long aSelectItem : selectItems) {
                long placeId = aSelectItem;
                placeSidArray.add(placeId);
                JSONObject placeObj = storeInterface.getPlaceBySid(placeId);

                Log.d("into Defect 11134 new place 01 JSON = [" + placeObj + "]");
                // With org.json, putting null removes the key, so the new place's JSON carries no
                // "sequence_updated_at" when wrapped.
                if (placeObj.has("sequence_updated_at")) {
                    try {
                        placeObj.put("sequence_updated_at", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Log.d("into Defect 11134 new place 02 JSON = [" + placeObj + "]");

                PlaceItem placeItem = new PlaceItem(usertagId, placeObj);
                placeItem.setPurposeIndex(purposeIndex);

                placeItemsOnDichotomy.add(placeItem);
                // After the item is appended its purpose index is set to 0, and the list is
                // replaced by whatever dichotomyCollisionPlaces returns for the current
                // purposeIndex.
                placeItem.setPurposeIndex(0);
                placeItemsOnDichotomy = mEWhereService.getSequenceManager().dichotomyCollisionPlaces(placeItemsOnDichotomy, purposeIndex);
                purposeIndex++;
            }

            // PlaceItem is added as a SequenceInterface, so the request receives the items in the
            // order left by the last dichotomy call.
            ArrayList<SequenceInterface> sequenceArrayList = new ArrayList<>();
            for (PlaceItem aPlaceItemsOnDichotomy : placeItemsOnDichotomy) {
                sequenceArrayList.add(aPlaceItemsOnDichotomy);
            }

            // placeSidArray lists the existing sids first, then the new ones in set order.
            tagIdsWithPlaceSids = new TagIdsWithPlaceSids(usertagId, placeSidArray, sequenceArrayList);
        }
        return tagIdsWithPlaceSids;
    }


    /**
     * 取得移出後此清單剩餘地點的placeids與sortidsequence
     *
     * @return TagIdsWithPlaceSids
     */
    private TagIdsWithPlaceSids getMoveOutIds() {
        // Reuses the tagged places loaded in setData rather than querying the store again.
        JSONArray oldPlacesArray = mPlacesWithUsertagArray;
        // Count of places that would stay on the tag. For example, 5 tagged and 2 selected leaves
        // 3; when every place is selected it is 0 and empty lists are sent.
        int selectedItem = oldPlacesArray.length() - selectItems.size();
        TagIdsWithPlaceSids tagIdsWithPlaceSids;
        ArrayList<Long> placeSidArray = new ArrayList<>();
        ArrayList<SequenceInterface> sequenceArrayList = new ArrayList<>();
        if (selectedItem <= 0) {
            tagIdsWithPlaceSids = new TagIdsWithPlaceSids(usertagId, placeSidArray, sequenceArrayList);
        } else {

            // Survivors keep the order of the stored array, not the sorted order shown in mPlaces,
            // and their PlaceItems get no purpose index here.
            for (int i = 0; i < oldPlacesArray.length(); i++) {
                JSONObject obj = oldPlacesArray.optJSONObject(i);
                long sid = obj.optLong("sid");
                if (!selectItems.contains(sid)) {
                    placeSidArray.add(sid);

                    PlaceItem placeItem = new PlaceItem(usertagId, obj);
                    sequenceArrayList.add(placeItem);
                }
            }
            tagIdsWithPlaceSids = new TagIdsWithPlaceSids(usertagId, placeSidArray, sequenceArrayList);
        }
        return tagIdsWithPlaceSids;
    }

    /**
     * Null input does nothing. Otherwise the dialog is shown and the service call runs on a new
     * thread; a non-null result shows the toast for the type and leaves the screen. The moveIn and
     * movieOut callers ignore the returned boolean.
     */
    private boolean usertagApplyPlace(final TagIdsWithPlaceSids tagIdsWithPlaceSids, final int type) {
        boolean result = false;
        if (null != tagIdsWithPlaceSids) {
            progress.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONArray resultArray = mEWhereService.usertagApplyPlace(tagIdsWithPlaceSids);
                    // Dismissed before the result is checked, so the dialog also closes when the
                    // call returns null and the screen stays open.
                    progress.dismissProgress();
                    if (null != resultArray) {
                        if (type == 1) {
                            ToolUtils.makeTextToast(mContext, R.string.move_in_success);
                        } else if (type == 2) {
                            ToolUtils.makeTextToast(mContext, R.string.move_out_success);
                        }
                        topBarBackClick();
                    }
                }
            }).start();
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back runs the same navigation as the nav bar, and the event is still passed to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            topBarBackClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        EWhereService.setCallback(mUICallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EWhereService.setCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Binds one recycled row: it sets the texts and reattaches touch listeners that capture this
     * row's sid, then syncs the checkbox with selectItems.
     */
    private void refreshItemView(final ContactView contactView, JSONObject place,
                                 EWhereService talkService) throws Exception {
        Log.d(place);

        final long placeId = place.optLong("sid");
        contactView.mPlaceName.setText(place.optString("name"));
        contactView.mPlaceAddress.setText(place.optString("address"));

        // The toggle happens only on ACTION_UP. The handler returns true for every other event, so
        // it keeps receiving the gesture, and toggles once per touch on release.
        contactView.mListButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean actionUpFlag = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    actionUpFlag = true;
                    if (selectItems.contains(placeId)) {
                        selectItems.remove(placeId);
                        contactView.mListButton.setChecked(false);

                    } else {
                        selectItems.add(placeId);
                        contactView.mListButton.setChecked(true);
                    }
                    Log.d("into TagsToolDeleteActivity mListButton onClick selectItems=>[" + selectItems + "]");

                    // After each toggle the select-all boxes, the count and the nav bar variant
                    // are recomputed from the selection size.
                    if (isSelectedAll()) {
                        setSelectAllCheckType(true);
                    } else {
                        setSelectAllCheckType(false);
                    }
                    setSelectedCount(selectItems.size());
                    setTitleBarisSelected(selectItems.size());
                }
                return !actionUpFlag;
            }
        });
        // The whole row toggles the same way as its checkbox, so a tap anywhere on it selects the
        // place.
        contactView.root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean actionUpFlag = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    actionUpFlag = true;
                    if (selectItems.contains(placeId)) {
                        selectItems.remove(placeId);
                        contactView.mListButton.setChecked(false);

                    } else {
                        selectItems.add(placeId);
                        contactView.mListButton.setChecked(true);
                    }
                    if (isSelectedAll()) {
                        setSelectAllCheckType(true);
                    } else {
                        setSelectAllCheckType(false);
                    }
                    setSelectedCount(selectItems.size());
                    setTitleBarisSelected(selectItems.size());
                }
                return !actionUpFlag;
            }
        });
        // Recycled views may still show another row's state, so the check is reset from
        // selectItems on every bind.
        contactView.mListButton.setChecked(selectItems.contains(placeId));
    }

    /**
     * ActionBar back button action
     *
     */
    private void topBarBackClick() {
        // The caller's class name decides the target: PlacesInTagActivity is reopened directly and
        // any other class sends the user to EWhereActivity.
        final String className = getIntent().getStringExtra("caller_class_name");
        try {
            Class<?> cls = Class.forName(className);
            Intent intent;
            if (cls.equals(PlacesInTagActivity.class)) {
                intent = new Intent().setClass(getApplicationContext(), cls);
            } else {
                intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
            }
            Bundle bundle = new Bundle();
            bundle.putString("tag", "" + usertagId);
            intent.putExtras(bundle);
            // Marks this screen as the caller, and FLAG_ACTIVITY_REORDER_TO_FRONT brings an
            // existing instance forward instead of stacking a new one.
            intent.putExtra("caller_class_name", TagApplyPlaceActivity.class.getName());

            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Compares counts only. With no places and nothing selected it is true, so a select-all tap
     * then runs removeAll.
     */
    private boolean isSelectedAll() {
        return mPlaces.size() == selectItems.size();
    }

    public boolean isChecked(long sid) {
        return selectItems.contains(sid);
    }

    /**
     * Adds each shown sid not already present; sids chosen earlier but no longer listed are kept.
     */
    private void addAll() {
        for (int i = 0; i < mPlaces.size(); i++) {
            long sid = mPlaces.get(i).optLong("sid");
            if (!isChecked(sid)) {
                selectItems.add(sid);
            }
        }
        setSelectedCount(selectItems.size());
        setTitleBarisSelected(selectItems.size());
        setSelectAllCheckType(true);
    }

    private void removeAll() {
        selectItems.clear();
        setSelectedCount(selectItems.size());
        setTitleBarisSelected(selectItems.size());
        setSelectAllCheckType(false);
    }

    /**
     * selected_title_places is a format string that takes the count.
     */
    private void setSelectedCount(int selected) {
        String title = getString(R.string.selected_title_places);
        String fullTitle = String.format(title, selected);
        textViewCount.setText(fullTitle);
    }

    /**
     * On release it clears the selection if everything is selected and selects all otherwise, then
     * refreshes the list so visible checkboxes rebind. Like the row handler, it returns true for
     * every event except ACTION_UP.
     */
    private boolean doSelectAllOperation(View v, MotionEvent event) {
        boolean actionUpFlag = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            actionUpFlag = true;
            if (isSelectedAll()) {
                removeAll();
            } else {
                addAll();
            }
            if (mPlaceItemAdapter != null) {
                mPlaceItemAdapter.notifyDataSetChanged();
            }
        }
        return !actionUpFlag;
    }

    private void setSelectAllCheckType(boolean flag) {
        mCheckBoxTopBarSelectAllSelected.setChecked(flag);
        mCheckBoxTopBarSelectAllUnSelecte.setChecked(flag);
    }

    /**
     * The argument is used as a count: 0 shows the unselected bar and any other value shows the
     * selected bar.
     */
    private void setTitleBarisSelected(int type) {
        if (type == 0) {
            relativeLayoutSelected.setVisibility(View.GONE);
            relativeLayoutUnselect.setVisibility(View.VISIBLE);
        } else {
            relativeLayoutUnselect.setVisibility(View.GONE);
            relativeLayoutSelected.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads mPlaces of the activity directly. Row ids come from the "id" key, while selection uses
     * "sid".
     */
    private class ItemAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        public ItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mPlaces.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return mPlaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mPlaces.get(position).optLong("id");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject model = getItem(position);
            ContactView contactView = null;

            // The holder is created once per inflated view and stored in its tag, so recycled
            // views skip the findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.places_list_item, parent, false);

                contactView = new ContactView(convertView);

                convertView.setTag(contactView);
            } else {
                contactView = (ContactView) convertView.getTag();
            }

            try {
                refreshItemView(contactView, model, mEWhereService);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * 地點列表--地點資料
     *
     */
    private class ContactView {
        View root;
        TextView mPlaceName;
        TextView mPlaceAddress;
        CheckBox mListButton;
        ImageView mListArrow;
        ImageView mImageViewLocationFavoriteImage;
        View mRelativeLayoutLocationFavorite;

        public ContactView(View convertView) {
            root = convertView;
            mPlaceName = (TextView) convertView.findViewById(R.id.textView_locationFavoriteName);
            mPlaceAddress = (TextView) convertView.findViewById(R.id.textView_locationFavoriteAddress);
            mListButton = (CheckBox) convertView.findViewById(R.id.checkBox_locationFavorite);
            mListButton.setVisibility(View.VISIBLE);
            mListArrow = (ImageView) convertView.findViewById(R.id.imageView_ListArrow);
            mListArrow.setVisibility(View.GONE);
            mImageViewLocationFavoriteImage = (ImageView) convertView.findViewById(R.id.imageView_locationFavoriteImage);
            mImageViewLocationFavoriteImage.setVisibility(View.VISIBLE);
            mRelativeLayoutLocationFavorite = convertView.findViewById(R.id.relativeLayout_locationFavorite);
            mRelativeLayoutLocationFavorite.setVisibility(View.GONE);
        }
    }

}
