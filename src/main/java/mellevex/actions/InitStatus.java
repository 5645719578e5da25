package mellevex.actions;

/**
 * What an action's initialisation asks of the runs that follow it.
 */
public class InitStatus {

  /** Run normally. */
  public static final InitStatus OK = new InitStatus(false, false);

  private final boolean m_needErrorLog;
  private final boolean m_pretendOK;

  /**
   * @param needErrorLog whether a permanent error is logged.
   * @param pretendOK whether every new study counts as done without a run.
   */
  public InitStatus(boolean needErrorLog, boolean pretendOK) {
    m_needErrorLog = needErrorLog;
    m_pretendOK = pretendOK;
  }

  public boolean needErrorLog() {
    return m_needErrorLog;
  }

  public boolean pretendOK() {
    return m_pretendOK;
  }
}
