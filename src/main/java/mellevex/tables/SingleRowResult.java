/*
 * Serves one fixed row from a map keyed by colid: next reports that row once, and a missing or
 * null value gives the default.
 */
package mellevex.tables;

import java.util.Map;

/**
 * A result of one row, whose values are given.
 */
public class SingleRowResult extends Result {

  private final Map<String, String> m_values;
  private boolean m_read;

  public SingleRowResult(Map<String, String> values) {
    super(null, null, null);
    m_values = values;
  }

  protected String getFieldValue(String colid, String defaultValue) {
    String value = m_values.get(colid);
    return value == null ? defaultValue : value;
  }

  protected boolean nextRow() {
    // True only on the first call, because m_read stays set from then on.
    boolean first = !m_read;
    m_read = true;
    return first;
  }
}
