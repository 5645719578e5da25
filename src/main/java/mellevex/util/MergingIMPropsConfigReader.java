package mellevex.util;

public class MergingIMPropsConfigReader extends IMPropsConfigReader {

  /** Whether the configuration and its timestamp are those of both files merged. */
  private boolean m_merged;
 
  /**
   * Creates a config file reader.
   * @param configPath The dynamic config file.
   * @param factoryConfigPath The "factory" config file used if first doesn't exist.
   */
  public MergingIMPropsConfigReader(String configPath, String factoryConfigPath) {
    super(configPath, factoryConfigPath);
  }

  @Override
  public int checkAndLoad() {
    // Merging applies only when both files exist; otherwise the base single-file rule runs.
    if (m_configFile.exists() && m_factoryConfigFile.exists()) {
      // The newer of the two timestamps stands for both files, so editing either one triggers a
      // reload.
      long lastModified = Math.max(m_configFile.lastModified(), m_factoryConfigFile.lastModified());
      if (m_merged && lastModified == m_lastUpdated) {
        return CHECKLOAD_OK;
      }
      if (load()) {
        m_lastUpdated = lastModified;
        m_merged = true;
        return CHECKLOAD_CHANGED;
      }
      return CHECKLOAD_ERROR;
    } else {
      if (m_merged) {
        // The timestamp stood for both files, so the single file left is loaded anew.
        m_merged = false;
        m_lastUpdated = -1L;
      }
      return super.checkAndLoad();
    }
  }
  
  private final boolean load() {
    IMPropsConfiguration newConf = new IMPropsConfiguration();    
    // The factory file is read first so entries in the dynamic file are layered on top of it.
    boolean res = newConf.load(m_factoryConfigFile, m_configFile);
    if (res) {
      m_configuration = newConf;
    }
    return res;
  }
}
