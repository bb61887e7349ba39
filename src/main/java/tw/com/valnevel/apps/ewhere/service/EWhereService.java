/*
 * Central service hub for the app's data and screen routing. Push events, foreground returns and
 * notification taps decide which screen opens, based on the account login state. They also mark
 * sync functions invalid on the inherited SyncManager, whose completions come back through
 * mSyncCallback and reach the UI through the static helper's delegate. Other methods call the
 * place, share and tag web APIs, mirror successful replies into the local store, and read
 * contacts, users and groups from it. init must run before the sync and sequence methods, because
 * it binds mSyncCallback and creates the SequenceManager they use.
 */
package tw.com.valnevel.apps.ewhere.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valnevel.apps.ewhere.Constants;
import tw.com.valnevel.apps.ewhere.EWhereActivity;
import tw.com.valnevel.apps.ewhere.ExploreFragment;
import tw.com.valnevel.apps.ewhere.LoginActivity;
import tw.com.valnevel.apps.ewhere.PlaceDetailActivity;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.ReceivedContentActivity;
import tw.com.valnevel.apps.ewhere.ReceivedFragment;
import tw.com.valnevel.apps.ewhere.SplashActivity;
import tw.com.valnevel.apps.ewhere.ewmpp.EWhereEWMPP;
import tw.com.valnevel.apps.ewhere.groupshare.ContactJSONObject;
import tw.com.valnevel.apps.ewhere.mobileContacts.ContactAccessorNewApi;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.PlaceSidsWithTagIds;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.SequenceManager;
import tw.com.valnevel.apps.ewhere.service.sequencemanager.TagIdsWithPlaceSids;
import tw.com.valnevel.apps.ewhere.util.SyncManager;
import tw.com.valnevel.apps.ewhere.util.TutorialStateManager;
import tw.com.valnevel.apps.ezmap.EZLatLng;
import tw.com.valnevel.contentprovider.eleadrive.ContactType;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.ezaccountmanager.ValnevelAccountForPhone;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;
import tw.com.valnevel.util.net.Response;
import tw.com.valnevel.webapi.ewhere.PlaceData;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;
import tw.com.valnevel.webapi.ewhere.parameter.SequenceInterface;

public class EWhereService extends BaseEWhereService {
	private static EZLog sLog = EZLog.newInstance(true);
	/**
	 * Static, so a screen can register its UICallback through setCallback without holding the
	 * service instance; onCreate and onDestroy attach and detach each service instance.
	 */
	private static EWhereServiceHelper sHelper = new EWhereServiceHelper();

	EWhereEWMPP mEWhereEWMPP;
	private TutorialStateManager mTutorialStateManager;
	private ContactAccessorNewApi mobileContactsApi;
	private SequenceManager mSequenceManager;
	/**
	 * Tag filter chosen by the UI. The array reference is kept as given, so later changes by the
	 * caller show through getTagsFilterParameter.
	 */
	private long[] mTagSids;
	/**
	 * Cleared on every return to the foreground, so the GPS notice can be shown again once per
	 * foreground session.
	 */
	private boolean mIsGpsDialogNoticed = false;
	/**
	 * Outcome of the last createPlaceShare. It is reset to null at the start of each call and only
	 * set when the server answers 400 with body code 400200.
	 */
	private JSONObject mJSONObj = null;
	/**
	 * Held only in memory; onDestroy sets it back to null.
	 */
	private EZLatLng mFindMyCarLocationRecord;

	@Override
	public void init() {
		sLog.d("onCreated");
		// The helper is bound before super.init, so the base set-up can already reach the UI
		// callback.
		sHelper.onCreate(this);
		super.init();
		// mSyncCallback is registered only when the base class provides a sync manager; without
		// this step, sync completions never reach the UI.
		if (mSyncManager != null)
			mSyncManager.init(this, mSyncCallback);
		mEWhereEWMPP = new EWhereEWMPP(this.getApplicationContext());
		mTutorialStateManager = new TutorialStateManager();
		mobileContactsApi = new ContactAccessorNewApi();
		// Place creation and deletion, tag create/delete/apply and sequence changes are all
		// delegated to this manager.
		mSequenceManager = new SequenceManager(this,mApplicationContext);

	}

	public EWhereEWMPP getEWhereEWMPP() {
		return mEWhereEWMPP;
	}

