<%@ page contentType="text/html; charset=UTF-8" import="mellevex.imsession.IMSession, mellevex.jsputil.ReportFunctions, mellevex.util.Helper" %><%
  IMSession imSession = new IMSession(request, out);
%><HTML><HEAD><TITLE>Report panel</TITLE>
<SCRIPT language="Javascript">
<% ReportFunctions.printJsSettings(imSession); %>
</SCRIPT></HEAD><BODY>
<P>Author: <%= Helper.htmlEncode(ReportFunctions.getAuthorName(request.getParameter("cAuthor"), null)) %></P>
<P>Words: <%= ReportFunctions.wordCounter(request.getParameter("cText")) %></P>
</BODY></HTML>
