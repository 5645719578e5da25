/*
 * Collects form parameters and writes them as a multipart/form-data body, one part a parameter in
 * the order added, closed by a final boundary line. The Content-Type header and the body share
 * m_boundary, so both must come from the same instance.
 */
package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The body of a multipart/form-data request: plain fields and files.
 */
public class MultipartRequest {

  /**
   * Four dashes and a random UUID make the boundary text that opens each part and ends the body.
   */
  private final String m_boundary = "----" + UUID.randomUUID();
  private final List<String[]> m_params = new ArrayList<String[]>();

  /** Adds a parameter; a name can repeat. kind 1 sends the file at the path value, 0 the value. */
  public void addParam(String name, String value, int kind) {
    m_params.add(new String[] { name, value, String.valueOf(kind) });
  }

  public String getContentType() {
    return "multipart/form-data; boundary=" + m_boundary;
  }

  public void writeTo(OutputStream out) throws IOException {
    for (String[] param : m_params) {
      // kind is kept as its decimal text, so only kind 1 reads a file; any other kind sends the
      // value as text.
      boolean file = param[2].equals("1");
      out.write(("--" + m_boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0] + "\""
          + (file ? "; filename=\"" + new File(param[1]).getName() + "\"\r\nContent-Type: application/octet-stream" : "")
          + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
      // A file part reads the whole file into memory; a missing file throws IOException out of
      // writeTo after the earlier parts were written.
      out.write(file ? Files.readAllBytes(new File(param[1]).toPath()) : param[1].getBytes(StandardCharsets.UTF_8));
      out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
    out.write(("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
  }
}
