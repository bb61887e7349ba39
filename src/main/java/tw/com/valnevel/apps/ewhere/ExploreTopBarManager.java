/*
 * Wires up the explore screen's top bar, which switches between a search bar and a back bar, and
 * forwards its clicks, touches, focus changes and search submits to a TopBarListener. The
 * constructor finds the views and attaches all handlers, so the listener is in use from then on.
 * Two pieces of state are kept: the mode in mTopBarAction, set by setEditing and setSearching, and
 * mPreviousKeyWord, the last submitted query, which the back button restores into the search box.
 * A one-shot TextWatcher can be armed to report the next text change.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class ExploreTopBarManager {
	protected static EZLog sLog = EZLog.newInstance(true);
	private Context mContext;
	private View mView;
	// Listener
	private TopBarListener mTopBarListener;
	// Top bar
	private View mActionbarSearchPoi;
	private ImageButton mImageButtonMenu;
	private View mActionbarBack;
	private View mRelativeLayoutBack;
	private ImageButton mImageButtonBack;
	// Edit
	private EditText mEditTextSearch;
	private ImageButton mImageButtonClear;
	private ImageButton mImageButtonSearchClearButton;
	private ImageView mImageViewRedIndicator;
	// temp
	private String mPreviousKeyWord;
	/**
	 * Starts as NONE; only setEditing and setSearching change it.
	 */
	private TopBarAction mTopBarAction = TopBarAction.NONE;

	public ExploreTopBarManager(Context context, View view, TopBarListener listener) {
		mContext = context;
		mView = view;
		mTopBarListener = listener;
		// initView must run first, because initViewEvent attaches handlers to the fields that
		// initView fills.
		initView();
		initViewEvent();
	}

	private void initView() {
		// Top bar
		mActionbarSearchPoi = mView.findViewById(R.id.actionbar_searchPoi);
		mActionbarBack = mView.findViewById(R.id.actionbar_back);
		((TextView) mActionbarBack.findViewById(R.id.textView_title)).setText(R.string.drop_a_pin);

		// Edit
		mEditTextSearch = (EditText) mActionbarSearchPoi.findViewById(R.id.editText_search);
		mImageButtonClear = (ImageButton) mActionbarSearchPoi.findViewById(R.id.imageButton_clear);
		mImageButtonSearchClearButton = (ImageButton) mActionbarSearchPoi.findViewById(R.id.imageButton_searchClearButton);
		mImageViewRedIndicator = (ImageView) mActionbarSearchPoi.findViewById(R.id.imageView_redIndicator);

		// control
		mRelativeLayoutBack = mActionbarBack.findViewById(R.id.relativeLayout_back);
		// The menu and back buttons sit in the search bar, while the layout that triggers
		// onEditBack sits in the back bar.
		mImageButtonMenu = (ImageButton) mActionbarSearchPoi.findViewById(R.id.imageButton_menu);
		mImageButtonBack = (ImageButton) mActionbarSearchPoi.findViewById(R.id.imageButton_back);

		if (!mEditTextSearch.isFocused()) {
			mEditTextSearch.requestFocus();
		}
	}

	private void initViewEvent() {
		mRelativeLayoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTopBarListener.onEditBack(v);
			}
		});
		mImageButtonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTopBarListener.onMenu(v);
			}
		});
		mImageButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box is cleared and then refilled with the last submitted query, so typed but
				// unsubmitted text is dropped.
				clearFocus();
				mEditTextSearch.setText("");

				// For example, after submitting "cafe" and then typing "caf", back restores "cafe"
				// and passes false. With no saved query the box stays empty and true is passed.
				if (!isPreviousKeyWordEmpty()) {
					mEditTextSearch.setText(mPreviousKeyWord);
					mTopBarListener.onSearchBack(v, false);
				} else {
					mTopBarListener.onSearchBack(v, true);
				}
			}
		});
		mImageButtonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFocus();
				mEditTextSearch.setText("");
				// Unlike the search-clear button, this sets the saved query to null.
				// isPreviousKeyWordEmpty treats null and empty alike.
				mPreviousKeyWord = null;
				mTopBarListener.onClearSelectedPlace(v);
			}
		});
		mImageButtonSearchClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// setText fires the one-shot TextWatcher here too if it is armed.
				mEditTextSearch.setText("");
				setPreviousKeyWord("");
				mTopBarListener.onClearSearchText(v);
			}
		});
		mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean isDone = false;
				// Accepts either the keyboard's search action or a hardware Enter key. event may
				// be null for IME actions, hence the null check.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// The query is saved before the listener runs, so onEditorAction can read it
					// through getPreviousKeyWord.
					setPreviousKeyWord();
					ToolUtils.hideKeyboardNotAlways(mContext, v);
					mTopBarListener.onEditorAction();
					isDone = true;
				}
				// Returning false for other actions lets the editor's default handling run.
				return isDone;
			}
		});
		mEditTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// isShown is false both while setSearching has made the menu INVISIBLE and while
				// the whole search bar is GONE in editing mode. Focus changes reach the listener
				// only in those states.
				if (!mImageButtonMenu.isShown()) {
					mTopBarListener.onFocusChange(v, hasFocus);
				}
			}
		});
		mEditTextSearch.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = true;
				switch (event.getAction()) {
				// Only ACTION_UP is reported and consumed. Returning false for other actions lets
				// the EditText's own touch handling still receive them.
				case MotionEvent.ACTION_UP:
					mTopBarListener.onEditTouch(v);
					break;
				default:
					flag = false;
					break;
				}
				return flag;
			}
		});
		mEditTextSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTopBarListener.onEditClick(v);
			}
		});
	}

	/**
	 * 設定 Top bar 在編輯模式時的 View
	 * 
	 * @param isEdit
	 */
	public void setEditing(boolean isEdit) {
		if (isEdit) {
			mTopBarAction = TopBarAction.EDITING;
			mActionbarSearchPoi.setVisibility(View.GONE);
			mActionbarBack.setVisibility(View.VISIBLE);
		} else {
			mTopBarAction = TopBarAction.NONE;
			mActionbarSearchPoi.setVisibility(View.VISIBLE);
			mActionbarBack.setVisibility(View.GONE);
		}
	}

	/**
	 * 設定 Top bar 在搜尋模式時的 View
	 * 
	 * @param isSearch
	 *            true:搜尋狀態 false:非搜尋狀態
	 * @param isLockSearchList
	 *            是否鎖定展開搜尋列表
	 */
	public void setSearching(boolean isSearch, boolean isLockSearchList) {
		sLog.d("setSearching  isSearch  [" + isSearch + "]");
		// The soft keyboard is shown only when a search starts; ending a search does not hide it
		// here.
		if (isSearch) {// 搜尋開始
			mTopBarAction = TopBarAction.SEARCHING;
			mImageButtonMenu.setVisibility(View.INVISIBLE);
			ToolUtils.showSoftInput(mContext, mEditTextSearch);
		} else { // 搜尋結束
			mTopBarAction = TopBarAction.NONE;
			mImageButtonMenu.setVisibility(View.VISIBLE);
		}
		// The lock flag alone decides whether the back button shows, independent of isSearch.
		if (isLockSearchList) {
			mImageButtonBack.setVisibility(View.GONE);
		} else {
			mImageButtonBack.setVisibility(View.VISIBLE);
		}
		// Every call hides the red indicator, whichever mode is set.
		setImageViewRedIndicator(View.GONE);
	}

	/**
	 * 設定使用者剛輸入的搜尋關鍵字
	 */
	public void setPreviousKeyWord() {
		// Saves whatever is in the box at the moment, including an empty string.
		setPreviousKeyWord(getSearchText());
	}

	/**
	 * 設定使用者剛輸入的搜尋關鍵字
	 * 
	 * @param keyWord
	 */
	public void setPreviousKeyWord(String keyWord) {
		this.mPreviousKeyWord = keyWord;
	}

	/**
	 * 取得使用者剛輸入的搜尋關鍵字
	 * 
	 * @return
	 */
	public String getPreviousKeyWord() {
		return this.mPreviousKeyWord;
	}

	/**
	 * ExploreTopBar 輸入關鍵字為空時
	 * 
	 * @return true:空字串
	 */
	public boolean isPreviousKeyWordEmpty() {
		// True for null or an empty string; text made only of spaces counts as not empty.
		return TextUtils.isEmpty(mPreviousKeyWord) || mPreviousKeyWord == null;
	}

	/**
	 * 目前 ExploreTopBar 狀態
	 * 
	 * @return
	 */
	public TopBarAction getTopBarAction() {
		return mTopBarAction;
	}

	/**
	 * 取得搜尋字串
	 * 
	 * @return
	 */
	public String getSearchText() {
		return mEditTextSearch.getText().toString();
	}

	/**
	 * 取得搜尋輸入框
	 * 
	 * @return
	 */
	public EditText getEditTextSearch() {
		return mEditTextSearch;
	}

	/**
	 * 清除 EditText Focus
	 */
	public void clearFocus() {
		mEditTextSearch.clearFocus();
	}

	/**
	 * 將搜尋框的文字設為使用者剛輸入的搜尋關鍵字
	 */
	public void setEditTextSearch() {
		// If the saved query is null, TextView.setText(null) shows an empty box.
		setEditTextSearch(this.mPreviousKeyWord);
	}

	/**
	 * 設置搜尋框的文字
	 * 
	 * @param text
	 */
	public void setEditTextSearch(String text) {
		mEditTextSearch.setText(text);
	}

	/**
	 * 設定清除按鈕顯示狀態
	 * 
	 * @param isShow
	 */
	public void setImageButtonClear(boolean isShow) {
		if (isShow) {
			mImageButtonClear.setVisibility(View.VISIBLE);
		} else {
			mImageButtonClear.setVisibility(View.GONE);
		}
	}

	/**
	 * 設定搜尋文字清除按鈕顯示狀態
	 * 
	 * @param isShow
	 */
	public void setImageButtonSearchClear(boolean isShow) {
		if (isShow) {
			mImageButtonSearchClearButton.setVisibility(View.VISIBLE);
		} else {
			mImageButtonSearchClearButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 設定紅色指示圖示的顯示狀態
	 * 
	 * @param visible
	 *            View 的顯示狀態
	 */
	public void setImageViewRedIndicator(int visible) {
		// Takes a raw View visibility constant such as View.GONE rather than a boolean.
		mImageViewRedIndicator.setVisibility(visible);
	}

	/**
	 * Arm the watcher with true before a change you want reported; it removes itself after the
	 * first change.
	 */
	public void enableTextWatcher(boolean flag) {
		sLog.d("enableTextWatcher", flag);
		if (flag) {
			mEditTextSearch.addTextChangedListener(mTextWatcher);
		} else {
			mEditTextSearch.removeTextChangedListener(mTextWatcher);
		}
	}

	// 文字變更一次後即自行移除
	TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			sLog.d("search afterTextChanged");
			// Removing itself inside afterTextChanged makes the report one-shot. Call
			// enableTextWatcher(true) again to catch the next change.
			mTopBarListener.onAfterTextChanged();
			enableTextWatcher(false);
		}
	};

}
