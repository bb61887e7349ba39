/*
 * Holds two rotate modes, one for find-my-car and one for togo, plus a first-init flag. Turning
 * either mode on through its setter turns the other one off.
 */
package tw.com.valnevel.apps.ewhere.util;

/**
 * 是否旋轉的間接狀態
 * 
 */
public class RotateStatus {

	//是否第一次出現，每次重啟程式 都會是true
	private boolean mIsFirstInit = true;  
	private boolean mIsFindMyCarRotateMode = false;  
	private boolean mIsTogoRotateMode = false;
    
	public RotateStatus () {
	}
	
	public RotateStatus(boolean isFindMyCarRotateMode,boolean isTogoRotateMode) {
		super();
		mIsFindMyCarRotateMode = isFindMyCarRotateMode;
		mIsTogoRotateMode = isTogoRotateMode;
	}
	
	//Setter GETTER
	public void setFindMyCarRotateMode(boolean isOpen) {
		mIsFindMyCarRotateMode = isOpen;
		// Only turning the mode on clears togo mode; turning it off leaves togo mode unchanged.
		if(mIsFindMyCarRotateMode) {
			if(isTogoRotateMode()) {
				mIsTogoRotateMode = false;
			}
		}
	}
	
	public void setTogoRotateMode(boolean isOpen) {
		mIsTogoRotateMode = isOpen;
		if(mIsTogoRotateMode) {
			//togo Rotate open 時 自動關閉findmycar rotate
			if(isFindMyCarRotateMode()) {
			    mIsFindMyCarRotateMode = false;
			}
		}
	}
	
	public boolean isFindMyCarRotateMode() {
		return mIsFindMyCarRotateMode;
	}
	
	public boolean isTogoRotateMode() {
		return mIsTogoRotateMode;
	}
	
	/**
	 * Normal mode means neither rotate mode is on.
	 */
	public boolean isNormalMode() {
		return (!mIsFindMyCarRotateMode) && (!mIsTogoRotateMode);
	}
	
	public boolean isFirstInit() {
		return mIsFirstInit;
	}
	
	public void setIsFirstInit(boolean isFirstInit) {
		mIsFirstInit = isFirstInit;
	}
	
}
