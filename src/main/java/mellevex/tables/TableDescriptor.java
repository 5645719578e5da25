package mellevex.tables;

/**
 * What a table shows: its fields and its parameters.
 */
public class TableDescriptor {

  private final String[] m_fields;
  private final TableParams m_tableParams;

  public TableDescriptor(String[] fields, TableParams tableParams) {
    m_fields = fields;
    m_tableParams = tableParams;
  }

  /** The field manager of the table; null for the default one. */
  public FieldManager getFieldManager() {
    return null;
  }

  public TableParams getTableParams() {
    return m_tableParams;
  }

  /** The displayed fields. */
  public String[] getFields() {
    return m_fields;
  }
}
