/*
 * Wraps a country's JSON record, reading its name and code fields by key and deriving one sort
 * letter when it is built. The letter is the name's first character in upper case, or "#" when
 * that character is not A to Z.
 */
package tw.com.valnevel.apps.ewhere.countrieslistview;

import org.json.JSONObject;

import tw.com.valnevel.util.JSONParcelable;

public class CountryJSONObject extends JSONParcelable {

	/** 
	 * Data Members 
	 */
	private String sortLetters;  // 显示数据拼音的首字母

	/**
	 * Constructor
	 * @param jsonObject
	 */
	public CountryJSONObject(JSONObject jsonObject) {
		super(jsonObject);
		
		// An empty name makes substring throw, so every record needs a non-empty name.
		String sortString = getName().substring(0, 1).toUpperCase();

		// 正则表达式，指定匹配的条件  
		if (sortString.matches("[A-Z]")) {
			setSortLetters(sortString.toUpperCase());
		} else {
			setSortLetters("#");
		}
	}

	public String getCompareName(){
		return optString("compare_name");
	}	
	
	public String getName(){
		return optString("name");
	}
	
	public String getCode(){
		return optString("code");
	}
	
	public String getShortCode(){
		return optString("short_code");
	}
		
	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
