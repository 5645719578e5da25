package mellevex.dicom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * One element of a DICOM dataset: its tag, its value representation and its value bytes.
 */
public class DicomElement {

  private static final String TEXT_VRS = "AE AS CS DA DS DT IS LO LT PN SH ST TM UC UI UR UT";

  final int m_group;
  final int m_element;
  /** The value representation, null when the transfer syntax does not give it (implicit VR). */
  final String m_vr;
  final byte[] m_value;

  DicomElement(int group, int element, String vr, byte[] value) {
    m_group = group;
    m_element = element;
    m_vr = vr;
    m_value = value;
  }

  /**
   * The value as text: text trimmed of its padding, numbers of binary VRs separated by '\', null
   * for other binary values.
   */
  String getValue(Charset charset) {
    // Implicit VR elements have no VR, so they are decoded as text too.
    if (m_vr == null || TEXT_VRS.contains(m_vr)) {
      String s = new String(m_value, charset);
      int end = s.length();
      while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0')) end--;
      return s.substring(0, end).trim();
    }
    // Numbers are little endian. Example: US bytes 01 00 02 00 give "1\2", and 00 80 gives 32768.
    // Bytes left over, or another VR, make the whole value null.
    ByteBuffer b = ByteBuffer.wrap(m_value).order(ByteOrder.LITTLE_ENDIAN);
    StringBuilder sb = new StringBuilder();
    while (b.hasRemaining()) {
      if (sb.length() > 0) sb.append('\\');
      if ("US".equals(m_vr) && b.remaining() >= 2) sb.append(b.getShort() & 0xffff);
      else if ("SS".equals(m_vr) && b.remaining() >= 2) sb.append(b.getShort());
      else if ("UL".equals(m_vr) && b.remaining() >= 4) sb.append(b.getInt() & 0xffffffffL);
      else if ("SL".equals(m_vr) && b.remaining() >= 4) sb.append(b.getInt());
      else if ("FL".equals(m_vr) && b.remaining() >= 4) sb.append(b.getFloat());
      else if ("FD".equals(m_vr) && b.remaining() >= 8) sb.append(b.getDouble());
      else return null;
    }
    return sb.toString();
  }
}
