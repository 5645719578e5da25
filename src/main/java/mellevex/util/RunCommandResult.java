package mellevex.util;

/**
 * What a command that ran gave: its exit code, its output and its error output.
 */
public class RunCommandResult {

  private final int m_exitCode;
  private final String m_output;
  private final String m_error;

  /**
   * Exit code -1 with empty output means the command could not be run, and the error then holds
   * the exception.
   */
  public RunCommandResult(int exitCode, String output, String error) {
    m_exitCode = exitCode;
    m_output = output;
    m_error = error;
  }

  public int getExitCode() {
    return m_exitCode;
  }

  public String getOutput() {
    return m_output;
  }

  public String getError() {
    return m_error;
  }
}
