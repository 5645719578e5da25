package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The global field dictionary, read once from the field catalogue ($FIELDSTBL): a field's colid,
 * its column(s) DBNAME in table TBL, its TYPE ('C' text, 'N' number), its name UINAME and, for a
 * calculated field, its SQL expression SQLEXPR with the colids DEPENDS that it reads; its
 * DICOMTAG is its key in a DICOM query. The id fields of a table are its primary key; a table
 * with a column &lt;table&gt;_D is deletable.
 */
public class IMBaseFieldManager extends FieldManager {

  /**
   * Indexes into a FIELDS entry, in the order of the catalogue query's columns after COLID.
   */
  private static final int DBNAME = 0, TBL = 1, TYPE = 2, UINAME = 3, SQLEXPR = 4, DEPENDS = 5, DICOMTAG = 6;
  private static final Map<String, String[]> FIELDS = new HashMap<String, String[]>();

  /** Table to the colids of its id fields. */
  public static final Map<String, List<String>> IDFIELDS = new HashMap<String, List<String>>();
  /** The tables whose rows are marked deleted in their column &lt;table&gt;_D. */
  public static final Set<String> DELETABLETABLES = new HashSet<String>();

  /**
   * Created before the catalogue below is read, since static initialisers run in the order of the
   * text.
   */
  public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

  static {
    // Read once, when the class loads. Catalogue changes are seen only when the class is loaded
    // again.
    try (Statement st = IMEnv.getDB().createStatement()) {
      ResultSet rs = st.executeQuery("select COLID, DBNAME, TBL, TYPE, UINAME, SQLEXPR, DEPENDS, DICOMTAG from " + IMEnvBase.getEnv("FIELDSTBL"));
      while (rs.next()) {
        FIELDS.put(rs.getString(1), new String[] { rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
            rs.getString(6), rs.getString(7), rs.getString(8) });
      }
      // Ordered by ORDINAL_POSITION, so each table's id colids follow the order of its key
      // columns. A key column counts only when it equals a field's TBL and DBNAME exactly, so a
      // composite "COL1,COL2" never matches.
      rs = st.executeQuery("select TABLE_NAME, COLUMN_NAME from information_schema.KEY_COLUMN_USAGE"
          + " where TABLE_SCHEMA=database() and CONSTRAINT_NAME='PRIMARY' order by ORDINAL_POSITION");
      while (rs.next()) {
        // Every field naming this key column is added, so two colids of one column both become id
        // fields.
        for (Map.Entry<String, String[]> field : FIELDS.entrySet()) {
          if (rs.getString(1).equals(field.getValue()[TBL]) && rs.getString(2).equals(field.getValue()[DBNAME])) {
            if (!IDFIELDS.containsKey(rs.getString(1))) IDFIELDS.put(rs.getString(1), new ArrayList<String>());
            IDFIELDS.get(rs.getString(1)).add(field.getKey());
          }
        }
      }
      // A table is deletable when it has a column named after itself plus "_D", e.g. table Study
      // with column Study_D.
      rs = st.executeQuery("select TABLE_NAME from information_schema.COLUMNS"
          + " where TABLE_SCHEMA=database() and COLUMN_NAME=concat(TABLE_NAME, '_D')");
      while (rs.next()) {
        DELETABLETABLES.add(rs.getString(1));
      }
    } catch (SQLException e) {
      // The class still loads. The maps keep what was read before the failure, and unknown colids
      // give null.
      Helper.ERRORLOG("IMBaseFieldManager", "the field catalogue cannot be read: " + e);
    }
  }

  private static String get(String colid, int column) {
    String[] field = FIELDS.get(colid);
    // An unknown colid gives null for every column.
    return field == null ? null : field[column];
  }

  public String getDbName(String colid) {
    return staticGetDbName(colid);
  }

  /** The column(s) of the field, "COL1,COL2" for a composite one; null for an unknown field. */
  public static String staticGetDbName(String colid) {
    return get(colid, DBNAME);
  }

  public static List<String> staticGetDbName(List<String> colids) {
    List<String> dbNames = new ArrayList<String>();
    // Keeps the order and the size of colids; an unknown colid gives a null entry.
    for (String colid : colids) dbNames.add(staticGetDbName(colid));
    return dbNames;
  }

  /** The table of the field, or null for an unknown field. */
  public static String staticGetTable(String colid) {
    return get(colid, TBL);
  }

  /** The DICOM tag "gggg,eeee" of the field; "" or null when it has none. */
  public static String staticGetDicomTag(String colid) {
    return get(colid, DICOMTAG);
  }

  public static boolean staticIsCalculated(String colid) {
    // A field counts as calculated whenever SQLEXPR is not null, even when it is empty.
    return get(colid, SQLEXPR) != null;
  }

  public static String staticGetUiName(String colid) {
    return get(colid, UINAME);
  }

  public static String staticGetSqlExpression(String colid) {
    return get(colid, SQLEXPR);
  }

  public static Set<String> staticGetDependingColids(String colid) {
    Set<String> colids = new LinkedHashSet<String>();
    String depends = get(colid, DEPENDS);
    if (depends != null) {
      // Split at commas and trimmed, with duplicates dropped and the first order kept, e.g. "A,
      // B,A" gives [A, B].
      for (String c : depends.split(",")) colids.add(c.trim());
    }
    return colids;
  }

  public static boolean staticIsChar(String colid) {
    // Only TYPE "C" is text; an unknown field is not.
    return "C".equals(get(colid, TYPE));
  }

  /** The pairs {parent colid, child colid} of the fields that the two tables share by column. */
  public static List<String[]> getCommonFields(String parentTable, String childTable) {
    List<String[]> common = new ArrayList<String[]>();
    for (Map.Entry<String, String[]> parent : FIELDS.entrySet()) {
      for (Map.Entry<String, String[]> child : FIELDS.entrySet()) {
        // Calculated parent fields are skipped. Columns are compared as whole DBNAME strings, so a
        // composite name matches only the same composite.
        if (parentTable.equals(parent.getValue()[TBL]) && childTable.equals(child.getValue()[TBL])
            && parent.getValue()[SQLEXPR] == null && parent.getValue()[DBNAME].equals(child.getValue()[DBNAME])) {
          common.add(new String[] { parent.getKey(), child.getKey() });
        }
      }
    }
    return common;
  }

  /** Whether a parent row joins many child rows: the shared fields do not hold the child's id. */
  public static boolean isForkingConnection(String parentTable, String childTable) {
    Set<String> shared = new HashSet<String>();
    for (String[] pair : getCommonFields(parentTable, childTable)) shared.add(pair[1]);
    // Every id field of the child must be shared, or one parent row joins many child rows. E.g.
    // child ids {A, B} with only A shared is forking.
    return !shared.containsAll(IDFIELDS.get(childTable));
  }
}
