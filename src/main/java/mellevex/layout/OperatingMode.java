package mellevex.layout;

/**
 * How a layout is shown: for viewing or for editing.
 */
public enum OperatingMode {
  VIEWING, EDITING
}
