package mellevex.dotcom;

import mellevex.util.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Requests to the servers of the network.
 */
public class Dotcom {

  /**
   * POSTs the multipart body to the path on the server, at its address in the dotcom configuration.
   * @param additionalHeaders more request headers, or null.
   * @param unused not read.
   * @return the text of the reply, or null when the server answers with an error.
   */
  public static String getMultipartHttpPage(String dotcomId, String path, MultipartRequest body, Properties additionalHeaders,
      Object unused) throws IOException {
    DotcomConfig config = DotcomConfig.getConfig();
    String address = config == null ? null : config.getServerAddress(dotcomId);
    // No configuration, or no ADDRESS entry for the server, throws rather than returning null.
    if (address == null) throw new IOException("no address of the server " + dotcomId);
    HttpURLConnection c = (HttpURLConnection) new URL(address + path).openConnection();
    c.setDoOutput(true);
    c.setConnectTimeout(5000);
    c.setRequestProperty("Content-Type", body.getContentType());
    if (additionalHeaders != null) {
      // Set after Content-Type, so a header of that name replaces the body's type.
      for (String name : additionalHeaders.stringPropertyNames()) c.setRequestProperty(name, additionalHeaders.getProperty(name));
    }
    try (OutputStream out = c.getOutputStream()) {
      body.writeTo(out);
    }
    // Any status outside 200 to 299 gives null, for example 404 / 100 = 4.
    if (c.getResponseCode() / 100 != 2) return null;
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) reply.write(buf, 0, n);
    }
    // The reply is decoded as UTF-8 whatever charset the server names.
    return new String(reply.toByteArray(), StandardCharsets.UTF_8);
  }
}
