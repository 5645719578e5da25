package mellevex.types;

import mellevex.util.IMProperties;

import java.util.Properties;

/**
 * The types of the fields.
 */
public class IMType {

  /** The filters of a list file: its colid=value lines, without its settings (lower-case keys). */
  public static Properties getSingleFilterProperties(String listFile) {
    IMProperties content = new IMProperties();
    content.recRead(listFile);
    Properties filters = new Properties();
    for (String key : content.stringPropertyNames()) {
      // Keys that start with a lower-case letter are settings, such as expanded, and are left out.
      // A missing list file gives no filters, because recRead adds nothing.
      if (!Character.isLowerCase(key.charAt(0))) filters.setProperty(key, content.getProperty(key));
    }
    return filters;
  }
}
