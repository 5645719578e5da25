package mellevex.imtables;

/**
 * The field manager of the archive lists: which sources a list asks, and who asks for it.
 */
public class ArchivesFieldManager extends IMFieldManager {

  /**
   * RemoteLimitedResult sends the constant's name as cMode, so renaming a constant changes what
   * other servers receive.
   */
  public enum MODE {
    /** Every source. */
    ALL,
    /** The enterprise archives only: no query/retrieve device of this server. */
    EP_ARCHIVES,
    /** The query/retrieve devices that also auto-retrieve (service ARtv). */
    AUTORETRIEVES,
    /** This server's archive as an enterprise archive. */
    ENTERPRISE_ONLY,
    /** This server's archive in the old style. */
    OLD_STYLE_ONLY
  }

  public enum ISSUER {
    /** A user of this server. */
    LOCAL,
    /** Another server. */
    REMOTE
  }

  private final MODE m_mode;

  /**
   * @param mode the sources asked.
   * @param issuer who asks: a user of this server or another server; the sources are the same.
   */
  public ArchivesFieldManager(MODE mode, ISSUER issuer) {
    // The issuer is not kept: the sources depend on the mode alone.
    m_mode = mode;
  }

  public MODE getMode() {
    return m_mode;
  }
}
