/*
 * Checks the report panel page and the static word counter. The panel test writes a user record,
 * the GUI configuration and reportPanel.cfg, then requests the page and looks for the JavaScript
 * settings, author name and word count it renders. tearDown deletes those files so that later
 * classes see the default configuration.
 */
package mellevex.jsputil;

import static mellevex.WebTestServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

public class ReportFunctionsTest {

  static final File USER = new File(IMEnvBase.getEnv("USERS_DATA"), "reporttest");

  @AfterClass
  public static void tearDown() throws Exception {
    new File(IMEnv.GUI_CONF).delete();
    new File(IMEnv.ENV_CONF, "reportPanel.cfg").delete();
    Helper.removeDirectoryRecursively(USER.getPath());
  }

  @Test
  public void panelShowsSettingsAuthorAndWordCount() throws Exception {
    new File(IMEnv.ENV_CONF).mkdirs();
    USER.mkdirs();
    Files.write(new File(USER, "user.rec").toPath(), "NAME=Dr. Report\n".getBytes());
    // fieldMarkerEnd is left empty, and the page then emits no markerEnd line at all, while the
    // begin marker appears Unicode-escaped.
    Files.write(new File(IMEnv.GUI_CONF).toPath(), "fieldMarkerBegin=<<\nfieldMarkerEnd=\n".getBytes());
    Files.write(new File(IMEnv.ENV_CONF, "reportPanel.cfg").toPath(),
        "useSmartStylePreservation=true\ndontUseHTML5SelectionMode_dragon=true\n".getBytes());
    // The text decodes to "Two x-rays, don't move", which counts as 4 words because the hyphen and
    // the apostrophe keep their parts together.
    String page = request("/cases/reportPanel.jsp?cAuthor=reporttest&cText=Two+x-rays,+don't+move", null, null);
    assertTrue(page, page.contains("markerBegin = \"\\u003c\\u003c\";"));
    assertTrue(page, !page.contains("markerEnd"));
    assertTrue(page, page.contains("dontUseClipboardForReplaceSelection = false;"));
    assertTrue(page, page.contains("dontUseHTML5SelectionMode = false;"));
    assertTrue(page, page.contains("useSmartStylePreservation = true;"));
    assertTrue(page, page.contains("Author: Dr. Report"));
    assertTrue(page, page.contains("Words: 4"));
    page = request("/cases/reportPanel.jsp?speechEngine=dragon", null, null);
    assertTrue(page, page.contains("dontUseHTML5SelectionMode = true;"));
    assertTrue(page, page.contains("useSmartStylePreservation = true;"));
  }

  @Test
  public void wordCounting() {
    // Null and punctuation-only input give 0, "a-b, c" gives 2, and accented letters count as word
    // characters, so "été x'y z" gives 3.
    assertEquals(0, ReportFunctions.wordCounter(null));
    assertEquals(0, ReportFunctions.wordCounter(" ,. "));
    assertEquals(2, ReportFunctions.wordCounter("a-b, c"));
    assertEquals(3, ReportFunctions.wordCounter("été x'y z"));
  }
}
