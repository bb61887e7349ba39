/*
 * Groups two string constants used as event type values, with no behavior.
 */
package tw.com.valnevel.apps.ewhere.findmycarmanager;

public class FindMyEventTypes {
	public static final String AVN_SET = "avn_set";
	public static final String MOBILE_SET = "mobile_set";

}
