/*
 * Lets the user add or remove tags on one place (single mode) or on several places at once
 * (multiple mode), then sends the result through the service and returns to the calling screen.
 * Nothing loads until the UICallback registered in onResume reports the service ready; onReady
 * keeps the service and calls refreshUI, which records in mTagsWithPlacesManager which places
 * already carry each tag. The list keeps one TagStatus per entry of placeTags, and each tap on a
 * row cycles that status and calls setSelectTag, which adds or removes the tag's places in the
 * manager. Typing in the search box rebuilds the list for the keyword and, when nothing matches,
 * offers to create the typed tag on a worker thread. The apply bar sends the manager's place and
 * tag pairs on a worker thread and, on success, navigates back through topBarBackClick.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.PlaceSidsWithTagIds;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.apps.ewhere.util.ViewUtils;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.JSONParcelable;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

//標籤套用地點的單選與多選功能
public class PlaceApplyTagActivity extends TrackedActivity {
	private static EZLog Log = EZLog.newInstance(true);
	private EWhereService mEWhereService;
	private UICallback mUICallback = null;
	/**
	 * Place sids read from the "place" extra; its length is the number of places that partial
	 * detection and the "all" state compare against, and index 0 is the place reopened when
	 * returning to a detail screen.
	 */
	private JSONArray places;
	
	private LinearLayout linearLayoutTagDisplay;
	private FrameLayout frameLayoutTagDisplayDescription;
	private FrameLayout frameLayoutTagCreateButtonSection;
	private LinearLayout linearLayoutTagListNoContent;
	private LinearLayout linarLayoutApply;

	private EditText editTextTagSearchInputBox;
	private ProgressDialog progress;
	private Bundle bundle2;
	/**
	 * Filled only in multiple mode, from the "placeslist" extra, and handed back unchanged to
	 * PlacesToolActivity; it stays null in single mode.
	 */
	private ArrayList<JSONParcelable> list;
	
	/**
	 * Chip TextViews of the single-mode tag row, recreated by addNewTagItem on every showPlaceTags
	 * call.
	 */
	private TextView[] mTagView;
	
	/**
	 * Stays false unless the "type" extra equals "single"; it picks the layouts and decides
	 * whether the partial state and the filter checkbox exist.
	 */
	private boolean isSingle = false;
	private ListView mListView;
	private TagListAdapter mTagListAdapter = null;
	/**
	 * Tag ids shown in the single-mode chip row; the LinkedHashSet keeps insertion order and
	 * ignores a second add of the same id.
	 */
	private Set<Long> selectItems = new LinkedHashSet<Long>();
	private ArrayList<JSONObject> placeTags = new ArrayList<JSONObject>();
	/**
	 * Parallel to placeTags: entry i is the status of row i, and getView reads it by position, so
	 * the two lists must be rebuilt together.
	 */
	private ArrayList<TagStatus> tagStatusList = new ArrayList<TagStatus>();
	/**
	 * Tag to place assignments that applyTag sends; setSelectTag edits it on every row bind and
	 * every tap.
	 */
	private TagsWithPlacesManager mTagsWithPlacesManager = new TagsWithPlacesManager();

	private JSONArray allTags;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		JSONParcelable placeP = bundle.getParcelable("place");
		// optJSONArray returns null when the key is missing or is not an array.
		places = placeP.getJSONObject().optJSONArray("place");
		
		// A missing "type" extra leaves isSingle false, so the screen opens in multiple mode.
		String type = bundle.getString("type");
		if (type != null) {
			if (type.equals("single"))
				isSingle = true;
			else
				isSingle = false;
		}
		
		if (isSingle) {
			this.setContentView(R.layout.tag_item_apply_single);
		} else {
			this.setContentView(R.layout.tag_item_apply_multiple);
			// 接收傳送過來的組合資料型態
			bundle2 = this.getIntent().getExtras();
			// 根據對應的Key值去取出其對應的Value值
			if (bundle2.containsKey("placeslist")) {
				list = bundle2.getParcelableArrayList("placeslist");
			}
		}

		// Views are looked up before the list and callback are set up; the callback is only
		// created here and is registered in onResume.
		initView();
		initListView();
		mUICallback = createUICallback();
	}

	private void initView() {
		if (isSingle) {
			linearLayoutTagDisplay = (LinearLayout) findViewById(R.id.linearLayout_tagDisplay);
			frameLayoutTagDisplayDescription = (FrameLayout) findViewById(R.id.frameLayout_tagDisplayDescription);
		}
		frameLayoutTagCreateButtonSection = (FrameLayout) findViewById(R.id.frameLayout_tagCreateButtonSection);
		linearLayoutTagListNoContent = (LinearLayout) findViewById(R.id.linearLayout_tagListNoContent);
		linarLayoutApply = (LinearLayout) findViewById(R.id.linarLayout_bottomBar);
		
		editTextTagSearchInputBox = (EditText) findViewById(R.id.editText_tagSearchInputBox);

		// Both panels stay hidden until a keyword search finds no tag.
		linearLayoutTagListNoContent.setVisibility(View.GONE);
		frameLayoutTagCreateButtonSection.setVisibility(View.GONE);

		// Every change to the box, including the setText("") calls in the refresh methods, reruns
		// the keyword search below.
		editTextTagSearchInputBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// s是輸入後的字串文字(輸入連接)
				refreshTagUIwithKeyWord(); // 觸發查詢動作
			}

		});

		View layoutActionBar = findViewById(R.id.relativeLayout_navBar);
		TextView textViewText = (TextView) layoutActionBar.findViewById(R.id.textView_title);
		textViewText.setText(getString(R.string.select_tags));

		// A click anywhere on the navigation bar acts as back.
		layoutActionBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				topBarBackClick();
			}
		});

		// 開啟輸輸框的清除按鈕(x)
		TextViewUtils.setClickClearTextEvent(editTextTagSearchInputBox, findViewById(R.id.imageView_tagSearchClearButton));

		findViewById(R.id.imageButton_tagCreateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final String newTagName = editTextTagSearchInputBox.getText().toString();
				// An empty name only shows a toast and starts no thread.
				if (ToolUtils.isEmpty(newTagName)) {
					ToolUtils.makeTextToast(getApplicationContext(), "add tag !!name is empty!!");
				} else {
					// The dialog is dismissed on the worker thread whether or not creation worked;
					// the list refresh is posted only on success.
					progress.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean isSuccess = usertagCreate(newTagName);
							if (isSuccess) {
								runOnUiThread(new Runnable() {
									public void run() {
										refreshTagUIwithNewItem();
									}
								});
							}
							progress.dismissProgress();
						}
					}).start();
					// The keyboard is hidden right away, without waiting for the thread.
					ToolUtils.hideKeyboardNotAlways(getApplicationContext(), editTextTagSearchInputBox);
				}
			}
		});

		ViewUtils.setImageViewClickEffect(linarLayoutApply,(ImageView) findViewById(R.id.imageButton_applyButton), new Runnable() {
			@Override
			public void run() {
				applyTag();
			}
		});
		
		progress = ProgressDialog.createProgressDialog(this, 10L, null);
		// Not cancelable, so the dialog stays up until the worker thread dismisses it.
		progress.setCancelable(false);
		progress.setMessage(getString(R.string.loading));
	}
	
	private void initListView() {
		placeTags = new ArrayList<JSONObject>();
		tagStatusList = new ArrayList<TagStatus>();
		mListView = (ListView) findViewById(R.id.listView_tag);
		mTagListAdapter = new TagListAdapter(this);
		mListView.setAdapter(mTagListAdapter);
		// Any scroll state change hides the keyboard when it is showing.
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 在Scroll時觸發隱藏小鍵盤事件，且方法內會有判斷，會判斷目前鍵盤是顯示時才會進行隱藏動作
				ToolUtils.hideKeyboardNotAlways(
						getApplicationContext(), editTextTagSearchInputBox);
			}
		  });
	}
	
	/**
	 * 更新麵板上所有UI物件
	 * 
	 * @param eWhereService
	 */
	private void refreshUI(EWhereService eWhereService) {

		// Without the service there is no store to read, so the screen stays as it is.
		if (eWhereService == null) {
			Log.d("refreshUI(), mEWhereService is null.");
			return;
		}

		EWhereStoreInterface store = eWhereService.getDBStoreManager()
				.getEWhereStore();
		//重置搜尋框
		editTextTagSearchInputBox.setText("");
		// Clearing the box above fires the TextWatcher, so refreshTagUIwithKeyWord has already
		// run; the lists are cleared again below and rebuilt from the full tag list of the store.
		allTags = store.getTags();
		
		//清空重加資料內容
		selectItems.clear();
		placeTags.clear();
		tagStatusList.clear();

		JSONArray placeIds = places;
		
		// For each tag, every edited place is checked for it. Example: places [11, 12] and tag 5
		// present only on place 11 gives addPlace(5, 11), so the count for tag 5 is 1 and the tag
		// starts as partial in multiple mode.
		for (int i = 0; i < allTags.length(); ++i) {
			try {
				JSONObject obj = allTags.getJSONObject(i);
				long tagId = obj.optLong("id");
				mTagsWithPlacesManager.addTag(tagId);
				// 抓取此地點包含哪些已存在的Tags
				for (int p = 0; p < placeIds.length(); p++) {
					long placeSid = placeIds.optLong(p);
					JSONObject placeP = store.getPlaceBySid(placeSid);
					JSONArray placeTagsId = placeP.optJSONArray("tags");
					for (int j = 0; j < placeTagsId.length(); j++) {
						long place_tag_id = placeTagsId.optJSONObject(j).optLong("id");
						if (tagId == place_tag_id) {
							mTagsWithPlacesManager.addPlace(tagId, placeSid);
							selectItems.add(tagId);
							// Stops at the first match, so a place is added at most once per tag.
							break;
						}
					}
				}
				if (!placeTags.contains(obj)) {
					placeTags.add(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Sorting happens before the statuses are built so that status i matches row i.
		eWhereService.sortAllTagsList(placeTags);

		// 設定標籤列表是否顯示
		if (placeTags.size() <= 0) {
			//無tag資料 顯示屏幕
			linearLayoutTagListNoContent.setVisibility(View.VISIBLE);
		} else {
			//有tag資料 不顯示屏幕
			linearLayoutTagListNoContent.setVisibility(View.GONE);
			// TagStatus reads the place counts from the manager, so the statuses can only be built
			// after the loop above has filled it.
			for (JSONObject obj : placeTags) {
				long tag_id = obj.optLong("id");
				tagStatusList.add(new TagStatus(tag_id));
			}
		}
		if (mTagListAdapter != null)
			mTagListAdapter.notifyDataSetChanged();

		// This only changes the screen in single mode.
		showPlaceTags(eWhereService);
	}



	/**
	 * Row view holder stored in the row's tag so recycled rows skip the findViewById calls.
	 */
	private class TagView {
		View root;
		TextView tagTextView;
		CheckBox mListButton;
		CheckBox mFilterButton;

		public TagView(View convertView) {
			root = convertView;
			tagTextView = (TextView) convertView.findViewById(R.id.textView_tagItemName); //單多選都有的
			mListButton = (CheckBox) convertView.findViewById(R.id.checkBox_tagSelect);
			// mFilterButton stays null in single mode; every use is guarded by !isSingle or sits
			// in status 2, which only multiple mode can reach.
			if (!isSingle) {
				mFilterButton = (CheckBox) convertView.findViewById(R.id.checkBox_tagFilterSelect_partial);
			}
			mListButton.setVisibility(View.VISIBLE);  //single或multiple 都會進來 所以就直接設定為可見
		}
	}

	/**
	 * selectedStatus is an index into statusType, whose values mean 0 = all places, 1 = no place,
	 * 2 = partial; taps advance the index and wrap to 0.
	 */
	private class TagStatus {

		int selectedStatus;
		int[] statusType;
		boolean isShowPortical;

		public TagStatus(long tag_id) {
			// Count of places the manager holds for this tag. With 3 places: 0 gives none, 3 gives
			// all, and 1 or 2 gives partial in multiple mode.
			int count = getUsertagsWithPlacesCount(tag_id);
			if (!isSingle) {
				isShowPortical = getShowPortical(tag_id);
				if (isShowPortical) {
					// 部分
					selectedStatus = 2;
					// Starting at index 2, taps go 2 to 0 (all), then 1 (none), then back to 2
					// (partial).
					statusType = new int[] {0, 1, 2 };//一開始為部分 狀態分布為0~2=全選取>全不選>部分
				} else {
					// Example: count 2 of 2 places gives 0 (all), count 0 gives 1 (none); without
					// partial the cycle has only these two states.
					selectedStatus = count <= 0 ? 1 : 0; //">0 全選取  其他 不選取
					statusType = new int[] {0, 1 };

				}
			} else {
				// Single mode has one place, so any count above 0 means checked.
				selectedStatus = count > 0 ? 0 : 1;
				isShowPortical =false;
				statusType = new int[] {0, 1 };
			}
		}
	}

	public class TagListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public TagListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count follows placeTags; tagStatusList has to be the same length for getView
			// to find a status.
			return placeTags.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return placeTags.get(position);
		}

		@Override
		public long getItemId(int position) {
			return placeTags.get(position).optLong("id");
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject json = getItem(position);
			final TagView view;
			// Inflates only when there is no recycled row to reuse; the single and multiple
			// layouts differ in their checkboxes.
			if (convertView == null) {
				convertView = mInflater.inflate(
						isSingle ? R.layout.place_apply_tag_single_item
								: R.layout.place_apply_tag_multi_item, null);
				view = new TagView(convertView);
				convertView.setTag(view);
			} else {
				view = (TagView) convertView.getTag();
			}
			// Any exception while binding is printed and the row is returned as it is.
			try {
				refreshItemView(view, tagStatusList.get(position), json, mEWhereService);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}

	/**
	 * Refresh a single item of the tag list.
	 * 
	 * @param tagView
	 *            Views of the item.
	 * @param status
	 *            Selection status of the tag.
	 * @param json
	 *            The tag.
	 * @param mEWhereService
	 */
	private void refreshItemView(final TagView tagView, final TagStatus status,
			final JSONObject json, final EWhereService mEWhereService) throws Exception {
		final long tag_id = json.optLong("id"); 
		String tagName = json.optString("name");

		String keyWord = editTextTagSearchInputBox.getText().toString();
		// Bolds the first keyword match in the name while a search is active.
		replaceFontStyle(tagView, keyWord, tagName);


		// Called on every bind, so binding a row also reapplies its status to the manager and
		// selectItems, not only to the checkboxes.
		setSelectTag(tagView, tag_id, status ,mEWhereService);

		// 選取狀態的切換
		tagView.mListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				status.selectedStatus++;
				// Wrap example: with statusType {0, 1}, index 1 plus 1 is 2, which equals the
				// length, so it goes back to 0.
				if (status.selectedStatus >= status.statusType.length) {
					status.selectedStatus = 0;
				}
				setSelectTag(tagView, tag_id, status ,mEWhereService);
				showPlaceTags(mEWhereService); 
			}
		});
		if (!isSingle) {
			tagView.mFilterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					status.selectedStatus++;
					if (status.selectedStatus >= status.statusType.length) {
						status.selectedStatus = 0;
					}
					setSelectTag(tagView, tag_id, status ,mEWhereService);
					showPlaceTags(mEWhereService); 
				}
			});
		}
		
		// 選取狀態的切換
		tagView.root.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					status.selectedStatus++;
					if (status.selectedStatus >= status.statusType.length) {
						status.selectedStatus = 0;
					}
					setSelectTag(tagView, tag_id, status ,mEWhereService);
					showPlaceTags(mEWhereService); 		
					return false;
				}
				return true;
			}
		});
	}
	/**
	 * 更新麵板上所有Tags UI物件
	 */
	private void refreshTagUIwithNewItem() {
		// Runs on the UI thread after the runnable from usertagCreate has appended the new tag to
		// placeTags and assigned it to every place.
		EWhereStoreInterface store = mEWhereService.getDBStoreManager()
				.getEWhereStore();
		// Setting the text fires the TextWatcher, so refreshTagUIwithKeyWord rebuilds placeTags
		// and tagStatusList before the statuses are rebuilt below.
		editTextTagSearchInputBox.setText("");
		
		allTags = store.getTags();

		// The new tag holds every place in the manager, so its count equals places.length and its
		// TagStatus starts at 0 (all).
		tagStatusList.clear();
		mEWhereService.sortAllTagsList(placeTags);
		if (placeTags.size() <= 0) {
			linearLayoutTagListNoContent.setVisibility(View.VISIBLE);
		} else {
			for (JSONObject object : placeTags) {
				long tag_id = object.optLong("id");
				tagStatusList.add(new TagStatus(tag_id));
			}
		}
		if (mTagListAdapter != null) {
			mTagListAdapter.notifyDataSetChanged();
		}
		showPlaceTags(mEWhereService);
	}
	/**
	 * 更新麵板上所有Tags UI物件
	 */
	private void refreshTagUIwithKeyWord() {
		// 確認此service確實存在(非null)
		if (mEWhereService == null) {
			Log.d("refreshUI(), mEWhereService is null.");
			return;
		}
		 
		// The keyword is read again from the box rather than passed in, so it always matches what
		// is displayed.
		String keyWord = editTextTagSearchInputBox.getText().toString();
		allTags = mEWhereService.getUserTagByKeyWord(keyWord);
		placeTags.clear();
		tagStatusList.clear();
		Log.d("allTags   >>>> " + allTags);
		
		for (int i = 0; i < allTags.length(); ++i) {
			try {
				JSONObject obj = allTags.getJSONObject(i);
				long tagId =obj.optLong("id");
				// Only registers the tag; the place assignments of the tags are not reread from
				// the store here, so the statuses come from what the manager already holds, and
				// edits made before the search are kept.
				mTagsWithPlacesManager.addTag(tagId);
				if( !placeTags.contains(obj)){
					placeTags.add(obj);		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mEWhereService.sortAllTagsList(placeTags); // 重新排序

		// 檢查考慮輸入文字後的搜尋類標列是否有資料
		if (placeTags.size() <= 0) {
			// 發包到新增功能Tag按鈕組件, 可以出現"輸入的字串建立成新Tag"的按鈕
			linearLayoutTagListNoContent.setVisibility(View.VISIBLE);
			frameLayoutTagCreateButtonSection.setVisibility(View.VISIBLE);
		} else {
			// 隱藏新增功能Tag按鈕組件, 不可以出現"輸入的字串建立成新Tag"的按鈕
			linearLayoutTagListNoContent.setVisibility(View.GONE);
			frameLayoutTagCreateButtonSection.setVisibility(View.GONE);

			for (JSONObject object : placeTags) {
				long tag_id = object.optLong("id");
				tagStatusList.add(new TagStatus(tag_id));
			}			
		}
		// Unlike the other refresh methods this does not call showPlaceTags, so the single-mode
		// chip row is not redrawn by a search.
		if (mTagListAdapter != null) {
			mTagListAdapter.notifyDataSetChanged();
		}
	}

	private UICallback createUICallback() {
		UICallback callback = new UICallback() {
			@Override
			public void onReady(final EWhereService service) {
				// 服務就緒後保存並更新畫面
				Log.w("onReady ==>" + service);
				// The service is stored before refreshUI runs, because the TextWatcher that
				// refreshUI triggers calls refreshTagUIwithKeyWord, which returns early while
				// mEWhereService is null.
				mEWhereService = service;
				mTagsWithPlacesManager.setEWhereService(service);
				refreshUI(service);
			}
		};
		callback.setParent(this);
		return callback;
	}

	/**
	 * 顯示place的所有tags名稱 單選模式為1個地點 若多選為多個地點
	 * @param eWhereService
	 */
	private void showPlaceTags(EWhereService eWhereService) {
		// In multiple mode this does nothing; only single mode has the chip row.
		if (isSingle) {
			JSONArray userTags = new JSONArray();
			// Only selectItems decides which chips appear, so the row follows the check states of
			// the list.
			for (long tagid : selectItems) {
				userTags.put(tagid);
			}
			showPlaceTags(eWhereService, eWhereService.getDBStoreManager().getEWhereStore().getTags(), userTags);
		}
	}
	
	
	/** 
	 * 依tags count 動態建立要顯示的TextView
	 * @param arraySize 
	 */ 
	private void addNewTagItem(int arraySize) {
		// Removes the previous chips and creates one empty TextView per selected id; setNewTagItem
		// fills them.
		linearLayoutTagDisplay.removeAllViews();
		mTagView = new TextView[arraySize];
		for (int i = 0; i < arraySize; i++) {
			mTagView[i] = new TextView(this);
			linearLayoutTagDisplay.addView(mTagView[i]); // 動態將TextView加入這個LinearLayout容器中---addView
		}
	}
	
	/** 
	 * 顯示 place tags (by pair) 
	 * 修改新增tag item 
	 * @param allTags 
	 * @param userTags 
	 */ 
	private void showPlaceTags(EWhereService eWhereService,JSONArray allTags,JSONArray userTags) {
		final ArrayList<JSONObject> usertags = new ArrayList<JSONObject>();
		addNewTagItem(userTags.length());
		
		Log.d("userTags  >>>> " + userTags);
		for (int i = 0; i < userTags.length(); i++) {
			// Ids are compared as strings, so the long 5 in userTags matches a tag whose "id"
			// reads as "5".
			String place_tag_id = userTags.optString(i);
			if (ToolUtils.isEmpty(place_tag_id)) {
				continue;
			}
			for (int j = 0; j < allTags.length(); j++) {
				JSONObject obj =  allTags.optJSONObject(j);
				String tag_id = obj.optString("id");
				if (place_tag_id.equals(tag_id)) {
					if( !usertags.contains(obj)){
						usertags.add(obj);    	
					}
					// Stops at the first tag with a matching id.
					break;
				}
			}
		}
		setNewTagItem(eWhereService,usertags);
		// Visibility depends on the number of selected ids, not on how many of them matched a
		// stored tag.
		boolean isTagShow = (userTags.length() > 0);
		linearLayoutTagDisplay.setVisibility(isTagShow ? View.VISIBLE : View.GONE); //在單選模式下如果沒選tag 就不顯示linearLayoutTagDisplay 反之  則顯示
		frameLayoutTagDisplayDescription.setVisibility(isTagShow ? View.GONE : View.VISIBLE); //在單選模式下如果沒選tag 就顯示frameLayoutTagDisplayDescription 反之  則不顯示
	}

	
	private void setNewTagItem(EWhereService eWhereService, ArrayList<JSONObject> usertags) {
		// Chips are sorted with the same sortAllTagsList the list uses before being filled in
		// order.
		eWhereService.sortAllTagsList(usertags);
		int k = 0;
		for (final JSONObject obj : usertags) {
			try {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
						(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));// 在param中設置寬和長
				//設定txt預設寬高
				params.setMargins(10, 0, 10, 0); //設置邊距                                                                       
				mTagView[k].setText(obj.getString("name"));
				mTagView[k].setLayoutParams(params);//設置這個控件的layout參數
				mTagView[k].setTextColor(Color.parseColor("#FFFFFF")); //設置字體顏色
				mTagView[k].setBackgroundResource(R.drawable.bg_middle_tag_body);
				mTagView[k].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Log.d("into mTagView onClick Event tagId=[" + obj.optLong("id")+ "]");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// k grows even when a name is missing, so chip k always belongs to entry k of
			// usertags.
			k++;
		}
	}


	private boolean applyTag() {
		//回傳成功否
		final boolean isSuccess = false;
		if (mEWhereService != null) {
			progress.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<PlaceSidsWithTagIds> placeWithTags = mTagsWithPlacesManager.getPlaceWithTags();
					if(placeWithTags.size()==0){
						// When no tag holds any place, the list that clearPlaceTags builds from
						// places is sent instead, so applying still sends a request for the edited
						// places.
						placeWithTags = mTagsWithPlacesManager.clearPlaceTags(places);
					}			
					boolean isSuccess = updatePlaces(mEWhereService, placeWithTags);
					// The dialog is closed before navigating; on failure the user stays on this
					// screen.
					progress.dismissProgress();
					if (isSuccess) {
						topBarBackClick();
					}
				}
			}).start();
		}
		return isSuccess;
	}
		
	
	/**the toast message of appllying tags success*/
	private void toastApplyTagsSuccess() {
		ToolUtils.makeTextToast(getApplicationContext(),R.string.tags_applied);
	}


	/**
	 * Runs on the worker thread. Applying the new tag to all edited places and appending it to
	 * placeTags are posted to the UI thread ahead of the UI refresh, so its TagStatus starts as
	 * "all".
	 */
	private boolean usertagCreate(String name) {
		boolean isSuccess = false;
		if (mEWhereService != null) {
			JSONObject obj = mEWhereService.usertagCreate(name);
			Log.d("usertagCreate  obj  >>>> " + obj);
			if (obj != null) {
				final long new_id = obj.optLong("id");
				final JSONObject newTag = obj;
				runOnUiThread(new Runnable() {
					public void run() {
				        TouchListViewToAddPlace(new_id);
				        placeTags.add(newTag);
					}
				});
				// Success only means the service returned an object for the new tag.
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	//更新 place 與所有名ID對應的tags
	private boolean updatePlaces(EWhereService eWhereService,ArrayList<PlaceSidsWithTagIds> placeSidsWithTagIds) {
		
		// The request goes through the field mEWhereService, while the store write uses the
		// eWhereService parameter.
		JSONArray places = mEWhereService.applyUserTag(placeSidsWithTagIds);
		//更新更新 place 與所有名ID對應的tags
		boolean isSuccess = false;
		// A null answer writes nothing to the store and shows no toast, and applyTag then stays on
		// this screen.
		if (places != null) {
			 EWhereStoreInterface store = eWhereService.getDBStoreManager().getEWhereStore();
			 store.placeApplyTagSids(places); //更新指定sids 地點 applytags 至 ewhere library
			 toastApplyTagsSuccess();
			 isSuccess = true;
		}
		return isSuccess;
	}
	
	@Override
	public boolean onKeyDown(int  keyCode, KeyEvent  event){
		 // The back key goes through the same routing as the navigation bar before the default
		 // handling runs.
		 if(keyCode == KeyEvent.KEYCODE_BACK){
			 topBarBackClick();
	   }
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Register a UI handler.
		EWhereService.setCallback(mUICallback);
	}

	@Override
	protected void onPause() {
		// Cancel the registered UI handler.
		super.onPause();
		// Clearing the callback while paused means onReady, the only path to refreshUI, can only
		// arrive while this screen is resumed.
		EWhereService.setCallback(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Picks the return screen from the "caller_class_name" extra. A ClassNotFoundException is
	 * printed and the activity stays open, because only the branches that build an intent call
	 * finish.
	 */
	private void topBarBackClick() {
		// 隱藏小鍵盤，且方法內會有判斷，會判斷目前鍵盤是顯示時才會進行隱藏動作
		ToolUtils.hideKeyboardNotAlways(getApplicationContext(),
				editTextTagSearchInputBox);
		// 如果有指定要回去的Activiy就直接回到指定的Activity，沒有就直接回到EWhereActivity
		if (getIntent().getStringExtra("caller_class_name") != null) {
			String className = getIntent().getStringExtra("caller_class_name");
			Log.d("into test PlaceApplyTagActivity className=[" + className + "]");
			try {
				Intent intent;
				Bundle bundle = new Bundle();
				// The share-location caller is matched by its full name as a string, without
				// Class.forName; it reopens PlaceDetailActivity and passes that caller name on
				// unchanged so the detail screen can go back to it.
				if (className .equals("tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity")) {
					intent = new Intent().setClass(getApplicationContext(),PlaceDetailActivity.class);
					if (mEWhereService != null) {
						EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();
						// Passes the current stored JSON of the first place in places.
						bundle.putString("placeJsonObj", store.getPlaceBySid(places.optLong(0)).toString());  
					}
					bundle.putString("sourceActivity", TagApplyPlaceActivity.class.getSimpleName());
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // 重造Activity的方式
					intent.putExtras(bundle);
					intent.putExtra("caller_class_name",className );
			        startActivity(intent);
			        PlaceApplyTagActivity.this.finish();
				} else {
				// Every other caller name is loaded by reflection and compared against the known
				// screens.
				Class<?> cls = Class.forName(className);
				if (cls.equals(PlaceDetailActivity.class)) {
					Log.d("into TagApplyPlaceActivity back to " + cls);
					intent = new Intent().setClass(getApplicationContext(), cls);
					if (mEWhereService != null) {
						EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();
						bundle.putString("placeJsonObj", store.getPlaceBySid(places.optLong(0)).toString());  
					}
				} else if (cls.equals(PlacesToolActivity.class)) {
					intent = new Intent().setClass(getApplicationContext(), cls);
					intent.setAction("ACTION_APPLY_TAG");
					// In single mode list is null, since only multiple mode reads "placeslist".
					intent.putParcelableArrayListExtra("places",list);
				} else if (cls.equals(EWhereActivity.class)) {
					intent = new Intent().setClass(getApplicationContext(),
							            EWhereActivity.class);
					// The fragment class is put in as a Serializable extra.
					intent.putExtra("init_fragment",PlacesFragment.class);
				} else {
					intent = new Intent().setClass(getApplicationContext(),
							   EWhereActivity.class);
				}
				bundle.putString("sourceActivity",TagApplyPlaceActivity.class.getSimpleName());
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // 重造Activity的方式
				intent.putExtras(bundle);
				// For these branches this activity's own name becomes the caller for the next
				// screen.
				intent.putExtra("caller_class_name",
						PlaceApplyTagActivity.class.getName());
				startActivity(intent);
				PlaceApplyTagActivity.this.finish();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			Log.d("into PlaceApplyTagActivity 沒有指定KEY_CALLER_CLASS_NAME 說要回去哪裡，回到PlacesFragment頁面");
			Intent intent = new Intent().setClass(getApplicationContext(),EWhereActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("sourceActivity",TagApplyPlaceActivity.class.getSimpleName());
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // 重造Activity的方式
			intent.putExtras(bundle);
			intent.putExtra("caller_class_name", PlaceApplyTagActivity.class.getName());
			startActivity(intent);
			PlaceApplyTagActivity.this.finish();
		}
	}
	
	private void replaceFontStyle(final TagView tagView,String keyWord,String tagName) {
		if (!ToolUtils.isEmpty(keyWord)) {
			// Pattern.quote makes regex characters in the keyword literal, and CASE_INSENSITIVE
			// ignores case. Only the first hit is bolded and keeps the tag's own casing: keyword
			// "caf" on "Cafe cafe" gives "<b>Caf</b>e cafe". The rest of the name is HTML-escaped,
			// so "&" or "<" in it shows as typed.
			Matcher m = Pattern.compile(Pattern.quote(keyWord), Pattern.CASE_INSENSITIVE).matcher(tagName);
			String s = m.find() ? TextUtils.htmlEncode(tagName.substring(0, m.start())) + "<b>" + TextUtils.htmlEncode(m.group()) + "</b>" + TextUtils.htmlEncode(tagName.substring(m.end())) : TextUtils.htmlEncode(tagName);
			tagView.tagTextView.setText(Html.fromHtml(s));
		} else {
			// With no keyword the plain name is shown and nothing is bolded.
			tagView.tagTextView.setText(tagName);
		}
	}

	private boolean getShowPortical(long tag_id) {
		 int count = getUsertagsWithPlacesCount(tag_id);
		 // Partial means some but not all edited places have the tag: with 3 places, a count of 1
		 // or 2 gives true, and 0 or 3 gives false.
		 return (count>0 && count < places.length()) ? true : false;
	}

	private int getUsertagsWithPlacesCount(long tag_id) {
		 return mTagsWithPlacesManager.getPlaceCountByTagId(tag_id);
	}
	
	
	//依指定標籤數量 設定選取狀態   0=全選取 1=全不選取 2=部分
	private void setSelectTag(TagView tagView,long tagId, TagStatus status, EWhereService mEWhereService) {
		// The value at the current index chooses the state: 0 = all places, 1 = no place, 2 =
		// partial.
		switch (status.statusType[status.selectedStatus]) {
		case 0:
			// 標籤  全選取
			TouchListViewToAddPlace(tagId);
			tagView.mListButton.setVisibility(View.VISIBLE);
			if (!isSingle) {
				tagView.mFilterButton.setVisibility(View.GONE);
			}
			tagView.mListButton.setChecked(true);
			break;
		case 1:
			// 標籤  不選取
	        mTagsWithPlacesManager.removePlaces(tagId);
	        selectItems.remove(tagId);
	 		tagView.mListButton.setChecked(false);
			tagView.mListButton.setVisibility(View.VISIBLE);
			if (!isSingle) {
				tagView.mFilterButton.setChecked(false);
				tagView.mFilterButton.setVisibility(View.GONE);
			}
			break;
		case 2:
			// 標籤  部分
			mTagsWithPlacesManager.addTag(tagId);
			// 抓取此地點包含哪些已存在的Tags
			EWhereStoreInterface store = mEWhereService.getDBStoreManager().getEWhereStore();
			JSONArray placeIds = places;
			JSONArray placeTagsId = null;
			for (int p = 0; p < placeIds.length(); p++) {
				long placeSid = placeIds.optLong(p);
				JSONObject placeP = store.getPlaceBySid(placeSid);
				placeTagsId = placeP.optJSONArray("tags");
				for (int j = 0; j < placeTagsId.length(); j++) {
					// 地點的tags為物件陣列，取其id比對
					JSONObject placeTag = placeTagsId.optJSONObject(j);
					// A tag entry may be an object with an "id" or a bare id; both forms are
					// compared.
					long place_tag_id = placeTag != null ? placeTag.optLong("id") : placeTagsId.optLong(j);
					if (tagId == place_tag_id) {
						mTagsWithPlacesManager.addPlace(tagId, placeSid);
						break;
					}
				}
			}
			tagView.mFilterButton.setChecked(true);
			tagView.mListButton.setVisibility(View.GONE);
			tagView.mFilterButton.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Assigns the tag to every sid in places and marks it selected; both the "all" state and tag
	 * creation use it.
	 */
	private void TouchListViewToAddPlace( long usertagId) {
	   for (int i = 0; i < places.length(); i++) {
           long placeSid =  places.optLong(i);
           mTagsWithPlacesManager.addPlace(usertagId, placeSid);                                                                                               
	   }
	   selectItems.add(usertagId);
    }
}
