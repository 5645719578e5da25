package mellevex.actions;

import static mellevex.WebTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.OpenStatements;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DcActionTest {

  /**
   * The filters folder of user actest; its parent is the user's folder.
   */
  static final File FILTERS = new File(IMEnvBase.getEnv("USERS_DATA"), "actest/filters");
  /**
   * One-element holder that request fills with the session cookie of the login, sent by every
   * later save.
   */
  static final String[] COOKIE = { null };

  @BeforeClass
  public static void setUp() throws Exception {
    FILTERS.mkdirs();
    // "../" goes from the filters folder to the user's folder, so the record holds the password
    // the login then posts.
    write("../user.rec", "PASSWD=pw\n");
    request("/main/login.jsp", "reg_user=actest&reg_passwd=pw", COOKIE);
    sql("insert into Dcstudy (STYIUID, PATNAME) values ('6.1', 'Ames'), ('6.2', 'Bell')");
    sql("insert into Dcobject (SOPIUID, STYIUID, SERIUID) values ('6.1.1', '6.1', '6.1.5')");
  }

  @AfterClass
  public static void tearDown() throws Exception {
    // Deleting the parent removes user.rec as well as every list file.
    Helper.removeDirectoryRecursively(FILTERS.getParent());
    sql("delete from Dcstudy where STYIUID like '6.%'");
    sql("delete from Dcobject where STYIUID like '6.%'");
  }

  static void sql(String sql) throws Exception {
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate(sql);
    }
  }

  static void write(String name, String content) throws Exception {
    Files.write(new File(FILTERS, name).toPath(), content.getBytes());
  }

  static String read(String name) throws Exception {
    return String.join(",", Files.readAllLines(new File(FILTERS, name).toPath()));
  }

  /** What one check printed for the lists of the test user, separated by '|'. */
  static String check(String... lists) throws Exception {
    String out = request("/lists/checkactions.jsp", null, null);
    StringBuilder sb = new StringBuilder();
    for (String list : lists) {
      // The section starts after "actest/<list></H3>" and one more character: 13 is the 7 of
      // "actest/", the 5 of "</H3>" and 1; for "l1" that is 15 past the heading's index.
      String section = out.substring(out.indexOf("actest/" + list + "</H3>") + list.length() + 13);
      // A section ends at the next <H3> heading, or at </BODY> for the last; (?s) lets the match
      // cross lines.
      sb.append(sb.length() > 0 ? "|" : "").append(section.substring(0, section.matches("(?s).*?<H3>.*") ? section.indexOf("<H3>") : section.indexOf("</BODY>")));
    }
    return sb.toString();
  }

  static String save(String list, String form) throws Exception {
    // Each save posts the schedule "immediately"; form adds the other fields, and without cEnabled
    // the action is switched off.
    return request("/lists/action.jsp", "cList=" + list + "&cOper=save&cSchedule=immediately&" + form, COOKIE);
  }

  @Test
  public void enabledActionRunsOnNewStudiesAtTheCheck() throws Exception {
    // l1 is saved without cApplyToCurrent, so its .ntf records 6.1 and 6.2 as seen; l2 with
    // cApplyToCurrent gets an empty one.
    write("l1.rec", "STUI=6.*\n");
    write("l2.rec", "STUI=6.*\nexpanded=true\n");
    assertTrue(save("l1", "cEnabled=on").contains("Saved: enabled"));
    save("l2", "cEnabled=on&cApplyToCurrent=true");
    assertEquals("6.1,6.2", read("l1.127.0.0.1.ntf"));
    assertEquals("", read("l2.127.0.0.1.ntf"));
    sql("insert into Dcstudy (STYIUID, PATNAME) values ('6.3', 'Cole')");
    OpenStatements.record();
    // l1 notifies only the new 6.3; l2 notifies all studies, and with expanded=true also the
    // series UID 6.1.5.
    assertEquals("reading actual list from: actest<BR>\nCall Notify for studies: [6.3]<BR>\ncalled<BR>\n|"
        + "reading actual list from: actest<BR>\nCall Notify for studies: [6.1, 6.1.5, 6.2, 6.3]<BR>\ncalled<BR>\n", check("l1", "l2"));
    // OpenStatements.record() before the check and count() after it: the test expects zero.
    assertEquals(0, OpenStatements.count());
    assertEquals("6.1,6.2,6.3", read("l1.127.0.0.1.ntf"));
    assertTrue(new String(Files.readAllBytes(new File(IMEnvBase.getEnv("LOG_DIR"), "local0.log").toPath()))
        .contains("running Notify for actest's \"l1\" list with new study: 6.3"));
    // The second check finds no study newer than the stored 6.1, 6.2, 6.3.
    assertEquals("reading actual list from: actest<BR>\n", check("l1"));
    new File(FILTERS, "l2.rec").delete();
    // A list whose record is gone makes the check delete its action and the .ntf file.
    assertEquals("No list for this action, deleting\n", check("l2"));
    assertFalse(new File(FILTERS, "l2.127.0.0.1.ntf").exists());
    save("l1", "");
    assertFalse(new File(FILTERS, "l1.127.0.0.1.ntf").exists());
  }

  @Test
  public void dailyScheduleRunsOnceInItsHourAndNeverWithoutOne() throws Exception {
    write("d1.rec", "STUI=6.*\n");
    write("d2.rec", "STUI=6.*\n");
    // "yyyy-MM-dd HH:mm:ss" has the hour at characters 11 to 12; parseInt turns "07" into 7.
    String hour = Helper.getTimeDate().substring(11, 13);
    request("/lists/action.jsp", "cList=d1&cOper=save&cEnabled=on&cSchedule=daily&cSchedTime=" + Integer.parseInt(hour), COOKIE);
    request("/lists/action.jsp", "cList=d2&cOper=save&cEnabled=on&cSchedule=daily&cSchedTime=x", COOKIE);
    assertEquals("SCHEDULE=daily,SCHTIME=x", read("d2.127.0.0.1.ntf.cfg"));
    // The limit -1 keeps a trailing empty string, so d2's empty output stays as checked[1].
    String[] checked = check("d1", "d2").split("\\|", -1);
    assertTrue(checked[0].contains(" -- check now<BR>\nreading actual list from: actest"));
    assertEquals("", checked[1]);
    assertTrue(check("d1").endsWith(" -- has run already</BR>\n"));
    // save posts "immediately", which drops SCHTIME from d2's settings.
    save("d2", "cEnabled=on&cSchedTime=7");
    assertEquals("SCHEDULE=immediately", read("d2.127.0.0.1.ntf.cfg"));
  }

  @Test
  public void filterChangeKeepsNewStudiesAndRenameDeleteMoveTheFiles() throws Exception {
    write("f1.rec", "STUI=6.*\n");
    save("f1", "cEnabled=on");
    sql("insert into Dcstudy (STYIUID, PATNAME) values ('6.4', 'Dunn')");
    // cFilters is URL-encoded "STUI=6.*", newline, "PNAM=A*".
    request("/lists/action.jsp", "cList=f1&cOper=filters&cFilters=STUI%3D6.*%0APNAM%3DA*", COOKIE);
    // Changing the filters keeps the unseen 6.4 in .ntf.add; the next check notifies it and
    // deletes that file.
    assertEquals("6.4", read("f1.127.0.0.1.ntf.add"));
    assertTrue(request("/lists/checkactions.jsp", null, null).contains("Call Notify for studies: [6.4]"));
    assertFalse(new File(FILTERS, "f1.127.0.0.1.ntf.add").exists());
    String renamed = request("/lists/action.jsp", "cList=f1&cOper=rename&cNewName=f", COOKIE);
    assertTrue(renamed, renamed.contains("settings moved to " + FILTERS + "/f.127.0.0.1.ntf.cfg"));
    String[] names = FILTERS.list((dir, name) -> name.startsWith("f"));
    Arrays.sort(names);
    assertEquals("[f.127.0.0.1.ntf, f.127.0.0.1.ntf.cfg, f.rec]", Arrays.toString(names));
    request("/lists/action.jsp", "cList=f&cOper=delete", COOKIE);
    assertEquals(0, FILTERS.list((dir, name) -> name.startsWith("f")).length);
    sql("delete from Dcstudy where STYIUID='6.4'");
  }

  @Test
  public void newStudiesAreThoseNotStoredAndRunsFollowTheInitStatus() throws Exception {
    StudyList stored = new StudyList(true), current = new StudyList(true);
    for (String uid : new String[] { "1", "2", "3" }) stored.add(uid);
    for (String uid : new String[] { "2", "4" }) current.add(uid);
    // Keeps in stored only UIDs also current, and in current only those not stored: {1,2,3} and
    // {2,4} give [2] and [4].
    StudyList.prepareForProcess(stored, current);
    assertEquals("[2] [4]", stored + " " + current);
    stored.mergeTo(current);
    // Merging twice still gives [2, 4], without duplicates.
    stored.mergeTo(current);
    assertEquals("[2, 4]", stored.toString());
    InitStatus[] status = { new InitStatus(true, true) };
    // initRun throws while status[0] is null, so a run can fail.
    DcAction action = new NotifyAction() {
      public InitStatus initRun() throws Exception {
        if (status[0] == null) throw new Exception("no device");
        return status[0];
      }
    };
    assertEquals("[2, 4] []", action.runActions(null, stored) + " " + stored);
    stored.add("5");
    status[0] = null;
    // When initRun throws, nothing runs and 5 stays pending; the next run with InitStatus.OK
    // handles it.
    assertEquals("[] [5]", action.runActions(null, stored) + " " + stored);
    status[0] = InitStatus.OK;
    assertEquals("[5] []", action.runActions(null, stored) + " " + stored);
  }
}
