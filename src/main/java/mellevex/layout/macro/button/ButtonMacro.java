package mellevex.layout.macro.button;

import mellevex.exception.IMException;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * A button placed in a part of a layout.
 */
public abstract class ButtonMacro {

  protected static final OperatingMode VIEWING = OperatingMode.VIEWING;
  /**
   * Two spaces for each level; indent and unIndent use the same unit.
   */
  private static final String INDENT = "  ";

  private final LayoutPart m_part;

  protected ButtonMacro(LayoutPart part) {
    m_part = part;
  }

  /** Checks the macro's properties. */
  public abstract void checkProperties() throws IMException;

  public abstract void init() throws IMException;

  /** Checks that the macro may stand where it is placed. */
  public abstract void check() throws IMException;

  /** The button's HTML, "" when it is not shown. */
  public abstract String getHtml(String indentation, OperatingMode mode, LayoutDataSource controller, String defaultLabelId);

  public abstract boolean isVisible(OperatingMode mode, LayoutDataSource dataSource);

  /** Whether the macro sits in a part of the type. */
  protected boolean isInType(String type) {
    // m_part must not be null.
    return m_part.isInType(type);
  }

  /** The indentation one level deeper. */
  protected String indent(String indentation) {
    return indentation + INDENT;
  }

  /** The indentation one level shallower. */
  protected String unIndent(String indentation) {
    // Removes a unit only when the indentation ends with a whole one, so "" or " " comes back
    // unchanged.
    return indentation.endsWith(INDENT) ? indentation.substring(0, indentation.length() - INDENT.length()) : indentation;
  }
}
