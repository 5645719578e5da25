package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * The tables of the pages.
 */
public class Table {

  /** Writes the script that every page shares: a timed-out login reloads the page. */
  public static void printCommonScript(IMSession s) throws IOException {
    s.out.println("<SCRIPT language=\"Javascript\">");
    s.out.println("  function onLoginTimeout() { location.reload(); }");
    s.out.println("</SCRIPT>");
  }
}
