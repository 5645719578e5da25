package mellevex.jsputil;

import mellevex.util.Helper;

/**
 * The administration of the users.
 */
public class IMAdminToolbox {

  /** The user's group (GROUP of the user's record), without "#". */
  public static String getUserGroup(String userId) {
    return Helper.getUserRecord(userId).getProperty("GROUP");
  }
}
