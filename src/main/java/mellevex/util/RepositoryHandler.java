package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;

/**
 * The repositories of the data, the cache and the processed files: a folder a resource under the
 * root that the settings REPOSITORY_DATA, REPOSITORY_CACHE and REPOSITORY_PROCESSED name.
 */
public class RepositoryHandler {

  public static final int CACHE = 0;
  public static final int PROCESSED = 1;
  public static final int DATA = 2;

  /**
   * Indexed by CACHE, PROCESSED and DATA, so this order must match their values 0, 1 and 2.
   */
  private static final String[] ROOTS = { "REPOSITORY_CACHE", "REPOSITORY_PROCESSED", "REPOSITORY_DATA" };

  /** The folder of the resource, or null when the repository has no root. */
  public static String getLocation(int type, String id) {
    // A type outside 0..2 throws ArrayIndexOutOfBoundsException.
    String root = IMEnvBase.getEnv(ROOTS[type]);
    return root == null ? null : root + "/" + id;
  }

  /** Deletes the folder of the resource. */
  public static void removeResource(int type, String id) throws IOException {
    String location = getLocation(type, id);
    if (location != null) {
      Helper.removeDirectoryRecursively(location);
    }
  }

  /**
   * Makes the folder of the resource.
   * @param clean whether what the folder already holds is deleted first.
   * @return the folder, or null when it cannot be made.
   */
  public static String createDirectory(int type, String id, boolean clean) {
    String location = getLocation(type, id);
    try {
      // With clean set, a failed delete gives null and no folder is made.
      if (location != null && clean) Helper.removeDirectoryRecursively(location);
    } catch (IOException e) {
      return null;
    }
    // mkdirs returns false for a folder that already exists, so isDirectory accepts an existing
    // one.
    return location != null && (new File(location).mkdirs() || new File(location).isDirectory()) ? location : null;
  }

  /** Makes the folder of the resource, as createDirectory does. */
  public static String createLocation(int type, String id, boolean clean) {
    return createDirectory(type, id, clean);
  }
}
