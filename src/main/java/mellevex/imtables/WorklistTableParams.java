package mellevex.imtables;

import mellevex.lists.ListDescriptor;
import mellevex.tables.TableParams;

import java.util.List;

/**
 * The parameters of a user's list: its settings besides its filters.
 */
public class WorklistTableParams extends TableParams {

  private final ListDescriptor m_list;

  public WorklistTableParams(ListDescriptor list) {
    m_list = list;
  }

  /** Whether urgent rows (priority 10, status under 100) come first: the setting priorityfirst. */
  public boolean isPriorityFirst() {
    // Only the exact value "true" counts; an unset or any other value means false.
    return "true".equals(m_list.getSetting("priorityfirst"));
  }

  /** Whether the list shows the series of its studies: the setting expanded. */
  public boolean isExpanded() {
    return "true".equals(m_list.getSetting("expanded"));
  }

  /** The lists whose rows this list shows too (OR), or null. */
  public List<ListDescriptor> getCompoundLists() {
    // Returns null, not an empty list, when the list is no compound.
    return m_list.isStateCompound() ? m_list.getCompLists() : null;
  }
}
