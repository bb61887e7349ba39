package tw.com.valnevel.apps.ewhere;

/**
 * 定義動作:
 * <p>編輯狀態為 {@link #EDITING}
 * <p>搜尋狀態為 {@link #SEARCHING}
 * <p>一般狀態為 {@link #NONE}
 */
public enum TopBarAction {

	/**一般狀態*/
	NONE,
	/**編輯狀態*/
	EDITING,
	/**搜尋狀態*/
	SEARCHING,

}
