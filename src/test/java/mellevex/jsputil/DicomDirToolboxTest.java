/*
 * Tests the DICOM media page: browsing the configured server share MEDIA, uploading a study folder
 * as a zip to a hub script, mounting client shares with and without credentials, and starting an
 * import. setUp builds a study folder ST with a DICOMDIR listing only dir1's image, an EMPTY
 * folder, the share config and two client shares, then logs a user in. tearDown removes all of
 * these, the mount links, and the study's repository folder and rows.
 */
package mellevex.jsputil;

import static mellevex.WebTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.dicom.TestDicom;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.FilenameFilter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DicomDirToolboxTest {

  static final File MEDIA = new File(IMEnvBase.getEnv("IM_VAR"), "mediatest");
  /**
   * Client shares are plain folders under CLIENT_SHARES. A .credentials file in a share, or in the
   * root, makes the page ask for a user name and password.
   */
  static final File PC = new File(IMEnvBase.getEnv("CLIENT_SHARES"));
  static final String[] COOKIE = { null };

  @BeforeClass
  public static void setUp() throws Exception {
    new File(MEDIA, "EMPTY").mkdirs();
    new TestDicom(false).put(0x00080018, "UI", "4.4.1").put(0x0020000d, "UI", "4.4").write(new File(MEDIA, "ST/dir1/img1"));
    Files.write(new File(MEDIA, "ST/dir1/NOTE").toPath(), "not listed".getBytes());
    // The DICOMDIR's single record refers to DIR1\IMG1, and the upload below is expected to carry
    // dir1/img1 but not NOTE.
    new TestDicom(true).seq(0x00041220, false, new TestDicom(true).put(0x00041500, "CS", "DIR1\\IMG1"))
        .write(new File(MEDIA, "ST/DICOMDIR"));
    new File(IMEnvBase.getEnv("ARCHIVE_VAR")).mkdirs();
    Files.write(new File(IMEnvBase.getEnv("ARCHIVE_VAR"), "dicomMedia.cfg").toPath(), ("MEDIA=" + MEDIA + "\n").getBytes());
    new File(PC, "Share A/S").mkdirs();
    new File(PC, "Secure").mkdirs();
    Files.write(new File(PC, "Secure/.credentials").toPath(), "bob secret\n".getBytes());
    new File(IMEnvBase.getEnv("USERS_DATA"), "ddtest").mkdirs();
    Files.write(new File(IMEnvBase.getEnv("USERS_DATA"), "ddtest/user.rec").toPath(), "PASSWD=pw\n".getBytes());
    request("/main/login.jsp", "reg_user=ddtest&reg_passwd=pw", COOKIE);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // The /mnt entries are the links that the mount operations create, named after the host and
    // the share.
    for (String f : new String[] { MEDIA.getPath(), PC.getPath(), IMEnvBase.getEnv("USERS_DATA") + "/ddtest", IMEnv.ENV_CONF + "/dotcom.cfg",
        IMEnvBase.getEnv("ARCHIVE_VAR") + "/dicomMedia.cfg", IMEnvBase.getEnv("REPOSITORY_DATA") + "/4.4", "/mnt/127.0.0.1_Share_20A", "/mnt/127.0.0.1_Secure" }) {
      Helper.removeDirectoryRecursively(f);
    }
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate("delete from Dcstudy where STYIUID='4.4'");
      st.executeUpdate("delete from Dcobject where STYIUID='4.4'");
    }
  }

  static String page(String query, String post) throws Exception {
    return request("/archive/dicomdir.jsp" + query, post, COOKIE);
  }

  @Test
  public void browsingStaysInsideTheShare() throws Exception {
    assertTrue(page("?cMode=Server", null).contains("cShare=MEDIA\">MEDIA</A>"));
    String root = page("?cMode=Server&cShare=MEDIA", null);
    assertTrue(root, root.contains("<option value=\"/EMPTY\">EMPTY") && root.contains("<option value=\"/ST\">ST"));
    String study = page("?cContext=Server:MEDIA&cSubDir=/ST", null);
    // The study folder offers the upload and shows no message heading, while dir1 and EMPTY both
    // get the nothing-to-import heading.
    assertTrue(study.contains("<option value=\"/ST/dir1\">dir1") && study.contains("value=\"upload\"") && !study.contains("<H1>"));
    assertTrue(page("?cContext=Server:MEDIA&cSubDir=/ST/dir1", null).contains("<H1>This folder holds nothing to import.</H1>"));
    assertTrue(page("?cContext=Server:MEDIA&cSubDir=/EMPTY", null).contains("<H1>This folder holds nothing to import.</H1>"));
    // A path that climbs out of the share gets a message heading and no option under the escaped
    // path.
    String out = page("?cContext=Server:MEDIA&cSubDir=/ST/../..", null);
    assertTrue(out, out.contains("<H1>") && !out.contains("<option value=\"/ST/../../"));
  }

  @Test
  public void uploadSendsTheListedFilesToTheHub() throws Exception {
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    FilenameFilter zips = (dir, name) -> name.startsWith("temp") && name.endsWith(".tmp");
    // Temp zip files are counted here so the last check can tell that none are left behind after a
    // successful or a failed upload.
    int zipsBefore = tmp.list(zips).length;
    File hubDir = Files.createTempDirectory("hub").toFile();
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Files.write(new File(IMEnv.ENV_CONF, "dotcom.cfg").toPath(), ("ADDRESS.hub=http://127.0.0.1:" + port + "\n").getBytes());
    Process hub = new ProcessBuilder("python3", "stubs/hub.py", String.valueOf(port), hubDir.getPath()).inheritIO().start();
    // Gives the hub script time to start listening before the upload.
    Thread.sleep(1500);
    String done = page("", "cContext=Server:MEDIA&cOper=upload&cSubDir=/ST&cHub=hub&cGr=g1");
    hub.destroy();
    // On success the form is gone, so no cOper field is left on the page.
    assertTrue(done, done.contains("<h3>The study was uploaded.</h3>") && !done.contains("cOper"));
    List<String> entries = new ArrayList<String>();
    // The hub script is expected to store the received zip as the only file in hubDir.
    try (ZipFile zip = new ZipFile(hubDir.listFiles()[0])) {
      zip.stream().forEach(e -> entries.add(e.getName()));
    }
    assertEquals("[DICOMDIR, dir1/img1]", entries.toString());
    hub.waitFor();
    // With the hub stopped and no cGr given, the upload reports failure.
    assertTrue(page("", "cContext=Server:MEDIA&cOper=upload&cSubDir=/ST&cHub=hub").contains("<h3>The upload failed.</h3>"));
    assertEquals(zipsBefore, tmp.list(zips).length);
  }

  @Test
  public void clientSharesAskForCredentialsAndMount() throws Exception {
    String shares = page("?cMode=Client", null);
    assertTrue(shares, shares.contains("value=\"Client:Share A\"") && shares.contains("value=\"Client:Secure\""));
    assertTrue(page("", "cContext=Client:Share A&cOper=mount").contains("<h3>The share Share A is mounted.</h3>"));
    // Mounting a share that needs no credentials creates a symbolic link under /mnt, named from
    // the host and the share, with the space written as _20.
    assertTrue(Files.isSymbolicLink(new File("/mnt/127.0.0.1_Share_20A").toPath()));
    assertTrue(page("?cContext=Client:Share%20A", null).contains("<option value=\"/S\">S"));
    assertTrue(page("", "cContext=Client:Secure&cOper=mount").contains("The share Secure needs a user name and a password."));
    // The credentials from the share's .credentials file are sent in the session cookie under the
    // samba_5fauth_5f names, and with them the Secure share mounts.
    String[] cookie = { COOKIE[0] + "; samba_5fauth_5fname=bob; samba_5fauth_5fpass=secret" };
    assertTrue(request("/archive/dicomdir.jsp", "cContext=Client:Secure&cOper=mount", cookie).contains("<h3>The share Secure is mounted.</h3>"));
    Files.write(new File(PC, ".credentials").toPath(), "pc pw\n".getBytes());
    // A .credentials file at the root makes even the share list ask for credentials. It is deleted
    // so that later tests can list freely.
    assertTrue(page("?cMode=Client", null).contains("The list of the shares needs a user name and a password."));
    new File(PC, ".credentials").delete();
  }

  @Test
  public void importRunsTheMediaScriptOnTheChosenFolders() throws Exception {
    assertTrue(page("", "cContext=Server:MEDIA&cOper=import&cSubDir=/ST&cDirs=dir1").contains("The import of 1 folder(s) has started."));
    // The user marker under the folder's repository path exists as soon as the page returns. The
    // object row comes later, so it is polled below for up to 60 seconds, 120 tries 500 ms apart.
    assertTrue(new File(IMEnvBase.getEnv("REPOSITORY_DATA") + MEDIA + "/ST/dir1/.info/user").exists());
    for (int i = 0; i < 120; i++) {
      try (Statement st = IMEnv.getDB().createStatement(); ResultSet rs = st.executeQuery("select count(*) from Dcobject where STYIUID='4.4'")) {
        rs.next();
        if (rs.getInt(1) == 1) return;
      }
      Thread.sleep(500);
    }
    throw new AssertionError("the import did not write the object row");
  }
}
