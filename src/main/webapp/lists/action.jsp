<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, java.net.URLEncoder, mellevex.actions.DcAction, mellevex.actions.NotifyAction, mellevex.imsession.IMSession, mellevex.util.Helper" %><%
  IMSession imSession = new IMSession(request, out);
  if (imSession.regID == null) {
    response.sendRedirect("/main/login.jsp?reg_dest=" + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "UTF-8"));
    return;
  }
  String list = request.getParameter("cList");
  String group = request.getParameter("cGroup");
  if (group != null && group.length() == 0) group = null;
  // the list's own action, and the action of the signed-on user on it (for a #group list: the user's own)
  DcAction listAction = new NotifyAction();
  listAction.setList(group == null ? imSession.regID : "#" + group, list);
  DcAction userAction = listAction;
  if (group != null) {
    userAction = new NotifyAction();
    userAction.setGroupList(imSession.regID, list, group);
  }
  String oper = request.getParameter("cOper");
%><HTML><HEAD><TITLE>Notify action</TITLE></HEAD><BODY>
<H2>Notify action of the list <%= Helper.htmlEncode((group == null ? "" : "#" + group + "/") + list) %></H2>
<%
  if ("save".equals(oper)) {
    userAction.processInput(imSession, request.getParameterMap(), imSession.regID);
%><P class="done">Saved: <%= userAction.isEnable() ? "enabled" : "disabled" %></P>
<%
  } else if ("filters".equals(oper)) {
    listAction.generateAddList(imSession);
    listAction.generateCurrentStateTmpFile(imSession);
    String filters = request.getParameter("cFilters");
    Helper.writeTextFile(listAction.getListFileName(), filters == null ? "" : filters);
    listAction.renameStateTmpFile(imSession);
%><P class="done">Filters saved</P>
<%
  } else if ("rename".equals(oper)) {
    String newName = request.getParameter("cNewName");
    File listFile = new File(listAction.getListFileName());
    listFile.renameTo(new File(listFile.getParentFile(), newName + ".rec"));
    String[] settings = listAction.rename(newName);
%><P class="done">Renamed to <%= Helper.htmlEncode(newName) %><%= settings == null ? "" : ", settings moved to " + Helper.htmlEncode(settings[1]) %></P>
</BODY></HTML><%
    return;
  } else if ("delete".equals(oper)) {
    new File(listAction.getListFileName()).delete();
    String settings = listAction.delete();
%><P class="done">Deleted<%= settings == null ? "" : ", with its settings " + Helper.htmlEncode(settings) %></P>
</BODY></HTML><%
    return;
  }
%><FORM method="POST" action="action.jsp">
<INPUT type="hidden" name="cList" value="<%= Helper.htmlEncode(list) %>">
<INPUT type="hidden" name="cGroup" value="<%= group == null ? "" : Helper.htmlEncode(group) %>">
<INPUT type="hidden" name="cOper" value="save">
<TABLE>
<% userAction.printInput(imSession); %>
</TABLE>
<INPUT type="submit" value="Save">
</FORM>
</BODY></HTML>
