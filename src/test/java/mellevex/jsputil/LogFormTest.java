/*
 * Exercises the sign-on page through the test web server. A per-class fixture writes a user record
 * with a password and rights. The tests then post the login form with good, wrong and missing
 * credentials and check the rendered fields, the redirect, the help text and the disabled flag. A
 * one-element cookie array passed to every request lets a session carry over between calls.
 */
package mellevex.jsputil;

import static mellevex.WebTestServer.request;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LogFormTest {

  static final File USER = new File(IMEnvBase.getEnv("USERS_DATA"), "logformtest");
  static final File HELP = new File(IMEnvBase.getEnv("MAIN_DATA"), "loginhelp.txt");
  static final File FLAG = new File(IMEnvBase.getEnv("LOGIN_DISABLED_FLAG"));

  @BeforeClass
  public static void setUp() throws Exception {
    USER.mkdirs();
    HELP.getParentFile().mkdirs();
    // The PASSWD value here is what the tests submit as reg_passwd; a user without a record, such
    // as nobody, cannot sign on.
    Files.write(new File(USER, "user.rec").toPath(), "PASSWD=s3cret\nNAME=Log Form\nRIGHTS=A\n".getBytes());
  }

  @AfterClass
  public static void tearDown() throws Exception {
    Helper.removeDirectoryRecursively(USER.getPath());
    HELP.delete();
    // The flag is removed here as well as in the test, so a failed assertion in between does not
    // leave sign-on disabled afterwards.
    FLAG.delete();
  }

  @Test
  public void signOnGoesToDestination() throws Exception {
    // A one-element array lets request store the session cookie for the later calls to reuse.
    String[] cookie = {null};
    String form = request("/main/login.jsp?reg_dest=/cases/reportPanel.jsp&reg_user=logformtest", null, cookie);
    assertTrue(form, form.contains("NAME=\"reg_dest\" VALUE=\"/cases/reportPanel.jsp\""));
    assertTrue(form, form.contains("name=\"reg_user\" value=\"logformtest\""));
    // A correct post answers with a redirect to reg_dest on the loopback host, at whatever port
    // the server bound.
    assertTrue(request("/main/login.jsp", "reg_user=logformtest&reg_passwd=s3cret&reg_dest=/cases/reportPanel.jsp", cookie)
        .matches("REDIRECT http://127.0.0.1:\\d+/cases/reportPanel.jsp"));
    // Even with the cookie from the successful sign-on, a plain request still renders the password
    // field.
    assertTrue(request("/main/login.jsp", null, cookie).contains("name=\"reg_passwd\""));
  }

  @Test
  public void wrongOrEmptyPasswordShowsTheFormAgain() throws Exception {
    assertTrue(request("/main/login.jsp", "reg_user=logformtest&reg_passwd=wrong", null).contains("name=\"reg_passwd\""));
    assertTrue(request("/main/login.jsp", "reg_user=logformtest&reg_passwd=", null).contains("name=\"reg_passwd\""));
    assertTrue(request("/main/login.jsp", "reg_user=nobody&reg_passwd=s3cret", null).contains("name=\"reg_passwd\""));
  }

  @Test
  public void helpTextAndDisabledFlag() throws Exception {
    Files.write(HELP.toPath(), "Ask Anna for an account".getBytes());
    assertTrue(request("/main/login.jsp", null, null).contains("Ask Anna for an account"));
    FLAG.createNewFile();
    String page = request("/main/login.jsp", "reg_user=logformtest&reg_passwd=s3cret&reg_dest=/x", null);
    assertTrue(page, page.contains("Sign-on is disabled"));
    // With the flag present, the message replaces the form, so no password field appears even for
    // correct credentials.
    assertFalse(page.contains("reg_passwd"));
    FLAG.delete();
  }
}
