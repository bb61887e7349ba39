package tw.com.valnevel.apps.ewhere.service.dbmanager;

import android.content.Context;

import tw.com.valnevel.contentprovider.eleadrive.EleaDriveStore;
import tw.com.valnevel.contentprovider.epns.EZEpnsPushStore;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreInterface;
import tw.com.valnevel.contentprovider.ewhere.EWhereStoreV2;

/**
 * The service's stores, made once per service: the app's own store, the account store (users,
 * contacts, groups, settings) and the companion app's push store.
 */
public class DBStoreManager {

	private final EWhereStoreInterface mEWhereStore;
	private final EleaDriveStore mEleaDriveStore;
	private final EZEpnsPushStore mEZEpnsPushStore;

	public DBStoreManager(Context context) {
		mEWhereStore = EWhereStoreV2.newInstance(context);
		mEleaDriveStore = new EleaDriveStore(context);
		mEZEpnsPushStore = new EZEpnsPushStore(context);
	}

	public EWhereStoreInterface getEWhereStore() {
		return mEWhereStore;
	}

	public EleaDriveStore getEleaDriveStore() {
		return mEleaDriveStore;
	}

	public EZEpnsPushStore getEZEpnsPushStore() {
		return mEZEpnsPushStore;
	}
}
