package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import mellevex.imsession.IMEnv;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tables of a layout in the database: the main table and the tables joined under it.
 */
public class DBLayoutDataSource implements LayoutDataSource {

  private final String m_layoutType;
  private final IMSession m_session;
  private final Map<String, String> m_tables;
  /** The record shown: the main table's row, column to value. */
  private final Map<String, String> m_record = new HashMap<String, String>();

  public DBLayoutDataSource(String layoutType, IMSession session) {
    m_layoutType = layoutType;
    m_session = session;
    // An insertion-ordered map with the main table first; an unknown layout type gives an empty
    // map.
    m_tables = DBLayoutFactory.getTables(layoutType);
  }

  public String getLayoutType() {
    return m_layoutType;
  }

  public IMSession getSession() {
    return m_session;
  }

  public String getMainTable() {
    // Relies on getTables putting the main table first. With an empty map this throws
    // NoSuchElementException.
    return m_tables.keySet().iterator().next();
  }

  public Set<String> getAllTables() {
    return m_tables.keySet();
  }

  /** The parent of the table, null for the main table. */
  public String getParentOf(String table) {
    return m_tables.get(table);
  }

  /** The table's FROM form, set off by a space on each side as the joins expect. */
  public String getTableSqlform(String table) {
    // The spaces let the name be placed directly between SQL keywords.
    return " " + table + " ";
  }

  /** The table of the field, or null when the layout does not hold it. */
  public String getTableFor(String colid) {
    String table = IMBaseFieldManager.staticGetTable(colid);
    // Only tables of this layout count; a field of any other table gives null.
    return m_tables.containsKey(table) ? table : null;
  }

  public List<FieldPointer> getIDField(String table) {
    List<FieldPointer> fields = new ArrayList<FieldPointer>();
    for (String colid : IMBaseFieldManager.IDFIELDS.get(table)) fields.add(new FieldPointer(table, colid));
    return fields;
  }

  /** " where " and the condition that the id fields hold the values. */
  public static String whereClauseSingle(List<FieldPointer> idFields, List<String> idValues) {
    StringBuilder where = new StringBuilder();
    for (int i = 0; i < idFields.size(); i++) {
      FieldPointer field = idFields.get(i);
      where.append(i == 0 ? " where " : " AND ").append(field.m_spart).append('.')
          .append(IMBaseFieldManager.staticGetDbName(field.m_sfieldID)).append("='").append(Helper.sqlEncode(idValues.get(i))).append('\'');
    }
    return where.toString();
  }

  /** " where " and the condition that the id fields hold the values given as ? parameters. */
  public static String whereClauseParams(List<FieldPointer> idFields) {
    StringBuilder where = new StringBuilder();
    for (int i = 0; i < idFields.size(); i++) {
      FieldPointer field = idFields.get(i);
      where.append(i == 0 ? " where " : " AND ").append(field.m_spart).append('.').append(IMBaseFieldManager.staticGetDbName(field.m_sfieldID)).append("=?");
    }
    return where.toString();
  }

  /** Reads the record: the main table's row whose id fields hold the values. */
  public void setRecord(List<String> idValues) throws SQLException {
    List<FieldPointer> idFields = getIDField(getMainTable());
    // Cleared first, so when no row matches the record is empty rather than the previous one.
    m_record.clear();
    try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + getMainTable() + whereClauseParams(idFields))) {
      for (int i = 0; i < idValues.size(); i++) ps.setString(i + 1, idValues.get(i));
      ResultSet rs = ps.executeQuery();
      // Only the first matching row is read.
      if (rs.next()) {
        // Keyed by the column label as the driver reports it, so lookups must use the same case.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) m_record.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
      }
    }
  }

  /** The value of the record's field: a colid of the catalogue, or else a column of the main table. */
  public String getValue(FieldPointer field, String defaultValue) {
    String column = IMBaseFieldManager.staticGetDbName(field.m_sfieldID);
    // When the catalogue has no column name for the id, the id itself is used as the column name.
    String value = m_record.get(column == null ? field.m_sfieldID : column);
    return value == null ? defaultValue : value;
  }

  public String getValue(FieldPointer field) {
    return getValue(field, null);
  }
}
