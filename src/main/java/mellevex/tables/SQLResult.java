package mellevex.tables;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A result read from the database: its select query runs on the first row asked for.
 */
public abstract class SQLResult extends Result {

  protected TableDescriptor m_descriptor;
  protected SQLFilter m_sqlFilter;
  /** The warnings and errors of the query, for the user. */
  protected List<String> m_errors = new ArrayList<String>();
  protected String m_selectQuery;
  /** Counts the rows of the select query without its limit, as NUMOFREC. */
  protected String m_countQuery;
  protected ResultSet m_rs;

  protected SQLResult(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
    super(fieldManager, tableParams, requiredFields);
    m_sqlFilter = new SQLFilter();
  }

  /** Builds m_selectQuery and m_countQuery. */
  protected abstract void createQuery();

  public abstract String[] getIDFields();

  /** The warnings and errors of the query. */
  public List<String> getErrors() {
    return m_errors;
  }

  /** The number of rows the list has, without its limit. */
  public int getNumberOfRecords() throws SQLException {
    // createQuery builds both queries, so the count query can run before any row is read.
    if (m_countQuery == null) createQuery();
    try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery(m_countQuery)) {
      // The count query gives one row with the column NUMOFREC.
      rs.next();
      return rs.getInt("NUMOFREC");
    }
  }

  protected boolean nextRow() {
    try {
      if (m_rs == null) {
        if (m_selectQuery == null) createQuery();
        // A scrollable result set is required so that reset can call beforeFirst, which a
        // forward-only result set rejects.
        m_rs = IMEnv.getDB().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
            .executeQuery(m_selectQuery);
      }
      return m_rs.next();
    } catch (SQLException e) {
      Helper.ERRORLOG("SQLResult", m_selectQuery + ": " + e);
      m_errors.add(e.getMessage());
      return false;
    }
  }

  /** The value of the current row's column that the field names. */
  protected String getFieldValue(String colid, String defaultValue) {
    try {
      // The column name comes from the catalogue; a column the query did not select throws and
      // gives the default.
      String value = m_rs.getString(m_sqlFilter.getDbName(colid));
      return value == null ? defaultValue : value;
    } catch (SQLException e) {
      return defaultValue;
    }
  }

  /** Goes back before the first row. */
  protected void reset() {
    try {
      m_rs.beforeFirst();
    } catch (SQLException e) {
      Helper.ERRORLOG("SQLResult", "reset: " + e);
    }
  }

  public void close() {
    try {
      // Under JDBC, closing the statement closes its result set too.
      if (m_rs != null) m_rs.getStatement().close();
    } catch (SQLException e) {
      Helper.ERRORLOG("SQLResult", "close: " + e);
    }
  }

  /** " LIMIT n" when the parameters limit the rows, otherwise "". */
  protected String createLimitClause() {
    // A maximum of zero or less adds no limit.
    return m_tableParams.getMaxRows() > 0 ? " LIMIT " + m_tableParams.getMaxRows() : "";
  }

  /**
   * The sort criteria followed, when extra ordering is enabled, by the id fields in ascending
   * order, so that the order of the rows is complete.
   */
  protected String[] getSortWithExtras(String[] sort) {
    List<String> all = new ArrayList<String>(Arrays.asList(sort));
    if (m_tableParams.isExtraOrderingEnabled()) {
      for (String id : getIDFields()) {
        // An id field is added in ascending order only when the sort does not already use it in
        // either direction: {"d_DATE"} with the id STUI gives {"d_DATE","a_STUI"}.
        if (!all.contains("a_" + id) && !all.contains("d_" + id)) all.add("a_" + id);
      }
    }
    return all.toArray(new String[0]);
  }
}
