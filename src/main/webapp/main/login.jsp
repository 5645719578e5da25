<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, mellevex.exception.IMLoginDisabledException, mellevex.imsession.IMEnvBase, mellevex.imsession.IMSession, mellevex.jsputil.LogForm, mellevex.util.Helper" %><%
  IMSession imSession = new IMSession(request, out);
  String dest = request.getParameter("reg_dest");
  boolean disabled = new File(IMEnvBase.getEnv("LOGIN_DISABLED_FLAG")).exists();
  if (!disabled && imSession.signOn(request.getParameter("reg_user"), request.getParameter("reg_passwd"))) {
    if (dest != null && dest.length() > 0) {
      response.sendRedirect(dest);
    } else {
      out.println("<HTML><BODY>Signed on as " + Helper.htmlEncode(Helper.getUserName(imSession.regID)) + ".</BODY></HTML>");
    }
    return;
  }
  try {
    LogForm.writeLogForm(imSession, "Sign on", dest);
  } catch (IMLoginDisabledException e) {
    out.println("<HTML><BODY><H2>" + Helper.htmlEncode(e.getMessage()) + "</H2></BODY></HTML>");
  }
%>
