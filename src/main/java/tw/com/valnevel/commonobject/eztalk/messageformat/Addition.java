/*
 * Holds the string names of message addition kinds and a static test for whether a given string is
 * one of them.
 */
package tw.com.valnevel.commonobject.eztalk.messageformat;

public class Addition {
  public static final String NORMAL = "normal";
  public static final String RECOVERY = "recovery";
  public static final String RECEIPT = "receipt";
  public static final String DISAPPEAR = "disappear";
  public static final String REMINDER = "reminder";

  /**
   * NORMAL is left out of this array, so contains("normal") returns false; String.equals matches
   * only a String with equal content, so null or a StringBuilder never matches.
   */
  private static final String[] sValues = {RECOVERY, RECEIPT, DISAPPEAR, REMINDER };

  public static boolean contains(CharSequence type) {
    boolean ret = false;
    for (String value : sValues) {
      if (value.equals(type)) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
