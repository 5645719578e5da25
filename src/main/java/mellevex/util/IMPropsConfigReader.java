package mellevex.util;

/**
 * A ConfigReader whose configuration is the IMProperties content of one file.
 */
public class IMPropsConfigReader extends ConfigReader {

  public IMPropsConfigReader(String configPath) {
    super(configPath);
  }

  public IMPropsConfigReader(String configPath, String factoryConfigPath) {
    super(configPath, factoryConfigPath);
  }

  /**
   * Each call gives a new object, so nothing is shared between calls.
   */
  protected Configuration createNewConfiguration() {
    return new IMPropsConfiguration();
  }
}
