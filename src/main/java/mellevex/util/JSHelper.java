package mellevex.util;

import mellevex.imsession.IMSession;

/**
 * Builds JavaScript and the buttons of the pages.
 */
public class JSHelper {

  /**
   * A submit button labelled with the message of labelKey.
   * @param name the button's name, if not empty.
   * @param onClick the script run on a click, if not empty.
   */
  public static String getJsInputLocalizedButton(IMSession session, String labelKey, String name, String onClick) {
    return "<INPUT type=\"submit\" value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "\""
        + (name.length() > 0 ? " name=\"" + Helper.htmlEncode(name) + "\"" : "")
        + (onClick.length() > 0 ? " onClick=\"" + Helper.htmlEncode(onClick) + "\"" : "") + ">";
  }

  /** s as a quoted JavaScript string literal. */
  public static String toJSON(String s) {
    StringBuilder sb = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20 || c == '<' || c == '>') sb.append(String.format("\\u%04x", (int) c));
          else sb.append(c);
      }
    }
    return sb.append('"').toString();
  }
}
