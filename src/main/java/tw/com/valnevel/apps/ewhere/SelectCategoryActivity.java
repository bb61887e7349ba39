package tw.com.valnevel.apps.ewhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Lets the user pick a category for the place shown in PlaceDetailActivity. The current category
 * comes in as Constants.EXTRA_CATEGORY_SID and the picked one goes back as the result under the
 * same key. No source of categories exists
 * in the app yet, so the list is empty, as in AddPlaceSelectCategoryActivity.
 */
public class SelectCategoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_category_to_add);
		View layoutActionBar = findViewById(R.id.layout_actionbar);
		((TextView) layoutActionBar.findViewById(R.id.textView_title)).setText(R.string.select_a_category);
		layoutActionBar.findViewById(R.id.relativeLayout_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView listView = (ListView) findViewById(R.id.listView_category);
		listView.setAdapter(new ArrayAdapter<JSONObject>(this, R.layout.list_item_select_a_category, R.id.textView_categoryName,
				new ArrayList<JSONObject>()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				setResult(RESULT_OK, new Intent().putExtra(Constants.EXTRA_CATEGORY_SID, id));
				finish();
			}
		});
	}
}
