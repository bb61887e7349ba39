/*
 * Persists the car image, voice and location as Gson JSON strings, plus several boolean flags, in
 * one SharedPreferences. Each setter writes synchronously with commit. Getters treat a missing or
 * empty string as absent and return null; otherwise they deserialize a new object. Because of
 * that, changes to a returned object are not kept until it is passed back to a setter, which is
 * the read-modify-write pattern setMyCarAddress follows. clearMyCarStore removes every key the
 * setters write.
 */
package tw.com.valnevel.apps.ewhere.findmycarmanager;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarImage;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarVoice;

public class MyCarStore {
	protected static final String KEY_MYCAR_IMAGE = "mycar_image";
	protected static final String KEY_MYCAR_VOICE = "mycar_voice";
	protected static final String KEY_MYCAR_LOCATUION = "mycar_location";
	protected static final String KEY_MYCAR_INSTRUCTION_PARKINGPOINT_STATUS = "mycar_instruction_parkingpoint_status";
	protected static final String KEY_MYCAR_INSTRUCTION_EDIT_PARKINGPONT_STATUS = "mycar_instruction_edit_parkingpoint_status";
	protected static final String KEY_MYCAR_INSTRCUTION_ALL_STATUS = "mycar_instruction_all_status";
	protected static final String KEY_MYCAR_SYNC_SYNMYCAR_ONCE = "pref_sync_mycar_once";
	
	Gson mGson = new Gson();
	private SharedPreferences mSharedPreferences;
	private static EZLog Log=EZLog.newInstance(true);

	protected enum HintStatus {
		DISABLE, ENABLED, AVAILABLE
	}
	
	
	public MyCarStore(SharedPreferences sharedPreferences) {
		mSharedPreferences = sharedPreferences;
	}

	/**
	 * Defaults to false when the flag was never written or after clearMyCarStore; the other two
	 * instruction getters default the same way.
	 */
	public boolean getInstructionParkingPointStatus() {
		return mSharedPreferences.getBoolean(KEY_MYCAR_INSTRUCTION_PARKINGPOINT_STATUS, false);
	}

	public boolean getInstructionEditParkingPointStatus() {
		return mSharedPreferences.getBoolean(KEY_MYCAR_INSTRUCTION_EDIT_PARKINGPONT_STATUS, false);
	}

	public boolean getInstructionAllStatus() {
		return mSharedPreferences.getBoolean(KEY_MYCAR_INSTRCUTION_ALL_STATUS, false);
	}
	
	
	/**
	 * Reading this flag also sets it. The first call after install or clearMyCarStore returns
	 * false and stores true. Every later call returns true until setSyncMycarOnce(false) or
	 * clearMyCarStore resets it.
	 */
	public boolean getSyncMycarOnce(){
		boolean checkSyncMycarOnce = mSharedPreferences.getBoolean(KEY_MYCAR_SYNC_SYNMYCAR_ONCE, false);
		Log.d("checkSyncMycarOnce", checkSyncMycarOnce);
		if(checkSyncMycarOnce==false)
		{
			mSharedPreferences.edit().putBoolean(KEY_MYCAR_SYNC_SYNMYCAR_ONCE, true).commit();
			Log.d("checkSyncMycarOnce", "set true");
		}
		
		return checkSyncMycarOnce;
	}
	
	

	public void setInstructionParkingPointStatus(boolean isShow) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(KEY_MYCAR_INSTRUCTION_PARKINGPOINT_STATUS, isShow);
		editor.commit();
	}

	public void setInstructionEditParkingPointStatus(boolean isShow) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(KEY_MYCAR_INSTRUCTION_EDIT_PARKINGPONT_STATUS, isShow);
		editor.commit();

	}

	public void setInstructionAllStatus(boolean isShow) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(KEY_MYCAR_INSTRCUTION_ALL_STATUS, isShow);
		editor.commit();
	}
	
	public void setSyncMycarOnce(boolean hasSyn) {
		Editor editor = mSharedPreferences.edit();
		editor.putBoolean(KEY_MYCAR_SYNC_SYNMYCAR_ONCE, hasSyn);
		editor.commit();
	}

	/**
	 * Loads the stored location, changes only its address and writes it back, leaving its status
	 * and timestamp untouched. Returns false without writing when no location is stored.
	 */
	public boolean setMyCarAddress(String address) {
		MyCarLocation currentMyCarLocation = getMyCarLocation();
		boolean isSuccess = false;
		if (currentMyCarLocation != null) {
			currentMyCarLocation.setAddress(address);
			setMyCarLocation(currentMyCarLocation);
			isSuccess = true;
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Removes all seven keys in one commit, so every getter afterward returns null or false.
	 */
	public void clearMyCarStore() {
		Editor editor = mSharedPreferences.edit();
		editor.remove(KEY_MYCAR_INSTRUCTION_PARKINGPOINT_STATUS);
		editor.remove(KEY_MYCAR_INSTRUCTION_EDIT_PARKINGPONT_STATUS);
		editor.remove(KEY_MYCAR_INSTRCUTION_ALL_STATUS);
		editor.remove(KEY_MYCAR_SYNC_SYNMYCAR_ONCE);
		editor.remove(KEY_MYCAR_IMAGE);
		editor.remove(KEY_MYCAR_VOICE);
		editor.remove(KEY_MYCAR_LOCATUION);
		editor.commit();
	}

	/**
	 * A null argument is stored as the JSON text null, which getMyCarImage then reads back as
	 * null.
	 */
	public void setMyCarImage(MyCarImage myCarImage) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_MYCAR_IMAGE, mGson.toJson(myCarImage));
		editor.commit();
	}

	public void setMyCarVoice(MyCarVoice myCarVoice) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_MYCAR_VOICE, mGson.toJson(myCarVoice));
		editor.commit();
	}

	public void setMyCarLocation(MyCarLocation myCarLocation) {
		Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_MYCAR_LOCATUION, mGson.toJson(myCarLocation));
		editor.commit();
	}

	public MyCarImage getMyCarImage() {
		MyCarImage myCarImage = null;
		String myCarImageString = mSharedPreferences.getString(KEY_MYCAR_IMAGE, "");
		// The empty default stands for "never stored" or "cleared", and in that case the method
		// returns null.
		if (myCarImageString.length() > 0) {
			myCarImage = mGson.fromJson(myCarImageString, MyCarImage.class);
		}
		return myCarImage;
	}

	public MyCarVoice getMyCarVoice() {
		MyCarVoice myCarVoice = null;
		String myCarVoiceString = mSharedPreferences.getString(KEY_MYCAR_VOICE, "");
		if (myCarVoiceString.length() > 0) {
			myCarVoice = mGson.fromJson(myCarVoiceString, MyCarVoice.class);
		}
		return myCarVoice;

	}

	/**
	 * Each call parses a new MyCarLocation, so two calls never return the same instance.
	 */
	public MyCarLocation getMyCarLocation() {
		MyCarLocation myCarLocation = null;
		String myCarLocationString = mSharedPreferences.getString(KEY_MYCAR_LOCATUION, "");
		if (myCarLocationString.length() > 0) {
			myCarLocation = mGson.fromJson(myCarLocationString, MyCarLocation.class);
		}
		return myCarLocation;
	}

}
