/*
 * Tests the worklist page and WorklistToolbox against five studies, 7.1 to 7.5, and their objects.
 * The study and the object flagged 'yes' in the _D column never show up. Each call to list
 * rewrites the user's filter t.rec, limited to the 7.x studies, fetches the page and keeps the
 * cell texts of the wanted fields plus warning and navigation texts. The tests cover access files
 * of the user and the group, compound filters, incremental paging, and a session built without the
 * web server. tearDown removes the user, the group and the rows.
 */
package mellevex.imtables;

import static mellevex.WebTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imsession.OpenStatements;
import mellevex.jsputil.WorklistToolbox;
import mellevex.util.Helper;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WorklistResultTest {

  static final File USER = new File(IMEnvBase.getEnv("USERS_DATA"), "wltest");
  /**
   * The group folder name starts with #, and user.rec links the user to it through GROUP=wlgroup.
   */
  static final File GROUP = new File(IMEnvBase.getEnv("USERS_DATA"), "#wlgroup");
  static final String[] COOKIE = { null };

  @BeforeClass
  public static void setUp() throws Exception {
    new File(USER, "filters").mkdirs();
    new File(GROUP, "filters").mkdirs();
    write(USER, "user.rec", "PASSWD=pw\nGROUP=wlgroup\n");
    try (Statement st = IMEnv.getDB().createStatement()) {
      // Study 7.5 and object 7.1.3 are flagged deleted and the tests expect neither. So 7.1 counts
      // two objects, and no list shows Abbot.
      st.executeUpdate("insert into Dcstudy (STYIUID, PATNAME, STYDATE, PRIORITY, STATUS, Dcstudy_D) values"
          + " ('7.1', 'Adams', '20240101', 0, 10, 'no'), ('7.2', 'Brown', '20240105', 10, 50, 'no'),"
          + " ('7.3', 'Clark', '20240103', 0, 10, 'no'), ('7.4', 'Adler', '20240102', 10, 150, 'no'),"
          + " ('7.5', 'Abbot', '20240104', 0, 10, 'yes')");
      st.executeUpdate("insert into Dcobject (SOPIUID, STYIUID, SERIUID, MODALITY, Dcobject_D) values"
          + " ('7.1.1', '7.1', '7.1.9', 'CT', 'no'), ('7.1.2', '7.1', '7.1.8', 'MR', 'no'), ('7.1.3', '7.1', '7.1.7', 'US', 'yes'),"
          + " ('7.2.1', '7.2', '7.2.9', 'CT', 'no'), ('7.3.1', '7.3', '7.3.9', 'MR', 'no')");
    }
    request("/main/login.jsp", "reg_user=wltest&reg_passwd=pw", COOKIE);
  }

  @AfterClass
  public static void tearDown() throws Exception {
    Helper.removeDirectoryRecursively(USER.getPath());
    Helper.removeDirectoryRecursively(GROUP.getPath());
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate("delete from Dcstudy where STYIUID like '7.%'");
      st.executeUpdate("delete from Dcobject where STYIUID like '7.%'");
    }
  }

  static void write(File dir, String name, String content) throws Exception {
    Files.write(new File(dir, name).toPath(), content.getBytes());
  }

  /** The list page's values of the field (rows separated by '|') and its warnings, links and errors. */
  static String list(String rec, String query, String colid) throws Exception {
    // STUI=7.* is appended to every filter so that only the rows inserted here take part.
    write(new File(USER, "filters"), "t.rec", rec + "STUI=7.*\n");
    String page = request("/lists/worklist.jsp?cList=t" + query, null, COOKIE);
    StringBuilder sb = new StringBuilder();
    // colid is used as a regex alternation, so several fields can be read at once. Their texts are
    // added bare, while the other classes get their class name as a prefix.
    Matcher m = Pattern.compile("class=\"(" + colid + "|warning|more|previous|next)\"[^>]*>([^<]*)").matcher(page);
    while (m.find()) sb.append(m.group(1).matches(colid) ? "" : m.group(1) + ":").append(m.group(2)).append('|');
    // When nothing matches, the whole page is returned, so it shows up in the failed assertion's
    // message.
    return sb.length() == 0 ? page : sb.toString();
  }

  @Test
  public void listShowsFilteredSortedRowsWithChildValues() throws Exception {
    OpenStatements.record();
    // Child values come from the study's objects: Adams has CT and MR (the deleted US object is
    // left out), Adler has none, Brown CT and Clark MR.
    assertEquals("CT, MR||CT|MR|", list("fields=PNAM,MODA\nsort=a_PNAM\n", "", "MODA"));
    assertEquals(0, OpenStatements.count());
    assertEquals("Adams|Adler|", list("fields=PNAM\nPNAM=Ad*\n", "", "PNAM"));
    // STAT=*50 matches statuses 50 and 150. Together with *r* this keeps Brown and Adler, in
    // descending name order.
    assertEquals("Brown|Adler|", list("fields=PNAM\nPNAM=*r*\nSTAT=*50\n", "&cSort=d_PNAM", "PNAM"));
    assertEquals("Clark|", list("fields=PNAM\nMODA=MR\nPNAM=C*\n", "", "PNAM"));
  }

  @Test
  public void priorityFirstAndWarnings() throws Exception {
    // Brown leads and the others follow by name. The unknown sort field and the unknown filter
    // field are each dropped with a warning rather than failing the list.
    assertEquals("Brown|Adams|Adler|Clark|warning:The sort on the unknown field ZZZZ is left out.|"
        + "warning:The filter on the unknown field QQQQ is left out.|",
        list("fields=PNAM\npriorityfirst=true\nQQQQ=1\n", "&cSort=a_PNAM,d_ZZZZ", "PNAM"));
    // Brown still leads when sorting by date, and the rest follow in descending study date:
    // 20240103, 20240102, 20240101.
    assertEquals("Brown|Clark|Adler|Adams|", list("fields=PNAM\npriorityfirst=true\n", "&cSort=d_SDAT", "PNAM"));
  }

  @Test
  public void globalRestrictionOfUserThenGroup() throws Exception {
    write(new File(GROUP, "filters"), ".access.rec", "MODA=CT\n");
    // The group's access file restricts the list to CT objects. Once the user has an access file
    // of their own, it replaces the group's, so MR applies instead.
    assertEquals("Adams|Brown|", list("fields=PNAM\n", "&cSort=a_PNAM", "PNAM"));
    write(new File(USER, "filters"), ".access.rec", "MODA=MR\n");
    assertEquals("Adams|Clark|", list("fields=PNAM\n", "&cSort=a_PNAM", "PNAM"));
    write(new File(USER, "filters"), ".access.rec", "XQXQ=1\n");
    // A restriction on a field the list cannot show hides every row instead of being ignored.
    assertEquals("warning:The global restriction filters on the field XQXQ, which this list cannot show: no rows are shown.|",
        list("fields=PNAM\n", "", "PNAM"));
    // The access files are removed so that later tests see no restriction.
    new File(USER, "filters/.access.rec").delete();
    new File(GROUP, "filters/.access.rec").delete();
  }

  @Test
  public void compoundListIsTheUnionOfItsParts() throws Exception {
    write(new File(USER, "filters"), "c1.rec", "PNAM=Cl*\n");
    write(new File(USER, "filters"), "c2.rec", "MODA=CT\nSDAT=20240105\n");
    // c1 yields Clark and c2 yields Brown (CT on 20240105). The compound list shows both, each
    // still limited by the STUI line in t.rec.
    assertEquals("Brown|Clark|", list("fields=PNAM\ncompound=c1,c2\n", "&cSort=a_PNAM", "PNAM"));
  }

  @Test
  public void incrementalContinuesAfterTheLastRow() throws Exception {
    String first = list("fields=PNAM\npriorityfirst=true\n", "&cSort=a_PNAM&cMax=2", "PNAM");
    // The text of the more element varies, so it is cut off before comparing.
    assertEquals("Brown|Adams|more:|", first.replaceAll("more:[^|]*", "more:"));
    // A second page request provides the More link's href. Its query is passed back to list to
    // fetch the next two rows.
    Matcher m = Pattern.compile("href=\"worklist.jsp\\?cList=t([^\"]*)\">More").matcher(
        request("/lists/worklist.jsp?cList=t&cSort=a_PNAM&cMax=2", null, COOKIE));
    assertTrue(m.find());
    assertEquals("Adler|Clark|more:|",
        list("fields=PNAM\npriorityfirst=true\n", m.group(1).replace("&amp;", "&"), "PNAM").replaceAll("more:[^|]*", "more:"));
  }

  @Test
  public void recordWithNeighboursAndCalculatedField() throws Exception {
    // Row 7.1 is shown expanded with its object count and series. Its neighbours follow the
    // priority-first name order: Brown, Adams, Adler, Clark.
    assertEquals("Adams|2|7.1.8, 7.1.9|previous:Previous: 7.2|next:Next: 7.4|",
        list("fields=PNAM,NOBJ\npriorityfirst=true\nexpanded=true\n", "&cSort=a_PNAM&cRow=7.1", "PNAM|NOBJ|series"));
    assertEquals("Brown|1|Clark|1|", list("fields=PNAM,NOBJ\nNOBJ=1\n", "&cSort=d_NOBJ,a_PNAM", "PNAM|NOBJ"));
    // Sorting on the calculated count puts Adams (2) first, then Brown and Clark (1) by name, and
    // Adler (0) last.
    assertEquals("Adams|Brown|Clark|Adler|", list("fields=PNAM\n", "&cSort=d_NOBJ,a_PNAM", "PNAM"));
  }

  static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
  }

  @Test
  public void incrementalListWithoutSortReadsItsRows() throws Exception {
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("regID", "wltest");
    // The session proxy keeps attributes in a map, with regID set to the test user. Every other
    // method returns null.
    HttpSession http = proxy(HttpSession.class, (p, m, a) -> m.getName().equals("getAttribute") ? attributes.get(a[0])
        : m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
    // The request proxy answers only getSession, so IMSession is built without going through the
    // web server.
    IMSession session = new IMSession(proxy(HttpServletRequest.class, (p, m, a) -> m.getName().equals("getSession") ? http : null), null);
    write(new File(USER, "filters"), "t.rec", "fields=PNAM\nPNAM=C*\n");
    WorklistTableParams params = WorklistToolbox.getListParams("wltest", "t");
    // The list is incremental with no sort given. It still reads its rows, the first being Clark
    // for PNAM=C*.
    params.setIncremental(new IncrementalContext());
    WorklistResult res = WorklistToolbox.getListContent(session, params);
    assertTrue(res.next());
    assertEquals("Clark", res.getValues("PNAM")[0]);
    res.close();
  }
}
