/*
 * Receives push messages and status events from the push receiver service.
 */
package tw.com.valnevel.epns;

public interface EPNSPushListener {

    public void onEPNSMessage(String msg, String status);

    public void onEPNSStatus(String event, String status);
}
