package tw.com.valnevel.apps.ewhere.util;

/**
 * Told when a sync of SyncDataBase fails (no answer or an error answer from the server).
 */
public abstract class SyncCallbackBase {

	public abstract void onDataSyncFailed();
}
