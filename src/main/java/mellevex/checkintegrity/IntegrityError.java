package mellevex.checkintegrity;

import mellevex.util.Helper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One finding of an integrity check, and its recovery.
 */
public abstract class IntegrityError implements Comparable<IntegrityError> {

  /** The name of the setting that holds the recovery method. */
  protected String m_settingName;
  /** The recovery methods the setting may name. */
  protected List<String> m_validSettings = new ArrayList<String>();
  /** The setting's value, null when unset or not valid. */
  protected String m_settingValue;
  /** The recovery method, null when none is configured. */
  protected String m_recoveryMethod;

  /** Finds the recovery method in the check's settings. */
  public abstract int calcRecoveryMethod(ErrorList errorList) throws IOException;

  /** Recovers the finding: 0 when recovered, 2 when not. */
  public abstract int recover() throws IOException, SQLException;

  protected void DEBUG(String msg) {
    // Messages are prefixed with the finding's simple class name.
    Helper.DEBUG(getClass().getSimpleName() + ": " + msg);
  }

  /** Orders the findings by their kind; 0 for two findings of the same kind. */
  public int compareTo(IntegrityError other) {
    // Compares class names only, so two different findings of one kind compare as 0, and a stable
    // sort keeps their order.
    return getClass().getName().compareTo(other.getClass().getName());
  }
}
