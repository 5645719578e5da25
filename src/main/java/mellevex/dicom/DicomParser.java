package mellevex.dicom;

import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a DICOM Part 10 file: the meta header, then the dataset in implicit or explicit VR little
 * endian, with sequences and items of defined and undefined length.
 */
public class DicomParser {

  /**
   * A 32-bit length of all ones marks undefined length.
   */
  private static final long UNDEFINED = 0xffffffffL;
  /**
   * Explicit VRs with 2 reserved bytes and a 4-byte length; other VRs have a 2-byte length.
   */
  private static final String LONG_VRS = "OB OD OF OL OV OW SQ SV UC UN UR UT UV";

  private final String m_fileName;
  /**
   * Text is ISO 8859-1 until a Specific Character Set of ISO_IR 192 switches it to UTF-8.
   */
  private final DicomItem m_dataset = new DicomItem(StandardCharsets.ISO_8859_1);

  /** Parses the file; one that is not DICOM, or is cut short, throws an IOException. */
  public DicomParser(String fileName) throws IOException {
    m_fileName = fileName;
    byte[] data = Files.readAllBytes(new File(fileName).toPath());
    // A Part 10 file starts with a 128-byte preamble, then "DICM".
    if (data.length < 132 || !"DICM".equals(new String(data, 128, 4, StandardCharsets.US_ASCII))) {
      throw new IOException(fileName + " is not a DICOM file");
    }
    ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    b.position(132);
    try {
      DicomItem meta = new DicomItem(StandardCharsets.US_ASCII);
      // Meta header elements are group 0002 and always explicit VR.
      while (b.remaining() >= 8 && b.getShort(b.position()) == 0x0002) {
        meta.add(readElement(b, true));
      }
      // Transfer syntax 1.2.840.10008.1.2 is implicit VR little endian; any other is read as
      // explicit VR little endian.
      readItem(b, data.length, !"1.2.840.10008.1.2".equals(meta.getElementValue(0x0002, 0x0010)), m_dataset);
    } catch (BufferUnderflowException | IndexOutOfBoundsException e) {
      throw new IOException(fileName + " is cut short");
    } catch (IllegalArgumentException e) {
      // Raised when a length moves the position past the end of the data.
      throw new IOException(fileName + " is not a valid DICOM file");
    }
  }

  private void readItem(ByteBuffer b, long end, boolean explicit, DicomItem item) throws IOException {
    while (b.position() < end) {
      // The item delimiter (FFFE,E00D) ends an item of undefined length, and its 8 bytes are
      // skipped.
      if ((b.getShort(b.position()) & 0xffff) == 0xfffe && (b.getShort(b.position() + 2) & 0xffff) == 0xe00d) {
        b.position(b.position() + 8);
        return;
      }
      DicomElement element = readElement(b, explicit);
      // Only a charset set on the dataset passes on to the items of sequences read later.
      if (element.m_group == 0x0008 && element.m_element == 0x0005 && element.getValue(item.m_charset).contains("ISO_IR 192")) {
        item.m_charset = StandardCharsets.UTF_8;
      }
      item.add(element);
    }
  }

  private DicomElement readElement(ByteBuffer b, boolean explicit) throws IOException {
    int group = b.getShort() & 0xffff;
    int element = b.getShort() & 0xffff;
    String vr = null;
    long length;
    if (explicit) {
      vr = new String(new byte[] { b.get(), b.get() }, StandardCharsets.US_ASCII);
      if (LONG_VRS.contains(vr)) {
        b.getShort();
        length = b.getInt() & UNDEFINED;
      } else {
        length = b.getShort() & 0xffff;
      }
    } else {
      length = b.getInt() & UNDEFINED;
    }
    // Peeks without moving: in implicit VR, an item tag at the start of the value marks a
    // sequence.
    boolean startsWithItem = length >= 4 && (b.getShort(b.position()) & 0xffff) == 0xfffe
        && (b.getShort(b.position() + 2) & 0xffff) == 0xe000;
    if ("SQ".equals(vr) || (vr == null && startsWithItem) || (length == UNDEFINED && !"OB".equals(vr) && !"OW".equals(vr))) {
      // an undefined length UN element is a sequence in implicit VR
      return readSequence(b, group, element, length, explicit && !"UN".equals(vr));
    }
    if (length == UNDEFINED) {
      // encapsulated pixel data: fragments up to the sequence delimiter
      long fragment;
      do {
        // Read little endian, the tag (FFFE,E0DD) comes out as 0xe0ddfffe.
        int tag = b.getInt();
        fragment = b.getInt() & UNDEFINED;
        b.position(b.position() + (int) fragment);
        if (tag == 0xe0ddfffe) break;
      } while (true);
      return new DicomElement(group, element, vr, new byte[0]);
    }
    byte[] value = new byte[(int) length];
    b.get(value);
    return new DicomElement(group, element, vr, value);
  }

  private DicomSequence readSequence(ByteBuffer b, int group, int element, long length, boolean explicit) throws IOException {
    DicomSequence sequence = new DicomSequence(group, element);
    long end = length == UNDEFINED ? Long.MAX_VALUE : b.position() + length;
    while (b.position() < end) {
      int itemGroup = b.getShort() & 0xffff;
      int itemElement = b.getShort() & 0xffff;
      long itemLength = b.getInt() & UNDEFINED;
      if (itemGroup == 0xfffe && itemElement == 0xe0dd) break;
      if (itemGroup != 0xfffe || itemElement != 0xe000) {
        throw new IOException(m_fileName + ": no item in sequence " + String.format("%04x,%04x", group, element));
      }
      // Items take the dataset's charset as it stands when they are read.
      DicomItem item = new DicomItem(m_dataset.m_charset);
      readItem(b, itemLength == UNDEFINED ? Long.MAX_VALUE : b.position() + itemLength, explicit, item);
      sequence.getItems().add(item);
    }
    return sequence;
  }

  public DicomItem getDataset() {
    return m_dataset;
  }

  /** The path of the parsed file. */
  public String getFileName() {
    return m_fileName;
  }

  /** The name of the parsed file, without its folder. */
  public String getFile() {
    return new File(m_fileName).getName();
  }

  /** The Study Instance UID. */
  public String getStudy() {
    return m_dataset.getElementValue(0x0020, 0x000d);
  }

  /** The parser makes no processed files, so there is no temporary folder of them. */
  public String getProcessedDirectory() {
    return null;
  }

  /** The parser makes no cache files, so there is no temporary folder of them. */
  public String getCacheDirectory() {
    return null;
  }

  /** The file was read whole when parsed, so nothing stays open. */
  public void cleanup() {
  }
}
