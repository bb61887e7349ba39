/*
 * Backs the contact ListView with one ContactSelectCell per ItemDetails, so each row's checked
 * state lives in its cell rather than in the recycled view. setItemDetailsAry must run before the
 * list is shown: it closes any earlier cells, builds new ones and pre-checks those that match the
 * selected list. getView hands binding to the cell, and close releases every cell, after which
 * getCount reports zero.
 */
package tw.com.valnevel.apps.ewhere;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import tw.com.valnevel.apps.ewhere.mobileContacts.ContactAccessor;

public class ContactItemListAdapter extends BaseAdapter {
    
    private ArrayList<ContactSelectCell> selectList;
    private LayoutInflater mLayoutInflater;
    private ContactActivity myParent;       
    
    public ContactItemListAdapter(ContactActivity context) {
       mLayoutInflater = LayoutInflater.from(context);
       selectList = new ArrayList<ContactSelectCell>();
       myParent = context;
    }
        
    /**
     * When the inflater or mobileContactsApi is null, for example after close, no cells are built
     * and the list stays empty.
     */
    public void setItemDetailsAry(ArrayList<ItemDetails> image_details, ContactAccessor mobileContactsApi, ArrayList<ItemDetails> selectedList){
    	this.clearSelectAry();
    	ArrayList<ContactSelectCell> selList = this.selectList;
        if(selList!=null && mLayoutInflater!=null && mobileContactsApi!=null){
            for (ItemDetails itemObj : image_details) {
                ContactSelectCell selObj = new ContactSelectCell(this.myParent, itemObj, mobileContactsApi);
                selList.add(selObj);
                // A cell is checked if any entry of selectedList is isEqual to its item; the break
                // stops at the first match.
                for (ItemDetails selectedItemDetail : selectedList) {
					if (itemObj.isEqual(selectedItemDetail)) {
						selObj.setChecked(true);
						break;
					}
                }

            }                	
        }
    }
    
    @Override
    public int getCount() {
        return this.selectList!=null?this.selectList.size():0;
    }
    
    @Override
    public Object getItem(int position) {
        return this.selectList!=null ? this.selectList.get(position) : null;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }           

    public void clearSelectAry(){
    	ArrayList<ContactSelectCell> selList = this.selectList;
        if(selList!=null){
            // Removes from the end and closes each cell, so every cell releases its views and
            // data.
            for(int i=selList.size()-1;i>=0;i--){
            	ContactSelectCell selObj = selList.remove(i);
            	selObj.close();
            }
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(this.selectList!=null){
        	ContactSelectCell selObj = this.selectList.get(position);
            // The cell binds into the recycled view, or inflates one when convertView is null, and
            // returns it.
            convertView = selObj.getView(convertView);
        }
        return convertView;
    }
    
    public ArrayList<ItemDetails> getSelectedItemDetails(){
    	ArrayList<ItemDetails> ary = new ArrayList<ItemDetails>();
    	ArrayList<ContactSelectCell> contacts = this.selectList;
    	if(contacts!=null){
    		// Iterates over a shallow copy of the list, so changes to the adapter's list during
    		// the loop do not affect it.
    		ArrayList<ContactSelectCell> selList = (ArrayList<ContactSelectCell>)contacts.clone();
        	for(ContactSelectCell selObj:selList){
        		if(selObj.isChecked()){
        			ary.add(selObj.getItemDetails());
        		}
        	}
    	}
    	return ary;
    }
    
    public void close(){
    	this.clearSelectAry();
        this.selectList = null;
        this.mLayoutInflater = null;
        this.myParent = null;
    }
    
    public int getSelectedItemCount(){
    	int count=0;
    	// Counts over a shallow copy of the cell list; this reads selectList without a null check.
    	ArrayList<ContactSelectCell> selList = (ArrayList<ContactSelectCell>)this.selectList.clone();
    	for(ContactSelectCell selObj:selList){
    		if(selObj.isChecked()){
    			count++;
    		}
    	}
    	return count;
    }
    
}
