package mellevex.layout.datasource.pointer;

/**
 * Points at a field of a part (a table) of a layout.
 */
public class FieldPointer {

  /**
   * The table name, written before the column in where clauses.
   */
  public String m_spart;
  /** The field's id. */
  public String m_sfieldID;

  public FieldPointer(String part, String field) {
    m_spart = part;
    m_sfieldID = field;
  }
}
