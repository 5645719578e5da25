/*
 * Tests how DICOM files written by TestDicom are classified, read and imported. Each test builds
 * objects in study 5.6.7 under a scratch folder, then either parses them into DicomFile subclasses
 * or runs DicomImport on a folder. It checks the chosen class, the field values, the captured
 * output and the Dcstudy and Dcobject rows. tearDown removes the scratch folder, the study's
 * repository folder and its rows after every test, so no test depends on another having run.
 */
package mellevex.dicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

public class DicomFileTest {

  static final File DIR = new File(IMEnvBase.getEnv("IM_VAR"), "dicomtest");
  static final String SR = "1.2.840.10008.5.1.4.1.1.88.11";

  /**
   * Every object gets study UID 5.6.7, which tearDown relies on for cleanup. A null sopClass
   * leaves the SOP class element out, and for such an object classFollowsSopClass expects the
   * plain DicomFile class.
   */
  static TestDicom object(boolean explicit, String sopClass, String sop) {
    TestDicom d = new TestDicom(explicit);
    if (sopClass != null) d.put(0x00080016, "UI", sopClass);
    return d.put(0x00080018, "UI", sop).put(0x0020000d, "UI", "5.6.7");
  }

  /**
   * The nanoTime suffix gives each file its own name, so several files made in one test do not
   * overwrite each other before they are parsed.
   */
  static DicomFile file(TestDicom d) throws Exception {
    return DicomFile.createDicomFile(new DicomParser(d.write(new File(DIR, "f" + System.nanoTime())).getPath()));
  }

