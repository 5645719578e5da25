package mellevex.imsession;

import mellevex.http.IMRequest;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/**
 * The session of a user for one request: its writer, its request and the signed-on user, who is
 * kept in the HTTP session.
 */
public class IMSession {

  public JspWriter out;
  public HttpServletRequest request;
  public IMRequest imRequest;
  /** The signed-on user, or null. */
  public String regID;
  /** The rights of the signed-on user. */
  public String regRights;
  /** The user of a timed-out sign-on, to pre-fill the sign-on form. */
  public String timeoutID;
  /** "scheme://host[:port]" of this request. */
  public String httpx_host;
  /** Session-scoped objects. */
  public Map<String, Object> sessionStuff;
  /** Session-scoped values. */
  public IMProperties sessionVariables;

  private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();

  /** The session of the request that this thread serves, or null. */
  public static IMSession getSession() {
    return CURRENT.get();
  }

  /** The session of a page's request. */
  @SuppressWarnings("unchecked")
  public IMSession(HttpServletRequest request, JspWriter out) {
    // Set first, so getSession() on this thread returns this session from here on. This class
    // never removes it; the next IMSession made on the thread replaces it.
    CURRENT.set(this);
    this.request = request;
    this.out = out;
    imRequest = new IMRequest(request);
    // The Host header keeps the port when the client sent one.
    httpx_host = request.getScheme() + "://" + request.getHeader("Host");
    HttpSession http = request.getSession();
    // Read again on every request, so a sign-on stored by signOn lasts for the whole HTTP session.
    regID = (String) http.getAttribute("regID");
    regRights = (String) http.getAttribute("regRights");
    // Both objects are made together on the first request of an HTTP session, and later requests
    // of that session share them.
    if (http.getAttribute("sessionStuff") == null) {
      http.setAttribute("sessionStuff", new HashMap<String, Object>());
      http.setAttribute("sessionVariables", new IMProperties());
    }
    sessionStuff = (Map<String, Object>) http.getAttribute("sessionStuff");
    sessionVariables = (IMProperties) http.getAttribute("sessionVariables");
  }

  public String getRegID() {
    return regID;
  }

  /** Makes the user the session's user for what follows in this request. */
  public void setRegID(String id) {
    // Unlike signOn, this does not write the HTTP session, so the next request starts with the
    // stored user again.
    regID = id;
  }

  /**
   * Stand-in for the sign-in service: signs the user on when the user's record
   * ($USERS_DATA/&lt;user&gt;/user.rec) holds that password as PASSWD.
   * @return whether the user is signed on.
   */
  public boolean signOn(String user, String password) {
    // An empty password never signs on, whatever the record holds.
    if (user == null || password == null || password.length() == 0) {
      return false;
    }
    IMProperties rec = Helper.getUserRecord(user);
    // A record without PASSWD never matches, since password is not null here.
    if (!password.equals(rec.getProperty("PASSWD"))) {
      return false;
    }
    regID = user;
    // A record without RIGHTS gives "" rights.
    regRights = rec.getProperty("RIGHTS", "");
    // Stored in the HTTP session so that its later requests start signed on.
    request.getSession().setAttribute("regID", regID);
    request.getSession().setAttribute("regRights", regRights);
    return true;
  }

  /**
   * The host of the page that referred to this one, or null when unknown.
   * @param withScheme "scheme://host[:port]" if true, "host[:port]" if false.
   */
  public String getReferrerHost(boolean withScheme) {
    String referer = request.getHeader("Referer");
    if (referer == null) return null;
    try {
      URI uri = new URI(referer);
      // A relative or opaque referrer has no authority and gives null.
      if (uri.getRawAuthority() == null) return null;
      return withScheme ? uri.getScheme() + "://" + uri.getRawAuthority() : uri.getRawAuthority();
    } catch (Exception e) {
      return null;
    }
  }
}
