package mellevex.layout;

/**
 * A part of a layout: its type, inside its parent part (null for the layout itself).
 */
public class LayoutPart {

  final String m_type;
  final LayoutPart m_parent;

  public LayoutPart(String type, LayoutPart parent) {
    m_type = type;
    m_parent = parent;
  }

  /** Whether this part, or a part it sits in, is of the type. */
  public boolean isInType(String type) {
    // Walks up through the parents until one matches or the top part (no parent) is reached.
    return type.equals(m_type) || (m_parent != null && m_parent.isInType(type));
  }
}
