package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

/**
 * Turns the filter of a field into SQL: a value with the wildcards '*' (any text) or '?' (one
 * character) matches with LIKE, any other value must be equal.
 */
public class SQLFilter {

  /** The LIKE pattern of a filter value with wildcards, or null for a value without any. */
  public static String likePattern(String filterValue) {
    if (filterValue.indexOf('*') < 0 && filterValue.indexOf('?') < 0) return null;
    // The backslash is escaped first, so the backslashes added before % and _ are not doubled
    // again: "a_b*" becomes "a\_b%".
    return filterValue.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_');
  }

  /** The filter as a clause that starts with " AND ". */
  public String getFilterAndClauseDB(String filterValue, String colid, String sqlColumnExpression) {
    String pattern = likePattern(filterValue);
    if (pattern != null) {
      // The pattern still goes through Helper.sqlEncode to be quoted.
      return " AND " + sqlColumnExpression + " LIKE '" + Helper.sqlEncode(pattern) + "'";
    }
    return " AND " + sqlColumnExpression + " = '" + Helper.sqlEncode(filterValue) + "'";
  }

  public String getDbName(String colid) {
    return IMBaseFieldManager.staticGetDbName(colid);
  }
}
