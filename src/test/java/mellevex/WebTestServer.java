/*
 * Runs the web application from src/main/webapp in an embedded Jetty, started on the first call of
 * base(), and sends HTTP requests to it for the tests. request returns the status code and body as
 * one string, or "REDIRECT" and the Location for a 3xx, so tests compare plain text. A session is
 * kept in a one-element array owned by the caller: its cookie is sent and replaced by each
 * Set-Cookie.
 */
package mellevex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

/** The web application in an embedded Jetty on a loopback port, started once for all tests. */
public class WebTestServer {

  /**
   * Null until the first base() call; base() is synchronized, so concurrent tests start one
   * server.
   */
  private static String base;

  public static synchronized String base() throws Exception {
    if (base == null) {
      Server server = new Server();
      // No port is set, so the connector takes a free port, read back after start.
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      server.addConnector(connector);
      // Puts annotation scanning before the jetty-web.xml step, so annotated servlets and
      // listeners of the web app are found.
      Configuration.ClassList.setServerDefault(server)
          .addBefore(JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
      server.setHandler(new WebAppContext("src/main/webapp", "/"));
      server.start();
      base = "http://127.0.0.1:" + connector.getLocalPort();
    }
    return base;
  }

  /** The page's text; a session cookie given in cookie[0] is sent and kept. */
  public static String request(String path, String post, String[] cookie) throws Exception {
    return request(path, post, cookie, null);
  }

  /** The same, sent with the Referer header when one is given. */
  public static String request(String path, String post, String[] cookie, String referer) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
    if (referer != null) c.setRequestProperty("Referer", referer);
    // Redirects are not followed, so a 3xx reaches the caller as REDIRECT text.
    c.setInstanceFollowRedirects(false);
    if (cookie != null && cookie[0] != null) c.setRequestProperty("Cookie", cookie[0]);
    if (post != null) {
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
        out.write(post.getBytes(StandardCharsets.UTF_8));
      }
    }
    // Reading a header sends the request; POST data must already be written.
    String setCookie = c.getHeaderField("Set-Cookie");
    // Only the part before the first ';' is kept: "JSESSIONID=ab; Path=/" gives "JSESSIONID=ab".
    if (cookie != null && setCookie != null) cookie[0] = setCookie.split(";")[0];
    // Integer division groups the codes: 302 / 100 is 3.
    if (c.getResponseCode() / 100 == 3) return "REDIRECT " + c.getHeaderField("Location");
    // getInputStream throws for 4xx and 5xx, so their body comes from the error stream.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
    return c.getResponseCode() + " " + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
