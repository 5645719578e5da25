package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages shown to users, from the bundle mellevex/util/messages.properties.
 */
public class LocalizedMessage {

  /**
   * Loaded once, when the class loads. A missing bundle makes the class fail to load.
   */
  private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("mellevex.util.messages");

  /** The message of the key, or the key itself when the bundle has none. */
  public static String getSimpleMessage(String key) {
    try {
      return MESSAGES.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }

  /** The message of the key, HTML-encoded if htmlEncode is set. */
  public static String getSimpleMessage(String key, boolean htmlEncode) {
    return htmlEncode ? Helper.htmlEncode(getSimpleMessage(key)) : getSimpleMessage(key);
  }

  /**
   * The message of the key with its {n} arguments filled in; a null format formats by default.
   * @param htmlEncode whether the result is HTML-encoded.
   */
  public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean htmlEncode) {
    // The message is a MessageFormat pattern, so a single quote must be doubled in it to show.
    MessageFormat mf = new MessageFormat(getSimpleMessage(key));
    // formats may be shorter than args. A null entry keeps the default format for that index.
    for (int i = 0; i < formats.length; i++) {
      if (formats[i] != null) mf.setFormatByArgumentIndex(i, formats[i]);
    }
    String msg = mf.format(args);
    // Encoding after formatting also encodes the arguments.
    return htmlEncode ? Helper.htmlEncode(msg) : msg;
  }
}
