/*
 * Shows the members of one group as a checkable list and lets the user choose which of them to
 * share with, limited by the contacts manager's vacancy. The service callback built in
 * onCreateView and registered in onResume delivers the service; onReady then reads the group sid
 * from the arguments and calls setData. setData loads the group, builds the rows, seeds the
 * selection from the manager's temp selections and sorts the rows by display name. originalAry
 * keeps the members selected on entry and editedAry the working selection; row taps, the
 * select-all box and the send button act on editedAry. apply merges both maps back into the temp
 * selections and returns to the contact list.
 */
package tw.com.valnevel.apps.ewhere.groupshare;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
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
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.ActivityOnKeyDownCallback;
import tw.com.valnevel.apps.ewhere.FragmentBase;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.TrackedFragment;
import tw.com.valnevel.apps.ewhere.contactsmanager.ContactsManager;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;

public class GroupDetailFragment extends TrackedFragment implements FragmentBase<SharePlaceFragmentActivity>,
                ActivityOnKeyDownCallback
{
        protected static EZLog mLog = EZLog.newInstance(true);
        private ImageView mImageView_backButton;
        private TextView mTextView_topBarGroupName;
        private TextView mTextView_topBarGroupCountNumber;
        private CheckBox mCheckBox_topBarSelectAll;
        private ListView mListView_list;
        private LinearLayout mLinarLayout_buttonSend;
        private ImageView mImageButton_send;
        private TextView mTextView_send;
        private View mView;
        private Activity mActivity;
        private EWhereService mEWhereService;
        private UICallback mUICallback = null;
        private ProgressDialog mProgressDialog;
        /**
         * Members that were already in the manager's temp selection when the list was built, keyed
         * by user sid. Taps never change it, so it is the baseline for vacancy counting and for
         * the merge.
         */
        private LongSparseArray<ContactJSONObject> originalAry = new LongSparseArray();
        /**
         * Working selection keyed by user sid. Its size drives the send label count, and comparing
         * it with the row count drives the select-all box.
         */
        private LongSparseArray<ContactJSONObject> editedAry = new LongSparseArray();
        /**
         * Rows read live by ItemAdapter, in display-name order once refreshUI has run.
         */
        private ArrayList<ContactJSONObject> mContacts = new ArrayList();
        private DisplayNameSortComparator mDisplayNameSortComparator = new DisplayNameSortComparator();
        private ItemAdapter mItemAdapter;
        private ContactJSONObject group;
        private ContactsManager mContactsManager;
        /**
         * Set from the "user_id" argument in onReady; it stays 0 when that argument is missing.
         */
        private long groupSid = 0L;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                mLog.d("onCreate()");

                this.mActivity = getMyParent();
                this.mContactsManager = getMyParent().getContactsManager();

                // The dialog's back key finishes through mUICallback, which onCreateView assigns.
                this.mProgressDialog = new ProgressDialog(getActivity())
                {
                        public boolean onKeyDown(int keyCode, KeyEvent event)
                        {
                                boolean result = false;

                                // Keycode 4 is the Android back key.
                                if (keyCode == 4)
                                {
                                        GroupDetailFragment.this.mUICallback.finish();

                                        result = true;
                                }
                                return result;
                        }
                };
                this.mProgressDialog.setTimeOut(3L, null);
        }

        /**
         * Registers this fragment as the activity's key handler and builds the callback that
         * onResume later hands to the service.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
                this.mView = inflater.inflate(R.layout.choose_from_group, container, false);

                initView(this.mView);
                getMyParent().setActivityOnKeyDownCallback(this);
                this.mUICallback = createUICallback();

                return this.mView;
        }

        /**
         * Data loading starts only here: onReady stores the service, reads the group sid and calls
         * setData, so the list stays empty until the service reports ready.
         */
        private UICallback createUICallback()
        {
                UICallback callback = new UICallback()
                {
                        public void onReady(EWhereService service)
                        {
                                GroupDetailFragment.mLog.d("onReady ==>" + service);
                                GroupDetailFragment.this.mEWhereService = service;

                                Bundle bundle = GroupDetailFragment.this.getArguments();
                                // Without the argument, groupSid keeps its current value.
                                if (bundle.containsKey("user_id")) {
                                        GroupDetailFragment.this.groupSid = bundle.getLong("user_id");
                                        GroupDetailFragment.mLog.d("int GroupDetailFragment groupSid=[" + GroupDetailFragment.this.groupSid + "]");
                                }
                                GroupDetailFragment.this.setData(service);
                        }
                };
                callback.setParent(this.mActivity);
                return callback;
        }

        private void initView(View view)
        {
                this.mImageView_backButton = ((ImageView)view.findViewById(R.id.imageView_backButton));

                this.mTextView_topBarGroupName = ((TextView)view.findViewById(R.id.textView_topBarGroupName));
                this.mTextView_topBarGroupName.setText("");

                this.mTextView_topBarGroupCountNumber = ((TextView)view.findViewById(R.id.textView_topBarGroupCountNumber));
                this.mTextView_topBarGroupCountNumber.setText("");

                this.mCheckBox_topBarSelectAll = ((CheckBox)view.findViewById(R.id.checkBox_topBarSelectAll));

                this.mListView_list = ((ListView)view.findViewById(R.id.listView_list));
                this.mLinarLayout_buttonSend = ((LinearLayout)view.findViewById(R.id.linarLayout_buttonSend));
                this.mImageButton_send = ((ImageView)view.findViewById(R.id.imageButton_send));
                this.mTextView_send = ((TextView)view.findViewById(R.id.textView_send));
                // The send label starts with a count of zero until refreshUI imports existing
                // selections.
                this.mTextView_send.setText(String.format(getString(R.string.select_some_contacts), new Object[] { Integer.valueOf(0) }));

                this.mItemAdapter = new ItemAdapter(getMyParent());
                this.mListView_list.setAdapter(this.mItemAdapter);
                // 8 is View.GONE. refreshUI shows the box with 0 (View.VISIBLE) only when the
                // group has members and the import succeeds.
                setSelectAllCheckBoxVisiblity(8);

                this.mImageView_backButton.setOnClickListener(new View.OnClickListener()
                {
                        public void onClick(View v)
                        {
                                GroupDetailFragment.this.back();
                        }
                });
                // Send merges the selection and leaves the screen through apply.
                ViewUtils.setImageViewClickEffect(this.mLinarLayout_buttonSend, this.mImageButton_send, new Runnable()
                {
                        public void run()
                        {
                                GroupDetailFragment.this.apply();
                        }
                });
        }

        /**
         * Sets the title, rebuilds the rows, then attaches the select-all handler, so the handler
         * is only in place once the service has delivered data.
         */
        private void setData(EWhereService service)
        {
                mLog.d("into GroupDetailFragment setData groupSid=>" + this.groupSid);
                this.group = service.getGroupToContactJSONObjectByGroupSid(this.groupSid);
                mLog.d("into GroupDetailFragment setData group=>" + this.group);
                // getDisplayName returns "" rather than null, so a group without a name sets an
                // empty title.
                if (this.group.getDisplayName() != null) {
                        this.mTextView_topBarGroupName.setText(this.group.getDisplayName());
                }
                refreshUI(service);
                // On action up (1), the handler removes all rows if editedAry already covers every
                // row and otherwise adds all of them. It then returns false so the event goes on
                // to the CheckBox. Other actions return true and are consumed.
                this.mCheckBox_topBarSelectAll.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                                boolean result = true;
                                if (event.getAction() == 1) {
                                        if (GroupDetailFragment.this.isSelectedAll()) {
                                                GroupDetailFragment.this.removeAll();
                                        } else {
                                                GroupDetailFragment.this.addAll();
                                        }

                                        if (GroupDetailFragment.this.mItemAdapter != null) {
                                                GroupDetailFragment.this.mItemAdapter.notifyDataSetChanged();
                                        }
                                        result = false;
                                }
                                return result;
                        }
                });
        }

        /**
         * Rebuilds mContacts from the group's member sids, shows the count as "(n)", imports
         * existing selections into both maps and sorts the rows before notifying the adapter.
         * Example: 3 members of which 2 are in the temp selection give "(3)", both maps of size 2,
         * a visible but not checked select-all box and a send count of 2.
         */
        private void refreshUI(EWhereService service)
        {
                if (service == null) {
                        mLog.d("refreshUI(), Service is null.");
                } else {
                        this.mContacts.clear();

                        this.mContacts = getGroupContacts(service, this.groupSid);
                        this.mTextView_topBarGroupCountNumber.setText(String.format("(%s)", new Object[] { Integer.valueOf(this.mContacts.size()) }));
                        // With no members, the select-all box stays hidden and the send count
                        // stays at its previous text.
                        if (this.mContacts.size() > 0) {
                                // The import fails only for a null or empty list or a null
                                // manager. Finding no selected member still counts as success.
                                if (importSelectedContacts(this.mContactsManager, this.mContacts)) {
                                        setSelectAllCheckBoxVisiblity(0);
                                        if (isSelectedAll()) {
                                                setSelectAllCheckType(true);
                                        }
                                        setSelectedCount(this.editedAry.size());
                                }
                        } else {
                                mLog.d("into GroupDetailFragment setData mContacts.size()=" + this.mContacts.size());
                        }

                        // Sorting after the import is harmless because both maps are keyed by sid,
                        // not by position.
                        Collections.sort(this.mContacts, this.mDisplayNameSortComparator);
                        if (this.mItemAdapter != null)
                                this.mItemAdapter.notifyDataSetChanged();
                }
        }

        /**
         * getActivity returns null while the fragment is detached, which is why onResume and
         * onPause check the result.
         */
        public SharePlaceFragmentActivity getMyParent()
        {
                return (SharePlaceFragmentActivity)getActivity();
        }

        public void close()
        {
        }

        /**
         * Registering the callback lets the service call onReady. The fragment also takes back-key
         * handling again after a pause cleared it.
         */
        public void onResume()
        {
                super.onResume();
                EWhereService.setCallback(this.mUICallback);
                if (getMyParent() != null)
                        getMyParent().setActivityOnKeyDownCallback(this);
        }

        public void onStart() {
                super.onStart();
        }

        /**
         * save runs only when both a service and a current user exist. Afterwards the service
         * callback and key handler are cleared.
         */
        public void onPause() {
                super.onPause();
                if ((this.mEWhereService != null) && (this.mEWhereService.getCurrentUser() != null)) {
                        save(this.mEWhereService);
                }
                EWhereService.setCallback(null);
                if (getMyParent() != null)
                        getMyParent().setActivityOnKeyDownCallback(null);
        }

        private void save(EWhereService service)
        {
        }

        /**
         * Turns each member sid in the group's JSON array into a type 1 ContactJSONObject. When
         * the service knows the sid as a contact, the row uses the contact JSON with its display
         * name and reads user name and icon from the nested "user" object. Otherwise the row uses
         * the user JSON, whose "name" serves as display, contact and user name. A JSONException
         * skips only that member, so the result can be shorter than the array.
         */
        private ArrayList<ContactJSONObject> getGroupContacts(EWhereService service, long groupSid)
        {
                ArrayList<ContactJSONObject> groupContacts = new ArrayList();

                if (this.group != null) {
                        JSONArray groupContactSids = this.group.getGroupMember();
                        mLog.d("into GroupDetailFragment getGroupContacts groupContacts=>" + groupContactSids);
                        if ((groupContactSids != null) && (groupContactSids.length() > 0))
                        {
                                for (int i = 0; i < groupContactSids.length(); i++) {
                                        try {
                                                long groupContactSid = groupContactSids.getLong(i);

                                                JSONObject json = service.getContactByUserSid(groupContactSid);
                                                if (json != null) {
                                                        ContactJSONObject contact = new ContactJSONObject(json);
                                                        contact.setContactType(1);
                                                        contact.setDisplayName(service.getContactDisplayName(json));
                                                        contact.setUserSid(json.getLong("user_id"));

                                                        JSONObject userObj = json.getJSONObject("user");

                                                        // The contact's own "name" field wins when present;
                                                        // otherwise the user's name fills the contact name.
                                                        if (contact.isNull("name")) {
                                                                contact.setContactName(userObj.getString("name"));
                                                        } else {
                                                                contact.setContactName(contact.getString("name"));
                                                        }
                                                        contact.setUserName(userObj.getString("name"));
                                                        contact.setImageNumber(userObj.getString("icon"));
                                                        // Email is set only when the contact JSON has it;
                                                        // otherwise it stays null.
                                                        if (json.has("email")) {
                                                                contact.setEMail(json.getString("email"));
                                                        }

                                                        groupContacts.add(contact);
                                                } else {
                                                        JSONObject userObj = service.getUserBySid(groupContactSid);

                                                        ContactJSONObject contact = new ContactJSONObject(userObj);
                                                        contact.setContactType(1);
                                                        contact.setDisplayName(userObj.getString("name"));
                                                        contact.setUserSid(userObj.getLong("sid"));

                                                        contact.setContactName(userObj.getString("name"));
                                                        contact.setUserName(userObj.getString("name"));
                                                        contact.setImageNumber(userObj.getString("icon"));

                                                        groupContacts.add(contact);
                                                }
                                        }
                                        catch (JSONException e) {
                                                mLog.d("into GroupDetailFragment getGroupContacts tryCatch Exception");
                                                e.printStackTrace();
                                        }
                                }
                                return groupContacts;
                        }
                }
                return groupContacts;
        }

        /**
         * Puts every contact whose sid is in the manager's temp selection into both originalAry
         * and editedAry, so the two maps start out equal.
         */
        private boolean importSelectedContacts(ContactsManager contactsManager, ArrayList<ContactJSONObject> contacts)
        {
                boolean result = true;
                if ((contacts != null) && (contacts.size() > 0) && (contactsManager != null)) {
                        for (int i = 0; i < contacts.size(); i++) {
                                ContactJSONObject contact = contacts.get(i);
                                long userSid = contact.getUserSid();
                                mLog.d("into GroupDetailFragment importSelectedContacts contact(" + userSid + ")=[" + contact + "]");
                                if (contactsManager.getTempSelectItems().contain(userSid)) {
                                        mLog.d("into GroupDetailFragment importSelectedContacts true contact(" + userSid + ")=[" + contact + "]");
                                        this.originalAry.put(userSid, contact);
                                        this.editedAry.put(userSid, contact);
                                }
                        }
                } else {
                        result = false;
                }
                return result;
        }

        private void setSelectAllCheckBoxVisiblity(int type) {
                this.mCheckBox_topBarSelectAll.setVisibility(type);
        }

        private void setSelectAllCheckType(boolean type) {
                this.mCheckBox_topBarSelectAll.setChecked(type);
        }

        /**
         * Compares counts only. Every entry in editedAry comes from a row of mContacts, so equal
         * sizes mean every row is selected.
         */
        private boolean isSelectedAll() {
                return this.mContacts.size() == this.editedAry.size();
        }

        /**
         * Subtracts the selections added on this screen (edited minus original) from the manager's
         * vacancy. Example: vacancy 5, 2 selected on entry and 4 now gives 5 - (4 - 2) = 3.
         * Deselecting members that were selected on entry makes the difference negative and raises
         * the result.
         */
        private int getRemainingVacancy() {
                return getMyParent().getContactsManager().getVacancy() - (this.editedAry.size() - this.originalAry.size());
        }

        private void setSelectedCount(int count) {
                this.mTextView_send.setText(String.format(getString(R.string.select_some_contacts), new Object[] { Integer.valueOf(count) }));
        }

        private void addAll() {
                // Adding all is allowed only when the vacancy covers every group member not yet in
                // the temp selection. Example: vacancy 2 with 3 such members gives -1, so a toast
                // shows and nothing changes.
                if (getMyParent().getContactsManager().getVacancy() - getUnAddMemberCount(this.group.getGroupMember()) >= 0) {
                        for (int i = 0; i < this.mContacts.size(); i++) {
                                long userSid = ((ContactJSONObject)this.mContacts.get(i)).getUserSid();
                                // Existing entries are kept, so only missing sids are added.
                                if (this.editedAry.indexOfKey(userSid) < 0) {
                                        this.editedAry.put(userSid, this.mContacts.get(i));
                                }
                        }
                        setSelectedCount(this.editedAry.size());
                        setSelectAllCheckType(true);
                } else {
                        makeText(getMyParent(), getString(R.string.reach_maximum_number_of_contacts_you_can_share));
                }
        }

        /**
         * Also drops members that were selected on entry. apply passes both maps to merge, so that
         * removal is visible to it.
         */
        private void removeAll() {
                this.editedAry.clear();
                setSelectedCount(this.editedAry.size());
                setSelectAllCheckType(false);
        }

        /**
         * merge receives the entry baseline and the edited selection together. Edits reach the
         * temp selection only through this method, not through back.
         */
        private void apply() {
                mLog.d("originalAry  [" + this.originalAry + "] , editedAry  [" + this.editedAry + "]");

                getMyParent().getContactsManager().getTempSelectItems().merge(this.originalAry, this.editedAry);
                back();
        }

        /**
         * Leaves without merging, so changes made on this screen are not applied.
         */
        private void back() {
                getMyParent().changeFragment(ContactListFragment.class);
        }

        /**
         * Binds one recycled row. The name prefers a non-empty contact name over the user name,
         * and the icon loads through Glide with the sample drawable for error, fallback and
         * placeholder. Both touch listeners are set again on every bind so they capture this row's
         * contact rather than the one the recycled view showed before.
         */
        private void refreshItemView(ContactView contactView, ContactJSONObject contact, EWhereService service)
                        throws Exception
        {
                contactView.mListButton.setVisibility(0);

                contactView.mFriendName.setText(contact.getDisplayName());
                // Either branch keeps mSubName hidden (8); only the text of mFriendName differs.
                if ((contact.getContactName() != null) && (!contact.getContactName().equals(JSONObject.NULL)) && (!"".equals(contact.getContactName())))
                {
                        contactView.mFriendName.setVisibility(0);
                        contactView.mSubName.setVisibility(8);
                        contactView.mFriendName.setText(contact.getContactName());
                } else {
                        contactView.mFriendName.setVisibility(0);
                        contactView.mSubName.setVisibility(8);
                        contactView.mFriendName.setText(contact.getUserName());
                }

                // When the fragment is detached there is no context for Glide, so the image is
                // left as it is.
                if (getMyParent() != null) {
                        Glide.with(getMyParent()).load(contact.getImageNumber()).diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .error(R.drawable.image_select_user_image_sample_big)
                                        .fallback(R.drawable.image_select_user_image_sample_big)
                                        .placeholder(R.drawable.image_select_user_image_sample_big).into(contactView.mUserImage);
                }

                // On action up, a selected row is always removed, while adding needs a remaining
                // vacancy above 0. Example: vacancy 1 with one member already added on this screen
                // gives 0, so a toast shows instead. The listener returns false on up and true for
                // other actions.
                contactView.mListButton.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                                boolean result = false;
                                if (event.getAction() == 1) {
                                        long key = contact.getUserSid();

                                        if (GroupDetailFragment.this.editedAry.get(key) != null) {
                                                GroupDetailFragment.this.editedAry.remove(key);
                                                contactView.mListButton.setChecked(false);
                                        }
                                        else if (GroupDetailFragment.this.getRemainingVacancy() > 0) {
                                                GroupDetailFragment.this.editedAry.put(key, contact);
                                                contactView.mListButton.setChecked(true);
                                        } else {
                                                GroupDetailFragment.this.makeText(GroupDetailFragment.this.getMyParent(), GroupDetailFragment.this.getString(R.string.reach_maximum_number_of_contacts_you_can_share));
                                        }
                                        if (GroupDetailFragment.this.isSelectedAll())
                                                GroupDetailFragment.this.setSelectAllCheckType(true);
                                        else {
                                                GroupDetailFragment.this.setSelectAllCheckType(false);
                                        }

                                        GroupDetailFragment.this.setSelectedCount(GroupDetailFragment.this.editedAry.size());
                                } else {
                                        result = true;
                                }
                                return result;
                        }
                });
                // Row taps toggle the same way as the checkbox and then sync the select-all box
                // and the send count.
                contactView.root.setOnTouchListener(new View.OnTouchListener()
                {
                        public boolean onTouch(View v, MotionEvent event) {
                                boolean result = false;
                                if (event.getAction() == 1) {
                                        // Vacancy, less pending selections, is checked only when
                                        // adding. A selected row can always be deselected.
                                        if ((GroupDetailFragment.this.editedAry.get(contact.getUserSid()) != null) || (GroupDetailFragment.this.getRemainingVacancy() > 0)) {
                                                long key = contact.getUserSid();

                                                if (GroupDetailFragment.this.editedAry.get(key) != null) {
                                                        GroupDetailFragment.this.editedAry.remove(key);
                                                        contactView.mListButton.setChecked(false);
                                                } else {
                                                        GroupDetailFragment.this.editedAry.put(key, contact);
                                                        contactView.mListButton.setChecked(true);
                                                }
                                                if (GroupDetailFragment.this.isSelectedAll())
                                                        GroupDetailFragment.this.setSelectAllCheckType(true);
                                                else {
                                                        GroupDetailFragment.this.setSelectAllCheckType(false);
                                                }

                                                GroupDetailFragment.this.setSelectedCount(GroupDetailFragment.this.editedAry.size());
                                        } else {
                                                GroupDetailFragment.this.makeText(GroupDetailFragment.this.getMyParent(), GroupDetailFragment.this.getString(R.string.reach_maximum_number_of_contacts_you_can_share));
                                        }

                                } else {
                                        // Consuming the other actions, including down, lets the
                                        // row receive the rest of the gesture and reach action up.
                                        result = true;
                                }
                                return result;
                        }
                });
                // Set last so a recycled view shows this contact's state, not the previous one.
                if (this.editedAry.get(contact.getUserSid()) != null)
                        contactView.mListButton.setChecked(true);
                else
                        contactView.mListButton.setChecked(false);
        }

        /**
         * The back key (4) returns to the contact list without applying; other keys return false
         * and are left unhandled.
         */
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
                boolean result = false;

                if (keyCode == 4) {
                        back();

                        result = true;
                }
                return result;
        }

        /**
         * Posting to the UI thread lets callers show the toast from any thread. Duration 1 is
         * Toast.LENGTH_LONG.
         */
        private void makeText(Context context, CharSequence text)
        {
                getMyParent().runOnUiThread(new Runnable()
                {
                        public void run() {
                                Toast.makeText(context, text, 1).show();
                        }
                });
        }

        /**
         * Counts the sids in the array that are not yet in the temp selection. An entry that
         * cannot be read as a long is skipped and not counted. Example: members [10, 11, 12] with
         * 11 already selected give 2.
         */
        public int getUnAddMemberCount(JSONArray contacts)
        {
                int realUnAddCount = 0;
                for (int i = 0; i < contacts.length(); i++) {
                        try {
                                long userSid = contacts.getLong(i);
                                if (!getMyParent().getContactsManager().getTempSelectItems().contain(userSid)) {
                                        realUnAddCount++;
                                }
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                }

                mLog.d("into GroupDetailFragment getUnAddMemberCount=[" + realUnAddCount + "]");
                return realUnAddCount;
        }

        /**
         * Holds the views of one row. It is stored as the row's tag, so recycled rows skip the
         * findViewById lookups. mSubName is bound but kept hidden by refreshItemView.
         */
        private class ContactView
        {
                View root;
                TextView mFriendName;
                ImageView mUserImage;
                CheckBox mListButton;
                TextView mSubName;

                public ContactView(View convertView)
                {
                        this.root = convertView;
                        this.mFriendName = ((TextView)convertView.findViewById(R.id.textView_groupMemberName));
                        this.mUserImage = ((ImageView)convertView.findViewById(R.id.imageView_groupMemberImageDefault));
                        this.mListButton = ((CheckBox)convertView.findViewById(R.id.checkBox_groupMemberCheckbox));
                        this.mSubName = ((TextView)convertView.findViewById(R.id.textView_groupMemberEMail));
                }
        }

        /**
         * Reads mContacts live, so any change to the list shows only after notifyDataSetChanged.
         */
        private class ItemAdapter extends BaseAdapter
        {
                LayoutInflater mInflater;

                public ItemAdapter(Context context)
                {
                        this.mInflater = LayoutInflater.from(context);
                }

                public int getCount()
                {
                        return GroupDetailFragment.this.mContacts.size();
                }

                public ContactJSONObject getItem(int position) {
                        return (ContactJSONObject)GroupDetailFragment.this.mContacts.get(position);
                }

                public long getItemId(int position) {
                        // optLong gives 0 when a contact has no "id", so such rows share that id.
                        return ((ContactJSONObject)GroupDetailFragment.this.mContacts.get(position)).optLong("id");
                }

                public View getView(int position, View convertView, ViewGroup parent)
                {
                        ContactJSONObject obj = getItem(position);
                        GroupDetailFragment.ContactView contactView;
                        // A new row is inflated only when no recycled view is offered; otherwise
                        // the ContactView is taken from the tag.
                        if (convertView == null) {
                                convertView = this.mInflater.inflate(R.layout.component_choose_from_group_item, parent, false);
                                contactView = new GroupDetailFragment.ContactView(convertView);
                                convertView.setTag(contactView);
                        } else {
                                contactView = (GroupDetailFragment.ContactView)convertView.getTag();
                        }
                        // A failing bind is printed and the row is still returned, possibly only
                        // partly bound.
                        try {
                                GroupDetailFragment.this.refreshItemView(contactView, obj, GroupDetailFragment.this.mEWhereService);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }

                        return convertView;
                }
        }

        /**
         * Orders rows by display name only. ContactJSONObject.compareTo ranks type first, but
         * every row built here is type 1, so for these rows the two give the same order.
         */
        private class DisplayNameSortComparator
                        implements Comparator<ContactJSONObject>
        {
                private DisplayNameSortComparator()
                {
                }

                public int compare(ContactJSONObject o1, ContactJSONObject o2)
                {
                        // getDisplayName never returns null, so this comparison cannot fail on a
                        // missing name. It is case sensitive, as String.compareTo is.
                        return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
        }
}
