package tw.com.valnevel.apps.ewhere.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

/**
 *產生多個notification的管理類別
 *
 */
public class NotifcationGroupManager {

	/**
	 * 最大notification 數目 0 無限制
	 */
	public int MAX_NOTIFICATION_COUNT = 0; 
	/**
	 * 起始 notification id
	 */
	protected int NOTIFICATION_BEGIN_ID = 0;
	
	protected int notificationId = NOTIFICATION_BEGIN_ID;
	
	/**
	 * Computed when the fields initialise, with a count of 0, so it is 0 until setMaxCount runs.
	 */
	protected int MAX_NOTIFICATION_ID = notificationId + MAX_NOTIFICATION_COUNT;
	
	protected String mTag = "NotifcationGroupManager";
	
	/**
	 * notification generator
	 */
	private Context mContext ;
	private NotificationManager mNotificationManager;
    
	/**
	 * NotifcationGroupManager
	 * @param context
	 */
	public NotifcationGroupManager(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	}
	
	/**
	 * NotifcationGroupManager
	 * @param context
	 * @param tag  notification tag
	 * @param maxNotificationCount 最大notification 數目 0 無限制
	 */
	public NotifcationGroupManager(Context context,String tag,int maxNotificationCount) {
		this(context);
		mTag = tag;
		// Resets the counter to 0 and the bound to the count, so ids cycle and a new notification
		// replaces an older one with the same tag and id.
		setMaxCount(maxNotificationCount);
	}
	
	/**
	 * NotifcationGroupManager
	 * @param context
	 * @param tag notification tag
	 */
	public NotifcationGroupManager(Context context,String tag) {
		this(context);
		mTag = tag;
	}
	
	/**
	 * setMaxCount
	 * @param count
	 */
	private void setMaxCount(int count) {
		MAX_NOTIFICATION_COUNT = count;
		NOTIFICATION_BEGIN_ID = 0;
		notificationId = NOTIFICATION_BEGIN_ID;
		MAX_NOTIFICATION_ID = notificationId + MAX_NOTIFICATION_COUNT;
	}

	/**
	 * generateNotificationCompatBuilder
	 * @return NotificationCompat.Builder
	 */
	public NotificationCompat.Builder generateNotificationCompatBuilder() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		return builder;
	}
	
	/**
	 * 以新的id送出通知
	 * @param notifcation
	 * @return notifcationId
	 */
	public int notify(Notification notifcation) {
		int notifiId = generateNotificationId();
		mNotificationManager.notify(mTag, notifiId, notifcation); 
		return notifiId;
	}
	
	
	/**
	 * 目前notification ID
	 * @return int notifiId
	 */
	public int getCurrentNotificationId() {
		// In limited mode this is the last id issued; in unlimited mode it is the next id to be
		// issued.
		return notificationId;
	}
	
	/**
	 * 取得id
	 * @return
	 */
	private synchronized int generateNotificationId() {
		int temId = 0;
			// With no limit, ids run 0, 1, 2… and the first notify uses 0.
			if(MAX_NOTIFICATION_COUNT == 0) {  //0 代表取不限制id
				temId = notificationId++;
				return temId;
			}
			// Limited mode increments before returning, so the first id is 1; e.g. a count of 3
			// yields 1, 2, 0, 1, 2, 0, and a count of 1 always yields 0.
			if(notificationId +1 >= MAX_NOTIFICATION_ID) {
				notificationId = NOTIFICATION_BEGIN_ID;
			}else {
				notificationId++;
			}
			temId = notificationId;
			return temId;
	}
	
	/**
	 * cancel
	 * @param id
	 */
	public void cancel(int id) {
		mNotificationManager.cancel(mTag, id);
	}
	
	/**
	 * cancelAll
	 */
	public void cancelAll() {
		// Cancels every notification this app posted, not only those with mTag.
		mNotificationManager.cancelAll();
	}
	
}
