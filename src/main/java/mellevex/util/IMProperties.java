package mellevex.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Properties read from and written to .rec/.cfg files: one KEY=value a line.
 */
public class IMProperties extends Properties {

  /**
   * Adds the keys of the file to these properties, overriding the ones already there.
   * A missing or unreadable file adds nothing.
   * @return <tt>true</tt> if the file was read.
   */
  public boolean recRead(String path) {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        int eq = line.indexOf('=');
        // A line needs a non-empty key before '='. Lines without '=' and lines starting with # are
        // skipped.
        if (eq > 0 && !line.startsWith("#")) {
          // Only the key is trimmed. Unlike Properties.load, the value keeps its leading spaces
          // and no escapes are read.
          setProperty(line.substring(0, eq).trim(), line.substring(eq + 1));
        }
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** Writes the properties to the file, one KEY=value a line. */
  public void recWrite(String path) throws IOException {
    // The file is overwritten, not merged.
    try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
      // Keys are written sorted, so the file's order stays the same from one write to the next.
      for (String key : new TreeSet<String>(stringPropertyNames())) {
        out.write(key + "=" + getProperty(key) + "\n");
      }
    }
  }
}
