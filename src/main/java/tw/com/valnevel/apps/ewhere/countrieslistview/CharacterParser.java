package tw.com.valnevel.apps.ewhere.countrieslistview;

import java.text.Normalizer;

/**
 * Gives the spelling a country name is sorted and searched by: accented Latin letters lose their
 * accents ("Åland" is spelled "Aland"), everything else is kept as it is. A name that starts with
 * anything but A-Z therefore goes under '#' in the index.
 */
public class CharacterParser {

	private static CharacterParser sInstance;

	private CharacterParser() {
	}

	public static synchronized CharacterParser getInstance() {
		if (sInstance == null) {
			sInstance = new CharacterParser();
		}
		return sInstance;
	}

	public String getSelling(String chs) {
		String decomposed = Normalizer.normalize(chs, Normalizer.Form.NFD);
		StringBuilder spelling = new StringBuilder(chs.length());
		for (int i = 0; i < decomposed.length(); i++) {
			char c = decomposed.charAt(i);
			if (Character.getType(c) != Character.NON_SPACING_MARK) {
				spelling.append(c);
			}
		}
		return spelling.toString();
	}
}
