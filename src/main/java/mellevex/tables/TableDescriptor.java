package mellevex.tables;

/**
 * What a table shows: its fields and its parameters.
 */
public class TableDescriptor {

  /**
   * The array is kept as given, not copied, so later changes to it show through getFields.
   */
  private final String[] m_fields;
  private final TableParams m_tableParams;
  private final FieldManager m_fieldManager;

  /**
   * Uses the default field manager, so getFieldManager returns null.
   */
  public TableDescriptor(String[] fields, TableParams tableParams) {
    this(fields, tableParams, null);
  }

  public TableDescriptor(String[] fields, TableParams tableParams, FieldManager fieldManager) {
    m_fields = fields;
    m_tableParams = tableParams;
    m_fieldManager = fieldManager;
  }

  /** The field manager of the table; null for the default one. */
  public FieldManager getFieldManager() {
    return m_fieldManager;
  }

  public TableParams getTableParams() {
    return m_tableParams;
  }

  /** The displayed fields. */
  public String[] getFields() {
    return m_fields;
  }
}
