/*
 * Keeps selected ContactJSONObject contacts in insertion order, each paired with a row inflated
 * from a layout and shown in a LinearLayout found in the activity. Callers change the list with
 * add, remove and clear; reload then posts a message so the layout is rebuilt on the handler's
 * thread. Pressing a row's remove button takes that cell out, tells an optional Listener which
 * contact went away, and rebuilds the layout. getEmails and getUserSids produce JSON arrays for
 * the current selection, and close clears the list and drops every reference.
 */
package tw.com.valnevel.apps.ewhere.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.groupshare.ContactJSONObject;
import tw.com.valnevel.apps.ewhere.mobileContacts.ContactAccessorNewApi;
import tw.com.valnevel.util.EZLog;
import tw.com.valnevel.util.ToolUtils;

public class ShareContactTableViewContactJSONObject
{
	/**
	 * Static, so every instance of this class shares one logger.
	 */
	protected static EZLog mLog = EZLog.newInstance(true);
	/**
	 * Only one listener is kept: a later call replaces the earlier one, and passing null turns
	 * notifications off.
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}

	private Activity myParent;
	private LinkedList<ContactCell> contactsAry;
	private LinearLayout lineLayout;
	private LayoutInflater inflater;
	private ContactAccessorNewApi mobileContactsApi;
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the creating thread.
	 * Message 0 rebuilds the rows from the list and message 1 only empties the layout.
	 */
	private Handler refreshmHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0: reloadTableView(); break;
				case 1: removeAllView(); break;
			}
		}
	};

	/**
	 * Called from a row's remove button, after that cell has left the list.
	 */
	private Listener mListener;

	public ShareContactTableViewContactJSONObject(Activity activity)
	{
		myParent = activity;
		contactsAry = new LinkedList<ContactCell>();
		lineLayout = (LinearLayout)myParent.
			findViewById(R.id.linearLayout_selectedUsers);
		// Clears rows already in the activity's layout so nothing shows before the first reload.
		lineLayout.removeAllViews();
		inflater = LayoutInflater.from(myParent);
		mobileContactsApi = new ContactAccessorNewApi();
	}
	
	
	/**
	 * Nothing on screen changes until the posted message is handled. After close the handler is
	 * null and this call does nothing.
	 */
	public void reload()
	{
		if (refreshmHandler != null)
		{
			refreshmHandler.sendEmptyMessage(0);
		}
	}
	
	private void reloadTableView()
	{
		if (lineLayout != null)
		{
			// Detaching every row first keeps removed rows off screen and keeps kept rows from
			// being added twice.
			lineLayout.removeAllViews();
		}
		if (contactsAry != null)
		{
			for (ContactCell o : contactsAry)
			{
				lineLayout.addView(o.getView());
			}
		}
	}
	
	private void removeAllView()
	{
		if (lineLayout != null)
		{
			lineLayout.removeAllViews();
		}
	}


	/**
	 * addLast keeps rows in the order contacts were added. The row appears only after reload, and
	 * nothing happens after close.
	 */
	public void add(ContactJSONObject item)
	{
		if (inflater != null)
		{
			View view = inflater.inflate(R.layout.share_contacts, null);
			ContactCell cell = new ContactCell(view, item);
			contactsAry.addLast(cell);
		}
	}

	/**
	 * Exact, case-sensitive comparison with each cell's getEMail. Returns false when the list is
	 * empty or closed.
	 */
	public boolean isExist(String email)
	{
		if (contactsAry != null)
		{
			for (int i = contactsAry.size() - 1; i>=0; i--)
			{
				ContactCell cell = contactsAry.get(i);
				if (cell != null)
				{
					ContactJSONObject item = cell.getItemDetails();
					if (item != null)
					{
						if (email.equals(item.getEMail()))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Closing the removed cell drops its references. Its row stays on screen until reload.
	 */
	public void remove(int index)
	{
		if (contactsAry != null)
		{
			ContactCell cell = contactsAry.remove(index);
			if (cell != null)
			{
				cell.close();
			}
		}
	}

	/**
	 * The list matches with equals, and obj is cast only after it was found and removed.
	 */
	public void remove(Object obj)
	{
		if (contactsAry != null && contactsAry.remove(obj))
		{
			ContactCell cell = (ContactCell)obj;
			cell.close();
		}
	}

	/**
	 * Removing from the tail down keeps indices valid as the list shrinks. The layout is emptied
	 * directly rather than through the handler.
	 */
	public void clear()
	{
		if (contactsAry != null)
		{
			for (int i = contactsAry.size() - 1; i>=0; i--)
			{
				ContactCell cell = contactsAry.remove(i);
				if (cell != null)
				{
					cell.close();
				}
			}
		}
		removeAllView();
	}
	
	public int size()
	{
		if (contactsAry != null)
		{
			return contactsAry.size();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Returns a fresh list in display order on each call.
	 */
	public ArrayList<ContactJSONObject> getItemDetailsAry()
	{
		ArrayList<ContactJSONObject> shareContacts = new ArrayList<ContactJSONObject>();
		if (contactsAry != null)
		{
			for (ContactCell cell : contactsAry)
			{
				shareContacts.add(cell.getItemDetails());
			}
		}
		return shareContacts;
	}
	
	/**
	 * Only contact type 1 contributes, and empty addresses or the literal "null" are skipped.
	 * Cells (type 1, "a@b"), (type 1, "null") and (type 2, "c@d") give ["a@b"].
	 */
	public JSONArray getEmails()
	{
		JSONArray ary = new JSONArray();
		ArrayList<ContactJSONObject> shareContactsList = getItemDetailsAry();
		if (shareContactsList != null)
		{
			for (ContactJSONObject detail : shareContactsList)
			{
				if (detail.getContactType() == 1)
				{
					String email = detail.getEMail();
					if (!TextUtils.isEmpty(email) && !"null".equals(email))
					{
						ary.put(email);
					}
				}
			}
		}
		return ary;
	}
	
	/**
	 * Sids of 0 are left out, so sids 3, 0 and 7 give [3, 7].
	 */
	public JSONArray getUserSids()
	{
		JSONArray ary = new JSONArray();
		ArrayList<ContactJSONObject> shareContactsList = getItemDetailsAry();
		if (shareContactsList != null)
		{
			for (ContactJSONObject detail : shareContactsList)
			{
				if (detail.getUserSid() != 0)
				{
					ary.put(detail.getUserSid());
				}
			}
		}
		return ary;
	}
	
	/**
	 * clear runs while the list and layout still exist. Afterwards add, reload and the queries do
	 * nothing or return empty results.
	 */
	public void close()
	{
		clear();
		lineLayout = null;
		contactsAry = null;
		inflater = null;
		refreshmHandler = null;
		mobileContactsApi = null;
	}

	/**
	 * An inner class, so it uses the outer activity, contact accessor, listener, remove and
	 * reload.
	 */
	private class ContactCell
	{
		private View view;
		private ContactJSONObject item;
		
		ContactCell(View view, ContactJSONObject itemObj)
		{
			this.view = view;
			this.item = itemObj;
			ImageView icon = (ImageView)view.findViewById(R.id.imageView_selectedUserImage);
			
			// Contact type 1: image URL, 2: phone contact photo
			if (itemObj.getImageNumber().length() > 0)
			{
				if (itemObj.getContactType() == 1)
				{
					if (myParent != null)
					{
						// Glide loads the URL asynchronously with full disk caching. It shows the
						// sample drawable while loading, on error, and when the model is null.
						Glide.with(myParent)
							.load(itemObj.getImageNumber())
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.error(R.drawable.image_share_user_image_sample_big)
							.fallback(R.drawable.image_share_user_image_sample_big)
							.placeholder(R.drawable.image_share_user_image_sample_big)
							.into(icon);
					}
				}
				else if (itemObj.getContactType() == 2)
				{
					if (mobileContactsApi != null)
					{
						mLog.d("into shareContactTableViewJSONObject itemObj.getImageNumber()=["+itemObj.getImageNumber()+"]");
						// The contact photo is looked up only when the image number is neither
						// empty nor the literal "null". Otherwise the icon keeps whatever the
						// layout gave it.
						if (!ToolUtils.isEmpty(itemObj.getImageNumber())&&!"null".equals(itemObj.getImageNumber())) {
							icon.setImageBitmap(mobileContactsApi.getContactImage(myParent,
									String.valueOf(itemObj.getImageNumber())));
						}
					}
				}
			}
			else
			{
				// An empty image number gives the sample drawable for any contact type.
				icon.setImageResource(R.drawable.image_share_user_image_sample_big);
			}

			TextView textView = (TextView)view.findViewById(R.id.textView_selectedUserName);
			// Type 1 always shows the display name. Other types prefer a non-empty email and fall
			// back to the display name.
			if (itemObj.getContactType() == 1)
			{
				textView.setText(itemObj.getDisplayName());
			}
			else
			{
				if (!TextUtils.isEmpty(itemObj.getEMail()))
				{
					textView.setText(itemObj.getEMail());
				}
				else
				{
					textView.setText(itemObj.getDisplayName());
				}
			}

			ImageButton btn = (ImageButton)view.findViewById(R.id.imageButton_selectedUserRemove);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The item is read before remove, because remove closes the cell and sets item
					// to null. This way the listener still receives the removed contact.
					ContactJSONObject cItem = item;
					remove(ContactCell.this);
					if (mListener != null) {
						mListener.onRemoved(cItem);
					}
					// Runs after the listener, so any list changes the listener makes through this
					// object are included in the rebuild.
					reload();
				}
			});
		}

		public View getView()
		{
			return view;
		}

		public ContactJSONObject getItemDetails()
		{
			return item;
		}
		
		public void close()
		{
			view = null;
			item = null;
		}
	}

	/**
	 * Implemented by callers that need to know when the user removes a contact with a row's remove
	 * button.
	 */
	public interface Listener {
		public void onRemoved(ContactJSONObject contact);
	}
}
