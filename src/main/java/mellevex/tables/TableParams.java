package mellevex.tables;

import mellevex.imtables.IncrementalContext;

import java.util.Properties;

/**
 * The parameters of a table: its fields, filters, sort and how many rows it shows.
 */
public class TableParams {

  private String[] m_fields;
  private String[] m_sort;
  /**
   * Starts empty rather than null, so callers can add filters through getFilters without a setter.
   */
  private Properties m_filters = new Properties();
  private IncrementalContext m_incrementalContext;
  private int m_maxRows;
  private String m_resultID;

  public String[] getFields() {
    return m_fields;
  }

  public void setFields(String[] fields) {
    m_fields = fields;
  }

  /** The sort criteria ("a_XXXX" ascending, "d_XXXX" descending), or null. */
  public String[] getSort() {
    return m_sort;
  }

  public void setSort(String[] sort) {
    m_sort = sort;
  }

  /** The filters: colid to filter value. */
  public Properties getFilters() {
    return m_filters;
  }

  /** Filters besides the table's own; none here. */
  public Properties getExtraFilters() {
    return null;
  }

  /**
   * Makes the result incremental: it continues after the row that the context describes, or
   * starts at the beginning with an empty context.
   */
  public void setIncremental(IncrementalContext context) {
    // A null context makes the result non-incremental again.
    m_incrementalContext = context;
  }

  /** The context of an incremental result, null when it is not incremental. */
  public IncrementalContext getIncrementalContext() {
    return m_incrementalContext;
  }

  /** Whether priority first and the completing id order apply. */
  public boolean isExtraOrderingEnabled() {
    // Fixed here, but a subclass can override it.
    return true;
  }

  /** Whether calculated fields are calculated row by row instead of in the query. */
  public boolean isCalcOnDemand() {
    return false;
  }

  /** The most rows shown; 0 for all. */
  public int getMaxRows() {
    return m_maxRows;
  }

  /**
   * There is no range check, so a negative value is stored as is.
   */
  public void setMaxRows(int maxRows) {
    m_maxRows = maxRows;
  }

  /** The id of the result made with these parameters, to find it again. */
  public String getResultID() {
    return m_resultID;
  }

  public void setResultID(String id) {
    m_resultID = id;
  }
}
