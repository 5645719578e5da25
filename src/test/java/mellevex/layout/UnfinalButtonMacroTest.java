/*
 * Tests when the addendum page offers the unfinal button. setUp creates an admin (rights A) and a
 * regular user (rights R), signs each on into its own cookie holder, and inserts one APPROVED and
 * one CREATED addendum row. button() reduces each page to one short string that the tests compare.
 */
package mellevex.layout;

import static mellevex.WebTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UnfinalButtonMacroTest {

  /**
   * One-element cookie holders, filled by the sign-ons in setUp and sent with every request that
   * follows.
   */
  static final String[] ADMIN = { null }, USER = { null };

  @BeforeClass
  public static void setUp() throws Exception {
    for (String[] u : new String[][] { { "unfadmin", "A", null }, { "unfuser", "R", null } }) {
      File dir = new File(IMEnvBase.getEnv("USERS_DATA"), u[0]);
      dir.mkdirs();
      Files.write(new File(dir, "user.rec").toPath(), ("PASSWD=pw\nRIGHTS=" + u[1] + "\n").getBytes());
    }
    request("/main/login.jsp", "reg_user=unfadmin&reg_passwd=pw", ADMIN);
    request("/main/login.jsp", "reg_user=unfuser&reg_passwd=pw", USER);
    try (Statement st = IMEnv.getDB().createStatement()) {
      st.executeUpdate("insert into addendum values ('8.1+2', 'APPROVED'), ('8.2', 'CREATED')");
    }
  }

  @AfterClass
  public static void tearDown() throws Exception {
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("USERS_DATA") + "/unfadmin");
    Helper.removeDirectoryRecursively(IMEnvBase.getEnv("USERS_DATA") + "/unfuser");
    try (Statement st = IMEnv.getDB().createStatement()) {
      // Matches the rows that setUp inserted by their shared 8. prefix.
      st.executeUpdate("delete from addendum where sopiuid like '8.%'");
    }
  }

  /** The button's container and link on the addendum page, or the page's error. */
  static String button(String query, String[] cookie) throws Exception {
    String page = request("/cases/addendum.jsp?" + query, null, cookie);
    // The first replacement keeps the first display style and the next link or closing DIV, e.g.
    // "display:none </DIV>". When the page has no display style, that replacement leaves the page
    // whole, and the second one pulls out the text of the error element.
    return page.replaceAll("(?s).*(display:\\w+).*?(<A HREF=\"[^\"]*\"|</DIV>).*", "$1 $2")
        .replaceAll("(?s).*class=\"error\">([^<]*).*", "$1");
  }

  @Test
  public void approvedAddendumShowsUnfinalToAdminsWhenViewing() throws Exception {
    // The id 8.1+2 is sent as 8.1%2B2 so the plus survives query decoding, and the link repeats it
    // encoded.
    assertEquals("display:block <A HREF=\"/cases/unfinal.jsp?cSOPIUID=8.1%2B2\"", button("cSOPIUID=8.1%2B2", ADMIN));
    // Only the APPROVED row, viewed by an admin outside EDITING mode, shows the button; the
    // CREATED row, the R user and editing all hide it.
    assertEquals("display:none </DIV>", button("cSOPIUID=8.2", ADMIN));
    assertEquals("display:none </DIV>", button("cSOPIUID=8.1%2B2", USER));
    assertEquals("display:none </DIV>", button("cSOPIUID=8.1%2B2&cMode=EDITING", ADMIN));
    // An external part yields an error instead of a button.
    assertEquals("Unfinal button may not be added to externals!", button("cSOPIUID=8.1%2B2&cPart=external", ADMIN));
  }

  @Test
  public void linkNamesTheReferringHost() throws Exception {
    // The fourth argument is sent as the referer; the link carries only its scheme, host and port,
    // URL-encoded as RefererHost, without the path.
    String page = request("/cases/addendum.jsp?cSOPIUID=8.1%2B2", null, ADMIN, "https://ris.example:8443/cases/list.jsp");
    assertTrue(page, page.contains("cSOPIUID=8.1%2B2&RefererHost=https%3A%2F%2Fris.example%3A8443\""));
  }
}
