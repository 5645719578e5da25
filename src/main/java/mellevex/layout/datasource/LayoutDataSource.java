package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.layout.datasource.pointer.FieldPointer;

/**
 * The record that a layout shows.
 */
public interface LayoutDataSource {

  /** The field's value, or defaultValue when it has none. */
  String getValue(FieldPointer field, String defaultValue);

  /** The field's value, or null. */
  String getValue(FieldPointer field);

  IMSession getSession();
}
