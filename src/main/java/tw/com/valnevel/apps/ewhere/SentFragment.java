/*
 * Shows the shares the user has sent as a list, loading them in the background once the service
 * reports it is ready and again when a share sync completes. A UICallback built in onCreate is
 * registered with EWhereService in onResume and removed in onPause, so service events reach this
 * fragment only while it is resumed. On each reload an AsyncTask reads shares from the store
 * ordered by creation time, adds a comma-joined "username" field built from each share's
 * receiver_users, and hands the result to a new ShareListAdapter. The header's segmented toggle
 * switches to ReceivedFragment, and its delete button opens ShareRecordDeleteFragment in sent
 * mode.
 */
package tw.com.valnevel.apps.ewhere;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.EllipsizingTextView;
import tw.com.valnevel.apps.ewhere.util.ViewWrapper;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;

public class SentFragment extends TrackedListFragment implements FragmentBase<EWhereActivity> {

    protected static EZLog mLog = EZLog.newInstance(true);
    private ShareListAdapter listAdapter = null;
    private UICallback mUICallback = null;
    /**
     * Set only by the callback's onReady and null until then, so reload does nothing before the
     * service is ready; showRedDot and the adapter's getView read it directly and must therefore
     * only run after onReady.
     */
    private EWhereService mEWhereService = null;
    /**
     * Rows backing the list. Each finished reload replaces it rather than merging into it, and an
     * empty list means nothing is shown yet, which is when the loading bar appears.
     */
    private ArrayList<JSONObject> mAllSentDatas;

    private View mSearchResultLoadingBar;
    private View mSearchResultLoadingIcon;
    private ViewWrapper mSearchResultLoadingView;
    /**
     * The most recent reload task, kept so that starting a new reload can cancel the previous one
     * first.
     */
    private AsyncTask<Void, Void, ArrayList<JSONObject>> mRefreshAllSentDatas;
    View mView;
    /**
     * Raw share array from the last background read. It is written on the worker thread and read
     * in onPostExecute to decide whether to show the no-results panel.
     */
    JSONArray mShares;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d("onCreate()");

