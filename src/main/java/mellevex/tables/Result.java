package mellevex.tables;

import mellevex.util.Helper;

/**
 * The rows of a table, read one after the other.
 */
public abstract class Result {

  protected FieldManager m_fieldManager;
  protected TableParams m_tableParams;
  /** The fields whose values are read, besides the displayed ones. */
  protected String[] m_requiredFields;
  protected String m_resultID;

  protected Result(FieldManager fieldManager, TableParams tableParams, String[] requiredFields) {
    m_fieldManager = fieldManager;
    m_tableParams = tableParams;
    m_requiredFields = requiredFields;
  }

  protected void DEBUG(String msg) {
    // The message starts with the simple name of the subclass.
    Helper.DEBUG(getClass().getSimpleName() + ": " + msg);
  }

  /** The value of the field in the current row, or null. */
  public String getValue(String colid) {
    return getFieldValue(colid, null);
  }

  /** Goes to the next row; false when there is none. */
  public boolean next() {
    // Subclasses move to the next row in nextRow; this method only passes its answer on.
    return nextRow();
  }

  public void close() {
  }

  protected abstract String getFieldValue(String colid, String defaultValue);

  protected abstract boolean nextRow();
}
