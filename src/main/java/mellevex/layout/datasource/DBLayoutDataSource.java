package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The tables of a layout in the database: the main table and the tables joined under it.
 */
public class DBLayoutDataSource {

  private final String m_layoutType;
  private final IMSession m_session;
  private final Map<String, String> m_tables;

  public DBLayoutDataSource(String layoutType, IMSession session) {
    m_layoutType = layoutType;
    m_session = session;
    m_tables = DBLayoutFactory.getTables(layoutType);
  }

  public String getLayoutType() {
    return m_layoutType;
  }

  public IMSession getSession() {
    return m_session;
  }

  public String getMainTable() {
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
    return " " + table + " ";
  }

  /** The table of the field, or null when the layout does not hold it. */
  public String getTableFor(String colid) {
    String table = IMBaseFieldManager.staticGetTable(colid);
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
}
