/*
 * String constants shared by this package: the eWhere profile name and version, and the
 * slash-separated command codes sent to and received from the head unit over the EWMPP link.
 */
package tw.com.valnevel.apps.ewhere.ewmpp;

public class CommandCode {

	public static final String EWHERE_PROFILE_VERSION = "1.0";
	public static final String EWHERE_RPOFILE_NAME = "ewhere";
	public static final String AVN_APP_REQUEST = "avn/app/request";
	public static final String AVN_APP_RESPONSE = "avn/app/response";
	public static final String AVN_APP_REJECT = "avn/app/reject";
	public static final String EWHERE_PLACE_SEARCH_REQUEST = "ewhere/place/search/request";
	public static final String EWHERE_PLACE_SEARCH_RESPONSE = "ewhere/place/search/response";
	public static final String EWHERE_PLACE_SEARCH_FINISH = "ewhere/place/search/finish";
	public static final String EWHERE_PLACE_NAVIGATE_REQUEST = "ewhere/place/navigate/request";
	public static final String EWHERE_PLACE_NAVIGATE_RESPONSE = "ewhere/place/navigate/response";
	public static final String CMD_EWHERE_PLACE_XML = "ewhere/place/xml";
	
}
