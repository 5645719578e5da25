package mellevex.http;

import mellevex.util.Helper;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The parameters of a request.
 */
public class IMRequest {

  private final HttpServletRequest m_request;
  /** The page's context, round-tripped as the parameter cContext ("" without it). */
  public String m_context;

  public IMRequest(HttpServletRequest request) {
    m_request = request;
    // An absent parameter gives "", so m_context starts non-null.
    m_context = request.getParameter("cContext") == null ? "" : request.getParameter("cContext");
  }

  /** Hidden form fields of every parameter value but those of the names listed (separated by ','). */
  public String passAsFormExcept(String commaSeparatedNames) {
    // Names are matched exactly and untrimmed: "a, b" excludes " b" but not "b".
    List<String> except = Arrays.asList(commaSeparatedNames.split(","));
    StringBuilder sb = new StringBuilder();
    for (Enumeration<String> names = m_request.getParameterNames(); names.hasMoreElements(); ) {
      String name = names.nextElement();
      if (except.contains(name)) continue;
      // One hidden field per value keeps multi-valued parameters; names and values are
      // HTML-encoded.
      for (String value : m_request.getParameterValues(name)) {
        sb.append("<input type=hidden name=\"").append(Helper.htmlEncode(name)).append("\" value=\"").append(Helper.htmlEncode(value)).append("\">\n");
      }
    }
    return sb.toString();
  }

  /** Whether the request has the parameter. */
  public boolean exist(String name) {
    // True even for an empty value.
    return m_request.getParameter(name) != null;
  }

  /** The parameter's value, or null. */
  public String getVal(String name) {
    return m_request.getParameter(name);
  }
}
