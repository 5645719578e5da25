package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.layout.datasource.pointer.FieldPointer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The layouts: the tree of tables of each layout type.
 */
public class DBLayoutFactory {

  /**
   * Read once when the class loads; a later change to STUDYTBL is not seen.
   */
  public static String studyTable = IMEnvBase.getEnv("STUDYTBL");
  /** The table of the orders, which no layout here holds. */
  public static String orderTable = "Dcorder";

  /** The layout types that are lists; a list's type is its index here. */
  private static final String[] LIST_LAYOUTS = { "worklist" };

  /** The colids of the fields. */
  public static List<String> getFieldIDs(List<FieldPointer> fields) {
    List<String> colids = new ArrayList<String>();
    for (FieldPointer field : fields) colids.add(field.m_sfieldID);
    return colids;
  }

  /** The list type of the layout, -1 when the layout is no list (it takes no list restrictions). */
  public static int getListType(String layoutType) {
    // The index is the list type and also indexes ListDescriptor.FOLDERS, so the two arrays must
    // stay aligned.
    for (int i = 0; i < LIST_LAYOUTS.length; i++) {
      if (LIST_LAYOUTS[i].equals(layoutType)) return i;
    }
    return -1;
  }

  /** The tables of the layout, each with its parent, the main table first (without a parent). */
  static Map<String, String> getTables(String layoutType) {
    // A LinkedHashMap keeps the main table first, which getMainTable relies on.
    Map<String, String> tables = new LinkedHashMap<String, String>();
    if ("worklist".equals(layoutType)) {
      tables.put(studyTable, null);
      tables.put(IMEnvBase.getEnv("OBJECTTBL"), studyTable);
    } else if ("addendum".equals(layoutType)) {
      tables.put("addendum", null);
    }
    // For any other layout type the map is empty.
    return tables;
  }
}