  @After
  public void tearDown() throws Exception {
    Helper.removeDirectoryRecursively(DIR.getPath());
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("REPOSITORY_DATA") + "/5.6.7");
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate("delete from Dcstudy where STYIUID='5.6.7'");
      st.executeUpdate("delete from Dcobject where STYIUID='5.6.7'");
    }
  }

  @Test
  public void importWritesRowsAndStoresFiles() throws Exception {
    object(true, "1.2.840.10008.5.1.4.1.1.2", "5.6.7.1").put(0x00080020, "DA", "20240102")
        .put(0x00100010, "PN", "Doe^Jane").put(0x0020000e, "UI", "5.6.7.9").write(new File(DIR, "cd/IMG1"));
    object(false, IMEnvBase.getEnv("PBREPORT_SOPCLASS"), "5.6.7.2").put(0xf2151002, "LO", "R1").write(new File(DIR, "cd/sub/REP1"));
    Files.write(new File(DIR, "cd/README.TXT").toPath(), "not dicom".getBytes());
    Files.write(new File(DIR, "cd/DICOMDIR").toPath(), new byte[200]);
    PrintStream stdout = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Standard output is redirected because DicomImport reports each skipped or imported file
    // there. The finally block restores it even when main throws, so later tests print normally.
    System.setOut(new PrintStream(bytes));
    try {
      DicomImport.main(new String[] { new File(DIR, "cd").getPath() });
    } finally {
      System.setOut(stdout);
    }
    String out = bytes.toString();
    assertTrue(out, out.contains("Skipped " + DIR + "/cd/README.TXT: "));
    assertTrue(out, out.contains("Skipped " + DIR + "/cd/DICOMDIR: DICOMDIR"));
    assertTrue(out, out.contains("IMG1 as ImageDicomFile into study 5.6.7"));
    assertTrue(out, out.contains("REP1 as PbRDicomFile into study 5.6.7"));
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("select PATNAME, THEDATE from Dcstudy where STYIUID='5.6.7'")) {
      assertTrue(rs.next());
      assertEquals("Doe^Jane 20240102", rs.getString(1) + " " + rs.getString(2));
    }
    try (Statement st = IMEnv.getDB().createStatement();
        ResultSet rs = st.executeQuery("select group_concat(SERIUID order by SOPIUID) from Dcobject where STYIUID='5.6.7'")) {
      assertTrue(rs.next());
      assertEquals("5.6.7.9,5.6.7.2", rs.getString(1));
    }
    assertTrue(new File(IMEnvBase.getEnv("REPOSITORY_DATA"), "5.6.7/5.6.7.2").isFile());
  }

  @Test
  public void classFollowsSopClass() throws Exception {
    String report = IMEnvBase.getEnv("PBREPORT_SOPCLASS");
    assertEquals(PbMDicomFile.class, file(object(true, IMEnvBase.getEnv("PBMODIFICATION_SOPCLASS"), "1")).getClass());
    assertEquals(PbDDicomFile.class, file(object(true, IMEnvBase.getEnv("PBDICTATION_SOPCLASS"), "1")).getClass());
    assertEquals(PbRDicomFile.class, file(object(true, report, "1")).getClass());
    // The same report SOP class yields OrderDicomFile when the private element f215,1002 holds -7,
    // and PbRDicomFile with another value such as R1 in the import test.
    assertEquals(OrderDicomFile.class, file(object(true, report, "1").put(0xf2151002, "LO", "-7")).getClass());
    assertEquals(DocumentDicomFile.class, file(object(true, "1.2.840.10008.5.1.4.1.1.104.1", "1")).getClass());
    assertEquals(ImageDicomFile.class, file(object(true, SR, "1")).getClass());
    // An SR object stays an ImageDicomFile when its sequence is empty and of defined length. Only
    // the implicit object whose undefined-length sequence holds an item with the text element
    // becomes a ReportDicomFile.
    assertEquals(ImageDicomFile.class, file(object(true, SR, "1").seq(0xf2151032, false)).getClass());
    TestDicom item = new TestDicom(false).put(0x0040a160, "UT", "text");
    assertEquals(ReportDicomFile.class, file(object(false, SR, "1").seq(0xf2151032, true, item)).getClass());
    assertEquals(DicomFile.class, file(object(true, null, "1")).getClass());
  }

  @Test
  public void valuesComputedThenCustomThenTag() throws Exception {
    TestDicom request = new TestDicom(false).put(0x00321060, "LO", "CT HEAD");
    // The request sequence starts with an empty item, so REQPROC can only be found by looking past
    // the first item into the second.
    DicomFile f = file(object(false, "1.2", "5.6.7.3").seq(0x00400275, true, new TestDicom(false), request)
        .put(0x00080060, "CS", "CT"));
    // No series UID element is written, so SERIUID is expected to equal the SOP instance UID.
    assertEquals("5.6.7.3", f.getValueForDbName("SERIUID"));
    assertEquals("CT HEAD", f.getValueForDbName("REQPROC"));
    assertEquals("CT", f.getValueForDbName("MODALITY"));
    assertEquals(String.valueOf(new File(f.getDicomParser().getFileName()).length()), f.getValueForDbName("SIZE"));
    assertEquals("CT", f.toProperties().getProperty("MODALITY"));
    // A field with no element in the file appears in the properties as an empty string, not as a
    // missing key.
    assertEquals("", f.toProperties().getProperty("ACQDATE"));
    // Tag strings that are not a group,element pair of hex digits, such as a lone group or non-hex
    // characters, give null rather than an exception.
    assertNull(f.getValueForTag("0008"));
    assertNull(f.getValueForTag("zz,0060"));
    assertEquals("CT HEAD", f.getValueForTagFromItemRecursively(null, "0032,1060"));
  }

  @Test
  public void dateFollowsFieldPriorityAcrossFiles() throws Exception {
    TestDicom item = new TestDicom(true).put(0x0040a160, "UT", "text");
    DicomFile report = file(object(true, SR, "1").put(0x00080020, "DA", "").seq(0xf2151032, false, item));
    DicomFile acquired = file(object(true, "1.2", "2").put(0x00080022, "DA", "20200101").put(0x00080032, "TM", "1010"));
    DicomFile studied = file(object(true, "1.2", "3").put(0x00080020, "DA", "20210101"));
    DicomFile[] files = { report, acquired, studied };
    // With all three files, the third file's study date wins over the second file's acquisition
    // date and is given to the acquired file too. Since the study-date file has no time element,
    // the report's THETIME stays null.
    DicomFile.calcTheDateTime(files);
    assertEquals("20210101", acquired.getValueForDbName("THEDATE"));
    assertNull(report.getValueForDbName("THETIME"));
    // Without the file holding a study date, the report takes both date and time from the other
    // file's acquisition elements: 20200101 and 1010.
    DicomFile.calcTheDateTime(new DicomFile[] { report, acquired });
    assertEquals("20200101 1010", report.getValueForDbName("THEDATE") + " " + report.getValueForDbName("THETIME"));
  }
}
