package tw.com.valnevel.apps.ewhere.precissionlocatingmanager;

/**
 * 精準定位狀態
 */
public enum PrecissionLocatingStatus {
    /**
     * 不精準定位
     */
    IMPRECISE,
    /**
     * 定位中
     */
    LOCATING,
    /**
     * 精準定位
     */
    PRECISE
}
