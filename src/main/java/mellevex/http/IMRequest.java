package mellevex.http;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a request.
 */
public class IMRequest {

  private final HttpServletRequest m_request;

  public IMRequest(HttpServletRequest request) {
    m_request = request;
  }

  /** Whether the request has the parameter. */
  public boolean exist(String name) {
    return m_request.getParameter(name) != null;
  }

  /** The parameter's value, or null. */
  public String getVal(String name) {
    return m_request.getParameter(name);
  }
}
