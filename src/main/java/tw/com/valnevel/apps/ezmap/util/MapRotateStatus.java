/*
 * Holds the map's rotation-mode state as a set of independent boolean flags, each with a plain
 * setter and getter. Every flag starts false. No method links one flag to another, so callers must
 * keep combinations consistent themselves. The five-argument constructor lets chosen flags be
 * preset.
 */
package tw.com.valnevel.apps.ezmap.util;

public class MapRotateStatus {

    /** 是否為旋轉模式 */
    private boolean mIsRotationMode = false;

    /** 是否單軸正在執行旋轉縮放中(目前是畫面縮放旋轉狀態) */
    private boolean mIsRotationZoomRunning = false;

    /** 是否剛使用單軸旋轉(首次旋轉) */
    private boolean mIsFirstRotate = false;

    /** 是否為保護鎖定狀態(正在執行其他事件中) */
    private boolean mIsProcessLock = false;

    /** 是否正在執行最高優先權動畫(正在執行其他動畫中) */
    private boolean mIsHighestPriorityAnimationLock = false;

    /** 是否已執行灰色手勢區控制鎖(已於灰色區域控制縮放) */
    private boolean mIsGestureZoomControlLock = false;

    /** 執行目標點移到旋轉點座標裡旋轉(目前屬於旋轉的狀態) */
    private boolean mIsMoveToRotateToTarget = false;

    /** 要關閉目標點移到旋轉點座標裡旋轉 */
    private boolean mIsCloseRotateMoveTo = false;


    /**
     * Leaves every flag at false.
     */
    public MapRotateStatus(){}

    /**
     * Uses boxed Booleans so that null means the flag keeps its default of false. Only five flags
     * can be preset here. The gesture-zoom lock, move-to-rotate and close-rotate flags stay false
     * until their setters are called.
     */
    public MapRotateStatus(Boolean isRotateMode,Boolean isRotationZoomRunning,
                           Boolean isFirstRotate,Boolean isProcessLock,
                           Boolean isPriorityAnimation){
        if(isRotateMode!=null)mIsRotationMode = isRotateMode;
        if(isRotationZoomRunning!=null)mIsRotationZoomRunning = isRotationZoomRunning;
        if(isFirstRotate!=null)mIsFirstRotate = isFirstRotate;
        if(isProcessLock!=null)mIsProcessLock = isProcessLock;
        if(isPriorityAnimation!=null)mIsHighestPriorityAnimationLock = isPriorityAnimation;
    }


    /**
     * Each setter overwrites its own flag only. For example, turning rotation mode off leaves
     * mIsRotationZoomRunning and the locks exactly as they were.
     */
    public void setIsRotationMode(boolean isRotateMode){
        mIsRotationMode = isRotateMode;
    }

    public void setIsRotationZoomRunning(boolean isRotationZoomRunning){
        mIsRotationZoomRunning = isRotationZoomRunning;
    }

    public void setIsFirstRotate(boolean isFirstRotate){
        mIsFirstRotate = isFirstRotate;
    }

    public void setIsProcessLock(boolean isProcessLock){
        mIsProcessLock = isProcessLock;
    }

    public void setIsHighestPriorityAnimationLock(boolean isLock){
        mIsHighestPriorityAnimationLock = isLock;
    }

    public void setIsGestureZoomControlLock(boolean isLock){
        mIsGestureZoomControlLock = isLock;
    }

    public void setIsMoveToRotateToTarget(boolean isMoveToRotateToTarget){
        mIsMoveToRotateToTarget = isMoveToRotateToTarget;
    }

    public void setIsCloseRotateMoveTo(boolean isCloseRotateMoveTo){
        mIsCloseRotateMoveTo = isCloseRotateMoveTo;
    }

    public boolean isRotationMode(){
        return mIsRotationMode;
    }

    public boolean isRotationZoomRunning(){
        return mIsRotationZoomRunning;
    }

    public boolean isFirstRotate(){
        return mIsFirstRotate;
    }

    public boolean isProcessLock(){
        return mIsProcessLock;
    }

    public boolean isHighestPriorityAnimationLock(){
        return mIsHighestPriorityAnimationLock;
    }

    public boolean isGestureZoomControlLock(){
        return mIsGestureZoomControlLock;
    }

    public boolean isMoveToRotateToTarget(){
        return mIsMoveToRotateToTarget;
    }

    public boolean isCloseRotateMoveTo(){
        return mIsCloseRotateMoveTo;
    }

}
