package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A source of archive rows: its rows (colid to value) are read at once, at most the limit of them.
 */
abstract class LimitedRowsResult extends Result {

  private List<Map<String, String>> m_rows;
  private int m_row = -1;
  protected final int m_limit;
  /** False when the limit cut rows off or the source failed. */
  protected boolean m_complete = true;
  protected final StringBuilder m_debug = new StringBuilder();

  LimitedRowsResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields, int limit) {
    super(fieldManager, tableParams, requiredFields);
    m_limit = limit;
  }

  /** Reads the rows of the source into rows; more than m_limit of them makes the result incomplete. */
  abstract void load(List<Map<String, String>> rows) throws Exception;

  List<Map<String, String>> rows() {
    // Loaded once, on first use; nextRow, getFieldValue and isComplete all go through here.
    if (m_rows == null) {
      m_rows = new ArrayList<Map<String, String>>();
      try {
        load(m_rows);
      } catch (Exception e) {
        // A failing source keeps the rows it read before the failure and is marked incomplete, so
        // the list is still shown.
        m_complete = false;
        m_debug.append(getClass().getSimpleName()).append(" failed: ").append(e).append('\n');
        Helper.ERRORLOG(getClass().getSimpleName(), Helper.throwable2String(e));
      }
      // E.g. a limit of 5 with 6 rows loaded keeps 5 and is incomplete. A negative limit keeps
      // every row.
      if (m_limit >= 0 && m_rows.size() > m_limit) {
        m_complete = false;
        m_rows.subList(m_limit, m_rows.size()).clear();
      }
      // Sorted after the cut, so the rows kept are the first loaded, not the first in sort order.
      sort(m_rows, m_tableParams.getSort());
    }
    return m_rows;
  }

  /** Sorts the rows by the criteria ("a_XXXX", "d_XXXX"); no value comes first. */
  static void sort(List<Map<String, String>> rows, final String[] sort) {
    if (sort == null) return;
    Collections.sort(rows, new Comparator<Map<String, String>>() {
      public int compare(Map<String, String> a, Map<String, String> b) {
        for (String criterion : sort) {
          // The first two characters are the "a_" or "d_" prefix; the rest is the colid.
          String x = a.get(criterion.substring(2)), y = b.get(criterion.substring(2));
          // Values compare as text, so "10" sorts before "9".
          int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareTo(y);
          // "d_" reverses the whole comparison, so a missing value comes last there.
          if (c != 0) return criterion.startsWith("d_") ? -c : c;
        }
        return 0;
      }
    });
  }

  protected boolean nextRow() {
    // m_row starts at -1, so the first call moves to row 0.
    return ++m_row < rows().size();
  }

  protected String getFieldValue(String colid, String defaultValue) {
    // Valid only after nextRow returned true.
    String value = rows().get(m_row).get(colid);
    return value == null ? defaultValue : value;
  }

  public boolean isComplete() {
    rows();
    return m_complete;
  }

  public String getDebug() {
    return m_debug.toString();
  }
}
