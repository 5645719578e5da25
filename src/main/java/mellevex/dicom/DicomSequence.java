package mellevex.dicom;

import java.util.ArrayList;
import java.util.List;

/**
 * A sequence element (VR SQ): a list of items.
 */
public class DicomSequence extends DicomElement {

  private final List<DicomItem> m_items = new ArrayList<DicomItem>();

  DicomSequence(int group, int element) {
    // With VR SQ and no value bytes, getValue gives an empty string.
    super(group, element, "SQ", new byte[0]);
  }

  public List<DicomItem> getItems() {
    return m_items;
  }
}
