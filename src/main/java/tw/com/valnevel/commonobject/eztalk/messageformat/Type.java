/*
 * Gathers the message-format vocabularies: an Action enum whose constants carry lowercase strings,
 * single shared Message and Event instances handed out by message() and event(), and a membership
 * test over the action strings.
 */
package tw.com.valnevel.commonobject.eztalk.messageformat;

public class Type {

  public enum Action {
    CONFIRM("confirm"),
    RECOVERY("recovery"),
    DELETE("delete"),
    MOVE("move"),
    REPLY("reply"),;

    private final String mValue;

    Action(String str) {
      mValue = str;
    }

    @Override
    public String toString() {
      return mValue;
    }

    public String getValue() {
      return mValue;
    }

    public boolean equalsValue(String value) {
      return mValue.equals(value);
    }
  }

  private static final Message sMessage = new Message();
  private static final Event sEvent = new Event();
  /**
   * values() builds a new array on each call, so it is taken once here for actionContains to loop
   * over.
   */
  private static final Action[] sActionValues = Action.values();
  public static Message message() {
    return sMessage;
  }
  public static Event event() {
    return sEvent;
  }

  public static boolean actionContains(CharSequence type) {
    boolean ret = false;
    for (Action value : sActionValues) {
      // Compares against the lowercase string from toString, not the constant name, so "reply"
      // matches but "REPLY" does not.
      if (value.toString().equals(type)) {
        ret = true;
        break;
      }
    }
    return ret;
  }
}
