/*
 * Holds the four property sets that describe how a result text file was made. It moves them to and
 * from the file's first four lines, in the fixed order meta, fields, sorts, filters. Ordered lists
 * are stored as properties keyed by position, so the same line format serves all four.
 */
package mellevex.imtables;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * What a result's text file was made with: its meta values, fields, sorts and filters. In the
 * file they are the first four lines, each "key=value" pairs joined by '&amp;', URL-encoded.
 */
public class TextFileMetaData {

  private Properties m_meta = new Properties();
  private Properties m_fields = new Properties();
  private Properties m_sorts = new Properties();
  private Properties m_filters = new Properties();

  public void setMetaValue(String key, String value) {
    m_meta.setProperty(key, value);
  }

  /** The meta value, or null. */
  public String getMetaValue(String key) {
    return m_meta.getProperty(key);
  }

  public void setFields(String[] fields) {
    m_fields = list(fields);
  }

  String[] getFields() {
    return array(m_fields);
  }

  public void setSorts(String[] sorts) {
    m_sorts = list(sorts);
  }

  String[] getSorts() {
    return array(m_sorts);
  }

  public void setFilters(Properties filters) {
    m_filters = new Properties();
    // The entries are copied into a new object, so later changes to the caller's filters leave
    // these unchanged.
    m_filters.putAll(filters);
  }

  Properties getFilters() {
    return m_filters;
  }

  private static Properties list(String[] values) {
    Properties p = new Properties();
    // Keys are the positions as text, so {"A","B"} becomes 0=A and 1=B, and array rebuilds
    // ["A","B"] whatever order the keys come in.
    for (int i = 0; i < values.length; i++) p.setProperty(String.valueOf(i), values[i]);
    return p;
  }

  private static String[] array(Properties p) {
    String[] values = new String[p.size()];
    for (int i = 0; i < values.length; i++) values[i] = p.getProperty(String.valueOf(i));
    return values;
  }

  void write(Writer out) throws IOException {
    for (Properties p : new Properties[] { m_meta, m_fields, m_sorts, m_filters }) {
      StringBuilder line = new StringBuilder();
      for (String key : p.stringPropertyNames()) {
        // Each pair is prefixed with '&', so a line starts with '&' and an empty set still writes
        // an empty line, keeping the count at four.
        line.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(p.getProperty(key), "UTF-8"));
      }
      out.write(line + "\n");
    }
  }

  /** Reads the four lines of the meta data; null when the file has none. */
  static TextFileMetaData read(BufferedReader in) throws IOException {
    TextFileMetaData meta = new TextFileMetaData();
    for (Properties p : new Properties[] { meta.m_meta, meta.m_fields, meta.m_sorts, meta.m_filters }) {
      String line = in.readLine();
      // Fewer than four lines means there is no meta data, so null is returned.
      if (line == null) return null;
      for (String pair : line.split("&")) {
        // The indexOf test skips the empty piece before the leading '&' and any piece without a
        // key.
        if (pair.indexOf('=') > 0) p.setProperty(decode(pair.substring(0, pair.indexOf('='))), decode(pair.substring(pair.indexOf('=') + 1)));
      }
    }
    return meta;
  }

  private static String decode(String s) throws UnsupportedEncodingException {
    return URLDecoder.decode(s, "UTF-8");
  }
}
