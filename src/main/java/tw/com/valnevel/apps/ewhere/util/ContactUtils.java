/*
 * Reads every email row from the contacts provider into a list of maps keyed "name" and "email",
 * logging each pair as it goes.
 */
package tw.com.valnevel.apps.ewhere.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.valnevel.util.EZLog;

/*
 * 取的通訊錄功能
 */
public class ContactUtils {

	protected static EZLog mLog = EZLog.newInstance(true);
	
	public static List<HashMap<String,String>> getContacts(Context sContext){
		
		List<HashMap<String,String>> contacts = new ArrayList<HashMap<String,String>>();	
		String [] projection=new String[]{
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA
        };       
        // The query targets the Email data table, which has one row per address. A contact with
        // two addresses therefore appears twice, and a contact without email doesn't appear.
        // Reading it needs the contacts read permission.
        Cursor c=sContext.getContentResolver().query(
        		ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
        		projection, null, 
        		null, null);     
        while(c.moveToNext()){
            // The indexes come from the projection and are the same for every row.
            int index1=c.getColumnIndex(projection[0]);
            int index2=c.getColumnIndex(projection[1]);          
            mLog.v("Name=" + c.getString(index1) + ",Email =" + c.getString(index2));
            
            HashMap<String, String> contact = new HashMap<String, String>();
            contact.put("name", c.getString(index1));
            contact.put("email", c.getString(index2));
            
            contacts.add(contact);
        }   		
		c.close();
		return contacts;		
	}
			

}
