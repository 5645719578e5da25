package mellevex.exception;

import mellevex.imsession.IMSession;

/**
 * The client's shares, or one share of them, need a user name and a password.
 */
public class IMSambaAuthRequiredException extends IMException {

  /**
   * @param shareName the share that needs them, or null for the list of the shares.
   * @param session the session of the request that needed them.
   */
  public IMSambaAuthRequiredException(String shareName, IMSession session) {
    // The session is not kept; only shareName decides the message, with null meaning the list of
    // shares.
    super(shareName == null ? "The list of the shares needs a user name and a password."
        : "The share " + shareName + " needs a user name and a password.");
  }
}
