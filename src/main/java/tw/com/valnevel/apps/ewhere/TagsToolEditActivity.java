/*
 * Shows the user's tags in a list and lets each one be renamed through an overlay dialog. onResume
 * registers the UI callback and onPause clears it. When the service is ready, onReady keeps the
 * service and reloads the tags from the local store. Tapping a row's edit button fills the dialog
 * and records the tag id. The finish button sends the rename off the UI thread, then reloads the
 * list and hides the dialog on the UI thread. The adapter reads mTagContacts directly, so each
 * reload clears and refills that list and then notifies the adapter.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ProgressDialog;
import tw.com.valnevel.util.ToolUtils;

public class TagsToolEditActivity extends TrackedActivity {

	private static EZLog Log = EZLog.newInstance(true);
	private UICallback mUICallback = null;
	private EWhereService mEWhereService;
	private ProgressDialog mProgressDialog = null;

	private ImageButton mBackButton;
	private LinearLayout mApplyButton;
	private FrameLayout mDialogEdit;
	private Button mEditFinishButton;
	private Button mEditCancelButton;
	private EditText mEditTagName;
	private RelativeLayout mRelativeLayoutTagListEmpty;
	private ItemAdapter mTagItemAdapter;
	private ListView mTagListView;
	/**
	 * Backing list of tag JSON objects for the adapter; a row binds only if its entry has string
	 * fields "id" and "name".
	 */
	private ArrayList<JSONObject> mTagContacts = new ArrayList<JSONObject>();
	/**
	 * Id of the tag being renamed, set when a row's edit button is tapped; edit parses it with
	 * Integer.valueOf, so it must hold a decimal int by then.
	 */
	private String mEditingId = "";
	private Set<String> selectItems = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_item_edit);

		Log.d("into onCreate");
		initView();

		mUICallback = createUICallback();

	}

	private void initView(){

		mBackButton = (ImageButton) this.findViewById(R.id.imageButton_backButton);
		mApplyButton = (LinearLayout) this.findViewById(R.id.linarLayout_buttonApply);
		mDialogEdit = (FrameLayout) this.findViewById(R.id.frameLayout_dialogEditTag);
		mEditTagName = (EditText) this.findViewById(R.id.editText_inputboxEditTag);
		mEditFinishButton = (Button) this.findViewById(R.id.button_dialogEdit);
		mEditCancelButton = (Button) this.findViewById(R.id.button_dialogCancel);
		mRelativeLayoutTagListEmpty = (RelativeLayout) findViewById(R.id.relativeLayout_tagListNoContent);

		mProgressDialog = ProgressDialog.createProgressDialog(TagsToolEditActivity.this, 10L, null);
		// Not cancelable, so the user cannot dismiss it while a rename is running; the worker
		// thread in edit dismisses it.
		mProgressDialog.setCancelable(false);

		initListView();


		// Giving the overlay a click listener makes it clickable, so taps on it are consumed here
		// instead of reaching the list behind it.
		mDialogEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("into you can only touch me, without over.");
			}
		});

		mEditFinishButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				edit(mEWhereService);

			}
		});

		mEditCancelButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				Log.d("into TagsToolActivity onClick mEditCancelButton");

				mEditTagName.setText("");
				mDialogEdit.setVisibility(View.GONE);
				selectItems.clear();
				ToolUtils.hideKeyboardNotAlways(TagsToolEditActivity.this, mEditTagName);
			}

		});

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("into TagToolActivity onClick mBackButton");
				ToolUtils.hideKeyboardNotAlways(TagsToolEditActivity.this, mEditTagName);
				finish();


			}
		});

		// Nothing is pending at this point, because edit sends each rename as soon as it is
		// confirmed, so apply only hides the keyboard and closes the screen like back does.
		mApplyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("into TagToolActivity onClick mApplyButton editMode");

				ToolUtils.hideKeyboardNotAlways(TagsToolEditActivity.this, mEditTagName);
				finish();
			}
		});

	}





	private void setData(EWhereService service) {

		refreshTagUI(service);

	}


	/**
	 * Builds the service callback: onReady keeps the service for edit and the list rows, then
	 * loads the tags into the list.
	 */
	private UICallback createUICallback(){

		UICallback callback = new UICallback(){

			@Override
			public void onReady(EWhereService service) {
				Log.w("onReady ==>" + service);

				mEWhereService = service;
				setData(service);
			}
		};

		callback.setParent(this);

		return callback;
	}

	/**
	 * Renames the tag whose id is in mEditingId to the text in the dialog. Empty text only shows a
	 * toast and leaves the dialog open. Otherwise it shows the progress dialog, hides the keyboard
	 * and calls usertagUpdate on a new thread. The response is only logged, and the list is
	 * reloaded from the local store whatever the response holds.
	 */
	public void edit(final EWhereService service){


		if(mEWhereService != null){

			final String editTagText = mEditTagName.getText().toString();
			if(TextUtils.isEmpty(editTagText)){
				Toast.makeText(this.getApplicationContext(), getString(R.string.enter_a_tag_name), Toast.LENGTH_SHORT).show();
			}else{
				mProgressDialog.show();
				ToolUtils.hideKeyboardNotAlways(TagsToolEditActivity.this, mEditTagName);


				new Thread(){

					@Override
					public void run() {
						// Example: renaming the tag with id "12" to "Work" calls usertagUpdate(12,
						// "Work").
						JSONObject response = mEWhereService.usertagUpdate(Integer.valueOf(mEditingId), editTagText);
						Log.d("into PlacesFragment doAddTag response=>["+response+"]");

						// Views may only be touched on the UI thread, so the reload and the dialog
						// reset are posted through runOnUiThread.
						post( new Runnable(){
							@Override
							public void run() {

								refreshTagUI(service);
								mEditTagName.setText("");
								mDialogEdit.setVisibility(View.GONE);


							}
						});


						mProgressDialog.dismiss();
					}
				}.start();
			}


		}
	}

	public boolean usertagUpdate(){
		boolean result = false;
		return result;
	}

	public boolean usertagDelete(){
		boolean result = false;
		return result;
	}


	/**
	 * Replaces the backing list and binds the adapter; the adapter reads the mTagContacts field on
	 * each call, so later reloads only need to clear and refill it.
	 */
	private void initListView() {
		mTagContacts = new ArrayList<JSONObject>();
		mTagListView = (ListView) this.findViewById(R.id.listView_tag);
		mTagItemAdapter = new ItemAdapter(TagsToolEditActivity.this);
		mTagListView.setAdapter(mTagItemAdapter);
	}


	/**
	 * Reloads the tags from the local store into mTagContacts. A null service returns at once and
	 * leaves the list as it was. A null or empty tag array shows the empty placeholder; otherwise
	 * the placeholder is hidden and every entry is appended in store order.
	 */
	public void refreshTagUI(EWhereService service){
		if(service == null){
			Log.d("refreshUI(), talkService is null.");
			return;
		}

		//清空資料
		mTagContacts.clear();
		try {

			JSONArray userTags = service.getDBStoreManager().getEWhereStore().getTags();
			if(userTags != null && userTags.length() > 0){
				mRelativeLayoutTagListEmpty.setVisibility(View.GONE);
				for(int i=0; i< userTags.length(); i++){
					Log.d("into testFile userTags.getJSONObject(i)=>["+userTags.getJSONObject(i)+"] ");
					mTagContacts.add(userTags.getJSONObject(i));
				}

			}else{
				mRelativeLayoutTagListEmpty.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(mTagItemAdapter != null){
			mTagItemAdapter.notifyDataSetChanged();
		}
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
	 * Row view holder, stored in the row's tag so that recycled rows skip findViewById.
	 */
	private class ContactView {

		TextView mUsertagName;
		ImageButton mUsertagEdit;
		View root;
		public ContactView(View convertView){
			root = convertView;
			mUsertagName = (TextView) convertView.findViewById(R.id.textView_tagItemName);
			mUsertagEdit = (ImageButton) convertView.findViewById(R.id.imageButton_tagEditButton);
		}
	}

	/**
	 * Binds one tag to a row: it shows the tag's name and sets click listeners that capture this
	 * tag's id and name, replacing any listeners left from the row's previous tag. getString
	 * throws if "id" or "name" is missing, and getView catches that.
	 */
	private void refreshItemView(ContactView contactView, JSONObject json, EWhereService talkService) throws Exception {
		Log.d(json);

		final String userTagId = json.getString("id");
		final String userTagName = json.getString("name");
		contactView.mUsertagName.setText(userTagName);

		contactView.mUsertagEdit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Shows the dialog filled with the tag's current name and remembers the tag's id
				// for edit.
				mDialogEdit.setVisibility(View.VISIBLE);
				mEditTagName.setText(userTagName);
				mEditingId = userTagId;
				mEditTagName.requestFocus();
				ToolUtils.showSoftInput(TagsToolEditActivity.this, mEditTagName);
			}
		});
		contactView.root.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Log.d("into PlacesFragment ListViewOnTouch usetTagId=["+userTagId+"]");
			}
		});

	}




	private class ItemAdapter extends BaseAdapter{

		LayoutInflater mInflater;
		public ItemAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mTagContacts.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mTagContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// optLong gives 0 when "id" is missing or not a number.
			return getItem(position).optLong("id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject group = getItem(position);

			ContactView view = null;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.component_usertag_edit_item, parent, false);
				view = new ContactView(convertView);
				convertView.setTag(view);
				// The background button is disabled only when a row is first inflated; recycled
				// rows keep that state.
				convertView.findViewById(R.id.imageButton_tagItemBackground).setEnabled(false);
			}else{
				view = (ContactView) convertView.getTag();
			}

			try {
				refreshItemView(view, group, mEWhereService);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	public void post(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
