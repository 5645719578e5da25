/*
 * Tests the archive list page against two query/retrieve devices served by one dcmqrscp process,
 * plus a peer that points back at the test web server. Some tests also add a dotcom.cfg and
 * per-device query limits. setUp stores series files with dcmtk tools, inserts the Devserv,
 * Device, Target and database study rows, and logs in. list reduces the page to sorted
 * series@source pairs plus its completeness note. The @After method removes the dotcom config and
 * any dead peer and resets limits to 100, so each test starts from the same setup.
 */
package mellevex.imtables;

import static mellevex.WebTestServer.request;
import static org.junit.Assert.assertEquals;

import mellevex.WebTestServer;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.OpenStatements;
import mellevex.util.Helper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ArchivesResultTest {

  static final File DOTCOM = new File(IMEnv.ENV_CONF, "dotcom.cfg");
  /**
   * One-element holder for the session cookie. It is null before the login in setUp and is passed
   * to every later page request.
   */
  static final String[] COOKIE = { null };
  static Process qrscp;

  /**
   * Binding port 0 lets the system pick a free port, which is released at once. The caller then
   * hands it to a process or uses it as an address nobody listens on.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Makes a series' DICOM file with dcmtk's dump2dcm and indexes it into the device's storage. */
  static void store(String device, String series, String modality, String patient) throws Exception {
    File dump = File.createTempFile("series", ".dump");
    // The SOP instance UID is the series UID plus .1, and all series share study 5.5. waitFor on
    // each tool makes sure the file exists before it is indexed.
    Files.write(dump.toPath(), ("(0008,0016) UI =CTImageStorage\n(0008,0018) UI [" + series + ".1]\n(0008,0060) CS [" + modality
        + "]\n(0010,0010) PN [" + patient + "]\n(0020,000d) UI [5.5]\n(0020,000e) UI [" + series + "]\n").getBytes());
    new ProcessBuilder("dump2dcm", "-q", dump.getPath(), dump.getPath() + ".dcm").inheritIO().start().waitFor();
    new File("var/" + device).mkdirs();
    new ProcessBuilder("dcmqridx", "var/" + device, dump.getPath() + ".dcm").inheritIO().start().waitFor();
  }

  static void sql(String... statements) throws Exception {
    try (Statement st = IMEnv.getDB().createStatement()) {
      for (String s : statements) st.executeUpdate(s);
    }
  }

  @BeforeClass
  public static void setUp() throws Exception {
    for (String dev : new String[] { "qrdev1", "qrdev2" }) Helper.removeDirectoryRecursively("var/" + dev);
    store("qrdev1", "5.5.1", "CT", "Doe^Jane");
    store("qrdev2", "5.5.1", "CT", "Doe^Jane");
    store("qrdev2", "5.5.2", "MR", "Moe^Max");
    int port = freePort();
    qrscp = new ProcessBuilder("dcmqrscp", "-c", "stubs/dcmqrscp.cfg", String.valueOf(port)).inheritIO().start();
    // Series 5.5.1 is on both devices and 5.5.2 only on MR2's storage. MR2 alone also has the ARtv
    // service and is the only source in the AUTORETRIEVES list below. Study 5.6 is the database
    // row the dotcom test looks for.
    sql("insert into Devserv values ('CT1', 'QR_P'), ('MR2', 'QR_P'), ('MR2', 'ARtv')",
        "insert into Device values ('CT1', 'QRDEV1', '127.0.0.1', " + port + ", 100), ('MR2', 'QRDEV2', '127.0.0.1', " + port + ", 100)",
        "insert into Target values ('local', 'P', '" + WebTestServer.base() + "')",
        "insert into Dcstudy (STYIUID, PATNAME) values ('5.6', 'Db^Pat')",
        "insert into Dcobject (SOPIUID, STYIUID, SERIUID) values ('5.6.1.1', '5.6', '5.6.1')");
    new File(IMEnvBase.getEnv("USERS_DATA"), "artest").mkdirs();
    Files.write(new File(IMEnvBase.getEnv("USERS_DATA"), "artest/user.rec").toPath(), "PASSWD=pw\n".getBytes());
    request("/main/login.jsp", "reg_user=artest&reg_passwd=pw", COOKIE);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    qrscp.destroy();
    sql("delete from Devserv", "delete from Device", "delete from Target", "delete from Dcstudy where STYIUID='5.6'",
        "delete from Dcobject where STYIUID='5.6'");
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("USERS_DATA") + "/artest");
  }

  @After
  public void noDotcomNoDeadPeerNoLimit() throws Exception {
    DOTCOM.delete();
    sql("delete from Target where ID='dead'", "update Device set QRLIMIT=100");
  }

  /** The list's series with their sources, and whether it is complete. */
  static String list(String query) throws Exception {
    String page = request("/archive/archives.jsp?cFields=SYUI,RSRC" + query, null, COOKIE);
    TreeSet<String> rows = new TreeSet<String>();
    // The TreeSet sorts the pairs and collapses duplicates, so the result does not depend on row
    // order.
    Matcher m = Pattern.compile("class=\"SYUI\">([^<]*)</TD><TD class=\"RSRC\">([^<]*)").matcher(page);
    while (m.find()) rows.add(m.group(1) + "@" + m.group(2));
    return rows + (page.contains("The list is complete.") ? " complete" : " incomplete");
  }

  @Test
  public void devicesAndPeersMergedWithoutDotcomConfig() throws Exception {
    File responses = new File(IMEnvBase.getEnv("ARCHIVE_VAR"), "qr");
    Helper.removeDirectoryRecursively(responses.getPath());
    OpenStatements.record();
    // Series 5.5.1 is on both devices but is listed once, under CT1. The next two checks require
    // that no statement is left open and no response file is left in the qr folder.
    assertEquals("[5.5.1@CT1, 5.5.2@MR2] complete", list(""));
    assertEquals(0, OpenStatements.count());
    assertEquals(0, responses.list().length);
    assertEquals("[5.5.1@MR2, 5.5.2@MR2] complete", list("&cMode=AUTORETRIEVES"));
    assertEquals("[] complete", list("&cMode=EP_ARCHIVES"));
    // A peer request without the session cookie gets a plain text answer: completeness first, then
    // one line per series. The first four characters are not compared.
    assertEquals("&ISCOMPLETE=true\n&SYUI=5.5.2&RSRC=MR2\n",
        request("/archive/archives.jsp?cPeer=local&cFields=SYUI,SDSC&cFilter_MODA=MR", null, null).substring(4));
    // A peer on a free port with nothing listening cannot answer. The list is then marked
    // incomplete but still shows the device rows.
    sql("insert into Target values ('dead', 'C', 'http://127.0.0.1:" + freePort() + "')");
    assertEquals("[5.5.1@CT1, 5.5.2@MR2] incomplete", list(""));
  }

  @Test
  public void dotcomSourcesFollowArchiveSettingsAndRsrc() throws Exception {
    // Each case pairs dotcom.cfg contents with the expected row for database study 5.6.
    // Archive=yes, or readonly with NO_DELETE=false, gives the source @local, and the other cases
    // give plain local. The config text serves as the assertion message.
    String[][] cases = { { "Archive=no\nNO_DELETE=true\n", "[5.6.1@local] complete" },
        { "Archive=yes\nNO_DELETE=true\n", "[5.6.1@@local] complete" }, { "NO_DELETE=false\nArchive=readonly\n", "[5.6.1@@local] complete" },
        { "Archive=readonly\nNO_DELETE=true\n", "[5.6.1@local] complete" } };
    for (String[] c : cases) {
      Files.write(DOTCOM.toPath(), c[0].getBytes());
      assertEquals(c[0], c[1], list("&cFilter_RSRC=*local&cFilter_STUI=5.6"));
    }
    // An empty DEVICE.NEAR still works as a source: RSRC=NEAR lists both devices, as FAR routed
    // through hub does, while CT1@local keeps only CT1.
    Files.write(DOTCOM.toPath(), "DEVICE.FAR=hub\nROUTE.hub=local\nDEVICE.NEAR=\nROUTE.NEAR=local\n".getBytes());
    assertEquals("[5.5.1@CT1] complete", list("&cFilter_RSRC=CT1@local"));
    assertEquals("[5.5.1@CT1, 5.5.2@MR2] complete", list("&cFilter_RSRC=FAR@hub"));
    assertEquals("[5.5.1@CT1, 5.5.2@MR2] complete", list("&cFilter_RSRC=NEAR"));
    // With MR2 limited to one answer, its list holds only 5.5.1 and is marked incomplete.
    sql("update Device set QRLIMIT=1 where ID='MR2'");
    assertEquals("[5.5.1@MR2] incomplete", list("&cFilter_RSRC=MR2@*"));
  }

  @Test
  public void patientFilterKeepsOnlyThatPatientsSeriesOfADevice() throws Exception {
    sql("update Device set QRLIMIT=1 where ID='MR2'");
    // Even with MR2 limited to one answer the list is complete, since only one of its series
    // matches the patient filter.
    assertEquals("[5.5.2@MR2] complete", list("&cFilter_PNAM=moe*"));
  }

  @Test
  public void cachedListIsReusedOnlyWithTheSameFiltersAndSort() throws Exception {
    String page = request("/archive/archives.jsp?cFields=SYUI,RSRC&cFilter_MODA=MR", null, COOKIE);
    // The greedy pattern keeps the last href to archives.jsp on the page and unescapes its query
    // for reuse below.
    String again = page.replaceAll("(?s).*href=\"archives.jsp\\?([^\"]*)\".*", "$1").replace("&amp;", "&");
    sql("update Device set QRLIMIT=0 where ID='MR2'");
    // Limit 0 would return nothing, so the complete MR row shows that a request with the same
    // filters reuses the cached list. Adding a sort forces a new query, which comes back empty and
    // incomplete.
    assertEquals("[5.5.2@MR2] complete", list(again.substring(again.indexOf('&'))));
    assertEquals("[] incomplete", list("&cSort=a_SYUI" + again.substring(again.indexOf('&'))));
  }
}
