/*
 * Tests IMEnv's configuration reading and its database connections. Config files are written under
 * ENV_CONF with set modification times, so the tests can check whether an edit is picked up, what
 * a deleted file reads as, and how a site file layers over a factory file. The connection test
 * checks that a closed connection is not handed out again.
 */
package mellevex.imsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class IMEnvTest {

  static File write(String name, String content, long time) throws Exception {
    File f = new File(IMEnv.ENV_CONF, name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), content.getBytes());
    // The modification time is set explicitly so that a rewrite is seen as newer, even if both
    // writes happen within the same second.
    f.setLastModified(time);
    return f;
  }

  @Test
  public void configIsReloadedAfterAnEditAndMissingReadsEmpty() throws Exception {
    File f = write("imenvtest.cfg", "KEY=one\n", 1000000000000L);
    assertEquals("one", IMEnv.getConfigProperty(f.getPath(), "KEY"));
    write("imenvtest.cfg", "KEY=two\n", 1000000002000L);
    assertEquals("two", IMEnv.getConfigProperty(f.getPath(), "KEY"));
    f.delete();
    // Once the file is gone the key reads as null. The three-argument form returns its default for
    // a file that never existed.
    assertNull(IMEnv.getConfigProperty(f.getPath(), "KEY"));
    assertEquals("dflt", IMEnv.getConfigProperty(f.getPath() + ".none", "KEY", "dflt"));
  }

  @Test
  public void mergedConfigLayersSiteOverFactory() throws Exception {
    File site = write("imenvtest-site.cfg", "A=site\n", 1000000000000L);
    File factory = write("imenvtest-factory.cfg", "A=factory\nB=factory\n", 1000000000000L);
    assertEquals("site", IMEnv.getMergedConfigProperties(site.getPath(), factory.getPath()).getProperty("A"));
    assertEquals("factory", IMEnv.getMergedConfigProperties(site.getPath(), factory.getPath()).getProperty("B"));
    write("imenvtest-factory.cfg", "A=factory\nB=factory2\n", 1000000004000L);
    assertEquals("factory2", IMEnv.getMergedConfigProperties(site.getPath(), factory.getPath()).getProperty("B"));
    site.delete();
    assertEquals("factory", IMEnv.getMergedConfigProperties(site.getPath(), factory.getPath()).getProperty("A"));
    // The site file comes back with the same old time it had before and is still read. A file that
    // reappears after deletion is picked up without needing a newer timestamp.
    write("imenvtest-site.cfg", "A=site2\n", 1000000000000L);
    assertEquals("site2", IMEnv.getMergedConfigProperties(site.getPath(), factory.getPath()).getProperty("A"));
    site.delete();
    factory.delete();
  }

  @Test
  public void closedConnectionIsReplaced() throws Exception {
    Connection c = IMEnv.getDB();
    c.close();
    // getDB is called as many times as there are connections, so the closed one is met wherever it
    // sits. Each result must be open, differ from the closed one and point at the imagemedical
    // database.
    for (int i = 0; i < IMEnv.getConnectionCount(); i++) {
      Connection d = IMEnv.getDB();
      assertFalse(d.isClosed());
      assertNotSame(c, d);
      try (ResultSet rs = d.createStatement().executeQuery("select database()")) {
        assertTrue(rs.next());
        assertEquals("imagemedical", rs.getString(1));
      }
    }
  }
}
