package mellevex.util;

/**
 * The system log of the program.
 */
public class Syslog {

  /** Writes a debug line naming its context. */
  public static void debugLog(String context, String msg) {
    Helper.DEBUG(context + ": " + msg);
  }
}
