/*
 * Binds the sorted country list to list rows that each show the country's name and code. The first
 * row of each letter group also shows a header with that letter. Rows are recycled through a
 * ViewHolder kept in the view's tag. Section lookups come from the SortAdapter base class.
 */
package tw.com.valnevel.apps.ewhere.countrieslistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tw.com.valnevel.apps.ewhere.R;
import tw.com.valnevel.util.EZLog;

public class CountrySortAdapter extends SortAdapter {

	/**
	 * Data Members
	 */
	// Reporting
	private static EZLog Log = EZLog.newInstance(true);
	
	public CountrySortAdapter(Context mContext, List<CountryJSONObject> list) {
		super(mContext, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		CountryJSONObject mContent = (CountryJSONObject) this.getItem(position);
		ViewHolder viewHolder;
		// A fresh row is inflated and its child views are looked up once. A recycled row reuses
		// the holder cached in its tag, which skips the findViewById calls.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.signup_component_country_item, null);
			
			viewHolder.mCountryCodeHeader = convertView.findViewById(R.id.frameLayout_CountryCodeHeader);	
			viewHolder.mCountryHeader = (TextView)convertView.findViewById(R.id.textView_CountryHeader);
			viewHolder.mCountryName = (TextView)convertView.findViewById(R.id.textView_CountryName);
			viewHolder.mCountryCode = (TextView)convertView.findViewById(R.id.textView_CountryCode);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Show the letter header only on the first item of each section
		int section = getSectionForPosition(position);
		// The header must be hidden explicitly in the else branch, because a recycled row may
		// still show a header from its earlier position.
		if (position == getPositionForSection(section)) {
			viewHolder.mCountryHeader.setText(mContent.getSortLetters());
			viewHolder.mCountryCodeHeader.setVisibility(View.VISIBLE);
		} else {
			viewHolder.mCountryCodeHeader.setVisibility(View.GONE);
		}

		viewHolder.mCountryName.setText(mContent.getName());
		viewHolder.mCountryCode.setText(mContent.getCode());

		return convertView;
	}
	
	///////////////////////////////////////////////////////////////////////////	
	// Sub Classes ++
	///////////////////////////////////////////////////////////////////////////
	
	final static class ViewHolder {
		/**
		 * This is the container around the header text, so showing or hiding it shows or hides the
		 * whole header.
		 */
		View mCountryCodeHeader;
		TextView mCountryHeader;
		TextView mCountryName;
		TextView mCountryCode;
	}
}
