/*
 * Reads the series of the local archive with one SQL query over the study table naturally joined
 * to the object table. Only requested fields that are plain columns of those tables are selected
 * and filtered. Each result row is mapped back to colids and tagged with the source id as RSRC.
 * LimitedRowsResult.rows calls load once, then trims and sorts.
 */
package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.SQLFilter;
import mellevex.tables.TableParams;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The series of this server's own archive (the study and object tables), each row with the
 * source id as its RSRC.
 */
public class LimitedSQLResult extends LimitedRowsResult {

  private final String m_sourceId;
  private final String[] m_fields;

  public LimitedSQLResult(ArchivesFieldManager fieldManager, TableParams tableParams, String[] fields, int limit, String sourceId) {
    super(fieldManager, tableParams, fields, limit);
    m_fields = fields;
    m_sourceId = sourceId;
  }

  private static boolean isArchiveColumn(String colid, String study, String object) {
    String table = IMBaseFieldManager.staticGetTable(colid);
    // A field counts only when it is not calculated and its table is the study or object table.
    return !IMBaseFieldManager.staticIsCalculated(colid) && (study.equals(table) || object.equals(table));
  }

  void load(List<Map<String, String>> rows) throws SQLException {
    String study = IMEnvBase.getEnv("STUDYTBL"), object = IMEnvBase.getEnv("OBJECTTBL");
    List<String> colids = new ArrayList<String>();
    StringBuilder sql = new StringBuilder("select distinct ");
    for (String colid : m_fields) {
      if (isArchiveColumn(colid, study, object)) {
        // colids keeps the select order, so result column i+1 is read back as colids.get(i).
        sql.append(colids.isEmpty() ? "" : ",").append(IMBaseFieldManager.staticGetDbName(colid));
        colids.add(colid);
      }
    }
    sql.append(" from ").append(study).append(" natural join ").append(object).append(" where true")
        .append(DBLDSWrapperSqlResult.createHideDeletedWhereClause(study)).append(DBLDSWrapperSqlResult.createHideDeletedWhereClause(object));
    List<String> values = new ArrayList<String>();
    for (String colid : m_tableParams.getFilters().stringPropertyNames()) {
      if (isArchiveColumn(colid, study, object)) {
        String filter = m_tableParams.getFilters().getProperty(colid);
        String pattern = SQLFilter.likePattern(filter);
        // A filter that likePattern turns into a pattern uses LIKE, and any other filter an exact
        // match; values holds the parameters in placeholder order.
        sql.append(" AND ").append(IMBaseFieldManager.staticGetDbName(colid)).append(pattern != null ? " LIKE ?" : " = ?");
        values.add(pattern != null ? pattern : filter);
      }
    }
    // One extra row is asked for so that rows() can detect a cut list: limit 100 gives LIMIT 101,
    // and a 101st row marks the result incomplete before it is dropped.
    if (m_limit >= 0) sql.append(" LIMIT ").append(m_limit + 1);
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql.toString())) {
      for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        Map<String, String> row = new HashMap<String, String>();
        for (int i = 0; i < colids.size(); i++) row.put(colids.get(i), rs.getString(i + 1));
        row.put("RSRC", m_sourceId);
        rows.add(row);
      }
    }
  }

  public String toString() {
    return "archive " + m_sourceId;
  }
}
