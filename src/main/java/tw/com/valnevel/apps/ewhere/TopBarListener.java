/*
 * Callbacks for top-bar events around searching, editing, text input and the menu; eight of the
 * ten pass the view involved.
 */
package tw.com.valnevel.apps.ewhere;

import android.view.View;

/**
 * 定義TopBar相關行為
 */
public interface TopBarListener {

	public void onSearchBack(View v, boolean isShow);
	public void onEditClick(View v);
	public void onEditTouch(View v);
	public void onEditorAction();
	public void onFocusChange(View v, boolean isFocus);
	public void onAfterTextChanged();
	public void onMenu(View v);
	public void onEditBack(View v);
	public void onClearSelectedPlace(View v);
	public void onClearSearchText(View v);
}
