/*
 * Keeps the input views added for typed e-mail addresses, in insertion order. clear swaps in a new
 * list, so a list obtained earlier from getData keeps its old views.
 */
package tw.com.valnevel.apps.ewhere.contactsmanager;

import android.view.View;

import java.util.ArrayList;

public class InputEMailItems {

	ArrayList<View> EmailArray = new ArrayList<View>();

	public void add(View view) {
		EmailArray.add(view);
	}

	public void clear() {
		EmailArray = null;
		EmailArray = new ArrayList<View>();
	}

	public ArrayList<View> getData() {
		return EmailArray;
	}

	public int size() {
		return EmailArray.size();
	}
}
