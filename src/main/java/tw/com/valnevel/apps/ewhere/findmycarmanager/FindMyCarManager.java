/*
 * Adds rules on top of a MyCarStore built from the given SharedPreferences: it validates an
 * incoming MyCar, decides whether the full instruction should be shown, and manages a timestamp
 * and status for each stored item. Image, voice and location each pass through a setter. For SET,
 * the setter stamps the current time and marks the item SET; for NONE, it only marks the item
 * NONE. Either way it then persists the item. setNewMyCar merges incoming items whose timestamps
 * are not older than the stored ones. getMyCarWithSet collects the stored items still marked SET,
 * and setMyCarStatusNONE re-saves given items as NONE. Every read goes back to the store, so each
 * getter returns a newly deserialized object.
 */
package tw.com.valnevel.apps.ewhere.findmycarmanager;

import android.content.SharedPreferences;

import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCar;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarImage;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarLocation;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarStatus;
import tw.com.valnevel.webapi.ewhere.findmycar.MyCarVoice;

public class FindMyCarManager {

	private SharedPreferences mSharedPreferences;
	private MyCarStore mMyCarStore;
	private static EZLog sLog = EZLog.newInstance(true);

	public FindMyCarManager(SharedPreferences sharedPreferences) {
		mSharedPreferences = sharedPreferences;
		mMyCarStore = new MyCarStore(mSharedPreferences);
	}

	public MyCarStore getMyCarStore() {
		return mMyCarStore;
	}

	// 是否有 car location，即是否有停車導航點
	public boolean isExistParkingPoint() {
		return mMyCarStore.getMyCarLocation() != null;
	}

	/**
	 * Only the first non-null part is checked, in the order location, image, voice. For example, a
	 * MyCar with a valid image but a location whose latitude is NaN is rejected, because the
	 * location branch wins and the image is never looked at. A voice needs a file and a duration
	 * from 1000 to 20000 inclusive. A MyCar with no parts returns false, and a null myCar throws.
	 */
	public boolean checkLegalParam(MyCar myCar) {
		boolean isLegal = false;
		if (myCar.getMyCarLocation() != null) {
			if (!Double.isNaN(myCar.getMyCarLocation().getLat()) && !Double.isNaN(myCar.getMyCarLocation().getLng())) {
				isLegal = true;
			}
		} else if (myCar.getMyCarImage() != null) {
			isLegal = true;
		} else if (myCar.getMyCarVoice() != null) {
			MyCarVoice myCarVoice = myCar.getMyCarVoice();
			if (myCarVoice.getVoiceFile() != null && (myCarVoice.getDuration() >= 1000 && myCarVoice.getDuration() <= 20000))	{
				isLegal = true;
			}
		}
		return isLegal;
	}

	public boolean setMyCarAddress(String address) {
		return mMyCarStore.setMyCarAddress(address);
	}

	public boolean checkShowInstructionAll(MyCarLocation myCarLocation) {
		boolean shouldShow = true;
		boolean hasShownInstructionAll = checkInstructionAllHasShown();
		boolean hasParkingPoint;
		// Requires both a stored location and a non-null argument; if either is missing, there is
		// nothing to point the instruction at.
		if (isExistParkingPoint() && myCarLocation != null) {
			hasParkingPoint = true;
		} else {
			hasParkingPoint = false;
		}

		// shouldShow is never changed from true, so the result is true only when the full
		// instruction has not been shown and a parking point exists.
		return (hasShownInstructionAll || !hasParkingPoint) ? false : shouldShow;
	}

	public boolean checkInstructionAllHasShown() {
		return getMyCarStore().getInstructionAllStatus();
	}

	public boolean checkOtherInstructionsHasShown() {
		MyCarStore store = getMyCarStore();
		// true if at least one of the other instructions has been shown
		return (store.getInstructionEditParkingPointStatus() || store.getInstructionParkingPointStatus());
	}

	public MyCarImage getMyCarImage() {
		return mMyCarStore.getMyCarImage();
	}

	public MyCarVoice getMyCarVoice() {
		return mMyCarStore.getMyCarVoice();
	}

	public MyCarLocation getMyCarLocation() {
		return mMyCarStore.getMyCarLocation();
	}

	/**
	 * NONE keeps the item's existing clientCreatedAt, so an item merged from elsewhere retains its
	 * sender's timestamp. Any other status value leaves the store unchanged, and a null status
	 * throws from the switch.
	 */
	public void setMyCarImage(MyCarImage myCarImage, MyCarStatus myCarStatus) {
		switch (myCarStatus) {
		case SET:
			myCarImage.setClientCreatedAt(System.currentTimeMillis());
			myCarImage.setMyCarStatus(MyCarStatus.SET);
			mMyCarStore.setMyCarImage(myCarImage);
			break;
		case NONE:
			myCarImage.setMyCarStatus(MyCarStatus.NONE);
			mMyCarStore.setMyCarImage(myCarImage);
			break;
		}
	}

	/**
	 * Follows the same SET and NONE rules as setMyCarImage, but for the voice entry.
	 */
	public void setMyCarVoice(MyCarVoice myCarVoice, MyCarStatus myCarStatus) {
		switch (myCarStatus) {
		case SET:
			myCarVoice.setClientCreatedAt(System.currentTimeMillis());
			myCarVoice.setMyCarStatus(MyCarStatus.SET);
			mMyCarStore.setMyCarVoice(myCarVoice);
			break;
		case NONE:
			myCarVoice.setMyCarStatus(MyCarStatus.NONE);
			mMyCarStore.setMyCarVoice(myCarVoice);
			break;
		}
	}

