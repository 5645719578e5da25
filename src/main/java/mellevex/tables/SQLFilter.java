package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;

/**
 * Turns the filter of a field into SQL: a value with the wildcards '*' (any text) or '?' (one
 * character) matches with LIKE, any other value must be equal.
 */
public class SQLFilter {

  /** The filter as a clause that starts with " AND ". */
  public String getFilterAndClauseDB(String filterValue, String colid, String sqlColumnExpression) {
    if (filterValue.indexOf('*') >= 0 || filterValue.indexOf('?') >= 0) {
      String pattern = Helper.sqlEncode(filterValue).replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_');
      return " AND " + sqlColumnExpression + " LIKE '" + pattern + "'";
    }
    return " AND " + sqlColumnExpression + " = '" + Helper.sqlEncode(filterValue) + "'";
  }

  public String getDbName(String colid) {
    return IMBaseFieldManager.staticGetDbName(colid);
  }
}
