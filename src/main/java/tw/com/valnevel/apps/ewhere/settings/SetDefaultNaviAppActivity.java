/*
 * Lets the user choose which third-party navigation app is the default. The list is built only
 * after the background service reports ready through a UI callback, which is registered on resume
 * and cleared on pause. The adapter reads the app list and the current default from that service's
 * navigation manager. Tapping a row stores that app as the default, refreshes the list and returns
 * to the main activity's settings screen, the same path the back button and the back key take.
 */
package tw.com.valnevel.apps.ewhere.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.SettingsFragment;
import tw.com.valnevel.apps.ewhere.TrackedActivity;
import tw.com.valnevel.apps.ewhere.service.EWhereService;
import tw.com.valnevel.apps.ewhere.service.UICallback;
import tw.com.valnevel.apps.ewhere.thirdpartynavimanager.BaseNaviApp;
import tw.com.valnevel.apps.ewhere.util.ListViewCountsInfo;
import tw.com.valnevel.util.EZLog;

public class SetDefaultNaviAppActivity extends TrackedActivity
{
	protected static EZLog sLog = EZLog.newInstance(true);
	Context mContext;

	private DragSortListView mListView;
	private NaviAppAdapter mListAdapter;
	private DragSortController mDragSortController;

	private UICallback mUICallback = null;

	private EWhereService mEWhereService = null;


	/**
	 * These are the drag start and remove modes handed to the controller; dragging itself stays
	 * off on the list.
	 */
	public int dragStartMode = DragSortController.ON_DOWN;
	public int removeMode = DragSortController.FLING_REMOVE;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = this;

		setContentView(R.layout.settings_select_default_navi_app);

		initView();

