<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, java.util.*, mellevex.imsession.IMSession, mellevex.imtables.*, mellevex.jsputil.WorklistToolbox, mellevex.util.Helper" %><%!
  static String values(WorklistResult res, String colid) {
    String[] v = res.getValues(colid);
    return v == null ? "" : Helper.htmlEncode(String.join(", ", v));
  }
%><%
  IMSession imSession = new IMSession(request, out);
  if (imSession.regID == null) {
    response.sendRedirect("/main/login.jsp?reg_dest=" + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "UTF-8"));
    return;
  }
  String list = request.getParameter("cList");
  String row = request.getParameter("cRow");
  String listUrl = "worklist.jsp?cList=" + URLEncoder.encode(list, "UTF-8")
      + (request.getParameter("cSort") == null ? "" : "&cSort=" + URLEncoder.encode(request.getParameter("cSort"), "UTF-8"));
  WorklistTableParams params = WorklistToolbox.getListParams(imSession.regID, list);
  if (request.getParameter("cSort") != null) params.setSort(request.getParameter("cSort").split(","));
  if (params.getSort() == null) params.setSort(new String[0]);
  int max = request.getParameter("cMax") == null ? 20 : Integer.parseInt(request.getParameter("cMax"));
  if (row == null) {
    IncrementalContext context = new IncrementalContext();
    String[] inc = request.getParameterValues("cInc");
    for (int i = 0; inc != null && i < inc.length; i++) {
      context.add(inc[i].substring(0, inc[i].indexOf('=')), inc[i].substring(inc[i].indexOf('=') + 1));
    }
    params.setIncremental(context);
    params.setMaxRows(max);
  }
  WorklistResult res = WorklistToolbox.getListContent(imSession, params);
  String[] fields = params.getFields();
%><HTML><HEAD><TITLE>List <%= Helper.htmlEncode(list) %></TITLE></HEAD><BODY>
<H2>List <%= Helper.htmlEncode(list) %> of <%= Helper.htmlEncode(imSession.regID) %></H2>
<%
  if (row != null) {
    boolean found = false;
    while (!found && res.next()) found = row.equals(res.getValues(res.getIDFields()[0])[0]);
    if (found) {
%><TABLE border=1 class="record"><%
      for (String colid : fields) {
%><TR><TD><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(colid)) %></TD><TD class="<%= colid %>"><%= values(res, colid) %></TD></TR>
<%    }
      if (res.isExpanded()) {
        List<String> series = new ArrayList<String>();
        for (mellevex.tables.SingleRowResult r : res.expandRow(imSession, false)) series.add(r.getValue("SYUI"));
%><TR><TD>Series</TD><TD class="series"><%= Helper.htmlEncode(String.join(", ", series)) %></TD></TR>
<%    }
%></TABLE><%
      List<List<String>> around = res.findRowByID(Arrays.asList(row));
      for (int i = 0; i < 2; i++) {
        if (around.get(i) != null) {
%><A class="<%= i == 0 ? "previous" : "next" %>" href="<%= listUrl %>&cRow=<%= URLEncoder.encode(around.get(i).get(0), "UTF-8") %>"><%= i == 0 ? "Previous" : "Next" %>: <%= Helper.htmlEncode(around.get(i).get(0)) %></A>
<%      }
      }
    } else {
%><P>No row <%= Helper.htmlEncode(row) %> in this list.</P><%
    }
  } else {
%><TABLE border=1 class="rows"><TR><%
    for (String colid : fields) {
%><TH><A href="worklist.jsp?cList=<%= URLEncoder.encode(list, "UTF-8") %>&cSort=d_<%= colid %>"><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(colid)) %></A></TH><%
    }
%></TR>
<%
    int rows = 0;
    while (res.next()) {
      rows++;
      String id = res.getValues(res.getIDFields()[0])[0];
%><TR><%
      for (String colid : fields) {
%><TD class="<%= colid %>"><%= values(res, colid) %></TD><%
      }
%><TD><A href="<%= listUrl %>&cRow=<%= URLEncoder.encode(id, "UTF-8") %>">record</A></TD></TR>
<%  }
%></TABLE>
<P class="count"><%= res.getNumberOfRecords() %> studies in the list from the first row shown on</P>
<%  if (rows == max) {
      StringBuilder more = new StringBuilder(listUrl + "&cMax=" + max);
      IncrementalContext context = res.getIncrementalContext();
      for (String criterion : context.m_order) {
        more.append("&cInc=").append(URLEncoder.encode(criterion + "=" + context.m_values.getProperty(criterion), "UTF-8"));
      }
%><A class="more" href="<%= Helper.htmlEncode(more.toString()) %>">More</A>
<%  }
  }
  for (String warning : res.getErrors()) {
%><P class="warning"><%= Helper.htmlEncode(warning) %></P>
<%
  }
  res.close();
%></BODY></HTML>