	/**
	 * Follows the same SET and NONE rules as setMyCarImage, but for the location entry.
	 */
	public void setMyCarLocation(MyCarLocation myCarLocation, MyCarStatus myCarStatus) {
		switch (myCarStatus) {
		case SET:
			myCarLocation.setClientCreatedAt(System.currentTimeMillis());
			myCarLocation.setMyCarStatus(MyCarStatus.SET);
			mMyCarStore.setMyCarLocation(myCarLocation);
			break;
		case NONE:
			myCarLocation.setMyCarStatus(MyCarStatus.NONE);
			mMyCarStore.setMyCarLocation(myCarLocation);
			break;
		}
	}

	// Returns true if every item in newMyCar had a timestamp not older than the stored one and was saved
	public boolean setNewMyCar(MyCar newMyCar) {
		// Each part is judged on its own, so one stale part does not stop the others from being
		// saved. If the stored image is at 1000, an incoming image at 1000 is saved because ties
		// count as newer. An incoming image at 999 is skipped and the result becomes false, yet
		// voice and location are still processed. A MyCar with no parts returns true.
		boolean isAllUPdate = true;

		if (newMyCar.getMyCarImage() != null) {
			if (mMyCarStore.getMyCarImage() == null || isNewGreaterOrEqual(newMyCar.getMyCarImage().getClientCreatedAt(), mMyCarStore.getMyCarImage()
					.getClientCreatedAt())) {
				// Saved as NONE rather than SET, so the incoming timestamp is kept instead of
				// being replaced with the current time.
				setMyCarImage(newMyCar.getMyCarImage(), MyCarStatus.NONE);
			} else {
				isAllUPdate = false;
			}
		}

		if (newMyCar.getMyCarVoice() != null) {
			if (mMyCarStore.getMyCarVoice() == null || isNewGreaterOrEqual(newMyCar.getMyCarVoice().getClientCreatedAt(), mMyCarStore.getMyCarVoice()
					.getClientCreatedAt())) {
				setMyCarVoice(newMyCar.getMyCarVoice(), MyCarStatus.NONE);
			} else {
				isAllUPdate = false;
			}
		}

		if (newMyCar.getMyCarLocation() != null) {
			if (mMyCarStore.getMyCarLocation() == null || isNewGreaterOrEqual(newMyCar.getMyCarLocation().getClientCreatedAt(), mMyCarStore.getMyCarLocation()
					.getClientCreatedAt())) {
				setMyCarLocation(newMyCar.getMyCarLocation(), MyCarStatus.NONE);
			} else {
				isAllUPdate = false;
			}
		}

		return isAllUPdate;
	}

	/**
	 * The comparison is inclusive, which lets equal timestamps overwrite the stored value.
	 */
	public boolean isNewGreaterOrEqual(long newClientCreatedAt, long oldClientCreatedAt) {
		return newClientCreatedAt >= oldClientCreatedAt;
	}

	/**
	 * Returns true if any one of the three parts is stored, regardless of its status.
	 */
	public boolean isCurrentMyCarExist() {
		return mMyCarStore.getMyCarImage() != null || mMyCarStore.getMyCarLocation() != null
				|| mMyCarStore.getMyCarVoice() != null;
	}

	public MyCar getMyCarWithSet() {
		// Stays null unless at least one stored part is marked SET, so callers must handle a null
		// result. Otherwise the returned MyCar holds only the SET parts.
		MyCar retMyCarWithSet = null;
		MyCarImage myCarImage = mMyCarStore.getMyCarImage();
		if (myCarImage != null && myCarImage.getMyCarStatus() == MyCarStatus.SET) {
			if (retMyCarWithSet == null) {
				retMyCarWithSet = new MyCar();
			}
			// Reads and deserializes the preference again, so the object placed in the result is a
			// separate instance from the one whose status was just checked.
			retMyCarWithSet.setMyCarImage(mMyCarStore.getMyCarImage());
		}

		MyCarVoice myCarVoice = mMyCarStore.getMyCarVoice();
		if (myCarVoice != null && myCarVoice.getMyCarStatus() == MyCarStatus.SET) {
			if (retMyCarWithSet == null) {
				retMyCarWithSet = new MyCar();
			}
			retMyCarWithSet.setMyCarVoice(mMyCarStore.getMyCarVoice());
		}

		MyCarLocation myCarLocation = mMyCarStore.getMyCarLocation();
		if (myCarLocation != null && myCarLocation.getMyCarStatus() == MyCarStatus.SET) {
			if (retMyCarWithSet == null) {
				retMyCarWithSet = new MyCar();
			}
			retMyCarWithSet.setMyCarLocation(mMyCarStore.getMyCarLocation());
		}
		return retMyCarWithSet;
	}

	// Sets the status of every item present in myCar to NONE
	public void setMyCarStatusNONE(MyCar myCar) {
		// Each present part is written to the store exactly as given, so this replaces the stored
		// entry's whole contents, not just its status.
		MyCarImage myCarImage = myCar.getMyCarImage();
		if (myCarImage != null) {
			setMyCarImage(myCarImage, MyCarStatus.NONE);
		}

		MyCarVoice myCarVoice = myCar.getMyCarVoice();
		if (myCarVoice != null) {
			setMyCarVoice(myCarVoice, MyCarStatus.NONE);
		}

		MyCarLocation myCarLocation = myCar.getMyCarLocation();
		if (myCarLocation != null) {
			setMyCarLocation(myCarLocation, MyCarStatus.NONE);
		}
	}

}
