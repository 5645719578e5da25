/*
 * Builds DICOM Part 10 byte streams element by element in an in-memory buffer. write then prepends
 * the 128-byte preamble, the DICM prefix and a meta group naming the transfer syntax. put and seq
 * append in call order and return this, so calls chain, and seq nests other instances as items.
 */
package mellevex.dicom;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Makes DICOM Part 10 files for the tests, in explicit or implicit VR little endian. */
public class TestDicom {

  /**
   * Holds the data set encoded so far. seq copies other instances' buffers into it, and write
   * reads it without changing it, so one object can be written to several files.
   */
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  final boolean explicit;

  public TestDicom(boolean explicit) {
    this.explicit = explicit;
  }

  /**
   * Writes the group, then the element, each as a little-endian short. Items and delimiters pass a
   * null VR and so always get the 4-byte length of the implicit form. In explicit form OB, SQ and
   * UT take two reserved zero bytes and a 4-byte length, and other VRs a 2-byte length, so 12
   * bytes always suffice.
   */
  private void header(int tag, String vr, long length) {
    ByteBuffer b = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
    b.putShort((short) (tag >>> 16)).putShort((short) tag);
    if (explicit && vr != null) {
      b.put(vr.getBytes());
      if ("OB SQ UT".contains(vr)) b.putShort((short) 0).putInt((int) length);
      else b.putShort((short) length);
    } else {
      b.putInt((int) length);
    }
    out.write(b.array(), 0, b.position());
  }

  public TestDicom put(int tag, String vr, String value) {
    // Values are padded to even length, with a NUL for UI and a space otherwise: "5.6.7" becomes 6
    // bytes ending in NUL.
    byte[] v = (value.length() % 2 == 0 ? value : value + (vr.equals("UI") ? "\0" : " ")).getBytes();
    header(tag, vr, v.length);
    out.write(v, 0, v.length);
    return this;
  }

  /** A sequence of the items, of undefined length (sequence and items) or of defined length. */
  public TestDicom seq(int tag, boolean undefined, TestDicom... items) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    TestDicom s = new TestDicom(explicit);
    for (TestDicom item : items) {
      // Undefined length writes FFFFFFFF, an item delimiter after each item and a sequence
      // delimiter at the end. Defined length writes each item's byte count and no delimiters.
      s.header(0xfffee000, null, undefined ? 0xffffffffL : item.out.size());
      s.out.write(item.out.toByteArray(), 0, item.out.size());
      if (undefined) s.header(0xfffee00d, null, 0);
    }
    if (undefined) s.header(0xfffee0dd, null, 0);
    header(tag, "SQ", undefined ? 0xffffffffL : s.out.size());
    out.write(s.out.toByteArray(), 0, s.out.size());
    return this;
  }

  public File write(File f) throws IOException {
    // The meta group is always explicit VR, whatever the data set uses. Its single element carries
    // the transfer syntax UID for explicit or implicit little endian, matching this object's flag.
    TestDicom meta = new TestDicom(true).put(0x00020010, "UI", explicit ? "1.2.840.10008.1.2.1" : "1.2.840.10008.1.2");
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.write(new byte[128]);
    file.write("DICM".getBytes());
    file.write(meta.out.toByteArray());
    file.write(out.toByteArray());
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), file.toByteArray());
    return f;
  }
}
