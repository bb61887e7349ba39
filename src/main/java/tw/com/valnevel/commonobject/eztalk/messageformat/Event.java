/*
 * Names the event kinds of a message as instance constants and tests whether a given string is one
 * of them.
 */
package tw.com.valnevel.commonobject.eztalk.messageformat;

public class Event {
  public final String SYSTEM = "system";
  public final String JOIN = "join";
  public final String LEAVE = "leave";
  public final String RENAME = "rename";

  public final String EZ_NOTIFICATION = "ez_notification";


  public final String[] mValues = {SYSTEM, JOIN, LEAVE, RENAME, EZ_NOTIFICATION };

  /**
   * All five names are in mValues; only a String argument with equal, case-sensitive content
   * matches, and null gives false.
   */
  public boolean contains(CharSequence type) {
    boolean ret = false;
    for (String value : mValues) {
      if (value.equals(type)) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
