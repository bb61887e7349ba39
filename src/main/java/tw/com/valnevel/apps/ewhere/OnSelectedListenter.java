/*
 * Callback that reports whether a table list cell is selected.
 */
package tw.com.valnevel.apps.ewhere;

/**
 * 回傳 Cell 的選取狀態。
 * 
 */
public interface OnSelectedListenter {
    public void onTableListCellSelected(boolean isSelected);
}
