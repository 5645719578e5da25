package mellevex.exception;

/**
 * An error of the program that is shown to the user.
 */
public class IMException extends Exception {

  public IMException(String msg) {
    // The message is kept as given, for showing to the user.
    super(msg);
  }
}