	@Override
	public void onStartCommanded(Intent intent){
		sLog.d("onStartCommanded");
	}
	@Override
	public void onNotification(Intent notifyIntent,String notificationData) {
		// The current screen decides the route: nothing happens on the login screen. Otherwise a
		// logged-out account goes to LoginActivity, and a logged-in one with empty notification
		// data gets a full sync and EWhereActivity. Non-empty data starts nothing here.
		sLog.v("notificationData==>" + notificationData);
		UICallback callback = getUICallback();
		if (callback != null && callback.getParent() instanceof LoginActivity) {
			// 在登入畫面時不處理
		}
		else {
			boolean isLogined = false;
			Intent intent = new Intent();
			try {
				// If the login check throws, isLogined stays false and the user is sent to the
				// login screen.
				isLogined = ValnevelAccountForPhone.isLogin(mApplicationContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
			sLog.v("目前是否有登入===>" + isLogined);
			intent.addFlags(32768);
			intent.addFlags(268435456);
			if (!isLogined) {
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
			else {
				if (TextUtils.isEmpty(notificationData)) {
					syncAll();
					intent.setClass(this, EWhereActivity.class);
					startActivity(intent);
				}
			}
		}
	}

	public static void setCallback(UICallback callback) {
		sHelper.setCallback(callback);
	}

	@Override
	public void onChangeBackground() {
		sLog.d("into serviceTest onChangeBackground 進入背景");
	}

	@Override
	public void onChangeForeground() {
		sLog.d("into serviceTest onChangeForeground 進入前景");
		// The GPS flag is reset before anything else, so dialogs raised during this return may
		// show again.
		initIsGpsDialogNoticed();
		// A sync queued while the app was in the background waits for this.
		if (mSyncManager != null)
			checkSyncData();
		// Queued rather than run inline; the callback is read inside run(), so it reflects the
		// screen that is current when the queue executes.
		ServiceQueue.getInstance().putOnStartCommand(new Runnable() {
			@Override
			public void run() {
				UICallback callback = sHelper.getUICallback();
				// Screens reporting NON_CHECK are left alone. CHECK_LOGIN screens move to
				// SplashActivity once an account is logged in. CHECK_LOGOUT screens are sent to
				// login when the account has been logged out elsewhere.
				if (callback != null
						&& callback.checkLogin() != tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.NON_CHECK) {
					Context applicationContext = getApplicationContext();
					if (applicationContext != null) {
						if (callback.checkLogin() == tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGIN) {
							if (ValnevelAccountForPhone.isLogin(applicationContext)) {
								Intent intent = new Intent(applicationContext, SplashActivity.class);
								intent.addFlags(32768);
								intent.addFlags(268435456);
								applicationContext.startActivity(intent);
								// The old screen is finished only after the next one is started,
								// so the task never runs out of activities in between.
								callback.finish();
							}
						}
						else if (callback.checkLogin() == tw.com.valnevel.apps.ewhere.service.core.UICallback.AccountCheck.CHECK_LOGOUT) {
							if (!ValnevelAccountForPhone.isLogin(applicationContext)) {
								// Local logout cleanup runs before the login screen is opened.
								logoutHandler(false);
								sLog.w("帳號已被登出，進前景[" + callback + "]");
								Intent intent = new Intent(applicationContext, LoginActivity.class);
								intent.addFlags(32768);
								intent.addFlags(268435456);
								applicationContext.startActivity(intent);
								callback.finish();
							}
						}
					}
				}
			}

		});

	}

	public void changeToActivity(final Activity activity) {
		// Routing for a pass-through activity runs on a new thread. The activity is finished after
		// the try block, so it closes even when routing throws.
		new Thread() {
			@Override
			public void run() {
				try {
					boolean isLogined = false;
					Intent intent = new Intent();
					try {
						isLogined = ValnevelAccountForPhone.isLogin(mApplicationContext);
					} catch (Exception e) {
						e.printStackTrace();
					}
					sLog.v("目前是否有登入===>" + isLogined);
					intent.addFlags(32768);
					intent.addFlags(65536);
					if (!isLogined) {
						intent.setClass(activity, LoginActivity.class);
					}
					else {
						syncAll();
						Intent myIntent = activity.getIntent();
						// The caller_class_name extra picks the target. Absent or unknown, it is
						// EWhereActivity. For the share-location caller, an ACTION_TOGO intent
						// opens EWhereActivity with the togo id, and any other action opens
						// PlaceDetailActivity with the place JSON.
						String className = myIntent.getStringExtra("caller_class_name");
						if (className == null) {
							intent.setClass(activity, EWhereActivity.class);
						}
						else {
							if (className.equals("tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity")) {
								Bundle bundle = myIntent.getBundleExtra("init_fragment_bundle");
								Bundle boundle = new Bundle();
								// An intent with no action throws here. The outer catch logs it,
								// and the activity then finishes without starting anything.
								if (myIntent.getAction().equals(Constants.ACTION_TOGO)) {
									intent.setAction(Constants.ACTION_TOGO);
									// The togo id is copied into a fresh bundle with isExpand
									// false, which EWhereActivity receives as
									// init_fragment_bundle.
									boundle.putLong("togo", bundle.getLong("togo"));
									sLog.d("into InvisibleActivityTest sendLocationMessageToEWhereToGo togo=[" + bundle.getLong("togo") + "]");
									boundle.putBoolean("isExpand", false);
									intent.setClass(activity, EWhereActivity.class);
									intent.putExtra("init_fragment_bundle", boundle);
								}
								else {
									intent.setClass(activity, PlaceDetailActivity.class);
									// Unlike the togo branch, the place JSON is added as plain
									// extras rather than inside init_fragment_bundle, and the
									// caller name is passed on.
									boundle.putString("placeJsonObj",bundle.getString("placeJsonObj").toString());
									intent.putExtra("caller_class_name", "tw.com.valnevel.apps.eztalkmessenger.ui.talkscreen.sharelocation.ShareLocationFragmentActivity");
									intent.putExtras(boundle);
								}
							}
							else {
								intent.setClass(activity, EWhereActivity.class);
							}
						}
					}
					activity.startActivity(intent);
					// A zero animation pair makes the switch appear instant.
					activity.overridePendingTransition(0, 0);
					
				} catch (Exception transientEx) {
					sLog.i(transientEx.toString());
				}
				activity.finish();

			}
		}.start();
	}


	public JSONArray getContacts(boolean isAsc) {
		// The flag only picks the ordering clause passed to the store; both branches return the
		// same contacts.
		if (isAsc) {
			//正向的使用者SID順序（從小到大）
			return getDBStoreManager().getEleaDriveStore().getContacts("sid ASC");
		}
		else {
			//反向的使用者SID順序（從大到小）
			return getDBStoreManager().getEleaDriveStore().getContacts("sid DESC");
		}

	}


	//userIds:[40603,40604]
	//在datadb 找律組
	public JSONObject getUserGroupByUserIds(JSONArray newAry) {
		try {
			// The requested ids become a set, so duplicates collapse. The first group whose
			// user_ids set is equal is returned: [40603,40604] matches a group holding
			// [40604,40603], but not one holding [40603,40604,40605]. A parse error returns null.
			HashSet<Integer> useridsArg = new HashSet<Integer>();
			for (int i = 0; i < newAry.length(); i++) {
				useridsArg.add(newAry.getInt(i));
			}
			JSONArray groups = getDBStoreManager().getEleaDriveStore().getGroups();
			for (int i = 0; i < groups.length(); i++) {
				JSONObject jsonObject = groups.getJSONObject(i);
				HashSet<Integer> groupids = new HashSet<Integer>();
				JSONArray useridsAry = jsonObject.getJSONArray("user_ids");
				for (int j = 0; j < useridsAry.length(); j++) {
					Integer userid = useridsAry.getInt(j);
					groupids.add(userid);
				}
				//成員集合完全相同
				if (useridsArg.size() == groupids.size() && useridsArg.containsAll(groupids)) {
					return jsonObject;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	public JSONObject getUserBySid(long userSid) {
		return getDBStoreManager().getEleaDriveStore().getUserBySid(userSid);
	}

	public boolean isContact(JSONObject user) {
		// A missing sid reads as 0, which isContact(long) treats as not a contact.
		long userSid = user.optLong("sid");
		return isContact(userSid);
	}

	public boolean isContact(long userSid) {
		boolean ret = false;
		// Sids of zero or below return false without a store lookup.
		if (userSid > 0) {
			if (getDBStoreManager().getEleaDriveStore().getContactByUserSid(userSid) != null) {
				ret = true;
			}
			else {
				ret = false;
			}
		}
		return ret;
	}

	public JSONObject getCurrentUser() {

		long currentUserSid = getCurrentUserSid();
		return getDBStoreManager().getEleaDriveStore().getUserBySid(currentUserSid);
	}

	public boolean isCurrentUserSetPassword() {
		// A missing is_set_password setting reads as false.
		return getDBStoreManager().getEleaDriveStore().settings().optBoolean("is_set_password");
	}

	@Override
	public void onEPNSEvent(String event, String message) {
		sLog.d("epns狀態改變[" + event + "],message[" + message + "]");
		// Only the onCreated event triggers a full sync; onClosed and onStatus are only logged.
		if ("onCreated".equals(event)) {
			syncAll();
		}
		else if ("onClosed".equals(event)) {

		}
		else if ("onStatus".equals(event)) {

		}

	}

	@Override
	public void onEPNSMessage(String action, String event,String msg) {
		sLog.d("into Test onEPNSMessage 收到push,response[" + action + "],event[" + event + "],msg[" + msg + "]");
		// Each push action maps to an invalidation. TOGO instead hands the stored togo straight to
		// the UI. PLACE and TAG share one refresh that includes SEQUENCE. MYCAR pushes are handled
		// in preprocessOnMyCar, and unknown actions are only logged.
		if ("tw.com.valnevel.ewhere.TOGO".equals(action)) {
			getUICallbackDelegate().onTogoFetch(getTogo());
		}
		else if ("tw.com.valnevel.ewhere.PLACE".equals(action)) {
			syncTagAndPlace();
		}
		else if ("tw.com.valnevel.ewhere.TAG".equals(action)) {
			syncTagAndPlace();
		}
		else if ("tw.com.valnevel.ewhere.V2.2_SHARE_RECEIVED".equals(action)) {
			sLog.d("into 收到push,response[" + action + "],event[" + event + "],msg[" + msg + "]");
			syncShareReceived();
		}
		else if ("tw.com.valnevel.ewhere.V2.2_SHARE_SENT".equals(action)) {
			syncShareSent();
		}
		else if ("tw.com.valnevel.ewhere.PLACE_TAG_SEQUENCE".equals(action)) {
			sLog.d("into Test onEPNSMessage 執行同步Sequence");
			syncSequence();
		}
	}



	public synchronized void showPlaceShareNotification(Context context, long sharePlaceCid) {
		// Single-share notification: tapping opens ReceivedContentActivity with the share cid as
		// extra "id". FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with
		// the same request code.
		final String app_name = getString(R.string.app_name);
		Bundle bundle = new Bundle();
		bundle.putLong("id", sharePlaceCid);
		String notifiSubject = context.getString(R.string.you_got_ewhere_message);
		Intent intent = new Intent();
		intent.setClassName(mApplicationContext, ReceivedContentActivity.class.getName());
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = mReceivedPlaceNotificationManager.generateNotificationCompatBuilder()
				.setTicker(notifiSubject)
				.setSmallIcon(R.drawable.icon_ewhere_notification)
				.setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
				.setContentTitle(app_name).setContentText(notifiSubject).build();
		mReceivedPlaceNotificationManager.notify(notification);
	}

	public synchronized void showPlacesShareNotification(Context context, long count) {
		final String app_name = getString(R.string.app_name);
		sLog.v("showPlacesShareNotification count[" + count + "]");
		// The count is cast to int for the format string, so a count of 3 fills the unread-message
		// text with 3.
		String notifiSubject = String.format(getString(R.string.ewhere_notification_unreadmeg), (int) count);

		Intent intent = new Intent();
		intent.setClassName(mApplicationContext, EWhereActivity.class.getName());
		// The extra carries the fragment class itself, so EWhereActivity opens on
		// ReceivedFragment.
		intent.putExtra("init_fragment", ReceivedFragment.class);
		intent.addFlags(131072);
		// This pending intent and the one in showMyCarAvnSetNotification have the same component
		// but different request codes, so each keeps its own "init_fragment".
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = mReceivedPlaceNotificationManager.generateNotificationCompatBuilder()
				.setTicker(notifiSubject)
				.setSmallIcon(R.drawable.icon_ewhere_notification)
				.setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
				.setContentTitle(app_name).setContentText(notifiSubject).build();
		mReceivedPlaceNotificationManager.notify(notification);
	}

	public void showMyCarAvnSetNotification() {
		final String app_name = getString(R.string.app_name);
		// Goes through the car notification manager rather than the received-place one, and opens
		// EWhereActivity on ExploreFragment.
		String notifiSubject = getString(R.string.ewhere_findmycar_avn_set_notification);
		Intent intent = new Intent();
		intent.setClassName(mApplicationContext, EWhereActivity.class.getName());
		intent.putExtra("init_fragment", ExploreFragment.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = mMyCarNotificationManager.generateNotificationCompatBuilder()
				.setTicker(notifiSubject)
				.setSmallIcon(R.drawable.icon_ewhere_notification)
				.setContentIntent(pendingIntent).setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
				.setContentTitle(app_name).setContentText(notifiSubject).build();
		mMyCarNotificationManager.notify(notification);
	}

	// sync data
	public void syncTogo() {
		// Each sync method only marks functions invalid. The SyncManager fetches them, and
		// completion arrives through mSyncCallback.
		ArrayList<SyncManager.Function> functions = new ArrayList<SyncManager.Function>();
		functions.add(SyncManager.Function.TOGO);
		mSyncManager.setInvalid(functions);
	}

	public void syncTagAndPlace() {
		ArrayList<SyncManager.Function> functions = new ArrayList<SyncManager.Function>();
		// SEQUENCE is invalidated alongside TAG and PLACE, so ordering data is refreshed together
		// with the items it orders.
		functions.add(SyncManager.Function.SEQUENCE);
		functions.add(SyncManager.Function.TAG);
		functions.add(SyncManager.Function.PLACE);
		mSyncManager.setInvalid(functions);
	}

	public void syncSequence(){
		ArrayList<SyncManager.Function> functions = new ArrayList<SyncManager.Function>();
		functions.add(SyncManager.Function.SEQUENCE);
		mSyncManager.setInvalid(functions);
	}

	public void syncShareReceived() {
		ArrayList<SyncManager.Function> functions = new ArrayList<SyncManager.Function>();
		functions.add(SyncManager.Function.RECEIVED);
		mSyncManager.setInvalid(functions);
	}

	public void syncShareSent() {
		ArrayList<SyncManager.Function> functions = new ArrayList<SyncManager.Function>();
		functions.add(SyncManager.Function.SENT);
		mSyncManager.setInvalid(functions);
	}

	public void syncAll() {
		// With no list, every function is invalidated; used after login routing and when the push
		// channel is created.
		mSyncManager.setInvalid();
	}

	public void checkSyncData() {
		// Runs the syncs that have been marked invalid; called on each return to the foreground.
		mSyncManager.check();
	}

	// helper
	public UICallback getUICallback() {
		return sHelper.getUICallback();
	}

	public Listeners getUICallbackDelegate() {
		return sHelper.getUICallbackDelegate();
	}

	public boolean isNullUICallback() {
		return sHelper.isNullUICallback();
	}

	@Override
	public long createTogo(JSONObject togo) {
		// The base class stores the togo first; TOGO is then invalidated, so the sync manager
		// pushes or refreshes it.
		long serial = super.createTogo(togo);
		syncTogo();
		return serial;
	}

	// localearea
	public void sendTogoViaLan(final JSONObject togo) {
		sLog.d("sendTogoViaLan", togo);
		// Sending runs on its own thread. On onSent the togo is marked sent, saved and re-synced;
		// a failure is only printed and leaves the togo unchanged.
		new Thread() {
			@Override
			public void run() {
				try {
					getEWhereEWMPP().sendTogo(togo, new tw.com.valnevel.apps.ewhere.ewmpp.EWhereEWMPP.Callback() {
						@Override
						public void onSent() {
							sLog.d("onSent", togo);
							updateTogoSent(togo);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void updateTogoSent(JSONObject togo) {
		try {
			// The caller's object is changed in place. Without a "togo" key the exception is
			// printed, and the object is still saved and synced as given.
			togo.getJSONObject("togo").put("status", "sent");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setTogo(togo, false, true);
		syncTogo();
	}

	@Override
	public void deleteTogo() {
		super.deleteTogo();
		syncTogo();
	}

	// received
	public void setReceivedRead(JSONObject obj) {
		// Calls the server with a one-element id list; only a 200 reply sets IS_READ true on the
		// passed object and writes it to the store. Any other reply leaves the local row as it
		// was.
		sLog.d("into 將景點設為已讀 setReceivedRead obj=>" + obj);
		EWhereStoreInterface store = getDBStoreManager().getEWhereStore();
		// The key name comes from the received schema, so the lookup follows the store's column
		// naming.
		long sid = obj.optLong(store.getReceivedSchema().SID.getName());
		ArrayList<Long> aShareId = new ArrayList<Long>();
		aShareId.add(sid);
		Response response
			= getWebAPIManager().getEWhereWebAPI().placeShare22().receivedRead(aShareId);
		sLog.d("into receivedRead, response =>" + response);
		if (response != null) {
			JSONObject json = response.getBody2JSONObject();
			sLog.d("into receivedRead, getBody2JSONObject =>" + json);
		}
		if (response != null && response.getCode() == 200) {
			try {
				obj.put(store.getReceivedSchema().IS_READ.getName(), true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			store.createOrUpdateReceived(obj);
		}
		else {
			sLog.d("sid[" + sid + "] set ReceivedRead status , response fail!!");
		}
	}

	// placeshare
	public int createPlace(JSONObject place) {
		return getSequenceManager().createPlace(place);
	}

	public boolean updatePlace(JSONObject place) {
		// Missing fields fall back to org.json defaults: empty strings, and NaN for lat and lng.
		// Every element in "tags" must be an object with a numeric "id".
		try {
			long psid = place.optLong("sid");
			String name = place.optString("name");
			String phone = place.optString("phone");
			String address = place.optString("address");
			double lat = place.optDouble("lat");
			double lng = place.optDouble("lng");

			String description = place.optString("description");
			ArrayList<Long> tags = new ArrayList<Long>();
			if (place.has("tags")) {
				// A "tags" value that is not an array gives null here, and the loop's exception
				// makes the method return false.
				JSONArray tempTags = place.optJSONArray("tags");
				for (int i = 0; i < tempTags.length(); i++) {
					tags.add(tempTags.getJSONObject(i).getLong("id"));
				}
			}
			Response response
				= getWebAPIManager().getEWhereWebAPI().place22().update(psid, name, lat, lng, address, phone, description, tags);
			if (response != null && response.getCode() == 200) {
				JSONObject resource = response.getBody2JSONObject().getJSONObject("place");
				// The server id is moved to "sid" and "id" is zeroed before storing, the same
				// mapping createPlaceShare applies to shares.
				long sid = resource.optLong("id");
				resource.put("sid", sid);
				resource.put("id", 0);
				getDBStoreManager().getEWhereStore().createOrUpdatePlace(resource);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean deletePlaces(ArrayList<JSONObject> places) {
		return getSequenceManager().deletePlaces(places);
	}

	public boolean createPlaceShare(JSONObject obj) {
		sLog.d("into createPlaceShare==>" + obj);
		// Cleared first, so getShareResult never reports a previous call's errors.
		mJSONObj = null;
		try {
			// All four arrays are dereferenced, so a missing one throws into the catch and the
			// method returns false.
			JSONArray jsonUserSids = obj.getJSONArray("receiver_ids");
			JSONArray jsonEmails = obj.getJSONArray("receiver_emails");

			JSONArray jsonPlaceIds = obj.optJSONArray("place_ids");
			JSONArray jsonPlaces = obj.optJSONArray("places");
			String subject = obj.optString("subject");
			String message = obj.optString("message");
			sLog.d("into createPlaceShare, jsonUserSids=>[" + jsonUserSids.toString() + "]");
			sLog.d("into createPlaceShare, jsonPlaceIds=>[" + jsonPlaceIds.toString() + "]");

			ArrayList<Long> receiverIds = new ArrayList<Long>();
			ArrayList<String> receiverEMails = new ArrayList<String>();
			ArrayList<Long> placeIds = new ArrayList<Long>();
			ArrayList<PlaceData> places = new ArrayList<PlaceData>();

			for (int i = 0; i < jsonUserSids.length(); i++) {
				sLog.d("into createPlaceShare, jsonUserSids.optLong(" + i + ")=>[" + jsonUserSids.optLong(i) + "]");
				receiverIds.add(jsonUserSids.optLong(i));
			}
			sLog.d("into createPlaceShare, receiverIds=>[" + receiverIds.toString() + "]");

			for (int i = 0; i < jsonEmails.length(); i++) {
				receiverEMails.add(jsonEmails.optString(i));
			}
			for (int i = 0; i < jsonPlaceIds.length(); i++) {
				sLog.d("into createPlaceShare, jsonPlaceIds.optLong(" + i + ")=>[" + jsonPlaceIds.optLong(i) + "]");
				placeIds.add(jsonPlaceIds.optLong(i));
			}
			sLog.d("into createPlaceShare, placeIds=>[" + placeIds.toString() + "]");

			// Each new place is turned into a PlaceData with name, address, phone, description and
			// coordinates. optDouble gives NaN for a missing lat or lng.
			for (int i = 0; i < jsonPlaces.length(); i++) {
				JSONObject placeObj = jsonPlaces.getJSONObject(i);
				PlaceData placeData = new PlaceData();
				placeData.address = placeObj.optString("address");
				placeData.description = placeObj.optString("description");
				placeData.name = placeObj.optString("name");
				placeData.phone = placeObj.optString("phone");
				placeData.lat = placeObj.optDouble("lat");
				placeData.lng = placeObj.optDouble("lng");
				places.add(placeData);
			}

			Response response
				= getWebAPIManager().getEWhereWebAPI().placeShare22().share(receiverIds, receiverEMails, placeIds, places, subject,
							message);

			sLog.d("into createPlaceShare, response==>" + response);
			if (response != null) {
				// A 200 reply stores the share and returns true. A 400 reply with code 400200
				// keeps the invalid e-mails for getShareResult and returns false, as does any
				// other code.
				switch (response.getCode()) {
					case 200:
						sLog.d("into createPlaceShare, getBody2JSONObject==>" + response.getBody2JSONObject().toString());
						JSONObject result = response.getBody2JSONObject().getJSONObject("share");
						long sid = result.getLong("id");
						// created_at is preferred; if it is zero or missing, "created" is used and
						// written back. For example {"id":55,"created":1700} is stored with sid
						// 55, id 0, created_at 1700 and updated_at 1700.
						long created = 0;
						if (result.has("created_at")) {
							created = result.optLong("created_at");
						}
						if (created == 0 && result.has("created")) {
							created = result.optLong("created");
							result.put("created_at", created);
						}
						result.put("sid", sid);
						result.put("id", 0);
						result.put("updated_at", created);
						getDBStoreManager().getEWhereStore().createOrUpdateShare(result);
						return true;
					case 400:
						if (response.getBody2JSONObject().optInt("code") == 400200) {
							mJSONObj = response.getBody2JSONObject().getJSONObject("invalid_request").getJSONObject("emails");
						}
						break;
					default:
						break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@SuppressWarnings("unused")
	private int syncReceivedPlace(long placeShareSid) {
		sLog.d("into syncReceivedPlace(),get Push");
		return 0;
	}

	public boolean deleteReceivedShares(ArrayList<JSONObject> shares) {
		sLog.d("into deleteReceivedShares==>" + shares);
		// An entry without a readable sid is skipped; its exception is printed.
		boolean result = false;

		EWhereStoreInterface store = getDBStoreManager().getEWhereStore();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (JSONObject json : shares) {
			try {
				int sid = json.getInt(store.getShareSchema().SID.getName());
				ids.add(Long.valueOf(sid));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// An empty id list counts as success and no request is made.
		if (ids.isEmpty()) {
			return true;
		}
		else {
			try {
				Response response
					= getWebAPIManager().getEWhereWebAPI().placeShare22().receivedDelete(ids);
				sLog.d("into deleteReceivedShares, response==>" + response);
				if (response != null) {
					// Local rows are deleted only after a 200 reply. Any other reply or an
					// exception returns false and leaves the store untouched.
					if (response.getCode() == 200) {
						sLog.d("into deleteReceivedShares, getBody2JSONObject==>" + response.getBody2JSONObject().toString());
						for (int i = 0; i < ids.size(); i++) {
							getDBStoreManager().getEWhereStore().deleteReceivedBySid(ids.get(i));
						}
						result = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return result;

	}

	public boolean deleteSentShares(ArrayList<JSONObject> shares) {
		sLog.d("into deleteSentShares==>" + shares);
		// Same flow as deleteReceivedShares, but calls sentDelete and removes rows from the share
		// table.
		boolean result = false;

		EWhereStoreInterface store = getDBStoreManager().getEWhereStore();
		ArrayList<Long> ids = new ArrayList<Long>();
		for (JSONObject json : shares) {
			try {
				int sid = json.getInt(store.getShareSchema().SID.getName());
				ids.add(Long.valueOf(sid));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Nothing to delete counts as success, without a server call.
		if (ids.isEmpty()) {
			result = true;
		}
		else {
			try {
				Response response
					= getWebAPIManager().getEWhereWebAPI().placeShare22().sentDelete(ids);
				sLog.d("into deleteSentShares, response==>" + response);
				if (response != null) {
					if (response.getCode() == 200) {
						sLog.d("into deleteSentShares, getBody2JSONObject==>" + response.getBody2JSONObject().toString());
						for (int i = 0; i < ids.size(); i++) {
							getDBStoreManager().getEWhereStore().deleteShareBySid(ids.get(i));
						}
						result = true;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}


	public JSONObject getShareResult() {
		// Meaningful only right after createPlaceShare returns false. It holds the invalid e-mails
		// object for a 400200 reply, and null otherwise.
		return mJSONObj;
	}

	public JSONArray getContacts() {
		return getDBStoreManager().getEleaDriveStore().getContacts();
	}

	public JSONArray getEleadriveContactsWithoutOfficalAccount() {
		return getDBStoreManager().getEleaDriveStore().getEleadriveContactsWithoutOfficalAccount();
	}

	public SequenceManager getSequenceManager(){
		return mSequenceManager;
	}

	public void initIsGpsDialogNoticed() {
		mIsGpsDialogNoticed = false;
	}

	public void setIsGpsDialogNoticed(boolean isNoticed) {
		mIsGpsDialogNoticed = isNoticed;
	}

	public boolean isGpsDialogNoticed() {
		return mIsGpsDialogNoticed;
	}

	@Override
	public void onDestroy(){
		// The base class is torn down first, then the helper unbinds this instance and the
		// local-area channel is released.
		super.onDestroy();
		sHelper.onDestroy(this);

		if (mEWhereEWMPP != null) {
			mEWhereEWMPP.onDestroy();
		}

		setFindMyCarLocationRecord(null);
	}

	public static long[] toPrimitive(Long[] array) {
		// Null stays null and an empty array maps to a new empty array. A null element throws when
		// it is unboxed.
		if (array == null) {
			return null;
		}
		else if (array.length == 0) {
			return new long[0];
		}
		final long[] result = new long[array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i].longValue();
		}
		return result;
	}

	public long createTogo(String name, double lat, double lng, String address, String phone) {
		// Builds {"togo":{"status":"togo","places":[place]}} and stores it through
		// createTogo(JSONObject). Any exception returns -1.
		long s = -1;
		try {
			// put name
			String placeName = TextUtils.isEmpty(name) ? getString(R.string.ewhere_poi_null) : name;
			// put address
			String placeAddress = TextUtils.isEmpty(address) ? "(" + lat + "," + lng + ")" : address;
			JSONObject obj = new JSONObject();
			JSONObject togo = new JSONObject();
			togo.put("status", "togo");
			JSONArray places = new JSONArray();
			JSONObject place = new JSONObject();
			place.put("name", placeName);
			place.put("lat", lat);
			place.put("lng", lng);
			place.put("address", placeAddress);
			place.put("phone", phone);
			places.put(place);
			togo.put("places", places);
			obj.put("togo", togo);
			s = createTogo(obj);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * 回傳日期出來
	 *
	 * @return
	 * @see type=1 完整日期時間 (yyyy/MM/dd HH:mm)
	 * @see type 為其他值時，今天只傳回時間，否則傳回月日 (MMM dd)
	 */
	public String getCreatedDateTime(long datetime, String format, int type) {

		// All three formatters use the device's default locale and time zone. "Today" is a match
		// on the yyyy/MM/dd string, so it means the same calendar day, not the last 24 hours.
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		SimpleDateFormat sdf_only_date = new SimpleDateFormat("MMM dd");

		Date dt = new Date();
		String today = sdf_date.format(dt);
		Date dt1 = new Date(datetime);
		String data = sdf.format(dt1);

		if (type != 1) {
			// The combined string splits into date and time. A same-day timestamp returns only the
			// time, such as "14:07"; any other day is reformatted as "MMM dd".
			String[] ary = data.split(" ");
			String create_date = ary[0];
			String create_time = ary[1];
			if (today.equals(create_date)) {
				data = create_time;
			}
			else {
				create_date = sdf_only_date.format(dt1);
				data = create_date;
			}
		}
		return data;
	}

	public boolean isTouchFilterTipClosed() {
		// Unset preference keys read as false, so every tip shows until it is closed;
		// onReSetClearToolTip clears all three keys again.
		return mSharedPreferences.getBoolean("isFilterTipClicked", false);
	}

	public boolean isTouchFilterMsgClosed() {
		return mSharedPreferences.getBoolean("isFilterMsgClicked", false);
	}

	public void setTouchFilterTipClosed(boolean isFlag) {
		// commit writes synchronously, so the flag is on disk when this returns.
		mSharedPreferences.edit().putBoolean("isFilterTipClicked", isFlag).commit();
	}

	public void setTouchFilterMsgClosed(boolean isFlag) {
		mSharedPreferences.edit().putBoolean("isFilterMsgClicked", isFlag).commit();
	}

	public boolean isMainInstructionClosed() {
		return mSharedPreferences.getBoolean("isMainInstructionClicked", false);
	}

	public void setMainInstructionClosed(boolean isFlag) {
		sLog.d("into Instruction Test Service setMainInstructionClosed isFlag = [" + isFlag + "]");
		mSharedPreferences.edit().putBoolean("isMainInstructionClicked", isFlag).commit();
	}

	@Override
	public void onNetworkStatus(boolean isConnected) {
		getUICallbackDelegate().onNetworkStatus(isConnected);
	}

	@Override
	public void onRefTokenInvalid(String url, JSONObject oldAccessToken, boolean isRemovable) {
		// The re-login prompt is shown only for removable tokens and only while a screen is
		// registered; otherwise the event is ignored.
		if (!isRemovable || isNullUICallback()) {
			return;
		}

		alertRelogin(mApplicationContext);
	}

	private synchronized void alertRelogin(final Context context) {
		new Thread() {
			@Override
			public void run() {
				// A dialog created on a thread without a Looper throws, so this thread prepares
				// one. loop() then dispatches the dialog's events until OK quits it.
				Looper.prepare();
				AlertDialog alert = ToolUtils.createAlert(context, "", getString(R.string.the_accesstoken_has_expired),
						getString(R.string.alert_ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Dismissed first: quitting drops the dismiss the dialog has queued.
								dialog.dismiss();
								Looper.myLooper().quit();
								getUICallbackDelegate().finish();
								Intent launchIntent = new Intent(getApplicationContext(), LoginActivity.class);
								launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(launchIntent);
							}
						}, null, null, true);
				// Not cancelable, so the OK button is the only thing that ends the looper and
				// leaves this thread.
				alert.setCancelable(false);
				alert.show();
				Looper.loop();
			}
		}.start();

	}

	public boolean isUserDelete(long userSid) {
		JSONObject user = getUserBySid(userSid);
		// A status of -1 marks a deleted user; a sid with no stored user counts as not deleted.
		return user != null && user.optInt("status") == -1;
	}

	public boolean isUserDelete(JSONObject user) {
		sLog.d("into isUserDelete user=>[" + user + "]");
		// Same rule as the sid overload: true only for a non-null user whose status is -1; null
		// returns false.
		boolean result = true;
		if (user != null) {
			if (user.optInt("status") != -1) {
				result = false;
			}
		}
		else {
			result = false;
		}
		return result;
	}

	public void setTagsFilterParameter(long[] tagSids) {
		mTagSids = tagSids;
	}

	public long[] getTagsFilterParameter() {
		return mTagSids;
	}

	public TutorialStateManager getTutorialStateManager() {
		return mTutorialStateManager;
	}

	public JSONObject createPlace(String name, double lat, double lng, String address, String phone, String description, int[] placeUsertagIds) {
		JSONObject json = new JSONObject();

		return json;
	}

	public JSONObject updatePlace(long placeSid, String name, double lat, double lng, String address, String phone, String description,	long[] placeUsertagIds) {

		return null;
	}

	public JSONObject deletePlace(long[] placeSid) {
		JSONObject json = new JSONObject();

		return json;
	}

	/**
	 * 將trg 關聯至place
	 * @return place的JSONArray
	 * */
	public JSONArray applyUserTag(ArrayList<PlaceSidsWithTagIds> placesSidsWithTagIds) { 
		return getSequenceManager().placeApplyUserTag(placesSidsWithTagIds);
	}

	/**
	 * 新增一個標籤
	 * @return tag
	 * */
	public JSONObject usertagCreate(String name) {		
		return getSequenceManager().createTag(name);
	}

	/**
	 *	修改一個標籤名稱
	 *	@return tag的JSONObject
	 */
	public JSONObject usertagUpdate(long usertagId, String name) { 
		JSONObject json = null;
		// The name is checked against the local store before any request; a taken name shows a
		// toast and returns null.
		if(getUserTagExist(name)){
			String error  = getString(R.string.tag_has_existed);
			ToolUtils.makeTextToast(mApplicationContext, error);
		}else{
			Response response
				= getWebAPIManager().getEWhereWebAPI().place22().tagUpdate(usertagId, name);
			sLog.d("into usetTagCreate, response==>" + response);
			// Only a 200 reply returns and stores the tag; any other reply, including none, shows
			// the connection-error toast and returns null.
			if (response != null && response.getCode() == 200) {
				try {
					json = response.getBody2JSONObject().getJSONObject("tag");
					getDBStoreManager().getEWhereStore().createOrUpdateTag(json);
					ToolUtils.makeTextToast(mApplicationContext, getString(R.string.tag_edited));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else  {
				String error  = getString(R.string.please_check_your_internet_connection_or_retry_later);
				ToolUtils.makeTextToast(mApplicationContext, error);
			}
		}
		return json;
	}
	/**
	 * 刪除標籤
	 */
	public JSONArray usertagDelete(long[] placeUsertagIds) {	
		return getSequenceManager().deleteTag(placeUsertagIds);	
	}

	public JSONArray usertagApplyPlace(TagIdsWithPlaceSids... placeUsertagIds) {
		return getSequenceManager().usertagApplyPlace(placeUsertagIds);
	}

	public JSONArray usertagSync(long updatedAt, int page, int limit) {		 
		JSONArray jsonArray = new JSONArray();	
		return jsonArray;
	}

	public JSONArray applySequence(ArrayList<SequenceInterface> sequences) {
		return getSequenceManager().applySequence(sequences);
	}

	public ArrayList<Long> getJSONArrayToArrayList(JSONArray ary){		
		ArrayList<Long> list = new ArrayList<Long>();
		// Non-numeric elements come out as 0 through optLong.
		for(int i=0;i<ary.length();i++){
			list.add(ary.optLong(i));
		}
		return list;
	}

	public JSONArray getUserTagByKeyWord(String keyWord){
		return getDBStoreManager().getEWhereStore().getTagsByKeyWord(keyWord);
	}

	public boolean getUserTagExist(String tagName){
		return getDBStoreManager().getEWhereStore().hasTagExist(tagName);
	}

	public String getContactDisplayName(JSONObject contact) {
		String retName = "";
		// sub_type indexes the ContactType constants. A missing value reads as 0; a value past the
		// end throws ArrayIndexOutOfBoundsException.
		ContactType subType = ContactType.values()[contact.optInt("sub_type")];
		if (subType == ContactType.USER) {
			// For USER contacts, a contact's own name wins over the nested user name. PHONE
			// contacts use the phone book display name, and other types return "".
			if (!contact.isNull("name")) {
				retName = contact.optString("name");
			}
			else {
				retName = contact.optJSONObject("user").optString("name");
			}
		}
		else if (subType == ContactType.PHONE) {
			retName = contact.optString("phonecontact_display_name");
		}
		return retName;
	}

	//從user 裡面獲得顯示的name,會先以contact name優先
	public String getDisPlayNameWithUserOrContact(JSONObject user) {
		String retName = "";
		// A stored contact for the user's sid takes priority. Otherwise the user's own name is
		// used, and a missing key prints the error and returns "".
		try {
			long sid = user.getLong("sid");
			JSONObject contactJSON = getDBStoreManager().getEleaDriveStore().getContactByUserSid(sid);
			if (contactJSON != null) {
				retName = getContactDisplayName(contactJSON);
			}
			else {
				retName = user.getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return retName;
	}

	@Override
	public void onReSetClearToolTip() {
		sLog.d("into Instruction Test Service onReSetClearToolTip");
		// Clears all three tooltip flags so each instruction shows again.
		setTouchFilterTipClosed(false);
		setTouchFilterMsgClosed(false);
		setMainInstructionClosed(false);

	}

	public JSONArray getPhoneContacts(Context context, int limit) {
		return mobileContactsApi.getPhoneContactsToJSONArray(context, limit);
	}

	//輸入contact名稱或user名稱，取出群組以及聯絡人以及使用者
	public JSONArray getEleadriveContactsByContactNameOrUserName(String contactNameOrUserName, ArrayList<ContactJSONObject> contactList) {
		// An empty query keeps every contact. Matching is a case-insensitive substring on the user
		// name or the contact name. The try wraps the whole loop, so an entry without "user" ends
		// the scan and returns the matches so far.
		JSONArray contactJsonAry = new JSONArray();
		try {
			for (int i=0;i<contactList.size();i++) {
				JSONObject contactJson = contactList.get(i).getJSONObject();
				JSONObject userJson = contactJson.getJSONObject("user");

				if (ToolUtils.isEmpty(contactNameOrUserName) ||
						userJson.optString("name").toUpperCase().contains(contactNameOrUserName.toUpperCase()) ||
						contactJson.optString("name").toUpperCase().contains(contactNameOrUserName.toUpperCase())) {
					//須把user補上去跟上面row_JoinT_EleadriveContacts做join
					contactJson.put("user",userJson);

					contactJsonAry.put(contactJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contactJsonAry;
	}

	@Deprecated
	public JSONArray getEleadriveContactsByContactNameOrUserName(String contactNameOrUserName) {
		return getDBStoreManager().getEleaDriveStore().getEleadriveContactsByContactNameOrUserName(contactNameOrUserName);
	}

	//輸入contact名稱或E-mail名稱，取出手機聯絡人
	public JSONArray getPhoneContactsByEmailOrPhoneContactName(String emailOrPhoneContactNamed, ArrayList<ContactJSONObject> phoneContact) {
		JSONArray ary = new JSONArray();
		try {
			for (int i=0;i<phoneContact.size();i++) {
				ContactJSONObject contact = phoneContact.get(i);

				// An empty query keeps every entry of this type. Matching is case-insensitive on
				// display name or e-mail, and an exception ends the scan with the matches so far.
				if (contact.getContactType() == 2) {//只顯示E-mail

					if (ToolUtils.isEmpty(emailOrPhoneContactNamed) ||
							contact.getDisplayName().toUpperCase().contains(emailOrPhoneContactNamed.toUpperCase()) ||
							contact.getEMail().toUpperCase().contains(emailOrPhoneContactNamed.toUpperCase())) {

						ary.put(contact);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ary;
	}
	//取得群組人為在職
	public JSONArray getGroups() {
		JSONArray newAry = new JSONArray();
		JSONArray ary = getDBStoreManager().getEleaDriveStore().getGroups();
		// Each stored group is returned with user_ids narrowed to active users. A group that
		// cannot be read is printed and left out.
		for(int i=0;i<ary.length();i++){
			
			try {
				JSONObject obj = ary.getJSONObject(i);
				filterUserStatusDead(obj);
				newAry.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
					
		}
		return newAry;
	}
	//取得指定群組人員狀態在職
	public JSONObject getGroupBySid(int groupSid) {
		JSONObject obj = getDBStoreManager().getEleaDriveStore().getGroupBySid(groupSid);
		// Members are filtered in place, so the returned group lists only users with status 1.
		filterUserStatusDead(obj);
		return obj;
	}
	
	/** 過濾離職人員*/
	private void filterUserStatusDead(JSONObject obj){
		// Keeps only user sids whose stored status is 1 and rewrites user_ids with them. Members
		// [1,2,3] with statuses 1,-1,1 become [1,3].
		JSONArray newAry= new JSONArray();
		try {
			JSONArray ary = obj.getJSONArray("user_ids");
			for(int i=0;i<ary.length();i++){
				long userSid = ary.getLong(i); 
				if(getDBStoreManager().getEleaDriveStore().getUserStatusBySid(userSid)==1){
					newAry.put(userSid);
				}
			}
			obj.put("user_ids",newAry);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//取得contactByUserSid
	public JSONObject getContactByUserSid(long userSid) {
		return getDBStoreManager().getEleaDriveStore().getContactByUserSid(userSid);
	}

	public ContactJSONObject getContactToContactJSONObjectByUserSid(long userSid) {
		// A stored contact gives a type-1 entry named through the contact. Without one, the entry
		// is built from the user row alone, with every name field set to the user's name.
		JSONObject contactJSON = getContactByUserSid(userSid);
		ContactJSONObject contact = null;
		if (contactJSON != null) {
			contact = new ContactJSONObject(getContactByUserSid(userSid));
			contact.setContactType(1);
			try {
				contact.setDisplayName(getDisPlayNameWithUserOrContact(contactJSON.getJSONObject("user")));
				contact.setUserSid(contactJSON.getLong("user_id"));
				JSONObject userObj = contactJSON.getJSONObject("user");

				// A null contact name falls back to the user's name. The e-mail is copied only
				// when the user row has one.
				if (contact.isNull("name")) {
					contact.setContactName(userObj.getString("name"));
				}
				else {
					contact.setContactName(contact.getString("name"));
				}
				contact.setUserName(userObj.getString("name"));// 姓名
				contact.setImageNumber(userObj.getString("icon"));// icon
				// The user's own sid replaces the user_id value set a few lines above.
				contact.setUserSid(userObj.getLong("sid"));
				//有用戶email才設定
				if (userObj.has("email")) {
					contact.setEMail(userObj.getString("email"));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				JSONObject userObj = getUserBySid(userSid);
				contact = new ContactJSONObject(userObj);
				contact.setContactType(1);
				contact.setDisplayName(userObj.getString("name"));// displayName改成一樣是使用者的名子
				contact.setUserSid(userObj.getLong("sid"));
				contact.setContactName(userObj.getString("name"));
				contact.setUserName(userObj.getString("name"));//姓名
				contact.setImageNumber(userObj.getString("icon"));//icon
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return contact;
		
	}

	public ContactJSONObject getGroupToContactJSONObjectByGroupSid(long groupSid) {
		// The long passes through a string into int, so a sid outside int range throws
		// NumberFormatException instead of wrapping.
		int intGroupSid = Integer.parseInt("" + groupSid);
		JSONObject groupJSON = getGroupBySid(intGroupSid);
		ContactJSONObject group = new ContactJSONObject(groupJSON);
		// Type 0 with the group's active members in place of a single user.
		group.setContactType(0);
		try {
			group.setDisplayName(groupJSON.getString("name"));
			group.setUserSid(groupJSON.getLong("sid"));
			group.setGroupMember(groupJSON.getJSONArray("user_ids"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return group;
	}
	
	/**
	 * @see type=avn_set 表示車機設定車子停放位置
	 * 
	 * @see type=mobile_set 表示手機設定車子停放位置
	 */
	@Override
	public void preprocessOnMyCar(String action, String event, String msg) {
		// Only MYCAR pushes are handled. An avn_set or mobile_set push resets the stored car
		// status to NONE and notifies the UI; other types are ignored. Malformed JSON is only
		// printed.
		boolean equals = "tw.com.valnevel.ewhere.V2.2_MYCAR".equals(action);
		try {
			if (equals) {
				JSONObject data = new JSONObject(msg).getJSONObject("data");
				String type = data.getString("type");
				JSONObject myCar = data.getJSONObject("mycar");
				MyCar serverMyCar = new MyCar(myCar);
				if (type.equals("avn_set")) {
					MyCarLocation location = serverMyCar.getMyCarLocation(); 
					getFindMyCarManager().setMyCarStatusNONE(serverMyCar);

					// A car notification is shown only when the location was set from "avn" with
					// status acc_off. A move status, a null location or another source skips it,
					// but onMyCarAvnSet still fires.
					if (location != null && location.getSetFrom().equals("avn")) {
						if (location.getStatus().equals("acc_off")) {
							sLog.d("into OtherDevicePushTest findMyCar type=[" + "AVN_SET" + "],status=[" + "ACC_OFF" + "]");
							showMyCarAvnSetNotification();
						}
						else if (location.getStatus().equals("move")) {
							// do nothing
							sLog.d("into OtherDevicePushTest findMyCar type=[" + "AVN_SET" + "],status=[" + "MOVE" + "]");
						}
					}
					
					getUICallbackDelegate().onMyCarAvnSet();
				}
				else if (type.equals("mobile_set")) {
					// 其它手機設定車子停放位置
					sLog.d("into OtherDevicePushTest findMyCar type=[" + "MOBILE_SET" + "]");
					getFindMyCarManager().setMyCarStatusNONE(serverMyCar);
					
					getUICallbackDelegate().onMyCarMobileSet();
				}
 
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setFindMyCarLocationRecord(EZLatLng latLng) {
		mFindMyCarLocationRecord = latLng;
	}

	public EZLatLng getFindMyCarLocationRecord() {
		return mFindMyCarLocationRecord;
	}

	//標記需同步的OPERATION_MYCAR
	public void syncOperationMyCar(){
		// Invalidates only the pending car operations, for the next sync manager check.
		ArrayList<SyncManager.Function> functions = new ArrayList<SyncManager.Function>();
		functions.add(SyncManager.Function.OPERATION_MYCAR);
		mSyncManager.setInvalid(functions);
	}

	// listener
	public SyncManager.SyncCallback mSyncCallback = new SyncManager.SyncCallback() {
		@Override
		public void onCompletedTogo(JSONObject lastTogo) {
			// The stored togo is reread and sent to the UI instead of the passed value. When
			// checkTogo fails, the local-area channel is cancelled.
			getUICallbackDelegate().onCompletedTogo(getTogo());
			if (!checkTogo()) {
				getEWhereEWMPP().cancel();
			}
		}

		@Override
		public void onCompletedPlaces() {
			getUICallbackDelegate().onCompletedPlaces();
		}

		@Override
		public void onCompletedTags() {
			getUICallbackDelegate().onCompletedTags();
		}

		@Override
		public void onCompletedShares() {
			getUICallbackDelegate().onCompletedShares();
		}

		@Override
		public void onCompletedReceived(long newestUnreadPlaceCid, long count) {
			// The once-check runs before the notification test, so it is evaluated even when
			// notifications are off. A count of 1 shows the single-share notification; a count
			// such as 3 shows the summary.
			boolean isSyncOnce = checkSyncReceivedOnce();
			if (getNotificationStatus() && isSyncOnce) {
				if (count == 1) {
					showPlaceShareNotification(getApplicationContext(), newestUnreadPlaceCid);
				}
				else {
					showPlacesShareNotification(getApplicationContext(), count);
				}
			}
			// The UI is told about the newest unread share whether or not a notification was
			// shown.
			getUICallbackDelegate().onReceivedPlaceShare(newestUnreadPlaceCid);
		}

		@Override
		public void onCompletedReceived() {
			checkSyncReceivedOnce();
			getUICallbackDelegate().onCompletedReceived();
		}

		@Override
		public void onCompleteMyCarSyn(Long newestMyCarAvnSetSerial) {
			// A null serial skips the notification. Otherwise it shows only when the car store
			// reports its sync-once flag, and the UI is notified in every case.
			if (newestMyCarAvnSetSerial != null) {
				boolean isSyncMyCarSynOnce = getFindMyCarManager().getMyCarStore().getSyncMycarOnce();
				sLog.d("onCompleteMyCarSyn.isSyncMyCarSynOnce=" + isSyncMyCarSynOnce + ";newestMyCarAvnSetSerial=" + newestMyCarAvnSetSerial);
				if (isSyncMyCarSynOnce) {
					showMyCarAvnSetNotification();
				}
			}
			getUICallbackDelegate().onCompletedMyCarSyn();
		}

		@Override
		public void onCompleteOperationMyCarJob() {
			getUICallbackDelegate().onCompleteOperationMyCarJob();
	}

		@Override
		public void onCompleteSequenceSync() {
			getUICallbackDelegate().onCompletedSequenceSync();
		}
	};
}
