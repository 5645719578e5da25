package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of several archive sources, a row whose unique fields repeat an earlier one left out,
 * in the order of the sort. It is complete when no source hit its limit.
 */
public class LimitedMergeResult extends LimitedRowsResult {

  private final Result[] m_results;
  private final String[] m_uniqueFields;

  public LimitedMergeResult(Result[] results, FieldManager fieldManager, TableParams tableParams, String[] uniqueFields) {
    // No required fields and no limit (-1) here: each source applies its own limit.
    super(fieldManager, tableParams, null, -1);
    m_results = results;
    m_uniqueFields = uniqueFields;
  }

  void load(List<Map<String, String>> rows) {
    Set<String> seen = new HashSet<String>();
    // Sources are taken in array order, so of two duplicates the row of the earlier source is
    // kept.
    for (Result result : m_results) {
      LimitedRowsResult source = (LimitedRowsResult) result;
      int count = 0;
      for (Map<String, String> row : source.rows()) {
        StringBuilder key = new StringBuilder();
        // The NUL separator keeps ("ab", "c") apart from ("a", "bc"). A missing field adds the
        // text "null".
        for (String field : m_uniqueFields) key.append(row.get(field)).append('\0');
        if (seen.add(key.toString())) {
          rows.add(row);
          count++;
        }
      }
      // The merge is incomplete as soon as one source is.
      m_complete &= source.isComplete();
      m_debug.append(source).append(": ").append(source.rows().size()).append(" rows, ").append(count).append(" new, ")
          .append(source.isComplete() ? "complete" : "incomplete").append('\n').append(source.getDebug());
    }
  }

  public void close() {
    for (Result result : m_results) result.close();
  }
}
