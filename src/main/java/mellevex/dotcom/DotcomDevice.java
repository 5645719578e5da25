package mellevex.dotcom;

import mellevex.util.IMProperties;

/**
 * A server as a device of the network, with its archive and limit settings.
 */
public class DotcomDevice {

  private final IMProperties m_props;

  DotcomDevice(IMProperties props) {
    m_props = props;
  }

  /** The archive settings (Archive: no, yes or readonly), or null when none are set. */
  public IMProperties getArchiveSettings() {
    // Null only when Archive is unset; the copy holds just that key.
    if (!m_props.containsKey("Archive")) return null;
    IMProperties archive = new IMProperties();
    archive.setProperty("Archive", m_props.getProperty("Archive"));
    return archive;
  }

  /** The limit settings (NO_DELETE: true or false). */
  public IMProperties getLimitSettings() {
    // Never null: empty when NO_DELETE is unset.
    IMProperties limits = new IMProperties();
    if (m_props.containsKey("NO_DELETE")) limits.setProperty("NO_DELETE", m_props.getProperty("NO_DELETE"));
    return limits;
  }
}
