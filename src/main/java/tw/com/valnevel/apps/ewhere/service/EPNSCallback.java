/*
 * Declares a single callback for pushed messages: action, key and message text.
 */
package tw.com.valnevel.apps.ewhere.service;

public interface EPNSCallback {
    void onMessage(String action, String key, String msg);
}
