<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, java.util.Arrays, mellevex.exception.IMException, mellevex.imsession.IMSession, mellevex.layout.LayoutPart, mellevex.layout.OperatingMode, mellevex.layout.datasource.DBLayoutDataSource, mellevex.layout.datasource.pointer.FieldPointer, mellevex.layout.macro.button.UnfinalButtonMacro, mellevex.util.Helper" %><%
  IMSession imSession = new IMSession(request, out);
  if (imSession.regID == null) {
    response.sendRedirect("/main/login.jsp?reg_dest=" + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "UTF-8"));
    return;
  }
  DBLayoutDataSource addendum = new DBLayoutDataSource("addendum", imSession);
  addendum.setRecord(Arrays.asList(request.getParameter("cSOPIUID")));
  // the part the button is placed in: the addendum's own part, or a part of the type cPart in it
  LayoutPart part = new LayoutPart("addendum", null);
  if (request.getParameter("cPart") != null) part = new LayoutPart(request.getParameter("cPart"), part);
  OperatingMode mode = OperatingMode.valueOf(request.getParameter("cMode") == null ? "VIEWING" : request.getParameter("cMode"));
  UnfinalButtonMacro unfinal = new UnfinalButtonMacro(part);
%><HTML><HEAD><TITLE>Addendum</TITLE></HEAD><BODY>
<TABLE>
<TR><TD>Addendum</TD><TD class="sopiuid"><%= Helper.htmlEncode(addendum.getValue(new FieldPointer("addendum", "sopiuid"), "")) %></TD></TR>
<TR><TD>Status</TD><TD class="statid"><%= Helper.htmlEncode(addendum.getValue(new FieldPointer("addendum", "statid"), "")) %></TD></TR>
</TABLE>
<%
  try {
    unfinal.checkProperties();
    unfinal.init();
    unfinal.check();
%><DIV class="unfinal" style="display:<%= unfinal.isVisible(mode, addendum) ? "block" : "none" %>">
<%= unfinal.getHtml("  ", mode, addendum, "BUTTON_UNFINAL") %></DIV>
<%
  } catch (IMException e) {
%><P class="error"><%= Helper.htmlEncode(e.getMessage()) %></P>
<%
  }
%></BODY></HTML>
