package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;

/**
 * The configuration of the network of servers, the file $CONF/dotcom.cfg.
 */
public class DotcomConfig {

  private final IMProperties m_props;

  private DotcomConfig(IMProperties props) {
    m_props = props;
  }

  /** The configuration, or null when this server has none. */
  public static DotcomConfig getConfig() {
    String file = IMEnvBase.getEnv("CONF") + "/dotcom.cfg";
    if (!new File(file).exists()) return null;
    IMProperties props = new IMProperties();
    props.recRead(file);
    return new DotcomConfig(props);
  }
}