        // Starts empty, so the first reload shows the loading bar.
        mAllSentDatas = new ArrayList<>();
        // Built once per fragment instance and registered with the service in onResume.
        mUICallback = createUICallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must exist before initView, which looks up every view through mView.
        mView = inflater.inflate(R.layout.share_record_list, container, false);
        initView();
        return mView;
    }

    /**
     * Posts to the UI thread so it can be called from any thread, and does nothing once the
     * fragment is detached, since getActivity() is null then.
     */
    private void showLoadingBar() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSearchResultLoadingIcon.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            R.anim.animation_togo_waiting));
                    mSearchResultLoadingBar.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Counterpart of showLoadingBar: hides the bar and stops the spinner animation on the UI
     * thread.
     */
    private void dismissLoadingBar() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSearchResultLoadingBar.setVisibility(View.GONE);
                    mSearchResultLoadingIcon.clearAnimation();
                }
            });
        }
    }

    private void initView() {
        mSearchResultLoadingBar = mView.findViewById(R.id.relativeLayout_loadingBar);
        mSearchResultLoadingIcon = mView.findViewById(R.id.imageView_loading);

        // Action bar
        View layoutActionBar = mView.findViewById(R.id.relativeLayout_navBar);
        layoutActionBar.findViewById(R.id.relativeLayout_menu).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getMyParent().openMenu();
            }
        });
        // Replaces the tab content with the delete screen in sent mode. The transaction goes on
        // the back stack so that Back returns here, and any exception from the transaction is only
        // printed.
        layoutActionBar.findViewById(R.id.imageButton_topDeleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = ShareRecordDeleteFragment.newInstance("ACTION_SHARE_RECORD_SENT");
                    ft.replace(R.id.realtabcontent, prev);
                    ft.addToBackStack(null);
                    ft.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The right segment stands for this screen, so it is disabled and shown checked, while the
        // left segment switches to ReceivedFragment.
        mView.findViewById(R.id.toggleButton_segmentButtonRight).setEnabled(false);
        mView.findViewById(R.id.toggleButton_segmentButtonLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyParent().changeFragment(ReceivedFragment.class);
            }
        });

        ((ToggleButton)(mView.findViewById(R.id.toggleButton_segmentButtonLeft))).setChecked(false);
        ((ToggleButton)(mView.findViewById(R.id.toggleButton_segmentButtonRight))).setChecked(true);

    }

    /**
     * Builds the callback through which service events arrive; setParent receives whichever
     * activity is attached when onCreate runs.
     */
    private UICallback createUICallback() {
        UICallback callback = new UICallback() {

            @Override
            public void onReady(EWhereService service) {
                mLog.d("onReady ==>" + service);
                // Stored before showRedDot and reload run, because both read mEWhereService.
                mEWhereService = service;
                // Clears the activity's user-tag filter only when one is set.
                if(!getMyParent().isUsertagEmpty(service))
                    getMyParent().clearUsertagFilter(service);
                showRedDot(true);
                reload();
            }

            @Override
            public void onReceivedPlaceShare(long id) {
                mLog.d("收到使用者分享了景點，顯示紅點");
                showRedDot(true);
                getMyParent().showShareCount();
            }

            // After a share sync finishes, both the indicator and the sent list are refreshed.
            @Override
            public void onCompletedShares() {
                mLog.d("收到同步已分享景點完成，顯示紅點");
                showRedDot(true);
                getMyParent().showShareCount();
                reload();
            }

        };
        callback.setParent(getActivity());
        return callback;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared again in onPause, so service events reach this fragment only while it is
        // resumed.
        EWhereService.setCallback(mUICallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        EWhereService.setCallback(null);

    }

    /**
     * The id comes from ShareListAdapter.getItemId, which returns 0 when a row's id cannot be
     * parsed, so such rows open nothing. Any other id starts SentContentActivity with that id and
     * EWhereActivity as the caller class.
     */
    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        if ( id > 0 ) {
            Intent i = new Intent(getActivity(), SentContentActivity.class );
            i.putExtra("caller_class_name", EWhereActivity.class.getName());

            Bundle b = new Bundle();
            b.putLong("id", id);
            i.putExtras(b);
            startActivity(i);
        }
    }

    @Override
    public EWhereActivity getMyParent() {
        // The cast assumes the host is EWhereActivity, and the method returns null once the
        // fragment is detached.
        return (EWhereActivity)getActivity();
    }

    /**
     * The count is the store's unread count of received shares and is also pushed to the activity.
     * The dot under the menu button is visible only when isShow is true and count > 0; for
     * example, isShow true with count 0 gives GONE.
     */
    public void showRedDot(boolean isShow) {
        int count = mEWhereService.getDBStoreManager().getEWhereStore().getReceivedsUnreadCount();
        getMyParent().setShareCount(count);
        View layoutActionSearchBar = mView.findViewById(R.id.relativeLayout_navBar);
        layoutActionSearchBar = layoutActionSearchBar.findViewById(R.id.relativeLayout_menu);
        int visible = isShow ? (count > 0 ? View.VISIBLE : View.GONE) : View.GONE;
        layoutActionSearchBar.findViewById(R.id.imageView_redIndicator).setVisibility(visible);
    }

    /**
     * Copying the field to a local keeps the null check and the call on the same reference.
     */
    public void reload() {
        EWhereService service = mEWhereService;

        if (service != null && mAllSentDatas != null) {
            doReloadAllSentDatas(service);
        }
    }

    private void doReloadAllSentDatas(final EWhereService service) {
        // Cancelling without interrupting lets a running read finish, but a cancelled AsyncTask
        // delivers to onCancelled instead of onPostExecute, so its result never replaces the list.
        if (mRefreshAllSentDatas != null) mRefreshAllSentDatas.cancel(false);
        // The spinner shows only when nothing is listed yet; refreshes of a populated list happen
        // without it.
        if (mAllSentDatas != null && mAllSentDatas.size() <= 0)
            showLoadingBar();
        mRefreshAllSentDatas = new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
            @Override
            protected ArrayList<JSONObject> doInBackground(Void... params) {
                // A task cancelled before it starts returns null, which onPostExecute treats as no
                // result.
                if (isCancelled()) return null;

                ArrayList<JSONObject> result = new ArrayList<JSONObject>();
                mShares = service.getDBStoreManager().getEWhereStore().getSharesOrderByCreatedAt();
                JSONObject obj;
                // A share whose receiver_users is missing or malformed throws JSONException and is
                // dropped from the result, while the other shares are kept.
                for (int i = 0; i < mShares.length(); i++) {
                    try {
                        obj = mShares.getJSONObject(i);
                        Log.d(getTag(), "obj  >>>> " + obj);
                        JSONArray receiverUserJson = obj.getJSONArray("receiver_users");
                        String username = getUserName(service, receiverUserJson);
                        // Adds the joined names to the share object itself; getView reads them
                        // back under "username".
                        obj.put("username", username);
                        result.add(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<JSONObject> result) {
                super.onPostExecute(result);
                if (isCancelled()) return;

                // The no-results panel follows the raw share count, not the number of rows that
                // parsed.
                if(mShares.length() <= 0 ) {
                    mView.findViewById(R.id.linearLayout_noResults).setVisibility(View.VISIBLE);
                } else {
                    mView.findViewById(R.id.linearLayout_noResults).setVisibility(View.GONE);
                }

                if (result != null) {
                    // Clears the old list and then points the field at the new one. The adapter is
                    // rebuilt around the new list rather than notified of the change.
                    mAllSentDatas.clear();
                    mAllSentDatas = result;
                    dismissLoadingBar();
                    // Skipped when detached, because the adapter needs a Context.
                    if (getActivity() != null) {
                        listAdapter = new ShareListAdapter(getActivity(), mAllSentDatas);
                        setListAdapter(listAdapter);
                    }
                }
            }
        };

        mRefreshAllSentDatas.execute();
    }

    private String getUserName(EWhereService service, JSONArray senderAry) throws JSONException {
        JSONObject obj;
        JSONObject user;
        String retStr = "";

        for (int i = 0; i < senderAry.length(); i++) {
            obj = senderAry.getJSONObject(i);
            user = service.getDBStoreManager().getEleaDriveStore().getUserBySid(obj.optInt("id"));
            if (user != null) {
                String username = service.getDisPlayNameWithUserOrContact(user);
                if(TextUtils.isEmpty(username))
                    username = user.optString("email");
                retStr += username;
            } else {
                retStr += obj.optString("email");
            }
            // A comma goes only between entries, never after the last one.
            if(i < senderAry.length() -1 ) {
                retStr += ",";
            }
        }
        return retStr;
    }

    @Override
    public void close() {
        mLog.d("fragment  close()");
        mAllSentDatas.clear();
    }

    /**
     * Adapter over the share objects, one row per share. It also keeps a per-position checked flag
     * that starts false for every row and is reset on each notifyDataSetChanged.
     */
    public class ShareListAdapter extends BaseAdapter {

        private List<JSONObject> mList;
        LayoutInflater mInflater;
        /**
         * Checked flags keyed by position; a position missing from the map reads as false.
         */
        SparseBooleanArray map = new SparseBooleanArray();

        public ShareListAdapter(Context context, List<JSONObject> data) {
            mInflater = LayoutInflater.from(context);
            mList = data;
            initCheckBox();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Every data change resets all rows to unchecked.
            initCheckBox();
        }

        private void initCheckBox() {
            for (int i = 0, total = getCount(); i < total; i++) {
                map.put(i, false);
            }
        }

        public boolean isChecked(int position) {
            return map.get(position);
        }

        /**
         * Drops all flags and invalidates the data so the list redraws.
         */
        public void clearChecked() {
            map.clear();
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() { return mList.size(); }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Parses the share's "id" as a long whatever its JSON type. For a missing or
            // non-numeric id the exception is printed and 0 is returned, which onListItemClick
            // ignores.
            long sid = 0;
            try {
                sid = Long.parseLong(((JSONObject)mList.get(position)).get("id").toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sid;
        }

        public ArrayList<Object> getCheckedItems() {
            ArrayList<Object> items = new ArrayList<Object>();
            for (int i = 0, total = getCount(); i < total; i++) {
                if (isChecked(i)) {
                    items.add(getItem(i));
                }
            }
            return items;
        }

        /**
         * Maps each checked row back through its id with getPlace and collects the JSON text of
         * each match; rows with no match are skipped.
         */
        public ArrayList<String> getCheckedItemString() {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0, total = getCount(); i < total; i++) {
                if (isChecked(i)) {
                    long id = getItemId(i);
                    JSONObject obj = getPlace(id);
                    if(obj != null)
                        items.add(obj.toString());
                }
            }
            return items;
        }

        public ArrayList<Integer> getCheckedItemId() {
            ArrayList<Integer> items = new ArrayList<Integer>();
            for (int i = 0, total = getCount(); i < total; i++) {
                if (isChecked(i)) {
                    // Narrows each id to int, so ids beyond the int range wrap.
                    Integer id = (int)getItemId(i);
                    items.add(id);
                }
            }
            return items;
        }

        /**
         * Linear search comparing the id's decimal text with each entry's "id" read as a string,
         * so id 42 matches either 42 or "42". Entries without "id" are skipped, the first match
         * wins, and null means no match.
         */
        public JSONObject getPlace(long id) {
            String placeId = String.valueOf(id);
            for(JSONObject object : mList){
                try {
                    if(placeId.equals(object.getString("id")))
                        return object;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Appends each place's "name" followed by a comma. For example, names Park and Zoo build
         * "Park,Zoo," and the method returns "Park,Zoo". An empty array returns "", and entries
         * that throw JSONException are skipped.
         */
        public String getPlaceName(JSONArray places) {
            String placeStr = "";
            JSONObject o;
            for(int i =0; i < places.length(); i ++) {
                try {
                    o = (JSONObject) places.get(i);
                    placeStr += o.optString("name");
                    placeStr += ",";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Drop the trailing separator, if any was added
            int lastComma = placeStr.lastIndexOf(",");
            if (lastComma < 0)
                return placeStr;
            return placeStr.substring(0, lastComma);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // Reuses a recycled row when the list offers one and inflates a new row only when
                // it does not.
                view = mInflater.inflate(R.layout.share_record_list_item, null);
            }
            JSONObject json = mList.get(position);
            // Column names come from the store's share schema, so this relies on the service that
            // onReady sets.
            EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();
            String name;
            long created_at;
            String username;
            try {
                name = json.optString(store.getShareSchema().SUBJECT.getName());
                // A missing or non-array "places" becomes an empty array, so the count and the
                // name fallback still work.
                JSONArray places_json2 = json.optJSONArray("places") != null ? json.getJSONArray("places") : new JSONArray();
                // The stored value is in seconds and is scaled to milliseconds; for example,
                // 1500000000 becomes 1500000000000.
                created_at = json.optLong(store.getShareSchema().CREATED_AT.getName()) * 1000;

                EllipsizingTextView subjectTextView = (EllipsizingTextView) view.findViewById(R.id.textView_shareMessageSubject);
                subjectTextView.setMaxLines(1);
                // An empty subject, or the text "null" that optString returns for a JSON null,
                // falls back to the joined place names.
                if(TextUtils.isEmpty(name) || "null".equals(name))
                    name = getPlaceName(places_json2);
                subjectTextView.setMaxLines(1);
                subjectTextView.setText(name);

                EllipsizingTextView nameTextView = (EllipsizingTextView) view.findViewById(R.id.textView_shareMessageUser);
                nameTextView.setMaxLines(1);
                // Set during reload; getString throws if it is missing, which leaves the rest of
                // this row unfilled.
                username = json.getString("username");
                nameTextView.setText(username);

                FrameLayout countFrameLayout = (FrameLayout) view.findViewById(R.id.frameLayout_shareMessageCount);
                TextView countTextView = (TextView) view.findViewById(R.id.textView_shareMessageCount);
                int count = places_json2.length();
                // The badge shows only for two or more places. INVISIBLE, unlike GONE, keeps the
                // badge's layout space.
                if (count > 1) {
                    countTextView.setText(count+"");
                    countFrameLayout.setVisibility(View.VISIBLE);
                } else {
                    countFrameLayout.setVisibility(View.INVISIBLE);
                }

                TextView timeTextView = (TextView) view.findViewById(R.id.textView_Message);
                if (mEWhereService != null) {
                    timeTextView.setText(mEWhereService.getCreatedDateTime(created_at, "", 0));
                }

                // Sent rows always show the arrow and never show the unread marker.
                view.findViewById(R.id.imageView_ListArrow).setVisibility(View.VISIBLE);
                view.findViewById(R.id.imageView_shareMessageUnread).setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
