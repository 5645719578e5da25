package mellevex.util;

import java.io.File;

/**
 * Base class for a reader that supports reloading when the dynamic config file has changed.
 */
public abstract class ConfigReader {

  /** Constant used to indicate that an error occured during the load of the config file. */
  public static final int CHECKLOAD_ERROR = 0;

  /** Constant used to indicate that the config file has been reloaded. */
  public static final int CHECKLOAD_CHANGED = 1;

  /** Constant used to indicate that the config file has not been reloaded (no changes). */
  public static final int CHECKLOAD_OK = 2;

  protected File m_configFile;

  protected File m_factoryConfigFile;

  /** The last time the file has been updated. */
  long m_lastUpdated;

  /** The config file content. */
  Configuration m_configuration;

  /**
   * Creates a config file reader.
   * @param configPath The dynamic config file.
   */
  public ConfigReader(String configPath) {
    m_configFile = new File(configPath);
    m_configuration = createNewConfiguration();
    m_lastUpdated = 0L;
  }

  /**
   * Creates a config file reader. If the first file doesn't exist,
   * uses the second one.
   * @param configPath The dynamic config file.
   * @param factoryConfigPath The "factory" config file used if first doesn't exist.
   */
  public ConfigReader(String configPath, String factoryConfigPath) {
    this(configPath);
    m_factoryConfigFile = new File(factoryConfigPath);
  }

  /**
   * Returns the read configuration.
   * @return the read configuration.
   */
  public Configuration getConfiguration() {
    return m_configuration;
  }

  /**
   * Returns a new empty Configuration instance.
   */
  protected abstract Configuration createNewConfiguration();

  /**
   * Reloads the config file if changed since last reload.
   * @return <tt>CHECKLOAD_ERROR</tt>: error in reload;
   *         <tt>CHECKLOAD_CHANGED</tt>: file changed;
   *         <tt>CHECKLOAD_OK</tt>: file unchanged.
   */
  public int checkAndLoad() {
    File conf = null;
    // The factory file is used only when the dynamic file is missing and a factory path was given;
    // otherwise the dynamic file is checked even if absent.
    if (!m_configFile.exists() && m_factoryConfigFile != null) {
      conf = m_factoryConfigFile;
    } else {
      conf = m_configFile;
    }
    if (!conf.exists()) {
      // Zero means nothing has been loaded yet, so a missing file with nothing loaded counts as
      // unchanged rather than as a change.
      if (m_lastUpdated == 0L) {
        return CHECKLOAD_OK;
      }
      if (clear()) {
        // Resetting to zero lets a later reappearance of the file load again, whatever its
        // timestamp.
        m_lastUpdated = 0L;
        return CHECKLOAD_CHANGED;
      }
      return CHECKLOAD_ERROR;
    }
    long lastModified = conf.lastModified();
    // Only an exact timestamp match skips the reload, so a file replaced by an older copy is still
    // reloaded.
    if (lastModified == m_lastUpdated) {
      return CHECKLOAD_OK;
    }
    if (load(conf)) {
      // The timestamp is recorded only after a successful load, so a failed load is retried on the
      // next call.
      m_lastUpdated = lastModified;
      return CHECKLOAD_CHANGED;
    }
    return CHECKLOAD_ERROR;
  }

  /**
   * Cleans the configuration.
   * @return <tt>true</tt>.
   */
  private final boolean clear() {
    m_configuration = createNewConfiguration();
    return true;
  }

  /**
   * Reloads the config.
   * @return <tt>true</tt> if success, <tt>false</tt> if error.
   */
  private final boolean load(File conf) {
    Configuration newConf = createNewConfiguration();
    // Loading into a fresh instance keeps the current configuration intact if the load fails.
    boolean res = newConf.load(conf);
    if (res) {
      m_configuration = newConf;
    }
    return res;
  }

}