		// The callback is created after setContentView because its onReady builds the list from
		// views that must already exist.
		mUICallback = createUICallback();
	}

	private void initView()
	{
		// Top Bar
		View topbar = findViewById(R.id.layout_actionbar);
		View goBack = topbar.findViewById(R.id.relativeLayout_back);
		goBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				backToFront();

			}
		});

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The service holds this activity's callback only while the activity is resumed; onPause
		// clears it again.
		EWhereService.setCallback(mUICallback);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		EWhereService.setCallback(null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * The service passes itself in through onReady. mEWhereService is set, and the list built,
	 * only at that point, so adapter code must not run before it.
	 */
	private UICallback createUICallback()
	{
		UICallback uiCallback = new UICallback()
		{

			@Override
			public void onReady(EWhereService eWhereService)
			{
				sLog.d("onReady ==>" + eWhereService);

				mEWhereService = eWhereService;

				initListView(SetDefaultNaviAppActivity.this);
			}
		};

		uiCallback.setParent(this);

		return uiCallback;
	}

	/**
	 * Only the back key is consumed; every other key returns false without calling
	 * super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			 backToFront();
			 result = true;
			break;
		}
		return result;
	}

	/**
	 * Reads the caller class name from the launching intent, but the target is EWhereActivity in
	 * both branches. The intent asks that activity to show the settings fragment with an empty
	 * bundle and to be reordered to the front instead of recreated. This activity then finishes
	 * with no transition animation. If the name does not load as a class, the
	 * ClassNotFoundException is printed and this activity stays open.
	 */
	private void backToFront()
	{
		String callerClassName = getIntent().getStringExtra("caller_class_name");

		try
		{
			Class<?> nextClass = Class.forName(callerClassName);

			Intent intent;
			if (nextClass.equals(EWhereActivity.class))
			{
				intent = new Intent().setClass(getApplicationContext(), nextClass);
			}
			else
			{
				intent = new Intent().setClass(getApplicationContext(), EWhereActivity.class);
			}
			intent.putExtra("init_fragment", SettingsFragment.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);// 回到原來的Activity

			Bundle param = new Bundle();
			intent.putExtra("init_fragment_bundle", param);

			startActivity(intent);
			finish();

			// Passing 0, 0 turns off both the enter and the exit animations.
			overridePendingTransition(0, 0);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs from onReady, so the service and its navigation manager are available when the adapter
	 * is filled.
	 */
	private void initListView(Context context)
	{
		mListView = (DragSortListView) findViewById(R.id.listView_naviApps);

		mDragSortController = buildController(mListView);

		mListView.setFloatViewManager(mDragSortController);
		mListView.setOnTouchListener(mDragSortController);
		mListView.setDragEnabled(false);

		mListView.setDragEnabled(false);

		setListAdapter(context);
	}

	/**
	 * Builds the list's controller with sorting and removing disabled.
	 */
	private DragSortController buildController(DragSortListView dslv)
	{
		DragSortController controller = new DragSortController(dslv);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(false);
		controller.setDragInitMode(dragStartMode);
		controller.setRemoveMode(removeMode);

		return controller;
	}

	/**
	 * With a null context the list gets no adapter.
	 */
	private void setListAdapter(Context context)
	{
		if (context != null)
		{
			mListAdapter = new NaviAppAdapter(context, R.layout.setting_navi_list_item, R.id.textView_ContactItemName, mEWhereService
					.getThirdPartyNaviManager().getNaviApps());

			mListView.setAdapter(mListAdapter);

			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each row shows one app's name and icon, plus a checkbox that is checked only for the app the
	 * navigation manager reports as the default.
	 */
	public class NaviAppAdapter extends ArrayAdapter<BaseNaviApp>
	{
		private LayoutInflater mInflater;
		private ArrayList<BaseNaviApp> mList;
		public ListViewCountsInfo countsInfo = null;

		public NaviAppAdapter(Context context, int resource, int textViewResourceId, ArrayList<BaseNaviApp> data)
		{
			super(context, resource, textViewResourceId, data);

			mInflater = LayoutInflater.from(context);
			mList = data;
		}

		public ArrayList<BaseNaviApp> getList()
		{
			return mList;
		}

		/**
		 * Rows are recycled. A new view is inflated, and its holder stored as the tag, only when
		 * convertView is null; otherwise the holder is read back from the tag. Any exception while
		 * filling the row is printed and the row is returned as it is.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			BaseNaviApp mContent = mList.get(position);

			PlaceViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.setting_navi_list_item, parent, false);
				holder = new PlaceViewHolder(convertView);
				convertView.setTag(holder);
			}
			else
			{
				holder = (PlaceViewHolder) convertView.getTag();
			}

			try
			{
				refreshItemView(position, holder, parent, mContent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * The checked state is worked out for each row. With no default set, every box is
		 * unchecked. With a default set, a box is checked only when the default's isMe matches
		 * this item's package name; with three apps and the second as default, only the second row
		 * is checked.
		 */
		private void refreshItemView(int position, final PlaceViewHolder convertView, ViewGroup parent, final BaseNaviApp item)
		{

			if (item != null)
			{

				// set appName
				convertView.mAppName.setText(item.getDisplayName());
				// set appImg
				convertView.mAppImage.setImageResource(item.getIconResId());

				sLog.d("into NaviAppTest " + "item packageName=[" + item.getPackageName() + "]," + "Name=[" + item.getDisplayName() + "],"
						+ "isDefaultNaviApp=[" + mEWhereService.getThirdPartyNaviManager().isDefaultNaviApp() + "]");

				sLog.d("into NaviAppTest isDefaultNaviApp=[" + mEWhereService.getThirdPartyNaviManager().isDefaultNaviApp() + "]");

				sLog.d("into NaviAppTest Start");
				if (mEWhereService.getThirdPartyNaviManager().isDefaultNaviApp())
				{
					sLog.d("into NaviAppTest 01");
					if (mEWhereService.getThirdPartyNaviManager().getDefaultNaviApp().isMe(item.getPackageName()))
					{
						sLog.d("into NaviAppTest 02");
						convertView.mOptionListItemSelect.setChecked(true);
					}
					else
					{
						sLog.d("into NaviAppTest 03");
						convertView.mOptionListItemSelect.setChecked(false);
					}
					sLog.d("into NaviAppTest 04");
				}
				else
				{
					sLog.d("into NaviAppTest 05");
					convertView.mOptionListItemSelect.setChecked(false);
				}

				sLog.d("into NaviAppTest End");
				// The listener is replaced on every bind, so a recycled row always acts on the
				// item it is showing now.
				convertView.mRelativeLayoutRoot.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// 1. set Default Navi
						mEWhereService.getThirdPartyNaviManager().setDefaultNaviApp(item);

						// 2.Refresh UI
						mListAdapter.notifyDataSetChanged();

						// 3. finish this page
						backToFront();
					}
				});

			}
		}

		/**
		 * Finds the row's child views once per inflated view; the checkbox is made visible here.
		 */
		private class PlaceViewHolder
		{
			View root;
			TextView mAppName;
			ImageView mAppImage;
			CheckBox mOptionListItemSelect;
			View mRelativeLayoutRoot;

			public PlaceViewHolder(View convertView)
			{
				root = convertView;

				mAppName = (TextView) convertView.findViewById(R.id.textView_ContactItemName);
				mAppImage = (ImageView) convertView.findViewById(R.id.imageView_ContactItemImage);
				mOptionListItemSelect = (CheckBox) convertView.findViewById(R.id.option_listItemSelect);
				mOptionListItemSelect.setVisibility(View.VISIBLE);
				mRelativeLayoutRoot = convertView.findViewById(R.id.relativeLayout_root);
			}

		}

	}
}
