package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.tables.SingleRowResult;
import mellevex.tables.TableDescriptor;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The content of a user's list: the query selects the ids of the rows, and the record of each
 * row is read when the row is reached.
 */
public class WorklistResult extends DBLDSWrapperSqlResult {

  public WorklistResult(TableDescriptor tableDescriptor, DBLayoutDataSource dblds) {
    super(tableDescriptor, dblds, true, true);
  }

  protected String createFromClause(List<Set<String>> currentTables) {
    return createNaturalFromClause(currentTables, m_dataSource);
  }

  protected String[] getFieldValues(String colid) {
    // Calculated fields are worked out on demand when the parameters ask for it; every other field
    // comes from the record that nextRow fills.
    if (m_tableParams.isCalcOnDemand() && IMBaseFieldManager.staticIsCalculated(colid)) {
      return getCalcFieldValues(colid);
    }
    return m_actRecord.get(colid);
  }

  /** All the values of the field in the current row (a child table's field may have several). */
  public String[] getValues(String colid) {
    return getFieldValues(colid);
  }

  @Override
  protected boolean nextRow() {
    // The query row must be reached before the id values can be read from m_rs.
    if (!super.nextRow()) return false;
    try {
      List<String> ids = new ArrayList<String>();
      // One value for each main id column, in the order of m_mainIDFieldDBs.
      for (String dbName : m_mainIDFieldDBs) ids.add(getPrefetchFieldValue(dbName));
      fillRecord(ids, false);
      return true;
    } catch (SQLException e) {
      // An SQL error ends the rows; the message is kept in m_errors for the user.
      m_errors.add(e.getMessage());
      return false;
    }
  }

  /** The value of a column that the list's query selected (an id column of the main table). */
  public String getPrefetchFieldValue(String dbName) throws SQLException {
    return m_rs.getString(dbName);
  }

  /** Whether the list shows the series of its studies. */
  public boolean isExpanded() {
    return ((WorklistTableParams) m_tableParams).isExpanded();
  }

  /**
   * The series of the current study, each a row with its series UID as SYUI.
   * @param withDeleted whether the series of deleted objects count.
   */
  public SingleRowResult[] expandRow(IMSession session, boolean withDeleted) throws SQLException {
    String table = IMBaseFieldManager.staticGetTable("SYUI");
    // Only the first main id column is matched. distinct and "order by 1" give each series once,
    // in ascending order.
    PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct " + IMBaseFieldManager.staticGetDbName("SYUI")
        + " from " + table + " where " + m_mainIDFieldDBs.get(0) + "=?"
        + (withDeleted ? "" : createHideDeletedWhereClause(table)) + " order by 1");
    ps.setString(1, getPrefetchFieldValue(m_mainIDFieldDBs.get(0)));
    List<SingleRowResult> rows = new ArrayList<SingleRowResult>();
    try (ResultSet rs = ps.executeQuery()) {
      while (rs.next()) rows.add(new SingleRowResult(Collections.singletonMap("SYUI", rs.getString(1))));
    }
    ps.close();
    return rows.toArray(new SingleRowResult[0]);
  }
}
