/*
 * Groups four string constants used as event status values; the class has no state or behavior.
 */
package tw.com.valnevel.apps.ewhere.findmycarmanager;

public class FindMyCarEventStatus {
	public static final String PHONE_AUTO = "phone_auto";
	public static final String PHONE_MANUAL = "phone_manual";
	public static final String MOVE = "move";
	public static final String ACC_OFF = "acc_off";
}
