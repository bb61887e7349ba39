/*
 * Names the content kinds of a message as instance constants and tests whether a given string is
 * one of them.
 */
package tw.com.valnevel.commonobject.eztalk.messageformat;

public class Message {

  public final String UNKNOW = "unknow";
  public final String TEXT = "text";
  public final String IMAGE = "image";
  public final String VOICE = "voice";
  public final String VIDEO = "video";
  public final String LOCATION = "location";
  public final String LINK = "link";
  public final String ADVERTISEMENT = "advertisement";
  public final String STICKER = "sticker";
  public final String WEBRTC = "webrtc";

  /**
   * UNKNOW is not listed here, so contains("unknow") returns false while the other nine names
   * return true.
   */
  private final String[] mValues = {TEXT, IMAGE, VOICE, VIDEO, LOCATION, LINK, ADVERTISEMENT, STICKER, WEBRTC };

  /**
   * Matching uses String.equals, so it is case-sensitive, and a null or non-String CharSequence
   * gives false.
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
