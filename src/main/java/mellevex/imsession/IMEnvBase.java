package mellevex.imsession;

import java.util.Properties;

/**
 * The settings of the program: the process environment (see imagemedical.env).
 */
public class IMEnvBase {

  protected static final Properties ENV = new Properties();

  static {
    // The environment is copied once, when the class loads, so later changes to it are not seen.
    ENV.putAll(System.getenv());
  }

  /** The setting, or null when it is unset. */
  public static String getEnv(String name) {
    return ENV.getProperty(name);
  }
}
