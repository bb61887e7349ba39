/*
 * Declares the key-press handler contract that an activity can forward key events to.
 */
package tw.com.valnevel.apps.ewhere;

import android.view.KeyEvent;

public interface ActivityOnKeyDownCallback {
	public boolean onKeyDown(int keyCode, KeyEvent event);
}
