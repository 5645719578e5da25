package mellevex.dicom;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DICOM dataset or an item of a sequence: its elements by tag.
 */
public class DicomItem {

  final Map<Integer, DicomElement> m_elements = new LinkedHashMap<Integer, DicomElement>();
  /** The character set of the dataset's text values. */
  Charset m_charset;

  DicomItem(Charset charset) {
    m_charset = charset;
  }

  void add(DicomElement element) {
    // The group goes in the high 16 bits: (0020,000d) becomes 0x0020000d. A repeated tag replaces
    // the value but keeps its first place.
    m_elements.put((element.m_group << 16) | element.m_element, element);
  }

  /** The element, or null if the item does not hold it. */
  public DicomElement getElement(int group, int element) {
    return m_elements.get((group << 16) | element);
  }

  /** The element's value, or null if the item does not hold it. */
  public String getElementValue(int group, int element) {
    DicomElement e = getElement(group, element);
    return e == null ? null : e.getValue(m_charset);
  }

  public String getElementValue(int group, int element, String defaultValue) {
    String value = getElementValue(group, element);
    return value == null ? defaultValue : value;
  }

  /** The element's value in this item or, if it is not here, in the items of its sequences. */
  public String getElementValueRecursively(int group, int element) {
    String value = getElementValue(group, element);
    // Own elements are tried first, then sequences depth first in order; the first value found
    // wins.
    for (DicomElement e : m_elements.values()) {
      if (value != null) break;
      if (e instanceof DicomSequence) {
        for (DicomItem item : ((DicomSequence) e).getItems()) {
          value = item.getElementValueRecursively(group, element);
          if (value != null) break;
        }
      }
    }
    return value;
  }

  /**
   * The value of a custom field: a path of tags "gggg,eeee/gggg,eeee/..." whose steps but the
   * last are sequences; the first of their items that has the rest of the path gives the value.
   */
  public String getCustomField(String customField) {
    // Example: "0040,a730/0040,a123" looks for (0040,a123) in the items of sequence (0040,a730).
    // Tags are hex, and a tag without a comma throws.
    int slash = customField.indexOf('/');
    String tag = slash < 0 ? customField : customField.substring(0, slash);
    int comma = tag.indexOf(',');
    int group = Integer.parseInt(tag.substring(0, comma).trim(), 16);
    int element = Integer.parseInt(tag.substring(comma + 1).trim(), 16);
    if (slash < 0) return getElementValue(group, element);
    DicomElement e = getElement(group, element);
    // A step that is not a sequence ends the path with null.
    if (e instanceof DicomSequence) {
      for (DicomItem item : ((DicomSequence) e).getItems()) {
        String value = item.getCustomField(customField.substring(slash + 1));
        if (value != null) return value;
      }
    }
    return null;
  }
}
