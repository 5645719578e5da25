<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, java.util.Enumeration, mellevex.imsession.IMSession, mellevex.imtables.ArchivesFieldManager, mellevex.imtables.ArchivesResult, mellevex.tables.TableDescriptor, mellevex.tables.TableParams, mellevex.imtables.IMBaseFieldManager, mellevex.util.Helper" %><%
  // A user's archive list, or, for another server that names itself as cPeer, its text.
  String peer = request.getParameter("cPeer");
  IMSession imSession = new IMSession(request, out);
  if (peer == null && imSession.regID == null) {
    response.sendRedirect("/main/login.jsp?reg_dest=" + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "UTF-8"));
    return;
  }
  String[] fields = (request.getParameter("cFields") == null ? "PNAM,PTID,SDAT,MODA,STUI,SYUI,RSRC" : request.getParameter("cFields")).split(",");
  TableParams params = new TableParams();
  params.setFields(fields);
  if (request.getParameter("cSort") != null) params.setSort(request.getParameter("cSort").split(","));
  StringBuilder query = new StringBuilder("cFields=" + URLEncoder.encode(String.join(",", fields), "UTF-8"));
  for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
    String name = names.nextElement();
    if ((name.startsWith("cFilter_") && request.getParameter(name).length() > 0) || name.equals("cSort") || name.equals("cMode")) {
      if (name.startsWith("cFilter_")) params.getFilters().setProperty(name.substring(8), request.getParameter(name));
      query.append('&').append(name).append('=').append(URLEncoder.encode(request.getParameter(name), "UTF-8"));
    }
  }
  params.setResultID(request.getParameter("cResult"));
  ArchivesFieldManager.MODE mode = ArchivesFieldManager.MODE.valueOf(request.getParameter("cMode") == null ? "ALL" : request.getParameter("cMode"));
  ArchivesResult archives = new ArchivesResult(new TableDescriptor(fields, params,
      new ArchivesFieldManager(mode, peer == null ? ArchivesFieldManager.ISSUER.LOCAL : ArchivesFieldManager.ISSUER.REMOTE)), peer);
  if (peer != null) {
    response.setContentType("text/plain; charset=UTF-8");
    archives.writeFor(out);
    return;
  }
%><HTML><HEAD><TITLE>Archives</TITLE></HEAD><BODY>
<H2>Archives</H2>
<TABLE border=1><TR><%
  for (String colid : fields) {
%><TH><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(colid)) %></TH><%
  }
%></TR>
<%
  while (archives.next()) {
%><TR><%
    for (String colid : fields) {
%><TD class="<%= colid %>"><%= Helper.htmlEncode(archives.getValue(colid) == null ? "" : archives.getValue(colid)) %></TD><%
    }
%></TR>
<%
  }
  archives.close();
%></TABLE>
<P class="complete"><%= archives.isComplete() ? "The list is complete." : "The list is incomplete: a source gave more rows than its limit, or did not answer." %></P>
<A class="again" href="archives.jsp?<%= Helper.htmlEncode(query.toString()) %>&amp;cResult=<%= archives.getResultID() %>">The same list again</A>
</BODY></HTML>
