/*
 * Backs a list of JSON rows that each show a "name" and an icon loaded with Glide from the "icon"
 * URL. A position-keyed SparseBooleanArray holds checked flags; it is reset to false for every row
 * on construction and on each notifyDataSetChanged, and emptied by clearChecked. The getters
 * return the checked rows as objects, JSON strings found again by id, or int ids.
 */
package tw.com.valnevel.apps.ewhere;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TagListAdapter extends BaseAdapter {
    private List<JSONObject> mList;
    LayoutInflater mInflater;
    Context mContext;
    /**
     * Flags are keyed by row position, not by item, so a check follows the position if the list is
     * reordered; get returns false for absent keys.
     */
    SparseBooleanArray map;

    public TagListAdapter(Context cont, List<JSONObject> datas) {
        mContext = cont;
        map = new SparseBooleanArray();
        mInflater = LayoutInflater.from(cont);
        mList = datas;
        initCheckBox();
    }

    /**
     * Every call wipes all checks back to false, so selections do not survive a data refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        initCheckBox();
    }

    private void initCheckBox() {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            map.put(i, false);
        }
    }

    public boolean isChecked(int position) {
        return map.get(position);
    }

    public void clearChecked() {
        map.clear();
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * Parses the "id" value's string form; a missing key or a non-numeric value yields 0.
     */
    @Override
    public long getItemId(int position) {
        long id;
        try {
            id = Long.parseLong(mList.get(position).get("id").toString());
        } catch (Exception e) {
            id = 0;
        }
        return id;
    }

    public ArrayList<Object> getCheckedItems() {
        ArrayList<Object> items = new ArrayList<Object>();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            if (isChecked(i)) {
                items.add(getItem(i));
            }
        }
        return items;
    }

    public ArrayList<String> getCheckedItemString() {
        ArrayList<String> items = new ArrayList<String>();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            // Collects the JSON text of rows that are checked, found again by id.
            if (isChecked(i)) {
                long id = getItemId(i);
                JSONObject array = getPlace(id);
                if (array != null) {
                    items.add(array.toString());
                }
            }
        }
        return items;
    }

    public ArrayList<Integer> getCheckedItemId() {
        ArrayList<Integer> items = new ArrayList<Integer>();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            if (isChecked(i)) {
                // The long id is cast to int, so ids outside the int range lose their high bits.
                Integer id = (int) getItemId(i);
                items.add(id);
            }
        }
        return items;
    }

    /**
     * Returns the first row whose "id" string equals the given id, or null. A row without "id"
     * throws JSONException in getString, which is logged and skipped.
     */
    public JSONObject getPlace(long id) {
        String userId = String.valueOf(id);
        Iterator<JSONObject> it = mList.iterator();
        while (it.hasNext()) {
            JSONObject obj = it.next();
            try {
                if (userId.equals(obj.getString("id"))) {
                    return obj;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.share_receiver_item, null);
        }

        // This local variable shadows the checked-flags field of the same name inside getView.
        JSONObject map = mList.get(position);
        TextView nameTextView = (TextView) convertView.findViewById(R.id.textView_selectedUserName);
        nameTextView.setText(map.optString("name"));

        final ImageView iconTextview = (ImageView) convertView.findViewById(R.id.imageView_selectedUserImage);
        final String iconUrl = map.optString("icon");
        // One drawable serves as the placeholder while loading, on error, and for a null URL;
        // DiskCacheStrategy.ALL caches the image data on disk.
        Glide.with(mContext)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.image_select_user_image_sample_big)
                .fallback(R.drawable.image_select_user_image_sample_big)
                .placeholder(R.drawable.image_select_user_image_sample_big)
                .into(iconTextview);

        return convertView;
    }

}
