package mellevex.imtables;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The sort criteria ("statFirst", "a_XXXX", "d_XXXX") in their order, with the values of the last
 * row shown, so that a list can continue after that row.
 */
public class IncrementalContext {

  public List<String> m_order = new ArrayList<String>();
  public Properties m_values = new Properties();

  /** Appends the criterion; a null value is kept as "". */
  public void add(String criterion, String value) {
    m_order.add(criterion);
    // A repeated criterion appears twice in m_order but keeps only its last value.
    m_values.setProperty(criterion, value == null ? "" : value);
  }
}
