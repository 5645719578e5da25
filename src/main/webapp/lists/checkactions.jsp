<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, java.util.Arrays, mellevex.actions.NotifyAction, mellevex.imsession.IMEnvBase, mellevex.imsession.IMSession, mellevex.util.Helper" %><%
  // Checks the actions of every user's and group's lists and runs them on their new studies.
  IMSession imSession = new IMSession(request, out);
  NotifyAction kind = new NotifyAction();
  File[] owners = new File(IMEnvBase.getEnv("USERS_DATA")).listFiles();
  if (owners == null) owners = new File[0];
  Arrays.sort(owners);
%><HTML><HEAD><TITLE>Check actions</TITLE></HEAD><BODY>
<%
  for (File owner : owners) {
    File[] files = new File(owner, "filters").listFiles();
    if (files == null) continue;
    Arrays.sort(files);
    for (File file : files) {
      String list = kind.isActionFile(file.getPath());
      if (list == null) continue;
%><H3><%= Helper.htmlEncode(owner.getName() + "/" + list) %></H3>
<%
      NotifyAction action = new NotifyAction();
      action.setList(owner.getName(), list);
      action.checkAction(imSession);
    }
  }
%></BODY></HTML>
