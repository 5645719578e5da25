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
    // name and onClick must not be null; an empty one is left out. The label is HTML-encoded
    // because it goes into an attribute.
    return "<INPUT type=\"submit\" value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "\""
        + (name.length() > 0 ? " name=\"" + Helper.htmlEncode(name) + "\"" : "")
        + (onClick.length() > 0 ? " onClick=\"" + Helper.htmlEncode(onClick) + "\"" : "") + ">";
  }

  /**
   * A button labelled with the message of labelKey, with the message of tooltipKey as its tip.
   * @param disabled whether the button is disabled.
   */
  public static String getJsLocalizedButton(String labelKey, String tooltipKey, boolean disabled) {
    return "<INPUT type=\"button\" value=\"" + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(labelKey)) + "\" title=\""
        + Helper.htmlEncode(LocalizedMessage.getSimpleMessage(tooltipKey)) + "\"" + (disabled ? " disabled" : "") + ">";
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
