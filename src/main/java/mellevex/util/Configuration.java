package mellevex.util;

import java.io.File;

/**
 * The content of a configuration file, as loaded by a ConfigReader.
 */
public interface Configuration {

  /**
   * Loads the file.
   * @return <tt>true</tt> if success, <tt>false</tt> if error.
   */
  boolean load(File f);
}
