/*
 * Holds one contact row: its ItemDetails, a checked flag and references to the widgets of the view
 * it last bound. getView binds the data into a reused or newly inflated row view, choosing the
 * picture source by contact type, and re-applies the checked flag to the checkbox. setChecked
 * updates the flag and, if a view has been bound, that checkbox too; close drops every reference.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import tw.com.valnevel.apps.ewhere.mobileContacts.ContactAccessor;
import tw.com.valnevel.util.EZLog;

public class ContactSelectCell{
	
	private static EZLog mLog = EZLog.newInstance(true);
	
	Context mContext;
	
	LayoutInflater mInflater;
	
	private ItemDetails itemObj;
	
	ContactAccessor mContactAccessor;
	
	private TextView textViewName;
	
	private ImageView ImageViewImage;
	
	private CheckBox checkBoxSelected;
	
	private View convertView;
	
	/**
	 * Source of truth for selection; the checkbox is reset from it on every getView.
	 */
	private boolean mChecked;
	
	public ContactSelectCell(Context context, ItemDetails itemDetails, ContactAccessor contactAccessor ){
		this.mContext=context;
		this.mInflater = LayoutInflater.from(context);
		this.itemObj = itemDetails;
		this.mContactAccessor = contactAccessor;
		this.mChecked = false;
	}
	
	public ItemDetails getItemDetails(){
		return this.itemObj;
	}
	
	/**
	 * With a recycled view, the widget fields then point at the shared view, so setChecked and the
	 * image setters affect whichever cell bound it last.
	 */
	public View getView(View view) {
		this.convertView=view;
        if (this.convertView == null) {
        	this.convertView = this.mInflater.inflate(R.layout.contact_list_item, null);
        }
        
        this.textViewName = (TextView)this.convertView.findViewById(R.id.textView_ContactItemName);
        this.ImageViewImage = (ImageView)this.convertView.findViewById(R.id.imageView_ContactItemImage);
        this.checkBoxSelected = (CheckBox)convertView.findViewById(R.id.checkBox_listItemSelect);
        
        this.textViewName.setText(getItemDetails().getName());
        // Type 0 treats the image number as a drawable id, type 1 as a URL for Glide, and type 2
        // as a key for the contact accessor; any other type keeps whatever image the recycled view
        // had.
        if(this.itemObj.getContactType() == 0){
        	setImageResource(Integer.parseInt(this.itemObj.getImageNumber()));
        }else if(this.itemObj.getContactType() == 1){
        	setPhotoImage(this.itemObj.getImageNumber());
        }else if(this.itemObj.getContactType() == 2){
        	// An empty image number for a phone contact falls back to the default picture.
        	if(!"".equals(this.itemObj.getImageNumber())){
        		setPhotoImageBitmap(this.mContactAccessor.getContactImage(mContext, String.valueOf(this.itemObj.getImageNumber())));
        	}else{
        		setImageResource(R.drawable.user_image_default);
        	}
        	// Phone contacts show the email in the name field, replacing the name set above.
        	this.textViewName.setText(getItemDetails().getEMail());
        }
        this.checkBoxSelected.setChecked(this.isChecked());
        // Not clickable, so the row's item click listener rather than the checkbox decides and
        // changes selection.
        this.checkBoxSelected.setClickable(false);
        
        return this.convertView;
    }
    
	public void setPhotoImageBitmap(Bitmap photo) {
		if(this.ImageViewImage!=null)
			this.ImageViewImage.setImageBitmap(photo);
	}
	
	 public void setPhotoImageUri(Uri uri) {
		 if(this.ImageViewImage!=null)
			 this.ImageViewImage.setImageURI(uri);
	}
	 
	public void setPhotoImage(String imageUrl) {
		 if(this.ImageViewImage!=null && mContext!=null){
			// Glide shows the default picture while loading, on a failed load and for a null URL,
			// and caches on disk.
			Glide.with(mContext) 
		    .load(imageUrl)
		    .diskCacheStrategy(DiskCacheStrategy.ALL)
		    .error(R.drawable.user_image_default)
		    .fallback(R.drawable.user_image_default)
		    .placeholder(R.drawable.user_image_default)
		    .into(this.ImageViewImage);	
		 }
	}
	 
	public void setImageResource(int resId){
		if(this.ImageViewImage!=null)
			this.ImageViewImage.setImageResource(resId);
	}
	
	public boolean isChecked() {
       	return this.mChecked;
    }

	/**
	 * The flag is always updated; the checkbox only if a view has been bound and close has not
	 * run.
	 */
	public void setChecked(boolean checked) {		
		this.mChecked = checked;
		if(this.checkBoxSelected!=null){
			this.checkBoxSelected.setChecked(checked);
		}
	}
	
	/**
	 * After close the setters silently do nothing, and getView would fail because the item is
	 * gone.
	 */
	public void close(){
		this.mContext=null;
		this.itemObj=null;
		this.textViewName=null;
		this.ImageViewImage=null;
		this.checkBoxSelected=null;
		this.convertView=null;
		this.mContactAccessor=null;
	}
	
}
