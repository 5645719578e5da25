/*
 * Tests the integrity check of a study that has no usable folder in DICOM_DATA while data about it
 * remains: database rows, reference-count folders, cache and processed folders in both layouts,
 * attachments and a link to a missing target. The first test plants each leftover for 9.8.7,
 * writes checkintegrity.cfg naming the findings to act on, and runs CheckStudies.main with
 * standard output captured; the second calls StudyDirEmptyError.check directly and sorts the
 * ErrorList it fills. tearDown deletes every folder root used, the settings file and the study's
 * rows, so each test starts empty.
 */
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.OpenStatements;
import mellevex.util.Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

public class StudyDirEmptyErrorTest {

  static final String STUDY = "9.8.7";
  static final File SETTINGS = new File(IMEnv.ENV_CONF, "checkintegrity.cfg");

  /**
   * Makes the folder with its parents and returns it; an empty path gives the root itself.
   */
  static File dir(String env, String path) {
    File f = new File(IMEnvBase.getEnv(env) + "/" + path);
    f.mkdirs();
    return f;
  }

  static String run(String... studies) throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Standard output is swapped to capture the report; finally restores it even when main throws.
    System.setOut(new PrintStream(bytes));
    try {
      CheckStudies.main(studies);
    } finally {
      System.setOut(stdout);
    }
    return bytes.toString();
  }

  @After
  public void tearDown() throws Exception {
    for (String env : new String[] { "DICOM_DATA", "REPOSITORY_CACHE", "REPOSITORY_PROCESSED", "HASHED_CACHE",
        "HASHED_PROCESSED", "REFCOUNT_VAR", "ATTACHMENTS" }) {
      Helper.removeDirectoryRecursively(IMEnvBase.getEnv(env));
    }
    SETTINGS.delete();
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate("delete from Dcstudy where STYIUID='" + STUDY + "'");
      st.executeUpdate("delete from Dcobject where STYIUID='" + STUDY + "'");
      st.executeUpdate("delete from Dcreport where SRCSTUDY='" + STUDY + "'");
    }
  }

  @Test
  public void checkReportsEachLeftoverAndRecoversTheConfiguredOnes() throws Exception {
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate("insert into Dcstudy (STYIUID, FOLDER) values ('" + STUDY + "', 'f')");
      st.executeUpdate("insert into Dcobject (SOPIUID, STYIUID, FNAME) values ('9.8.7.1', '" + STUDY + "', 'o')");
      st.executeUpdate("insert into Dcreport (SOPIUID, SRCSTUDY) values ('9.8.7.2', '" + STUDY + "')");
    }
    for (String kind : new String[] { "STUDYDB/", "STUDYDIR/", "OBJECTFILE/" }) {
      // Each reference-count kind gets the study under its dotted name and under the hashed path
      // "9/8/7" that DirHash gives for 9.8.7.
      dir("REFCOUNT_VAR", kind + STUDY);
      dir("REFCOUNT_VAR", kind + "9/8/7");
    }
    File cache = dir("REPOSITORY_CACHE", STUDY), processed = dir("REPOSITORY_PROCESSED", STUDY);
    dir("HASHED_CACHE", "9/8/7");
    dir("HASHED_CACHE", STUDY);
    dir("HASHED_PROCESSED", "9/8/7");
    // The dotted name under a hashed root is the BadHashed case; the study's hashed folder 9/8/7
    // is the plain Hashed one.
    File badProcessed = dir("HASHED_PROCESSED", STUDY);
    File attachment = dir("ATTACHMENTS", "order/" + STUDY);
    File link = new File(dir("DICOM_DATA", ""), STUDY);
    // The study's entry in DICOM_DATA is a link to "gone", which does not exist under
    // HASHED_CACHE.
    Files.createSymbolicLink(link.toPath(), new File(IMEnvBase.getEnv("HASHED_CACHE"), "gone").toPath());
    SETTINGS.getParentFile().mkdirs();
    // Five findings are configured; four are set to delete and one to remove.
    Files.write(SETTINGS.toPath(), ("EmptyStudyDir.DbEntry.Dcstudy=delete\nEmptyStudyDir.Dir.Cache=delete\n"
        + "EmptyStudyDir.Attachments.Exist=delete\nEmptyStudyDir.LinkToHashed=delete\n"
        + "EmptyStudyDir.Dir.BadHashed.Processed=remove\n").getBytes());

    OpenStatements.record();
    String out = run(STUDY);
    assertEquals(0, OpenStatements.count());
    for (String type : new String[] { "DbEntry.Dcstudy]", "DbEntry.Dcobject]", "DbEntry.Dcreport]", "Refcount.STUDYDB /",
        "Refcount.STUDYDIR /", "Refcount.OBJECTFILE /", "Refcount.Hashed.OBJECTFILE /", "Dir.Cache /", "Dir.Hashed.Cache /",
        "Dir.BadHashed.Cache /", "Dir.Processed /", "Dir.Hashed.Processed /", "Dir.BadHashed.Processed /",
        "Attachments.Exist]", "LinkToHashed /" }) {
      // Each of the fifteen finding types must be reported once, as recovered or not.
      assertTrue(type + " in " + out, out.contains("Recovered: Study Directory is Empty but data exists for " + STUDY + " [" + type)
          || out.contains("Not recovered: Study Directory is Empty but data exists for " + STUDY + " [" + type));
    }
    // Four recoveries are expected: the deleted cache, attachment and link show in the assertions
    // below, while the folder set to remove still exists.
    assertEquals(4, out.split("\nRecovered: ").length - 1);
    assertFalse(cache.exists());
    assertFalse(attachment.exists());
    assertFalse(Files.isSymbolicLink(link.toPath()));
    assertTrue(processed.exists());
    assertTrue(badProcessed.exists());
  }

  @Test
  public void aPlainFolderIsNoLinkAndFindingsSortByStudyTypeAndFile() throws Exception {
    dir("DICOM_DATA", "other");
    ErrorList errors = new ErrorList();
    // A plain folder in DICOM_DATA gives true, with no finding.
    assertTrue(StudyDirEmptyError.check(new StringWriter(), "other", errors));
    dir("REFCOUNT_VAR", "STUDYDB/2/b");
    dir("REFCOUNT_VAR", "STUDYDIR/2.b");
    dir("REFCOUNT_VAR", "STUDYDB/2.b");
    dir("REFCOUNT_VAR", "STUDYDB/1.a");
    // Leftovers give false and add their findings to errors; "STUDYDB/2/b" is the hashed form of
    // 2.b.
    assertFalse(StudyDirEmptyError.check(new StringWriter(), "2.b", errors));
    assertFalse(StudyDirEmptyError.check(new StringWriter(), "1.a", errors));
    Collections.sort(errors);
    // The regex strips the message prefix and each " / path]" tail, so 2.b's two STUDYDB findings
    // differ only in the removed path; sorting goes by study, then type.
    assertEquals("[1.a [Refcount.STUDYDB, 2.b [Refcount.STUDYDB, 2.b [Refcount.STUDYDB, 2.b [Refcount.STUDYDIR]",
        errors.toString().replaceAll("Study Directory is Empty but data exists for | / [^\\]]*\\]", ""));
  }
}
