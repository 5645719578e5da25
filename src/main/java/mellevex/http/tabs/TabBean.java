package mellevex.http.tabs;

import mellevex.imsession.IMSession;

import java.io.IOException;

/**
 * The tab bar of a session, kept in its sessionStuff under "tabbean".
 */
public class TabBean {

  /**
   * Writes the tab bar.
   * @param bgColor the background colour of the bar.
   * @param full whether the bar spans the whole page.
   */
  public void writeHeader(IMSession session, String bgColor, boolean full) throws IOException {
    // Only a full bar gets width 100%; otherwise the table is as wide as its content.
    session.out.println("<TABLE bgcolor=\"" + bgColor + "\"" + (full ? " width=\"100%\"" : "") + "><TR><TD></TD></TR></TABLE>");
  }
}
