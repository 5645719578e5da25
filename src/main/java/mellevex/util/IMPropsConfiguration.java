/*
 * Adapts an IMProperties holder to Configuration; both load methods read files into the same
 * holder and return true without checking the read.
 */
package mellevex.util;

import java.io.File;

public class IMPropsConfiguration implements Configuration {
  private IMProperties content = new IMProperties();

  public boolean load(File f) {
    content.recRead(f.getAbsolutePath());
    return true;
  }
  
  /**
   * Reads f1 before f2 into one holder; the merging reader passes the factory file as f1.
   */
  public boolean load(File f1, File f2) {
    content.recRead(f1.getAbsolutePath());
    content.recRead(f2.getAbsolutePath());
    return true;
  }
  
  public String getProperty(String key) {    
    return content.getProperty(key);
  }

  public IMProperties getProperties() {
    return content;
  }
}
