package mellevex.util;

/**
 * The hashed layout of the study folders: one folder level for each component of the study UID.
 */
public class DirHash {

  /** The relative path of the study in a hashed tree, with a trailing "/": "1.2.3" gives "1/2/3/". */
  public static String getHashed(String studyUid) {
    // Every dot becomes a folder level, so "1.2.840" gives "1/2/840/". A null UID throws.
    return studyUid.replace('.', '/') + "/";
  }
}
