package mellevex.exception;

/**
 * Thrown while sign-on is disabled (the file $LOGIN_DISABLED_FLAG exists).
 */
public class IMLoginDisabledException extends IMException {

  public IMLoginDisabledException() {
    // Every instance carries the same fixed message for the user.
    super("Sign-on is disabled for the moment. Please try again later.");
  }
}
