package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers shared by the pages and toolboxes.
 */
public class Helper {

  /** The stack trace of a throwable as text. */
  public static String throwable2String(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /** Writes a debug line to the server's error output. */
  public static void DEBUG(String msg) {
    System.err.println(msg);
  }

  public static void DEBUG(String context, String msg) {
    DEBUG(context + ": " + msg);
  }

  /** Writes an error line to the server's error output. */
  public static void ERRORLOG(String msg) {
    System.err.println("ERROR " + msg);
  }

  public static void ERRORLOG(String context, String msg) {
    ERRORLOG(context + ": " + msg);
  }

  /** The text of an object: a throwable's stack trace, otherwise String.valueOf. */
  public static String toString(Object o) {
    // A null object gives "null".
    return o instanceof Throwable ? throwable2String((Throwable) o) : String.valueOf(o);
  }

  /** s with every from replaced by to. */
  public static String replace(String s, String from, String to) {
    return s.replace(from, to);
  }

  /** s escaped for use inside '...' in SQL. */
  public static String sqlEncode(String s) {
    // For example, O'Brien gives O''Brien, and each backslash is doubled.
    return s.replace("\\", "\\\\").replace("'", "''");
  }

  /** Encodes the HTML special characters of s. */
  public static String htmlEncode(String s) {
    // A null string gives an empty string rather than "null", so absent values print as nothing.
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (char c : s.toCharArray()) {
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        // The single quote is encoded too, so the result fits in attribute values quoted with
        // either ' or ".
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** The user's record, $USERS_DATA/&lt;user&gt;/user.rec (empty when there is none). */
  public static IMProperties getUserRecord(String userId) {
    IMProperties rec = new IMProperties();
    // A missing record file leaves the properties empty.
    rec.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + userId + "/user.rec");
    return rec;
  }

  /** The display name of a user: NAME of the user's record, or the id itself. */
  public static String getUserName(String userId) {
    return getUserRecord(userId).getProperty("NAME", userId);
  }

  /** Deletes the directory with all it holds; a missing one is no error. */
  public static void removeDirectoryRecursively(String path) throws IOException {
    File dir = new File(path);
    // A symbolic link to a folder is not followed: only the link is deleted, not what it points
    // to.
    File[] children = dir.isDirectory() && !Files.isSymbolicLink(dir.toPath()) ? dir.listFiles() : null;
    if (children != null) {
      for (File child : children) removeDirectoryRecursively(child.getPath());
    }
    // exists() is false for a broken link, so the link check is needed to delete that link too. A
    // missing path is no error.
    if (dir.exists() || Files.isSymbolicLink(dir.toPath())) {
      Files.delete(dir.toPath());
    }
  }

  /**
   * Runs the command and waits for it.
   * @param env "NAME=value" entries, or null to inherit this process's environment.
   * @return its exit code and output; a command that cannot be started gives exit code -1.
   */
  public static RunCommandResult runCommandEx(String[] cmd, String[] env) {
    try {
      final Process p = Runtime.getRuntime().exec(cmd, env);
      // Closing the command's input at once tells it no input is coming.
      p.getOutputStream().close();
      final ByteArrayOutputStream err = new ByteArrayOutputStream();
      // Standard error is drained on its own thread while this one reads standard output. Reading
      // them one after the other could block both sides once a pipe buffer fills.
      Thread errReader = new Thread() {
        public void run() {
          copy(p.getErrorStream(), err);
        }
      };
      errReader.start();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copy(p.getInputStream(), out);
      int exitCode = p.waitFor();
      // Joining makes sure all of err has been read before it is turned into text.
      errReader.join();
      // Both outputs are decoded with the platform's default charset.
      return new RunCommandResult(exitCode, out.toString(), err.toString());
    } catch (Exception e) {
      // Any failure, including an interrupted wait, gives -1 with the exception text as the error.
      return new RunCommandResult(-1, "", e.toString());
    }
  }

  private static void copy(InputStream in, OutputStream out) {
    byte[] buf = new byte[8192];
    try {
      // A read error ends the copy quietly; what was read so far is kept.
      for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    } catch (IOException e) {
      // the output ends here
    }
  }

  /** The time as "yyyyMMddHHmmss" in local time. */
  public static String longToDateTime(long millis) {
    // A new SimpleDateFormat is made per call, because that class is not thread-safe.
    return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(millis));
  }

  /** Moves what fromDir holds into toDir. */
  public static void moveFiles(File fromDir, File toDir) {
    File[] files = fromDir.listFiles();
    // A fromDir that is missing or not a folder moves nothing.
    if (files == null) return;
    for (File f : files) {
      // A file that cannot be renamed stays in fromDir, and the loop goes on with the next one.
      if (!f.renameTo(new File(toDir, f.getName()))) {
        DEBUG("moveFiles: cannot move " + f + " to " + toDir);
      }
    }
  }

  /** s encoded for a URL (UTF-8). */
  public static String URLEncodeUTF8(String s) {
    return URLEncode(s);
  }

  /** s encoded for a URL (UTF-8). */
  public static String URLEncode(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      // Every Java platform supports UTF-8, so this is not reached.
      throw new IllegalStateException(e);
    }
  }

  /** Writes the file; a null content deletes it. */
  public static void writeTextFile(String file, String content) throws IOException {
    if (content == null) {
      Files.deleteIfExists(new File(file).toPath());
    } else {
      // getAbsoluteFile keeps getParentFile from being null for a bare file name.
      new File(file).getAbsoluteFile().getParentFile().mkdirs();
      // Replaces the content of an existing file.
      Files.write(new File(file).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The local time as "yyyy-MM-dd HH:mm:ss". */
  public static String getTimeDate() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  /**
   * Starts the command without waiting for it; its output goes to $LOG_DIR/commands.log.
   * @param env "NAME=value" entries, or null to inherit this process's environment.
   */
  public static Process runCommand(String[] cmd, String[] env) throws IOException {
    // The log folder is made first, so the append redirect can create commands.log.
    new File(IMEnvBase.getEnv("LOG_DIR")).mkdirs();
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(IMEnvBase.getEnv("LOG_DIR"), "commands.log")));
    if (env != null) {
      // A given env replaces the inherited environment entirely rather than adding to it.
      pb.environment().clear();
      // Splits at the first '=', so a value may itself contain '='. An entry without '=' throws.
      for (String e : env) pb.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
    }
    // The caller owns the process. Its output already goes to the log, so nothing has to read it.
    return pb.start();
  }

  /** s with every character but ASCII letters and digits written as '_' and its two hex digits (UTF-8 bytes). */
  public static String encodeByRty(String s) {
    StringBuilder sb = new StringBuilder();
    // Works on UTF-8 bytes, so a non-ASCII character gives several groups: "é" gives "_c3_a9", and
    // "a b" gives "a_20b".
    for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
      // Java bytes are signed, so the bytes of multi-byte characters are negative and never match
      // these ranges.
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')) sb.append((char) b);
      else sb.append('_').append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  /** The text that encodeByRty encoded. */
  public static String decodeByRty(String s) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int i = 0; i < s.length(); i++) {
      // An underscore with fewer than two characters after it is kept as a literal.
      if (s.charAt(i) == '_' && i + 2 < s.length()) {
        bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      } else {
        bytes.write(s.charAt(i));
      }
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }
}
