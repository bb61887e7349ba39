/*
 * Shows a list of JSON records, one row per record with its name and address. It also keeps a
 * checked flag for each list position in a SparseBooleanArray. The constructor and each
 * notifyDataSetChanged call set the flags of positions 0 to count-1 back to false, so any change
 * to the data drops the selection. Callers read the selection back as items or ids, and getPlace
 * finds a record by its "id" value.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareListAdapter extends BaseAdapter
{
    LayoutInflater mInflater;
    private List<JSONObject> mList;
    /**
     * Checked flags keyed by list position. SparseBooleanArray.get returns false for a missing
     * key, so a position that was never written reads as unchecked.
     */
    SparseBooleanArray map = new SparseBooleanArray();

    public ShareListAdapter(Context context, List<JSONObject> data)
    {
        mInflater = LayoutInflater.from(context);
        mList = data;
        initCheckBox();
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        // The reset runs after the base notification, so it covers the new count: with 5 records,
        // positions 0 to 4 become false again.
        initCheckBox();
    }

    private void initCheckBox()
    {
        for (int i = 0, length = getCount(); i < length; i++)
            map.put(i, false);
    }

    public boolean isChecked(int position)
    {
        return map.get(position);
    }

    public void clearChecked()
    {
        // After clear, isChecked returns false for every position through the missing-key default,
        // and invalidating makes the ListView rebuild its rows.
        map.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        long output = 0;
        try {
            // Reads the record's "id" and parses its string form. A missing key, a null value or
            // non-numeric text ends in the catch and gives 0: "17" gives 17 and "abc" gives 0.
            output = Long.parseLong(mList.get(position).get("id").toString());
        } catch (Exception e) {
        }
        return output;
    }

    public ArrayList<Object> getCheckedItems()
    {
        ArrayList<Object> checkedItems = new ArrayList<Object>();
        for (int i = 0, length = getCount(); i < length; i++)
            if (isChecked(i))
            {
                Object item = getItem(i);
                checkedItems.add(item);
            }
        return checkedItems;
    }

	public ArrayList<String> getCheckedItemString()
    {
        ArrayList<String> checkedItems = new ArrayList<String>(); 
        for (int i = 0, length = getCount(); i < length; i++)
        {
            Object item = getItem(i);
            String itemString = item.toString();
                checkedItems.add(itemString);
        }
        return checkedItems;
    }

    public ArrayList<Integer> getCheckedItemId()
    {
        ArrayList<Integer> checkedItems = new ArrayList<Integer>(); 
        for (int i = 0, length = getCount(); i < length; i++)
            if (isChecked(i))
            {
            	Integer id = (int)getItemId(i);
                checkedItems.add(id);
            }
        return checkedItems;
    }
    
    public JSONObject getPlace(long id)
    {
        boolean found = false;
        JSONObject place = null;
        String target_id = String.valueOf(id);
        Iterator<JSONObject> iter = mList.iterator();
        while (iter.hasNext() && !found)
        {
            JSONObject obj = iter.next();
            try
            {
                // getString throws when "id" is absent, which is only logged before the loop moves
                // on. Ids are compared as text, so id 42 matches "42" but not "042". The method
                // returns null when no record matches.
                String iter_id = obj.getString("id");
                if (target_id.equals(iter_id))
                {
                    place = obj;
                    found = true;
                }
            }
            catch (JSONException e)
            {
                (e).printStackTrace();
            }
        }
        return place;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            // A new row is inflated only when the ListView has none to recycle. A recycled row is
            // filled below with this position's values.
            convertView = mInflater.inflate(R.layout.share_content_item, null);
        }

        JSONObject json = mList.get(position);
        TextView tv;

        tv = (TextView) convertView.findViewById(R.id.textView_locationFavoriteName);
        tv.setText(json.optString("name"));
        tv = (TextView) convertView.findViewById(R.id.textView_locationFavoriteAddress);
        tv.setText(json.optString("address"));
        convertView.findViewById(R.id.imageView_ListArrow).setVisibility(View.VISIBLE);

        return convertView;
    }
}
