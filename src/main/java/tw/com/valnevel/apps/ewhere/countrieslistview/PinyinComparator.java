/*
 * Orders countries by their one-character sort letter, so equal letters group together and "#"
 * entries come before any letter group.
 */
package tw.com.valnevel.apps.ewhere.countrieslistview;

import java.util.Comparator;

public class PinyinComparator implements Comparator<CountryJSONObject> {

	@Override
	public int compare(CountryJSONObject sortModel1, CountryJSONObject sortModel2) {
		if (sortModel2.getSortLetters().equals("#") && !sortModel1.getSortLetters().equals("#")) {
			return 1;
		} else {
			return sortModel1.getSortLetters().compareTo(sortModel2.getSortLetters());
		}
	}

}
