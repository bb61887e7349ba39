/*
 * Shows a pickable list of share targets in three sections (groups, friend accounts and phone
 * contacts) and keeps the user's picks in a temporary selection owned by the host activity's
 * contacts manager. When the service reports ready through a UI callback, setData builds groups
 * and friends on the main thread and shows them, then an AsyncTask rebuilds all three sections in
 * the background and replaces the list. Each build goes through refreshListOrSearch. It either
 * sorts the data into the adapter's list and records where each section starts, or, while a
 * keyword is active, reruns the keyword filter. The adapter picks one of three row layouts by
 * contact type and reads SectionInfo to decide which row carries a section header and what count
 * it shows. Send copies the temporary selection into the manager's selected items, and both send
 * and back then switch to ShareToFragment and release the temporary list.
 */
package tw.com.valnevel.apps.ewhere.groupshare;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import tw.com.valnevel.apps.ewhere.contactsmanager.TempSelectItems;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class ContactListFragment extends TrackedFragment implements FragmentBase<SharePlaceFragmentActivity>, ActivityOnKeyDownCallback
{
	/**
	 * Static, so every instance of this fragment logs through the same logger.
	 */
	protected static EZLog mLog = EZLog.newInstance(true);

	private View mView;

	private ListView mListView;

	private View mNoResults;

	private EditText mEditTextSearchBar;

	private EWhereService mEWhereService;

	private UICallback mUICallback = null;

	/**
	 * The adapter holds this same list instance, so refreshList clears and refills it in place,
	 * and notifyDataSetChanged is enough to redraw without building a new adapter.
	 */
	private ArrayList<ContactJSONObject> mContacts = new ArrayList<>();

	private ItemAdapter mItemAdapter;

	private View mRelativeTopBarSearchContacts;

	private View mRelativeTopBarSelectContacts;

	private View mLinarLayout_buttonSend;

	private TextView mTextView_send;

	private Activity mActivity;

	/**
	 * The load in flight is kept so that the next setData can cancel it before starting another
	 * one.
	 */
	private AsyncTask<Void, Void, ArrayList<ContactJSONObject>> mRefreshContactList;

	private ContactsManager mContactsManager;

	private ContactsSortComparator mContactsSortComparator;

	/**
	 * Captured from the contacts manager in onCreate. Every row reads it for its checkbox state,
	 * row touches and group select-all change it, and its size is the number shown on the send
	 * bar.
	 */
	private TempSelectItems tempSelectItems;

	/**
	 * Holds the index in mContacts where each section begins and the counts shown in the section
	 * headers.
	 */
	private SectionInfo mSectionInfo = new SectionInfo();

	/**
	 * The friend rows from the latest build. It is passed to the service's keyword search as the
	 * pool to filter.
	 */
	private ArrayList<ContactJSONObject> mContactList;

	/**
	 * Stays null until the first background load finishes. Until then the phone search receives
	 * null as its pool.
	 */
	private ArrayList<ContactJSONObject> mPhoneList;

	/**
	 * True while the search keyword is non-empty. It decides whether new data reruns the filter
	 * rather than replacing the list, and whether rows show their second line.
	 */
	private boolean isSearchMode = false;

	/**
	 * Kept so that a repeated setData removes the old watcher before adding a new one. Without
	 * this, each ready notification would stack another watcher and one edit would run the search
	 * several times.
	 */
	private TextWatcher mSearchTextWatcher;

	class SectionInfo
	{
		/**
		 * Each position is the index of the first row of that type in the sorted mContacts. A row
		 * shows its section header only when its own index equals the position for its own type.
		 */
		int	groupPosition;

		int	contactPosition;

		int	phonePosition;

		/**
		 * Sizes are copied from the length of the source array, so an entry that was skipped
		 * because it failed to parse is still counted in the header.
		 */
		int	groupSize;

		int	contactSize;

		int	phoneSize;

		/**
		 * Only the three positions go back to 0. The sizes keep their values.
		 */
		public void reset()
		{
			groupPosition = 0;
			contactPosition = 0;
			phonePosition = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mLog.d("onCreate()");

		// getMyParent casts the host to SharePlaceFragmentActivity, so this fragment must live in
		// that activity. The manager and its temporary selection are captured once here and then
		// used by every row.
		mActivity = getMyParent();
		mContactsManager = getMyParent().getContactsManager();
		tempSelectItems = mContactsManager.getTempSelectItems();
	}

	private void hideKeyboard()
	{
		ToolUtils.hideKeyboardNotAlways(getActivity(), mEditTextSearchBar);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The screen opens with the keyboard hidden. It appears only after the search button is
		// tapped.
		ToolUtils.setSoftInputMode(mActivity, WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mView = inflater.inflate(R.layout.search_contact, container, false);
		initView(mView);
		// Routes hardware key presses to onKeyDown so that the back key leads to back(). onResume
		// registers this again and onPause clears it.
		getMyParent().setActivityOnKeyDownCallback(this);

		// The callback is created here but is handed to the service only in onResume, so setData
		// always finds the views already inflated.
		mUICallback = createUICallback();

		return mView;
	}

	private UICallback createUICallback()
	{
		UICallback callback = new UICallback()
		{
			@Override
			public void onReady(final EWhereService talkService)
			{
				mLog.d("onReady ==>" + talkService);
				mEWhereService = talkService;
				// Every ready notification rebuilds the whole list and reinstalls the text watcher
				// and the send action.
				setData(talkService);
			}
		};
		callback.setParent(mActivity);
		return callback;
	}

	/**
	 * Finds the two top bars, of which only the select bar starts visible, and wires the bar
	 * buttons, the list adapter and the keyboard-hiding listeners.
	 */
	private void initView(View view)
	{
		mRelativeTopBarSelectContacts = view.findViewById(R.id.relativeLayout_topBarSelectContacts);
		mRelativeTopBarSelectContacts.setVisibility(View.VISIBLE);

		mRelativeTopBarSearchContacts = view.findViewById(R.id.relativeLayout_topBarSearchContacts);
		mRelativeTopBarSearchContacts.setVisibility(View.GONE);

		mNoResults = view.findViewById(R.id.scrollView_noResults);
		mNoResults.setVisibility(View.GONE);

		mEditTextSearchBar = (EditText) mRelativeTopBarSearchContacts.findViewById(R.id.editText_searchBar);

		mLinarLayout_buttonSend = view.findViewById(R.id.linarLayout_buttonSend);
		mTextView_send = (TextView) view.findViewById(R.id.textView_send);
		// Shows a count of zero right away. The setSeletedCount call that follows then posts the
		// real selection size to the UI thread.
		mTextView_send.setText(String.format(getString(R.string.select_some_contacts), 0));

		setSeletedCount();

		mRelativeTopBarSearchContacts.findViewById(R.id.imageView_topBarSearchContactsBackButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Leaving search clears the text. Once setData has installed the watcher, that
				// edit reruns the filter with an empty keyword, which brings back the full list
				// including groups.
				mRelativeTopBarSelectContacts.setVisibility(View.VISIBLE);
				mRelativeTopBarSearchContacts.setVisibility(View.GONE);
				isSearchMode = false;
				mEditTextSearchBar.setText("");
				hideKeyboard();
			}
		});
		mRelativeTopBarSelectContacts.findViewById(R.id.imageButton_searchButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mRelativeTopBarSelectContacts.setVisibility(View.GONE);
				mRelativeTopBarSearchContacts.setVisibility(View.VISIBLE);
				// Entering search only swaps the bars and focuses the field. isSearchMode turns
				// true only when a keyword is actually typed.
				ToolUtils.setSoftInput(mActivity, mEditTextSearchBar);
				ToolUtils.showSoftInput(mActivity, mEditTextSearchBar);
			}
		});
		mRelativeTopBarSelectContacts.findViewById(R.id.imageView_topBarSelectContactsBackButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				back();
			}
		});
		ViewUtils.setClickClearTextEvent(mEditTextSearchBar, mRelativeTopBarSearchContacts.findViewById(R.id.imageButton_searchBarCancelButton));

		mListView = (ListView) view.findViewById(R.id.listView_list);
		mItemAdapter = new ItemAdapter(getActivity(), mContacts);
		mListView.setAdapter(mItemAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Any change in scroll state, including the start of a drag, hides the keyboard.
				hideKeyboard();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});

		// hide keyboard
		mNoResults.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				hideKeyboard();
			}
		});
	}

	/**
	 * 把群組塞進listView
	 */
	private void addGroupToList(ArrayList<ContactJSONObject> contacts, ContactJSONObject contact) throws JSONException
	{
		// Marks the entry as type 0. sid and user_ids are required: getLong and getJSONArray throw
		// when they are missing, and every caller catches the exception and drops the entry. A
		// missing name becomes "" through optString.
		contact.setContactType(0);
		contact.setDisplayName(contact.optString("name"));
		contact.setUserSid(contact.getLong("sid"));
		contact.setGroupMember(contact.getJSONArray("user_ids"));

		contacts.add(contact);
	}

	/**
	 * 把聯絡人/個人帳號塞進listView
	 */
	private void addContactsToList(EWhereService service, ArrayList<ContactJSONObject> contacts, ContactJSONObject contact,
		ArrayList<ContactJSONObject> friends) throws JSONException
	{
		// Marks the entry as type 1. The nested user object must carry name, icon and sid, while
		// email is optional. The display name is taken from the service using that user object.
		contact.setContactType(1);
		contact.setDisplayName(service.getDisPlayNameWithUserOrContact(contact.getJSONObject("user")));
		JSONObject userObj = contact.getJSONObject("user");
		// isNull is true both for a missing key and for JSON null, so in either case the contact
		// name falls back to the account's own name.
		if (contact.isNull("name"))
		{
			contact.setContactName(userObj.getString("name"));
		}
		else
		{
			contact.setContactName(contact.getString("name"));
		}
		contact.setUserName(userObj.getString("name"));
		contact.setImageNumber(userObj.getString("icon"));
		contact.setUserSid(userObj.getLong("sid"));
		if (userObj.has("email"))
		{
			contact.setEMail(userObj.getString("email"));
		}
		// The search path passes null here so that search results are not appended to
		// mContactList.
		if (friends != null)
		{
			friends.add(contact);
		}
		contacts.add(contact);
	}

	/**
	 * 把手機聯絡人塞進listView
	 */
	private void addPhoneContactToList(ArrayList<ContactJSONObject> contacts, ContactJSONObject phone, ArrayList<ContactJSONObject> phones) throws JSONException
	{
		// The sid is stored as the negated user_id. For example, user_id 42 is stored as -42, and
		// that is the value the selection checks for this row.
		phone.setUserSid(-phone.getLong("user_id"));
		phone.setImageNumber(phone.getString("image_number"));
		// The display name falls back to the email when the name is null or missing. email itself
		// is required, and if it is absent the entry is dropped.
		if (phone.isNull("name"))
		{
			phone.setDisplayName(phone.getString("email"));
		}
		else
		{
			phone.setDisplayName(phone.getString("name"));
		}
		phone.setEMail(phone.getString("email"));
		phone.setContactType(2);
		if (phones != null)
		{
			phones.add(phone);
		}
		contacts.add(phone);
	}

	private void setData(final EWhereService service)
	{
		// cancel(false) only sets a flag. The old task checks it before starting and on every
		// phone entry, and a cancelled task's result is never delivered to onPostExecute.
		if (mRefreshContactList != null)
		{
			mRefreshContactList.cancel(false);
		}

		// With no service, the previous load is still cancelled, but no watcher, send action or
		// list is set up.
		if (service == null)
		{
			mLog.w("refresh(), talkService == null");
			return;
		}

		/**
		 * EditText 的變動
		 */
		if (mSearchTextWatcher != null)
		{
			mEditTextSearchBar.removeTextChangedListener(mSearchTextWatcher);
		}
		mSearchTextWatcher = new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit reruns the whole filter on the main thread.
				refreshContactUIwithKeyWord(service);
			}
		};
		mEditTextSearchBar.addTextChangedListener(mSearchTextWatcher);

		ViewUtils.setImageViewClickEffect(
			mLinarLayout_buttonSend,
			(ImageView) mLinarLayout_buttonSend.findViewById(R.id.imageButton_send),
			new Runnable()
			{
				@Override
				public void run()
				{
					// The send action does nothing once the fragment has lost its activity. The
					// selection must be copied before back(), because back() releases the
					// temporary list.
					if (tempSelectItems != null && getMyParent() != null)
					{
						hideKeyboard();
						getMyParent().getContactsManager().getSelectedItems().cloneAll(tempSelectItems.get(0, 0));
						back();
					}
				}
			});
		// First pass: groups and friends are built on the main thread so the list fills before the
		// background task adds phone contacts.
		ArrayList<ContactJSONObject> contacts = new ArrayList<ContactJSONObject>();

		// 類別:群組
		JSONArray groups = service.getGroups();
		for (int i = 0; i < groups.length(); i++)
		{
			try
			{
				ContactJSONObject contact = new ContactJSONObject(groups.getJSONObject(i));
				addGroupToList(contacts, contact);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// phoneSize is not touched here, so the phone header keeps any count from an earlier
		// build.
		mSectionInfo.groupSize = groups.length();

		// 類別:個人帳號
		JSONArray eleadriveContacts = service.getEleadriveContactsWithoutOfficalAccount();
		mContactList = new ArrayList<>();
		for (int i = 0; i < eleadriveContacts.length(); i++)
		{
			try
			{
				ContactJSONObject contact = new ContactJSONObject(eleadriveContacts.getJSONObject(i));
				addContactsToList(service, contacts, contact, mContactList);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		mSectionInfo.contactSize = eleadriveContacts.length();

		// On the first run mPhoneList is still null at this point, so a search started now sees no
		// phone pool.
		refreshListOrSearch(service, contacts);

		/**
		 * 手機聯絡人
		 */
		mRefreshContactList = new AsyncTask<Void, Void, ArrayList<ContactJSONObject>>()
		{
			private ArrayList<ContactJSONObject> contactList;

			private ArrayList<ContactJSONObject> phoneList;

			private int groupSize;

			private int contactSize;

			private int phoneSize;

			@Override
			protected ArrayList<ContactJSONObject> doInBackground(Void... params)
			{
				if (isCancelled() == false)
				{
					// Groups and friends are fetched again through fresh service calls, so the
					// returned list holds all three sections by itself.
					ArrayList<ContactJSONObject> contacts = new ArrayList<ContactJSONObject>();

					// 類別:群組
					JSONArray groups = service.getGroups();
					for (int i = 0; i < groups.length(); i++)
					{
						try
						{
							ContactJSONObject contact = new ContactJSONObject(groups.getJSONObject(i));
							addGroupToList(contacts, contact);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					groupSize = groups.length();

					// 類別:個人帳號
					JSONArray eleadriveContacts = service.getEleadriveContactsWithoutOfficalAccount();
					contactList = new ArrayList<>();
					for (int i = 0; i < eleadriveContacts.length(); i++)
					{
						try
						{
							ContactJSONObject contact = new ContactJSONObject(eleadriveContacts.getJSONObject(i));
							addContactsToList(service, contacts, contact, contactList);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					contactSize = eleadriveContacts.length();

					// 類別:手機聯絡人
					JSONArray phoneContacts = service.getPhoneContacts(getActivity(), 0);

					phoneList = new ArrayList<>();
					for (int i = 0; i < phoneContacts.length(); i++)
					{
						// The cancel flag is checked on every phone entry, so a load that has been
						// replaced stops early and returns null.
						if (isCancelled() == true)
						{
							return null;
						}
						try
						{
							ContactJSONObject phoneContact = new ContactJSONObject(phoneContacts.getJSONObject(i));
							addPhoneContactToList(contacts, phoneContact, phoneList);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					phoneSize = phoneContacts.length();

					return contacts;
				}
				return null;
			}

			@Override
			protected void onPostExecute(ArrayList<ContactJSONObject> contacts)
			{
				super.onPostExecute(contacts);
				// A null result, which comes from a cancelled load, leaves the list and section
				// data as they were.
				if (isCancelled() == false)
				{
					if (contacts != null)
					{
						mSectionInfo.groupSize = groupSize;
						mSectionInfo.contactSize = contactSize;
						mSectionInfo.phoneSize = phoneSize;
						mContactList = contactList;
						mPhoneList = phoneList;
						// While a search is active, the filter reruns and now uses the new
						// mContactList and mPhoneList as its pools.
						refreshListOrSearch(service, contacts);
					}

				}
			}
		}.execute();
	}

	/*
	 * 更新列表
	 */
	private void refreshList(EWhereService service, ArrayList<ContactJSONObject> contacts)
	{
		// Replaces the adapter's rows with the given list, sorts it, records where each section
		// starts, and toggles the no-results view.
		if (service == null)
		{
			mLog.d("refreshList, service is null.");
			return;
		}

		// The list is cleared before the activity check, so a finishing activity ends up with an
		// empty adapter rather than stale rows.
		mContacts.clear();
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing())
		{
			mContacts.addAll(contacts);

			if (mContacts.size() > 0)
			{
				// sort
				Collections.sort(mContacts, mContactsSortComparator);

				// set each section's position
				int type = -1;
				// Walks the sorted list and records every index where the type changes. For
				// example, types [0,0,1,1,1,2] give groupPosition 0, contactPosition 2 and
				// phonePosition 5. A section with no rows keeps its old position, but no wrong
				// header appears because each row checks only its own type's position.
				for (int i = 0; i < mContacts.size(); i++)
				{
					ContactJSONObject obj = mContacts.get(i);
					if (type != obj.getContactType())
					{
						type = obj.getContactType();
						if (type == 0)
							mSectionInfo.groupPosition = i;
						else if (type == 1)
							mSectionInfo.contactPosition = i;
						else if (type == 2)
							mSectionInfo.phonePosition = i;
					}
				}

				// refresh UI
				if (mItemAdapter != null)
				{
					setSeletedCount();
					mItemAdapter.notifyDataSetChanged();
				}

				mNoResults.setVisibility(View.GONE);
			}
			else
			{
				// No rows at all shows the no-results view in place of the empty list.
				mNoResults.setVisibility(View.VISIBLE);
			}
		}
		// Runs even when the activity is finishing, so the adapter still learns that the list was
		// cleared.
		if (mItemAdapter != null)
		{
			mItemAdapter.notifyDataSetChanged();
		}
	}

	/** In search mode the search is run again, so new data does not replace its results. */
	private void refreshListOrSearch(EWhereService service, ArrayList<ContactJSONObject> contacts)
	{
		if (isSearchMode)
		{
			refreshContactUIwithKeyWord(service);
		}
		else
		{
			refreshList(service, contacts);
		}
	}

	/**
	 * Builds the keyword-filtered list. An empty keyword includes groups and leaves search mode. A
	 * non-empty keyword skips groups, and groups then stays an empty array, so groupSize becomes
	 * 0.
	 */
	private void refreshContactUIwithKeyWord(EWhereService service)
	{
		if (service == null)
		{
			mLog.d("refreshContactUIwithKeyWord(), service is null.");
			return;
		}

		String keyword = mEditTextSearchBar.getText().toString();
		ArrayList<ContactJSONObject> searchContact = new ArrayList<ContactJSONObject>();
		try
		{
			// 類別:群組
			JSONArray groups = new JSONArray();
			if (ToolUtils.isEmpty(keyword))
			{
				groups = service.getGroups();
				for (int i = 0; i < groups.length(); i++)
				{
					try
					{
						ContactJSONObject contact = new ContactJSONObject(groups.getJSONObject(i));
						addGroupToList(searchContact, contact);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				isSearchMode = false;
			}
			else
			{
				isSearchMode = true;
			}

			// 類別:個人帳號
			JSONArray eleadriveContacts = service.getEleadriveContactsByContactNameOrUserName(keyword, mContactList);
			for (int i = 0; i < eleadriveContacts.length(); i++)
			{
				// This loop has no catch of its own. A JSONException ends it and jumps to the
				// outer catch, which skips the size updates, but refreshList still shows the rows
				// gathered so far.
				ContactJSONObject contact = new ContactJSONObject(eleadriveContacts.getJSONObject(i));
				addContactsToList(service, searchContact, contact, null);
			}

			// 類別:手機聯絡人
			// An empty keyword and a keyword both search the full phone list.
			JSONArray phoneContact = service.getPhoneContactsByEmailOrPhoneContactName(keyword, mPhoneList);

			for (int j = 0; j < phoneContact.length(); j++)
			{
				// Phone results are cast and added as they are, without addPhoneContactToList, so
				// they rely on the fields set when mPhoneList was built. A non-ContactJSONObject
				// entry would throw ClassCastException, which the JSONException catch does not
				// handle.
				ContactJSONObject phone = (ContactJSONObject) phoneContact.get(j);
				searchContact.add(phone);
			}

			mSectionInfo.groupSize = groups.length();
			mSectionInfo.contactSize = eleadriveContacts.length();
			mSectionInfo.phoneSize = phoneContact.length();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		refreshList(service, searchContact);
	}

	@Override
	public SharePlaceFragmentActivity getMyParent()
	{
		// Returns null once the fragment is detached, which is why several callers check the
		// result first.
		return (SharePlaceFragmentActivity) getActivity();
	}

	@Override
	public void close()
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
		mLog.d("into ContactListFragment onResume");
		// Registers this fragment's callback with the service's static setter. onPause sets it
		// back to null.
		EWhereService.setCallback(mUICallback);
		if (getMyParent() != null)
		{
			getMyParent().setActivityOnKeyDownCallback(this);
		}
	}

	@Override
	public void onStart()
	{
		mLog.d("into ContactListFragment onStart");
		super.onStart();
	}

	@Override
	public void onPause()
	{
		mLog.d("into ContactListFragment onPause");
		super.onPause();

		// Saving needs both a service and a current user.
		if (mEWhereService != null && mEWhereService.getCurrentUser() != null)
		{
			save(mEWhereService);
		}
		EWhereService.setCallback(null);

		if (getMyParent() != null)
		{
			getMyParent().setActivityOnKeyDownCallback(null);
		}
	}

	private void save(EWhereService talkService)
	{

	}

	/**
	 * Ends the whole host activity rather than switching fragments.
	 */
	private void save()
	{
		Activity activity = getMyParent();
		activity.finish();
	}

	/**
	 * 回到分享頁面，並且清除暫存清單
	 */
	private void back()
	{
		// Back and send both end here. Send copies the picks to the manager before this release
		// and back does not.
		getMyParent().changeFragment(ShareToFragment.class);
		mContactsManager.releaseTempSelectItems();
	}

	/**
	 * Binds a group row: name, member count and image, plus the section header when this row is
	 * the first group.
	 */
	private void refreshGroupView(final ViewHolderGroup holder, final ContactJSONObject obj, final int position, ArrayList<ContactJSONObject> mItemDetailsList)
		throws Exception
	{
		holder.textView_groupName.setText(mItemDetailsList.get(position).get("name").toString());
		holder.textView_GroupCountNumber.setText("" + mItemDetailsList.get(position).getGroupMember().length());
		// The member count is shown in parentheses; for example, three user_ids show "(3)".
		holder.textView_GroupCountNumber.setText(String.format("(%s)", mItemDetailsList.get(position).getGroupMember().length()));
		holder.imageView_userImageBackground.setImageDrawable(getResources().getDrawable(R.drawable.image_select_user_image_sample_big));
		if (position == mSectionInfo.groupPosition)
		{
			holder.relativeLayout_groupTitleBar.setVisibility(View.VISIBLE);
			holder.textView_subtitleName.setText(getString(R.string.group));
			int count = mSectionInfo.groupSize;
			holder.textView_listCount.setText("(" + String.valueOf(count) + ")");
		}
		else
			holder.relativeLayout_groupTitleBar.setVisibility(View.GONE);

		// Select-all adds the whole group only if every member who is not yet picked fits. For
		// example, with vacancy 2 and a five-member group of which three are already picked, 2 - 2
		// = 0 passes. One more unpicked member fails, shows the limit toast, and adds nobody.
		holder.button_selectAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideKeyboard();
				JSONArray members = obj.getGroupMember();
				int realUnAddCount = getUnAddMemberCount(members);

				if (getMyParent().getContactsManager().getVacancy() - realUnAddCount >= 0)
				{
					for (int i = 0; i < members.length(); i++)
					{

						try
						{
							long userSid = members.getLong(i);
							// Each member sid is resolved through the service. A sid the service
							// returns null for, or one already picked, is skipped.
							ContactJSONObject selectGroup = mEWhereService.getContactToContactJSONObjectByUserSid(userSid);
							if (selectGroup != null && !tempSelectItems.contain(selectGroup.getUserSid()))
							{
								tempSelectItems.add(selectGroup);

								setSeletedCount();
								mItemAdapter.notifyDataSetChanged();
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					makeText(getMyParent(), getString(R.string.reach_maximum_number_of_contacts_you_can_share));
				}
			}
		});
		// Returning true for down and move keeps this row receiving the gesture until ACTION_UP,
		// which opens the group detail with the group sid under "user_id".
		holder.root.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					hideKeyboard();
					Bundle bundle = new Bundle();
					bundle.putLong("user_id", obj.getUserSid());
					getMyParent().changeFragment(GroupDetailFragment.class, bundle);

					return false;
				}
				return true;
			}
		});
	}

	/**
	 * Binds a friend row. With no contact name it shows the user name. With a contact name that
	 * differs, it shows that name, plus the user name as a second line in search mode only. With a
	 * matching name it shows the user name.
	 */
	private void refreshContactView(final ViewHolderContact holderContact, final ContactJSONObject obj, final int position, ArrayList<ContactJSONObject> mItemDetailsList) throws Exception
	{
		ContactJSONObject json = mItemDetailsList.get(position);
		// The contact name may hold JSONObject.NULL as well as null or "", and all three count as
		// having no contact name.
		if (json.getContactName() == null || json.getContactName().equals(JSONObject.NULL) || "".equals(json.getContactName()))
		{
			holderContact.textView_searchContactsCellPhoneContactName.setVisibility(View.VISIBLE);
			holderContact.textView_searchContactsCellPhoneContactEmail.setVisibility(View.GONE);
			holderContact.textView_searchContactsCellPhoneContactName.setText(mItemDetailsList.get(position).getUserName());
		}
		else
		{
			if (!json.getContactName().equals(json.getUserName()))
			{
				holderContact.textView_searchContactsCellPhoneContactName.setVisibility(View.VISIBLE);
				holderContact.textView_searchContactsCellPhoneContactEmail.setVisibility((isSearchMode) ? View.VISIBLE : View.GONE);
				holderContact.textView_searchContactsCellPhoneContactName.setText(json.getContactName());
				holderContact.textView_searchContactsCellPhoneContactEmail.setText(json.getUserName());
			}
			else
			{
				holderContact.textView_searchContactsCellPhoneContactName.setVisibility(View.VISIBLE);
				holderContact.textView_searchContactsCellPhoneContactEmail.setVisibility(View.GONE);
				holderContact.textView_searchContactsCellPhoneContactName.setText(json.getUserName());
			}
		}

		if (getMyParent() != null)
		{
			// Glide shows the sample drawable while loading, on error and when the image value is
			// null.
			Glide.with(getMyParent())
			.load(obj.getImageNumber())
			.diskCacheStrategy(DiskCacheStrategy.ALL)
			.error(R.drawable.image_select_user_image_sample_big)
			.fallback(R.drawable.image_select_user_image_sample_big)
			.placeholder(R.drawable.image_select_user_image_sample_big)
			.into(
				holderContact.imageView__searchContactsCellPhoneContactImageDefault);
		}
		if (position == mSectionInfo.contactPosition)
		{
			holderContact.relativeLayout_searchContactsCellPhoneContactTitle.setVisibility(View.VISIBLE);
			holderContact.textView_ContactsCellPhoneContactName.setText(getString(R.string.friends));
			int count = mSectionInfo.contactSize;
			holderContact.textView__searchContactsCellPhoneContactTitleCounts.setText("(" + String.valueOf(count) + ")");
		}
		else
			holderContact.relativeLayout_searchContactsCellPhoneContactTitle.setVisibility(View.GONE);

		// Recycled views keep their old checked state, so each bind sets it from the selection
		// before wiring the listeners.
		if (tempSelectItems.contain(obj.getUserSid()))
		{
			holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
		}
		else
		{
			holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
		}
		// The checkbox and the whole row share one toggle. A picked contact is removed. Otherwise
		// it is added only while the manager reports a vacancy above 0, or else the limit toast is
		// shown. The count is refreshed either way.
		holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					hideKeyboard();
					if (obj != null && tempSelectItems.contain(obj.getUserSid()))
					{
						tempSelectItems.remove(obj);
						holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
					}
					else
					{
						if (getMyParent().getContactsManager().getVacancy() > 0)
						{
							tempSelectItems.add(obj);
							holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
						}
						else
						{
							makeText(getMyParent(), getString(R.string.reach_maximum_number_of_contacts_you_can_share));
						}
					}
					setSeletedCount();
					return false;
				}
				return true;
			}
		});
		// The listeners are replaced on every bind, so on a recycled view they act on the row's
		// current contact object.
		holderContact.root.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					hideKeyboard();
					if (obj != null && tempSelectItems.contain(obj.getUserSid()))
					{
						tempSelectItems.remove(obj);
						holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
					}
					else
					{
						if (getMyParent().getContactsManager().getVacancy() > 0)
						{
							tempSelectItems.add(obj);
							holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
						}
						else
						{
							makeText(getMyParent(), getString(R.string.reach_maximum_number_of_contacts_you_can_share));
						}
					}
					setSeletedCount();
					return false;
				}
				return true;
			}
		});

		if (tempSelectItems.contain(obj.getUserSid()))
		{
			holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
		}
		else
		{
			holderContact.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
		}
	}

	/**
	 * Binds a phone contact row. The name is always shown, and the email appears as a second line
	 * only in search mode.
	 */
	private void refreshPhoneContactView(final ViewHolderPhone holder, final ContactJSONObject obj, final int position, ArrayList<ContactJSONObject> mItemDetailsList)
		throws Exception
	{
		ContactJSONObject json = mItemDetailsList.get(position);
		holder.textView_searchContactsCellPhoneContactName.setVisibility(View.VISIBLE);
		holder.textView_searchContactsCellPhoneContactEmail.setVisibility((isSearchMode) ? View.VISIBLE : View.GONE);
		holder.textView_searchContactsCellPhoneContactName.setText(json.getDisplayName());
		holder.textView_searchContactsCellPhoneContactEmail.setText(json.getEMail());
		// Compares by reference with JSONObject.NULL. Only that value gets the default drawable,
		// and every other value goes to Glide.
		if (obj.getImageNumber() != JSONObject.NULL)
		{
			if (getMyParent() != null)
			{
				Glide.with(getMyParent())
				.load(obj.getImageNumber())
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.error(R.drawable.image_select_user_image_sample_big)
				.fallback(R.drawable.image_select_user_image_sample_big)
				.placeholder(R.drawable.image_select_user_image_sample_big)
				.into(
					holder.imageView__searchContactsCellPhoneContactImageDefault);
			}
		}
		else
		{
			holder.imageView__searchContactsCellPhoneContactImageDefault.setImageDrawable(getResources().getDrawable(R.drawable.middle_user_image_default));
		}

		// Only the first phone row shows the phone section header and its count.
		if (position == mSectionInfo.phonePosition)
		{
			holder.relativeLayout_searchContactsCellPhoneContactTitle.setVisibility(View.VISIBLE);
			holder.textView_ContactsCellPhoneContactName.setText(getString(R.string.phone_contact));
			int count = mSectionInfo.phoneSize;
			holder.textView__searchContactsCellPhoneContactTitleCounts.setText("(" + String.valueOf(count) + ")");
		}
		else
			holder.relativeLayout_searchContactsCellPhoneContactTitle.setVisibility(View.GONE);

		if (tempSelectItems.contain(obj.getUserSid()))
		{
			holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
		}
		else
		{
			holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
		}

		// Same toggle as the friend rows. Because the sid is negated, the selection check matches
		// the stored phone sid.
		holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					hideKeyboard();
					if (obj != null && tempSelectItems.contain(obj.getUserSid()))
					{
						tempSelectItems.remove(obj);
						holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
					}
					else
					{
						if (getMyParent().getContactsManager().getVacancy() > 0)
						{
							tempSelectItems.add(obj);
							holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
						}
						else
						{
							makeText(getMyParent(), getString(R.string.reach_maximum_number_of_contacts_you_can_share));
						}
					}
					setSeletedCount();
					return false;
				}
				return true;
			}
		});
		holder.root.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					hideKeyboard();
					if (obj != null && tempSelectItems.contain(obj.getUserSid()))
					{
						tempSelectItems.remove(obj);
						holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
					}
					else
					{
						if (getMyParent().getContactsManager().getVacancy() > 0)
						{
							tempSelectItems.add(obj);
							holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
						}
						else
						{
							makeText(getMyParent(), getString(R.string.reach_maximum_number_of_contacts_you_can_share));
						}
					}
					setSeletedCount();
					return false;
				}
				return true;
			}
		});

		if (tempSelectItems.contain(obj.getUserSid()))
		{
			holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(true);
		}
		else
		{
			holder.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox.setChecked(false);
		}
	}

	/**
	 * Holds the views of one inflated group row. It is stored with setTag so a recycled row skips
	 * repeated findViewById calls.
	 */
	private class ViewHolderGroup
	{
		private View root;

		private TextView textView_subtitleName;

		private TextView textView_listCount;

		private TextView textView_groupName;

		private Button button_selectAll;

		private ImageView imageView_userImageBackground;

		private TextView textView_GroupCountNumber;

		private RelativeLayout relativeLayout_groupTitleBar;

		public void initView(View convertView)
		{
			this.root = convertView;
			this.relativeLayout_groupTitleBar = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_groupTitleBar);
			this.textView_subtitleName = (TextView) convertView.findViewById(R.id.textView_subtitleName);
			this.textView_listCount = (TextView) convertView.findViewById(R.id.textView_listCount);
			this.textView_groupName = (TextView) convertView.findViewById(R.id.textView_groupName);
			this.imageView_userImageBackground = (ImageView) convertView.findViewById(R.id.imageView_userImageBackground);
			this.button_selectAll = (Button) convertView.findViewById(R.id.button_selectAll);
			this.textView_GroupCountNumber = (TextView) convertView.findViewById(R.id.textView_GroupCountNumber);
		}
	}

	/**
	 * Holds the views of a friend row. The phone holder below looks up the same view ids in its
	 * own layout.
	 */
	private class ViewHolderContact
	{
		private View root;

		private RelativeLayout relativeLayout_searchContactsCellPhoneContactTitle;

		private TextView textView_ContactsCellPhoneContactName;

		private TextView textView__searchContactsCellPhoneContactTitleCounts;

		private TextView textView_searchContactsCellPhoneContactName;

		private TextView textView_searchContactsCellPhoneContactEmail;

		private ImageView imageView__searchContactsCellPhoneContactImageDefault;

		private CheckBox checkBox_frameLayout_searchContactscellPhoneContactListCheckbox;

		public void initView(View convertView)
		{
			this.root = convertView;
			this.relativeLayout_searchContactsCellPhoneContactTitle = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_searchContactsCellPhoneContactTitle);
			this.textView_ContactsCellPhoneContactName = (TextView) convertView.findViewById(R.id.textView_ContactsCellPhoneContactName);
			this.textView__searchContactsCellPhoneContactTitleCounts = (TextView) convertView.findViewById(R.id.textView__searchContactsCellPhoneContactTitleCounts);
			this.textView_searchContactsCellPhoneContactName = (TextView) convertView.findViewById(R.id.textView_searchContactsCellPhoneContactName);
			this.textView_searchContactsCellPhoneContactEmail = (TextView) convertView.findViewById(R.id.textView_searchContactsCellPhoneContactEmail);
			this.imageView__searchContactsCellPhoneContactImageDefault = (ImageView) convertView.findViewById(R.id.imageView__searchContactsCellPhoneContactImageDefault);
			this.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox = (CheckBox) convertView.findViewById(R.id.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox);
		}
	}

	private static class ViewHolderPhone
	{
		View root;

		RelativeLayout relativeLayout_searchContactsCellPhoneContactTitle;

		TextView textView_ContactsCellPhoneContactName;

		TextView textView__searchContactsCellPhoneContactTitleCounts;

		TextView textView_searchContactsCellPhoneContactName;

		TextView textView_searchContactsCellPhoneContactEmail;

		ImageView imageView__searchContactsCellPhoneContactImageDefault;

		CheckBox checkBox_frameLayout_searchContactscellPhoneContactListCheckbox;

		public void initView(View convertView)
		{
			this.root = convertView;
			this.relativeLayout_searchContactsCellPhoneContactTitle = (RelativeLayout) convertView.findViewById(R.id.relativeLayout_searchContactsCellPhoneContactTitle);
			this.textView_ContactsCellPhoneContactName = (TextView) convertView.findViewById(R.id.textView_ContactsCellPhoneContactName);
			this.textView__searchContactsCellPhoneContactTitleCounts = (TextView) convertView.findViewById(R.id.textView__searchContactsCellPhoneContactTitleCounts);
			this.textView_searchContactsCellPhoneContactName = (TextView) convertView.findViewById(R.id.textView_searchContactsCellPhoneContactName);
			this.textView_searchContactsCellPhoneContactEmail = (TextView) convertView.findViewById(R.id.textView_searchContactsCellPhoneContactEmail);
			this.imageView__searchContactsCellPhoneContactImageDefault = (ImageView) convertView.findViewById(R.id.imageView__searchContactsCellPhoneContactImageDefault);
			this.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox = (CheckBox) convertView.findViewById(R.id.checkBox_frameLayout_searchContactscellPhoneContactListCheckbox);
		}
	}

	/**
	 * Posts to the UI thread through getActivity, so it needs an attached activity. Row touches
	 * and every getView call use it. The count is the size of the selection, or 0 without one.
	 */
	public void setSeletedCount()
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int count = 0;
				if (tempSelectItems != null)
				{
					count = tempSelectItems.size();
				}
				mTextView_send.setText(String.format(getString(R.string.select_some_contacts), count));
			}
		});
	}

	/**
	 * Keeps the selection in step with a checkbox. Checking adds the contact, and unchecking
	 * removes it only if it is present. Either way the list is redrawn.
	 */
	public class CheckBoxChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		ContactJSONObject obj;

		public CheckBoxChangeListener(ContactJSONObject obj)
		{
			this.obj = obj;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (tempSelectItems != null)
			{
				if (isChecked == true)
				{
					tempSelectItems.add(obj);
				}
				else
				{
					if (isContain(obj) == true)
					{
						tempSelectItems.remove(obj);
					}
				}
			}
			mItemAdapter.notifyDataSetChanged();
		}

		private boolean isContain(ContactJSONObject obj)
		{
			// Reads this.obj rather than the parameter. In onCheckedChanged both are the same
			// object.
			return tempSelectItems.contain(this.obj.getUserSid());
		}
	}

	public class OnTouchChangeListener implements View.OnTouchListener
	{
		ContactJSONObject obj;

		public OnTouchChangeListener(ContactJSONObject obj)
		{
			this.obj = obj;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// On ACTION_UP with a non-null object the object is removed from the selection and
			// false is returned. Any other action returns true so the gesture keeps coming.
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				if (obj != null)
					tempSelectItems.remove(obj);
				else
					tempSelectItems.add(obj);
			}
			else
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Shares the fragment's mContacts list, so refreshList's in-place changes plus
	 * notifyDataSetChanged are all it needs to update.
	 */
	public class ItemAdapter extends BaseAdapter
	{
		private Context context;

		protected ArrayList<ContactJSONObject> mItemDetailsList = new ArrayList<ContactJSONObject>();

		public ItemAdapter(Context context, ArrayList<ContactJSONObject> list)
		{
			this.context = context;
			this.mItemDetailsList = list;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Maps type 0 to 0, type 1 to 1 and anything else to 2, staying within the three view
			// types. The ListView then only hands back a convertView of the same layout, which
			// keeps the getTag casts in getView valid.
			return (mItemDetailsList.get(position).getContactType() == 0) ? 0 : ((mItemDetailsList.get(position).getContactType() == 1) ? 1 : 2);
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public int getCount()
		{
			return mItemDetailsList.size();
		}

		@Override
		public ContactJSONObject getItem(int position)
		{
			return mItemDetailsList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// getView branches on the raw type in the same way, so any type other than 0 or 1 is
			// drawn as a phone contact.
			final int type = mItemDetailsList.get(position).getContactType();
			final ContactJSONObject obj = mItemDetailsList.get(position);

			if (type == 0)
			{
				ViewHolderGroup holder;
				if (convertView == null)
				{
					holder = new ViewHolderGroup();
					convertView = View.inflate(context, R.layout.component_search_group_item, null);
					holder.initView(convertView);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolderGroup)convertView.getTag();
				}
				try
				{
					refreshGroupView(holder, obj, position, mItemDetailsList);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (type == 1)
			{
				ViewHolderContact holderContact;
				if (convertView == null)
				{
					holderContact = new ViewHolderContact();
					convertView = View.inflate(context, R.layout.component_search_contact_item, null);
					holderContact.initView(convertView);
					convertView.setTag(holderContact);
				}
				else
				{
					holderContact = (ViewHolderContact)convertView.getTag();
				}
				try
				{
					refreshContactView(holderContact, obj, position, mItemDetailsList);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			// 類別:手機聯絡人
			{
				ViewHolderPhone holder;
				if (convertView == null)
				{
					holder = new ViewHolderPhone();
					convertView = View.inflate(context, R.layout.component_search_phonecontact_item, null);
					holder.initView(convertView);
					convertView.setTag(holder);
				}
				else
				{
					holder = (ViewHolderPhone)convertView.getTag();
				}
				try
				{
					refreshPhoneContactView(holder, obj, position, mItemDetailsList);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Every row bind also posts a refresh of the selected count.
			setSeletedCount();
			return convertView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed and leads to back(). Other keys return false so the activity
		// handles them.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			back();
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Posts the toast through the parent activity's UI thread, so callers may run it from any
	 * thread while the fragment is attached.
	 */
	private void makeText(final Context context, final CharSequence text)
	{
		getMyParent().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Counts the sids in the array that the manager's temporary selection does not contain. For
	 * example, [1,2,3] with 2 already picked gives 2. An entry that cannot be read as a long is
	 * logged and not counted.
	 */
	public int getUnAddMemberCount(JSONArray contacts)
	{
		int realUnAddCount = 0;
		for (int i = 0; i < contacts.length(); i++)
		{
			try
			{
				long userSid = contacts.getLong(i);

				if (!getMyParent().getContactsManager().getTempSelectItems().contain(userSid))
				{
					realUnAddCount++;
				}

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		mLog.d("into ContactListFragment getUnAddMemberCount=[" + realUnAddCount + "]");
		return realUnAddCount;
	}

	/**
	 * Orders by type first (groups, then friends, then phone contacts) and then by display name
	 * using String.compareTo, which compares char codes, so "Zoe" sorts before "adam".
	 */
	private class ContactsSortComparator implements Comparator<ContactJSONObject>
	{
		@Override
		public int compare(ContactJSONObject o1, ContactJSONObject o2)
		{
			// by type and name
			return (o1.getContactType() == o2.getContactType()) ? o1.getDisplayName().compareTo(o2.getDisplayName())
																: ((o1.getContactType() > o2.getContactType()) ? 1 : -1);
		}
	}
}
