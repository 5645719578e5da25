<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, java.io.IOException, java.net.URLEncoder, javax.servlet.http.Cookie, mellevex.dicom.*, mellevex.dotcom.DotcomConfig, mellevex.exception.IMSambaAuthRequiredException, mellevex.imsession.IMSession, mellevex.jsputil.DicomDirToolbox, mellevex.util.Helper, mellevex.util.IMProperties" %><%!
  /** The DICOMDIR file of the folder (any case), or null. */
  static File findDicomdir(File dir) {
    String[] names = dir.list();
    for (int i = 0; names != null && i < names.length; i++) {
      if (names[i].equalsIgnoreCase("DICOMDIR")) return new File(dir, names[i]);
    }
    return null;
  }

  /** The files that the DICOMDIR lists (the Referenced File IDs of its records), one a line. */
  static String listedFiles(File dicomdir) throws IOException {
    StringBuilder files = new StringBuilder();
    DicomElement records = new DicomParser(dicomdir.getPath()).getDataset().getElement(0x0004, 0x1220);
    if (records instanceof DicomSequence) {
      for (DicomItem record : ((DicomSequence) records).getItems()) {
        String file = record.getElementValue(0x0004, 0x1500);
        if (file != null) files.append(file).append('\n');
      }
    }
    return files.toString();
  }

  static String post(String context, String oper, String fields, String button) {
    return "<form method=post action=\"/archive/dicomdir.jsp\"><input type=hidden name=\"cContext\" value=\"" + Helper.htmlEncode(context)
        + "\"><input type=hidden name=\"cOper\" value=\"" + oper + "\">" + fields + "<input type=submit value=\"" + button + "\"></form>\n";
  }
%><%
  IMSession imSession = new IMSession(request, out);
  if (imSession.regID == null) {
    response.sendRedirect("/main/login.jsp?reg_dest=" + URLEncoder.encode(request.getRequestURI() + "?" + request.getQueryString(), "UTF-8"));
    return;
  }
  // the page's context is "<mode>:<share>", so that the browser's forms keep the share
  String context = imSession.imRequest.m_context;
  String mode = request.getParameter("cMode") != null ? request.getParameter("cMode") : context.contains(":") ? context.substring(0, context.indexOf(':')) : "Server";
  String share = request.getParameter("cShare") != null ? request.getParameter("cShare") : context.contains(":") ? context.substring(context.indexOf(':') + 1) : "";
  imSession.imRequest.m_context = context = mode + ":" + share;
  String subDir = request.getParameter("cSubDir") == null ? "/" : request.getParameter("cSubDir");
  File dir = new File(DicomDirToolbox.getMountPoint(imSession, share) + "/" + subDir);
  String oper = request.getParameter("cOper");
  String authShare = null;
  if ("credentials".equals(oper)) {
    String prefix = request.getParameter("cAuthShare").length() == 0 ? "samba_auth_" : "samba_" + request.getParameter("cAuthShare") + "_auth_";
    response.addCookie(new Cookie(Helper.encodeByRty(prefix + "name"), Helper.encodeByRty(request.getParameter("cUser"))));
    response.addCookie(new Cookie(Helper.encodeByRty(prefix + "pass"), Helper.encodeByRty(request.getParameter("cPass"))));
    DicomDirToolbox.doRedirection(imSession, "The user name and the password are kept.", 500);
    return;
  } else if ("mount".equals(oper)) {
    try {
      String error = DicomDirToolbox.addMountPoint(imSession, share);
      DicomDirToolbox.doRedirection(imSession, error == null ? "The share " + Helper.htmlEncode(share) + " is mounted." : error, 1000);
      return;
    } catch (IMSambaAuthRequiredException e) {
      authShare = share;
    }
  } else if ("import".equals(oper)) {
    String[] dirs = request.getParameterValues("cDirs");
    for (int i = 0; i < dirs.length; i++) dirs[i] = new File(dir, dirs[i]).getPath();
    DicomDirToolbox.startImporting(imSession, dirs, DotcomConfig.selfId(), false);
    DicomDirToolbox.doRedirection(imSession, "The import of " + dirs.length + " folder(s) has started.", 2000);
    return;
  } else if ("upload".equals(oper)) {
    File dicomdir = findDicomdir(dir);
    boolean uploaded = dicomdir != null && DicomDirToolbox.compressAndUploadStudy(dir.getPath(), listedFiles(dicomdir),
        request.getParameter("cHub"), request.getParameterValues("cGr"));
    DicomDirToolbox.doRedirection(imSession, uploaded ? "The study was uploaded." : "The upload failed.", 2000);
    return;
  }
%><HTML><HEAD><TITLE>Media</TITLE></HEAD><BODY>
<%= DicomDirToolbox.getModeSelect(imSession, mode, "") %>
<H3>Shares</H3>
<%
  IMProperties shares = null;
  if ("Client".equals(mode)) {
    try {
      shares = DicomDirToolbox.getSambaShares(imSession);
    } catch (IMSambaAuthRequiredException e) {
      authShare = "";
    }
  } else {
    shares = DicomDirToolbox.getLocalShares();
  }
  if (authShare != null) {
%><P class="auth"><%= authShare.length() == 0 ? "The list of the shares" : "The share " + Helper.htmlEncode(authShare) %> needs a user name and a password.</P>
<%= post(context, "credentials", "<input type=hidden name=\"cAuthShare\" value=\"" + Helper.htmlEncode(authShare)
    + "\">User: <input name=\"cUser\"> Password: <input type=password name=\"cPass\">", "Keep") %><%
  }
  for (String name : shares == null ? new java.util.TreeSet<String>() : new java.util.TreeSet<String>(shares.stringPropertyNames())) {
%><DIV class="share"><%= "Client".equals(mode) ? post(mode + ":" + name, "mount", "", "Mount " + Helper.htmlEncode(name))
    : "<A href=\"/archive/dicomdir.jsp?cMode=Server&amp;cShare=" + Helper.URLEncode(name) + "\">" + Helper.htmlEncode(name) + "</A>" %></DIV>
<%
  }
  if (share.length() > 0 && authShare == null) {
%><H3><%= Helper.htmlEncode(share) %></H3>
<%= DicomDirToolbox.getBrowserView(imSession, share, subDir) %><%
    if (findDicomdir(dir) != null) {
      StringBuilder dirs = new StringBuilder("<input type=checkbox name=\"cDirs\" value=\".\" checked>this folder ");
      File[] subDirs = dir.listFiles();
      for (int i = 0; subDirs != null && i < subDirs.length; i++) {
        if (subDirs[i].isDirectory()) dirs.append("<input type=checkbox name=\"cDirs\" value=\"").append(Helper.htmlEncode(subDirs[i].getName()))
            .append("\">").append(Helper.htmlEncode(subDirs[i].getName())).append(' ');
      }
      String where = "<input type=hidden name=\"cSubDir\" value=\"" + Helper.htmlEncode(subDir) + "\">";
%><%= post(context, "import", where + dirs, "Import") %>
<%= post(context, "upload", where + "Hub: <input name=\"cHub\"> Groups: <input name=\"cGr\"> <input name=\"cGr\">", "Upload") %><%
    }
  }
%></BODY></HTML>
