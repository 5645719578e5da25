package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;

import java.util.List;
import java.util.Vector;

/**
 * The findings of one integrity-check run, with the recovery settings of $CONF/checkintegrity.cfg.
 */
public class ErrorList extends Vector<IntegrityError> {

  private static final long serialVersionUID = 1L;

  /** The setting's value if it is one of validSettings, otherwise null. */
  public String getSetting(String settingName, List<String> validSettings) {
    // The file is read again on each call; an unset value, or one not in validSettings, gives
    // null.
    String value = IMEnv.getConfigProperty(IMEnv.ENV_CONF + "/checkintegrity.cfg", settingName);
    return validSettings.contains(value) ? value : null;
  }
}
