package tw.com.valnevel.apps.ezmap.provider.google;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Host names that Google Maps pages and their short links are served from: google.com and the
 * country domains google.xx, google.com.xx and google.co.xx with any sub-domain (maps., www.),
 * and the goo.gl short-link hosts.
 */
public class GoogleMapsHosts {

	private static final Pattern HOSTS = Pattern.compile("^([a-z0-9-]+\\.)*(google\\.(com|co)(\\.[a-z]{2})?|google\\.[a-z]{2,3}|goo\\.gl)$");

	private GoogleMapsHosts() {
	}

	public static boolean doesHostExist(String host) {
		if (host == null) {
			return false;
		}
		return HOSTS.matcher(host.toLowerCase(Locale.US)).matches();
	}
}
