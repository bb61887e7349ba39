/*
 * Keeps an ordered list of selected contacts, each paired with a row view inflated from a layout,
 * and shows them in a LinearLayout found in the given activity. Callers change the list with add,
 * remove and clear, then call reload. reload posts a message so the layout is rebuilt from the
 * list on the handler's thread. Each row's remove button takes its own cell out of the list and
 * reloads. getEmails and getUserSids turn the list into JSON arrays, and close empties everything
 * and drops every reference.
 */
package tw.com.valnevel.apps.ewhere.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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

import tw.com.valnevel.apps.ewhere.ItemDetails;
import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.apps.ewhere.mobileContacts.ContactAccessorNewApi;

public class ShareContactTableView
{
	/**
	 * The activity is used to find the host layout and as the context for Glide and for loading
	 * contact photos in each cell.
	 */
	private Activity myParent;
	/**
	 * The order of this list is the order rows appear after reloadTableView; add puts new cells at
	 * the front.
	 */
	private LinkedList<ContactCell> contactsAry;
	private LinearLayout lineLayout;
	private LayoutInflater inflater;
	private ContactAccessorNewApi mobileContactsApi;
	
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that creates this object. Message 0 rebuilds the rows and message 1 only empties the layout.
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
	
	public ShareContactTableView(Activity activity)
	{
		myParent = activity;
		contactsAry = new LinkedList<ContactCell>();
		lineLayout = (LinearLayout)myParent.
			findViewById(R.id.linearLayout_selectedUsers);
		// Starts from an empty layout so rows already in the activity's layout do not show before
		// the first reload.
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
			// Every row is detached before re-adding, so rows of removed cells vanish and kept
			// rows are not added twice.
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
	 * Does nothing after close, since the inflater is then null. The new row stays off screen
	 * until reload. Because it goes to the front, adding A then B shows B above A.
	 */
	public void add(ItemDetails item)
	{
		if (inflater != null)
		{
			View view = inflater.inflate(R.layout.share_contacts, null);
			ContactCell cell = new ContactCell(view, item);
			contactsAry.addFirst(cell);
		}
	}
	
	/**
	 * Compares the given address with each cell's getEMail using equals, so the match is exact and
	 * case-sensitive. Returns false when the list is empty or closed.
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
					ItemDetails item = cell.getItemDetails();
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
	 * Closing the removed cell drops its view and item references. Its row stays in the layout
	 * until the next reload.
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
	 * The list's remove matches with equals, and obj is cast only after it was found and removed.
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
	 * Removing from the tail down keeps the remaining indices valid while the list shrinks. Unlike
	 * remove, the layout is emptied at once rather than through the handler.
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
	 * Builds a new list in display order on each call, so callers can change it without touching
	 * the cells.
	 */
	public ArrayList<ItemDetails> getItemDetailsAry()
	{
		ArrayList<ItemDetails> shareContacts = new ArrayList<ItemDetails>();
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
	 * Only contact type 2 contributes, and empty addresses or the literal text "null" are skipped.
	 * Cells (type 2, "a@b"), (type 2, "null") and (type 1, "c@d") give ["a@b"].
	 */
	public JSONArray getEmails()
	{
		JSONArray ary = new JSONArray();
		ArrayList<ItemDetails> shareContactsList = getItemDetailsAry();
		if (shareContactsList != null)
		{
			for (ItemDetails detail : shareContactsList)
			{
				if (detail.getContactType() == 2)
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
	 * A sid of 0 is left out, so cells with sids 5, 0 and 9 give [5, 9].
	 */
	public JSONArray getUserSids()
	{
		JSONArray ary = new JSONArray();
		ArrayList<ItemDetails> shareContactsList = getItemDetailsAry();
		if (shareContactsList != null)
		{
			for (ItemDetails detail : shareContactsList)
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
	 * clear runs first, while the list and layout still exist. Afterwards add and reload do
	 * nothing, and the queries return empty results.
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
	 * An inner class, so it reads the outer activity and contact accessor and calls the outer
	 * remove and reload from its button.
	 */
	private class ContactCell
	{
		private View view;
		private ItemDetails item;
		
		ContactCell(View view, ItemDetails itemObj)
		{
			this.view = view;
			this.item = itemObj;
			ImageView icon = (ImageView)view.findViewById(R.id.imageView_selectedUserImage);
			
			// Contact type 0: image resource id, 1: image URL, 2: phone contact photo
			if (itemObj.getImageNumber().length() > 0)
			{
				if (itemObj.getContactType() == 0)
				{
					// The image number text must parse as an int here, or parseInt throws
					// NumberFormatException.
					icon.setImageResource(Integer.parseInt(itemObj.getImageNumber()));
				}
				else if (itemObj.getContactType() == 1)
				{
					if (myParent != null)
					{
						// Glide loads the URL asynchronously with full disk caching. It shows the
						// default drawable while loading, on error, and when the model is null.
						Glide.with(myParent)
							.load(itemObj.getImageNumber())
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.error(R.drawable.user_image_default)
							.fallback(R.drawable.user_image_default)
							.placeholder(R.drawable.user_image_default)
							.into(icon);
					}
				}
				else if (itemObj.getContactType() == 2)
				{
					if (mobileContactsApi != null)
					{						
						icon.setImageBitmap(mobileContactsApi.getContactImage(myParent,
								String.valueOf(itemObj.getImageNumber())));
					}
				}
			}
			else
			{
				// An empty image number gives the default drawable for every contact type.
				icon.setImageResource(R.drawable.user_image_default);
			}

			TextView textView = (TextView)view.findViewById(R.id.textView_selectedUserName);
			// Type 1 always shows the name. Other types prefer a non-empty email and fall back to
			// the name.
			if (itemObj.getContactType() == 1)
			{
				textView.setText(itemObj.getName());
			}
			else
			{
				if (!TextUtils.isEmpty(itemObj.getEMail()))
				{
					textView.setText(itemObj.getEMail());
				}
				else
				{
					textView.setText(itemObj.getName());
				}
			}

			ImageButton btn = (ImageButton)view.findViewById(R.id.imageButton_selectedUserRemove);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.v("ContactCell", "ContactCell remove");
					// Takes this cell out of the list, then reload rebuilds the layout so the row
					// disappears.
					remove(ContactCell.this);
					reload();
				}
			});
		}

		public View getView()
		{
			return view;
		}
		
		public ItemDetails getItemDetails()
		{
			return item;
		}
		
		public void close()
		{
			view = null;
			item = null;
		}
	}
}
