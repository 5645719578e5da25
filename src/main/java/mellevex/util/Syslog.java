package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * The system log of the program: the lines of a facility go to the file
 * $LOG_DIR/&lt;facility&gt;.log.
 */
public class Syslog {

  private final String m_ident;
  private final String m_facility;

  /**
   * @param ident the name that each line starts with.
   * @param option the options of the Unix syslog; none applies to a file.
   * @param facility the facility, such as "local0".
   */
  public Syslog(String ident, int option, String facility) {
    // option is not kept.
    m_ident = ident;
    m_facility = facility;
  }

  /** Writes a line; priority 3 is an error, 6 an information. */
  public void syslog(int priority, String msg) {
    // Locking on the class serialises every instance in this JVM, so lines written to a shared
    // facility file do not interleave.
    synchronized (Syslog.class) {
      new File(IMEnvBase.getEnv("LOG_DIR")).mkdirs();
      // The file is opened for append and closed after each line.
      try (Writer out = new FileWriter(IMEnvBase.getEnv("LOG_DIR") + "/" + m_facility + ".log", true)) {
        // The line reads "<time> ident[6]: msg".
        out.write(Helper.getTimeDate() + " " + m_ident + "[" + priority + "]: " + msg + "\n");
      } catch (IOException e) {
        // A failed write still reaches the error output, with the message.
        Helper.ERRORLOG("Syslog", m_ident + ": " + msg + " (" + e + ")");
      }
    }
  }

  /** Writes a debug line naming its context. */
  public static void debugLog(String context, String msg) {
    Helper.DEBUG(context + ": " + msg);
  }
}
