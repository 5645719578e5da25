package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;

/**
 * The attachment store: a folder $ATTACHMENTS/&lt;kind&gt;/&lt;id&gt; a record.
 */
public class AttachmentManager {

  private static File getGenericDirectory(String kind, String id) {
    return new File(IMEnvBase.getEnv("ATTACHMENTS") + "/" + kind + "/" + id);
  }

  public static boolean existsGenericDirectory(String kind, String id) {
    return getGenericDirectory(kind, id).isDirectory();
  }

  /**
   * Deletes the record's folder when it is empty, or with its content when withContent is set.
   * @return whether the folder is gone.
   */
  public static boolean deleteEmptyGenericID(String kind, String id, boolean withContent) throws IOException {
    File dir = getGenericDirectory(kind, id);
    if (withContent) {
      Helper.removeDirectoryRecursively(dir.getPath());
    } else {
      // File.delete removes only an empty folder; a folder with content stays, and false is
      // returned.
      dir.delete();
    }
    // Tested after the delete, so a folder that never existed also counts as gone.
    return !dir.exists();
  }
}
