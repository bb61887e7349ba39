/*
 * Shows a searchable, letter-indexed list of countries and returns the chosen one to the activity
 * named by the "caller_class_name" intent extra. onCreate only builds a UICallback; views are
 * wired in initView once that callback, registered in onResume, receives onReady with the service.
 * filledData turns each "#"-separated resource entry into a CountryJSONObject with a sort letter.
 * The list is sorted with PinyinComparator, and filterData narrows it by dialing code or by name
 * and pushes the result to the adapter. The side bar scrolls the list to the first row of a
 * touched letter.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.countrieslistview.CharacterParser;
import tw.com.valnevel.apps.ewhere.countrieslistview.CountryJSONObject;
import tw.com.valnevel.apps.ewhere.countrieslistview.CountrySortAdapter;
import tw.com.valnevel.apps.ewhere.countrieslistview.PinyinComparator;
import tw.com.valnevel.apps.ewhere.countrieslistview.SideBar;
import tw.com.valnevel.apps.ewhere.countrieslistview.SortAdapter;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.util.TextViewUtils;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class CountryListViewActivity extends TrackedActivity{
	private static EZLog Log = EZLog.newInstance(true);
	private ListView mListView;

	private List<CountryJSONObject> mSourceDateList;

	private CharacterParser mCharacterParser;
	private PinyinComparator mPinyinComparator;

	private TextView mDialogText;

	private SortAdapter mSortAdapter;

	private EWhereService mService;
	/**
	 * Created in onCreate, handed to EWhereService in onResume and cleared in onPause, so the
	 * service reaches this activity only while it is resumed.
	 */
	private UICallback mUICallback= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countries_list);
	    
	    // No views are wired here; initView runs only when the service calls onReady on this
	    // callback.
	    mUICallback = createUICallback();
	}

	private UICallback createUICallback() {
        UICallback callback = new UICallback() {
            
            @Override
            public void onReady(EWhereService service) {
            	
                mService = service;
               
                initView(mService);
                findViewById(R.id.relativeLayout_TopBar).requestFocus();
            }
        };
        callback.setCheckLogin(tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN);
        callback.setParent(this);
        return callback;
    }
	
	private void initView(EWhereService service) {
		EditText searchEdit = (EditText)findViewById(R.id.editText_Search);
		View buttonClearEdit = findViewById(R.id.imageButton_clearButton);
		TextViewUtils.setClickClearTextEvent(searchEdit, buttonClearEdit);
		
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});

		mCharacterParser = CharacterParser.getInstance();

		mPinyinComparator = new PinyinComparator();
		SideBar sideBar = (SideBar) findViewById(R.id.sidrbar);
		
		final FrameLayout dialog = (FrameLayout) findViewById(R.id.frameLayout_AlphabetNotification);
		mDialogText = (TextView) dialog.findViewById(R.id.textView_AlphabetNotication);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchActoinUp() {
				dialog.setVisibility(View.GONE);
			}
			
			@Override
			public void onTouchingLetterChanged(String s) {
				dialog.setVisibility(View.VISIBLE);
				// 该字母首次出现的位置
				if ( '#' == s.charAt(0) ){
					mDialogText.setText("");
					setRecentNotificationVisibility(View.VISIBLE);
				} else {
					setRecentNotificationVisibility(View.GONE);
					mDialogText.setText(s);
				}
				
				// -1 means no row starts with that letter, so the list is left where it is.
				int position = mSortAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mListView.setSelection(position);
				}
			}
		});
		
		final View clearButton = findViewById(R.id.frameLayout_clearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText editText_Search = (EditText) findViewById(R.id.editText_Search);
				// Setting null text fires the TextWatcher with an empty string, so filterData
				// restores the full list.
				editText_Search.setText(null);
			}
		});

		mListView = (ListView) findViewById(R.id.country_lvcountry);
		mListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInput(findViewById(R.id.editText_Search));
				// Returning false lets the ListView still scroll and handle clicks after the
				// keyboard is hidden.
				return false;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CountryJSONObject country = (CountryJSONObject)mSortAdapter.getItem(position);
				Intent intent = new Intent();
				// The starting activity must supply "caller_class_name"; the chosen country goes
				// back as the "country" extra.
				intent.setClassName(getApplicationContext(), getIntent().getStringExtra("caller_class_name"));
				intent.putExtra("country", country);
				startActivity(intent);

				finish();
				// Called after finish with zero resources so the switch back shows no animation.
				overridePendingTransition(0, 0);
			}
		});

		try {
			mSourceDateList = filledData(getResources().getStringArray(R.array.phone_code_list));
			
			Collections.sort(mSourceDateList, mPinyinComparator);
			mSortAdapter = new CountrySortAdapter(this, mSourceDateList);
			mListView.setAdapter(mSortAdapter);	
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
		ImageButton buttonRB = (ImageButton) findViewById(R.id.imageButton_BackArrowButton);
		buttonRB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				clickBack();

			}
		});
		
	}
	public void hideSoftInput(View view) {
		ToolUtils.hideKeyboardNotAlways(this, view);
	}
	private void clickBack() {
		Intent intent = new Intent();
		intent.setClassName(getApplicationContext(), getIntent().getStringExtra("caller_class_name"));
		startActivity(intent);

		finish();
		overridePendingTransition(0, 0);	
	}

	/**
	 * Each entry needs at least four "#"-separated parts in the order compare name, display name,
	 * code, short code, so "a#b#c#d" stores a, b, c and d under those keys.
	 */
	private List<CountryJSONObject> filledData(String [] countryCodeStrs) throws JSONException{
		ArrayList<CountryJSONObject> sortList = new ArrayList<CountryJSONObject>();

		for(int i = 0; i < countryCodeStrs.length; i++)
		{
			String [] datas = countryCodeStrs[i].split("[#]");
			JSONObject obj = new JSONObject();
			obj.put("compare_name", datas[0]);
			obj.put("name", datas[1]);
			obj.put("code", datas[2]);
			obj.put("short_code", datas[3]);
			CountryJSONObject countryJsonOBJ = new CountryJSONObject(obj);

			String pinyin = mCharacterParser.getSelling(countryJsonOBJ.getCompareName());
			// Only the first character of the spelling decides the bucket: a spelling starting
			// with "k" gives "K", and one starting with a digit or symbol falls to "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// The object is added before its sort letter is set, which is harmless because the
			// list holds the same reference.
			sortList.add(countryJsonOBJ);
			if(sortString.matches("[A-Z]"))
				countryJsonOBJ.setSortLetters(sortString.toUpperCase());
			else {
				countryJsonOBJ.setSortLetters("#");
			}
		}
		return sortList;

	}

	/**
	 * A filter of digits only, such as "88", keeps countries whose code contains "88". Any other
	 * text keeps countries whose lowercased compare name contains the lowercased filter, or whose
	 * spelling starts with the filter exactly as typed. Blank input after trimming shows every
	 * country.
	 */
	private void filterData(String filterStr){
		filterStr = filterStr.trim();
		List<CountryJSONObject> filterDateList = new ArrayList<CountryJSONObject>();

		if(TextUtils.isEmpty(filterStr)){
			// This is the source list itself, so the sort below re-sorts mSourceDateList in place.
			filterDateList = mSourceDateList;
		}else{
			filterDateList.clear();

			if ( filterStr.matches("[0-9]+") ){
				for(CountryJSONObject sortModel: mSourceDateList){
					String code = sortModel.getCode();
					if(code.indexOf(filterStr.toString()) != -1){
						filterDateList.add(sortModel);
					}
				}
			} else {
				for(CountryJSONObject sortModel: mSourceDateList){
					String name = sortModel.getCompareName().trim().toLowerCase();
					// getSelling is applied to the lowercased name, but the filter is not
					// lowercased for the startsWith test, so that test is case-sensitive.
					if(name.indexOf(filterStr.toLowerCase()) != -1 || mCharacterParser.getSelling(name).startsWith(filterStr.toString())){
						filterDateList.add(sortModel);
					}
				}				
			}

		}

		Collections.sort(filterDateList, mPinyinComparator);
		mSortAdapter.updateListView(filterDateList);
	}

	private void setRecentNotificationVisibility(int visibility) {
		findViewById(R.id.imageView_RecentNotification).setVisibility(visibility);
	}

	@Override
	public void onResume(){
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
	 * Back is turned into clickBack, which starts the caller again. super is never called, and
	 * false is returned for every key.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {       
        if(keyCode == KeyEvent.KEYCODE_BACK){       	
        	clickBack();	        	
        	
        }
        return false;
    }
}
